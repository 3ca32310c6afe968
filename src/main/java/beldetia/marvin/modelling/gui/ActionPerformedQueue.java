/*
 * Drains the player's shared queue of action events on a background thread and carries out each
 * command against the player's state. Commands cover saving window and settings state before
 * closing, loading molecule files into a cyclic loader, showing a new molecule or redrawing it
 * from stored coordinates, stepping, playing or pausing, toggling the settings windows, and
 * relabelling. The player's action-lock flag lets only one run loop work at a time; run sets it on
 * entry and clears it when the loop ends. The loop polls every 10 ms while the queue is empty and
 * ends only when the player is cancelled.
 */
package beldetia.marvin.modelling.gui;

import beldetia.marvin.common.UserSettings;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractButton;

/**
 * Each instance is bound to one player and reads and writes that player's fields directly.
 */
class ActionPerformedQueue implements Runnable {

    private final MViewPlayer player;

    protected ActionPerformedQueue(MViewPlayer mViewPlayer) {
        this.player = mViewPlayer;
    }

    public void run() {
        // A second run started while one already holds the lock returns at once instead of
        // competing for the same queue.
        if (player.isActionLocked() || player.isCancelled()) {
            return;
        }
        player.setActionLocked(true);
        ActionEvent ev = null;
        String cmd = null;
        boolean qempty;
        synchronized (player.actionQueue) {
            qempty = player.actionQueue.isEmpty();
        }
        // The loop exits only through one of the two cancellation breaks, so an empty queue keeps
        // the thread polling rather than ending it.
        while (true) {
            synchronized (player.actionQueue) {
                qempty = player.actionQueue.isEmpty();
            }
            if (qempty) {
                // An interrupt during the idle sleep counts as a request to stop: the player is
                // cancelled and the next check breaks out.
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    player.setCancelled(true);
                }
            }
            if (qempty && !player.isCancelled()) {
                continue;
            }
            if (player.isCancelled()) {
                break;
            }
            // Events are taken from index 0, so commands run in the order they were queued.
            ev = (ActionEvent)player.actionQueue.remove(0);
            cmd = ev.getActionCommand();

            // Visibility of the settings windows must be read before their exit calls, because
            // exit hides the window and a later read would always save false.
            if (cmd.equals("exit")) {
                Rectangle bnds;
                System.err.println("Saving user settings...");
                synchronized (player.viewPlayerSettings) {
                    player.viewPlayerSettings.setProperty("viewPlayerShowSettings", Boolean.toString(player.settings.isVisible()));
                    player.settings.exit();
                    if (player.streamIterator != null) {
                        player.viewPlayerSettings.setProperty("viewPlayerShowStreamSettings", Boolean.toString(player.streamIterator.isVisible()));
                        player.streamIterator.exit();
                        player.streamIterator = null;
                    }
                    player.settings = null;
                    // The player window's bounds are stored under the same key names the player
                    // presumably reads back, then the whole property set is saved; a failed save
                    // is only printed, and the window still closes.
                    bnds = player.getBounds();
                    player.viewPlayerSettings.setProperty("viewPlayerWindowX", Integer.toString(bnds.x));
                    player.viewPlayerSettings.setProperty("viewPlayerWindowY", Integer.toString(bnds.y));
                    player.viewPlayerSettings.setProperty("viewPlayerWindowWidth", Integer.toString(bnds.width));
                    player.viewPlayerSettings.setProperty("viewPlayerWindowHeight", Integer.toString(bnds.height));
                    try {
                        player.viewPlayerSettings.save("Settings by MViewPlayer");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                player.windowClosing(null);
            } else if (cmd.equals("open")) {
                player.viewPane.showFileOpenDialog();
            } else if (cmd.equals("file")) {
                File in = null;
                in = player.viewPane.getFile();
                // The dialog's directory is remembered both on the player and in the view's user
                // settings, even when no file was chosen.
                player.workingDirectory = player.viewPane.getDirectory();
                UserSettings us = player.viewPane.getUserSettings();
                us.setViewLoadWorkingDir(player.workingDirectory.getAbsolutePath());
                player.viewPane.setUserSettings(us);
                if (in != null) {
                    // The first file creates a cyclic loader and shows its first molecule on a new
                    // thread; later files are appended to the existing loader instead of replacing
                    // it.
                    if (player.molIterator == null) {
                        player.setPause(true);
                        String[] fileNames = new String[1];
                        fileNames[0] = in.getAbsolutePath();
                        MoleculeLoader loader = new MoleculeLoader(player, fileNames);
                        loader.setCyclicMode(true);
                        player.molIterator = loader;
                        // The null iterator inserted at index 0 pairs with the "File" name, so
                        // choosing that entry in the settings chooser sets the stream iterator to
                        // null.
                        player.sourceIteratorVector.insertElementAt(null, 0);
                        player.sourceIteratorNames.insertElementAt("File", 0);
                        player.settings.sourceSelectionChanged();
                        synchronized (player.molIterator) {
                            if (player.molIterator.hasNext()) {
                                new Thread(player.new SetMoleculeThred((Molecule)player.molIterator.next())).start();
                            }
                        }
                    } else {
                        synchronized (player.molIterator) {
                            ((MoleculeLoader) player.molIterator).add(in.getAbsolutePath());
                        }
                    }
                }
            } else if (cmd.equals("newMol")) {
                // Puts the new molecule into view slot 0 and then takes the current molecule back
                // from the view's document, so later redraws change the displayed copy; the
                // coordinates array is sized atomCount by 3 to match it.
                player.viewPane.setM(0, new Molecule[]{player.newMol});
                MDocument doc = player.viewPane.getDocuments()[0];
                player.currentMolecule = doc.getAllMolecules()[0];
                player.coordinates = new double[player.currentMolecule.getAtomCount()][3];
                // Label precedence here is stream label, then labelString, then the molecule
                // count: with a stream present and labelString "run", the label is the stream's.
                String label = Integer.toString(player.moleculeCount);
                if (player.labelString != null) {
                    label = player.labelString;
                }
                if (player.streamIterator != null) {
                    label = player.streamIterator.getLabel();
                }
                player.viewPane.setL(0, label);
                player.mP.repaintMolComponent(0);
            } else if (cmd.equals("redraw")) {
                // Copies the stored coordinates onto the displayed atoms; the array must have a
                // row per atom, as allocated by the newMol command.
                for (int i = 0; i < player.currentMolecule.getAtomCount(); i++) {
                    player.currentMolecule.getAtom(i).setXYZ(player.coordinates[i][0], player.coordinates[i][1], player.coordinates[i][2]);
                }
                String label = Integer.toString(player.moleculeCount);
                if (player.labelString != null) {
                    label = player.labelString;
                }
                if (player.streamIterator != null) {
                    label = player.streamIterator.getLabel();
                }
                player.viewPane.setL(0, label);
                player.mP.repaintMolComponent(0);
            } else if (cmd.equals("Next")) {
                // While already waiting for a molecule, further Next events are ignored. Outside
                // autoplay, Next also pauses and resets button 1 to "Play".
                if (!player.isWaitingForNextMolecule()) {
                    if (!player.isAutoPlay()) {
                        player.setPause(true);
                        player.throttleFrame();
                        player.viewPane.getVisibleButtonB(1).setText("Play");
                    }
                    if (player.streamIterator != null) {
                        synchronized (player.streamIterator) {
                            player.streamIterator.remove();
                        }
                    }
                    if (player.molIterator != null) {
                        new Thread(player.new SetMoleculeThred()).start();
                    } else {
                        // With no molecule iterator, only the waiting flag is set so that the next
                        // molecule can be picked up when it arrives.
                        player.setWaitingForNextMolecule(true);
                    }
                }
            } else if (cmd.equals("Play")) {
                ((AbstractButton)ev.getSource()).setText("Pause");
                // The clicked button's text was just switched to "Pause", so its next click queues
                // the opposite command.
                player.setPause(false);
            } else if (cmd.equals("Pause")) {
                ((AbstractButton)ev.getSource()).setText("Play");
                player.setPause(true);
            } else if (cmd.equals("Step")) {
                // Permits a single step and shows "Play" on button 1, since playback is not
                // continuing.
                player.setOneStepAllowed(true);
                player.viewPane.getVisibleButtonB(1).setText("Play");
            } else if (cmd.equals("Settings")) {
                // With a stream window, both windows count as shown only if both are visible, and
                // both are then set to the opposite. Example: settings shown and stream hidden
                // gives false, so both are shown.
                boolean shw = player.settings.isVisible();
                if (player.streamIterator != null) {
                    shw = shw & player.streamIterator.isVisible();
                    player.streamIterator.setVisible(!shw);
                }
                player.settings.setVisible(!shw);
            } else if (cmd.equals("label")) {
                // Unlike newMol and redraw, labelString here overrides the stream label.
                String label = Integer.toString(player.moleculeCount);
                if (player.streamIterator != null) {
                    label = player.streamIterator.getLabel();
                }
                if (player.labelString != null) {
                    label = player.labelString;
                }
                player.viewPane.setL(0, label);
            } else {
                // An unrecognised command pauses playback and closes the player window before
                // reporting it.
                player.setPause(true);
                player.windowClosing(null);
                System.err.println("Unknown action: " + cmd);
            }
            // Each command is followed by a layout validation of the view pane.
            player.viewPane.validate();
            if (player.isCancelled()) {
                break;
            }
        }
        // Releasing the lock lets a later run start draining the queue again.
        player.setActionLocked(false);
    }
}
