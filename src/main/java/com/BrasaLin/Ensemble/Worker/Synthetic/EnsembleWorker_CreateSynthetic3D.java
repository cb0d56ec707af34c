/*
 * Generates a 3D synthetic dataset one shot per step by handing a TraceGenerator the worker's
 * parameters, which the user edits in a two-tab Swing panel. buildPanel loads stored parameter
 * values into the text fields, and saveParameters parses the fields back, clamps each to a range
 * and writes them to parameters. On the first step after prepare, step configures and prepares the
 * generator from parameters. Each step then clears the single shared output DataSet and has the
 * generator fill it with the next shot. getProgress compares the shot counter with the generator's
 * shot count.
 */
package com.BrasaLin.Ensemble.Worker.Synthetic;

import com.PecosCore.Data.Synthetic.TraceGenerator;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.ensemble.worker.EnsembleWorker;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.NumberParser;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/** Ensemble worker to create a 3D synthetic SEG-Y dataset */
public class EnsembleWorker_CreateSynthetic3D extends EnsembleWorker implements ActionListener, ItemListener, DocumentListener
{
	/**
	 * Stays null until buildPanel runs; saveParameters treats null as "no editor yet" and skips
	 * reading the fields.
	 */
	protected JTabbedPane tabs = null;
	/**
	 * One output DataSet is reused for every shot, so what getResult returns is only valid until
	 * the next step clears it.
	 */
	protected DataSet input = null, output = new DataSet();
	protected JLabel shotCountLabel = new JLabel("Shot count"), receiverCountLabel = new JLabel("Receiver count");
	protected JLabel shotFoldLabel = new JLabel("Shot fold"), shotSpacingLabel = new JLabel("Shot spacing");
	protected JLabel shotLineSpacingLabel = new JLabel("Shot line spacing"), receiverSpacingLabel = new JLabel("Receiver spacing");
	protected JLabel receiverLineSpacingLabel = new JLabel("Receiver line spacing");
	protected JLabel midpointXLabel = new JLabel("Survey midpoint X"), midpointYLabel = new JLabel("Survey midpoint Y");
	protected JLabel weatheringThicknessLabel = new JLabel("Weathering thickness"), layer1ThicknessLabel = new JLabel("Layer 1 thickness"), layer2ThicknessLabel = new JLabel("Layer 2 thickness");
	protected JLabel weatheringVelocityLabel = new JLabel("Weathering velocity"), refractor1VelocityLabel = new JLabel("Refractor 1 velocity");
	protected JLabel refractor2VelocityLabel = new JLabel("Refractor 2 velocity"), refractor3VelocityLabel = new JLabel("Refractor 3 velocity");
	protected JLabel blankLabel = new JLabel(" ");
	
	/**
	 * These initial texts match the fallbacks used in buildPanel and saveParameters, so an
	 * unedited field and a missing parameter give the same value.
	 */
	protected JTextField shotCountField = new JTextField(Integer.toString(1000)), receiverCountField = new JTextField(Integer.toString(2000)), shotFoldField = new JTextField(Integer.toString(500));
	protected JTextField shotSpacingField = new JTextField(Double.toString(100)), shotLineSpacingField = new JTextField(Double.toString(800));
	protected JTextField receiverSpacingField = new JTextField(Double.toString(100)), receiverLineSpacingField = new JTextField(Double.toString(800));
	protected JTextField midpointXField = new JTextField(Double.toString(100000)), midpointYField = new JTextField(Double.toString(100000));
	protected JTextField weatheringThicknessField = new JTextField(Double.toString(300)), layer1ThicknessField = new JTextField(Double.toString(300)), layer2ThicknessField = new JTextField(Double.toString(300));
	protected JTextField weatheringVelocityField = new JTextField(Double.toString(3000)), refractor1VelocityField = new JTextField(Double.toString(5000));
	protected JTextField refractor2VelocityField = new JTextField(Double.toString(7000)), refractor3VelocityField = new JTextField(Double.toString(9000));
	
	/**
	 * Created anew on each buildPanel call rather than at construction, so it is null until the
	 * editor has been built.
	 */
	protected JTextField timeField;
	protected long timestamp;
	/**
	 * Counts the shots emitted in the current run; a value of zero tells step to configure the
	 * generator before the first shot.
	 */
	protected int shotIndex = 0;
	
	protected JCheckBox createDataBox = new JCheckBox();
	protected TraceGenerator generator;
	
	/**
	 * Registers the worker as an input-category source that needs no input DataSet and produces
	 * output.
	 */
	public EnsembleWorker_CreateSynthetic3D()
	{
		try
		{
			workerId = "SYNTHFULL3D";
			displayName = "Create 3D synthetic SEG-Y";
			category = "Input";
			requiresInput = false;
			modifiesInput = false;
			generatesOutput = true;
		}
		catch (Exception ex) { ErrorLogger.log(ex); }
	}
	@Override
	public String getName() { return "EnsembleWorker_CreateSynthetic3D"; }
	/**
	 * Resetting the counter is what makes the next step reconfigure the generator, so each run
	 * picks up the current parameters.
	 */
	public boolean prepare()
	{
		try
		{
			shotIndex = 0;
			return true;
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
			return false;
		}
	}
	@Override
	public boolean step()
	{
		try
		{
			// The generator is created once and then kept across runs; only its configuration is
			// redone per run.
			if (generator == null) generator = new TraceGenerator(); 
			// Configuration happens once per run, on the first shot, so the shot count and model
			// are fixed for the rest of the run.
			if (shotIndex == 0)
			{
				generator.configure(parameters);
				generator.prepare(parameters);
			}
			// Returning false ends the run once every configured shot has been produced.
			if (shotIndex >= generator.getShotCount()) return false;
			// Shot numbers start at 1000: shotIndex 0 gives shot 1000, shotIndex 1 gives 1001.
			int n = shotIndex + 1000;
			
			output.clear(false);
			// Copies the current field values into parameters without firing a "Modified"
			// notification.
			saveParameters(false);
			// The checkbox decides whether trace samples are generated or only headers.
			generator.createShot(output, n, createDataBox.isSelected());
			shotIndex++;
			return true;
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
			return false;
		}
	}
	@Override
	public DataSet getResult()
	{
		try
		{
			return output;
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
			return null;
		}
	}
	
	@Override
	public void itemStateChanged(ItemEvent e)
	{
		try { onParameterChange(); }
		catch (Exception ex) { ErrorLogger.log(ex); }
	}

	@Override
	public boolean hasEditor() { return true; }
	/**
	 * Each call builds a fresh tab pane around the same field objects, first reloading every field
	 * from parameters with the same fallbacks as saveParameters.
	 */
	@Override
	public JComponent buildPanel() throws Exception
	{
		try
		{
			parameters.loadInt(shotCountField, "ShotCount", 1000);
			parameters.loadInt(receiverCountField, "ReceiverCount", 2000);
			parameters.loadInt(shotFoldField, "ShotFold", 500);
			parameters.loadDouble(shotSpacingField, "ShotSpacing", 100);
			parameters.loadDouble(shotLineSpacingField, "ShotLineSpacing", 800);
			parameters.loadDouble(receiverSpacingField, "ReceiverSpacing", 100);
			parameters.loadDouble(receiverLineSpacingField, "ReceiverLineSpacing", 800);
			parameters.loadDouble(midpointXField, "MidpointX", 100000);
			parameters.loadDouble(midpointYField, "MidpointY", 100000);
			
			// The keys H0–H2 and V0–V3 must match the keys written in saveParameters.
			parameters.loadDouble(weatheringThicknessField, "H0", 300);
			parameters.loadDouble(layer1ThicknessField, "H1", 300);
			parameters.loadDouble(layer2ThicknessField, "H2", 300);
			parameters.loadDouble(weatheringVelocityField, "V0", 3000);
			parameters.loadDouble(refractor1VelocityField, "V1", 5000);
			parameters.loadDouble(refractor2VelocityField, "V2", 7000);
			parameters.loadDouble(refractor3VelocityField, "V3", 9000);
			
			tabs = new JTabbedPane();
			
			GridLayoutWidget panel = new GridLayoutWidget(3, null);
			int row = 0;
			panel.addRow(row++, shotCountLabel, shotCountField);
			panel.addRow(row++, receiverCountLabel, receiverCountField);
			panel.addRow(row++, shotFoldLabel, shotFoldField);
			panel.addRow(row++, shotSpacingLabel, shotSpacingField);
			panel.addRow(row++, shotLineSpacingLabel, shotLineSpacingField);
			panel.addRow(row++, receiverSpacingLabel, receiverSpacingField);
			panel.addRow(row++, receiverLineSpacingLabel, receiverLineSpacingField);
			// A blank label in both columns leaves an empty spacer row between spacing and
			// midpoint settings.
			panel.addRow(row++, blankLabel, blankLabel);
			panel.addRow(row++, midpointXLabel, midpointXField);
			panel.addRow(row++, midpointYLabel, midpointYField);
			
			tabs.add(panel, "Geometry");
			
			LinearLayoutWidget panel1 = LinearLayoutWidget.create(3, null);
			// The checkbox and trace length are read straight from parameters here instead of
			// through the load helpers; trace length falls back to 2000 ms.
			createDataBox.setSelected(parameters.getBoolean("CreateData"));
			double timeMs = parameters.getDouble("Time", 2000);
			timeField = new JTextField(Double.toString(timeMs));
			// Pressing Enter in the trace-length field saves the parameters and fires "Modified"
			// via actionPerformed.
			timeField.addActionListener(this);
			
			panel1.addLabeled(createDataBox, 0, new JLabel("Create trace data"), 10);
			panel1.addLabeled(new JLabel("Trace length (ms)"), 0, timeField, 10);
			
			// panel now refers to a grid nested inside the Layer tab, and the layer rows below go
			// into it.
			panel = panel1.addGrid(0, null, 0);
			
			row = 0;
			panel.addRow(row++, weatheringThicknessLabel, weatheringThicknessField);
			panel.addRow(row++, layer1ThicknessLabel, layer1ThicknessField);
			panel.addRow(row++, layer2ThicknessLabel, layer2ThicknessField);
			panel.addRow(row++, blankLabel, blankLabel);
			panel.addRow(row++, weatheringVelocityLabel, weatheringVelocityField);
			panel.addRow(row++, refractor1VelocityLabel, refractor1VelocityField);
			panel.addRow(row++, refractor2VelocityLabel, refractor2VelocityField);
			panel.addRow(row++, refractor3VelocityLabel, refractor3VelocityField);
			
			tabs.add(panel1, "Layer");
			
			return tabs;
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
			throw ex;
		}
	}
	@Override
	public void onParameterChange()
	{
		try
		{
			saveParameters(false);
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}
	/**
	 * Returns a percentage; the 0.01 keeps the division defined when the shot count is zero, e.g.
	 * 250 of 1000 shots gives 25000/1000.01 ≈ 25.
	 */
	@Override
	public double getProgress()
	{
		if (generator != null)
		{
			double numer = 100 * shotIndex;
			double denom = 0.01 + generator.getShotCount();
			return numer/denom;
		}
		return 0;
	}

	public void setInput(DataSet ds) throws Exception
	{
		try
		{
			input = ds;
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
			valid = false;
			errorMessage = ex.getMessage();
		}
	}
	public int getOutputCount() { return 1; }
	/**
	 * Only index 0 exists, and it reports output only once setInput has stored a DataSet;
	 * getOutput hands back that stored input.
	 */
	public boolean hasOutput(int index) throws Exception { return (index == 0) ? (input != null) : false; }
	public String getOutputName(int index) throws Exception { return (index == 0) ? "Default" : "ERROR"; }
	@Override
	public DataSet getOutput(int index) throws Exception { return (index == 0) ? input : null; }
	public void release() {}
	/**
	 * Unlike the document and item handlers, this path also notifies listeners that the worker was
	 * modified.
	 */
	@Override
	public void actionPerformed(ActionEvent ae)
	{
		try
		{
			onParameterChange();
			notifyListeners(this, "Modified");
		}
		catch (Exception ex) { ErrorLogger.log(ex); }
	}
	/**
	 * Every text edit re-saves all parameters without notifying listeners.
	 */
	@Override
	public void insertUpdate(DocumentEvent de)
	{
		try { saveParameters(false); }
		catch (Exception ex) { ErrorLogger.log(ex); }
	}
	@Override
	public void removeUpdate(DocumentEvent de)
	{
		try { saveParameters(false); }
		catch (Exception ex) { ErrorLogger.log(ex); }
	}
	@Override
	public void changedUpdate(DocumentEvent de)
	{
		try { saveParameters(false); }
		catch (Exception ex) { ErrorLogger.log(ex); }
	}
	/**
	 * Parses every field with a fallback and bounds, then writes each value under its key; does
	 * nothing before the editor exists. The velocity bounds are chained, so each refractor must be
	 * at least 1 faster than the layer above: with V0 = 3000, V1 is bounded below by 3001, and
	 * with V1 = 5000, V2 is bounded below by 5001.
	 */
	public void saveParameters(boolean fireModified)
	{
		try
		{
			if (tabs == null) return;
			
			int shotCount = NumberParser.parseInt(shotCountField, 1000, 1, 1000000);
			int receiverCount = NumberParser.parseInt(receiverCountField, 2000, 1, 3000000);
			int shotFold = NumberParser.parseInt(shotFoldField, 500, 1, 10000000);
			double shotSpacing = NumberParser.parseDouble(shotSpacingField, 100, 1, 1000);
			double shotLineSpacing = NumberParser.parseDouble(shotLineSpacingField, 800, 1, 10000);
			double receiverSpacing = NumberParser.parseDouble(receiverSpacingField, 100, 1, 1000);
			double receiverLineSpacing = NumberParser.parseDouble(receiverLineSpacingField, 800, 1, 10000);
			// Midpoints have only a lower bound of zero.
			double midpointX = NumberParser.parseDouble(midpointXField, 100000, 0, Double.MAX_VALUE);
			double midpointY = NumberParser.parseDouble(midpointYField, 100000, 0, Double.MAX_VALUE);
			
			double weatheringThickness = NumberParser.parseDouble(weatheringThicknessField, 300, 1, 100000000);
			double layer1Thickness = NumberParser.parseDouble(layer1ThicknessField, 300, 1, 100000000);
			double layer2Thickness = NumberParser.parseDouble(layer2ThicknessField, 300, 1, 100000000);
			double weatheringVelocity = NumberParser.parseDouble(weatheringVelocityField, 3000, 50, 1000000);
			double refractor1Velocity = NumberParser.parseDouble(refractor1VelocityField, 5000, weatheringVelocity + 1, 1000000);
			double refractor2Velocity = NumberParser.parseDouble(refractor2VelocityField, 7000, refractor1Velocity + 1, 1000000);
			double refractor3Velocity = NumberParser.parseDouble(refractor3VelocityField, 9000, refractor2Velocity + 1, 1000000);
			
			parameters.setInt("ShotCount", shotCount);
			parameters.setInt("ReceiverCount", receiverCount);
			parameters.setInt("ShotFold", shotFold);
			parameters.setDouble("ShotSpacing", shotSpacing);
			parameters.setDouble("ShotLineSpacing", shotLineSpacing);
			parameters.setDouble("ReceiverSpacing", receiverSpacing);
			parameters.setDouble("ReceiverLineSpacing", receiverLineSpacing);
			parameters.setDouble("MidpointX", midpointX);
			parameters.setDouble("MidpointY", midpointY);
			
			boolean selected = createDataBox.isSelected();
			parameters.setBoolean("CreateData", selected);
			// Trace length is limited to 0–20000 ms.
			double traceLength = NumberParser.parseDouble(timeField, 2000, 0, 20000);
			parameters.setDouble("Time", traceLength);
			
			parameters.setDouble("H0", weatheringThickness);
			parameters.setDouble("H1", layer1Thickness);
			parameters.setDouble("H2", layer2Thickness);
			parameters.setDouble("V0", weatheringVelocity);
			parameters.setDouble("V1", refractor1Velocity);
			parameters.setDouble("V2", refractor2Velocity);
			parameters.setDouble("V3", refractor3Velocity);
			
			if (fireModified) notifyListeners(this, "Modified");
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}
}
