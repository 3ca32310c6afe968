/*
 * Builds a Swing window that edits a shared MDSettings object through two spinners for temperature
 * and time step, a thermostat combo box, two check boxes and Defaults, Load, Done and Save
 * buttons. The constructor lays out the controls from the settings' current values, and this
 * object then listens to those controls, writing changes straight into MDSettings. Window bounds
 * and visibility are stored as UserSettings properties: setUserSettings and run restore them, and
 * exit saves the bounds before disposing the frame. Without a display the frame stays null, and
 * setVisible, isVisible and exit then do nothing.
 */
package beldetia.marvin.modelling.newmd;

import beldetia.marvin.common.UserSettings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class MDSettingsPanel implements ActionListener,Runnable,ChangeListener{

  /**
   * Edited in place, so the caller holding the same MDSettings sees each change as soon as a
   * control fires.
   */
  private MDSettings settings = null;
	private JFrame frame = null;
  /**
   * Null until setUserSettings is called; while null, no bounds or visibility are read or stored.
   */
  private UserSettings userSettings = null;
  
  /**
   * These three controls are kept as fields because the Defaults branch of actionPerformed pushes
   * reset values back into exactly them.
   */
  private JSpinner temperatureSpinner = null;
  private JCheckBox coolInternalsCheckBox = null;
  private JCheckBox resistanceCheckBox = null;
  
	/** Creates a new instance of MDSettingsPanel */
	public MDSettingsPanel(MDSettings settings) {
    this.settings = settings;
		buildWindow();
	}
  
  /**
   * The stored flag is read back through isVisible after the change, and setUserSettings later
   * restores it under the same key.
   */
  public void setVisible(boolean em){
    if(frame != null){
      frame.setVisible(em);
      if(userSettings!=null)
        userSettings.setProperty("viewPlayerShowStreamSettings",Boolean.toString(isVisible()));
    }
  }
  
  public boolean isVisible(){
    if(frame != null)
      return frame.isVisible();
    else
      return false;
  }
  
  /**
   * Bounds are read before the frame is hidden and disposed, while they still describe the window
   * the user left.
   */
  public void exit(){
    if(frame!=null) {
      Rectangle myBounds = frame.getBounds();
      if(userSettings!=null) {
        userSettings.setProperty("MDSettingsWindowX", Integer.toString(myBounds.x));
        userSettings.setProperty("MDSettingsWindowY", Integer.toString(myBounds.y));
        userSettings.setProperty("MDSettingsWindowWidth", Integer.toString(myBounds.width));
        userSettings.setProperty("MDSettingsWindowHeight", Integer.toString(myBounds.height));
      }
      
      frame.setVisible(false);
      frame.getContentPane().removeAll();
      frame.dispose();
    }
  }
  
	/**
	 * If no display is available, the JFrame constructor throws HeadlessException and the method
	 * returns with frame still null, adding no controls.
	 */
	private void buildWindow() {
    try {
			frame = new JFrame("MD settings");
		} catch (HeadlessException hex) {
			return;
		}
		frame.setResizable(true);
		JPanel contentPanel = new JPanel(new GridBagLayout());
		Border emptyBorder = BorderFactory.createEmptyBorder(5, 5, 5, 5);
		contentPanel.setBorder(emptyBorder);
		// One constraints object is reused for every row; GridBagLayout copies the constraints on
		// each add, so changing them afterwards does not move earlier components.
		GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 3.0;
		gridBagConstraints.weighty = 1.0;
    //Main temperature
		JLabel temp1Label = new JLabel("Main temperature (K):");
    // gridy starts at RELATIVE, which is -1, so this first increment puts the temperature row at 0
    // and each later row one below.
    gridBagConstraints.gridy++;
    gridBagConstraints.gridx = java.awt.GridBagConstraints.LINE_START;
		temp1Label.setBorder(emptyBorder);
		contentPanel.add(temp1Label, gridBagConstraints);
    // Range 0 to 5000 K in steps of 50; SpinnerNumberModel throws IllegalArgumentException if the
    // stored temperature lies outside that range.
    SpinnerNumberModel temp1Model = new SpinnerNumberModel(settings.getTemperature(),0.0,5000.0,50.0);
    JSpinner temp1Spinner = new JSpinner(temp1Model);
    // stateChanged routes on this name, so it must match the string tested there.
    temp1Spinner.setName("temp1");
    temp1Spinner.setBorder(emptyBorder);
    temp1Spinner.addChangeListener(this);
		((JSpinner.DefaultEditor)temp1Spinner.getEditor()).getTextField().setHorizontalAlignment(
				JTextField.LEFT);
		// RELATIVE places the spinner right after the label in the same row.
		gridBagConstraints.gridx = java.awt.GridBagConstraints.RELATIVE;
    contentPanel.add(temp1Spinner,gridBagConstraints);
    temperatureSpinner = temp1Spinner;
    //Time step
    JLabel timeStepLabel = new JLabel("Time step (fs):");
    gridBagConstraints.gridy++;
    gridBagConstraints.gridx = java.awt.GridBagConstraints.LINE_START;
		timeStepLabel.setBorder(emptyBorder);
		contentPanel.add(timeStepLabel, gridBagConstraints);
    // Range 0 to 3 fs in steps of 0.5, so one click up from 1.0 gives 1.5.
    SpinnerNumberModel timeStepModel = new SpinnerNumberModel(settings.getStepSize(),0.0,3.0,0.5);
    JSpinner timeStepSpinner = new JSpinner(timeStepModel);
    timeStepSpinner.setName("timestep");
    timeStepSpinner.setBorder(emptyBorder);
    timeStepSpinner.addChangeListener(this);
		((JSpinner.DefaultEditor)timeStepSpinner.getEditor()).getTextField().setHorizontalAlignment(
				JTextField.LEFT);
		gridBagConstraints.gridx = java.awt.GridBagConstraints.RELATIVE;
    contentPanel.add(timeStepSpinner,gridBagConstraints);
    //Thermostat selection
    JLabel thermostatLabel = new JLabel("Thermostat:");
    gridBagConstraints.gridy++;
    gridBagConstraints.gridx = java.awt.GridBagConstraints.LINE_START;
		thermostatLabel.setBorder(emptyBorder);
		contentPanel.add(thermostatLabel, gridBagConstraints);
    JComboBox thermostatSelect = new JComboBox(settings.getThermostatNames());
    thermostatSelect.setEditable(false);
    thermostatSelect.addActionListener(this);
    thermostatSelect.setActionCommand("thermostat");
    // Set after the listener and action command, so any action event this selection fires reaches
    // the thermostat branch and writes the same index back; an index outside the name list throws
    // IllegalArgumentException.
    thermostatSelect.setSelectedIndex(settings.getThermostat());
    gridBagConstraints.gridx = java.awt.GridBagConstraints.RELATIVE;
		thermostatSelect.setBorder(emptyBorder);
    contentPanel.add(thermostatSelect,gridBagConstraints);
    //Check box for selective internal cooling
    JLabel coolInternalsLabel = new JLabel("Selective cooling:");
    gridBagConstraints.gridy++;
    gridBagConstraints.gridx = java.awt.GridBagConstraints.LINE_START;
		coolInternalsLabel.setBorder(emptyBorder);
		contentPanel.add(coolInternalsLabel, gridBagConstraints);
    JCheckBox coolInternalsCheckBox = new JCheckBox();
    coolInternalsCheckBox.setActionCommand("coolInternals");
    coolInternalsCheckBox.setHorizontalTextPosition(SwingConstants.LEADING);
    coolInternalsCheckBox.setFocusPainted(false);
    coolInternalsCheckBox.addActionListener(this);
    gridBagConstraints.gridx = java.awt.GridBagConstraints.RELATIVE;
    coolInternalsCheckBox.setBorder(emptyBorder);
    // setSelected fires no action event, so building the box does not call back into settings.
    coolInternalsCheckBox.setSelected(settings.isCoolInternals());
    contentPanel.add(coolInternalsCheckBox,gridBagConstraints);
    // The local variable shadows the field, so the field must be assigned explicitly here.
    this.coolInternalsCheckBox = coolInternalsCheckBox;
    //Check box for virtual resistance
    JLabel resistanceLabel = new JLabel("Virtual resistance:");
    gridBagConstraints.gridy++;
    gridBagConstraints.gridx = java.awt.GridBagConstraints.LINE_START;
		resistanceLabel.setBorder(emptyBorder);
		contentPanel.add(resistanceLabel, gridBagConstraints);
    JCheckBox resistanceCheckBox = new JCheckBox();
    resistanceCheckBox.setActionCommand("resistance");
    resistanceCheckBox.setHorizontalTextPosition(SwingConstants.LEADING);
    resistanceCheckBox.setFocusPainted(false);
    resistanceCheckBox.addActionListener(this);
    gridBagConstraints.gridx = java.awt.GridBagConstraints.RELATIVE;
    resistanceCheckBox.setBorder(emptyBorder);
    resistanceCheckBox.setSelected(settings.isResistance());
    contentPanel.add(resistanceCheckBox,gridBagConstraints);
    this.resistanceCheckBox = resistanceCheckBox;
    //Various buttons
    JButton defaultButton = new JButton("Defaults");
		defaultButton.addActionListener(this);
		gridBagConstraints.gridy++;
		gridBagConstraints.gridx = java.awt.GridBagConstraints.LINE_START;
		contentPanel.add(defaultButton, gridBagConstraints);
		JButton loadButton = new JButton("Load");
		loadButton.addActionListener(this);
		gridBagConstraints.gridx = java.awt.GridBagConstraints.RELATIVE;
		contentPanel.add(loadButton, gridBagConstraints);
		JButton doneButton = new JButton("Done");
		doneButton.addActionListener(this);
		gridBagConstraints.gridy++;
		gridBagConstraints.gridx = java.awt.GridBagConstraints.LINE_START;
		contentPanel.add(doneButton, gridBagConstraints);
		JButton saveButton = new JButton("Save");
		saveButton.addActionListener(this);
		gridBagConstraints.gridx = java.awt.GridBagConstraints.RELATIVE;
		contentPanel.add(saveButton, gridBagConstraints);
    frame.add(contentPanel);
    
    // pack sizes the frame to its preferred size; stored bounds applied later by run or
    // setUserSettings override it.
    frame.pack();
		frame.validate();
	}

  @Override
  public void run(){
    UserSettings tmp = userSettings;
    if(tmp!=null){
      // Each missing key keeps the frame's current value, e.g. if only the X key holds "120" the
      // window moves to x=120 with y, width and height unchanged; a non-numeric value throws
      // NumberFormatException.
      String tmp2 = tmp.getProperty("MDSettingsWindowX");
      Rectangle myBounds = frame.getBounds();
      int x = myBounds.x;
      int y = myBounds.y;
      int width = myBounds.width;
      int height = myBounds.height;
      if(tmp2!=null)
        x = Integer.parseInt(tmp2);
      tmp2 = tmp.getProperty("MDSettingsWindowY");
      if(tmp2!=null)
        y = Integer.parseInt(tmp2);
      tmp2 = tmp.getProperty("MDSettingsWindowWidth");
      if(tmp2!=null)
        width = Integer.parseInt(tmp2);
      tmp2 = tmp.getProperty("MDSettingsWindowHeight");
      if(tmp2!=null)
        height = Integer.parseInt(tmp2);
      frame.setBounds(x,y,width,height);
    }
  }
  
  @Override
  public void actionPerformed(ActionEvent event){
    final String actionCommand = event.getActionCommand();
    // Every action event is logged to standard error before routing.
    System.err.println("Action command is: "+event.getActionCommand());
    if(actionCommand.equals("coolInternals")){
      // The cast holds because only the two check boxes are given these action commands.
      settings.setCoolInternals(((JCheckBox)(event.getSource())).isSelected());
    }else if(actionCommand.equals("resistance")){
      settings.setResistance(((JCheckBox)(event.getSource())).isSelected());
    }else if(actionCommand.equals("thermostat")){
      settings.setThermostat(((JComboBox)event.getSource()).getSelectedIndex());
    }else if(actionCommand.equals("Defaults")){
      // After the reset, the three controls are updated to match; setting the spinner's value
      // fires stateChanged, which writes the temperature back into settings.
      settings.setDefaults();
      coolInternalsCheckBox.setSelected(settings.isCoolInternals());
      resistanceCheckBox.setSelected(settings.isResistance());
      temperatureSpinner.setValue(new Double(settings.getTemperature()));
    }else if(actionCommand.equals("Done")){
      // Hides the frame directly instead of calling setVisible, so the visibility flag in
      // UserSettings is not updated here.
      frame.setVisible(false);
    }
  }

  @Override
  public void stateChanged(ChangeEvent event) {
    // The cast holds because this listener is registered only on the two spinners.
    JSpinner source = (JSpinner)event.getSource();
    String name = source.getName();
    if(name.equals("temp1")){
      settings.setTemperature((Double)source.getValue());
    }else if(name.equals("timestep")){
      settings.setStepSize((Double)source.getValue());
    }
    System.err.println("Value changed: "+source.getName()+": "+source.getValue());
  }

  public UserSettings getUserSettings() {
    return userSettings;
  }

  /**
   * Restores the same bounds as run and then the saved visibility, but only when the frame exists.
   */
  public void setUserSettings(UserSettings userSettings) {
    this.userSettings = userSettings;
    UserSettings tmp = userSettings;
    if(tmp!=null && frame!=null){
      String tmp2 = tmp.getProperty("MDSettingsWindowX");
      Rectangle myBounds = frame.getBounds();
      int x = myBounds.x;
      int y = myBounds.y;
      int width = myBounds.width;
      int height = myBounds.height;
      if(tmp2!=null)
        x = Integer.parseInt(tmp2);
      tmp2 = tmp.getProperty("MDSettingsWindowY");
      if(tmp2!=null)
        y = Integer.parseInt(tmp2);
      tmp2 = tmp.getProperty("MDSettingsWindowWidth");
      if(tmp2!=null)
        width = Integer.parseInt(tmp2);
      tmp2 = tmp.getProperty("MDSettingsWindowHeight");
      if(tmp2!=null)
        height = Integer.parseInt(tmp2);
      frame.setBounds(x,y,width,height);
      
      tmp2 = tmp.getProperty("viewPlayerShowStreamSettings");
      // setVisible writes the same flag back to UserSettings, so the stored value is unchanged.
      if(tmp2!=null)
        setVisible(Boolean.parseBoolean(tmp2));
    }
  }
}
