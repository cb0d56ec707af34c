/*
 * Ensemble worker that adds one constant time offset to the samples of traces in a data set. The
 * settings panel from createPanel edits the offset with a slider and, when hasSelectors is set,
 * three trace selectors, each bound to its own params section. Every edit goes through
 * saveParameters and a "Modified" broadcast. performWork later reads those same params sections
 * and flags traces through applyRangeFilter. It then shifts either every trace with data or, if
 * any selector was on, only the flagged ones, and keeps the processed set as data set index 0.
 */
package com.BrasaLin.Ensemble.Worker.TimeShift;

import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.Broadcaster;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.Data.ParamFile;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.EnsembleUtil;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.ensemble.worker.EnsembleWorker;
import com.PecosCore.util.LayoutHelper;
import com.PecosCore.Windows.Parameter.ParameterListener;
import com.PecosCore.Windows.Parameter.SliderWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Ensemble.EnsembleFlagWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;

/**
 * Listens to slider, selector and action events so that a settings change is saved and announced;
 * onBroadcast does nothing with the events it gets.
 */
public class EnsembleWorker_TimeShift extends EnsembleWorker implements ParameterListener, ActionBroadcaster.ChangeListener2, Broadcaster.BroadcastListener, ActionListener
{
    /**
     * The set last passed to performWork and the only output, served at index 0; null until
     * performWork has run.
     */
    protected DataSet dataSet = null;
    /**
     * Root of the settings panel, built once by createPanel; saveParameters treats null as "panel
     * never built" and writes nothing.
     */
    protected LinearLayoutWidget layoutPanel;
    /**
     * Holds the shift in milliseconds within -2000 to 2000; saveParameters copies its value into
     * params under "Shift".
     */
    protected SliderWidget shiftSlider;
    /**
     * These stay null unless createPanel ran with hasSelectors true; each saves into the
     * TraceFlagger1, 2 or 3 params section, and performWork reads those sections.
     */
    protected EnsembleFlagWidget selector1, selector2, selector3;

    //========================================================================================
    // EnsembleWorker_TimeShift()
    //
    //
    //========================================================================================
    public EnsembleWorker_TimeShift()
    {
        try
        {
            title = "Bulk shift";
            description = "Shift T0 by constant value";
            shortTitle = "Shift T0";
            enabled = true;
        }
        catch (Exception e)
        {
            ErrorLogger.report(e);
        }
    } //end EnsembleWorker_TimeShift()

    //========================================================================================
    // getName()
    //========================================================================================
    @Override
    public String getName()
    {
        // The fixed class name is returned whatever title or settings are in use.
        return "EnsembleWorker_TimeShift";
    } //end getName()

    //========================================================================================
    // onChanged
    //
    // callback for ParameterListener
    //========================================================================================
    public void onChanged(Object source)
    {
        try
        {
            // Settings are written before the broadcast, so params already hold the new shift and
            // selector values when listeners hear "Modified".
            saveParameters();
            broadcast(this, "Modified");
        }
        catch (Exception e)
        {
            ErrorLogger.report(e);
        }
    } //end onChanged()

    //========================================================================================
    // onBroadcast
    //
    // callback for Broadcaster
    //========================================================================================
    public void onBroadcast(Broadcaster.BroadcastEvent b, Object source, Object object)
    {

    } //end onBroadcast()

    //========================================================================================
    // onChanged
    //
    // callback for ActionBroadcaster
    //========================================================================================
    public void onChange(Object source, Object value)
    {
        try
        {
            // Does the same work as onChanged, so slider and selector changes are handled the same
            // way whichever listener interface fires.
            saveParameters();
            broadcast(this, "Modified");
        }
        catch (Exception e)
        {
            ErrorLogger.report(e);
        }
    } //end onChanged()

    //========================================================================================
    // actionPerformed(ActionEvent e)
    //========================================================================================
    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            // This path only broadcasts and does not call saveParameters, so params keep whatever
            // values they held before the action.
            broadcast(this, "Modified");
        }
        catch (Exception e2)
        {
            ErrorLogger.report(e2);
        }
    } //end actionPerformed()

    //========================================================================================
    // saveParameters()
    //========================================================================================
    @Override
    public void saveParameters()
    {
        try
        {
            // Without the panel, shiftSlider is null and getValue would throw; returning early
            // leaves the stored params untouched.
            if (layoutPanel == null)
            {
                return;
            }

            //save the parameters
            params.setDouble("Shift", shiftSlider.getValue());
            // Each selector is checked separately because all three exist only when the panel was
            // built with hasSelectors set.
            if (selector1 != null)
            {
                selector1.saveSettings();
            }
            if (selector2 != null)
            {
                selector2.saveSettings();
            }
            if (selector3 != null)
            {
                selector3.saveSettings();
            }
        }
        catch (Exception e)
        {
            ErrorLogger.report(e);
        }
    } //end saveParameters()

    //========================================================================================
    //========================================================================================
    // WRAPPER METHODS
    //
    //========================================================================================
    //========================================================================================

    //========================================================================================
    // hasSettingsPanel()
    //========================================================================================
    @Override
    public boolean hasSettingsPanel()
    {
        return true;
    } //end hasSettingsPanel()

    //========================================================================================
    // createPanel()
    //========================================================================================
    @Override
    public JComponent createPanel() throws Exception
    {
        try
        {
            // The panel is built on the first call only; later calls return the same instance, so
            // widget state carries over between openings.
            if (layoutPanel == null)
            {
                //load the parameters
                layoutPanel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 0, null);
                // The initial value comes from params, with 0.0 when "Shift" was never saved.
                double shift = params.getDouble("Shift", 0.0);
                // Passing this worker as the listener sends slider moves to onChanged, which saves
                // them and broadcasts.
                shiftSlider = new SliderWidget(this, null, "Time shift, milliseconds", 0, shift, -2000.0, 2000.0);
                shiftSlider.setShowValue(true);
                LayoutHelper.applyLayout(shiftSlider, -1, null, true);
                layoutPanel.addComponent(shiftSlider, 0);

                //show the trace selectors if enabled
                if (hasSelectors)
                {
                    layoutPanel.addSpacing(20);
                    layoutPanel.addComponent(new JLabel("Rotation only applied to the following traces"), 0);
                    JTabbedPane tabbedPane = new JTabbedPane();

                    //add your sub panels
                    selector1 = new EnsembleFlagWidget(0, null, params.getSection("TraceFlagger1"));
                    // Each selector edits its own params section, the same section that
                    // performWork later hands to applyRangeFilter.
                    tabbedPane.addTab("Selector #1", selector1);

                    //add your sub panels
                    selector2 = new EnsembleFlagWidget(0, null, params.getSection("TraceFlagger2"));
                    tabbedPane.addTab("Selector #2", selector2);

                    //add your sub panels
                    selector3 = new EnsembleFlagWidget(0, null, params.getSection("TraceFlagger3"));
                    tabbedPane.addTab("Selector #3", selector3);

                    layoutPanel.addComponent(tabbedPane, 0);
                }

                layoutPanel.addSpacing(10);
            }

            return layoutPanel;
        }
        catch (Exception e)
        {
            ErrorLogger.report(e);
            // After the error is reported it is rethrown, so the caller gets no panel instead of a
            // partly built one.
            throw e;
        }
    } //end createPanel()

    //========================================================================================
    // allowsSelectors
    //========================================================================================
    public boolean allowsSelectors()
    {
        // Returns false whatever hasSelectors holds.
        return false;
    } //end allowsSelectors()

    //========================================================================================
    //========================================================================================
    // FILTER DEFINITIONS
    //
    //========================================================================================
    //========================================================================================

    //========================================================================================
    // applyRangeFilter()
    //
    // Apply the range flagger described by the table. Return TRUE if the range
    // flagger is active, FALSE otherwise
    //========================================================================================
    protected boolean applyRangeFilter(DataSet set, ParamFile table)
    {
        try
        {
            //if the filter is off skip it.
            boolean isOn = table.getBoolean("On", false);
            // A section with no "On" key counts as off; returning false keeps that selector from
            // turning on flag-based filtering in performWork.
            if (isOn == false)
            {
                return false;
            }

            // When a key is missing, flagTraces is given "Error" for the table or column name and
            // -1.0e20 for either bound.
            EnsembleUtil.flagTraces(set, table.getString("Table", "Error"),
                    table.getString("Column", "Error"),
                    table.getDouble("Minimum", -1.0e20),
                    table.getDouble("Maximum", -1.0e20));
            return true;
        }
        catch (Exception e)
        {

            ErrorLogger.report(e);
        }

        // Reached only when an exception was caught, so a failing selector counts as inactive.
        return false;
    } //end applyRangeFilter()


    //========================================================================================
    // performWork()
    //
    // Apply offset to all active traces
    //========================================================================================
    protected void performWork(DataSet set) throws Exception
    {
        try
        {
            // Stored before any processing, so getDataSet returns this set even when the work
            // below fails.
            dataSet = set;
            int result = 0;

            boolean bSelect1 = false, bSelect2 = false, bSelect3 = false;
            // Runs before any selector, so the selectors flag on top of the reset state rather
            // than on flags left over from earlier work.
            EnsembleUtil.resetFlags(set);

            //get the trace flags
            if (hasSelectors == true)
            {
                // If hasSelectors is false, all three stay false, and every trace with data is
                // shifted.
                bSelect1 = applyRangeFilter(set, params.getSection("TraceFlagger1"));
                bSelect2 = applyRangeFilter(set, params.getSection("TraceFlagger2"));
                bSelect3 = applyRangeFilter(set, params.getSection("TraceFlagger3"));
            }

            //only use the trace flags if any selector is active
            boolean isSelected = (bSelect1 || bSelect2 || bSelect3);
            // Read from params rather than from the slider, so only a value that has already been
            // saved takes effect.
            double shift = params.getDouble("Shift", 0.0);

            for (int c = 0; c < set.getTraceCount(); c++)
            {
                Trace t = set.getTrace(c);
                boolean isActive = true;

                //use the trace flag when selectors are active
                if (isSelected)
                {
                    // Example: selector 1 is on and 2 and 3 are off, so isSelected is true; a
                    // flagged trace with data is shifted and an unflagged one keeps its times.
                    // With all three off, every trace with data is shifted.
                    isActive = t.flagged;
                }

                // Traces without data are skipped. The shift is narrowed to float, so a saved 12.5
                // ms arrives as 12.5f.
                if (isActive && t.hasData())
                {
                    //shift the trace
                    t.getSamples().shift((float) shift);
                }
            }
        }
        catch (Exception e)
        {

            ErrorLogger.report(e);
            // Failures are recorded in succeeded and errorMessage instead of being thrown, so a
            // caller must check those fields to detect them.
            succeeded = false;
            errorMessage = e.getMessage();
        }
    } //end performWork()

    //========================================================================================
    //========================================================================================
    // DATA SET ACCESS
    //========================================================================================
    //========================================================================================

    //========================================================================================
    // getDataSetCount()
    //========================================================================================
    public int getDataSetCount()
    {
        // Only one data set is ever exposed, at index 0.
        return 1;
    } //end getDataSetCount()

    //========================================================================================
    // hasDataSet(int index)
    //
    // Returns TRUE if there is data
    //========================================================================================
    public boolean hasDataSet(int index) throws Exception
    {
        // Any index other than 0 reports no data.
        if (index == 0)
        {
            // Stays false until performWork has run once, and reset does not clear it.
            return (dataSet != null);
        }

        return false;
    } //end hasDataSet()

    //========================================================================================
    // getDataSetName()
    //========================================================================================
    public String getDataSetName(int index) throws Exception
    {
        if (index == 0)
        {
            // Index 0 is named "Default"; any other index gets "ERROR".
            return "Default";
        }

        return "ERROR";
    } //end getDataSetName()

    //========================================================================================
    // getDataSet()
    //========================================================================================
    @Override
    public DataSet getDataSet(int index) throws Exception
    {
        if (index == 0)
        {
            // Returns the stored reference itself, which is null before performWork has run; any
            // other index gives null.
            return dataSet;
        }

        return null;
    } //end getDataSet()

    //========================================================================================
    // reset()
    //========================================================================================
    public void reset()
    {
    } //end reset()

} //end class EnsembleWorker_TimeShift
