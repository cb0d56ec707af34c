/*
 * Compares two pick columns across the traces of an ensemble and writes the minimum, maximum and
 * mean absolute difference to a text file. The panel holds the output path and the two pick column
 * names. `storeParameters` copies them into `parameters` under the three key constants, and
 * `performWork` reads them back from there. Traces flagged killed under Shot, Receiver or Trace
 * are left out of the statistics. Nothing is written when no trace remains.
 */
package com.BrasaLin.Ensemble.Worker.Picker;

import com.PecosCore.Data.DataRow;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.worker.EnsembleWorker;
import com.PecosCore.util.ActionBroadcaster.ChangeListener2;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.FileDialogs;
import com.PecosCore.Windows.Parameter.ParameterListener;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.FileWriter;
import java.io.PrintWriter;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class EnsembleWorker_PickDifferenceStatistics extends EnsembleWorker implements ParameterListener, ChangeListener2, ActionListener, ItemListener {
	GridLayoutWidget panel=null;
	DataSet ensemble;
	JLabel outputDirLabel;
	JTextField outputFileField;
	JButton browseButton;
	JButton runButton;
	JLabel version1Label;
	JLabel version2Label;
	JTextField version1Field;
	JTextField version2Field;
	
	/**
	 * Keys shared by `storeParameters`, which writes them, and `performWork`, which reads them.
	 */
	final static String OUTPUT_FILE_KEY="OutputFile";
	final static String PICK_VERSION1_KEY="PickVersion1";
	final static String PICK_VERSION2_KEY="PickVersion2";

	public EnsembleWorker_PickDifferenceStatistics() {
		requiresStatics=false;
		acceptsInput=false;
		shortName="PDS";
		displayName="PickDifferenceStatistics";
		category="First break picking";
		wholeEnsemble=true;
		}
	
	
	@Override
	public String getWorkerClassName() { return("EnsembleWorker_PickDifferenceStatistics"); }
	
	
	@Override
	public boolean hasPanel() { return(true); }
	@Override
	public JComponent getPanel() throws Exception {
		if(panel==null) {
			// A 3-column grid: rows 0 to 2 hold label and field pairs, and row 3 holds the run
			// button.
			panel=new GridLayoutWidget(3);
			outputDirLabel=panel.addLabel("output dir", 0, 0);
			outputFileField=panel.addTextField("", 0, 1, 1, 1, 1, 1);
			browseButton=panel.addButton("Browse..",this, 0, 2);
			version1Label=panel.addLabel("Pick Version 1", 1, 0);
			// The default pick names are FBP_User and FBP_SC; the user can type any header column
			// name under "Trace".
			version1Field=panel.addTextField("FBP_User",1,1,1,1,1,1);
			version2Label=panel.addLabel("Pick Version 2",2,0);
			version2Field=panel.addTextField("FBP_SC",2,1,1,1,1,1);
			runButton=panel.addButton("Run Batch ",this,3,0);
			String defaultFileName=System.getProperty("user.home")+"/testpicks.txt";
			outputFileField.setText(defaultFileName);
			// Stores the defaults at once, without a broadcast, so `performWork` finds all three
			// keys even if nothing is edited. The text fields have no listeners, so later edits
			// reach `parameters` only through browse or `syncParameters`.
			storeParameters(false);
			}
		return(panel);
		}
	
	
	/**
	 * This reads the fields directly, so it needs the panel to be built; `syncParameters` checks
	 * that first.
	 */
	protected void storeParameters(boolean broadcast) {
		try {
			parameters.setString(OUTPUT_FILE_KEY,outputFileField.getText());
			parameters.setString(PICK_VERSION1_KEY,version1Field.getText());
			parameters.setString(PICK_VERSION2_KEY,version2Field.getText());
			if(broadcast) { sendMessage(this,"Modified"); }
			}
		catch(Exception e) { ErrorLogger.log(e); }
		}

	
	public void onChanged(Object source) {
		}

	
	@Override
	public void syncParameters() {
		try {
			if(panel==null) { return; }
			storeParameters(false);
			}
		catch(Exception e) { ErrorLogger.log(e); }
		}
	
	
	/**************************************************
	 *												  *
	 *	C O M P U T E  E N S E M B L E				  *
	 *												  *
	 **************************************************/
	protected void performWork(DataSet ensemble) throws Exception {
		try {
			// Each kill flag sits in a "Killed" column under its own header group; all three are
			// looked up once, before the loop.
			int shotIx = ensemble.getHeaders().getColumnIndex("Shot", "Killed");
			int recIx = ensemble.getHeaders().getColumnIndex("Receiver", "Killed");
			int traceIx = ensemble.getHeaders().getColumnIndex("Trace", "Killed");
			String pickKey1 = parameters.getString(PICK_VERSION1_KEY);
			String pickKey2 = parameters.getString(PICK_VERSION2_KEY);
			String outputFileName = parameters.getString(OUTPUT_FILE_KEY);
			int pickIx1 = ensemble.getHeaders().getColumnIndex("Trace", pickKey1);
			int pickIx2 = ensemble.getHeaders().getColumnIndex("Trace", pickKey2);
			double diffSum = 0.0;
			double diffCount = 0.0;
			float minDiff = Float.MAX_VALUE;
			// `Float.MIN_VALUE` is the smallest positive float. Any positive difference replaces
			// it; if all differences are 0, it stays and prints as 0.00.
			float maxDiff = Float.MIN_VALUE;
			int traceCount = ensemble.getTraceCount();
			for (int jx = 0; jx < traceCount; ++jx) {
				DataRow row = ensemble.getTrace(jx).getHeaderRow();
				boolean traceKill = row.getBoolean(shotIx);
				traceKill |= row.getBoolean(recIx);
				// A trace is skipped if any one of the three flags is set.
				traceKill |= row.getBoolean(traceIx);
				if (traceKill)
					continue;
				// For example, picks of 12.5 and 10.0 give 2.5, and so do 10.0 and 12.5.
				float rx = Math.abs(row.getFloat(pickIx1) - row.getFloat(pickIx2));
				if (rx < minDiff)
					minDiff = rx;
				if (rx > maxDiff)
					maxDiff = rx;
				diffSum += rx;
				++diffCount;
			}

			// When every trace is killed, or the ensemble is empty, no file is written.
			if (diffCount > 0) {
				double meanDiff = diffSum / diffCount;
				// Opened with append false, so an existing file is overwritten. For example,
				// differences 1.0, 4.5 and 1.25 give "min 1.00 max 4.50 avg 2.25", with no
				// trailing newline.
				FileWriter fw = new FileWriter(outputFileName, false);
				PrintWriter pw = new PrintWriter(fw);
				pw.printf("min %5.2f max %5.2f avg %5.2f", minDiff, maxDiff, meanDiff);
				pw.close();
				fw.close();
			}
			
			} 
		catch(Exception e) {
			ErrorLogger.log(e);
			// Failure is recorded in `success` and `errorMessage` instead of being thrown.
			success=false;
			errorMessage=e.getMessage();
			}
		}
	
	
	public int getInputCount() { return(1); }
	
	
	public boolean hasInput(int n) throws Exception {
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

	public void onChange(Object source,Object item) {
		}

	
	@Override
	public void itemStateChanged(ItemEvent arg0) {
		}


	@Override
	public void actionPerformed(ActionEvent arg0) {
		try {
			if(arg0.getSource()==browseButton) {
				String fileName=FileDialogs.chooseFile(".txt");
				// The chosen name replaces the field text and is stored with a "Modified"
				// broadcast.
				outputFileField.setText(fileName);
				storeParameters(true);
				}
			if(arg0.getSource()==runButton) {
				}
			}
		catch(Exception e) { ErrorLogger.log(e); }
		}
	}
