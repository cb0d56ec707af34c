/*
 * Imports one post-stack SEG-Y file into a new stack directory. run2 loads the dictionary, which
 * also sets is3D from Dimension, then opens the file and checks the stack name and parent path.
 * importSegyFile then reads the file in blocks of 2000 traces, adds MAXAMP and AVGAMP to each
 * block and hands it to importTraces. importTraces numbers the traces and appends their headers to
 * a SQLite trace database created on the first block; for 3D it also feeds inline, crossline and
 * CDP coordinates to promaxGrid. Afterwards run2 writes the grid corners (3D only), the dictionary
 * and a project description, or deletes the directory if aborted was set.
 */
package com.BrasaLin.Action.Import;

import com.PecosCore.Data.BufferFactory;
import com.PecosCore.Data.DataRow;
import com.PecosCore.Data.DataType;
import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.ParamFile;
import com.PecosCore.Windows.Shared.ProgressListener;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.EnsembleUtil;
import com.PecosCore.io.segy.PreStackDictionary;
import com.PecosCore.io.segy.SegyFile;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.FileUtils;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.database.Database;
import com.BrasaLin.database.DatabaseHelper;
import com.BrasaLin.grid.GridGeometry;

import java.io.RandomAccessFile;
import java.util.Date;

public class Action_ImportSegyStack extends ActionBase {

	protected String parentPath=""; 
	protected String stackName="";
	protected String projectPath=""; 
	protected String traceTableName="";
	protected String dimension="3D";
	protected boolean is3D=true;
	protected String segyFileName;
	protected SegyFile segyFile=new SegyFile();
	protected long totalTraces=0;
	protected long tracesImported=0;
	protected PreStackDictionary dictionary=new PreStackDictionary();
	protected GridGeometry promaxGrid=new GridGeometry();
	protected long traceCount=0;
	
	protected String stackTraceTablePath;
	protected String traceDatabasePath;
	protected Database traceDatabase;
	protected DataTable stackTraceTable;
	/**
	 * Next TraceID to hand out; it starts at 1 and advances by each block's size.
	 */
	protected long traceIdCounter=1;
	
	public Action_ImportSegyStack (){
		errorText="Import stack from SEG-Y files";
		bufferSize=1024;
	}
	

	@Override
	protected void onAfterLoad() {}
	
	protected boolean setTraceTableName(){
		try {
			traceTableName=FileUtils.combine(projectPath, "TraceTable");
			return true;
		} catch (Exception ex){
			ErrorLogger.log(ex);
			name=ex.getMessage();
			failed=true;
			return false;
		}
	}
	
	/**
	 * totalTraces from this file is the divisor for progress and the size given to
	 * promaxGrid.reset.
	 */
	protected boolean loadSegyFile(){
		try {
			if (!parameters.contains("SEGY")){
				name="SEG-Y file not specified";
				failed=true;
				return false;
			}
			segyFileName=parameters.getString("SEGY");
			segyFile.open(segyFileName);
			if (!segyFile.isValid()){
				name="SEG-Y file not valid";
				failed=true;
				return false;
			}
			totalTraces=segyFile.getTraceCount();
			return true;
		} catch (Exception ex){
			ErrorLogger.log(ex);
			name=ex.getMessage();
			failed=true;
			return false;
		}
	}
	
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
			projectPath=parentPath+ "/"+stackName;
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
	 * Dimension must be present; any value other than 3D, compared ignoring case, is treated as
	 * 2D, and the dictionary must pass the post-stack check for that dimension.
	 */
	protected boolean loadDictionary(){
		try {
			if (!parameters.contains("Dimension")){
				name="Dimension not specified";
				failed=true;
				return false;
			}
			dimension=parameters.getString("Dimension");
			is3D=dimension.equalsIgnoreCase("3D");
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
			if (!dictionary.isPostStack(is3D)){
				name="Not a valid post-stack dictionary";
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
 
	protected boolean loadStackName(){
		try {
			if (!parameters.contains("StackName")){
				name="ProjectName not specified";
				failed=true;
				return false;
			}
			stackName=parameters.getString("StackName");
			// A name needs at least two characters; a single character or an empty name fails.
			if (stackName.length()>1){
				return true;
			} else {
				name="m_stackName name not valid";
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
			if (!loadSegyFile()){
				return false;
			}
			if (!loadStackName()){
				return false;
			}
			if (!validateParentPath()){
				return false;
			}
			projectPath=FileUtils.combine(parentPath, stackName);
			if (!setTraceTableName()){
				return false;
			}
			// The grid is sized from the file's trace count before any block is accumulated.
			promaxGrid.reset(totalTraces);
			importSegyFile(segyFile, progress);
			// The fit runs before the abort check, on whatever traces were accumulated; 2D imports
			// skip the grid entirely.
			if (is3D){
				promaxGrid.computeFit();
			}
			if(aborted){
				FileUtils.deleteDirectory(projectPath);
				name="Import halted";
				failed=true;
				return false;
			}
			progress.setMessage("Save tables");
			if (is3D){
				String gridParameterFilePath=projectPath+"/PromaxGrid.xml";
				promaxGrid.saveCornersToXml(gridParameterFilePath);
			}
			
			String mapFilePath=projectPath+"/ImportMap."+PreStackDictionary.EXTENSION;
			dictionary.save(mapFilePath);
			
			// A local ParamFile that shadows the inherited parameters field; besides the counts
			// and paths it keeps the source SEG-Y name and the file's sample count and interval.
			ParamFile parameters=new ParamFile();
			Date date=new Date();
			String dateCreated=date.toString(); 
			parameters.setLong("TraceCount",traceCount);
			parameters.setString("DriverName","SQLITE");
			
			parameters.setString("Origin","SEGY");
			parameters.setString("DictionaryFile",mapFilePath);
			parameters.setString("DateCreated",dateCreated);
			parameters.setString("Dimension",dimension);
			parameters.setString("SEGY",segyFileName);
			parameters.setInt("SampleCount",segyFile.getSampleCount());
			parameters.setDouble("SampleInterval",segyFile.getSampleInterval());
			parameters.save(projectPath+"/ProjectDescription.xml");
			return true;
		} catch (Exception ex){
			ErrorLogger.log(ex);
			name=ex.getMessage();
			failed=true;
			return false;
		}
	}
	
	protected void importTraces(long indexInFile, DataSet ensemble){
		try {
			EnsembleUtil.fillHeader(ensemble, "Trace", "IndexInFile", 0, indexInFile, 1L);
			// TraceIDs run on across blocks: the first block of 2000 gets 1 to 2000 and the
			// counter becomes 2001.
			EnsembleUtil.fillHeader(ensemble, "Trace", "TraceID", 0, traceIdCounter, 1L);
			traceIdCounter+=ensemble.size();
			// the trace database is created on the first block
			if (traceDatabase==null){
				// The table layout is taken from the first block's Trace headers; every later
				// block is filled into this same table.
				stackTraceTable=EnsembleUtil.createTable(ensemble, "Trace");
				stackTraceTablePath=FileUtils.combine(projectPath, "StackTraceTable");
				traceDatabasePath=stackTraceTablePath+"/TraceTable.db";
				traceDatabase=DatabaseHelper.open("SQLITE", false, traceDatabasePath);
				traceDatabase.createDatabaseTable(stackTraceTable);
				// Indexes follow the dimension: Inline and Crossline for 3D, CDP for 2D.
				if (is3D){
					traceDatabase.createIndex("Trace", "Inline");
					traceDatabase.createIndex("Trace", "Crossline");
				} else {
					traceDatabase.createIndex("Trace", "CDP");
				}
			}
			stackTraceTable.fill(ensemble);
			traceDatabase.appendTable(stackTraceTable,0);
			if (is3D){
				// Column indices are looked up for each block, and each trace's inline, crossline
				// and CDP coordinates go to promaxGrid for the fit run later in run2.
				int cdpxColumn=ensemble.getHeaders().indexOf("Trace","CdpX");
				int cdpyColumn=ensemble.getHeaders().indexOf("Trace","CdpY");
				int inlineColumn=ensemble.getHeaders().indexOf("Trace","Inline");
				int crosslineColumn=ensemble.getHeaders().indexOf("Trace","Crossline");
				DataRow row;
				for (int i=0;i<ensemble.size();i++){
					row=ensemble.getTrace(i).getHeaderRow();
					double cdpx=row.getDouble(cdpxColumn);
					double cdpy=row.getDouble(cdpyColumn);
					int inlineNumber=row.getInt(inlineColumn);
					int crosslineNumber=row.getInt(crosslineColumn);
					promaxGrid.accumulate(inlineNumber, crosslineNumber, cdpx, cdpy);
				}
			}
			traceCount+=ensemble.size();
		} catch (Exception ex){
			ErrorLogger.log(ex);
			throw new RuntimeException(ex);
		}
	}

	protected void importSegyFile(SegyFile segyFile,ProgressListener progress){
		try {
			if (aborted){
				return;
			}
			// The dictionary is set on the segyFile field, which is the same object run2 passes
			// in.
			this.segyFile.setDictionary(dictionary);
			DataSet ensemble=new DataSet();
			// Headers are defined once, from the dictionary plus a FileID column, and the one
			// ensemble is reused for every block.
			dictionary.defineHeaders(ensemble.getHeaders());
			ensemble.getHeaders().add("Trace", "FileID", DataType.Int);

			int ensembleSize=2000;
			long indices[]=new long[ensembleSize];
			int currentTrace=0;
			BufferFactory.allocate(0, segyFile.getTraceByteCount()*ensembleSize).order(segyFile.getFormat().byteOrder);
			RandomAccessFile sgyFileAccess=new RandomAccessFile(segyFile.getFileName(), "r");
			while ((currentTrace<segyFile.getTraceCount()) && !aborted){
				for (int i=0;i<ensembleSize;i++){
					indices[i]=i+currentTrace;
				}
				ensemble.reset(false);
				segyFile.readTraces(ensemble, indices,ensembleSize,true,true);
				// Amplitude headers are computed on each block before importTraces stores it.
				EnsembleUtil.computeMaxAmplitude(ensemble, "MAXAMP");
				EnsembleUtil.computeAverageAmplitude(ensemble, "AVGAMP");
				importTraces(currentTrace,ensemble);
				currentTrace+=ensembleSize;
				tracesImported+=ensemble.size();
				progress.setMessage(String.format("%d traces ", tracesImported));
				progress.setProgress(100.0*tracesImported/(double)totalTraces);
			}
			sgyFileAccess.close();
			// The database is closed on both the normal and the failing path; it stays null if no
			// block reached importTraces.
			if (traceDatabase!=null){
				traceDatabase.close();
			}
			System.out.println(String.format("%d traces ", tracesImported));
			System.gc();
		} catch (Exception ex){
			ErrorLogger.log(ex);
			if (traceDatabase!=null){
				traceDatabase.close();
			}
			// Rethrown so that run2 records the message and fails.
			throw new RuntimeException(ex);
		}
	}
}
