package com.BrasaLin.Windows.LWRS;

import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.processing.EnsembleSource;
import com.PecosCore.util.ActionBroadcaster.ChangeListener2;
import com.PecosCore.util.Broadcaster;
import com.PecosCore.util.Broadcaster.BroadcastEvent;
import com.PecosCore.util.Broadcaster.BroadcastListener;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Action.QC.Action_ComputeProfileSemblance;
import com.BrasaLin.Windows.Java2D.Java2D_VerticalStackWidget;
import com.BrasaLin.Windows.Shared.ModelCreationDialog;
import com.BrasaLin.grid2.Grid2d;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.gathers.ProfileLine;
import com.BrasaLin.graphics.GridMath;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

/** 
 *  Window computing an HVA panel from the FBP_User values of the current gather
 *  
 */
public class LwrsHvaWidget extends LinearLayoutWidget implements BroadcastListener, ActionListener {

    /** Progress bar */
    protected JProgressBar progressBar = new JProgressBar();
 
    /** Compute button*/
    protected JButton computeButton;

    /** Status text */
    protected JLabel statusLabel = new JLabel("");
 
    /** Current profile*/
    protected ProfileLine profile;

    /** Source of the gather traces */
    protected EnsembleSource dataSource;
  
    /** Shared LWRS state holding the current gather */
    protected LwrsWidget.StackHolder widgetState;

    /** Stacked displays, the bottom one shows the HVA */
    protected Java2D_VerticalStackWidget stackDisplay;

    /** Computer for semblance*/
    protected Action_ComputeProfileSemblance semblanceAction = new Action_ComputeProfileSemblance();

    /**
     * Creates the controls and the displays
     * 
     * @param widgetState   shared LWRS state holding the current gather
     */
    public LwrsHvaWidget(LwrsWidget.StackHolder widgetState, ChangeListener2 selectionListener, EnsembleSource dataSource) {
        super(LinearLayoutWidget.Orientation.Vertical, 3, null);

        try {
            // Shared state and trace source
            this.widgetState = widgetState;
            this.dataSource = dataSource;

            // Create controls
            LinearLayoutWidget controls = this.addHorizontalLayout(3,  null,  0);
            computeButton = controls.addButton("Compute", this, 0);
            controls.addComponent(progressBar, 10);
            controls.addComponent(statusLabel, 10);

            /** Three stacked displays, the last one twice as tall */
            stackDisplay = new Java2D_VerticalStackWidget(3);
            // Axes hidden on the two upper rows; only the HVA row keeps them.
            stackDisplay.setAxisVisible(0, false);
            stackDisplay.setAxisVisible(1, false);
            // Row 2 gets weight 2.0, twice the height of the other rows.
            stackDisplay.setWeight(2, 2.0);
            this.addComponent(stackDisplay, 10);

            // Listen for results
            Broadcaster.getInstance().addListener(this);
        }
        catch (Exception e) {
            ErrorLogger.log(e);
        }
    }


    /**
     * Plot the HVA grid when the semblance action has computed it
     */
    @Override
    public void onBroadcast(BroadcastEvent event, Object model, Object args) {
        try {

            // Create display of completed semblance
            if (event == BroadcastEvent.HvaComputed && model == semblanceAction) {

                // Get the HVA grid
                float[][] hva = this.semblanceAction.getSemblance();
                double minVel = this.semblanceAction.semblanceComputer.getVelocityMin();
                double maxVel = this.semblanceAction.semblanceComputer.getVelocityMax();
                // Velocities span both ends, hence count-1 gaps: 3000 to 9000 with the 100 set in
                // runCompute gives 6000/99, about 60.6 per step.
                double stepVel = (maxVel - minVel) / (this.semblanceAction.semblanceComputer.getVelocityCount() - 1);

                int vCount = hva.length;
                // First axis in steps of 1 from 0, second in velocity from minVel.
                Grid2d hvaGrid = new Grid2d(hva);
                hvaGrid.setOrigin(0.0, minVel);
                hvaGrid.setSpacing(1.0, stepVel);

                this.stackDisplay.getWidget(2).addElement(hvaGrid, 1000);
                this.stackDisplay.refreshData();
            }
        }
        catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Update when profile changes
     */
    public void setProfile(ProfileLine profile) {
        try {
            this.profile = profile;
            // Old plots belong to the previous profile, so all rows are emptied.
            this.stackDisplay.resetAll();;
        }
        catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /** The trace values are in range */
    protected boolean ready = false;
    
    /** FBP_User values of the current gather */
    protected double[] traceValues;

    /** Cleared when the display is refreshed */
    protected boolean parametersSet = false;

    protected double[] traceOffsets;

    /** UI for changing parameters used */
    protected ModelCreationDialog parameterDialog;

    /**
     * Collect the trace values of the current gather and plot them
     */
    protected void refreshDisplay() {
        try {

            // Assume not ready
            this.ready = false;
            // Reset first so every early return leaves ready false, which runCompute relies on.
            this.parametersSet = false;

            // Assume no data and quit if we cannot find it
            if (profile == null) {
                return;
            }

            // Don't do without an open gather
            DataSet gather = widgetState.stack;
            if (gather == null) {
                return;
            }

            int min = Integer.MAX_VALUE;
            int max = Integer.MIN_VALUE;
 
            // Collect the FBP_User values of the traces
            this.traceValues = new double[gather.getTraceCount()];
            int fbpIndex = gather.getHeaders().getHeaderIndex("Trace", "FBP_User");
            for (int j = 0; j < gather.getTraceCount(); j++) {
                // One value per trace, in trace order.
                this.traceValues[j] = gather.getTrace(j).getHeaderValues().getDouble(fbpIndex);
            }
 
            // Need all values within range
            if (!GridMath.getInstance().interpolateOutliers(traceValues, 0.0, 200000.0)) {
                return;
            }
            this.ready = true;

            // Plot the values against the trace index
            com.BrasaLin.Windows.Java2D.Geometry.PointSeries valueSeries = new com.BrasaLin.Windows.Java2D.Geometry.PointSeries();
            valueSeries.allocate(traceValues.length);
            for (int tIndex = 0; tIndex < gather.getTraceCount(); tIndex++) {
                // X is the trace index, Y the FBP_User value.
                valueSeries.setX(tIndex, (double) tIndex);
                valueSeries.setY(tIndex, traceValues[tIndex]);
            }
            valueSeries.round = false;

            // Show them in the top display
            this.stackDisplay.getWidget(0).addElement(valueSeries, 1000);
            stackDisplay.refreshData();
            
        }
        catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Ask for the HVA parameters and launch the semblance action
     */
    public void runCompute() {
        try {

            // Clear the displays
            this.stackDisplay.resetAll();
            
            // Rebuilds traceValues and ready from the current gather before anything is asked.
            this.refreshDisplay();

            // Don't do without trace values
            if (!this.ready) {
                return;
            }

            // Create the parameter dialog with defaults
            if (this.parameterDialog == null) {
                this.parameterDialog = new ModelCreationDialog(null, "HVA parameters", "Min velocity", "Max velocity", "Min offset", "Max offset", "Stretch mute");
                this.parameterDialog.setFieldText(0, "3000");
                this.parameterDialog.setFieldText(1, "9000");
                this.parameterDialog.setFieldText(2, "0");
                this.parameterDialog.setFieldText(3, "20000");
                this.parameterDialog.setFieldText(4, "25");
            }

            // Ask for the parameters
            this.parameterDialog.showDialog();
            if (!parameterDialog.confirmed) {
                return;
            }
            double minVelocity = this.parameterDialog.getFieldDouble(0, 3000.0, 500.0, 15000.0);
            // The bounds follow the entered minimum: a minimum of 3000 allows a maximum from 3010
            // to 23000.
            double maxVelocity = this.parameterDialog.getFieldDouble(1, minVelocity + 1000.0, minVelocity + 10.0, minVelocity + 20000.0);
            double minOffset = this.parameterDialog.getFieldDouble(2, 0.0, 0.0, 15000.0);
            double maxOffset = this.parameterDialog.getFieldDouble(3, minOffset + 1000.0, minOffset + 10.0, minOffset + 20000.0);
            double stretchMute = this.parameterDialog.getFieldDouble(4, 25.0, 5.0, 50.0);

            // Get ready to run the semblance computer
            this.semblanceAction.semblanceComputer.ready = false;
            this.semblanceAction.computeHva = true;
            this.semblanceAction.recomputeOnLoad = false;

            // Set the profile, trace values and ranges
            this.semblanceAction.profile = this.profile;
            // The action keeps this array; refreshDisplay makes a new array each run, so the next
            // run does not change it.
            this.semblanceAction.traceValues = this.traceValues;
            this.semblanceAction.semblanceComputer.setOffsetRange(minOffset, maxOffset);
            this.semblanceAction.semblanceComputer.setVelocityRange(minVelocity, maxVelocity);
            // The same count sets the velocity step computed in onModelEvent.
            this.semblanceAction.semblanceComputer.setVelocityCount(100);
            this.semblanceAction.semblanceComputer.setTimeRange(0.0, 3000.0);
            this.semblanceAction.semblanceComputer.setTimeStep(8.0);
            this.semblanceAction.semblanceComputer.setSmoothing(stretchMute);
            
            // Prepare the trace source and hand it to the action
            dataSource.prepare();
            this.semblanceAction.gatherTransform = dataSource;

            // Launch the semblance action
            RefractionProject.getInstance().runAction(this.semblanceAction);
        }
        catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Run the computation when the compute button is pushed
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        try {

            // Handle each button pushed
            if (e.getSource() == computeButton) {
                this.runCompute();
            }
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }
}
