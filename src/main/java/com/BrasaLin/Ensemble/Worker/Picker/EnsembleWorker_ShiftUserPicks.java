/*
 * Shifts each trace's existing user first-break pick by a set time and snaps it to a chosen
 * waveform event (peak, trough or none), for use as an ensemble worker. The settings panel is
 * built once, on the first getWidget call, from the stored "Time" and "Event" parameters. Slider,
 * combo and other action events write those values back through saveSettings and send "Modified"
 * to the owner, while the batch button only sends "SendMessageToOwner". performWork reads the same
 * stored parameters, not the controls, checks that the Trace header has an FBP_User column and
 * hands the data set to TraceEventProcessor.measureCrossingFromReference. The data set it received
 * becomes output 0.
 */
package com.BrasaLin.Ensemble.Worker.Picker;

import com.PecosCore.Windows.Parameter.ParameterListener;
import com.PecosCore.Windows.Parameter.SliderWidget;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.ensemble.worker.EnsembleWorker;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.LayoutHelper;
import com.BrasaLin.Ensemble.TraceEventProcessor;
import com.BrasaLin.survey.PickEvent;
import com.BrasaLin.survey.RefractionProject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

public class EnsembleWorker_ShiftUserPicks extends EnsembleWorker
implements ParameterListener, ActionListener, ItemListener
{
    /**
     * Assigned in performWork before the header check, so hasOutput reports true even after a run
     * that stopped because user picks were missing.
     */
    protected DataSet pickData = null;
    protected float samples[] = null; // trace samples
    
    protected LinearLayoutWidget panel;
    protected SliderWidget shiftSlider;
    protected JComboBox<String> eventCombo;
    protected JButton batchButton;
    
    public EnsembleWorker_ShiftUserPicks()
    {
	try {
	    isWorker = true; // is worker
	    shortName = "PickT"; // create as different name
	    menuTitle = "Shift user picks"; // menu title
	    menuGroup = "First break picking";
	    requiresStatics = true; // create new picks
	}
	catch (Exception e) {
	    ErrorLogger.log(e);
	}
    }
    
    @Override
    public String getWorkerClassName()
    {
	return("EnsembleWorker_ShiftUserPicks");
    }
    
    // listen to sliders
    public void onChanged(Object source)
    {
	try {
	    // Called by the slider when its value changes; stores both settings and tells the owner
	    // with "Modified".
	    saveSettings(true); // notify owner
	}
	catch (Exception e) {
	    ErrorLogger.log(e);
	}
    }
    
    @Override
    public void updateParameters()
    {
	try {
	    // Before the widget is built there are no controls to read, and saveSettings would
	    // dereference a null slider, so the stored parameters are left as they are.
	    if (panel == null)
		return;
	    
	    saveSettings(false);
	}
	catch (Exception e) {
	    ErrorLogger.log(e);
	}
    }
    
    // need a widget
    @Override
    public boolean hasWidget()
    {
	return(true);
    }
    
    @Override
    public JComponent getWidget() throws Exception
    {
	try {
	    // Built once and cached; later calls return the same panel, so parameters changed
	    // elsewhere afterwards are not pushed back into the controls.
	    if (panel == null) {
		// Here the session flag only chooses the batch button's label.
		boolean modifyMode = RefractionProject.getInstance().hasSession();
		
		panel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 0, null);
		
		JLabel titleLabel = new JLabel("<HTML>Shifts the user picks (FPP_USER) by a given amount and snaps to the nearest event</HTML>");
		titleLabel.setBorder(BorderFactory.createRaisedBevelBorder());
		panel.addComponent(titleLabel, 0);
		
		String eventType = parameters.getString("Event", PickEvent.Peak.name());
		// Slider starts from the stored shift, 0.0 if none is stored.
		double shiftTime = parameters.getDouble("Time", 0.0);
		shiftSlider = new SliderWidget(this, null, "Shift time, milliseconds", 0, shiftTime, -200.0, 200.0);
		shiftSlider.setShowValue(false);
		LayoutHelper.applyLayout(shiftSlider, -1, null, true);
		panel.addComponent(shiftSlider, 0);
		
		// Peak, trough or no event
		eventCombo = new JComboBox<String>();
		eventCombo.addItem(PickEvent.Peak.name());
		eventCombo.addItem(PickEvent.Trough.name());
		eventCombo.addItem(PickEvent.NoEvent.name());
		// Stored names are compared without regard to case; any value other than Peak or Trough
		// selects NoEvent, index 2.
		if (eventType.equalsIgnoreCase(PickEvent.Peak.name()))
		    eventCombo.setSelectedIndex(0);
		else if (eventType.equalsIgnoreCase(PickEvent.Trough.name()))
		    eventCombo.setSelectedIndex(1);
		else
		    eventCombo.setSelectedIndex(2);
		// Attached after the initial selection, so setting the index during construction does not
		// trigger saveSettings or a "Modified" message.
		eventCombo.addItemListener(this);

		// layout event
		GridLayoutWidget gridRow = panel.addGrid(3, 0);
		int row = 0;
		gridRow.addRow(row++, new JLabel("Event"), eventCombo);
		
		panel.addSpacing(20);
		String buttonMessage = "";
		if (modifyMode) {
		    buttonMessage = "Start batch picker, modify user picks";
		}
		else
		    buttonMessage = "Start batch picker, create ASCII pick file";
		batchButton = panel.addButton(buttonMessage, this, 0);
		
		panel.addSpacing(10);
		LayoutHelper.applyLayout(panel, -2, null, true);
	    }
	    return(panel);
	}
	catch (Exception e) {
	    ErrorLogger.log(e);
	    throw e;
	}
    }
    
    public void onReset()
    {
    }
    
    protected void saveSettings(boolean notifyOwner)
    {
	try {
	    parameters.setDouble("Time", shiftSlider.getValue());
	    // The combo holds only the three enum names, so the stored Event is always one of them.
	    parameters.setString("Event", (String)eventCombo.getSelectedItem());
	    if (notifyOwner)
		sendMessage(this, "Modified");
	}
	catch (Exception e) {
	    ErrorLogger.log(e);
	}
    }

    @Override
    public String getPickName()
    {
	try {
	    // Prefixes FBP_ to the stored Name parameter, which this class never writes; on an
	    // exception it logs and returns an empty string.
	    return("FBP_" + parameters.getString("Name", ""));
	}
	catch (Exception e) { ErrorLogger.log(e); return(""); }
    }
    
    // combo changed
    @Override
    public void itemStateChanged(ItemEvent e)
    {
	try {
	    saveSettings(true);
	}
	catch (Exception e2) {
	    ErrorLogger.log(e2);
	}
    }

    // controls widget changed or button pressed
    @Override
    public void actionPerformed(ActionEvent e)
    {
	try {
	    // The batch button does not save settings; every other action source saves them and
	    // notifies the owner.
	    if (batchButton == e.getSource()) {
		sendMessage(this, "SendMessageToOwner");
		return;
	    }
	    saveSettings(true); // notify owner
	}
	catch (Exception exception) {
	    ErrorLogger.log(exception);
	}
    }
    
    protected String duplicateNameMessage = "Pick with that name already exists";

    protected void performWork(DataSet vs) throws Exception
    {           
	try {
	    boolean modifyMode = RefractionProject.getInstance().hasSession();

	    pickData = vs;

	    // Read from stored parameters, so the work runs the same whether or not the widget was
	    // ever built.
	    double shiftTime = parameters.getDouble("Time", 0.0);
	    String pickEvent = parameters.getString("Event", PickEvent.Peak.name());

	    // Without an FBP_User column in the Trace header the run is marked failed and the data set
	    // is left unshifted.
	    if (pickData.getHeader().hasColumn("Trace", "FBP_User") == false) {
		this.succeeded = false;
		this.errorMessage = "User picks do not exist";
		return;
	    }

	    // Case-insensitive mapping; any value other than Trough or NoEvent, including unrecognised
	    // text, falls back to Peak.
	    PickEvent eventType = PickEvent.Peak;
	    if (pickEvent.equalsIgnoreCase(PickEvent.Trough.name()))
		eventType = PickEvent.Trough;
	    else if (pickEvent.equalsIgnoreCase(PickEvent.NoEvent.name()))
		eventType = PickEvent.NoEvent;

	    // The shift is narrowed to float and applied to the whole data set in place.
	    TraceEventProcessor.measureCrossingFromReference(vs, eventType, (float)shiftTime);
	}
	catch (Exception e) {
	    // Failures are logged and recorded in succeeded and errorMessage instead of being
	    // rethrown.
	    ErrorLogger.log(e);
	    succeeded = false;
	    errorMessage = e.getMessage();
	}
    }

    public int getNumOutputs()
    {
	return(1);
    }

    public boolean hasOutput(int index) throws Exception
    {
	// Index 0 is the only output; it exists once performWork has stored a data set.
	if (index == 0)
	    return( pickData != null);
	return(false);
    }

    public String getOutputName(int index) throws Exception
    {
	if (index == 0)
	    return("Default");
	return("ERROR");
    }

    @Override
    public DataSet getOutput(int index) throws Exception
    {
	// Returns the same data set performWork received; other indices give null.
	if (index == 0)
	    return( this.pickData);
	return(null);
    }

    public void onDispose() {}
}
