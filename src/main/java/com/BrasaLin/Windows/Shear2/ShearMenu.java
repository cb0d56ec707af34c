/*
 * Builds a "P-SV" menu whose items run the shear-wave workflow: import delay times, check branch
 * assignment, recompute delay times from user picks, derive converted velocities, and compute
 * statics, plus opening a rotation widget. actionPerformed routes each click to a handler by
 * comparing the event source with the stored item fields. The scratch arrays and column-index
 * arrays are fields shared by computeShearVelocities and computeStatics and refilled on every
 * call. computeStatics reads its name, datum and velocity from staticsDialog, so it must run only
 * after showStaticsDialog has created and confirmed that dialog.
 */
package com.BrasaLin.Windows.Shear2;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.Windows.Shared.WindowHost;
import com.PecosCore.util.AppContext;
import com.PecosCore.util.ColumnNames;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Action.Refraction.DelayTime.Action_DelayTime_DelayTimeUpdate;
import com.BrasaLin.Action.ActionList;
import com.BrasaLin.Windows.Refraction.DelayTime.BranchAssignmentDialog;
import com.BrasaLin.Windows.Refraction.DelayTime.BranchAssignmentWidget;
import com.BrasaLin.Windows.Refraction.DelayTime.DelayTimeImportDialog;
import com.BrasaLin.Windows.Shear.ShearRotationWidget;
import com.BrasaLin.survey.RefractionProject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

public class ShearMenu implements ActionListener
{
    /**
     * Created at field initialisation so the constructor can attach it to the bar before adding
     * items.
     */
    protected JMenu menu = new JMenu("P-SV");

    protected JMenuItem importDelayItem;
    protected JMenuItem checkBranchItem;
    protected JMenuItem receiverDelayItem;
    protected JMenuItem weatheringVelocityItem;
    protected JMenuItem staticsItem;
    protected JMenuItem shearRotationItem;


    /**
     * Any exception is logged and the rest of the menu is left unbuilt, so items after the failure
     * point stay null and never match in actionPerformed.
     */
    public ShearMenu(JMenuBar menuBar)
    {
        try
        {
            menuBar.add(menu);

            importDelayItem = createMenuItem(menu, "1) Import P-wave delay time data from another project");
            checkBranchItem = createMenuItem(menu, "2) Check branch assignment using picks");
            receiverDelayItem = createMenuItem(menu, "3) Compute shear-wave receiver delay times");
            weatheringVelocityItem = createMenuItem(menu, "4) Compute shear wave weathering velocity");
            staticsItem = createMenuItem(menu, "5) Compute shear wave statics");

            menu.addSeparator();

            shearRotationItem = createMenuItem(menu, "Shear rotation display");
        }
        catch (Exception ex)
        { ErrorLogger.logException(ex); }
    }


    /**
     * Registers this object as the item's listener, so every item click arrives in
     * actionPerformed; returns null if adding fails.
     */
    protected JMenuItem createMenuItem(JMenu menu, String text)
    {
        try
        {
            JMenuItem item = new JMenuItem(text);
            menu.add(item);
            item.addActionListener(this);
            return item;
        }
        catch (Exception ex)
        { ErrorLogger.logException(ex);  return null; }
    }


    /**
     * Queues a single delay-time update driven by the FBP_User picks and runs it immediately
     * through the project's action sequence.
     */
    protected void applyUserPicks()
    {
        try
        {
            // Only informs; the update proceeds once the message is closed.
            JOptionPane.showMessageDialog(null,
                    "This will use FBP_User picks to modify the following:\n" +
                            "Receiver: CW_DELAYTIME, \n" +
                            "Shot: CW_DELAYTIME, \n", "", JOptionPane.INFORMATION_MESSAGE);

            final RefractionProject project = RefractionProject.getInstance();
            RefractionProject.getInstance().getDelayTimeModel().getBranches().getBranchCount();

            final ActionList actions = project.getActionSequence();
            // Emptied first so runActions executes only the update built below and not actions
            // queued earlier.
            actions.clearActions();

            final Action_DelayTime_DelayTimeUpdate action = new Action_DelayTime_DelayTimeUpdate();

            action.updateDelayTimes = true;
            action.useOffsetLimit = false;
            action.offsetLimit = 200.0;

            action.parameters.setString("PickVersion", "FBP_User");
            action.parameters.setInt("IterationCount", 12);
            action.parameters.setBoolean("EnsureNoDCBias", false);
            action.parameters.setBoolean("UseAnisotropy", false);
            action.useLayerFocus = false;
            action.limitSearchLength = false;
            action.searchLength = 100.0;
            action.verifyPChannel = true;
            action.smoothReceiverElevations = false;
            action.parameters.setBoolean("ResetDelayTimes", false);

            actions.addAction(action);

            project.runActions();
        }
        catch (Exception ex)
        { ErrorLogger.logException(ex); }
    }


    /**
     * Per-row scratch values indexed by layer, with index 0 for the surface; since loops index up
     * to layerCount, more than 19 branches throws out of bounds, which the catch only logs.
     */
    protected double[] elevations = new double[20];
    protected double[] delayTimes = new double[20];
    protected double[] deltas = new double[20];
    protected double[] velocities = new double[20];
    protected double[] convertedVelocities = new double[20];

    protected int[] elevationColumns = new int[20];
    protected int[] delayTimeColumns = new int[20];
    protected int[] velocityColumns = new int[20];

    /**
     * Indices of the converted-velocity columns, one per layer, set by both compute methods before
     * any row is read.
     */
    protected int[] outputColumns = new int[20];


    /**
     * For every trace that is not killed, derives a converted velocity per layer from elevations,
     * delay times and velocities, working from the top layer down. Killed traces then receive a
     * distance-weighted average of the valid traces' values. Finally each converted-velocity
     * column is saved to the geometry database.
     */
    protected void computeShearVelocities(DataTable dataTable)
    {
        try
        {
            final RefractionProject project = RefractionProject.getInstance();
            final int layerCount = RefractionProject.getInstance().getDelayTimeModel().getBranches().getBranchCount();

            velocityColumns[0] = dataTable.getColumnIndex(ColumnNames.velocityColumn(0));
            elevationColumns[0] = dataTable.getColumnIndex(ColumnNames.elevationColumn(0));

            for (int layer = 1; layer <= layerCount; ++layer)
            {
                velocityColumns[layer] = dataTable.getColumnIndex(ColumnNames.velocityColumn(layer));
                elevationColumns[layer] = dataTable.getColumnIndex(ColumnNames.elevationColumn(layer));
                delayTimeColumns[layer] = dataTable.getColumnIndex(ColumnNames.delayTimeColumn(layer));
            }

            for (int layer = 0; layer < layerCount; ++layer)
            {
                outputColumns[layer] = dataTable.addColumn(ColumnNames.convertedVelocityColumn(layer), DataType.Double);
                // Registers the column with the geometry database under the table's name so the
                // saveColumn call at the end has a target.
                project.getGeometryDatabase().addColumn(dataTable.getName(), ColumnNames.convertedVelocityColumn(layer), DataType.Double);
            }

            final int killedColumn = dataTable.getColumnIndex("Killed");

            for (int row = 0; row < dataTable.getRowCount(); ++row)
            {
                if (dataTable.getBoolean(row, killedColumn))  // skip killed traces
                    continue;

                // Surface elevation, the top of the first layer.
                elevations[0] = dataTable.getDouble(row, elevationColumns[0]);

                for (int layer = 1; layer <= layerCount; ++layer)
                {
                    elevations[layer] = dataTable.getDouble(row, elevationColumns[layer]);
                    // Delay times are scaled by 0.001, e.g. 25 becomes 0.025, matching the units
                    // of extra below.
                    delayTimes[layer] = 0.001 * dataTable.getDouble(row, delayTimeColumns[layer]);
                    velocities[layer] = dataTable.getDouble(row, velocityColumns[layer]);
                    // Difference between consecutive elevations, e.g. 1200 and 1150 give 50.
                    deltas[layer - 1] = elevations[layer - 1] - elevations[layer];
                }

                // Layers must run shallow to deep, because the inner sum uses converted velocities of
                // shallower layers computed earlier for this same row. Math.sqrt gives NaN when a
                // converted velocity exceeds h, and the NaN carries into deeper layers.
                for (int layer = 0; layer < layerCount; ++layer)
                {
                    // Velocity of the layer beneath the current one, index layer + 1.
                    final double h = velocities[layer + 1];
                    double sum = 0.0;

                    // Adds the delay contribution of each shallower layer, i.e. thickness times
                    // sqrt(h² − v²) / (h·v) using that layer's converted velocity.
                    for (int iLayer = 0; iLayer <= layer - 1; ++iLayer)
                        sum += deltas[iLayer] * Math.sqrt(h * h - convertedVelocities[iLayer] * convertedVelocities[iLayer]) /
                                (h * convertedVelocities[iLayer]);

                    // Remaining delay after the shallower layers, floored at 0.001 so the square
                    // root below stays positive; e.g. delay 0.020 with sum 0.025 gives −0.005,
                    // raised to 0.001.
                    final double extra = Math.max(0.001, delayTimes[layer + 1] - sum);

                    // Example: thickness 50, h 1000, extra 0.03 give 50·1000 / sqrt(2500 + 900) ≈
                    // 857.5.
                    convertedVelocities[layer] = deltas[layer] * h / Math.sqrt((deltas[layer] * deltas[layer]) + h * h * extra * extra);
                }

                // Save the results
                for (int layer = 0; layer < layerCount; ++layer)
                    dataTable.setDouble(row, outputColumns[layer], convertedVelocities[layer]);
            }

            // Smooth velocities on the killed traces

            final int xColumn = dataTable.getColumnIndex("Easting");
            // Easting and Northing give the distances for weighting.
            final int yColumn = dataTable.getColumnIndex("Northing");

            for (int row = 0; row < dataTable.getRowCount(); ++row)
            {
                // Second pass fills only killed traces, using values the first pass wrote for the
                // valid ones.
                if (! dataTable.getBoolean(row, killedColumn))               // this is a valid trace
                    continue;

                final double xr = dataTable.getDouble(row, xColumn);
                final double yr = dataTable.getDouble(row, yColumn);

                for (int layer = 0; layer < layerCount; ++layer)
                {
                    double sum = 0.0;
                    // A tiny starting weight avoids dividing by zero; with no valid traces, the
                    // average comes out as 0.
                    double wSum = 1e-20;

                    // Scans every row for every killed row and layer, so cost grows with the
                    // square of the row count.
                    for (int iRow = 0; iRow < dataTable.getRowCount(); ++iRow)
                    {
                        if (dataTable.getBoolean(iRow, killedColumn))        // not a valid destination
                        	continue;
                            
                        final double dx = xr - dataTable.getDouble(iRow, xColumn);
                        final double dy = yr - dataTable.getDouble(iRow, yColumn);

                        final double convertedVelocity = dataTable.getDouble(iRow, outputColumns[layer]);
                        
                        // Inverse-distance weight
                        final double w = 100.0 / (100.0 + dx * dx + dy * dy);

                        sum += convertedVelocity * w;
                        wSum += w;
                    }

                    // Enter the weighted average for this layer
                    dataTable.setDouble(row, outputColumns[layer], sum / wSum);
                }
            }

            // Written only after the smoothing pass so killed traces are saved with their averaged
            // values.
            for (int layer = 0; layer < layerCount; ++layer)
                project.getGeometryDatabase().saveColumn(dataTable, ColumnNames.convertedVelocityColumn(layer));
        }
        catch (Exception ex)
        { ErrorLogger.logException(ex); }
    }


    protected void updateVelocities()
    {
        try
        {
            // Closing this message always proceeds; nothing here cancels.
            JOptionPane.showMessageDialog(null,
                    "This will modify the following:\n" +
                            "Receiver: CW_VELOCITY, \n" +
                            "Shot: CW_VELOCITY, \n", "", JOptionPane.INFORMATION_MESSAGE);

            final RefractionProject project = RefractionProject.getInstance();
            RefractionProject.getInstance().getDelayTimeModel().getBranches().getBranchCount();

           	// Receiver table first, then shot table; each call adds its own columns and saves
           	// them.
           	computeShearVelocities(project.getReceiverTable());
           	computeShearVelocities(project.getShotTable());

        }
        catch (Exception ex)
        { ErrorLogger.logException(ex); }
    }


    protected void clearResults()
    {
    }


    /**
     * Writes a statics column where each trace's value is the replacement-velocity time from the
     * deepest layer base to the datum minus the time through the layers above it. Requires
     * staticsDialog to be set.
     */
    protected void computeStatics(DataTable dataTable)
    {
        try
        {
            final RefractionProject project = RefractionProject.getInstance();

            final String staticsColumn = staticsDialog.getStaticsName();

            final double replacementVelocity = staticsDialog.getReplacementVelocity();
            final double datum = staticsDialog.getDatum();

            final int layerCount = RefractionProject.getInstance().getDelayTimeModel().getBranches().getBranchCount();

            velocityColumns[0] = dataTable.getColumnIndex(ColumnNames.velocityColumn(0));
            elevationColumns[0] = dataTable.getColumnIndex(ColumnNames.elevationColumn(0));

            for (int layer = 1; layer <= layerCount; ++layer)
            {
                velocityColumns[layer] = dataTable.getColumnIndex(ColumnNames.velocityColumn(layer));
                elevationColumns[layer] = dataTable.getColumnIndex(ColumnNames.elevationColumn(layer));
                delayTimeColumns[layer] = dataTable.getColumnIndex(ColumnNames.delayTimeColumn(layer));
            }

            for (int layer = 0; layer < layerCount; ++layer)
            {
                outputColumns[layer] = dataTable.addColumn(ColumnNames.convertedVelocityColumn(layer), DataType.Double);
            }

            // Index of the new statics column, holding one value per row.
            final int staticsColumnI = dataTable.addColumn(staticsColumn, DataType.Double);

            // Add up the weathered layer Vs items on a per-trace basis
            for (int row = 0; row < dataTable.getRowCount(); ++row)
            {
                double sum = 0.0;

                for (int layer = 0; layer < layerCount; ++layer)
                {
                    // Layer thickness divided by converted velocity, times 1000; e.g. 50 at 1000
                    // adds 50.
                    sum += 1000.0 * (dataTable.getDouble(row, elevationColumns[layer]) - dataTable.getDouble(row, elevationColumns[layer + 1])) / dataTable.getDouble(row, outputColumns[layer]);
                }

                // Example: datum 6000, base elevation 5900, replacement velocity 5000 give
                // 1000·100/5000 = 20; minus a layer sum of 50 gives −30.
                dataTable.setDouble(row, staticsColumnI, 1000.0 * (datum - dataTable.getDouble(row, elevationColumns[layerCount])) / replacementVelocity - sum);
            }

            project.getGeometryDatabase().addColumn(dataTable.getName(), staticsColumn, DataType.Double);
            // The column is registered before it is saved so the database knows it.
            project.getGeometryDatabase().saveColumn(dataTable, staticsColumn);
        }
        catch (Exception ex)
        { ErrorLogger.logException(ex); }
    }


    protected ShearStaticsDialog staticsDialog;

    protected void showStaticsDialog()
    {
        try
        {
            // The constructor shows the modal dialog and blocks until it is disposed, so confirmed
            // is final when read on the next line.
            staticsDialog = new ShearStaticsDialog();
            if (! staticsDialog.confirmed)
                return;

            final RefractionProject project = RefractionProject.getInstance();

            computeStatics(project.getReceiverTable());
            computeStatics(project.getShotTable());
            // Called once, after both tables hold their new statics.
            project.notifyDataChanged();
        }
        catch (Exception ex)
        { ErrorLogger.logException(ex); }
    }


    /**
     * Created on first use and reused, so settings made in the dialog persist between openings.
     */
    protected DelayTimeImportDialog importDialog = null;


    @Override
    public void actionPerformed(ActionEvent event)
    {
        try
        {
            final WindowHost gui = AppContext.getInstance().getWindowHost();

            // Identity comparison against the stored items; a source matching none falls through
            // and nothing happens.
            if (event.getSource() == shearRotationItem)
            {
                gui.openWidget(ShearRotationWidget.class.getName(),
                        "Rotate", "Rotate",
                        true);
                return;
            }

            if (event.getSource() == staticsItem)
            {
                showStaticsDialog();
                return;
            }

            if (event.getSource() == weatheringVelocityItem)
            {
                updateVelocities();
                return;
            }

            if (event.getSource() == receiverDelayItem)
            {
                applyUserPicks();
                return;
            }

            if (event.getSource() == checkBranchItem)
            {
                // A new dialog on every click; no reference is kept.
                new BranchAssignmentDialog(BranchAssignmentWidget.DisplayMode.Picks, true);
                return;
            }

            if (event.getSource() == importDelayItem)
            {
                if (importDialog == null)
                    importDialog = new DelayTimeImportDialog(false);

                importDialog.showDialog();
                return;
            }
            
        }
        catch (Exception ex)
        { ErrorLogger.logException(ex); }
    }

}
