/*
 * Imports one or more SEG-Y files into a new AVO project directory. run2 runs the steps in a fixed
 * order. The dictionary loads first because each SEG-Y file is given it as it is opened and
 * because it sets useCdp for createTables. Then come the files, the project name, the parent path
 * and the tables. Each file is read in blocks of 2000 traces, and importTraces tags each block,
 * assigns its CDPs, folds it into the mute bins and appends it to a TraceTable created on first
 * use. The fields fileCounter, traceCount and the two bin lists carry state across files until
 * run2 writes the tables, geometry.db, the dictionary copy, the description and the mute files.
 */
package com.BrasaLin.Action.Import;

import com.PecosCore.Data.DataType;
import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.MemoryDataTable;
import com.PecosCore.Data.ParamFile;
import com.PecosCore.Data.TraceData;
import com.PecosCore.Data.store.PickDataStore.HeaderDefinitions;
import com.PecosCore.Data.tables.traces.TraceTable;
import com.PecosCore.Windows.Shared.ProgressListener;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.EnsembleUtil;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.io.segy.PreStackDictionary;
import com.PecosCore.io.segy.SegyFile;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.FileUtils;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.database.Database;
import com.BrasaLin.database.DatabaseHelper;
import com.BrasaLin.grid.CdpAssigner;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.logging.Logger;

/**
 * Builds a new AVO project directory from a list of SEG-Y files: a trace table, CDP and FileList
 * tables (saved both as files and in a SQLite geometry database), a copy of the dictionary, a
 * project description and two mute files. Each failing step puts its message in name, sets
 * failed and returns false.
 */
public class Action_ImportSegyAvo extends ActionBase {

	protected String parentPath=""; 
	protected String projectName="";
	protected String projectPath=""; 
	protected String traceTableName="";
	protected ArrayList<String> segyFileNames=null;
	protected ArrayList<SegyFile>segyFiles=new ArrayList<SegyFile>();
	protected long totalTraces=0;
	protected long tracesImported=0;
	protected PreStackDictionary dictionary=new PreStackDictionary();
	protected boolean useCdp=true;
	protected DataTable cdpTable=new MemoryDataTable();
	protected CdpAssigner cdpAssigner;
	protected DataTable fileListTable=new MemoryDataTable();
	protected int fileIdColumn;
	protected int nameColumn;
	protected int directoryColumn;
	protected TraceTable traceWriter;
	protected long traceCount=0;
	/**
	 * Incremented before each file is recorded, so the first file gets FileID 1000, the second
	 * 1001, and so on; the same value is stamped on every trace of that file.
	 */
	protected int fileCounter=999;
	protected long traceLimit=999;
	
	// Accumulates first-valid-sample times for one offset bin
	protected class Bin {
		// starts slightly above zero so an empty bin does not divide by zero
		public double count=1e-40;
		public double minValue=0;
		public double sum=0;
		public double maxValue=0; 
	}
	/**
	 * Width of each offset bin, in the units of the Offset header; it is also written on the first
	 * line of each mute file.
	 */
	protected double offsetBinSize=25;
	/**
	 * Indexed by offset bin and grown on demand, so index k covers offsets from k*offsetBinSize up
	 * to (k+1)*offsetBinSize.
	 */
	protected ArrayList<Bin> muteEndBins=new ArrayList<Bin>();
	protected ArrayList<Bin> muteStartBins=new ArrayList<Bin>();
	
	public Action_ImportSegyAvo (){
		errorText="Create AVO project using seg-y files";
		bufferSize=1024;
	}
	

	@Override
	protected void onAfterLoad() {}
	
	/**
	 * Defines the three FileList columns and keeps their indices for importSegyFile, sets the
	 * trace table path under projectPath and builds the CDP assigner; it must run after
	 * loadDictionary and after projectPath is final.
	 */
	protected boolean createTables(){
		try {
			fileListTable.setName("FileList");
			fileIdColumn=fileListTable.addColumn("FileID", DataType.Int);
			nameColumn=fileListTable.addColumn("Name", DataType.Text);
			directoryColumn=fileListTable.addColumn("Directory", DataType.Text);
			
			traceTableName=FileUtils.combine(projectPath, "TraceTable");
			cdpTable.setName("CDP");
			// useCdp is passed here, so it must already hold the value read from UseCDP in
			// loadDictionary.
			cdpAssigner=new CdpAssigner(cdpTable,useCdp);
			cdpAssigner.processAll=true;
			return true;
		} catch (Exception ex){
			ErrorLogger.log(ex);
			name=ex.getMessage();
			failed=true;
			return false;
		}
	}
	
	/**
	 * Opens each listed file and keeps only those reporting valid; invalid ones are skipped
	 * without a message. It fails only when the kept files hold no traces in total, which also
	 * keeps totalTraces above zero for the progress division in importSegyFile.
	 */
	protected boolean loadSegyFiles(){
		try {
			if (!parameters.hasList("FileList")){
				name="SEG-Y file list not specified";
				failed=true;
				return false;
			}
			segyFileNames=parameters.getList("FileList");
			for (String segyFileName:segyFileNames){
				SegyFile segyFile=new SegyFile();
				segyFile.open(segyFileName);
				if (segyFile.isValid()){
					// Every kept file shares the one dictionary instance, so the dictionary must
					// be loaded before this runs.
					segyFile.setDictionary(dictionary);
					segyFiles.add(segyFile);
					totalTraces+=segyFile.getTraceCount();
				}
			}
			if (totalTraces<1){
				name="No valid SEG-Y files specified";
				failed=true;
				return false;
			}
			return true;
		} catch (Exception ex){
			ErrorLogger.log(ex);
			name=ex.getMessage();
			failed=true;
			return false;
		}
	}
	
	/**
	 * Requires an existing parent directory and a project directory that does not exist yet, so an
	 * import never writes into an old project; projectName must already be set by loadProjectName.
	 */
	protected boolean validateParentPath(){
		try {
			if (!parameters.contains("ParentPath")){
				name="Parent path not specified";
				failed=true;
				return false;
			}
			parentPath=parameters.getString("ParentPath");
			if (!FileUtils.directoryExists(parentPath)){
				name="Parent path not valid";
				failed=true;
				return false;
			}
			projectPath=parentPath+ "/"+projectName;
			if (FileUtils.directoryExists(projectPath)){
				name="Project path already exists";
				failed=true;
				return false;
			}
			return true;
		} catch (Exception ex){
			ErrorLogger.log(ex);
			name=ex.getMessage();
			failed=true;
			return false;
		}
	}
	
	/**
	 * Reads UseCDP (default true) and checks that the dictionary defines each header the import
	 * needs. That is Trace Offset for the mute bins, either the CDP number or Inline and Crossline
	 * depending on useCdp, and CdpX and CdpY in both cases.
	 */
	protected boolean loadDictionary(){
		try {
			useCdp=parameters.getBoolean("UseCDP",true);
			if (!parameters.contains("DictionaryFile")){
				name="Dictionary file name not specified";
				failed=true;
				return false;
			}
			String dictionaryFile=parameters.getString("DictionaryFile");
			dictionary.load(dictionaryFile);
			if (!dictionary.isValid()){
				name="Dictionary name not valid";
				failed=true;
				return false;
			}
			if (!dictionary.isDefined("Trace","Offset")){
				name="Dictionary not valid, (Trace,Offset) not defined";
				failed=true;
				return false;
			}
			if (useCdp){
				if (!dictionary.isDefined("CDP","CDP")){
					name="Dictionary not valid, (CDP,CDP) not defined";
					failed=true;
					return false;
				}
			} else {
				if (!dictionary.isDefined("CDP", "Inline")){
					name="Dictionary not valid, (CDP,Inline) not defined";
					failed=true;
					return false;
				}
				if (!dictionary.isDefined("CDP", "Crossline")){
					name="Dictionary not valid, (CDP,Crossline) not defined";
					failed=true;
					return false;
				}
			}
			if (!dictionary.isDefined("CDP","CdpX")){
				name="Dictionary not valid, (CDP,CdpX) not defined";
				failed=true;
				return false;
			}
			if (!dictionary.isDefined("CDP", "CdpY")){
				name="Dictionary not valid, (CDP,CdpY) not defined";
				failed=true;
				return false;
			}
			return true;
		} catch (Exception ex){
			ErrorLogger.log(ex);
			name=ex.getMessage();
			failed=true;
			return false;
		}
	}
 
	protected boolean loadProjectName(){
		try {
			if (!parameters.contains("ProjectName")){
				name="ProjectName not specified";
				failed=true;
				return false;
			}
			projectName=parameters.getString("ProjectName");
			// A name needs at least two characters; a single character or an empty name fails.
			if (projectName.length()>1){
				return true;
			} else {
				name="m_projectName name not valid";
				failed=true;
				return false;
			}
		} catch (Exception ex){
			ErrorLogger.log(ex);
			name=ex.getMessage();
			failed=true;
			return false;
		}
	}

	
	@Override
	public boolean run2(ProgressListener progress) {
		try {
			if (!loadDictionary()){
				return false;
			}
			if (!loadSegyFiles()){
				return false;
			}
			if (!loadProjectName()){
				return false;
			}
			if (!validateParentPath()){
				return false;
			}
			// Rebuilds projectPath with FileUtils.combine after validation, so every path from
			// here on comes from that helper rather than the plain slash join.
			projectPath=FileUtils.combine(parentPath, projectName);
			if (!createTables()){
				return false;
			}
			for (SegyFile segyFile:segyFiles){
				// aborted is the halt flag: once it is set, the remaining files are skipped.
				if (!aborted){
					importSegyFile(segyFile, progress);
				}
			}
			// The writer is closed before the abort check, so the trace table is closed whether
			// the directory is then deleted or kept.
			traceWriter.close((Logger)null);
			if (aborted){
				FileUtils.deleteDirectory(projectPath);
				name="Import halted";
				failed=true;
				return false;
			}
			traceWriter=null;
			progress.setMessage("Creating trace table indices");
			// Builds the trace table indices on the finished table, after the writer has been
			// closed and released.
			new HeaderDefinitions(traceTableName);
			progress.setMessage("Save tables");
			cdpTable.save(projectPath);
			fileListTable.save(projectPath);
			String driverName="SQLITE";
			// The CDP and FileList tables are stored twice, as files through save and in a SQLite
			// geometry.db in the project; each is first created as a database table and then
			// appended from row 0.
			Database database=DatabaseHelper.open(driverName, false,projectPath+"/geometry.db");
			long t0=System.currentTimeMillis();
			database.createDatabaseTable(cdpTable);
			database.appendTable(cdpTable,0);
			database.createDatabaseTable(fileListTable);
			database.appendTable(fileListTable,0);
			database.close();
			long t1=System.currentTimeMillis();
			System.out.println("stuff into disk database = " + Long.toString(t1-t0));

			
			String importMapPath=projectPath+"/ImportMap."+PreStackDictionary.EXTENSION;
			dictionary.save(importMapPath);
			
			// A local ParamFile that shadows the inherited parameters field; it records the
			// project description, including the CDP row count and the traceCount summed from the
			// appended records.
			ParamFile parameters=new ParamFile();
			Date date=new Date();
			String dateCreated=date.toString(); 
			parameters.setString("DriverName",driverName);
			parameters.setBoolean("UseCDP", useCdp);
			parameters.setInt("CdpCount",cdpTable.getRowCount());
			parameters.setLong("TraceCount",traceCount);
			parameters.setString("Origin","SEGY");
			parameters.setString("DictionaryFile",importMapPath);
			parameters.setString("DateCreated",dateCreated);

			parameters.save(projectPath+"/ProjectDescription.xml");
			String outputPath=projectPath+"/MuteEnd.txt";
			// Each mute file is written from its own bin list; see writeMuteFile for the layout.
			writeMuteFile(muteEndBins,"MuteEnd.txt");
			writeMuteFile(muteStartBins,"MuteStart.txt");
			return true;
		} catch (Exception ex){
			ErrorLogger.log(ex);
			name=ex.getMessage();
			failed=true;
			return false;
		}
	}
	
	// Writes the bin count and bin size, then the mean time and count of each offset bin
	protected void writeMuteFile(ArrayList<Bin> muteBins, String fileName){
		try {
			// Files go straight into projectPath; a write error is only logged, and run2 still
			// reports success.
			String outputPath=projectPath+"/"+fileName;
			BufferedWriter writer=new BufferedWriter(new FileWriter(outputPath));
			writer.write(Integer.toString(muteBins.size()));
			writer.write("  ");
			writer.write(Double.toString(offsetBinSize));
			writer.newLine();
			for (Bin bin:muteBins){
				// Mean time per bin, so a sum of 300 over a count of 3 gives 100. An empty bin
				// prints 0 divided by its 1e-40 starting count, which is 0.0, and its count prints
				// as 1.0E-40.
				writer.write(Double.toString(bin.sum/bin.count));
				writer.write("  ");
				writer.write(Double.toString(bin.count));
				writer.newLine();
			}
			writer.close();
		} catch (Exception ex){
			ErrorLogger.log(ex);
		}
	}
	
	/**
	 * Computes each trace's first valid sample, then adds its time to the mute-start and mute-end
	 * bins for its offset. Errors are logged and swallowed, so a failing block only loses its mute
	 * statistics and the import goes on.
	 */
	protected void accumulateMuteBins(DataSet ensemble){
		try {
			EnsembleUtil.computeFirstValidSample(ensemble);
			int firstValidSampleIndex=ensemble.getHeaders().indexOf("Trace","FirstValidSample");
			int offsetIndex=ensemble.getHeaders().indexOf("Trace","Offset");
			int traceCodeIndex=ensemble.getHeaders().indexOf("Trace","TraceCode");
			for (int i=0;i<ensemble.size();i++){
				Trace trace=ensemble.getTrace(i);
				TraceData traceInfo=trace.getTimeAxis();
				int firstValidSample=trace.getHeaderRow().getInt(firstValidSampleIndex);
				// Converts the sample index to time: a start time of 0, sample 50 and an interval
				// of 2 give 100.
				double firstValidSampleTime=traceInfo.getStartTime()+firstValidSample*traceInfo.getSampleInterval();
				double offset=trace.getHeaderRow().getDouble(offsetIndex);
				int traceCode=trace.getHeaderRow().getInt(traceCodeIndex);
				// Counts only traces with TraceCode 1, a positive first valid sample and a
				// non-negative offset and time; a trace whose first valid sample is 0 is left out.
				if ((traceCode==1) && (firstValidSample>0) && (offset>=0) && (firstValidSampleTime>=0)){
					// Truncation picks the bin: offset 130 with a bin size of 25 gives 5.2, so bin
					// 5, and both lists are grown to six bins.
					int offsetBinIndex=(int)(offset/offsetBinSize);
					while (offsetBinIndex>=muteEndBins.size()){
						muteEndBins.add(new Bin());
					}
					while (offsetBinIndex>=muteStartBins.size()){
						muteStartBins.add(new Bin());
					}
					Bin muteStart=muteStartBins.get(offsetBinIndex);
					Bin muteBin=muteEndBins.get(offsetBinIndex);
					muteStart.count++;
					muteStart.sum+=firstValidSampleTime;
					muteBin.count ++;
					// mute end lies 20 time units after the first valid sample
					muteBin.sum=muteBin.sum+firstValidSampleTime+20;
				}
			}
		} catch (Exception ex){
			ErrorLogger.log(ex);
		}
	}

	/**
	 * CDPs are assigned before the append, so the stored headers include them. If a block fails,
	 * the import fails.
	 */
	protected void importTraces(long indexInFile, DataSet ensemble){
		try {
			// Step 0 stamps the same FileID on every trace of the block, while IndexInFile counts
			// up by 1 from the block's first index, e.g. 4000, 4001 and so on for the third block.
			EnsembleUtil.fillHeader(ensemble, "Trace", "FileID", 0, fileCounter, 0);
			EnsembleUtil.fillHeader(ensemble, "Trace", "IndexInFile", 0, indexInFile, 1L);
			cdpAssigner.assignCdps(ensemble);
			accumulateMuteBins(ensemble);
			// The trace table is created from the first non-empty block, so its layout follows
			// that block's headers.
			if (traceWriter==null){
				traceWriter=new TraceTable(traceTableName,"Trace", ensemble,8);
			}
			int recordsCreated=traceWriter.append(ensemble);
			// traceCount sums what append reports rather than the ensemble sizes, and it is the
			// value the project description records.
			traceCount+=recordsCreated;
		} catch (Exception ex){
			ErrorLogger.log(ex);
			// Rethrown unchecked, so importSegyFile and then run2 see the failure and record its
			// message.
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Records the file in FileList, then reads it in blocks of 2000 consecutive trace indices
	 * until the file's trace count is passed or aborted is set.
	 */
	protected void importSegyFile(SegyFile segyFile,ProgressListener progress){
		try {
			if (aborted){
				return;
			}
			String path=FileUtils.normalizePath(segyFile.getFileName());
			File file=new File(path);
			fileCounter++;
			int row=fileListTable.addRow();
			fileListTable.setValue(row,fileIdColumn ,fileCounter);
			fileListTable.setValue(row, nameColumn, file.getName());
			// The file name and its directory are stored in separate columns, both taken from the
			// normalized path.
			fileListTable.setValue(row, directoryColumn, file.getParent());
			
			DataSet ensemble=new DataSet();
			int ensembleSize=2000;
			long indices[]=new long[ensembleSize];
			long currentTrace=0;
			segyFile.setDictionary(dictionary);
			// currentTrace advances by 2000 on each pass, so a file of 4500 traces is read as
			// blocks starting at 0, 2000 and 4000.
			while ((currentTrace<segyFile.getTraceCount()) && !aborted){
				for (int i=0;i<ensembleSize;i++){
					indices[i]=currentTrace+i;
				}
				ensemble.reset(false);
				segyFile.readTraces(ensemble, indices,ensembleSize,true,true);
				// An empty block is not written; every trace read still counts
				// toward progress.
				if (ensemble.size()>0){
					importTraces(currentTrace,ensemble);
				}
				currentTrace+=ensembleSize;
				tracesImported+=ensemble.size();
				progress.setMessage(String.format("%d traces, %d cdps", tracesImported, cdpTable.getRowCount()));
				// The percentage is taken over all files together: 3000 traces done out of 12000
				// gives 25.0.
				progress.setProgress(100.0*tracesImported/(double)totalTraces);
			}
			System.gc();
		} catch (Exception ex){
			ErrorLogger.log(ex);
			throw new RuntimeException(ex);
		}
	}

}
