/*
 * Reads first-break picks from a SeisUP matrix text file into a new pick column of the current
 * refraction project. run2 adds the column and fills every row with -9999, then scans the file. A
 * D line calls selectShot to load the matching shot from the shot table, and each V line calls
 * applyPick for the next channel. applyPick writes the time plus staticShift into the pick row
 * given by that trace's TraceIndex header, and the picks are committed only after the scan ends.
 */
package com.BrasaLin.Action.Import;

import com.PecosCore.Data.DataType;
import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.picks.session.PickDataSession;
import com.PecosCore.Windows.Shared.ProgressListener;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.FileUtils;
import com.PecosCore.util.NumberFormatter;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.survey.RefractionProject;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;

public class Action_ImportSeisupMatrix extends ActionBase {

  public Action_ImportSeisupMatrix (){
	  	finished=true;
		errorText="Import SeisUP matrix file";
		needsTraceTable=false;
		bufferSize=512;
	}
  
  	/**
  	 * Name of the Float pick column created in the pick session; arrival times are shifted by
  	 * staticShift before they are stored.
  	 */
  	public String pickColumnName="FBP_SeisUP";
	public String inputFile="";
	public double staticShift=0;
	protected DataSet currentShot;
	protected int channelColumn;
	protected int traceIndexColumn;
	protected DataTable shotTable;
	protected int sspnColumn;
	protected int lineColumn;
	protected int shotColumn;
	protected PickDataSession pickTable;
	protected int pickColumnIndex;
	
	
	// Loads the shot whose line number and SSPN match; leaves currentShot null if none does
	protected void selectShot(int lineNumber, int sspn) throws Exception {
		try {
			currentShot=null;
			RefractionProject project=RefractionProject.getInstance();
			for (int row=0;row<shotTable.getRowCount();row++){
				int rowSspn=shotTable.getInt(row, sspnColumn);
				int rowLine=shotTable.getInt(row, lineColumn);
				if ((rowSspn==sspn) && (rowLine==lineNumber)){
					int shotID=shotTable.getInt(row, shotColumn);
					currentShot=new DataSet();
					project.loadShot(currentShot,shotID,false);
					// The channel and TraceIndex column indices are looked up for each loaded shot
					// and used by applyPick.
					channelColumn=currentShot.getHeaders().indexOf("Trace","Channel");
					traceIndexColumn=currentShot.getHeaders().indexOf("Trace","TraceIndex");
					return;
				}
			}
		} catch (Exception ex){
			ErrorLogger.log(ex);
			throw ex;
		}
	}
	
	protected void applyPick(int channelNumber, float arrivalTime) throws Exception {
		try {
			// V lines that come before any D line, or after a D line that matched no shot, are
			// ignored.
			if (currentShot==null){
				return;
			}
			// For example, a time of 120.5 with a staticShift of 4 stores 124.5.
			float appliedTime=arrivalTime+(float)staticShift;
			for (int i=0;i<currentShot.size();i++){
				int channel=currentShot.getTrace(i).getHeaderRow().getInt(channelColumn);
				// Only the first trace with this channel number receives the pick.
				if (channel==channelNumber){
					long traceRow=currentShot.getTrace(i).getHeaderRow().getInt(traceIndexColumn);
					pickTable.setValue(traceRow, pickColumnIndex, appliedTime);
					return;
				}
			}
		} catch (Exception ex){
			ErrorLogger.log(ex);
			throw ex;
		}
	}
	
	@Override
	public boolean run2(ProgressListener progress) {
		try {
			// A missing input file fails without setting name or failed.
			if (!FileUtils.fileExists(inputFile)){
				return false;
			}
			RefractionProject project=RefractionProject.getInstance();
			shotTable=project.getShotTable();
			sspnColumn=shotTable.getColumnIndex("SSPN");
			lineColumn=shotTable.getColumnIndex("LineNumber");
			shotColumn=shotTable.getColumnIndex("ShotID");
			pickTable=project.getPickStore().openSession();
			pickColumnIndex=pickTable.addColumn(pickColumnName, DataType.Float);
			progress.setMessage("Initialize pick column");
			for (long i=0;i<pickTable.getRowCount();i++){
				// -9999 marks rows that get no pick; progress is updated every 10000 rows.
				pickTable.setValue(i, pickColumnIndex, -9999f);
				if ((i % 10000)==0){
					progress.setProgress(100.0*i/pickTable.getRowCount());
				}
			}
			progress.setProgress(0.0);
			progress.setMessage("Scan file");
			BufferedReader reader=new BufferedReader(new FileReader(inputFile));
			String line=reader.readLine();
			int channel=1;
			int line_sspn=-9999;
			int line_linenumber=-9999;
			// "D line sspn" selects a shot, each following "V time" line is the pick of the next channel
			for (;(line!=null) && !aborted; line=reader.readLine()){
				if (!line.startsWith("*")){
					ArrayList<String> splitLine=NumberFormatter.tokenize(line);
					// Lines that yield no tokens are skipped, just like lines starting with *.
					if (splitLine.size()<1){
						continue;
					}
					if (splitLine.get(0).equalsIgnoreCase("V")){
						// The channel advances even when a V line does not hold exactly one time
						// value, so that channel is left unpicked and later picks stay on their
						// own channels.
						if (splitLine.size()==2){
							float arrivalTime=Float.parseFloat(splitLine.get(1));
							applyPick(channel,arrivalTime);
						}
						channel++;
						continue;
					}
					// A D line needs exactly three tokens; it resets the channel to 1 for the new
					// shot.
					if ((splitLine.size()==3) && (splitLine.get(0).equalsIgnoreCase("D"))){
						channel=1;
						int lineNumber=Integer.parseInt(splitLine.get(1));
						int sspn=Integer.parseInt(splitLine.get(2));
						selectShot(lineNumber, sspn);
						continue;
					}
				}
			}
			reader.close();
			// Picks are committed only when the scan ends without an exception; an abort stops the
			// scan early but still commits what was read.
			pickTable.commit();
			return true;
		} catch (Exception ex){
			ErrorLogger.log(ex);
			name=ex.getMessage();
			failed=true;
			return false;
		}
	}

	@Override
	protected void onAfterLoad() {}
}
