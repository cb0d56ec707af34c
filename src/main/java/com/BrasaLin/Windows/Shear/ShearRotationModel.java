/*
 * Reads matching windows of traces from three SEG-Y files (P, H1, H2), prepares each one for
 * display, and combines the two horizontal components into one rotated trace set. updateDisplay
 * runs processGroup for P, H1 and H2 into display rows 0 to 2, then rotateTraces builds row 3 from
 * the processed H1 and H2 buffers, so those buffers must be filled first. writeRotatedFile reuses
 * the same buffers and rotation to stream both horizontal files, block by block, into a new SEG-Y
 * file. The angles, dictionary, sequence processor and output path are public state that the
 * caller sets before these calls.
 */
package com.BrasaLin.Windows.Shear;

import com.PecosCore.io.segy.PreStackDictionary;
import com.PecosCore.io.segy.SegyFile;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.EnsembleUtil;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.ensemble.processing.EnsembleSource;
import com.BrasaLin.Ensemble.Worker.Geometry.EnsembleWorker_ComputeAzimuthAndOffset;
import com.BrasaLin.Windows.Java2D.Ensemble.Java2D_VertStackedEnsembleDisplayWidget;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

import javax.swing.JProgressBar;

public class ShearRotationModel
{
	public class TraceBuffers
	{
		public DataSet rawTraces = new DataSet();
		public DataSet amplitudeAverage =  new DataSet();
		/**
		 * Holds the traces after azimuth and flow processing; the display, hodograms and rotation
		 * all read it.
		 */
		public DataSet processedTraces = new DataSet();
	}

	/**
	 * Output of rotateTraces, replaced on every call by a fresh duplicate of the H1 processed set,
	 * so a display must be handed the new reference each time.
	 */
	public DataSet rotatedEnsemble =  new DataSet();

	public TraceBuffers pGroup = new TraceBuffers();
	public TraceBuffers h1Group = new TraceBuffers();
	public TraceBuffers h2Group = new TraceBuffers();

	public SegyFile pFile = new SegyFile();
    public SegyFile h1File = new SegyFile();
	public SegyFile h2File = new SegyFile();

	public PreStackDictionary dictionary = new PreStackDictionary();

	public EnsembleSource sequenceProcessor;
	public EnsembleWorker_ComputeAzimuthAndOffset azimuthWorker = new EnsembleWorker_ComputeAzimuthAndOffset();

    public boolean filesValid = false;
	/**
	 * Orientations of the H1 and H2 geophones in radians; the 1.57 default is roughly π/2.
	 */
	public double angleH1 = 1.57;
	public double angleH2 = 0.0;

    /**
     * Scratch arrays reused across traces and calls; rotateTraces reallocates all three whenever
     * the H1 sample count differs from their length.
     */
    protected float[] h1Samples = new float[2];
	protected float[] h2Samples = new float[2];
	protected float[] rotatedSamples = new float[2];

	public String outputPath = "";


	public void writeRotatedFile(JProgressBar progress)
	{
		try
		{
			h1File.setDictionary(dictionary);
			h2File.setDictionary(dictionary);

			progress.setValue(0);

			int traceCount = h1File.getTraceCount();

			// Traces per block; with 45000 traces the blocks are 0–19999, 20000–39999 and
			// 40000–44999, and the last one holds 5000.
			int bufferTraces = 20000;
			int startTrace = 0;

			RandomAccessFile raf = new RandomAccessFile(outputPath, "rw");
			// Truncates an existing file so no bytes from a longer earlier output remain past the
			// new end.
			raf.setLength(0);

			// A SEG-Y file starts with a 3200-byte text header and a 400-byte binary header; both
			// are copied unchanged from H1.
			raf.write(h1File.getTextHeader(), 0, 3200);
			raf.write(h1File.getBinaryHeader(), 0, 400);

			// The bytes written out per block come from this buffer, which h1File is given as its
			// buffer; the loop below overwrites only each trace's sample region and leaves the
			// rest as it stands.
			ByteBuffer mappedTraces = ByteBuffer.allocate(100000 + bufferTraces * h1File.getTraceLength());
			h1File.setBuffer(mappedTraces);

			int sampleCount = h1File.getSampleCount();

			float[] samples = new float[sampleCount];
			byte[] sampleBytes = new byte[4 * sampleCount];

			while (startTrace < traceCount)
			{
				// read H1 and H2 traces
				int endTrace = startTrace + bufferTraces - 1;

				if (endTrace >= traceCount)
					endTrace = traceCount - 1;

				int traces = (endTrace - startTrace) + 1;

				long start = System.currentTimeMillis();

				// These are the buffers the display reads, so after an export they hold the last
				// block. Here the traces skip the azimuth worker and processing sequence that
				// processGroup applies.
				h1Group.processedTraces.clear(false);
				h1File.readTraces(h1Group.processedTraces, startTrace, traces, true, true);

				h2Group.processedTraces.clear(false);
				h2File.readTraces(h2Group.processedTraces, startTrace, traces, true, true);

				EnsembleUtil.prepare(h1Group.processedTraces);
				EnsembleUtil.prepare(h2Group.processedTraces);

				long readTime = System.currentTimeMillis() - start;
				long rotateTime = System.currentTimeMillis();

				// No display is passed, so this only refills rotatedEnsemble, one trace per trace
				// read.
				rotateTraces(null, 0);

				rotateTime = System.currentTimeMillis() - rotateTime;
				long copyTime = System.currentTimeMillis();

				for (int k = 0; k < traces; ++k)
				{
					// sample data follows the 240-byte trace header
					int byteStart = k * h1File.getTraceLength() + 240;

					rotatedEnsemble.getTrace(k).getSamples().copyTo(samples);
					com.PecosCore.util.SampleEncoder.encode(sampleBytes, samples, sampleCount);

					byte[] buffer = mappedTraces.array();

					for (int i = 0; i < 4 * sampleCount; ++i)
					{
						buffer[i + byteStart] = sampleBytes[i];
					}
				}

				copyTime = System.currentTimeMillis() - copyTime;

				long writeTime = System.currentTimeMillis();

				raf.write(mappedTraces.array(), 0, traces * h1File.getTraceLength());
				// Advancing by the full block size ends the loop after a short last block; the
				// printed count can then exceed the total, e.g. 60000 for 45000 traces.
				startTrace += bufferTraces;

				String note = String.format("%d,   read=%d  compute=%d  convert=%d", startTrace, (int)readTime, (int)rotateTime, (int)copyTime);
				System.out.println(note);
			}

			raf.close();

			progress.setValue(0);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

	}


	public void rotateTraces(Java2D_VertStackedEnsembleDisplayWidget stackedDisplay, int widgetIndex)
	{
		try
		{
			DataSet h1 = h1Group.processedTraces;
			DataSet h2 = h2Group.processedTraces;

			rotatedEnsemble = h1.duplicate();

			// azimuth header indices
			int h1Calc = h1.getHeaderMap().indexOf("Trace", "Azimuth");
			int h2Calc = h2.getHeaderMap().indexOf("Trace", "Azimuth");
			int rotatedCalc = rotatedEnsemble.getHeaderMap().indexOf("Trace", "Azimuth");

			float theta1CosCorrect = (float)Math.cos(angleH1);
			float theta1SinCorrect = (float)Math.sin(angleH1);

			float theta2CosCorrect = (float)Math.cos(angleH2);
			float theta2SinCorrect = (float)Math.sin(angleH2);

			for (int k = 0; k < h1.getTraceCount(); ++k)
			{
				Trace h1Trace = h1.getTrace(k);
				Trace h2Trace = h2.getTrace(k);

				Trace rotatedTrace = rotatedEnsemble.getTrace(k);

				double theta = h1Trace.getHeader().getDouble(h1Calc);
				h2Trace.getHeader().getDouble(h2Calc);
				rotatedTrace.getHeader().getDouble(rotatedCalc);

				// The projection direction is the H1 trace's azimuth header plus π.
				theta = theta + Math.PI;
				float cosT = (float)Math.cos(theta);
				float sinT = (float)Math.sin(theta);

				if (h1Samples.length != h1Trace.getSamples().size())
				{
					h1Samples = new float[h1Trace.getSamples().size()];
					h2Samples = new float[h1Trace.getSamples().size()];
					rotatedSamples = new float[h1Trace.getSamples().size()];
				}

				h1Trace.getSamples().copyTo(h1Samples);
				h2Trace.getSamples().copyTo(h2Samples);

				// H2 is read with H1's sample count, so traces pair by index and are expected to
				// have equal lengths.
				for (int j = 0; j < h1Samples.length; ++j)
				{
					float s1 = 1000f * h1Samples[j];
					float s2 = 1000f * h2Samples[j];

					// The inner sums project H1 and H2 onto the axes at angle 0 and π/2, and the
					// result is that vector's component along theta, scaled by 1000. With H1 at
					// π/2, H2 at 0 and an azimuth of 0, theta is π and the sample becomes about
					// −1000·h2.
					rotatedSamples[j] = (s1 * theta1CosCorrect + s2 * theta2CosCorrect) * cosT +
							(s1 * theta1SinCorrect + s2 * theta2SinCorrect) * sinT;
				}

				rotatedTrace.getSamples().setValues(rotatedSamples, rotatedSamples.length);
			}

			if(stackedDisplay != null)
				stackedDisplay.setData(widgetIndex, rotatedEnsemble);

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public void updateDisplay(Java2D_VertStackedEnsembleDisplayWidget stackedDisplay, int firstTrace, int traceCount)
	{
		try
		{
			processGroup(stackedDisplay, firstTrace, traceCount, 0, pGroup, pFile);
			processGroup(stackedDisplay, firstTrace, traceCount, 1, h1Group, h1File);
			processGroup(stackedDisplay, firstTrace, traceCount, 2, h2Group, h2File);

			rotateTraces(stackedDisplay, 3);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public void processGroup(Java2D_VertStackedEnsembleDisplayWidget stackedDisplay, int firstTrace, int traceCount, int widgetIndex,
							 TraceBuffers group, SegyFile segyFile)
	{
		try
		{
			segyFile.setDictionary(dictionary);

			group.rawTraces.clear(false);
			segyFile.readTraces(group.rawTraces, firstTrace, traceCount, true, true);

			group.processedTraces.clear(true);

			// Added to rawTraces before the copy, so the processed set also carries the AVGAMP and
			// MAXAMP header values.
			EnsembleUtil.addAverageAmplitude(group.rawTraces, "AVGAMP");
			EnsembleUtil.addMaxAmplitude(group.rawTraces, "MAXAMP");

			group.rawTraces.copyTo(group.processedTraces);

			azimuthWorker.process(group.processedTraces);

			// The sequence returns a set that replaces processedTraces; the display and
			// rotateTraces see this returned set. sequenceProcessor must be assigned before this
			// runs.
			group.processedTraces = sequenceProcessor.process(group.processedTraces);
			stackedDisplay.setData(widgetIndex, group.processedTraces);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
