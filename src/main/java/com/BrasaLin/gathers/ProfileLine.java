/*
 * Sorts seismic traces into evenly spaced bins along a straight profile, keeping one file per bin
 * plus a header.bin that describes the line, and rebuilds gathers, stacks and display grids from
 * those files. A profile is either created from two end points, which writes empty bin headers, or
 * reopened from an existing header.bin. Both constructors finish by calling initStorage, which
 * sets up the ULWS semblance volume and velocity picks sized to the bin count. assignTraces
 * buffers scaled 16-bit copies of nearby traces in memory, flushBins appends them to the bin
 * files, and saveProfile writes the trace counts and the line header back. loadGatherInto flushes
 * pending traces and then decodes one bin file into a DataSet; writeOffsetGathers repeats this
 * over every bin.
 */
package com.BrasaLin.gathers;

import com.PecosCore.Data.BufferFactory;
import com.PecosCore.Data.DataRow;
import com.PecosCore.Data.DataType;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.EnsembleUtil;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.FileUtils;
import com.PecosCore.util.NumberFormatter;
import com.BrasaLin.Windows.Java2D.Geometry.ProfileGrid;
import com.BrasaLin.grid3.SemblanceFile;
import com.BrasaLin.grid3.TraceSet;
import com.BrasaLin.grid3.VelocityField;
import com.BrasaLin.grid3.VolumeGrid;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.TraceHeaderCalculator;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

public class ProfileLine {
	/**
	 * Velocity field sampled by buildAmplitudeGrid; if setModel has not been called, the resulting
	 * exception is logged and that method returns null.
	 */
	protected VelocityField model;
	public void setModel (VelocityField model)
	{
		this.model = model;
	}

	public float grid[][]= null;
	public double averageOffset;
	public double averageFold;

	// ********** Offset diagnostics *********

	protected int version = -9999;//version==-9999 means this profile doesn't exist yet
	protected String offsetGatherPath;
	protected GatherTableModel offsetGathers;

	public int getVersion ()
	{
		return version;
	}

	/**
	 * Returns true when the offset gathers need rebuilding: the table is not ready, its bin width
	 * differs from offsetWidth by more than 0.01, or the check itself throws. For example, a
	 * stored width of 50.0 against a request of 50.005 counts as unchanged.
	 */
	public boolean isOffsetChanged (double offsetWidth)
	{
		try {
			if (!offsetGathers.isReady()) return true;
			if (Math.abs(offsetWidth-offsetGathers.getBinWidth())>0.01) return true;
			return false;
		} catch (Exception e) {
			ErrorLogger.log(e);
			return true;
		}
	}

	public GatherTableModel getOffsetGathers ()
	{
		return offsetGathers;
	}

	/**
	 * Rebuilds the offset gather table from scratch: the old directory is deleted and recreated,
	 * the table is reset with this profile's record geometry, and every bin is loaded with raw
	 * records kept. Failures are logged and not rethrown, and save is then skipped.
	 */
	public void writeOffsetGathers(double offsetWidth, JProgressBar progress)
	{
		try {
			FileUtils.deleteDirectory(offsetGatherPath);
			offsetGatherPath = FileUtils.getSubdirectory(this.profileDir,"OffsetGathers");
			// The table receives headerSize and recordSize so it can interpret the raw record
			// bytes that loadGatherInto copies into each trace.
			offsetGathers.reset(offsetWidth,this.headerSize,this.recordSize,this.sampleInterval,this.sampleCount);
			DataSet gather = new DataSet ();
			progress.setMinimum(0);
			progress.setMaximum(this.getBinCount());
			for (int i = 0; i < this.getBinCount(); i++)
			{
				progress.setValue(i);
				// Forces the bar to repaint at once, because the loop runs on the calling thread.
				progress.paintImmediately(0,0,555, 25);
				// Passing true keeps each trace's raw record bytes; the same DataSet is cleared
				// and refilled on every pass.
				this.loadGatherInto(i,gather,true);
				RefractionProject.getInstance().attachHeaders(gather,false,false);
				offsetGathers.appendTraces(gather);
			}
			progress.setValue(0);
			offsetGathers.save();
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	// ********* I/O *********

	protected int headerSize = 40;
	/**
	 * Both constructors replace this with headerSize plus two bytes per sample, e.g. 40 + 2*1000 =
	 * 2040 bytes for 1000 samples.
	 */
	protected int recordSize = 24;//header plus sample data
	/**
	 * Each bin file starts with this many bytes: x as a double at byte 0, y at 8, the bin index as
	 * an int at 16 and the trace count at 20. Fixed-size trace records follow.
	 */
	protected int binHeaderSize = 100;
	/**
	 * One position on the profile. traces holds records not yet appended to the file by flushBins,
	 * and traceCount counts those plus the ones already on disk.
	 */
	public static class Bin
	{
		public double x, y;
		public int index = 0,traceCount = 0;
		public String path;
		public ArrayList<TraceData> traces = new ArrayList<TraceData>();
	}
	/**
	 * Bin i lives in Bin<i>.data under the profile directory, in order from the start point.
	 */
	protected ArrayList<Bin> bins = new ArrayList<Bin>();
	public static final String headerFileName = "header.bin";
	public int getBinCount(){return bins.size();}
	public Bin getBin(int i){return bins.get(i);}
	public double getBinX(int i){return bins.get(i).x;}
	public double getBinY(int i){return bins.get(i).y;}
	protected String profileDir, headerPath, profileName, stacksDir;
	public String getProfileDir(){return profileDir;}
	public String getProfileName(){return profileName;}
	public String getStacksDir(){return stacksDir;}
	public String resolveStackPath (String name)
	{
		return stacksDir + "/" + name;
	}
	public ArrayList<String> listStacks ()
	{
		try {
			return FileUtils.listFiles(stacksDir, false);
		} catch (Exception e) {
			ErrorLogger.log(e);
			return null;
		}
	}
	public ArrayList<String> listUlwsStacks ()
	{
		try {
			return FileUtils.listFiles(ulwsStacksDir, false);
		} catch (Exception e) {
			ErrorLogger.log(e);
			return null;
		}
	}

	/**
	 * Shared by every stack read and write below; the directory is chosen by the calling method.
	 */
	protected SemblanceFile dataStore = new SemblanceFile();

	/**
	 * Writes into the ULWS stacks directory, while saveStack writes the same data into the
	 * profile's Stacks directory. Both pass sampleInterval ahead of baseTime to the store, and any
	 * failure is logged and then rethrown.
	 */
	public void writeStack(String name, DataSet gather, float baseTime, float sampleInterval, int numTime) throws Exception
	{
		try {
			String semPath= ulwsStacksDir+"/"+name;
			this.dataStore.write(semPath, gather,sampleInterval,baseTime,numTime);
		} catch (Exception e) 
		{
			ErrorLogger.log(e);
			throw e;
		}
	}

	public void saveStack(String name, DataSet gather, float baseTime, float sampleInterval, int numTime) throws Exception
	{
		try {
			String semPath= resolveStackPath(name);
			this.dataStore.write(semPath, gather,sampleInterval,baseTime,numTime);
		} catch (Exception e) 
		{
			ErrorLogger.log(e);
			throw e;
		}
	}

	/**
	 * Reads a stack from the ULWS stacks directory, returning null if it is absent. Each trace is
	 * tagged with ProfileBin, Easting and Northing from the bin at the same position, so trace 3
	 * gets bin 3's coordinates. A stack with more traces than bins fails inside getBinX, and that
	 * exception is logged and rethrown.
	 */
	public DataSet readStack(String name) throws Exception
	{
		try {
			String semPath=ulwsStacksDir+"/"+name;
			if (!FileUtils.fileExists(semPath)) return null;
			DataSet semGathers = this.dataStore.read(semPath);
			int bincol = semGathers.getHeaders().addColumn("Trace", "ProfileBin", DataType.Int);
			int xcol = semGathers.getHeaders().addColumn("Trace", "Easting", DataType.Double);
			int ycol = semGathers.getHeaders().addColumn("Trace", "Northing", DataType.Double);
			for (int idx = 0; idx < semGathers.getTraceCount(); idx++)
			{
				DataRow row = semGathers.getTrace(idx).getHeader();
				double xval = getBinX(idx);
				double yval = getBinY(idx);
				row.setValue(bincol, idx);
				row.setDouble(xcol, xval);
				row.setDouble(ycol, yval);
			}
			return semGathers;
		} catch (Exception e) 
		{
			ErrorLogger.log(e);
			throw e;
		}
	}

	/**
	 * Works like readStack, but reads from the profile's Stacks directory, which saveStack and
	 * validateStackName use.
	 */
	public DataSet loadStack(String name) throws Exception
	{
		try {
			String semPath=resolveStackPath(name);
			if (!FileUtils.fileExists(semPath)) return null;
			DataSet semGathers = this.dataStore.read(semPath);
			int bincol = semGathers.getHeaders().addColumn("Trace", "ProfileBin", DataType.Int);
			int xcol = semGathers.getHeaders().addColumn("Trace", "Easting", DataType.Double);
			int ycol = semGathers.getHeaders().addColumn("Trace", "Northing", DataType.Double);
			for (int idx = 0; idx < semGathers.getTraceCount(); idx++)
			{
				DataRow row = semGathers.getTrace(idx).getHeader();
				double xval = getBinX(idx);
				double yval = getBinY(idx);
				row.setValue(bincol, idx);
				row.setDouble(xcol, xval);
				row.setDouble(ycol, yval);
			}
			return semGathers;
		} catch (Exception e) 
		{
			ErrorLogger.log(e);
			throw e;
		}
	}

	/**
	 * Negative until known. assignTraces adopts the first accepted trace's interval while this is
	 * below 0.01, and a reopened profile reads it from header.bin.
	 */
	protected float sampleInterval=-9999;
	protected double azimuth, searchRadius, binSpacing, lineLength;
	protected double startX,startY,endX,endY;
	/**
	 * Decode buffer reused across traces and reallocated only when sampleCount no longer matches
	 * its length.
	 */
	protected float sampleBuffer[];
	public float getSampleInterval(){return sampleInterval;}
	public double getStartX(){return startX;}
	public double getEndX(){return endX;}
	public double getStartY(){return startY;}
	public double getEndY(){return endY;}
	public boolean projectOnLine = false,clampToLine = false;

	protected int sampleCount =0;
	protected VolumeGrid semblance;
	public int getSampleCount(){return sampleCount;}
	public VolumeGrid getSemblance(){return semblance;}

	// ********** ULWS **********

	protected String ulwsDir = "";
	protected String ulwsStacksDir = "";
	protected TraceSet velocityPicks;

	public String getUlwsDir(){return ulwsDir;}
	public String getUlwsStacksDir(){return ulwsStacksDir;}

	/**
	 * Must run after bins is filled, since the velocity picks are created with the bin count; both
	 * constructors call it last. Errors are only logged, which can leave semblance or
	 * velocityPicks null.
	 */
	protected void initStorage ()
	{
		try {
			ulwsDir = FileUtils.getSubdirectory(profileDir, "ULWS");
			ulwsStacksDir = FileUtils.getSubdirectory(ulwsDir, "Stacks");
			String semPath = ulwsDir + "/semblance.vol";
			semblance = new VolumeGrid (semPath);
			String pickPath = ulwsDir + "/velocity.picks";
			velocityPicks = new TraceSet (pickPath, this.getBinCount(),this);
		} catch (Exception e) 
		{
			ErrorLogger.log(e);
		}
	}

	public TraceSet getVelocityPicks ()
	{
		return velocityPicks;
	}

	/**
	 * Builds a bins-by-z grid of interpolated velocity picks, taking z and the axis range from the
	 * semblance volume's X axis. For example, an X range of 1000 to 5000 with 41 samples gives an
	 * interval of 4000/40 = 100. Returns null after logging any failure.
	 */
	public ProfileGrid buildSemblanceGrid ()
	{
		try {
			int z = semblance.getXCount();
			float zero = (float) semblance.getXMin();
			float interval = ((float) semblance.getXMax()-zero)/(z-1);
			this.velocityPicks.configure(zero, interval, z);
			ProfileGrid grid = new ProfileGrid(bins.size(),z);
			for (int j = 0;  j < bins.size(); j++)
			{
				float[] row = this.velocityPicks.getInterpolated(j);
				for (int i = 0; i < z; i++)
				{
					grid.setValue(j, i, row[i]);
				}
			}
			grid.configure(zero,interval);
			return grid;
		} catch (Exception e)
		{
			ErrorLogger.log(e);
			return null;
		}
	}

	/**
	 * Samples the model at each bin's x and y for times 0, sampleInterval, 2*sampleInterval and so
	 * on, for sampleCount samples. With no active model entries, the grid is returned unfilled and
	 * unconfigured.
	 */
	public ProfileGrid buildAmplitudeGrid ()
	{
		try {
			double v, itime;
			ProfileGrid grid = new ProfileGrid(bins.size(),sampleCount);
			if (model.activeCount()<1) return grid;
			for (int j = 0; j < bins.size(); j++)
			{
				Bin obj = bins.get(j);
				for (int i = 0; i < sampleCount; i++)
				{
					itime = sampleInterval*i;
					v = model.sampleAt(obj.x, obj.y, itime);
					grid.setValue(j, i, (float) v);
				}
			}
			grid.configure(0.0,sampleInterval);
			return grid;
		} catch (Exception e)
		{
			ErrorLogger.log(e);
			return null;
		}
	}

	/**
	 * Keeps the smallest squared distance and takes a single square root at the end; the 1e-40
	 * term makes the argument strictly positive. With no bins the result is the square root of
	 * 1e50, which is 1e25.
	 */
	public double distanceToNearestBin (double x, double y)
	{
		try {
			double dist = 1e50,dx,dy,tmp;
			for (Bin obj : bins)
			{
				dx=x-obj.x;
				dy=y-obj.y;
				tmp=dx*dx+dy*dy;
				if (tmp<dist) dist=tmp;
			}
			return Math.sqrt(1e-40+dist);
		} catch (Exception e) 
		{
			ErrorLogger.log(e);
			return 1e50;
		}
	}

	public void loadGather (int bin, DataSet gather) throws Exception
	{
		try {
			loadGatherInto(bin,gather,false);
		} catch (Exception e) 
		{
			ErrorLogger.log(e);
			throw e;
		}
	}

	/**
	 * Replaces the gather's contents with the traces of one bin file. Pending traces are flushed
	 * first so the file holds everything assigned so far. When the bin's trace count is known, the
	 * file length must equal binHeaderSize plus traceCount*recordSize (e.g. 100 + 5*2040 = 10300
	 * bytes), or an exception is thrown.
	 */
	public void loadGatherInto (int bin, DataSet gather, boolean record) throws Exception
	{
		try {
			gather.clear(false);
			flushBins ();
			Bin obj = bins.get(bin);
			RandomAccessFile fp=new RandomAccessFile(obj.path,"rw");
			int numBytes = (int) fp. length();
			if(obj.traceCount>=0)numBytes=binHeaderSize+obj.traceCount*recordSize;
			if (fp. length()!=(long)numBytes)
			{
				fp.close();
				throw new Exception("file.length() != (long)numBytes");
			}
			ByteBuffer buf=BufferFactory.allocate(0,numBytes);
			fp.read(buf.array(), 0, numBytes);
			fp.close();
			// a negative trace count means the bin header has not been read yet
			if(obj.traceCount<0){
				obj.index=buf.getInt(16);
				obj.traceCount=buf.getInt(20);
			}
			int c1 = gather.getHeaders().addColumn("Trace", "ShotID", DataType.Int);
			int c2 = gather.getHeaders().addColumn("Trace", "ReceiverID", DataType.Int);
			int c4=-9999;
			// TraceIndex is read only for version 1001 and later; a newly created profile keeps
			// version -9999 until saveProfile, so its gathers lack this column.
			if(version>=1001)c4=gather.getHeaders().addColumn("Trace", "TraceIndex", DataType.Long);
			int magic,val1,val2,val4;
			float val3;
			if(sampleBuffer==null)sampleBuffer=new float[sampleCount];
			if(sampleBuffer.length!=sampleCount)sampleBuffer=new float[sampleCount];
			for (int i = 0; i < obj.traceCount; i++)
			{
				int bbase=binHeaderSize+i*recordSize;
				// ShotID comes from byte 8 and ReceiverID from byte 4, the same offsets flushBins
				// writes them to.
				magic = buf.getInt(bbase+0);
				val1 = buf.getInt(bbase+8);
				val2 = buf.getInt(bbase+4);
				val3 = buf.getFloat(bbase+12);
				// A record that does not start with the value flushBins writes aborts the whole
				// load.
				if (magic != 0x7DF56D)throw new Exception("magic != 8254829");
				Trace h = gather.addTrace();
				h.getHeader().setValue(c1, val1);
				h.getHeader().setValue(c2, val2);
				if(c4>=0)
				{
					val4= buf.getInt(bbase+16);
					h.getHeader().setValue(c4, (long)val4);
				}
				// Samples start headerSize bytes into the record and are divided by the stored
				// scale; with a scale of 20000, the short 15000 decodes to 0.75.
				bbase+=headerSize;
				for (int j = 0; j < sampleCount; j++)
				{
					short v = buf.getShort(bbase+2*j);
					sampleBuffer[j]=((float)v)/val3;
				}
				h.getData().setSamples(sampleBuffer, sampleBuffer.length);
				h.getData().setSampleInterval(sampleInterval);
				// Copies the full record, header included, from its start; the trace's buffer is
				// reused when its capacity already equals recordSize.
				if(record){
					if(h.rawRecord==null)h.rawRecord=ByteBuffer.allocate(recordSize);
					if(h.rawRecord.capacity()!=recordSize) h.rawRecord=ByteBuffer.allocate(recordSize);
					byte[]selbuf=h.rawRecord.array();
					System.arraycopy(buf.array(), bbase-headerSize, selbuf, 0, recordSize);
				}
			}
			EnsembleUtil.refresh(gather);
		} catch (Exception e) 
		{
			ErrorLogger.log(e);
			throw e;
		}
	}

	/**
	 * Inclusive Offset window used by assignTraces; the defaults admit offsets from 0 to 100000.
	 */
	public double minOffset = 0.0,maxOffset=100000.0;

	/**
	 * Puts each live trace whose Offset falls inside the window into every bin whose centre is
	 * strictly closer than searchRadius to the trace's CDP point. A trace can land in several
	 * bins: with 25 spacing and a 30 radius, a CDP 12.5 along the line is 12.5 from bins 0 and 1
	 * and goes into both. Records are only buffered here.
	 */
	public void assignTraces (DataSet gather) throws Exception
	{
		try {
			TraceHeaderCalculator.updateCoordinates(gather);
			int cdpxCol = gather.getHeaders().getColumn("Trace", "CdpX");
			int cdpyCol = gather.getHeaders().getColumn("Trace", "CdpY");
			int shotCol = gather.getHeaders().getColumn("Trace", "ShotID");
			int recCol = gather.getHeaders().getColumn("Trace", "ReceiverID");
			int tracenoCol = gather.getHeaders().getColumn("Trace", "TraceIndex");
			int offsetCol = gather.getHeaders().getColumn("Trace", "Offset");
			Bin obj;
			Trace trace;
			float val1, val2, sampData[] = new float[10];
			double cdpx, cdpy, dx, dy, offset;
			double tmp, rad2 = searchRadius * searchRadius;
			// azimuth is in radians, as produced by atan2 in the creating constructor.
			double sina = Math.sin(azimuth), cosa = Math.cos(azimuth), onspur;
			for (int itrace = 0; itrace < gather.getTraceCount(); itrace++)
			{
				trace = gather.getTrace(itrace);
				offset = trace.getHeader().getDouble(offsetCol);
				if(!(trace.isLive() && (offset >= minOffset) && (offset <= maxOffset))) continue;
				if (sampleInterval < 0.01f)
				{
					sampleInterval = trace.getData().getSampleInterval();
				}
				cdpx = trace.getHeader().getDouble(cdpxCol);
				cdpy = trace.getHeader().getDouble(cdpyCol);
				// Either flag takes the same path: the CDP is moved to its foot point on the line
				// through the start point, with no limit at the line ends. For azimuth 0 and start
				// (0,0), a CDP at (100,7) becomes (100,0).
				if (projectOnLine || clampToLine)
				{
					onspur = (cdpx - startX)*cosa + (cdpy - startY)*sina;
					cdpx = startX + onspur*cosa;
					cdpy = startY + onspur*sina;
				}
				for (int ibin = 0; ibin < bins.size(); ibin++)
				{
					obj = bins.get(ibin);
					dx = obj.x - cdpx;
					dy = obj.y - cdpy;
					tmp = dx*dx + dy*dy;
					if (tmp < rad2)
					{
						int icorr;
						if (trace.getData().getSampleCount() != sampData.length) sampData = new float[trace.getData().getSampleCount()];
						trace.getData().getSamples(sampData);
						// samples are stored as 16-bit values scaled by the trace maximum
						val1 = Math.max(trace.getData().getMaxAbs(), 1e-20f);
						// For a maximum of 1.5, the scale is 20000, so peaks map to 30000, within
						// the short range. The 1e-20 floor avoids dividing by zero for an all-zero
						// trace.
						val2 = 3.0e4f / val1;
						TraceData traceObj = new TraceData();
						traceObj.samples = new short[sampleCount];
						traceObj.sampleRate = val2;
						// Longer traces are cut to sampleCount, and shorter ones are padded with
						// zeros.
						icorr = Math.min(sampData.length, sampleCount);
						for (int samp = 0; samp < icorr; samp++)
						{
							traceObj.samples[samp] = (short) (val2 * sampData[samp]);
						}
						for (int samp = icorr; samp < sampleCount; samp++)
						{
							traceObj.samples[samp] = 0;
						}
						// The fields named index, sampleCount and offset receive ShotID,
						// ReceiverID and TraceIndex; flushBins writes them to the offsets
						// loadGatherInto reads them from.
						traceObj.index = trace.getHeader().getInt(shotCol);
						traceObj.sampleCount = trace.getHeader().getInt(recCol);
						traceObj.offset = trace.getHeader().getInt(tracenoCol);
						// On a reopened profile the count starts negative, so the on-disk count
						// must be read before the first increment below.
						if(obj.traceCount<0)readBinHeader(obj);
						obj.traces.add(traceObj);
						obj.traceCount++;
					}
				}
			}
			// Pending bytes are totalled across all bins and flushed once they exceed 20,000,000;
			// with 2040-byte records, that happens at 9804 pending records.
			int tot=0;
			for (Bin b : this.bins)
			{
				tot += recordSize * b.traces.size();
			}
			if (tot > 20000000)
			{
				flushBins ();
			}

		} catch (Exception e) 
		{
			ErrorLogger.log(e);
			throw e;
		}
	}

	/**
	 * Flushes pending traces, stores each known trace count at byte 20 of its bin file header,
	 * then rewrites header.bin from the start. Bins whose count was never read keep their file
	 * header unchanged. Failures are only logged.
	 */
	public void saveProfile() 
	{
		try {
			flushBins ();
			ByteBuffer header=BufferFactory.allocate(0,binHeaderSize);
			for (Bin b : this.bins)
			{
				RandomAccessFile fp=new RandomAccessFile(b.path,"rw");
				fp.read(header.array(), 0, binHeaderSize);
				int indx=header.getInt(16);
				if(b.traceCount>=0)header.putInt(20, b.traceCount);
				fp.seek(0);
				fp.write(header.array(), 0, binHeaderSize);
				fp.seek(0);
				fp.read(header.array(), 0, binHeaderSize);
				int tcount=header.getInt(20);
				fp.close();
			}
			RandomAccessFile fpheader = new RandomAccessFile (headerPath, "rw");
			// Saving always records version 1001, which turns on the TraceIndex column in
			// loadGatherInto.
			version = 1001;
			// Writes 84 bytes: magic, version, sampleInterval, sampleCount and bin count, then
			// eight doubles. The order must match the reading constructor.
			fpheader.writeInt (0x582746);
			fpheader.writeInt(version);
			if(version==1000 || version==1001)
			{
				fpheader.writeFloat(sampleInterval);
				fpheader.writeInt(sampleCount);
				fpheader.writeInt(bins.size());
				fpheader.writeDouble(azimuth);
				fpheader.writeDouble(this.searchRadius);
				fpheader.writeDouble(binSpacing);
				fpheader.writeDouble(lineLength);
				fpheader.writeDouble(startX);
				fpheader.writeDouble(startY);
				fpheader.writeDouble(endX);
				fpheader.writeDouble(endY);
			}
			fpheader.close();
		} catch (Exception e) 
		{
			ErrorLogger.log(e);
		}
	}

	/**
	 * Reads only the index and trace count; the bin position is not taken from the file.
	 */
	private void readBinHeader (Bin obj) throws Exception
	{
		RandomAccessFile fp=new RandomAccessFile(obj.path,"r");
		ByteBuffer buf=BufferFactory.allocate(0,binHeaderSize);
		fp.read(buf.array(), 0, binHeaderSize);
		fp.close();
		obj.index=buf.getInt(16);
		obj.traceCount=buf.getInt(20);
	}

	/**
	 * Appends each bin's pending records to the end of its file and clears the list. Headers are
	 * not touched here, so the on-disk counts match only after saveProfile. An exception is logged
	 * and stops the loop, leaving the current and later bins' records pending.
	 */
	protected void flushBins () 
	{
		try {
			int magic = 0x7DF56D,bbase,cbase;
			for (Bin b : this.bins) 
			{
				if (b.traces.size() >0) 
				{
					int numBytes2= recordSize * b.traces.size();
					ByteBuffer buf = BufferFactory.allocate(0, numBytes2);
					// record layout: magic, receiver, shot, scale, trace index, then samples after headerSize
					for (int i = 0; i < b.traces.size(); i++) 
					{
						TraceData t = b.traces.get(i);
						bbase=i*recordSize;
						buf.putInt(bbase+0, magic);
						buf.putInt(bbase+4, t.sampleCount);
						buf.putInt(bbase+8, t.index);
						buf.putFloat(bbase+12, t.sampleRate);
						buf.putInt(bbase+16, t.offset);
						cbase=bbase+headerSize;
						for (int j = 0; j < t.samples.length; j++) 
						{
							buf.putShort(cbase+2*j, t.samples[j]);
						}
					}
					RandomAccessFile fp = new RandomAccessFile(b.path, "rw");
					fp.seek(fp.length());
					fp.write(buf.array(), 0, numBytes2);
					fp.close();
					b.traces.clear();
				}
			}
		} catch (Exception e) 
		{
			ErrorLogger.log(e);
		}
	}

	/**
	 * Reopens a profile from header.bin, which must start with the magic value and hold version
	 * 1000 or 1001; otherwise the constructor throws after closing the file. Each bin's index and
	 * trace count stay at -9999 until its file header is read.
	 */
	public ProfileLine(String profileDir) throws Exception 
	{
		try {
			this.profileDir=profileDir;
			this.profileName=FileUtils.getFileName(this.profileDir);
			this.stacksDir=FileUtils.getSubdirectory(this.profileDir, "Stacks");
			headerPath = this.profileDir + "/" + headerFileName;
			this.offsetGatherPath=FileUtils.getSubdirectory(this.profileDir,"OffsetGathers");
			this.offsetGathers=new GatherTableModel(this.offsetGatherPath);
			// In rw mode a missing header.bin is created empty, so the first readInt then throws
			// EOFException, which is logged and rethrown.
			RandomAccessFile fp = new RandomAccessFile(headerPath, "rw");
			if(fp.readInt()!=0x582746)
			{
				fp.close();
				throw new Exception("bad magic");
			}
			this.version = fp.readInt();
			ByteBuffer bbuf=BufferFactory.allocate(0,binHeaderSize);
			if(this.version==1000 || this.version==1001)
			{
				this.sampleInterval=fp.readFloat();
				this.sampleCount = fp.readInt();
				this.recordSize=this.headerSize+2*this.sampleCount;
				int numBins = fp.readInt();
				this.azimuth = fp.readDouble();
				this.searchRadius = fp.readDouble();
				this.binSpacing = fp.readDouble();
				this.lineLength = fp.readDouble();
				this.startX = fp.readDouble();
				this.startY = fp.readDouble();
				this.endX = fp.readDouble();
				this.endY = fp.readDouble();
				// Bins are spaced evenly from start to end, so a start of (0,0), an end of (975,0)
				// and 40 bins give a step of 25.
				double cdpxinc=(endX-startX)/(numBins-1);
				double cdpyinc=(endY-startY)/(numBins-1);
				for (int i = 0; i < numBins; i++)
				{
					Bin obj = new Bin();
					obj.path = profileDir + "/" + String.format("Bin%d.data", i);
					obj.x = startX+i*cdpxinc;
					obj.y = startY+i*cdpyinc;
					obj.traceCount=-9999;
					obj.index=-9999;
					this.bins.add(obj);
				}
			}else{
				fp.close();
				throw new Exception("bad version");
			}
			fp.close();
			initStorage();
		} catch (Exception e) 
		{
			ErrorLogger.log(e);
			throw e;
		}
	}

	/**
	 * Creates a new profile: bins are spaced binSpacing apart from (x1,y1) towards (x2,y2), and
	 * each bin file gets a 100-byte header with a zero trace count. header.bin is written only
	 * later, by saveProfile.
	 */
	public ProfileLine(String profileDir, double x1, double y1, double x2, double y2, double binSpacing, double radius) throws Exception
	{
		try
		{
			this.profileDir=profileDir;
			this.profileName=FileUtils.getFileName(this.profileDir);
			this.stacksDir=FileUtils.getSubdirectory(this.profileDir, "Stacks");
			headerPath = this.profileDir + "/" + headerFileName;
			this.offsetGatherPath=FileUtils.getSubdirectory(this.profileDir,"OffsetGathers");
			this.offsetGathers=new GatherTableModel(this.offsetGatherPath);
			sampleCount=RefractionProject.getInstance().getSampleCount();
			double dx = (x2 - x1);
			double dy = (y2 - y1);
			double dist = Math.sqrt(dx*dx + dy*dy);
			this.azimuth = Math.atan2(dy, dx);
			// Rounds up when the fractional bin count is at least 0.1: a distance of 1000 at
			// spacing 25 gives 40 bins, while 1002.5 gives 41.
			int numBins = (int)(0.9+dist/binSpacing);
			this.searchRadius = radius;
			this.binSpacing = binSpacing;
			this.lineLength = this.binSpacing*(numBins-1);
			this.startX = x1;
			this.startY = y1;
			// The end point is recomputed from the bin count, so it can fall short of (x2,y2);
			// with 40 bins at 25 the line is 975 long.
			this.endX = this.startX + this.lineLength*Math.cos(this.azimuth);
			this.endY = this.startY + this.lineLength*Math.sin(this.azimuth);
			double offset;
			ByteBuffer header=BufferFactory.allocate(0,binHeaderSize);
			for (int i = 0; i < numBins; i++) 
			{
				offset = binSpacing * i;
				Bin obj = new Bin ();
				obj.index = i;
				obj.traceCount=0;
				obj.x = startX + offset * Math.cos(azimuth);
				obj.y = startY + offset * Math.sin(azimuth);
				obj.path = profileDir + "/" + String.format("Bin%d.data", obj.index);
				header.putDouble(0, obj.x);
				header.putDouble(8, obj.y);
				header.putInt(16, obj.index);
				header.putInt(20, obj.traceCount);
				RandomAccessFile fp = new RandomAccessFile(obj.path, "rw");
				fp.write(header.array(),0,binHeaderSize);
				fp.close();
				bins.add(obj);
			}
			// Must be set before any assignTraces or loadGatherInto call; the bin headers written
			// above do not depend on it.
			recordSize=headerSize+2*sampleCount;
			initStorage();
		}catch
		(
				Exception e)
		{
			ErrorLogger.log(e);
			throw e;
		}
	}

	public void dispose ()
	{
		
	}
	
	/**
	 * Checks a stack name against the profile's Stacks directory and shows a dialog for the first
	 * rule it breaks: null or shorter than three characters, invalid characters, a leading digit,
	 * or an existing stack of that name.
	 */
	public boolean validateStackName (String name)
	{
		try {
			if (name == null)
			{
				JOptionPane.showMessageDialog(null, "Profile name must have at least three characters", "", JOptionPane.ERROR_MESSAGE);
				return false;
			}
			if(name.length()<3)
			{
				JOptionPane.showMessageDialog(null, "Profile name must have at least three characters", "", JOptionPane.ERROR_MESSAGE);
				return false;
			}
			if (!NumberFormatter.isValidName(name, true, false))
			{
				JOptionPane.showMessageDialog(null, "Spaces and special characters not allowed", "", JOptionPane.ERROR_MESSAGE);
				return false;
			}
			if(NumberFormatter.startsWithDigit(name)){
				JOptionPane.showMessageDialog(null, "Name cannot start with a number", "", JOptionPane.ERROR_MESSAGE);
				return false;
			}
			String path=this.resolveStackPath(name);
			if(FileUtils.exists(path))
			{
				JOptionPane.showMessageDialog(null, "Stack already exists", "", JOptionPane.ERROR_MESSAGE);
				return false;
			}
			return true;
		} catch (Exception e) {
			ErrorLogger.log(e);
			return false;
		}
	}

	/**
	 * Checks quietly against the ULWS stacks directory instead: the sanitized name must keep at
	 * least two characters, and no file of that name may exist there.
	 */
	public boolean canCreateStack (String name)
	{
		try {
			if (name == null) return false;
			String proj = NumberFormatter.sanitize(name,true);
			if (proj.length() < 2) return false;
			String path = this.ulwsStacksDir + "/" + proj;
			if (FileUtils.exists(path)) return false;
			return true;
		} catch (Exception e) {
			ErrorLogger.log(e);
			return false;
		}
	}
}
