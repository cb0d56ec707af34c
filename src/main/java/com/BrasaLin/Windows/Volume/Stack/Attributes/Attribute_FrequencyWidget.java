/*
 * Builds a Swing panel that sets window, taper and frequency-range options and, on the create
 * button, fits a straight line to the amplitude spectrum around every sample of every trace in the
 * survey. Text edits and the taper checkbox go to listener methods. These round the fields to
 * whole samples and store the results in windowLength and taperLength, which both trace loops then
 * read. createAttributes first runs previewSpectra, then reads traces in TraceID batches, runs the
 * sliding transform per sample, adds least-squares sums over neighbouring samples and solves slope
 * and intercept per sample. Exceptions are passed to ErrorLogger rather than thrown.
 */
package com.BrasaLin.Windows.Volume.Stack.Attributes;

import com.PecosCore.Data.TraceData;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.EnsembleUtil;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.ensemble.processing.EnsembleSource;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.spectral.AmplitudeSpectrum;
import com.PecosCore.spectral.SlidingFourierTransform;
import com.PecosCore.util.LayoutHelper;
import com.PecosCore.util.NumberParser;
import com.BrasaLin.project2.Survey;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class Attribute_FrequencyWidget extends LinearLayoutWidget implements ActionListener,
																			 DocumentListener {
	protected Survey volume;
	protected EnsembleSource sequence;

	protected JCheckBox  applySequenceBox = new JCheckBox("Apply processing sequence");
	protected JCheckBox  applyTaperBox    = new JCheckBox("Apply taper zone");
	protected JTextField taperField       = new JTextField("12");
	protected JTextField windowField      = new JTextField("64");
	protected JLabel     windowLabel      = new JLabel("128", SwingConstants.CENTER);
	protected JLabel     taperLabel       = new JLabel("128", SwingConstants.CENTER);
	/**
	 * Window length in ms after rounding to whole samples, or -9999 when the text is not a number;
	 * only updateWindowLength sets it.
	 */
	protected float      windowLength;
	/**
	 * Taper length in ms after rounding to whole samples, or -9999 when the taper box is unchecked
	 * or the text is not a number.
	 */
	protected float      taperLength;

	protected JTextField nameField           = new JTextField("EA1");
	protected JTextField startFrequencyField = new JTextField("40");
	protected JTextField endFrequencyField   = new JTextField("80");
	protected JLabel     pathLabel           = new JLabel("", SwingConstants.CENTER);

	protected JButton      createButton;
	protected JLabel       statusLabel;
	protected JProgressBar progressBar = new JProgressBar();

	protected SlidingFourierTransform transform     = new SlidingFourierTransform();
	/**
	 * Passed to the transform; createAttributes also divides the sample interval by it to get the
	 * time step of the padded series.
	 */
	protected int                     paddingFactor = 4;

	/**
	 * The constructor replaces this default with the survey's interval before any length is
	 * derived from it.
	 */
	protected float sampleInterval = 4.0f;

	public Attribute_FrequencyWidget(Survey volume, EnsembleSource sequence) {
		super(LinearLayoutWidget.Orientation.Vertical, 0, null);

		try {
			this.volume         = volume;
			// Must be read before the update calls at the end of the constructor, which divide by
			// it.
			this.sampleInterval = volume.getSampleInterval();
			this.sequence       = sequence;

			addComponent(applySequenceBox, 0);

			{
				GridLayoutWidget grid = addGrid(0, "Window and taper lengths", 0);

				int row = 0;
				{
					grid.addRow(row++, new JLabel("Window (ms)"), windowField);
					grid.addRow(row++, new JLabel("Taper (ms)"), taperField);
					grid.addRow(row++, new JLabel(" "), applyTaperBox);

					grid.addCell(windowLabel, row++, 0, 1.0d, 1.0d, 1, 2);
					grid.addCell(taperLabel, row++, 0, 1.0d, 1.0d, 1, 2);
				}
				// Edits in either length field recompute both lengths through the DocumentListener
				// methods.
				taperField.getDocument().addDocumentListener(this);
				windowField.getDocument().addDocumentListener(this);
				applyTaperBox.addActionListener(this);
			}

			{
				GridLayoutWidget grid = addGrid(0, "Energy Absorption options", 0);

				int row = 0;
				{
					grid.addRow(row++, new JLabel("Name"), nameField);
					grid.addRow(row++, new JLabel("Start frequency"), startFrequencyField);
					grid.addRow(row++, new JLabel("End frequency"), endFrequencyField);

					grid.addCell(pathLabel, row++, 0, 1.0d, 1.0d, 1, 2);
				}
				nameField.getDocument().addDocumentListener(this);
			}

			addSpacing(20);
			{
				LinearLayoutWidget grid = addVerticalPanel(0, "Create attributes", 0);

				createButton = grid.addButton("Create attributes", this, 0);
				statusLabel  = grid.addLabel(" ", 0, 0);
				grid.addComponent(progressBar, 0);
			}

			addSpacing(10);

			LayoutHelper.applyLayout(this, -2, null, true);

			paddingFactor = 4;
			transform.setPaddingFactor(paddingFactor);

			// Replaces the placeholder label texts with values derived from the default field
			// contents.
			updatePath();
			updateWindowLength();
			updateTaperLength();
		} catch(Exception e) {
			ErrorLogger.log(e);
		}
	}

	protected void onDataUpdated(DataSet dataSet) {
	}

	/**
	 * Walks the traces the same way createAttributes does, computing and windowing one amplitude
	 * spectrum per trace, and returns early after the trace with pass 1000. Every return gives
	 * true, including after a logged exception, so createAttributes always goes on.
	 */
	public boolean previewSpectra() {
		try {
			AmplitudeSpectrum amplitudeSpectrum = new AmplitudeSpectrum();

			progressBar.setMinimum(0);
			progressBar.setMaximum(volume.getTraceCount());
			progressBar.setValue(0);
			// Forces the bar to repaint at once, because the loop holds the calling thread until
			// it ends.
			progressBar.paintImmediately(0,
										 0,
										 1000,
										 40);

			int     batchSize = 10;
			DataSet sampleSet = new DataSet();
			float[] sample    = new float[volume.getSampleCount()];

			boolean allTracesProcessed = false;
			long    traceIndexNeeded   = 0;
			long    processedTraces    = 0;
			long    pass               = 0;
			while(!allTracesProcessed) {
				// Requests the half-open TraceID range [traceIndexNeeded, traceIndexNeeded + 10);
				// the first call asks for IDs 0 to 9.
				String where = String.format(" WHERE TraceID >= %d AND TraceID < %d", traceIndexNeeded, traceIndexNeeded + batchSize);
				volume.fillTracesWhere(sampleSet, where);

				int indexIndexInFile = sampleSet.rowInfo().indexOf("Trace", "IndexInFile");
				for(int i = 0; i < sampleSet.count(); i++) {
					Trace      trace             = sampleSet.trace(i);
					long       qcIndexInFile     = pass;
					long       indexIndexInFile2 = trace.header().getLong(indexIndexInFile);
					// Each trace's IndexInFile must equal the running trace count. A mismatch
					// throws, the catch logs it, and the walk ends.
					if(indexIndexInFile2 != qcIndexInFile)
						throw new Exception("trace.header().getLong(indexIndexInFile) != qcIndexInFile");

					TraceData data = trace.data();
					data.getSamples(sample);
					amplitudeSpectrum.setTrace(sample,
											   data.getStartTime(),
											   data.getSampleInterval());

					amplitudeSpectrum.compute();

					amplitudeSpectrum.applyWindow(windowLength,
												  taperLength,
												  applyTaperBox.isSelected());

					if(pass == 1000)
						return true;

					++pass;
				}

				// The next window starts one past the largest TraceID just read, so after IDs 0 to
				// 9 it asks for 10 to 19.
				traceIndexNeeded = EnsembleUtil.maxLong(sampleSet,
														"Trace",
														"TraceID");

				processedTraces += sampleSet.count();
				progressBar.setValue((int)processedTraces);
				progressBar.paintImmediately(0,
											 0,
											 1000,
											 40);

				// An empty batch ends the loop.
				allTracesProcessed = sampleSet.count() < 1;

				if(!allTracesProcessed)
					++traceIndexNeeded;
			}

			progressBar.setValue(0);

			return true;
		} catch(Exception e) {
			ErrorLogger.log(e);
		}

		return true;
	}

	//////////////////////////////////    Attribute calculation
	public void createAttributes() {
		try {
			if(!previewSpectra())
				return;

			paddingFactor = 4;
			transform.setPaddingFactor(paddingFactor);

			// Window and taper go to the transform as rounded sample counts; with a 4 ms interval,
			// 64 ms gives 16 samples and 12 ms gives 3.
			transform.setWindow((int)(0.5f + windowLength / sampleInterval),
								(int)(0.5f + taperLength / sampleInterval),
								applyTaperBox.isSelected());
			// Time step of the padded series in ms; a 4 ms interval with padding 4 gives 1 ms.
			float dt = sampleInterval / (float)paddingFactor;

			int sampleCount = volume.getSampleCount();

			float[] sample            = new float[sampleCount];
			float[] slopeSpectrum     = new float[sampleCount];
			float[] interceptSpectrum = new float[sampleCount];

			// Least squares fit sums
			float[] sumFrequencies                  = new float[sampleCount];
			float[] sumAmplitudes                   = new float[sampleCount];
			float[] sumFrequenciesTimesAmplitudes   = new float[sampleCount];
			float[] sumFrequenciesTimesFrequencies  = new float[sampleCount];
			int[]   sumSampleCounts                 = new int[sampleCount];
			double  epsilon                         = 1.000000013351432E-10d;

			boolean frequenciesFromPrompt = true;

			// Calculate frequency range of interest
			double startFrequency = NumberParser.parseDouble(startFrequencyField,
															  30.0d,
															  5.0d,
															  80.0d);

			double endFrequency = NumberParser.parseDouble(endFrequencyField,
															70.0d,
															startFrequency + 1.0d,
															120.0d);

			// Bin spacing in Hz is the inverse of the padded duration in seconds. For example, a
			// 1024-point buffer at 1 ms gives about 0.977 Hz, so 40 Hz rounds to bin 41.
			double deltaHz          = 1.0d / (1.0d / 1000.0d * (double)dt * (double)transform.getTransformBuffer().length);
			int    startFrequencyIn = (int)(0.5d + startFrequency / deltaHz);
			int    endFrequencyIn   = (int)(0.5d + endFrequency / deltaHz);

			int fMin = Math.max(1, startFrequencyIn); // start one above DC
			int fMax = Math.min(endFrequencyIn, transform.getTransformBuffer().length / 2 - 1); // stop at the Nyquist

			// Calculate the spectrum for each trace
			progressBar.setMinimum(0);
			progressBar.setMaximum(volume.getTraceCount());
			progressBar.setValue(0);
			progressBar.paintImmediately(0,
										 0,
										 1000,
										 40);

			int     batchSize = 10;
			DataSet sampleSet = new DataSet();

			boolean allTracesProcessed = false;
			long    traceIndexNeeded   = 0;
			long    processedTraces    = 0;
			long    pass               = 0;
			while(!allTracesProcessed) {
				String where = String.format(" WHERE TraceID >= %d AND TraceID < %d", traceIndexNeeded, traceIndexNeeded + batchSize);

				volume.fillTracesWhere(sampleSet, where);

				int indexIndexInFile = sampleSet.rowInfo().indexOf("Trace", "IndexInFile");
				// Each trace is fitted on its own: the sums are reset before its samples are
				// added.
				for(int i = 0; i < sampleSet.count(); i++) {
					// Zero all sum values
					for(int z = 0; z < sumAmplitudes.length; z++) {
						sumSampleCounts[z]                = 0;
						sumFrequencies[z]                 = 0.0f;
						sumAmplitudes[z]                  = 0.0f;
						sumFrequenciesTimesAmplitudes[z]  = 0.0f;
						sumFrequenciesTimesFrequencies[z] = 0.0f;
					}

					Trace trace             = sampleSet.trace(i);
					long  qcIndexInFile     = pass;
					long  indexIndexInFile2 = trace.header().getLong(indexIndexInFile);
					if(indexIndexInFile2 != qcIndexInFile)
						throw new Exception("trace.header().getLong(indexIndexInFile) != qcIndexInFile");

					trace.data().copyTo(sample);

					transform.setTrace(sample);

					for(int s = 0; s < sample.length; s++) {
						// Define the spatial filter width based on being 'near' the beginning or the ending of a trace
						int windowRadius = 1; // Default of +/- a sample is the spatial window

						// Every branch sets a radius of 1, so each sample's spectrum feeds itself
						// and its two neighbours.
						if(s < 10)
							windowRadius = 1;
						else if(s >= sample.length - 10)
							windowRadius = 1;

						// Index in the padded series; with the default padding, sample s maps to s
						// * 4.
						int fIn = s * paddingFactor;
						if(s == sample.length / 2)
							fIn += 0;
						// A sample whose computeAt result is not above epsilon adds nothing,
						// neither to itself nor to its neighbours.
						if(!(transform.computeAt(fIn,
												 true) > epsilon))
							continue;

						// Amplitudes from the latest computeAt call, indexed by frequency bin.
						float[] amplitudes = transform.getAmplitudes();
						for(int j = fMin; j <= fMax; j++) {
							double frequency = (double)j * deltaHz;
							// Each bin from fMin to fMax adds one point (frequency, amplitude) to
							// the sums of samples s-1, s and s+1. At the first and last sample the
							// neighbour outside the trace is skipped.
							for(int spatialWindow = s - windowRadius; spatialWindow <= s + windowRadius; spatialWindow++) {
								if(spatialWindow < 0 || spatialWindow >= sample.length)
									continue;

								++sumSampleCounts[spatialWindow];
								sumFrequencies[spatialWindow] += frequency;
								sumAmplitudes[spatialWindow] += amplitudes[j];
								sumFrequenciesTimesAmplitudes[spatialWindow] += frequency * (double)amplitudes[j];
								sumFrequenciesTimesFrequencies[spatialWindow] += frequency * frequency;
							} // next spatialWindow
						} // next j
					} // next s

					for(int j = 0; j < sample.length; j++) {
						// Normal-equation terms for the line amplitude = slope * frequency +
						// intercept: M1 = nΣf² − (Σf)² and M2 = nΣfa − ΣfΣa, with n the point
						// count.
						double M1 = sumSampleCounts[j] * sumFrequenciesTimesFrequencies[j] - sumFrequencies[j] * sumFrequencies[j];
						double M2 = sumSampleCounts[j] * sumFrequenciesTimesAmplitudes[j] - sumFrequencies[j] * sumAmplitudes[j];

						slopeSpectrum[j]     = 0.0f;
						interceptSpectrum[j] = 0.0f;
						// In exact arithmetic M1 is zero when no point reached this sample or all
						// its frequencies are equal. Slope and intercept then stay 0, and the
						// division by the count is skipped.
						if(Math.abs(M1) > epsilon) {
							double slope     = M2 / M1;
							// The intercept is the mean amplitude minus slope times the mean
							// frequency.
							double intercept = ((double)sumAmplitudes[j] - slope * (double)sumFrequencies[j]) / (double)sumSampleCounts[j];

							slopeSpectrum[j]     = (float)slope;
							interceptSpectrum[j] = (float)intercept;
						}

						// For the trace with pass 100, writes sample index, input value, slope,
						// intercept and their product to standard output.
						if(pass == 100)
							System.out.println(String.format("%d  %f  %f  %f  %f", j, sample[j], slopeSpectrum[j], interceptSpectrum[j], slopeSpectrum[j] * interceptSpectrum[j]));
					} // next j

					++pass;
				}

				traceIndexNeeded = EnsembleUtil.maxLong(sampleSet,
														"Trace",
														"TraceID");

				// The bar counts traces read, across all batches.
				processedTraces += sampleSet.count();
				progressBar.setValue((int)processedTraces);
				progressBar.paintImmediately(0,
											 0,
											 1000,
											 40);

				allTracesProcessed = sampleSet.count() < 1;

				if(!allTracesProcessed)
					++traceIndexNeeded;
			}

			progressBar.setValue(0);
		} catch(Exception e) {
			ErrorLogger.log(e);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			// The create button runs the whole computation on the calling thread before returning;
			// apart from it, only the taper checkbox has an effect.
			if(e.getSource() == createButton) {
				createAttributes();

				return;
			} else if(e.getSource() != applyTaperBox)
				return;

			updateTaperLength();
		} catch(Exception e1) {
			ErrorLogger.log(e1);
		}
	}

	protected void updatePath() {
		try {
			String name = nameField.getText();
			// With the default name the label shows the attributes folder followed by /EA1.sgy.
			String path = volume.getAttributesPath() + "/" + name + ".sgy";
			pathLabel.setText(path);
			pathLabel.setForeground(Color.BLUE);
		} catch(Exception e) {
			ErrorLogger.log(e);
		}
	}

	protected void updateWindowLength() {
		try {
			windowLength = Float.parseFloat(windowField.getText());
			// Rounds to whole samples and clamps to 4 to 500 samples. At 4 ms, 64 stays 64.0,
			// while 10 gives 3 samples, raised to 4, so 16.0.
			windowLength = Math.min(Math.max((int)(0.5f + windowLength / sampleInterval), 4), 500) * sampleInterval;

			windowLabel.setText("Actual window length: " + Float.toString(windowLength));
			windowLabel.setForeground(Color.blue);
		} catch(Exception e) {
			try {
				windowLabel.setText("Failed to interpret window length");
				windowLabel.setForeground(Color.red);

				// The label turns red and -9999 is stored when parsing fails.
				windowLength = -9999.0f;
			} catch(Exception e1) {
				ErrorLogger.log(e1);
			}
		}
	}

	protected void updateTaperLength() {
		try {
			// With the box unchecked the field text is ignored and -9999 is stored.
			if(!applyTaperBox.isSelected()) {
				taperLabel.setText("Taper zone not applied");
				taperLabel.setForeground(Color.red);

				taperLength = -9999.0f;

				return;
			}

			taperLength = Float.parseFloat(taperField.getText());
			// Same rounding as the window but clamped to 0 to 500 samples, so a zero taper is
			// allowed; 12 ms at 4 ms stays 12.0.
			taperLength = Math.min(Math.max((int)(0.5f + taperLength / sampleInterval), 0), 500) * sampleInterval;

			taperLabel.setText("Actual taper length: " + Float.toString(taperLength));
			taperLabel.setForeground(Color.blue);
		} catch(Exception e) {
			try {
				taperLabel.setText("Failed to interpret taper zone length");
				taperLabel.setForeground(Color.red);

				taperLength = -9999.0f;
			} catch(Exception e1) {
				ErrorLogger.log(e1);
			}
		}
	}

	@Override
	public void insertUpdate(DocumentEvent e) {
		try {
			// Name edits only refresh the path. Edits in the window or taper field recompute both
			// lengths, and other documents are ignored.
			if(e.getDocument() == nameField.getDocument()) {
				updatePath();

				return;
			} else if(e.getDocument() != taperField.getDocument() && e.getDocument() != windowField.getDocument())
				return;

			updateWindowLength();
			updateTaperLength();
		} catch(Exception e1) {
			ErrorLogger.log(e1);
		}
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
		try {
			// Same dispatch as insertUpdate, for removed text.
			if(e.getDocument() == nameField.getDocument()) {
				updatePath();

				return;
			} else if(e.getDocument() != taperField.getDocument() && e.getDocument() != windowField.getDocument())
				return;

			updateWindowLength();
			updateTaperLength();
		} catch(Exception e1) {
			ErrorLogger.log(e1);
		}
	}

	@Override
	public void changedUpdate(DocumentEvent e) {
		try {
			// Same dispatch as insertUpdate, for attribute changes.
			if(e.getDocument() == nameField.getDocument()) {
				updatePath();

				return;
			} else if(e.getDocument() != taperField.getDocument() && e.getDocument() != windowField.getDocument())
				return;
			updateWindowLength();
			updateTaperLength();
		} catch(Exception e1) {
			ErrorLogger.log(e1);
		}
	}
}
