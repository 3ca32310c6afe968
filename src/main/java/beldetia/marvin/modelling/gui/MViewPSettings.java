/*
 * Builds and runs the player's settings window: an autoplay checkbox, editable fields for next
 * delay, frames per second and dummy cycles, a stream-source chooser, and Defaults, Load, Done and
 * Save buttons. The instance is the listener for all of these controls. actionPerformed parses and
 * clamps each entered value, passes it to the player, and writes the normalised value back into
 * the field; when parsing fails it restores the player's current value instead. Window bounds are
 * read from the player's settings when the window is built and written back by exit, which also
 * disposes the frame. sourceSelectionChanged must be called whenever the player's list of source
 * names changes.
 */
package beldetia.marvin.modelling.gui;

import beldetia.marvin.common.UserSettings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;

class MViewPSettings implements ActionListener, Runnable {
    private final MViewPlayer viewPlayer;
    /**
     * Package-visible, and replaced through setSettingsFrame; show, hide and exit always act on
     * the current value.
     */
    JFrame settingsFrame = null;

    private JCheckBox autoPlayCheckBox = null;
    private JTextField nextDelayMessage = null;
    private JTextField nextDelayTextField = null;
    private JTextField fpsTextField = null;
    private JTextField dummyCycleTextField = null;
    private JTextField streamSourceLabel = null;
    /**
     * Index positions in this chooser match positions in the player's sourceIteratorVector.
     */
    private JComboBox sourceChooser = null;

    /** Creates a new instance of MViewPSettings */
    public MViewPSettings(MViewPlayer player) {
        super();
        viewPlayer = player;
        // Every widget field is created here, so all of them are non-null once construction
        // finishes.
        buildLayout();
    }


    public void run() {
    }


    /**
     * Each row puts a read-only label in one fixed grid column and the control RELATIVE beside it;
     * gridy grows by one per row.
     */
    private void buildLayout() {
        settingsFrame = new JFrame("MVPlayer settings");
        settingsFrame.setResizable(true);
        UserSettings us = null;
        JPanel panel = new JPanel(new GridBagLayout());
        Border emptyBorder = BorderFactory.createEmptyBorder(5, 5, 5, 5);
        panel.setBorder(emptyBorder);
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1;
        c.weighty = 1;
        JTextField tf = new JTextField("Start playing automatically:");
        tf.setEditable(false);
        c.gridy = 0;
        c.gridx = 21;
        tf.setBorder(emptyBorder);
        tf.setFocusable(false);
        panel.add(tf, c);

        JCheckBox cb = new JCheckBox();
        cb.setActionCommand("autoPlay");
        cb.setHorizontalTextPosition(SwingConstants.LEADING);
        cb.setFocusPainted(false);
        cb.addActionListener(this);
        c.gridx = GridBagConstraints.RELATIVE;
        cb.setBorder(emptyBorder);
        // Widgets start from the player's current values rather than from defaults.
        cb.setSelected(viewPlayer.isAutoPlay());
        panel.add(cb, c);
        autoPlayCheckBox = cb;

        tf = new JTextField("Delay at next:");
        tf.setEditable(false);
        tf.setFocusable(false);
        c.gridy++;
        c.gridx = 21;
        tf.setBorder(emptyBorder);
        nextDelayMessage = tf;
        panel.add(tf, c);

        tf = new JTextField(Double.toString(viewPlayer.getNextDelay()), (int)5);
        tf.setEditable(true);
        tf.setActionCommand("viewPlayerNextDelay");
        tf.addActionListener(this);
        c.gridx = GridBagConstraints.RELATIVE;
        tf.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
        panel.add(tf, c);
        nextDelayTextField = tf;
        // The delay row is disabled when autoplay is off; the autoPlay handler keeps it in step
        // later.
        if (!viewPlayer.isAutoPlay()) {
            nextDelayMessage.setEnabled(false);
            nextDelayTextField.setEnabled(false);
        }

        tf = new JTextField("Frame per second:");
        tf.setEditable(false);
        tf.setFocusable(false);
        c.gridy++;
        c.gridx = 21;
        tf.setBorder(emptyBorder);
        panel.add(tf, c);

        tf = new JTextField(Double.toString(viewPlayer.getFps()), (int)5);
        tf.setEditable(true);
        tf.setActionCommand("viewPlayerFPS");
        tf.addActionListener(this);
        c.gridx = GridBagConstraints.RELATIVE;
        tf.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
        panel.add(tf, c);
        fpsTextField = tf;


        tf = new JTextField("Max. number of dummy cycles:");
        tf.setEditable(false);
        tf.setFocusable(false);
        c.gridy++;
        c.gridx = 21;
        tf.setBorder(emptyBorder);
        panel.add(tf, c);

        tf = new JTextField(Integer.toString(viewPlayer.getDummyCycles()), (int)5);
        tf.setEditable(true);
        tf.setActionCommand("viewPlayerDummyCycles");
        tf.addActionListener(this);
        c.gridx = GridBagConstraints.RELATIVE;
        tf.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
        panel.add(tf, c);
        dummyCycleTextField = tf;

        tf = new JTextField("Stream source:");
        tf.setEditable(false);
        tf.setFocusable(false);
        c.gridy++;
        c.gridx = 21;
        tf.setBorder(emptyBorder);
        streamSourceLabel = tf;
        panel.add(tf, c);

        String[] sourceNames = new String[viewPlayer.sourceIteratorNames.size()];
        viewPlayer.sourceIteratorNames.toArray(sourceNames);
        JComboBox cbx = new JComboBox(sourceNames);
        cbx.setEditable(false);
        cbx.addActionListener(this);
        // Starts on the last source name; with no names this index is -1.
        cbx.setSelectedIndex(sourceNames.length - 1);
        c.gridx = GridBagConstraints.RELATIVE;
        cbx.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
        cbx.setActionCommand("sourceChooser");
        panel.add(cbx, c);
        sourceChooser = cbx;

        // Rebuilds the chooser model and disables the chooser and its label unless there are at
        // least two sources.
        sourceSelectionChanged();

        // These buttons have no explicit action command, so Swing reports their text, which is
        // what actionPerformed compares.
        JButton btn = new JButton("Defaults");
        btn.addActionListener(this);
        c.gridy++;
        c.gridx = 21;
        panel.add(btn, c);
        JButton loadBtn = new JButton("Load");
        loadBtn.addActionListener(this);
        c.gridx = GridBagConstraints.RELATIVE;
        panel.add(loadBtn, c);
        btn = new JButton("Done");
        btn.addActionListener(this);
        c.gridy++;
        c.gridx = 21;
        panel.add(btn, c);
        btn = new JButton("Save");
        btn.addActionListener(this);
        c.gridx = GridBagConstraints.RELATIVE;
        panel.add(btn, c);
        settingsFrame.add(panel);
        settingsFrame.pack();
        settingsFrame.validate();
        // Each stored bound overrides the packed value on its own. Example: if only width "400" is
        // stored, the packed x, y and height are kept and the width becomes 400. A non-numeric
        // stored value makes Integer.parseInt throw here.
        us = viewPlayer.viewPlayerSettings;
        String x = us.getProperty("viewPlayerSettingsWindowX");
        String y = us.getProperty("viewPlayerSettingsWindowY");
        String width = us.getProperty("viewPlayerSettingsWindowWidth");
        String height = us.getProperty("viewPlayerSettingsWindowHeight");
        Rectangle bnds = settingsFrame.getBounds();
        int rectX = bnds.x;
        int rectY = bnds.y;
        int rectW = bnds.width;
        int rectH = bnds.height;
        if (x != null) {
            rectX = Integer.parseInt(x);
        }
        if (y != null) {
            rectY = Integer.parseInt(y);
        }
        if (width != null) {
            rectW = Integer.parseInt(width);
        }
        if (height != null) {
            rectH = Integer.parseInt(height);
        }
        settingsFrame.setBounds(rectX, rectY, rectW, rectH);
        // The window opens at build time only if the player says the settings should be shown.
        if (viewPlayer.isShowSettings()) {
            setVisible(true);
        }
    }


    public void setActionHandler() {
    }


    public void show() {
        settingsFrame.setVisible(true);
    }


    public void hide() {
        settingsFrame.setVisible(false);
    }


    public void setVisible(boolean b) {
        settingsFrame.setVisible(b);
    }


    public boolean isVisible() {
        return settingsFrame.isVisible();
    }


    /**
     * Stores the bounds of the settings window in the user settings and
     * disposes the window.
     */
    public void exit() {
        // Writes the same four keys that buildLayout reads, and does so before dispose. After this
        // call the frame is unusable; the exit command in the queue then drops the player's
        // reference to this object.
        Rectangle bnds = settingsFrame.getBounds();
        viewPlayer.viewPlayerSettings.setProperty("viewPlayerSettingsWindowX", Integer.toString(bnds.x));
        viewPlayer.viewPlayerSettings.setProperty("viewPlayerSettingsWindowY", Integer.toString(bnds.y));
        viewPlayer.viewPlayerSettings.setProperty("viewPlayerSettingsWindowWidth", Integer.toString(bnds.width));
        viewPlayer.viewPlayerSettings.setProperty("viewPlayerSettingsWindowHeight", Integer.toString(bnds.height));
        settingsFrame.setVisible(false);
        settingsFrame.getContentPane().removeAll();
        settingsFrame.dispose();
    }


    /**
     * Every branch falls through to the final log line, so each event is reported, including
     * unmatched commands.
     */
    public void actionPerformed(ActionEvent ev) {
        String cmd = ev.getActionCommand();
        if (cmd.equals("autoPlay")) {
            JCheckBox cb = (JCheckBox)ev.getSource();
            viewPlayer.setAutoPlay(cb.isSelected());
            nextDelayMessage.setEnabled(viewPlayer.isAutoPlay());
            nextDelayTextField.setEnabled(viewPlayer.isAutoPlay());
        } else if (cmd.equals("viewPlayerNextDelay")) {
            JTextField tf = (JTextField)ev.getSource();
            double delay;
            try {
                delay = Double.parseDouble(tf.getText());
                if (delay < 0) {
                    delay = 0;
                }
                // Negative input becomes 0, and the value is rounded to three decimals: 1.23456
                // becomes 1234.56, rounds to 1235, and is stored as 1.235. Non-numeric text lands
                // in the catch, which restores the player's current value.
                delay = Math.round(delay * 1000) / 1000.0;
                synchronized (tf) {
                    tf.setText(Double.toString(delay));
                }
                viewPlayer.setNextDelay(delay);
            } catch (Exception ex) {
                System.err.println(ex.getMessage());
                tf.setText(Double.toString(viewPlayer.getNextDelay()));
            }
        } else if (cmd.equals("viewPlayerFPS")) {
            JTextField tf = (JTextField)ev.getSource();
            double fps;
            try {
                fps = Double.parseDouble(tf.getText());
                // The frame rate has a floor of 0.01 and is rounded to two decimals: 29.997
                // becomes 2999.7, rounds to 3000, and is stored as 30.0, while 0 becomes 0.01.
                if (fps < .01) {
                    fps = .01;
                }
                fps = Math.round(fps * 100) / 100.0;
                synchronized (tf) {
                    tf.setText(Double.toString(fps));
                }
                viewPlayer.setFps(fps);
            } catch (Exception ex) {
                System.err.println(ex.getMessage());
                tf.setText(Double.toString(viewPlayer.getFps()));
            }
        } else if (cmd.equals("viewPlayerDummyCycles")) {
            JTextField tf = (JTextField)ev.getSource();
            int dcc;
            try {
                dcc = Integer.parseInt(tf.getText());
                // Negative counts are clamped to 0, so "-3" is stored and shown as 0.
                if (dcc < 0) {
                    dcc = 0;
                }
                synchronized (tf) {
                    tf.setText(Integer.toString(dcc));
                }
                viewPlayer.setDummyCycles(dcc);
            } catch (Exception ex) {
                System.err.println(ex.getMessage());
                tf.setText(Integer.toString(viewPlayer.getDummyCycles()));
            }
        } else if (cmd.equals("sourceChooser")) {
            JComboBox cbx = (JComboBox)ev.getSource();
            int selectedIndex = cbx.getSelectedIndex();
            // The chosen index selects the stream at the same position in sourceIteratorVector.
            // The null entry added for loaded files leaves streamIterator null, and no user
            // settings are passed on in that case.
            if (viewPlayer.sourceIteratorVector != null &&
                                           viewPlayer.sourceIteratorVector.size() > 0) {
                synchronized (viewPlayer.sourceIteratorVector) {
                    viewPlayer.streamIterator =
                            (StructureStream)viewPlayer.sourceIteratorVector.elementAt(
                            selectedIndex);
                    if (viewPlayer.streamIterator != null) {
                        viewPlayer.streamIterator.setUserSettings(
                                viewPlayer.viewPlayerSettings);
                    }
                }
            }
        } else if (cmd.equals("Defaults")) {
            resetDefaults();
        } else if (cmd.equals("Load")) {
            loadSettings();
        } else if (cmd.equals("Done")) {
            // Done only hides the window; bounds are stored only by exit.
            settingsFrame.setVisible(false);
        } else if (cmd.equals("Save")) {
            try {
                viewPlayer.viewPlayerSettings.save("Settings by MViewPlayer");
            } catch (IOException e) {
                e.printStackTrace();
                System.err.println("Saving settings failed.");
            }
        }
        System.err.println("Settings command is: " + cmd);
    }


    /**
     * Refreshes the source chooser from the player's source names and enables
     * it only when there is more than one source.
     */
    public void sourceSelectionChanged() {
        // Keeps the previous selection, clamped to the new last index. Example: index 2 with only
        // two names left becomes 1.
        int selectedIndex = sourceChooser.getSelectedIndex();
        sourceChooser.setModel(new DefaultComboBoxModel(viewPlayer.sourceIteratorNames));
        sourceChooser.setSelectedIndex(Math.min(selectedIndex,
                viewPlayer.sourceIteratorNames.size() - 1));
        boolean sig = viewPlayer.sourceIteratorNames.size() > 1;
        streamSourceLabel.setEnabled(sig);
        sourceChooser.setEnabled(sig);
    }


    /**
     * Sets the settings to their default values and set the settings window
     * appropriately.
     */
    private void resetDefaults() {
        // Resets frame rate, dummy cycles and autoplay, then fills the widgets from the player's
        // getters, so they show whatever the setters actually stored. The next delay is not
        // changed.
        viewPlayer.setFps(20.0);
        viewPlayer.setDummyCycles(0);
        viewPlayer.setAutoPlay(false);
        autoPlayCheckBox.setSelected(viewPlayer.isAutoPlay());
        fpsTextField.setText(Double.toString(viewPlayer.getFps()));
        dummyCycleTextField.setText(Integer.toString(viewPlayer.getDummyCycles()));
    }


    /**
     * Reloads the user settings and updates the settings window accordingly.
     */
    private void loadSettings() {
        // Replaces the player's settings object and reads keys from the new one; each missing key
        // leaves the player's current value. A malformed number throws out of this method, and
        // Boolean.valueOf turns any text other than "true" into false.
        viewPlayer.viewPlayerSettings = new UserSettings();
        System.err.println("Settings loaded successfully.");
        String save = viewPlayer.viewPlayerSettings.getProperty("viewPlayerAutoPlay");
        if (save != null) {
            // Autoplay is assigned to the field directly, not through setAutoPlay, and is then
            // read back through isAutoPlay for the checkbox.
            viewPlayer.autoPlay = Boolean.valueOf(save);
        }
        String workingDir = viewPlayer.viewPlayerSettings.getProperty("viewLoadWorkingDir");
        if (workingDir != null) {
            viewPlayer.workingDirectory = new File(workingDir);
        }
        String fps = viewPlayer.viewPlayerSettings.getProperty("viewPlayerFPS");
        if (fps != null) {
            viewPlayer.setFps(Double.parseDouble(fps));
        }
        String dummyCycles = viewPlayer.viewPlayerSettings.getProperty("viewPlayerDummyCycles");
        if (dummyCycles != null) {
            viewPlayer.setDummyCycles(Integer.parseInt(dummyCycles));
        }
        autoPlayCheckBox.setSelected(viewPlayer.isAutoPlay());
        fpsTextField.setText(Double.toString(viewPlayer.getFps()));
        dummyCycleTextField.setText(Integer.toString(viewPlayer.getDummyCycles()));
    }


    public JFrame getSettingsFrame() {
        return settingsFrame;
    }


    /**
     * Swapping the frame does not move widgets into it; exit and visibility calls then act on the
     * new frame.
     */
    public void setSettingsFrame(JFrame settingsFrame) {
        this.settingsFrame = settingsFrame;
    }


    public JCheckBox getAutoPlayCheckBox() {
        return autoPlayCheckBox;
    }


    public void setAutoPlayCheckBox(JCheckBox autoPlayCheckBox) {
        this.autoPlayCheckBox = autoPlayCheckBox;
    }


    public JTextField getNextDelayMessage() {
        return nextDelayMessage;
    }


    public void setNextDelayMessage(JTextField nextDelayMessage) {
        this.nextDelayMessage = nextDelayMessage;
    }


    public JTextField getNextDelayTextField() {
        return nextDelayTextField;
    }


    public void setNextDelayTextField(JTextField nextDelayTextField) {
        this.nextDelayTextField = nextDelayTextField;
    }


    public JTextField getFpsTextField() {
        return fpsTextField;
    }


    public void setFpsTextField(JTextField fpsTextField) {
        this.fpsTextField = fpsTextField;
    }


    public JTextField getDummyCycleTextField() {
        return dummyCycleTextField;
    }


    public void setDummyCycleTextField(JTextField dummyCycleTextField) {
        this.dummyCycleTextField = dummyCycleTextField;
    }


    public JComboBox getSourceChooser() {
        return sourceChooser;
    }


    /**
     * The replacement chooser does not get this listener registered, but sourceSelectionChanged
     * will rebuild its model.
     */
    public void setSourceChooser(JComboBox sourceChooser) {
        this.sourceChooser = sourceChooser;
    }
}
