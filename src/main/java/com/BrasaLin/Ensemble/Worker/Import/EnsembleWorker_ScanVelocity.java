package com.BrasaLin.Ensemble.Worker.Import;

import com.PecosCore.Data.DataType;
import com.PecosCore.Data.picks.session.PickDataSession;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.ensemble.worker.EnsembleWorker;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.NumberParser;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.grid3.VelocityField;
import com.BrasaLin.grid3.VelocityVersions;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Produces one velocity trace per grid bin by interpolating the first velocity model at each bin's
 * CDP position.
 */
public class EnsembleWorker_ScanVelocity extends EnsembleWorker implements ItemListener
{
	//2345678901234567890123456789012345678901234567890123456789012345678901234567890
	//CONSTRUCTOR 1/12
	@Override
	public String getTypeName()
	{
		return "EnsembleWorker_ScanVelocity";
	}
	public EnsembleWorker_ScanVelocity()
	{
		try
		{
			workerId = "SCANVEL";
			displayName = "Scan velocity";
			groupName = "Input";
			// No input ensemble is read; every trace comes from the velocity model.
			inputRequired = false;
			batchable = true;
			active = true;
		}
		catch(Exception ex){ErrorLogger.log(ex);}
	}

	//TABLE OF CONTENTS 2/12
	// ___.0 Rendering defaults
	// ___.1 Execution functions

	//OUTPUT VARIABLES 4/12
	protected DataSet output = null;

	//PROGRESS COUNTERS 5/12
	protected long tracesDone = 0;
	protected long totalTraces = 0;

	//EXECUTION VARIABLES 6/12
	protected long[] traceIndices = new long[1000];
	/**
	 * Reused on every step; getCurrentData hands out this same object, so its contents hold only
	 * until the next processNext.
	 */
	protected DataSet buffer = new DataSet();

	//TRACE RANGES 7/12
	protected int minBin = Integer.MAX_VALUE;
	protected int maxBin = Integer.MIN_VALUE;
	protected int currentBin = 0;
	protected int minInline = Integer.MAX_VALUE;
	protected int maxInline = Integer.MIN_VALUE;
	protected int minCrossline = Integer.MAX_VALUE;
	protected int maxCrossline = Integer.MIN_VALUE;
	protected int currentInline = 0;
	protected int currentCrossline = 0;

	//ASSETS 8/12
	protected RefractionProject project;
	protected VelocityField velocityField;

	//SCAN TRACE RANGE FOR BIN 12/12
	protected boolean scanBinRange()
	{
		// Scans the Bin2D value of every pick row to find the bin range and prime currentBin.
		// Returns true only when at least two distinct bins exist; a single bin or an empty store
		// returns false.
		try
		{
			// Sentinels are reset on each call so a rescan is not widened by an earlier range.
			minBin = Integer.MAX_VALUE;
			maxBin = Integer.MIN_VALUE;
			PickDataSession ps = project.getPickStore().getSession();
			int bin2dColumn = ps.getColumnIndex("Bin2D");
			long i = 0;
			int current = 0;
			while (i < ps.getRowCount())
			{
				//do for each row
				current = ps.getInt(i, bin2dColumn);
				maxBin = Math.max(maxBin, current);
				minBin = Math.min(minBin, current);

				//prepare for next iteration
				i++;
			}
			currentBin = minBin;
			//calculate total traces
			totalTraces = maxBin - minBin + 1;
			return (minBin < maxBin) ? true : false;
		}
		catch(Exception ex)
		{
			ErrorLogger.log(ex);
			return false;
		}
	}

	//SCAN TRACE RANGE FOR GRID 13/12
	protected boolean scanGrid()
	{
		// Scans Inline and Crossline of every pick row for the grid extent. Returns true only when
		// more than one inline exists, whatever the crossline span.
		try
		{
			minInline = Integer.MAX_VALUE;
			maxInline = Integer.MIN_VALUE;
			minCrossline = Integer.MAX_VALUE;
			maxCrossline = Integer.MIN_VALUE;
			PickDataSession ps = project.getPickStore().getSession();
			int inlineColumn = ps.getColumnIndex("Inline");
			int crosslineColumn = ps.getColumnIndex("Crossline");
			long i = 0;
			int inline = 0;
			int crossline = 0;
			while (i < ps.getRowCount())
			{
				//do for each row
				inline = ps.getInt(i, inlineColumn);
				crossline = ps.getInt(i, crosslineColumn);
				maxInline = Math.max(maxInline, inline);
				minInline = Math.min(minInline, inline);
				maxCrossline = Math.max(maxCrossline, crossline);
				minCrossline = Math.min(minCrossline, crossline);

				//prepare for next iteration
				i++;
			}
			// One below the first inline, because processNext increments before it uses the value.
			currentInline = minInline - 1;
			currentCrossline = minCrossline;
			//calculate total traces
			totalTraces = (long)(maxInline - minInline + 1);
			totalTraces *= (maxCrossline - minCrossline + 1);
			return (minInline < maxInline) ? true : false;
		}
		catch(Exception ex)
		{
			ErrorLogger.log(ex);
			return false;
		}
	}

	@Override
	public boolean initialize()
	{
		// Takes the open project and primes the scan range before the first processNext.
		project = RefractionProject.getInstance();
		return project.hasGrid() ? scanGrid() : scanBinRange();
	}

	//RENDERING VARIABLES 0/12
	protected float sampleInterval = 4f;
	protected int sampleCount = 500;

	//.0 RENDER TRACES 3/12
	@Override
	public boolean processNext()
	{
		// Emits one interpolated trace per call for gridded projects; returns false when the range
		// is used up or on any error, which ends the run.
		try
		{
			//apply the load-killed setting
			boolean loadKilled = parameters.getBoolean("LoadKilled", false);
			// Applied for this step only; just a completed step clears it again, while early
			// returns and errors leave it set.
			project.setIncludeKilled(loadKilled);
			buffer.reset(false);

			//get essential project object references
			RefractionProject p = RefractionProject.getInstance();

			//create the velocity field to populate?
			if (velocityField == null)
			{
				//get defaults from worker parameters
				sampleCount = parameters.getInt("Count", 500);
				sampleInterval = (float)parameters.getDouble("Digi", 4.0);

				//apply parameters to model object
				VelocityVersions vvs = p.getVelocityVersions();
				// Always takes the first listed model. Count and Digi are read only here, on the
				// first call, so later edits do not reconfigure an existing field.
				velocityField = vvs.getModel(vvs.listNames().get(0));
				velocityField.configure(0.0f, sampleInterval, sampleCount);
			}

			//what ranges are we scanning?
			if (project.hasGrid())
			{
				//are we done looping?
				if (currentInline >= maxInline)
				{
					//reset inline and advance crossline
					currentInline = minInline - 1;
					// The wrap test runs before the increment, so currentInline never passes
					// maxInline.
					currentCrossline++;
				}

				//are we done _now_?
				if (currentCrossline > maxCrossline)
					return false;

				//advance to the next bin in grid
				currentInline++;

				//interpolate a trace to import
				double cdpX = p.getGrid().getX(currentInline, currentCrossline);
				double cdpY = p.getGrid().getY(currentInline, currentCrossline);
				// Interpolates at the CDP of this bin of the project grid; the result becomes
				// the trace samples.
				float[] velocities = velocityField.interpolate(cdpX, cdpY);

				//apply data to the trace
				buffer.reset(false);
				// Fields are added again after each reset; the returned indices address this
				// step's header slots.
				int iViewInline = buffer.getSchema().addField("Trace", "Inline", DataType.Int);
				int iViewCrossline = buffer.getSchema().addField("Trace", "Crossline", DataType.Int);
				int iViewCdpX = buffer.getSchema().addField("Trace", "CdpX", DataType.Double);
				int iViewCdpY = buffer.getSchema().addField("Trace", "CdpY", DataType.Double);
				Trace trace = buffer.addTrace();
				// Only sampleCount values are taken, the count the field was configured with.
				trace.getSamples().setValues(velocities, sampleCount);
				trace.getSamples().setStartTime(0.0f);
				trace.getSamples().setInterval(sampleInterval);
				trace.getHeader().setValue(iViewInline, currentInline);
				trace.getHeader().setValue(iViewCrossline, currentCrossline);
				trace.getHeader().setDouble(iViewCdpX, cdpX);
				trace.getHeader().setDouble(iViewCdpY, cdpY);
			}
			else
			{
				// Without a grid only the bin counter advances; the buffer stays empty, so these
				// steps yield no trace.
				if (currentBin >= maxBin)
					return false;
				currentBin++;
			}

			//increment the count of traces imported
			project.setIncludeKilled(false);
			// Counts steps, which getProgress compares with totalTraces.
			tracesDone++;
		}
		catch(Exception ex){ErrorLogger.log(ex); return false;}
		return true;
	}

	//9/12
	public long getTotalTraces() {return totalTraces;}
	public long getTracesDone() {return tracesDone;}
	@Override
	public double getProgress()
	{
		// Percent complete: 250 of 5000 gives 5.0. A zero or negative total reports 0 rather than
		// dividing by it.
		if(totalTraces > 0)return 100.0 * tracesDone / totalTraces;
		else return 0;
	}

	//.1 DATA OUTPUT 10/12
	@Override
	public DataSet getCurrentData(){return buffer;}

	//EXECUTION PARAMETERS 11/12
	protected LinearLayoutWidget panel = null;
	protected JTextField intervalField;
	protected JTextField countField;

	//RE-READ PARAMETERS 2/5
	@Override
	public void readParameters()
	{
		try
		{
			// The fields exist only after getPanel; before that the stored parameters stay as they
			// are.
			if (panel == null) return;

			//update the worker's parameters
			double digi = NumberParser.parseDouble(intervalField, 4.0, 1.0, 0.0);
			int samples = NumberParser.parseInt(countField, 500, 5, 5000);
			// These are the values processNext reads as Digi and Count when it first builds the
			// velocity field.
			parameters.setDouble("Digi", digi);
			parameters.setInt("Count", samples);
		}
		catch(Exception ex){ErrorLogger.log(ex);}
	}

	//ENABLE CHANGE MONITORING 3/5
	@Override
	public boolean monitorsChanges()
	{
		return true;
	}

	//BUILD AND RETURN UI 4/5
	@Override
	public JComponent getPanel() throws Exception
	{
		try
		{
			// Built once; later calls return the same panel.
			if (panel == null)
			{
				//create the primary panel
				panel = LinearLayoutWidget.create(3, null);

				//create controls
				countField = new JTextField(parameters.getString("Count", "500"));
				// Fields start from the stored parameters, so a reopened panel shows the saved
				// values.
				intervalField = new JTextField(parameters.getString("Digi", "4"));

				//create the parameters panel
				GridLayoutWidget grid = panel.addGrid(0, 0);
				grid.addRow(0, new JLabel("Sample interval"), intervalField);
				grid.addRow(0, new JLabel("Sample count"), countField);
				panel.addSpacing(10);

				//store the initial parameters
				readParameters();
			}
			return panel;
		}
		catch(Exception ex)
		{
			ErrorLogger.log(ex);
			throw ex;
		}
	}

	//HANDLE CONTROL VALUE CHANGES 5/5
	@Override
	public void itemStateChanged(ItemEvent arg0)
	{
		// Any control change rewrites Digi and Count from the fields.
		try
		{
			//re-read updated parameters
			readParameters();
		}
		catch(Exception ex){ErrorLogger.log(ex);}
	}

	//11/12
	protected void setOutput(DataSet dataset) throws Exception
	{
		try
		{
			output = dataset;
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
			succeeded = false;
			errorMessage = ex.getMessage();
		}
	}

	//OUTPUT DESCRIPTORS 12/12
	public int getOutputCount(){return 1;}
	public boolean hasOutput(int i) throws Exception
	{
		// Only output 0 exists; it counts as present once setOutput has stored a dataset.
		switch(i)
		{
			case 0:
				return (output != null);
		}
		return false;
	}
	public String getOutputName(int i) throws Exception
	{
		// Any index other than 0 is named "ERROR".
		switch(i)
		{
			case 0:
				return "Default";
		}
		return "ERROR";
	}
	@Override
	public DataSet getOutput(int i) throws Exception
	{
		switch(i)
		{
			case 0:
				return output;
		}
		return null;
	}

	//.0 RENDERING DEFAULTS 1/12
	public void setDefaults(){}
}
