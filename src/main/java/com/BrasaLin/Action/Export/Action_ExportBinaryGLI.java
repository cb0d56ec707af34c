/*
 * Exports the current or a given refraction project as three little-endian binary files in one
 * output folder. Shot and receiver points are written as fixed 72-byte records, then the positive
 * user picks as 12-byte records. The output folder is removed and recreated first. Writing the two
 * point tables fills shotFilter and receiverFilter with the IDs written, and the pick file keeps
 * only picks whose shot and receiver IDs are both present, so the tables must be written before
 * the picks. An optional polygon limits which points, and so which picks, are exported.
 */
package com.BrasaLin.Action.Export;

import com.PecosCore.util.ErrorLogger;
import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.picks.session.PickDataSession;
import com.PecosCore.index.IdFilter;
import com.PecosCore.Windows.Shared.ProgressListener;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Windows.Java2D.Geometry.ExclusionPolygon;
import com.BrasaLin.survey.RefractionProject;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

/*----------------------------------------------------------------------------
Action_ExportBinaryGLI
----------------------------------------------------------------------------*/
public class Action_ExportBinaryGLI
	extends ActionBase {

	/**
	 * needsTraceTable is false, so an ActionRunner whose sequence holds only actions like this
	 * builds no trace table or temporary folder.
	 */
	public Action_ExportBinaryGLI() {

		finished = true;
		errorText = "Create GLI file";
		needsTraceTable = false;
		bufferSize = 512;
	}

	/**
	 * The folder that is removed and recreated, and the parent of shot.dat, rec.dat and pick.dat.
	 */
	public String outputFolder;
	public boolean filterEnabled = false;
	/**
	 * Points are tested against filter only when filterEnabled is true and filter is non-null;
	 * otherwise every row is written.
	 */
	public ExclusionPolygon filter = null;
	/**
	 * When null, run2 exports RefractionProject.getInstance(). Action_ExportBinaryGLI_All sets it
	 * for each project it opens.
	 */
	public RefractionProject project = null;
	
	@Override
	public boolean run2(ProgressListener progress) {

		try {

			String projectName = "stratton";
			
			String fn_shotFile = outputFolder + "/shot.dat";
			String fn_recFile = outputFolder + "/rec.dat";
			String fn_pickFile = outputFolder + "/pick.dat";
			
			// The three known files are removed first so that the folder delete below can succeed.
			// File.delete removes a directory only when it is empty, so any other content in
			// outputFolder makes the export throw.
			File f_pickFile = new File(fn_pickFile);
			if(f_pickFile.exists()) {
				if(! f_pickFile.delete()) throw new Exception("unable to delete : " + fn_pickFile);
			}
			
			File f_shotFile = new File(fn_shotFile);
			if(f_shotFile.exists()) {
				if(! f_shotFile.delete()) throw new Exception("unable to delete : " + fn_shotFile);
			}
		
			File f_recFile = new File(fn_recFile);
			if(f_recFile.exists()) {
				if(! f_recFile.delete()) throw new Exception("unable to delete : " + fn_recFile);
			}
			
			File f_dir = new File(outputFolder);
			if(f_dir.exists()) {
				if(! f_dir.delete()) throw new Exception("unable to delete : " + outputFolder);
			}
			
			RefractionProject project;
			if(this.project == null) {
				project = RefractionProject.getInstance();
			}
			else {
				project = this.project;
			}
			
			DataTable shotTable = project.getShotTable();
			DataTable receiverTable = project.getReceiverTable();

			int nShots = shotTable.getRowCount();
			int nRecs = receiverTable.getRowCount();
			System.out.println("nShots = " + Integer.toString(nShots));
			System.out.println("nRecs = " + Integer.toString(nRecs));
			
			// mkdir creates only the last folder level, so the export throws when the parent
			// folder does not exist.
			if(! f_dir.mkdir()) throw new Exception("unable to create directory : " + outputFolder);
			
			/*-----------------------------------------------------------------
			 write out the shot table
			-----------------------------------------------------------------*/
			System.out.println("writing shots");
			// Writing the shot table here fills shotFilter, which writePickFile later reads.
			writeBinaryTable(shotTable, f_shotFile, shotFilter);
			
			/*-----------------------------------------------------------------
			 write out the receiver table
			-----------------------------------------------------------------*/
			System.out.println("writing recs");
			writeBinaryTable(receiverTable, f_recFile, receiverFilter);
			
			/*-----------------------------------------------------------------
			 create the pick file
			-----------------------------------------------------------------*/
			System.out.println("writing picks");
			writePickFile(progress, project, f_pickFile);
			
			System.out.println("Success!");

		} catch (Exception ex) {

			// Failures are logged and reported only through the false return value.
			ErrorLogger.log(ex);
			return false;
		}
		return true;

	}
	
	/*************************************************************************
	 Writes the table's points as fixed size binary records and registers
	 the written IDs in the given filter
	 *************************************************************************/
	private void writeBinaryTable(DataTable table, File file, IdFilter idFilter) throws Exception {
		
		try {
			
			// Opening the stream creates or truncates the file, so the exists check below normally
			// finds it present.
			FileOutputStream fileOut = new FileOutputStream(file);
			
			/*---------------------------------------------------------
				 Create the file if it does not exist
				---------------------------------------------------------*/
			if(!file.exists()) {
				if(! file.createNewFile()) throw new Exception("unable to create file : " + file.getAbsolutePath());
			}
			
			/*---------------------------------------------------------
				 Get the channel
				---------------------------------------------------------*/
			FileChannel outChannel = fileOut.getChannel();
			
			int MAGIC_NUMBER = 0x53d;
			
			/*---------------------------------------------------------
				 The output byte buffer
				---------------------------------------------------------*/
			int nRecs = table.getRowCount();
			// 72 bytes is six 4-byte ints (leading constant, ID, line, point, index, killed) plus
			// six 8-byte doubles (easting, northing, elevation, point depth, uphole time, water
			// depth).
			int recordSize = 72;
			// The buffer is sized for every row. Rows that are filtered out leave its tail unused,
			// and the flip before writing limits output to the records actually put: with 10 rows
			// and 4 kept, 720 bytes are allocated and 288 written. The product is an int, so more
			// than 29,826,161 rows overflow it.
			int allocSize = nRecs * recordSize;
			int version = 5;
			ByteBuffer buffer = ByteBuffer.allocate(allocSize);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			
			/*-----------------------------------------------------------------
			 get the data table's column indexes
			-----------------------------------------------------------------*/
			int col_ID, col_Killed, col_LineNumber, col_PointNumber, col_PointIndex;
			int col_Easting, col_Northing, col_Elevation, col_PointDepth, col_WaterDepth, col_UpholeTime;
			
			// The ID column is the table's name followed by "ID"; a table named Shot reads ShotID.
			col_ID = table.getColumnIndex(table.getName() + "ID");
			col_Killed = table.getColumnIndex("Killed");
			col_LineNumber = table.getColumnIndex("LineNumber");
			col_PointNumber = table.getColumnIndex("PointNumber");
			col_PointIndex = table.getColumnIndex("PointIndex");
			col_Easting = table.getColumnIndex("Easting");
			col_Northing = table.getColumnIndex("Northing");
			col_Elevation = table.getColumnIndex("Elevation");
			// -999 marks an optional column that is absent. Its field is written as 0.0, so every
			// record keeps 72 bytes.
			col_PointDepth = -999;
			if(table.hasColumn("PointDepth")) col_PointDepth = table.getColumnIndex("PointDepth");
			col_UpholeTime = -999;
			if(table.hasColumn("UpholeTime")) col_UpholeTime = table.getColumnIndex("UpholeTime");
			col_WaterDepth = -999;
			if(table.hasColumn("WaterDepth")) col_WaterDepth = table.getColumnIndex("WaterDepth");
			
			/*-----------------------------------------------------------------
			 write out the records
			-----------------------------------------------------------------*/
			for(int iRow = 0; iRow < nRecs; iRow++) {
				
				boolean proceed = true;
				
				if(filterEnabled) {
					
					if(filter != null) {
						
						// Each row is tested by its own easting and northing.
						proceed = filter.contains(table.getDouble(iRow, col_Easting), table.getDouble(iRow, col_Northing));
					}
				}
				
				if(proceed) {
				
					// Only rows that are written get registered, so writePickFile drops picks for
					// points left out here.
					idFilter.put(table.getInt(iRow, col_ID), iRow);
	
					/*----------------------------------------------------------------------------------------------------
					write out the data
					----------------------------------------------------------------------------------------------------*/
					buffer.putInt(90909);
					buffer.putInt(table.getInt(iRow, col_ID));
					buffer.putInt(table.getInt(iRow, col_LineNumber));
					buffer.putInt(table.getInt(iRow, col_PointNumber));
					buffer.putInt(table.getInt(iRow, col_PointIndex));
					// Killed is stored as an int field; killed points are still written.
					buffer.putInt(table.getInt(iRow, col_Killed));
					buffer.putDouble(table.getDouble(iRow, col_Easting));
					buffer.putDouble(table.getDouble(iRow, col_Northing));
					buffer.putDouble(table.getDouble(iRow, col_Elevation));
					
					if(col_PointDepth >= 0) {
						
						buffer.putDouble(table.getDouble(iRow, col_PointDepth));
					}
					else {
						
						buffer.putDouble(0.0);
					}
					if(col_UpholeTime >= 0) {
						
						buffer.putDouble(table.getDouble(iRow, col_UpholeTime));
					}
					else {
						
						buffer.putDouble(0.0);
					}
					if(col_WaterDepth >= 0) {
						
						buffer.putDouble(table.getDouble(iRow, col_WaterDepth));
					}
					else {
						
						buffer.putDouble(0.0);
					}
				}
			}
			buffer.flip();
			outChannel.write(buffer);

			/*---------------------------------------------------------
				 Close the channel
				---------------------------------------------------------*/
			outChannel.close();
			fileOut.flush();
			fileOut.close();
		}
		
		catch (Exception ex) {
			
			throw ex;
		}
	}
	
	/**
	 * These filters are instance state shared by writeBinaryTable and writePickFile, and run2 does
	 * not clear them.
	 */
	IdFilter shotFilter = new IdFilter();
	IdFilter receiverFilter = new IdFilter();
	
	/*************************************************************************
	 Writes the positive user picks of the written shots and receivers
	 *************************************************************************/
	private void writePickFile(ProgressListener progress, RefractionProject project, File file) throws Exception {
		
		try {
			
			// Picks come from the project's pick store session, not from a trace table.
			PickDataSession pickSession = project.getPickStore().getPickSession();
			
			/*-----------------------------------------------------------------
			 Check for the required columns (recid, sourceid, fbp)
			-----------------------------------------------------------------*/
			if(! pickSession.hasColumn("ShotID")) throw new Exception("trace table ShotID does not exist");
			if(! pickSession.hasColumn("ReceiverID")) throw new Exception("trace table ReceiverID does not exist");
			if(! pickSession.hasColumn("FBP_User")) throw new Exception("trace table FBP_User does not exist");
			if(! pickSession.hasColumn("Killed")) throw new Exception("trace table Killed does not exist");

			int col_ShotID = pickSession.getColumnIndex("ShotID");
			int col_ReceiverID = pickSession.getColumnIndex("ReceiverID");
			int col_FBP_User = pickSession.getColumnIndex("FBP_User");
			pickSession.getColumnIndex("Killed");
			
			// The row count is a long, and the loop index is a long to match.
			long nRows = pickSession.getRowCount();
			
			FileOutputStream fileOut = new FileOutputStream(file);
			
			/*---------------------------------------------------------
				 Create the file if it does not exist
				---------------------------------------------------------*/
			if(!file.exists()) {
				if(! file.createNewFile()) throw new Exception("unable to create file : " + file.getAbsolutePath());
			}
		
			/*---------------------------------------------------------
				 Get the channel
				---------------------------------------------------------*/
			FileChannel outChannel = fileOut.getChannel();
			
			/*---------------------------------------------------------
				 The output byte buffer
				---------------------------------------------------------*/
			int nRecordFloats = 3;
			// Each record is 12 bytes: shot ID int, receiver ID int, pick time float.
			int recordSize = nRecordFloats * 4; // shtID, recID, valT
			// Picks are buffered 100000 records at a time, which is 1,200,000 bytes, and written
			// whenever that many are held.
			int chunk = 100000;
			int allocSize = chunk * recordSize;
			ByteBuffer buffer = ByteBuffer.allocate(allocSize);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			int nWriteRecords = 0;
			
			ByteBuffer leftovers = ByteBuffer.allocate(recordSize);
			leftovers.order(ByteOrder.LITTLE_ENDIAN);
			leftovers.clear();
			
			/*-----------------------------------------------------------------
			 Write out the pick times
			-----------------------------------------------------------------*/
			buffer.clear();
			
			for(long iRow = 0; iRow < nRows; iRow++) {

				int shotID = pickSession.getInt(iRow, col_ShotID);
				int recID = pickSession.getInt(iRow, col_ReceiverID);
				float fbp = pickSession.getFloat(iRow, col_FBP_User);
				
				// Progress is updated every 100000 rows as a percentage: row 300000 of 1200000
				// gives 25.0. The division is reached only when nRows is above zero.
				if(iRow % 100000 == 0) {
					
					progress.setProgress(100.0 * (double) iRow / (double) nRows);
					System.out.println("iRow = " + iRow);
				}
				
				// Zero and negative pick times are skipped. So are picks whose shot or receiver
				// was not written to the point files.
				if(fbp > 0) {
					
					boolean saveShot = shotFilter.contains(shotID);
					boolean saveRec = receiverFilter.contains(recID);
					
					if(saveShot && saveRec) {
						
						buffer.putInt(shotID);
						buffer.putInt(recID);
						buffer.putFloat(fbp);
						nWriteRecords += 1;
					}
					
					/*---------------------------------------------------
					 Save the bytes to the file whenever the buffer is full
					---------------------------------------------------*/
					if(nWriteRecords >= chunk) {
						
						/*-----------------------------------------------
						 Save the buffer
						-----------------------------------------------*/
						buffer.flip();
						// The flush happens exactly when the buffer holds chunk records, which is
						// its full capacity, so the puts never overflow it.
						outChannel.write(buffer);
						buffer.clear();
						nWriteRecords = 0;
					}
				}
			}
			
			/*---------------------------------------------------------
			 Save any leftover bytes
			---------------------------------------------------------*/
			if(nWriteRecords > 0) {
				
				// After the loop the buffer holds nWriteRecords records from position 0. They are
				// copied byte by byte into an exactly sized buffer: 250 records give 3000 bytes.
				int nBytes = nWriteRecords * recordSize;
				ByteBuffer b2 = ByteBuffer.allocate(nBytes);
				b2.order(ByteOrder.LITTLE_ENDIAN);

				for(int i = 0; i < nBytes; i++) {
					
					b2.put(buffer.get(i));
				}
				b2.flip();
				outChannel.write(b2);
				b2.clear();
				nWriteRecords = 0;
			}

			/*---------------------------------------------------------
				 Close the channel
				---------------------------------------------------------*/
			outChannel.close();
			fileOut.flush();
			fileOut.close();
		}
		catch (Exception ex) {
			
			throw ex;
		}
	}
}
