/*
 * Reads traces from the open refraction project and hands them out one gather at a time, in
 * sequential, shot or bin order. initialize must run before readNextGather: it fetches the project
 * and its pick table, counts the traces, reads the ScanPlane sort order and sets the cursor for
 * that order. Each readNextGather call loads the next gather into the reused traceGather, advances
 * the cursor, updates the running count and status text, then may filter by offset and pass the
 * gather to the plotter. The panel writes ScanPlane and LoadKilled back to the parameters whenever
 * the combo box changes.
 */
package com.BrasaLin.Ensemble.Worker.Import;

import com.PecosCore.Data.picks.session.PickDataSession;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.worker.EnsembleWorker;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Windows.Java2D.Geometry.ExclusionPolygon;
import com.BrasaLin.survey.RefractionProject;

import java.awt.Color;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

public class EnsembleWorker_ScanProjectTraces extends EnsembleWorker implements ItemListener
{
	/**
	 * Values are stored by name under ScanPlane, and buildPanel selects the combo item by ordinal,
	 * so the combo items must stay in this declaration order.
	 */
	public enum SortOrder
	{
		Sequential, Shot, Receiver, Bin
	}

	protected DataSet			gather					= null;
	protected SortOrder			sortOrder				= SortOrder.Sequential;
	protected long				tracesRead				= 0;
	protected long[]			traceKeys				= new long[1000];
	/**
	 * Reused for every gather; readNextGather clears it before each load and getGather returns it.
	 */
	protected DataSet			traceGather				= new DataSet();
	protected boolean			scanning				= false;
	/**
	 * Bin, inline and crossline bounds start inverted so that the first row scanned replaces them.
	 */
	protected int				minBin					= Integer.MAX_VALUE;
	protected int				maxBin					= Integer.MIN_VALUE;
	protected int				currentBin;
	protected int				minInline				= Integer.MAX_VALUE;
	protected int				maxInline				= Integer.MIN_VALUE;
	protected int				minCrossline			= Integer.MAX_VALUE;
	protected int				maxCrossline			= Integer.MIN_VALUE;
	protected int				currentInline;
	protected int				currentCrossline;
	protected RefractionProject	project;
	protected PickDataSession	traceTable;
	/**
	 * Row count of the pick table, used as the denominator for progress and for the status text.
	 */
	protected long				totalTraces				= 0;
	/**
	 * Next shot-table row to read in shot order; -1 until initialize sets it to 0.
	 */
	protected int				shotIndex				= -1;
	protected long				sequentialIndex;
	protected boolean			offsetFilterEnabled		= false;
	protected double			offsetMin				= 0;
	protected double			offsetMax				= 100000;
	public ExclusionPolygon		plotter;
	public boolean				shotInside			= false;
	public boolean				receiverInside		= false;
	public boolean				midpointInside			= false;
	public boolean				useRandomShots			= false;
	/**
	 * These window settings are passed to readShotSubset only when useRandomShots is set.
	 */
	public int					shotWindowStart			= 5;
	public int					shotWindowEnd			= 5;
	public double				shotWindowStep			= 1000.0;

	public EnsembleWorker_ScanProjectTraces()
	{
		try
		{
			shortName = "SCANPRJ";
			displayName = "Scan project traces";
			category = "Input";
			acceptsInput = false;
			readsProject = true;
			isInputSource = true;
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}

	@Override
	public String getClassName()
	{
		return "EnsembleWorker_ScanProjectTraces";
	}

	/**
	 * Only stores the settings; after each gather is read, min and max are passed to
	 * filterByHeader on the Trace Offset header.
	 */
	public void setOffsetFilter(boolean enable, double min, double max)
	{
		offsetFilterEnabled = enable;
		offsetMax = max;
		offsetMin = min;
	}

	/**
	 * Only writes ScanPlane; the active sortOrder changes when initialize or saveParameters next
	 * reads it.
	 */
	public void setSortOrder(SortOrder order)
	{
		try
		{
			parameters.setString("ScanPlane", order.name());
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}

	/**
	 * Scans every pick-table row for its Bin2D value. Returns true only when at least two distinct
	 * bins exist; an empty table leaves min at MAX_VALUE and max at MIN_VALUE and returns false,
	 * as does a table whose rows all share one bin.
	 */
	protected boolean computeBinRange()
	{
		try
		{
			minBin = Integer.MAX_VALUE;
			maxBin = Integer.MIN_VALUE;
			PickDataSession table = project.getPickStore().getSession();
			int column = table.getColumnIndex("Bin2D");
			for (long k = 0; k < table.getRowCount(); k++)
			{
				// Get the min and max values for the keys.
				int bin = table.getInt(k, column);
				maxBin = Math.max(maxBin, bin);
				minBin = Math.min(minBin, bin);
			}
			currentBin = minBin;
			return minBin < maxBin;
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
			return false;
		}
	}

	/**
	 * Same pass as computeBinRange over Inline and Crossline, but the result depends only on the
	 * inline range, so rows on a single inline return false however many crosslines they span.
	 */
	protected boolean computeInlineCrosslineRange()
	{
		try
		{
			minInline = Integer.MAX_VALUE;
			maxInline = Integer.MIN_VALUE;
			minCrossline = Integer.MAX_VALUE;
			maxCrossline = Integer.MIN_VALUE;
			PickDataSession table = project.getPickStore().getSession();
			int inlineIndex = table.getColumnIndex("Inline");
			int crosslineIndex = table.getColumnIndex("Crossline");
			for (long k = 0; k < table.getRowCount(); k++)
			{
				// Get the min and max values for the keys.
				int inline = table.getInt(k, inlineIndex);
				int crossline = table.getInt(k, crosslineIndex);
				maxInline = Math.max(maxInline, inline);
				minInline = Math.min(minInline, inline);
				maxCrossline = Math.max(maxCrossline, crossline);
				minCrossline = Math.min(minCrossline, crossline);
			}
			currentInline = minInline;
			currentCrossline = minCrossline;
			return minInline < maxInline;
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
			return false;
		}
	}

	@Override
	public boolean initialize()
	{
		try
		{
			project = RefractionProject.getInstance();

			// A closed project stops the scan before any table is read.
			if (!project.isOpen()) return false;

			traceTable = project.getPickStore().getSession();
			totalTraces = traceTable.getRowCount();
			tracesRead = 0;

			// Read the sort order.
			String name = parameters.getString("ScanPlane", SortOrder.Sequential.name());
			try
			{
				sortOrder = SortOrder.valueOf(name);
			}
			catch (Exception e)
			{
				// An unknown stored name falls back to sequential order instead of failing
				// initialization.
				sortOrder = SortOrder.Sequential;
				e.printStackTrace();
			}

			// Initialize the appropriate scanning mode.
			if (sortOrder == SortOrder.Bin)
			{
				// In 3D mode, the input bin is sorted by inline and crossline values.
				if (project.is3D()) return computeInlineCrosslineRange();
				// In 2D mode, bins are scanned by their Bin2D value.
				return computeBinRange();
			}
			else if (sortOrder == SortOrder.Shot)
			{
				shotIndex = 0;
				// Shot order succeeds only when the shot table has at least one row.
				return shotIndex < project.getShotTable().getRowCount();
			}
			else if (sortOrder == SortOrder.Sequential)
			{
				sequentialIndex = 0;
				return sequentialIndex < totalTraces;
			}
			// Receiver order sets no cursor here, so initialize returns false for it.
			return false;
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
			return false;
		}
	}

	@Override
	public boolean readNextGather()
	{
		try
		{
			// Activate or deactivate killed traces based on the user's selection.
			boolean includeKilled = parameters.getBoolean("LoadKilled", false);
			// The killed-trace setting applies only while this gather loads; after a load the flag
			// is set back to false.
			project.setIncludeKilled(includeKilled);
			// Read the current gather based on the read type.
			traceGather.clear(false);
			if (sortOrder == SortOrder.Shot)
			{
				// Shot order ends once shotIndex passes the last shot-table row.
				if (shotIndex >= project.getShotTable().getRowCount()) return false;
				int shotIDCol = project.getShotTable().getColumnIndex("ShotID");
				int shot = project.getShotTable().getInt(shotIndex, shotIDCol);

				if (useRandomShots)
				{
					project.readShotSubset(shot, traceGather, shotWindowStart, shotWindowEnd, shotWindowStep, 0.0, 300000.0);
				}
				else
				{
					project.loadShot(traceGather, shot, true);
				}
				shotIndex++;
			}
			else if (sortOrder == SortOrder.Sequential)
			{
				if (sequentialIndex >= totalTraces) return false;
				// Reads blocks of 10000 rows: with 25000 traces the blocks start at 0, 10000 and
				// 20000, and the fourth call returns false because 30000 >= 25000.
				project.readTraces(traceGather, sequentialIndex, 10000, true);
				sequentialIndex += 10000;
				double sequentialComplete = 100.0 * sequentialIndex / totalTraces;
			}
			else if (sortOrder == SortOrder.Bin)
			{
				// In 3D mode, the input bin is sorted by inline and crossline values.
				if (project.is3D())
				{
					// Inline advances fastest. When it passes maxInline it wraps back to
					// minInline and crossline advances by one.
					if (currentInline > maxInline)
					{
						currentInline = minInline;
						currentCrossline++;
					}
					// For inlines 1 to 3 and crosslines 1 to 2 the order is (1,1), (2,1), (3,1),
					// (1,2), (2,2), (3,2); then the wrap raises crossline to 3 and the scan ends
					// here.
					if (currentCrossline > maxCrossline) return false;
					project.loadInlineCrossline(traceGather, currentInline, currentCrossline, 0, true);
					currentInline++;
				}
				else
				{
					// In 2D mode, bins are scanned by their Bin2D value.
					if (currentBin > maxBin) return false;
					project.loadCdpGather(traceGather, currentBin, 0, true);
					currentBin++;
				}
				// Bin gathers are sorted on the Trace Offset header before the filter and the
				// plotter see them.
				traceGather.sort(0, "Trace", "Offset");
			}
			else
			{
				// Receiver order reads nothing and ends the scan here.
				project.setIncludeKilled(false);
				return false;
			}
			// Add up the number of traces read.
			project.setIncludeKilled(false);
			// Counted before the offset filter, so progress reflects traces read rather than
			// traces kept.
			tracesRead += traceGather.getTraceCount();
			statusText = String.format("%d of %d", tracesRead, totalTraces);
			// Apply the offset filter, if enabled.
			if (offsetFilterEnabled) traceGather.filterByHeader("Trace", "Offset", offsetMin, offsetMax);
			// Show the gather using the plotter.
			boolean showTraces = shotInside | receiverInside | midpointInside;
			// The plotter is skipped when it is null or when none of the three inside flags is
			// set.
			if (showTraces && plotter != null) plotter.display(traceGather, shotInside, receiverInside, midpointInside);
			return true;
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
		return false;
	}

	@Override
	public void restart()
	{
		// Rewinds every cursor to the bounds found by the last initialize without rescanning the
		// tables; sortOrder and totalTraces are kept.
		shotIndex = 0;
		sequentialIndex = 0;
		currentInline = minInline;
		currentCrossline = minCrossline;
		currentBin = minBin;
		tracesRead = 0;
	}

	public long getTotalTraces()
	{
		return totalTraces;
	}

	public long getTracesRead()
	{
		return tracesRead;
	}

	@Override
	public double getProgress()
	{
		double progress = 0.0;
		// With no traces, progress stays 0 instead of dividing by zero; 5000 read of 20000 gives
		// 25.
		if (totalTraces > 0) progress = 100.0 * tracesRead / totalTraces;
		return progress;
	}

	@Override
	public DataSet getGather()
	{
		return traceGather;
	}

	protected LinearLayoutWidget	panel		= null;
	protected JComboBox<String>		sortOrderCombo;
	protected JLabel				warningLabel;
	protected JCheckBox				includeKilledCheckBox;

	@Override
	public void saveParameters()
	{
		try
		{
			// Without a panel there are no widgets to read, so the parameters are left unchanged.
			if (panel == null) return;
			String selectedOrder = (String) sortOrderCombo.getSelectedItem();
			parameters.setString("ScanPlane", selectedOrder);
			parameters.setBoolean("LoadKilled", includeKilledCheckBox.isSelected());
			// Unlike setSortOrder, this also changes the live sortOrder at once.
			sortOrder = SortOrder.valueOf(selectedOrder);
			// Cleared first so that switching back to Sequential or Shot removes an earlier
			// warning.
			warningLabel.setText(" ");
			if (sortOrder == SortOrder.Receiver)
			{
				warningLabel.setText("Receiver plane may be extremely slow!!!");
				warningLabel.setForeground(Color.red);
			}
			if (sortOrder == SortOrder.Bin)
			{
				warningLabel.setText("Bin plane may be extremely slow!!!");
				warningLabel.setForeground(Color.red);
			}
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}

	@Override
	public boolean isGuiSupported()
	{
		return true;
	}

	@Override
	public JComponent buildPanel() throws Exception
	{
		try
		{
			if (panel == null)
			{
				panel = LinearLayoutWidget.create(3, null);
				LinearLayoutWidget sortPanel = panel.addVerticalPanel(3, "Select input sort order", 0);
				sortOrderCombo = new JComboBox<String>();
				sortOrderCombo.addItem(SortOrder.Sequential.name());
				sortOrderCombo.addItem(SortOrder.Shot.name());
				sortOrderCombo.addItem(SortOrder.Receiver.name());
				sortOrderCombo.addItem(SortOrder.Bin.name());
				sortPanel.addComponent(sortOrderCombo, 0);
				String name = parameters.getString("ScanPlane", SortOrder.Sequential.name());
				try
				{
					// The combo index equals the enum ordinal because the items were added in
					// declaration order; an unknown name selects Sequential.
					sortOrderCombo.setSelectedIndex(SortOrder.valueOf(name).ordinal());
				}
				catch (Exception e)
				{
					sortOrderCombo.setSelectedIndex(0);
				}
				// The listener is attached after the initial selection, so setting it does not
				// trigger a save; saveParameters is called directly at the end instead.
				sortOrderCombo.addItemListener(this);
				warningLabel = new JLabel("");
				sortPanel.addComponent(warningLabel, 10);
				includeKilledCheckBox = new JCheckBox("Include killed traces");
				boolean includeKilled = parameters.getBoolean("LoadKilled", false);
				includeKilledCheckBox.setSelected(includeKilled);
				panel.addComponent(includeKilledCheckBox, 0);
				panel.addSpacing(10);
				saveParameters();
			}
			return panel;
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
			throw e;
		}
	}

	@Override
	public void itemStateChanged(ItemEvent e)
	{
		try
		{
			saveParameters();
		}
		catch (Exception e2)
		{
			ErrorLogger.log(e2);
		}
	}

	// Save the source gather.
	public void setInput(DataSet gatherIn) throws Exception
	{
		try
		{
			// Stored only; scanning reads from the project and does not use this gather.
			gather = gatherIn;
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
			inputValid = false;
			inputError = e.getMessage();
		}
	}

	public int getInputCount()
	{
		// This class uses a single default data set. No additional inputs are needed.
		return 1;
	}

	public boolean isInputAvailable(int inputIndex) throws Exception
	{
		boolean result = false;
		if (inputIndex == 0) result = gather != null;
		return result;
	}

	public String getInputName(int inputIndex) throws Exception
	{
		String result = "ERROR";
		if (inputIndex == 0) result = "Default";
		return result;
	}

	@Override
	public DataSet getInput(int inputIndex) throws Exception
	{
		DataSet result = null;
		if (inputIndex == 0) result = gather;
		return result;
	}

	public void reset()
	{

	}
}
