package com.BrasaLin.Ensemble.Worker.DelayTime;

import com.PecosCore.Windows.Parameter.ParameterListener;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.ensemble.worker.EnsembleWorker;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.refraction.DelayTimeAnalysis;
import com.BrasaLin.survey.RefractionProject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Applies the shifts from the refraction project's delay time analysis to each branch. The same
 * branch is passed on as the single output branch, id 0. Five Boolean parameters choose which
 * shift terms are applied, and each defaults to true.
 */
public class EnsembleWorker_DelayTimeShifts extends EnsembleWorker implements ParameterListener, ActionListener
{
    /** The branch the shift time was applied to. */
    protected DataSet             branch           = null;

    /** Trace shift values. */
    protected float[]             shiftValues      = null;

    /** The parameters panel to be passed into the Workflow GUI for editing. */
    protected LinearLayoutWidget  panel;

    protected JCheckBox refractorTravelTimeBox;
    protected JCheckBox delayTimeBox;
    protected JCheckBox anisotropyBox;
    protected JCheckBox upholeBox;
    protected JCheckBox waterBottomBox;

    /** Create a new worker. */
    public EnsembleWorker_DelayTimeShifts()
    {
        try
        {
            abbreviation    = "DT";
            displayName     = "Apply delay time analysis shifts";
            category        = "Model/analysis time shifts";
            allowCancel     = true;
            createJobFolder = true;
        }
        catch(Exception ex)
        {
            ErrorLogger.log(ex);
        }
    }

    /** @return the type ID, which is also used in param files. */
    @Override
    public String getTypeId()
    {
        return "EnsembleWorker_DelayTimeShifts";
    }

    /**
     * Keep the kernel parameters in sync with the panel and notify listeners
     * when a check box changes.
     */
    @Override
    public void actionPerformed(ActionEvent evt)
    {
        try
        {
            updateParameters();
            notifyListeners(this, "Modified");
        }
        catch(Exception ex)
        {
            ErrorLogger.log(ex);
        }
    }

    /** Parameter events are not handled. */
    public void onChanged(final Object event)
    {
        return;
    }

    /** Keep the kernel parameters in sync with the panel. */
    @Override
    public void updateParameters()
    {
        try
        {
            // The check boxes exist only after getParameterPanel has built the panel. Without the
            // panel, the loaded parameters are left as they are.
            if(panel == null)
                return;


            // These keys must match those read in getParameterPanel and performWork. The
            // refractor travel time box writes ApplyVelocities. performWork passes the values to
            // distributeResiduals in the order delay times, velocities, uphole, anisotropy, water
            // bottom, which is not the order used here.
            parameters.setBoolean("ApplyVelocities", refractorTravelTimeBox.isSelected());
            parameters.setBoolean("ApplyDelayTimeAnisotropy", anisotropyBox.isSelected());
            parameters.setBoolean("ApplyDelayTimes", delayTimeBox.isSelected());
            parameters.setBoolean("ApplyUphole", upholeBox.isSelected());
            parameters.setBoolean("ApplyWaterBottom", waterBottomBox.isSelected());
        }
        catch(Exception ex)
        {
            ErrorLogger.log(ex);
        }
    }

    /** @return true if a parameter UI is provided, false if null is returned. */
    @Override
    public boolean hasParameterPanel()
    {
        return true;
    }


    /** @return the parameter UI. */
    @Override
    public JComponent getParameterPanel() throws Exception
    {
        try
        {
            if(panel == null)
            {
                // The panel is built once and cached, so later calls return the same panel and
                // check boxes.
                panel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 0, null);

                // Add description...
                JLabel label = new JLabel("<HTML>Traces not assigned to a branch will be given interpolated values</HTML>");
                panel.addComponent(label, 0);
                panel.addSpacing(15);

                label = new JLabel("<HTML><font color=\"red\">If no traces in the selected group are assigned to a branch then no shifts will be applied. </font></HTML>");
                panel.addComponent(label, 0);
                panel.addSpacing(15);

                // Get default values...
                boolean delayTimes         = parameters.getBoolean("ApplyDelayTimes",       true);
                boolean anisotropy         = parameters.getBoolean("ApplyDelayTimeAnisotropy",       true);
                boolean velocities         = parameters.getBoolean("ApplyVelocities",       true);
                boolean uphole             = parameters.getBoolean("ApplyUphole",           true);
                boolean waterBottom        = parameters.getBoolean("ApplyWaterBottom",      true);

                // Add components...
                refractorTravelTimeBox = new JCheckBox("Apply refractor travel time");
                delayTimeBox = new JCheckBox("Apply delay times");
                anisotropyBox = new JCheckBox("Apply delay time anisotropy");
                upholeBox = new JCheckBox("Apply uphole correction term");
                waterBottomBox = new JCheckBox("Apply water bottom correction term");

                refractorTravelTimeBox.setSelected(velocities);
                delayTimeBox.setSelected(delayTimes);
                upholeBox.setSelected(uphole);
                anisotropyBox.setSelected(anisotropy);
                waterBottomBox.setSelected(waterBottom);

                panel.addComponent(refractorTravelTimeBox, 0);
                panel.addComponent(delayTimeBox, 0);
                panel.addComponent(anisotropyBox, 0);
                panel.addComponent(upholeBox, 0);
                panel.addComponent(waterBottomBox, 0);

                // Every click rewrites all five parameters and reports the worker as Modified.
                refractorTravelTimeBox.addActionListener(this);
                delayTimeBox.addActionListener(this);
                upholeBox.addActionListener(this);
                anisotropyBox.addActionListener(this);
                waterBottomBox.addActionListener(this);

                panel.addSpacing(10);
            }

            return panel;
        }
        catch(Exception ex)
        {
            ErrorLogger.log(ex);
            // The error is logged and rethrown, so the caller gets no panel.
            throw ex;
        }
    }

    /**
     * Called during flow execution for all DataSet objects passed into the
     * kernel. A worker can modify, generate, delete DataSet objects as
     * required. Setting the DataSet type properly is the responsibility of the
     * user and there is no checking of type-object association.
     *
     * It is recommended that original objects are not modified.
     *
     * @throws exception If an error occurs then success is cleared and the
     *             error message is stored.
     */
    protected void performWork(DataSet branch) throws Exception
    {
        // The branch is stored before any check, so it is passed downstream unshifted when no
        // refraction project is open. That case returns without clearing success, while an
        // analysis with no branches fails the run.
        try
        {
            // Save the current branch...
            this.branch = branch;

            // Ignore if a refraction project is not open... //
            if(!RefractionProject.getInstance().isOpen())
                return;

            // Fail if the analysis has no branches... //
            DelayTimeAnalysis analyzer = RefractionProject.getInstance().getDelayTimeModel();
            if(analyzer.getBranches().getBranchCount() < 1)
            {
                success = false;
                errorMessage  = "Branch no valid";
                return;
            }

            // Apply the selected shifts to the branch... //

            analyzer.distributeResiduals(branch, parameters.getBoolean("ApplyDelayTimes", true),
                    parameters.getBoolean("ApplyVelocities", true), parameters.getBoolean("ApplyUphole", true),
                    parameters.getBoolean("ApplyDelayTimeAnisotropy", true), parameters.getBoolean("ApplyWaterBottom", true));


        }
        catch(Exception ex)
        {
            // Exceptions are not thrown on; the run is marked failed with the exception message
            // instead.
            ErrorLogger.log(ex);
            success = false;
            errorMessage  = ex.getMessage();
        }
    }

    // Inter-worker communication...

    /** Get the number of branches to process. */
    public int getBranchCount()
    {
        // There is always exactly one output branch, with id 0.
        return 1;
    }

    /** Return true if a branch was created, and getBranch will be called. */
    public boolean hasBranch(int branchId) throws Exception
    {
        // This is false until performWork has been called, and only id 0 is ever valid.
        if(branchId == 0)
            return this.branch != null;
        else
            return false;
    }

    /** @return the group name for a specific branch. */
    public String getGroupName(int branchId) throws Exception
    {
        if(branchId == 0)
            return "Default";
        else
            return "ERROR";
    }

    /** @return the branch to process. */
    @Override
    public DataSet getBranch(int branchId) throws Exception
    {
        if(branchId == 0)
            return this.branch;
        else
            return null;
    }

    /** Reset this worker for a new source. */
    public void reset()
    {
    }
}
