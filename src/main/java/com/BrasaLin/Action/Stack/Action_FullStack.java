/*
 * Builds a zero-offset stack and a matching velocity volume as two SEG-Y files from the project's
 * traces. run2 reads the pick session in blocks of 10000 rows and passes each block through the
 * ensemble workers. It then adds every processed trace, resampled to 600 samples at 4 ms, into a
 * per-(inline, crossline) StackBin and tracks the inline and crossline bounds. After all blocks,
 * it writes one trace per bin over the whole bounding box: the summed samples go to the stack file
 * and the interpolated velocity function goes to the velocity file, both with identical headers.
 */
package com.BrasaLin.Action.Stack;

import com.PecosCore.Data.ParamFile;
import com.PecosCore.Data.picks.session.PickDataSession;
import com.PecosCore.Data.interpolation.Interpolator;
import com.PecosCore.Windows.Shared.ProgressListener;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.ensemble.processing.EnsembleSource;
import com.PecosCore.collections.SpatialGrid;
import com.PecosCore.grid.Grid;
import com.PecosCore.io.segy.header.BinaryHeaderField;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.FileUtils;
import com.PecosCore.util.SampleEncoder;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Ensemble.Worker.Amplitude.EnsembleWorker_AGC;
import com.BrasaLin.Ensemble.Worker.Amplitude.EnsembleWorker_RMS;
import com.BrasaLin.Ensemble.Worker.Moveout.EnsembleWorker_ApplyNMO;
import com.BrasaLin.grid2.Grid3D;
import com.BrasaLin.grid3.VelocityField;
import com.BrasaLin.grid3.VelocityVersions;
import com.BrasaLin.survey.RefractionProject;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Action_FullStack extends ActionBase
{
	/**
	 * Running sum for one (inline, crossline) bin; sums has one entry per output sample and fold
	 * counts the traces added.
	 */
	protected class StackBin
	{
		/**
		 * Holds raw sums; nothing divides them by fold before they are written, so the fold
		 * travels in the trace header instead.
		 */
		public float[] sums;
		public int fold=0;
		
		public StackBin(int sampleCount)
		{
			sums=new float[sampleCount];
		}
	}
	
	/**
	 * Processing chain run on each block in run2; the constructor fills it with the AGC, RMS and
	 * apply-NMO workers.
	 */
	public EnsembleSource ensemble;
	public String volumeName;
	public String stackLabel;
	public int stackStep=1;
	
	public float defaultSampleInterval=4.0f;
	public float timeStart = 0;
	public float timeEnd = 1000;
	
	public double surfaceVelocity = 33;
	public double midVelocity = 1200;
	public double deepVelocity = 7000;
	public int iterationCount = 5;
	public String outputPath;
	
	
	public ParamFile params = new ParamFile();
	public String outputSuffix;
	
	
	/**
	 * Errors during setup are logged rather than thrown, so a failed worker leaves the action
	 * constructed with a partial chain.
	 */
	public Action_FullStack()
	{
		try
		{
			finished=true;
        	errorText="Create  stack";
    		needsTraceTable=false;
    		bufferSize=1024;
    		
    		ensemble=new EnsembleSource(EnsembleSource.RunMode.Interactive);
    		ensemble.addWorker(new EnsembleWorker_AGC());
    		ensemble.addWorker(new EnsembleWorker_RMS());
    		ensemble.addWorker(new EnsembleWorker_ApplyNMO());


		}
		catch (Exception ie)
		{
			ErrorLogger.log(ie);
		}
	}
	
	/**
	 * Sets outputPath to the project path, then VolumeStacks, then volumeName, creating the folders. If that fails, the
	 * error is logged and outputPath keeps its old value.
	 */
	public void resolveOutputPath()
	{
		try
		{
			String path=RefractionProject.getInstance().getProjectPath();
			path=FileUtils.getSubdirectory(path, "VolumeStacks");
			
			outputPath=FileUtils.getSubdirectory(path, this.volumeName);
		}
		catch(Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}


	/**
	 * Returns false if aborted or if any step throws, including a missing velocity model or an
	 * unwritable output folder; true only after both files are closed.
	 */
	@Override
	public boolean run2(ProgressListener progress)
	{
		
		try
		{			
			// inputs
			RefractionProject project=RefractionProject.getInstance();
			PickDataSession session=project.getPickStore().getSession();
			session.getRowCount();
			
			VelocityVersions versions = RefractionProject.getInstance().getVelocityVersions();
			// Uses the first model returned by listNames; an empty list throws and ends the run
			// with false.
			VelocityField velocities = versions.getModel(versions.listNames().get(0));
			
			Grid g = project.getGrid();
			Grid3D dims = project.newGrid3D();
			
			int inlineMax, crosslineMax;
			int inlineMin, crosslineMin;
			
			inlineMin = Integer.MAX_VALUE;
			crosslineMin = Integer.MAX_VALUE;
			
			inlineMax = Integer.MIN_VALUE;
			crosslineMax = Integer.MIN_VALUE;
			
			
			double du, dv;
			
			long s=0;
			int blockSize=10000;
			Interpolator  interpolator;
			
			du=dims.getInlineBinSize();
			dv=dims.getCrosslineBinSize();
			
			double sampleRate=4;
			int sampleCount=600;
			
			// The output grid is fixed at 4 ms and 600 samples, so every trace covers 0 to 2396 ms
			// whatever defaultSampleInterval, timeStart or timeEnd hold.
			velocities.configure(0, (float) sampleRate, sampleCount);
			
			float samplesIn[]=new float[sampleCount];
			
			// accumulate stack, binned by (inline, crossline)
			
			SpatialGrid stackBins = new SpatialGrid();
			
			
			DataSet ds=new DataSet();

			interpolator = new Interpolator();

			
			// s steps by blockSize even if the last block is short; with 25000 rows the reads
			// start at 0, 10000 and 20000 and the loop ends at 30000.
			while (!aborted && s<session.getRowCount())
			{
				progress.setProgress(100.0*s/session.getRowCount()); 
				
				// load and process
				ds.reset(false);
				System.gc();
				System.gc();
				
				project.readTraces(ds, s, blockSize, true);
				
				// Binning uses the returned data set, so headers and samples come from the
				// processed traces, not from ds.
				DataSet processed=ensemble.process(ds);
				
				
				// Column indexes are looked up per block because each processed data set carries
				// its own header.
				int iuAttribute=processed.getHeader().getColumnIndex("Trace", "Inline");
				int ivAttribute=processed.getHeader().getColumnIndex("Trace", "Crossline");
				
				for (int i=0;i<processed.getTraceCount();i++)
				{
					Trace t=processed.getTrace(i);
					
					
					int tiu = t.getHeader().getInt(iuAttribute);
					int tiv = t.getHeader().getInt(ivAttribute);
					
					// track max
					crosslineMax=Math.max(crosslineMax, tiv);
					inlineMax=Math.max(inlineMax, tiu);
					
					// track min
					crosslineMin=Math.min(crosslineMin, tiv);
					inlineMin=Math.min(inlineMin, tiu);
					
					// add to stack					
					
					if (!stackBins.contains(tiu, tiv))
					{
						// A bin is created only when a trace first lands in it, so bins with no
						// traces never exist in stackBins.
						stackBins.put(new StackBin(sampleCount), tiu, tiv);
					}
					
					StackBin sb = (StackBin) stackBins.get(tiu, tiv);
					
					// interpolate
					interpolator.setTrace(t);
					// Resampling onto the fixed 4 ms grid lets traces with any original interval
					// be summed sample for sample.
					interpolator.resample(samplesIn, 0, (float)sampleRate);
					
					// stack at zero offset
					for (int j=0;j<sampleCount;j++)
					{
						sb.sums[j]+=samplesIn[j];
					}
					
					sb.fold++;
					
				}
			
				s+=blockSize;
				
			}
			
			// An abort stops before any output file is opened, leaving earlier files untouched.
			if (aborted)
			{
				return false;
			}
			
			
			
			String projName = project.getProjectName();
			
			String testFileName = "";
			
			resolveOutputPath();
			
			testFileName=FileUtils.combine(outputPath, "stack_" + projName + ".sgy");
			RandomAccessFile stack = new RandomAccessFile(testFileName,"rw");
			// Truncating matters because the file is opened in rw mode; without it a shorter
			// rewrite would keep stale bytes from a longer earlier file.
			stack.setLength(0);
			
			testFileName=FileUtils.combine(outputPath, "vel_" + projName + ".sgy");
			RandomAccessFile vel = new RandomAccessFile(testFileName,"rw");
			vel.setLength(0);
			
			
			ByteOrder o = ByteOrder.BIG_ENDIAN;
			
			// write the stack + vel model
			
			byte[] label= new byte[3200];
			
			// text header, blank filled, 80 characters per line
			for (int i=0;i<label.length;i++)
			{
				// Spaces fill the 3200-byte block as 40 lines of 80 characters; each label below
				// goes at the start of its own line, at offset 80 times the line index.
				label[i] = ' ';
			}
			
			String header = "Created by Sample Seismic Tools - Example Company";
			for (int i=0;i<header.getBytes().length;i++)
			{
				label[i] = header.getBytes()[i];
			}
			
			// The numbers in these labels are one-based byte positions in the trace header; Fold
			// at 101 matches putInt(100, binFold) below.
			String fold = "Fold                101        4I";
			for (int i=0;i<fold.getBytes().length;i++)
			{
				label[80+i] = fold.getBytes()[i];
			}
			
			String cdpX = "CdpX                105        4I";
			for (int i=0;i<cdpX.getBytes().length;i++)
			{
				label[160+i] = cdpX.getBytes()[i];
			}
			
			String cdpY = "CdpY                109        4I";
			for (int i=0;i<cdpY.getBytes().length;i++)
			{
				label[240+i] = cdpY.getBytes()[i];
			}
			
			String iuTag = "Inline              113        4I";
			for (int i=0;i<iuTag.getBytes().length;i++)
			{
				label[320+i] = iuTag.getBytes()[i];
			}
			
			String ivTag = "Crossline           117        4I";
			for (int i=0;i<ivTag.getBytes().length;i++)
			{
				label[400+i] = ivTag.getBytes()[i];
			}
			
			String iuMin = "Min Inline          121        4I";
			for (int i=0;i<iuMin.getBytes().length;i++)
			{
				label[480+i] = iuMin.getBytes()[i];
			}
			
			String ivMin = "Min Crossline       125        4I";
			for (int i=0;i<ivMin.getBytes().length;i++)
			{
				label[560+i] = ivMin.getBytes()[i];
			}
			
			String iuMax = "Max Inline          129        4I";
			for (int i=0;i<iuMax.getBytes().length;i++)
			{
				label[640+i] = iuMax.getBytes()[i];
			}
			
			String ivMax = "Max Crossline       133        4I";
			for (int i=0;i<ivMax.getBytes().length;i++)
			{
				label[720+i] = ivMax.getBytes()[i];
			}
			
			// Bin sizes are stored as integers scaled by 100, so 12.5 is written as 1250.
			String iuBin = "Bin size inline     137        4I  TIMES 100";
			for (int i=0;i<iuBin.getBytes().length;i++)
			{
				label[800+i] = iuBin.getBytes()[i];
			}
			
			String ivBin = "Bin size crossline  141        4I  TIMES 100";
			for (int i=0;i<ivBin.getBytes().length;i++)
			{
				label[880+i] = ivBin.getBytes()[i];
			}
				
			// EBCDIC text header
			String textHeader = new String(label);
			// Cp1047 is a single-byte EBCDIC code page, so the 3200 characters stay 3200 bytes.
			label = textHeader.getBytes("Cp1047");
			
			stack.write(label, 0, label.length);
			vel.write(label, 0, label.length);
			
			// write the binary header
			ByteBuffer headerBlock = ByteBuffer.allocate(400);
			
			// ByteBuffer.allocate zero-fills, so every binary-header field not set here is written
			// as zero.
			headerBlock.order(o);
			headerBlock.putInt(BinaryHeaderField.JobID.ByteOffset, 1000);
			headerBlock.putInt(BinaryHeaderField.LineNumber.ByteOffset, 1000);
			headerBlock.putInt(BinaryHeaderField.ReelNumber.ByteOffset, 1000);
			headerBlock.putShort(BinaryHeaderField.EnsembleTraceCount.ByteOffset, (short) 0);
			headerBlock.putShort(BinaryHeaderField.TracesPerEnsembleExpected.ByteOffset, (short) 0);	
			headerBlock.putShort(BinaryHeaderField.EnsembleTraceCountAuxiliary.ByteOffset, (short) 0);
			
			
			// The interval is in microseconds: 4 ms gives (int)(0.5 + 4000) = 4000.
			headerBlock.putShort(BinaryHeaderField.SampleIntervalMicro.ByteOffset, (short)(int)(0.5+(sampleRate*1000)));
			headerBlock.putShort(BinaryHeaderField.SampleIntervalMicroOriginal.ByteOffset, (short)(int)(0.5+(sampleRate*1000)));
			
			
			headerBlock.putShort(BinaryHeaderField.SamplesPerTrace.ByteOffset, (short)sampleCount);
			headerBlock.putShort(BinaryHeaderField.SamplesPerTraceOriginal.ByteOffset, (short)sampleCount);
			// Format code 1 declares 4-byte samples, matching bo, which holds 4 bytes per sample.
			headerBlock.putShort(BinaryHeaderField.FormatCode.ByteOffset, (short) 1);
			headerBlock.putShort(BinaryHeaderField.Units.ByteOffset, (short) 1);
			
			// Both files share the same 3600-byte file header, so trace n starts at 3600 + n*(240
			// + 2400) in each.
			stack.write(headerBlock.array(), 0, 400);
			vel.write(headerBlock.array(), 0, 400);
			
			// One header buffer is reused for every trace; each trace sets the same offsets, so no
			// values carry over from the previous trace.
			ByteBuffer segyTraceHeader = ByteBuffer.allocate(240);
			segyTraceHeader.order(o);
			
			// loop on iu, iv
			
			byte[] bo = new byte[4*sampleCount];
			
			float samples[]=new float[sampleCount];
			
			
			
			int ivCenter = (crosslineMin + crosslineMax)/2;
			int iuCenter = (inlineMin + inlineMax)/2;
			
			// Every position in the bounding box gets a trace, including empty bins, which are
			// written with zero samples and fold 0.
			for (int uiu=inlineMin;uiu<=inlineMax;uiu++)
			{
				for (int uiv=crosslineMin;uiv <=crosslineMax;uiv++)
				{
					
					// The result must hold at least sampleCount values, since all of them are
					// encoded into the velocity trace.
					float[] velModel = velocities.interpolate(g.getX(uiu, uiv), g.getY(uiu, uiv));
					
					
					
					int uix, uiy;
					
					// Distance from the minimum bin, rounded. Three bins past inlineMin at du = 25
					// gives 75.
					uix = (int)(0.5+ (uiu-inlineMin)*du);
					uiy = (int)(0.5+(uiv-crosslineMin)*dv);
					
					int binFold = 0;
					
					for (int j=0;j<sampleCount;j++)
					{
						samples[j]=0;
					}
						
						// fold
						if (stackBins.contains(uiu, uiv))
						{
							// Copying into samples keeps the zeroed buffer for bins that were
							// never filled.
							StackBin bin = (StackBin) stackBins.get(uiu, uiv);
							binFold = bin.fold;
							for (int j=0;j<sampleCount;j++)
							{
								samples[j]=bin.sums[j];
							}
						}
						
						if (uiu == iuCenter && uiv==ivCenter)
						{
							for (int j=0;j<sampleCount;j++)
							{
								System.out.println("vel " + velModel[j]);
							}
						}
							
						// byte offsets follow the text header layout (zero based)
						segyTraceHeader.putShort(28,(short) 1);
						// Offsets 100 to 140 are the zero-based forms of the positions 101 to 141
						// in the text header.
						segyTraceHeader.putInt(100,binFold);
						segyTraceHeader.putInt(104,uix);
						segyTraceHeader.putInt(108,uiy);
						
						segyTraceHeader.putInt(112,uiu);
						segyTraceHeader.putInt(116,uiv);
						
						segyTraceHeader.putInt(120,inlineMin);
						segyTraceHeader.putInt(124,crosslineMin);
						segyTraceHeader.putInt(128,inlineMax);
						segyTraceHeader.putInt(132,crosslineMax);
						
						// These use the grid's bin sizes, while uix and uiy use the Grid3D sizes
						// du and dv.
						segyTraceHeader.putInt(136,(int)(0.5+100*g.getInlineBinSize()));
						segyTraceHeader.putInt(140,(int)(0.5+100*g.getCrosslineBinSize()));
						

						stack.write(segyTraceHeader.array(), 0, 240);
						vel.write(segyTraceHeader.array(), 0, 240);
						
						// bo is reused, so each encoded trace must be written before the next
						// encode overwrites it.
						SampleEncoder.encode(bo, samples, sampleCount);
						stack.write(bo);
						
						SampleEncoder.encode(bo, velModel, sampleCount);
						vel.write(bo);
				}
				
			}
			
			
			stack.close();
			vel.close();
						
			return true;
		}
		
		catch(Exception ex)
		{
			ErrorLogger.log(ex);
			return false;
		}
	}

}
