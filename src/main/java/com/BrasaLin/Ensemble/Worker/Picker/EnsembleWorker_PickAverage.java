/*
 * Builds a panel that keeps three settings in `parameters`: a maximum standard deviation
 * (`m_maxStdDev`), one output pick (`m_outputPick`) and a list of input picks (`m_inputPicks`).
 * The choices offered are the session's FBP column names. `storeParameters` carries values from
 * the widgets into `parameters`. It is reached from the apply button, Enter in the deviation
 * field, `onChanged` and `syncParameters`. `reloadPickNames` goes the other way, rebuilding both
 * pick widgets and re-selecting the saved choices that still exist. The panel is built once and
 * then reused.
 */
package com.BrasaLin.Ensemble.Worker.Picker;

import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.worker.EnsembleWorker;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.NumberParser;
import com.PecosCore.Windows.Parameter.ParameterListener;
import com.BrasaLin.survey.RefractionProject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

/**
 * The panel collects a maximum standard deviation, an output pick and a selection of input picks.
 * performWork only keeps the ensemble as output.
 */
public class EnsembleWorker_PickAverage extends EnsembleWorker implements ParameterListener, ActionListener {
	protected DataSet ensemble=null;
	protected LinearLayoutWidget panel;
	/**
	 * Allows several selected picks; item positions match `pickNames`.
	 */
	protected JList pickList;
	protected JComboBox outputPickBox;
	protected JTextField stdDevField;
	protected JButton reloadButton,applyButton;
	protected ArrayList<String> pickNames;
	public EnsembleWorker_PickAverage() {
		try {
			shortName="PICKAVG";
			displayName="Pick average";
			category="First break picking";
			wholeEnsemble=true;
			}
		catch(Exception e) {
			ErrorLogger.log(e);
			}
		}
	
	
	@Override
	public String getWorkerClassName() { return("EnsembleWorker_PickAverage"); }
	
	
	public void onChanged(Object source) {
		try { storeParameters(true); }
		catch(Exception e) { ErrorLogger.log(e); }
		}

	
	@Override
	public void actionPerformed(ActionEvent arg0) {
		try {
			// Selections in the box and the list have no listeners, so they reach `parameters`
			// only through this method, `onChanged` or `syncParameters`. Reload does not store.
			if(arg0.getSource()==applyButton) { storeParameters(true); }
			else if(arg0.getSource()==reloadButton) { reloadPickNames(); }
			else if(arg0.getSource()==stdDevField) { storeParameters(true); }
			}
		catch(Exception e) { ErrorLogger.log(e); }
		}
	

	protected void storeParameters(boolean broadcast) {
		try {
			if(panel==null) { return; }
			double stdDev=NumberParser.parseDouble(stdDevField,12,6,1000);
			parameters.setDouble("m_maxStdDev",stdDev);
			// If the box is empty this throws after the deviation was already stored, so the
			// output and input picks keep their old values.
			String selectedPick=outputPickBox.getSelectedItem().toString();
			parameters.setString("m_outputPick",selectedPick);
			// Stores the selected names in list order, not in the order they were clicked.
			parameters.setList("m_inputPicks",pickList.getSelectedValuesList());
			if(broadcast) { sendMessage(this,"Modified"); }
			}
		catch(Exception e) { ErrorLogger.log(e); }
		}
	
	
	@Override
	public void syncParameters() {
		try {
			if(panel==null) { return; }
			storeParameters(false);
			}
		catch(Exception e) { ErrorLogger.log(e); }
		}
	
	
	@Override
	public boolean hasPanel() { return(true); }
	@Override
	public JComponent getPanel() throws Exception {
		try {
			if(panel==null) {
				panel=new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical,0,null);
				GridLayoutWidget gridWidget;
				gridWidget=panel.addGrid(3,0);
				int row=0;
				// The button takes row 0, column 1; `row++` then moves on to row 1.
				reloadButton=gridWidget.addButton("Reload pick info",this,row++,1);
				// When nothing is saved, the field shows 10.0.
				double stdDev=parameters.getDouble("m_maxStdDev",10.0);
				stdDevField=new JTextField(Double.toString(stdDev));
				stdDevField.addActionListener(this);
				gridWidget.addRow(row++,new JLabel("Maximum standard deviation"),stdDevField);
				// Create combo box for choosing output pick name
				outputPickBox=new JComboBox();
				gridWidget.addRow(row++,new JLabel("Output pick name"),outputPickBox);
				panel.addSpacing(20);
				panel.addLabel("Select one or more input picks",2,0);
				// List of input picks
				pickList=new JList();
				pickList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
				panel.addComponent(new JScrollPane(pickList),10);
				applyButton=panel.addButton("Apply options",this,0);
				panel.addSpacing(10);				
				// Runs after both pick widgets exist, since it fills them.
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
			pickNames=RefractionProject.getInstance().getPickStore().getSession().getColumnNames("FBP");
			outputPickBox.removeAllItems();
			// This clears child components; the list's items are replaced by `setListData` below.
			pickList.removeAll();
			// A new list model replaces the old one; the saved input picks that are present are chosen
			// again, and the output box is set to the saved name when that name is present.
			pickList.setListData(pickNames.toArray());
			// Names are matched exactly by `indexOf`. For example, saved [FBP_A, FBP_X] with
			// columns [FBP_A, FBP_B] re-selects index 0 only.
			for(String inputPick:parameters.getList("m_inputPicks")) { int index=pickNames.indexOf(inputPick); if(index>=0) { pickList.addSelectionInterval(index,index); } }
			for(String pickName:pickNames) { outputPickBox.addItem(pickName); }
			String savedPick=parameters.getString("m_outputPick","");
			// Otherwise the box keeps its first added name, which `JComboBox` selects by default.
			if(pickNames.contains(savedPick)) { outputPickBox.setSelectedItem(savedPick); }
			}
		catch(Exception e) { ErrorLogger.log(e); }
		}
	
	
	/**
	 * Keeps the ensemble as this worker's output.
	 */
	protected void performWork(DataSet ensemble) throws Exception {
		try {
			this.ensemble=ensemble;
			}
		catch(Exception e) {
			ErrorLogger.log(e);
			// Failure is rethrown after logging instead of being recorded in `success`.
			throw(e);
			}
		}
	
	
	public int getInputCount() { return(1); }
	
	
	public boolean hasInput(int n) throws Exception {
		// True only after `performWork` has stored an ensemble.
		if(n==0) { return(ensemble!=null); }
		return(false);
		}
	
	
	public String getInputName(int n) throws Exception {
		if(n==0) { return("Default"); }
		return("ERROR");
		}

	@Override
	public DataSet getInput(int n) throws Exception {
		if(n==0) { return(ensemble); }
		return(null);
		}

	public void reset() {}

	}
