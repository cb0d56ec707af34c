/*
 * Builds a settings panel for picking the event nearest a given time, and uses those settings to
 * write that pick onto every trace of an ensemble. The `parameters` store is the only state the
 * panel and `performWork` share. `storeParameters` copies the widgets into it, and `performWork`
 * reads it back, so a run uses whatever was last stored. `performWork` optionally filters by
 * offset in batch mode, then calls `TraceEventProcessor.pickEventNearest`. It then optionally
 * clears picks outside a time window and finally resets the pick's marker. The panel is built
 * once, on the first `getPanel` call, and `suppressEvents` keeps widget events from storing values
 * while the pick-name box is being refilled.
 */
package com.BrasaLin.Ensemble.Worker.Picker;

import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.worker.EnsembleWorker;
import com.PecosCore.util.ActionBroadcaster.ChangeListener2;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.LayoutHelper;
import com.PecosCore.util.NumberParser;
import com.PecosCore.Windows.Parameter.ParameterListener;
import com.PecosCore.Windows.Markers.MarkerShape;
import com.BrasaLin.Ensemble.TraceEventProcessor;
import com.BrasaLin.Windows.Refraction.Picking.PickEventCombo;
import com.BrasaLin.survey.PickerKeyBindings;
import com.BrasaLin.survey.RefractionProject;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class EnsembleWorker_NearestTimePicker extends EnsembleWorker implements ParameterListener, ChangeListener2, ActionListener, ItemListener {
	/**
	 * Holds the ensemble last handed to `performWork`; `getInput(0)` returns it, and it stays null
	 * until the first run.
	 */
	protected DataSet ensemble=null;
	protected float cachedTimes[]=null;
	protected LinearLayoutWidget panel;
	protected JComboBox outputPickBox;
	/**
	 * Column names from the session pick store under "FBP", in the same order as the items of
	 * `outputPickBox`.
	 */
	protected ArrayList<String> pickNames;
	protected JTextField timeField;
	protected PickEventCombo eventCombo;
	protected JButton reloadButton;
	protected JCheckBox branchLimitBox;
	protected JComboBox<String> branchCombo;
	protected JCheckBox windowLimitBox;
	protected JTextField windowLimitField;
	protected JButton batchButton;
	protected JCheckBox snapBox;
	protected JCheckBox offsetLimitBox;
	protected JTextField minOffsetField,maxOffsetField;
	
	public EnsembleWorker_NearestTimePicker() {
		try {
			requiresStatics=true;
			shortName="PickT";
			displayName="Pick event nearest time";
			category="First break picking";
			wholeEnsemble=true;
			}
		catch(Exception e) {
			ErrorLogger.log(e);
			}
		}
	
	
	@Override
	public String getWorkerClassName() { return("EnsembleWorker_NearestTimePicker"); }
	
	
	public void onChanged(Object source) {
		try { storeParameters(true); }
		catch(Exception e) { ErrorLogger.log(e); }
		}

	
	@Override
	public void syncParameters() {
		try {
			// Before the panel exists the widget fields are null, so there is nothing to copy;
			// this stores without broadcasting "Modified".
			if(panel==null) { return; }
			storeParameters(false);
			}
		catch(Exception e) { ErrorLogger.log(e); }
		}
	
	
	@Override
	public boolean hasPanel() { return(true); }
	
	
	/**
	 * Set while `reloadPickNames` empties and refills `outputPickBox`. Those item events would
	 * otherwise call `storeParameters` on an empty or half-filled box, where the selected item is
	 * null, and would broadcast "Modified" for each added name.
	 */
	protected boolean suppressEvents=false;
	
	
	@Override
	public JComponent getPanel() throws Exception {
		try {
			if(panel==null) {
				// True when the project has a session; it only chooses the batch button's label
				// here.
				boolean addToTraceTable=RefractionProject.getInstance().hasSession();
				panel=new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical,0,null);
				new JLabel("<HTML>You can use the function to, for example, create picks based on the current delay time analysis.</HTML>").setBorder(BorderFactory.createRaisedBevelBorder());
				// Create combo box for choosing output pick name
				outputPickBox=new JComboBox();
				outputPickBox.addItemListener(this);
				double time=parameters.getDouble("Time",0.0);
				timeField=new JTextField(Double.toString(time));
				timeField.addActionListener(this);
				eventCombo=new PickEventCombo();
				eventCombo.getNotifier().addListener(this);
				branchLimitBox=new JCheckBox("Only pick traces assigned to branch");
				branchLimitBox.addActionListener(this);
				branchCombo=new JComboBox<>();
				branchCombo.addItem("All branchs");
				for(int n=1; n<10; n++) {
					branchCombo.addItem(String.format("Branch %d",n));
					}
				// Clamps the saved branch to the combo's 10 items ("All branchs" plus Branch 1 to
				// 9). For example, a saved 12 becomes 9 and a saved -3 becomes 0.
				int whichBranch=Math.min(Math.max(parameters.getInt("WhichBranch",0),0),branchCombo.getItemCount()-1);
				branchCombo.setSelectedIndex(whichBranch);
				// The listener is added after the initial selection, so restoring the saved branch
				// fires no `itemStateChanged`.
				branchCombo.addItemListener(this);
				boolean branchLimit=parameters.getBoolean("BranchLimit",false);
				branchLimitBox.setSelected(branchLimit);
				windowLimitBox=new JCheckBox("Kill picks outside window: ");
				windowLimitBox.addActionListener(this);
				boolean windowLimit=parameters.getBoolean("WindowLimit",false);
				windowLimitBox.setSelected(windowLimit);
				windowLimitField=new JTextField();
				windowLimitField.addActionListener(this);
				// "100" stays only when no `WindowLimitTime` was saved before.
				windowLimitField.setText("100");
				if(parameters.contains("WindowLimitTime")) {
					double windowTime=parameters.getDouble("WindowLimitTime",100.0);
					windowLimitField.setText(Double.toString(windowTime));
					}
				GridLayoutWidget gridWidget=panel.addGrid(3,0);
				int row=0;
				gridWidget.addRow(row,new JLabel("Output pick name"),outputPickBox);
				// The reload button shares row 0 with the pick-name box, in column 2; `row++` then
				// moves on to row 1.
				reloadButton=gridWidget.addButton("Reload pick info",this,row++,2);
				gridWidget.addRow(row++,new JLabel("Event"),eventCombo);
				gridWidget.addRow(row++,new JLabel("Pick time"),timeField);
				boolean snap=parameters.getBoolean("Snap",true);
				snapBox=new JCheckBox("Snap pick to nearest event");
				panel.addComponent(snapBox,0);
				snapBox.setSelected(snap);
				snapBox.addActionListener(this);
				panel.addLabeled(branchLimitBox,0,branchCombo,10);
				// The combo is usable only while the branch limit is ticked; `storeParameters`
				// repeats this on every store so the two stay in step.
				branchCombo.setEnabled(branchLimitBox.isSelected());
				panel.addLabeled(windowLimitBox,0,windowLimitField,10);
				windowLimitField.setEditable(windowLimitBox.isSelected());
				windowLimitField.setEnabled(windowLimitBox.isSelected());
				panel.addSpacing(20);
				GridLayoutWidget offestLimitGroup;
				// These offset settings are read by `performWork` only when `session.batchMode` is
				// set.
				offestLimitGroup=panel.addGrid(0,"Offset limits (BATCH JOB ONLY!)",0);
				row=0;
				offsetLimitBox=new JCheckBox("Apply offset limits");
				boolean apply=parameters.getBoolean("BatchApplyOffsetLimits",false);
				offsetLimitBox.setSelected(apply);
				offestLimitGroup.addCell(offsetLimitBox,row,1,1,10);
				row++;
				// The saved offsets are read back as strings here, but `storeParameters` writes
				// them as doubles.
				minOffsetField=new JTextField(parameters.getString("BatchMinOffset","0"));
				maxOffsetField=new JTextField(parameters.getString("BatchMaxOffset","100000"));				
				offestLimitGroup.addRow(row++,new JLabel("Min offset"),minOffsetField);
				offestLimitGroup.addRow(row++,new JLabel("Max offset"),maxOffsetField);
				String buttonText="";
				if(addToTraceTable) { buttonText="Start batch picker, add entry to trace table"; }
				else { buttonText="Start batch picker, create ASCII pick file"; }
				batchButton=panel.addButton(buttonText,this,0);
				panel.addSpacing(10);
				LayoutHelper.applyLayout(panel, -2, null, true);
				// Runs last, because it fills `outputPickBox` and needs `parameters` to hold the
				// saved output name.
				reloadPickNames();
				}
			return(panel);
			}
		catch(Exception e) {
			ErrorLogger.log(e);
			throw(e);
			}
		}
	
	
	protected void reloadPickNames() {
		try {
			suppressEvents=true;
			// Default is FBP_PickT
			String defaultPickName=parameters.getString("m_outputPick","FBP_PickT");
			pickNames=RefractionProject.getInstance().getPickStore().getSession().getColumnNames("FBP");
			outputPickBox.removeAllItems();
			// With no FBP columns, `setSelectedIndex(0)` throws on the empty box; the catch logs
			// it.
			int index=0,selectedIndex=0;;
			for(String pickName:pickNames) {
				outputPickBox.addItem(pickName);
				if(pickName.equalsIgnoreCase(defaultPickName)) { selectedIndex=index; }
				index++;
				}
			outputPickBox.setSelectedIndex(selectedIndex);
			}
		catch(Exception e) { ErrorLogger.log(e); }
		// This sits outside the try, so events resume even when the reload fails.
		suppressEvents=false;
		}
	
	
	public void onChange(Object source,Object event) {
		try {
			// Only notifications from the event combo matter. While the key bindings are
			// refreshing, it broadcasts "Modified" without storing the widgets; otherwise it does
			// nothing.
			if(source!=eventCombo) { return; }
			if(PickerKeyBindings.getInstance().refreshing) {
				sendMessage(this,"Modified");
				return;
				}
			}
		catch(Exception e) { ErrorLogger.log(e); }
		
		}
	
	
	public void enableOverwrite() {
		try { parameters.setBoolean("Overwrite",true); }
		catch(Exception e) { ErrorLogger.log(e); }
		}
	
	
	/**
	 * Copies every widget into `parameters` and refreshes the enabled state of the branch combo
	 * and window field; it broadcasts "Modified" only when asked.
	 */
	protected void storeParameters(boolean broadcast) {
		try {
			if(panel==null) { return; }
			// If the box is empty this throws, and the catch logs it, so none of the later values
			// are stored.
			String selectedPick=outputPickBox.getSelectedItem().toString();
			parameters.setString("m_outputPick",selectedPick);
			double time=NumberParser.parseDouble(timeField,0,-200000,200000);
			parameters.setDouble("Time",time);
			parameters.setBoolean("Snap",snapBox.isSelected());
			parameters.setBoolean("BranchLimit",branchLimitBox.isSelected());
			parameters.setInt("WhichBranch",branchCombo.getSelectedIndex());
			branchCombo.setEnabled(branchLimitBox.isSelected());
			double windowLimit=NumberParser.parseDouble(windowLimitField,100,0,200000);
			parameters.setBoolean("WindowLimit",windowLimitBox.isSelected());
			parameters.setDouble("WindowLimitTime",windowLimit);
			windowLimitField.setEditable(windowLimitBox.isSelected());
			windowLimitField.setEnabled(windowLimitBox.isSelected());
			parameters.setBoolean("BatchApplyOffsetLimits",offsetLimitBox.isSelected());
			parameters.setDouble("BatchMinOffset",NumberParser.parseDouble(minOffsetField,0,0,1000000));
			parameters.setDouble("BatchMaxOffset",NumberParser.parseDouble(maxOffsetField,0,0,1000000));
			if(broadcast) { sendMessage(this,"Modified"); }
			}
		catch(Exception e) { ErrorLogger.log(e); }
		}
	
	
	@Override
	public String getOutputName() {
		try {
			// Returns the saved output pick name, or "FBP_PickT" when none is saved; "" is
			// returned only when reading fails.
			String defaultName=parameters.getString("m_outputPick","FBP_PickT");
			return(defaultName);
			}
		catch(Exception e) {
			ErrorLogger.log(e);
			return("");
			}
		}


	@Override
	public void itemStateChanged(ItemEvent arg0) {
		try {
			// A `JComboBox` selection change fires both a deselect and a select event, so this
			// stores twice per change.
			if(suppressEvents) { return; }
			storeParameters(true);
			}
		catch(Exception e) { ErrorLogger.log(e); }
		}


	@Override
	public void actionPerformed(ActionEvent arg0) {
		try {
			if(suppressEvents) { return; }
			// The reload and batch buttons do not store parameters. The batch button only asks the
			// owner to act, and every other source stores and broadcasts.
			if(arg0.getSource()==reloadButton) {
				reloadPickNames();
				return;
				}
			else if(batchButton==arg0.getSource()) {
				sendMessage(this,"SendMessageToOwner");
				return;
				}
			storeParameters(true);
			}
		catch(Exception e) { ErrorLogger.log(e); }
		}


	/**************************************************
	 *												  *
	 *			 C O M P U T E   E N S E M B L E	  *
	 *												  *
	 **************************************************/
	protected String duplicateNameMessage="Pick with that name already exists";
	
	
	/**
	 * Reads all settings from `parameters`, not from the widgets, so it also works in batch mode
	 * with no panel built.
	 */
	protected void performWork(DataSet ensemble) throws Exception {
		try {
			double lmin=0;
			double lmax=100000;
			if(session.batchMode) {
				// If we are batch processing, we might need to clip the input by offset
				boolean applyOffsets=parameters.getBoolean("BatchApplyOffsetLimits",false);
				double minOffset=parameters.getDouble("BatchMinOffset",0.0);
				double maxOffset=parameters.getDouble("BatchMaxOffset",0.0);
				// Keeps only traces whose `Trace`/`Offset` header lies within the saved limits,
				// before any picking.
				if(applyOffsets) { ensemble.filterByHeader("Trace","Offset",minOffset,maxOffset); }
				}
			// Compute the nearest pick for all traces
			boolean addToTraceTable=RefractionProject.getInstance().hasSession();
			// Stored before picking, so `getInput(0)` returns the ensemble even if a later step
			// fails.
			this.ensemble=ensemble;
			double time=parameters.getDouble("Time",0.0);
			String outputPickName=parameters.getString("m_outputPick","FBP_PickT");
			boolean overwrite=parameters.getBoolean("Overwrite",false);
			boolean restrict=parameters.getBoolean("BranchLimit",false);
			int whichBranch=parameters.getInt("WhichBranch",0);
			boolean snap=parameters.getBoolean("Snap",true);
			// The pick type comes from the global key bindings. Time is narrowed to float, so for
			// example 12.3456789 becomes 12.345679.
			TraceEventProcessor.pickEventNearest(
				ensemble,outputPickName,PickerKeyBindings.getInstance().getPickType(),
				(float)time,restrict,whichBranch,snap);
			if(parameters.getBoolean("WindowLimit",false)) {
				double windowLimit=parameters.getDouble("WindowLimitTime",100.0);
				// Uses the same centre time as the pick, with the window width from
				// `WindowLimitTime`, whose default is 100.
				TraceEventProcessor.clearOutsideWindow(ensemble,outputPickName,(float)time,(float)windowLimit);
				}
			// Lock down the pick
			ensemble.getMarkers().remove(outputPickName);
			if(!addToTraceTable) { ensemble.getMarkers().addMarker(outputPickName,Color.red,9,MarkerShape.FilledOval); }
			// These inherited fields record that a pick column named `outputPickName` was written.
			createdPick=true;
			createdPickName=outputPickName;
			}
		catch(Exception e) {
			ErrorLogger.log(e);
			// Failure is reported through `success` and `errorMessage` instead of being thrown.
			success=false;
			errorMessage=e.getMessage();
			}
		}
	
	
	public int getInputCount() { return(1); }
	
	
	public boolean hasInput(int n) throws Exception {
		// This is true only after performWork has stored an ensemble.
		if(n==0) { return(ensemble!=null); }
		return(false);
		}
	
	
	public String getInputName(int n) throws Exception {
		if(n==0) { return("Default"); }
		// Any index other than 0 gets the name "ERROR".
		return("ERROR");
		}

	@Override
	public DataSet getInput(int n) throws Exception {
		if(n==0) { return(ensemble); }
		return(null);
		}

	public void reset() {}

	}
