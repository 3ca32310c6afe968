package beldetia.marvin.beans;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Plain stand-in for the host product's viewer bean: one cell with a copy of the molecule drawn by a
 * {@link MolPanel}, below it the buttons named in the layout parameters (their action command is their text) and a
 * label; it also holds the user settings and opens files for the caller.
 */
public class MViewPane extends JPanel {
    private static final long serialVersionUID = 1L;

    private final MDocument[] documents = new MDocument[1];
    private final MolPanel molPanel = new MolPanel(documents);
    private final Vector<AbstractButton> buttons = new Vector<AbstractButton>();
    private final JLabel label = new JLabel(" ");
    private UserSettings userSettings = null;
    private File file = null;
    private File directory = null;

    public MViewPane() {
        super(new BorderLayout());
        add(molPanel, BorderLayout.CENTER);
    }

    /**
     * Builds the cell from the viewer properties: the canvas size from <code>M:width:height</code> of
     * <code>param0</code>, one button for each <code>text|type|name</code> triple of <code>cell0</code> after its
     * first two fields, and the label.
     */
    public void setParams(String params) {
        Properties p = new Properties();
        try {
            p.load(new StringReader(params));
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        String[] param = p.getProperty("param0", "").split(":");
        for (int i = 0; i + 2 < param.length; i++) {
            if (param[i].equals("M")) {
                molPanel.setPreferredSize(new Dimension(Integer.parseInt(param[i + 1]), Integer.parseInt(param[i + 2])));
                break;
            }
        }
        String[] cell = p.getProperty("cell0", "").split("\\|");
        JPanel south = new JPanel(new BorderLayout());
        JPanel row = new JPanel(new GridLayout(1, 0));
        for (int i = 2; i + 2 < cell.length; i += 3) {
            JButton b = new JButton(cell[i]);
            buttons.addElement(b);
            row.add(b);
        }
        south.add(row, BorderLayout.NORTH);
        south.add(label, BorderLayout.SOUTH);
        add(south, BorderLayout.SOUTH);
    }

    public AbstractButton getVisibleButtonB(int i) {
        return buttons.elementAt(i);
    }

    /**
     * Shows a copy of the first molecule in the cell.
     */
    public void setM(int cell, Molecule[] mols) {
        documents[cell] = new MDocument(mols[0].cloneMolecule());
        molPanel.repaintMolComponent(cell);
    }

    public MDocument[] getDocuments() {
        return documents.clone();
    }

    public void setL(int cell, String s) {
        label.setText(s);
    }

    public MolPanel getMolPanel() {
        return molPanel;
    }

    public UserSettings getUserSettings() {
        if (userSettings == null) {
            userSettings = new UserSettings();
        }
        return userSettings;
    }

    public void setUserSettings(UserSettings settings) {
        userSettings = settings;
    }

    public void setBorderWidth(int width) {
        molPanel.setBorder(BorderFactory.createLineBorder(Color.GRAY, width));
    }

    /** The stand-in never edits its molecule. */
    public void setEditable(int editable) {
    }

    public void setMolbg(Color c) {
        molPanel.setBackground(c);
    }

    /**
     * Lets the user choose a file, starting in the working directory of the user settings; on approval remembers
     * the file and its directory and sends the action "file" to the listeners of the {@link MolPanel}.
     */
    public void showFileOpenDialog() {
        JFileChooser chooser = new JFileChooser(getUserSettings().getProperty("viewLoadWorkingDir"));
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            file = chooser.getSelectedFile();
            directory = chooser.getCurrentDirectory();
            ActionEvent ev = new ActionEvent(molPanel, ActionEvent.ACTION_PERFORMED, "file");
            for (ActionListener l : molPanel.getListeners(ActionListener.class)) {
                l.actionPerformed(ev);
            }
        }
    }

    public File getFile() {
        return file;
    }

    public File getDirectory() {
        return directory;
    }

    /** The stand-in holds no windows or threads to release. */
    public void exit() {
    }
}
