/*
 * Smooths seismic traces by replacing each one with a gain-weighted average of its neighbours
 * along a receiver line. processEnsemble splits the incoming data set into groups by a chosen
 * table column and sorts each group by another header. For each group of at least five traces it
 * calls buildTraceStates and then mixTraces. Those two share the traceStates list, indexed by
 * trace position within the group, and the window and shift fields that processEnsemble copies
 * from params. The Swing editor built by getEditor writes its values back into params through
 * storeSettings whenever a control changes.
 */
package com.BrasaLin.Ensemble.Worker.Stacks;

import com.PecosCore.Data.SpectrumAnalyzer;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.Data.TraceData;
import com.PecosCore.Data.interpolation.Interpolator;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.Seismic.EnsembleCollection;
import com.PecosCore.ensemble.worker.EnsembleWorker;
import com.PecosCore.util.LayoutHelper;
import com.PecosCore.util.NumberParser;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.Windows.Parameter.ParameterListener;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Ensemble.Worker.QC.EnsembleWorker_FourierPeakAnalysis;
import com.BrasaLin.Windows.Shared.TableColumnSelectorWidget;
import com.BrasaLin.survey.RefractionProject;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/**
 * Worker registered under the code MIXER; it listens to its own combo box, text fields and check
 * boxes, so every edit in the editor ends up in storeSettings.
 */
public class EnsembleWorker_RecLineMixer extends EnsembleWorker implements ParameterListener, ActionBroadcaster.ChangeListener2, ActionListener, ItemListener
	{
	
	/**
	 * Per-trace working state for the current group; buildTraceStates resets every field it uses
	 * before each group is processed.
	 */
	protected class TraceState
		{
		
		public TraceState()
			{
			active = false;
			spikeWeight = 1.0f;
			gain = 1.0f;
			// A new interpolator holds no data, so hasData stays false until buildTraceStates
			// loads samples; findShift and mixTraces skip such traces.
			interpolator = new Interpolator();
			}
		
		/**
		 * Set true only for live traces with more than ten samples.
		 */
		public boolean active;
		
		public float interval, start;
		public float noiseLevel;
		public float noiseWeight;
		public float spikeWeight;
		/**
		 * Product of spikeWeight and/or noiseWeight, depending on which options are on, otherwise
		 * 1.0; samples are multiplied by it before loading, and mixTraces divides by the sum of
		 * the gains.
		 */
		public float gain;
		
		public Interpolator interpolator;
		
		/**
		 * sampleCount values taken at sampleStep spacing from -windowLength through +windowLength.
		 */
		public float[] samples;
		
		}
	
	/**
	 * Run on each group when frequency spike suppression is on, before the FrequencySpike trace
	 * header is read.
	 */
	EnsembleWorker_FourierPeakAnalysis peakAnalysis = new EnsembleWorker_FourierPeakAnalysis();
	
	protected SpectrumAnalyzer spectrumAnalyzer = new SpectrumAnalyzer();
	
	/**
	 * Index-aligned with the traces of the group currently being processed.
	 */
	protected ArrayList<TraceState> traceStates = new ArrayList<TraceState>();
	
	/**
	 * Set by processEnsemble; getOutput returns it for index 0, and hasOutput reports output only
	 * once it is set.
	 */
	protected DataSet ensemble = null;
	
	protected float[] spareValues = null;
	
	public EnsembleWorker_RecLineMixer()
		{
		try
			{
			visible = true;
			code = "MIXER";
			title = "Trace mixer";
			category = "First break picking";
			enabled = true;
			}
		catch (Exception e)
			{
			ErrorLogger.log(e);
			}

		}
	
	@Override
	public String getWorkerClassName()
		{
		return "EnsembleWorker_RecLineMixer";
		}
	
	/**
	 * Forwards a change as Modified without copying the editor values into params.
	 */
	public void onChange(Object param, Object source)
		{
		try
			{
			notifyListeners(this, "Modified");
			}
		catch (Exception e)
			{
			ErrorLogger.log(e);
			}
		}
	
	/**
	 * Copies the editor values into params and notifies listeners.
	 */
	public void onChanged(Object param)
		{
		try
			{
			storeSettings(true);
			}
		catch (Exception e)
			{
			ErrorLogger.log(e);
			}

		}
	
	@Override
	public void commitEditor()
		{
		// Returns early if the editor was never built, because storeSettings reads controls that
		// exist only after getEditor has run; values are stored without sending Modified.
		try
			{
			if (tabs == null)
				return;
			storeSettings(false);
			}
		catch (Exception e)
			{
			ErrorLogger.log(e);
			}

		}
	
	@Override
	public boolean hasEditor()
		{
		return true;
		}
	
	/**
	 * Created lazily by getEditor; null means the editor has not been built yet.
	 */
	protected JTabbedPane tabs;
	
	protected JTextField corrWindowField;
	protected JTextField maxShiftField;
	protected JCheckBox applyCorrBox;
	
	protected JComboBox<String> traceCountCombo;
	
	protected JCheckBox noiseBox;
	
	protected JTextField noiseWindowField;
	
	protected JTextField noiseScalarField;
	
	protected JCheckBox freqSpikeBox;
	
	@Override
	public JComponent getEditor() throws Exception
		{
		try
			{
			if (tabs == null)
				{
				tabs = new JTabbedPane();
				
				RefractionProject proj = RefractionProject.getInstance();
				proj.reloadTables();
				
				LinearLayoutWidget layout = LinearLayoutWidget.create(0, null);
				
				// Selector tied to the GroupTable and GroupColumn params keys, with Receiver and
				// LineNumber as defaults; processEnsemble groups traces by these keys.
				TableColumnSelectorWidget tableColWidget = new TableColumnSelectorWidget(
						"Grouping header", 0, params, this, "GroupTable", "GroupColumn", "Receiver",
						"LineNumber");
				layout.addComponent(tableColWidget, 0);
				
				// Tied to the SortTable and SortColumn keys, which processEnsemble uses to order
				// the traces within each group.
				tableColWidget = new TableColumnSelectorWidget(
						"Sorting header", 0, params, this, "SortTable", "SortColumn", "Receiver",
						"PointNumber");
				layout.addComponent(tableColWidget, 0);
				
				LinearLayoutWidget widget = layout.addLayout(LinearLayoutWidget.Orientation.Vertical, 0, "Number of traces to mix", 0);
				
				// The stored trace count is 3, 5, 7, ... which maps to combo index 0, 1, 2, ...
				int index = params.getInt("NumTraces", 3) / 2 - 1;
				traceCountCombo = new JComboBox<String>();
				// Ten entries for a = 1..10, giving 3 to 21 total traces; entry a = 2 reads "5
				// total traces ( +/- 2 traces)" and sits at index 1.
				for (int a = 1; a < 11; a++)
					{
					String mode = String.format("%d total traces ( +/- %d traces)", 1 + 2 * a, a);
					traceCountCombo.addItem(mode);
					}
				traceCountCombo.setSelectedIndex(index);
				traceCountCombo.addItemListener(this);
				widget.addComponent(traceCountCombo, 0);
				
				layout.addSpacing(10);
				
				tabs.addTab("Trace count", layout);
				
				layout = LinearLayoutWidget.create(0, null);
				widget = layout.addLayout(LinearLayoutWidget.Orientation.Vertical, 0, "Noisy trace suppression", 0);
				
				double scalar = params.getDouble("NoiseScalar", 0.03);
				// Clamped to 0.01..1.0 before display.
				scalar = Math.min(1.0, Math.max(0.01, scalar));
				noiseScalarField = new JTextField(Double.toString(scalar));
				noiseScalarField.addActionListener(this);
				
				int nwindow = params.getInt("NoiseWindow", 20);
				// Clamped to 5..500 before display.
				nwindow = Math.min(500, Math.max(5, nwindow));
				noiseWindowField = new JTextField(Integer.toString(nwindow));
				noiseWindowField.addActionListener(this);
				
				noiseBox = new JCheckBox("Weight traces uses noise measure");
				noiseBox.addActionListener(this);
				noiseBox.setSelected(params.getBoolean("Noise", false));
				widget.addComponent(noiseBox, 0);
				
				widget.addSpacing(10);
				
				widget.addComponent(new JLabel("Noise window (samples)"), 0);
				widget.addComponent(noiseWindowField, 0);
				
				widget.addSpacing(10);
				
				widget.addComponent(new JLabel("Noise scalar (0.01 < scalar <= 1.0)"), 0);
				widget.addComponent(noiseScalarField, 0);
				
				widget = layout.addLayout(LinearLayoutWidget.Orientation.Vertical, 0, "Frequency spike suppression", 0);
				
				freqSpikeBox = new JCheckBox("Incorporate frequency spike suppression");
				freqSpikeBox.addActionListener(this);
				freqSpikeBox.setSelected(params.getBoolean("FreqSpike", false));
				widget.addComponent(freqSpikeBox, 0);
				layout.addSpacing(10);
				
				tabs.addTab("Noise", layout);
				
				// Defaults shown are a 60 ms maximum shift and a 300 ms correlation window.
				double maxShift = params.getDouble("MaxShift", 60.0);
				double corrWindow = params.getDouble("CorrWindow", 300.0);
				
				maxShiftField = new JTextField(Double.toString(maxShift));
				maxShiftField.addActionListener(this);
				
				corrWindowField = new JTextField(Double.toString(corrWindow));
				corrWindowField.addActionListener(this);
				
				layout = LinearLayoutWidget.create(0, null);
				
				JLabel lb = new JLabel("THIS OPTION REQUIRES MOVEOUT TRENDS");
				lb.setForeground(Color.red);
				lb.setBorder(BorderFactory.createRaisedBevelBorder());
				layout.addComponent(lb, 0);
				
				applyCorrBox = new JCheckBox("Apply correlation shifts");
				applyCorrBox.addActionListener(this);
				applyCorrBox.setSelected(params.getBoolean("ApplyCorr", false));
				layout.addComponent(applyCorrBox, 0);
				
				// Two rows, each a label followed by its field.
				GridLayoutWidget grid = layout.addGrid(3, 0);
				grid.addRow(0, new JLabel("Correlation window (ms)"), corrWindowField);
				grid.addRow(1, new JLabel("Maximum shift(ms)"), maxShiftField);
				
				layout.addSpacing(10);
				tabs.addTab("Correlation", layout);
				
				LayoutHelper.applyLayout(tabs, -2, null, true);
				}
			return tabs;
			}
		catch (Exception e)
			{
			ErrorLogger.log(e);
			// Rethrown after logging so the caller also sees the failure.
			throw e;
			}
		}
	
	/**
	 * Reads every editor control into params, so the controls must already exist; sendMod decides
	 * whether listeners get Modified.
	 */
	protected void storeSettings(boolean sendMod)
		{
		try
			{
			int ntIndex = traceCountCombo.getSelectedIndex();
			// Inverse of the combo mapping: index 0 stores 3, index 4 stores 11.
			int nt = 3 + ntIndex * 2;
			params.setInt("NumTraces", nt);
			
			boolean noise = noiseBox.isSelected();
			params.setBoolean("Noise", noise);
			
			// Read through NumberParser with the fallback 0.03 and the bounds 0.01 and 1.00.
			double nscalar = NumberParser.parseDouble(noiseScalarField, 0.03, 0.01, 1.00);
			params.setDouble("NoiseScalar", nscalar);
			
			int nwindow = NumberParser.parseInt(noiseWindowField, 20, 10, 1000);
			params.setInt("NoiseWindow", nwindow);
			
			boolean spike = freqSpikeBox.isSelected();
			params.setBoolean("FreqSpike", spike);
			
			double cwin = NumberParser.parseDouble(corrWindowField, 300.0, 50.0, 500.0);
			params.setDouble("CorrWindow", cwin);
			
			// Fallback here is 50 ms, with bounds 20 and 500.
			double mshift = NumberParser.parseDouble(maxShiftField, 50.0, 20.0, 500.0);
			params.setDouble("MaxShift", mshift);
			
			boolean ashift = applyCorrBox.isSelected();
			params.setBoolean("ApplyCorr", ashift);
			
			if (sendMod)
				notifyListeners(this, "Modified");
			}
		catch (Exception error)
			{
			ErrorLogger.log(error);
			}
		}
	
	@Override
	public String getLabel()
		{
		try
			{
			// Label is FBP_ followed by the Name parameter.
			return "FBP_" + params.getString("Name", "");
			}
		catch (Exception error)
			{
			ErrorLogger.log(error);
			}
		
		return "";
		}
	
	@Override
	public void itemStateChanged(ItemEvent event)
		{
		try
			{
			storeSettings(true);
			}
		catch (Exception error)
			{
			ErrorLogger.log(error);
			}
		}
	
	@Override
	public void actionPerformed(ActionEvent event)
		{
		try
			{
			storeSettings(true);
			}
		catch (Exception error)
			{
			ErrorLogger.log(error);
			}
		}
	
	/**
	 * sampleStep sets the spacing of TraceState.samples; windowLength, maxShift and applyCorr are
	 * overwritten from params at the start of processEnsemble.
	 */
	protected float sampleStep = 4.0f;
	protected float windowLength = 200;
	protected float maxShift = 60;
	protected boolean applyCorr = false;
	
	// Cross-correlates both traces around time zero and returns the lag (within +/- maxShift) with the largest correlation.
	protected float findShift(TraceState a, TraceState b)
		{
		try
			{
			// When either trace has no loaded data, no shift is applied.
			if (a.interpolator.hasData() == false)
				return 0;
			if (b.interpolator.hasData() == false)
				return 0;
			
			// Starting the best value at zero means only a positive correlation can select a lag;
			// if none is positive, 0 is returned.
			float max = 0.0f;
			float bestShift = 0.0f;
			// For example, with a 50 ms maxShift this tests 101 lags at 1 ms steps, from -50 to
			// +50.
			for (float shift = -maxShift; shift <= maxShift; shift += 1.0f)
				{
				float corr = 0.0f;
				// Sums products at 4 ms steps from -windowLength up to but not including
				// +windowLength; a 300 ms window gives 150 products per lag.
				for (float pos = -windowLength; pos < windowLength; pos += 4.0f)
					{
					float v1 = a.interpolator.valueAt(pos);
					// A positive shift reads trace b later in time than trace a.
					float v2 = b.interpolator.valueAt(pos + shift);
					corr += v1 * v2;
					}
				
				if (corr > max)
					{
					max = corr;
					bestShift = shift;
					}
				}
			
			return bestShift;
			}
		catch (Exception error)
			{
			ErrorLogger.log(error);
			}
		
		return 0.0f;
		}
	
	protected void prepareTraces(DataSet ensemble)
		{
		try
			{
			for (int traceIndex = 0; traceIndex < ensemble.traceCount(); traceIndex++)
				{
				Trace ensT = ensemble.getTrace(traceIndex);
				TraceState state = traceStates.get(traceIndex);
				}
			
			}
		catch (Exception error)
			{
			ErrorLogger.log(error);
			}
		
		}
	
	/**
	 * Reusable copy buffer, grown to 100 more than the sample count whenever it is too short.
	 */
	protected float[] scratch = new float[20];
	
	// Computes the per-trace weights (noise and frequency spike) and loads the weighted samples into each trace's interpolator.
	protected void buildTraceStates(DataSet ensemble)
		{
		try
			{
			boolean freqSpike = params.getBoolean("FreqSpike", false);
			
			// Placeholder index, read only when freqSpike is true.
			int freqSpikeAttIndex = -9999;
			if (freqSpike)
				{
				// The peak analysis runs first so that the FrequencySpike header looked up next
				// holds values for this ensemble.
				peakAnalysis.process(ensemble);
				freqSpikeAttIndex = ensemble.getHeaderLayout().indexOf("Trace", "FrequencySpike");
				}
			
			boolean noise = params.getBoolean("Noise", false);
			
			double nscalar = Math.min(1.0, Math.max(0.01, params.getDouble("NoiseScalar", 0.03)));
			
			int nwindow = Math.min(500, Math.max(5, params.getInt("NoiseWindow", 20)));
			
			// For example, windowLength 300 and sampleStep 4 give 1 + 2 * 75 = 151 samples.
			int sampleCount = 1 + 2 * (int) (windowLength / sampleStep);
			
			// The list only grows, so entries beyond the current group's size stay in place
			// unused.
			while (traceStates.size() < ensemble.traceCount())
				{
				TraceState state = new TraceState();
				traceStates.add(state);
				}
			
			for (int traceIndex = 0; traceIndex < ensemble.traceCount(); traceIndex++)
				{
				Trace ensT = ensemble.getTrace(traceIndex);
				TraceState state = traceStates.get(traceIndex);
				TraceData trace = ensT.getData();
				
				// Every state is reset on each call, so weights and data from a previous group do
				// not carry over; a trace skipped below keeps an empty interpolator.
				state.active = false;
				state.interval = trace.getSampleInterval();
				state.start = trace.getStartTime();
				state.noiseLevel = 1.0f;
				state.noiseWeight = 1.0f;
				state.spikeWeight = 1.0f;
				state.gain = 1.0f;
				state.interpolator = new Interpolator();
				
				if (state.samples == null)
					state.samples = new float[sampleCount];
				if (state.samples.length != sampleCount)
					state.samples = new float[sampleCount];
				
				// Short or dead traces stay inactive and are neither weighted nor loaded.
				if (trace.getSampleCount() <= 10 || ensT.isLive() == false)
					continue;
				
				state.active = true;
				
				// The <= test ensures the buffer is strictly longer than the trace.
				if (scratch.length <= trace.getSampleCount())
					scratch = new float[100 + trace.getSampleCount()];
				
				trace.copySamples(scratch);
				// Trims the copy to the exact sample count, so the noise measure and the
				// interpolator see only real samples.
				float[] data = Arrays.copyOf(scratch, trace.getSampleCount());
				state.noiseLevel = 100.0f * spectrumAnalyzer.measureNoise(data, nwindow);
				
				// nscalar keeps the weight finite when the measured noise is zero. With the
				// default 0.03, a noise level of 0 gives about 3333 and a noise level of 1 gives
				// about 97, so quieter traces weigh more.
				state.noiseWeight = 100.0f / ((float) nscalar + state.noiseLevel);

				if (freqSpike)
					{
					float att = ensT.getHeaders().getFloat(freqSpikeAttIndex);
					// An attribute of 0 gives a weight of 10000, 1 gives about 1, and 10 gives
					// 0.01, so traces with strong spikes weigh far less.
					state.spikeWeight = 1.0f / (0.0001f + att * att);
					state.gain *= state.spikeWeight;
					}

				if (noise)
					state.gain *= state.noiseWeight;
				
				
				// Scaling by the gain here, and dividing by the summed gains in mixTraces, turns
				// the stack into a weighted average.
				for (int a =0; a < data.length; a++)
					data[a] = data[a] * state.gain;
				
				// The interpolator holds the gained copy on the trace's own start time and
				// interval.
				state.interpolator.setData(data, state.start, state.interval);
				
				for (int a = 0; a < sampleCount; a++)
					{
					// a = 0 gives -windowLength, and a = sampleCount - 1 gives +windowLength.
					float pos = -windowLength + a * sampleStep;
					state.samples[a] = state.interpolator.valueAt(pos);
					}
				}
			}
		catch (Exception error)
			{
			ErrorLogger.log(error);
			}
		
		}
	
	// Replaces each trace with the average of its usable neighbours (optionally correlation shifted).
	protected void mixTraces(DataSet ensemble)
		{
		try
			{
			// Half-width of the mixing window: NumTraces 5 gives 2 and 21 gives 10, clamped to
			// 1..10.
			int traceRange = Math.min(10, Math.max(1, params.getInt("NumTraces", 3) / 2));
			
			float[] stack = new float[10];
			
			for (int traceIndex = 0; traceIndex < ensemble.traceCount(); traceIndex++)
				{
				TraceState state = traceStates.get(traceIndex);
				
				Trace ensT = ensemble.getTrace(traceIndex);
				TraceData trace = ensT.getData();
				
				// Traces with no loaded data, or with too few samples, keep their original
				// samples.
				if (state.interpolator.hasData() == false || trace.getSampleCount() <= 10)
					continue;
				
				if (stack.length != trace.getSampleCount())
					stack = new float[trace.getSampleCount()];
				
				for (int a = 0; a < stack.length; a++)
					stack[a] = 0;
				
				float start = trace.getStartTime();
				float interval = trace.getSampleInterval();
				
				int stackCount = 0;
				float gainSum = 0.0f;
				// The window includes the trace itself; at the edges it is cut short, so trace 0
				// with a range of 2 uses traces 0 to 2.
				for (int a = traceIndex - traceRange; a <= traceIndex + traceRange; a++)
					{
					if (a < 0 || a >= ensemble.traceCount())
						continue;
					
					TraceState otherTrace = traceStates.get(a);
					
					if (otherTrace.active == false || otherTrace.interpolator.hasData() == false)
						continue;
					
					stackCount++;
					gainSum += otherTrace.gain;
					
					float shift = 0.0f;
					// When correlation shifts are on, each neighbour is aligned to the current
					// trace before it is summed.
					if (applyCorr)
						shift = findShift(state, otherTrace);
					
					// Neighbours are sampled on the current trace's own time axis, plus the shift.
					float pos = start;
					
					for (int b = 0; b < stack.length; b++)
						{
						float sample = otherTrace.interpolator.valueAt(pos + shift);
						
						stack[b] += sample;
						
						pos += interval;
						}
					
					}
				
				// Fewer than two contributors leaves the trace unchanged. The sum is divided by
				// the sum of the gains, so the result is a weighted average of the traces.
				if (stackCount >= 2)
					{
					// For two contributors with gains 2 and 3, the stack holds 2x + 3y and is
					// scaled by 1/5.
					float scalar = 1.0f / gainSum;
					
					for (int a = 0; a < stack.length; a++)
						stack[a] *= scalar;
					
					// Neighbours are read from the interpolators loaded in buildTraceStates, which
					// hold copies, so traces already rewritten here do not feed into later ones.
					trace.setSamples(stack, stack.length);
					}
				}
			}
		catch (Exception error)
			{
			ErrorLogger.log(error);
			}
		}
	
	protected void processEnsemble(DataSet ensemble) throws Exception
		{
		try
			{
			this.ensemble = ensemble;
			
			params.getInt("NumTraces", 3);
			
			// Copied into fields that buildTraceStates and findShift read.
			applyCorr = params.getBoolean("ApplyCorr", false);
			windowLength = (float) params.getDouble("CorrWindow", 300.0);
			maxShift = (float) params.getDouble("MaxShift", 50.0);
			
			String tHeader = params.getString("SortTable", "Receiver");
			String hHeader = params.getString("SortColumn", "PointNumber");
			
			String groupTableName = params.getString("GroupTable", "Receiver");
			String groupHeaderName = params.getString("GroupColumn", "LineNumber");
			
			EnsembleCollection eCollection = new EnsembleCollection();
			eCollection.setEnsemble(this.ensemble);
			eCollection.groupBy(groupTableName, groupHeaderName);
			
			for (int a = 0; a < eCollection.entries.size(); a++)
				{
				EnsembleCollection.EnsembleEntry entry = (EnsembleCollection.EnsembleEntry) eCollection.entries.get(a);
				DataSet subSet = entry.dataSet;
				// After sorting, adjacent indexes are neighbouring points in the sort order, which
				// mixTraces relies on.
				subSet.sort(0, tHeader, hHeader, "Receiver", "PointIndex");
				
				// Groups with fewer than five traces are left unmixed.
				if (subSet.traceCount() < 5)
					continue;
				
				buildTraceStates(subSet);
				mixTraces(subSet);
				}
			
			}
		catch (Exception error)
			{
			ErrorLogger.log(error);
			// Failure is reported through succeeded and errorMessage instead of being thrown.
			succeeded = false;
			errorMessage = error.getMessage();
			}
		
		}

	/**
	 * The worker exposes a single output, at index 0.
	 */
	public int getOutputCount()
		{
		return 1;
		}

	public boolean hasOutput(int index) throws Exception
		{
		if (index == 0)
			return (ensemble != null);
		return false;
		}

	public String getOutputName(int index) throws Exception
		{
		if (index == 0)
			return "Default";
		// Any index other than 0 is named ERROR.
		return "ERROR";
		}

	@Override
	public DataSet getOutput(int index) throws Exception
		{
		if (index == 0)
			return ensemble;

		return null;
		}

	public void reset()
		{
		}
	}
