package com.BrasaLin.Windows.Refraction.Database;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.Data.MemoryDataTable;
import com.PecosCore.Windows.Shared.ComboStringListWrapper;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ActionBroadcaster.ChangeListener2;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.NumberParser;
import com.BrasaLin.Windows.Java2D.Geometry.ExclusionPolygon;
import com.BrasaLin.database.Database;
import com.BrasaLin.grid2.Grid3D;
import com.BrasaLin.survey.RefractionProject;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Dialog used to assign values to columns in either/both the shot
 * or receiver tables. The user specifies a min/max range of valid
 * values (data outside of these values will be replaced), and the
 * column to be modified. The modification method will use all
 * valid values in the user-specified tables to assign interpolated
 * values to the specified column in the specified tables. <BR><BR>
 * 
 * Alternatively, values of rows inside the exclusion polygon can be
 * replaced with values interpolated from the rows outside of it.
 */
public class InterpolateBadValuesDialog extends JDialog
    implements ChangeListener2, ActionListener {
    protected RefractionProject project; // backlink to datamodel

    protected JButton closeButton = new JButton("Close");
    protected JButton interpolateButton = new JButton("Interpolate");
    
    protected JCheckBox shotTableCheck = new JCheckBox("Modify the shot table");
    protected JCheckBox receiverTableCheck = 
        new JCheckBox("Modify the receiver table");    

    protected JCheckBox useShotCheck = 
            new JCheckBox("Use the shot table to compute interpolated values");
    protected JCheckBox useReceiverCheck = new JCheckBox(
            "Use the receiver table to compute interpolated values");
    protected JCheckBox inverseSquareCheck = new JCheckBox(
            "Use inverse-square interpolation (slower!)");

    protected ComboStringListWrapper columnCombo = 
                new ComboStringListWrapper();

    protected JRadioButton useValuesRadio = 
        new JRadioButton("Use values to determine which rows will be interpolated");
    protected JRadioButton polygonRadio =
            new JRadioButton("Interpolate data inside polygon");
    protected ButtonGroup methodGroup = new ButtonGroup();

    protected LinearLayoutWidget validRangePanel;
    protected JLabel rangeNoteLabel = new JLabel(" ");
    protected JTextField minField = new JTextField("-1000000"); // min range
    protected JTextField maxField = new JTextField("1000000"); // max range

    protected JLabel statusLabel = new JLabel("ll");

    //-----------------------------------------------------------------------
    /**
     * Constructor. Shows dialog box
     */
    public InterpolateBadValuesDialog() {
        try {
            project = RefractionProject.getInstance();
            project.getPolygon();

            // build dialog to hold all controls
            getContentPane().setLayout(new BorderLayout());

            // build basic layout containers
            LinearLayoutWidget pv = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 3, null);

            LinearLayoutWidget tablePanel = pv.addLayout(LinearLayoutWidget.Orientation.Vertical, 3, 
                "Use which tables", 0);
            tablePanel.addComponent(useShotCheck, 0);
            tablePanel.addComponent(useReceiverCheck, 0);
            useShotCheck.addActionListener(this);
            // The listener is attached before setSelected, but setSelected does not fire an
            // ActionEvent. So these defaults do not trigger refreshColumns; the explicit call
            // after pack builds the list.
            useShotCheck.setSelected(true);
            useReceiverCheck.addActionListener(this);
            useReceiverCheck.setSelected(true);

            LinearLayoutWidget columnPanel = pv.addLayout(LinearLayoutWidget.Orientation.Vertical, 3, 
                "Modify which column", 0);
            columnPanel.addComponent(columnCombo, 0);
            columnPanel.addComponent(statusLabel, 0);
            columnCombo.getBroadcaster().addListener(this);
            columnCombo.selectItem("Elevation");
            
            LinearLayoutWidget selectionPanel = pv.addLayout(LinearLayoutWidget.Orientation.Vertical, 3, 
            "Data selection method", 0);
            selectionPanel.addComponent(useValuesRadio, 0);
            selectionPanel.addComponent(polygonRadio, 0);
            polygonRadio.addActionListener(this);
            useValuesRadio.addActionListener(this);
            methodGroup.add(useValuesRadio);
            methodGroup.add(polygonRadio);
            useValuesRadio.setSelected(true);
            // Polygon mode is offered only when the exclusion polygon is valid. This is set only
            // here, so it is not rechecked while the dialog is open.
            polygonRadio.setEnabled(project.getPolygon().isValid());
            
            validRangePanel = pv.addLayout(LinearLayoutWidget.Orientation.Vertical, 3, 
                "Valid values", 0);
            validRangePanel.addComponent(new JLabel("<HTML>Values OUTSIDE of the following " +
            		"minimum and maximum will be interpolated</HTML>"), 0);
            validRangePanel.addComponent(rangeNoteLabel, 0);
            
            GridLayoutWidget ga = validRangePanel.addGrid(3, 0);
            ga.addRow(0, new JLabel("Minimum"), minField);
            ga.addRow(1, new JLabel("Maximum"), maxField);

            LinearLayoutWidget editPanel = pv.addLayout(LinearLayoutWidget.Orientation.Vertical, 3, 
                "Modify which tables", 0);
            editPanel.addComponent(shotTableCheck, 0);
            editPanel.addComponent(receiverTableCheck, 0);
            shotTableCheck.addActionListener(this);
            shotTableCheck.setSelected(true);
            receiverTableCheck.addActionListener(this);
            receiverTableCheck.setSelected(true);

            pv.addComponent(inverseSquareCheck, 0);
            
            LinearLayoutWidget bar = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Horizontal, 3, null);
            bar.addSpacing(10);
            bar.addComponent(interpolateButton, 0);
            bar.addComponent(closeButton, 0);
            bar.addSpacing(10);
                
            interpolateButton.addActionListener(this);
            closeButton.addActionListener(this);

            getContentPane().add(pv, BorderLayout.CENTER);
            getContentPane().add(bar, BorderLayout.SOUTH);

            // make myself visible
            setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            setDefaultCloseOperation( JDialog.DISPOSE_ON_CLOSE );
            pack();
            // Fills the column list from the default check box states and runs validateInputs,
            // which decides whether Interpolate starts enabled. It must come after every check box
            // has its default.
            refreshColumns();
            setTitle("Interpolate bad values");
            setLocationRelativeTo(null);
            // The dialog is application-modal, so setVisible blocks until the dialog is disposed.
            // The constructor returns, and requestFocus runs, only after it closes.
            setVisible(true);
            requestFocus();
        } // catch errors
        catch(Exception e) {
            ErrorLogger.log(e);
        }
    } // constructor

    //-----------------------------------------------------------------------
    /**
     * Fill the column list with the columns of the selected tables.
     */
    protected void refreshColumns() {
        try {
            // A table counts if it is either a source or a target, so the list covers every table
            // the edit reads or writes.
            boolean bUseRcvr = useReceiverCheck.isSelected() || receiverTableCheck.isSelected();
            boolean bUseShot = useShotCheck.isSelected() || shotTableCheck.isSelected();
            
            ArrayList<String> aNames = null;
            if(bUseShot == true && bUseRcvr == false) {
                aNames = getDatabase().getColumnNames("Shot");
            }
            if(bUseShot == false && bUseRcvr == true) {
                aNames = getDatabase().getColumnNames("Receiver");
            }
            if(bUseShot == true && bUseRcvr == true) {
                aNames = getDatabase().getCommonColumns("Receiver", "Shot");
            }

            // With neither table selected, aNames stays null. The combo is then disabled, and
            // validateInputs reports it.
            columnCombo.setEnabled(aNames != null);
            if(aNames != null) 
                columnCombo.setItems(aNames);
            validateInputs();
        } // try
        catch(Exception e) {
            ErrorLogger.log(e);
        }
    }
    
    //-----------------------------------------------------------------------
    /**
     * Apply the edits to the specified tables.
     */
    protected void applyRangeInterpolation() {
        try {
            // check input parameters
            if(!validateInputs()) return;
            String columnName = columnCombo.getSelectedString();

            // min must be less than max
            double dMin = NumberParser.parseDouble(minField, 0, -1e30, 1e30);
            double dMax = NumberParser.parseDouble(maxField, 0, -1e30, 1e30);
            // Equal bounds are refused too: min 5 and max 5 is rejected. This return comes before
            // the wait cursor is set, so nothing needs restoring.
            if (dMin >= dMax) {
                statusLabel.setText("Minimum >= Maximum???");
                statusLabel.setForeground(Color.red);
                return;
            }
            
            // build the interpolation model
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            // Reset the grid before adding samples. All addSample calls must follow these two
            // calls.
            Grid3D grid = project.newGrid3D();
            grid.initializeDefault();
            grid.clearAccumulators();
            
            // plot all in range data from selected tables in output grid
            int valid = 0;
            // Receiver and shot samples go into the same grid. The count is summed over both
            // tables, so one table with data is enough.
            if (useReceiverCheck.isSelected())
                valid += loadInRangePoints(project.getReceiverTable(), grid);
            if (useShotCheck.isSelected())
                valid += loadInRangePoints(project.getShotTable(), grid);
            // A return here skips the cursor reset at the end of the method, so the cursor is
            // restored before leaving.
            if(valid < 1) {
                statusLabel.setText("No valid data inside range");
                statusLabel.setForeground(Color.red);
                setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                return;
            }
            
            // build the model
            grid.computeGrid(5);

            // apply model to specified tables
            if (receiverTableCheck.isSelected()) {
                // Each table is edited in memory first. updateColumnValues is then given that same
                // table and column.
                fillOutOfRangeFromGrid(project.getReceiverTable(), grid);
                getDatabase().updateColumnValues(project.getReceiverTable(), 
                    columnName);
            }
            if (shotTableCheck.isSelected()) {
                fillOutOfRangeFromGrid(project.getShotTable(), grid);
                getDatabase().updateColumnValues(project.getShotTable(), 
                    columnName);
            }
        } // try
        catch(Exception e) {
            ErrorLogger.log(e);
        }
        // Runs after both the normal path and a logged exception, so the wait cursor is not left
        // on.
        try {
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        } // catch
        catch(Exception e) {
            ErrorLogger.log(e);
        }
        
    } // applyRangeInterpolation

    /**
     * Grid-based polygon mode. Builds the grid from every row outside the exclusion polygon, then
     * replaces the rows inside it and writes an edit file per modified table.
     */
    protected void interpolateOutsidePolygon() {
        try {
            // check input parameters
            if(!validateInputs()) return;
            String columnName = columnCombo.getSelectedString();

            // build the interpolation model
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            Grid3D grid = project.newGrid3D();
            grid.initializeDefault();
            grid.clearAccumulators();
            
            // plot all data outside the polygon from selected tables in output grid
            int valid = 0;
            if (useReceiverCheck.isSelected())
                valid += loadOutsidePolygonPoints(project.getReceiverTable(), grid);
            if (useShotCheck.isSelected())
                valid += loadOutsidePolygonPoints(project.getShotTable(), grid);
            if(valid < 1) {
                statusLabel.setText("No valid data outside polygon");
                statusLabel.setForeground(Color.red);
                setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                return;
            }
            
            // build the model
            grid.computeGrid(1);

            // apply model to specified tables
            if (receiverTableCheck.isSelected()) {
                // Replaces this table's in-polygon values from the grid and saves old and new
                // values, before the table is updated.
                writeEditLog(project.getReceiverTable(), grid);
                getDatabase().updateColumnValues(project.getReceiverTable(), 
                    columnName);
            }
            if (shotTableCheck.isSelected()) {
                writeEditLog(project.getShotTable(), grid);
                getDatabase().updateColumnValues(project.getShotTable(), 
                    columnName);
            }
        } // try
        catch(Exception e) {
            ErrorLogger.log(e);
        }
        try {
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        } // catch
        catch(Exception e) {
            ErrorLogger.log(e);
        }        
    } //interpolateOutsidePolygon

    protected void runInterpolation() {
        try {
            // check input parameters
            if(!validateInputs()) return;
            
            // branch on user-selected options
            if(polygonRadio.isSelected()) {
                // There are four paths: polygon or value selection, each with a grid method or a
                // per-row inverse-square method. Every callee runs validateInputs again itself.
                if(!inverseSquareCheck.isSelected()) {
                    interpolateOutsidePolygon();
                    return;
                }
                else {
                    runPolygonInverseSquare();
                    return;
                }
            }
            else if(useValuesRadio.isSelected()) {
                if(!inverseSquareCheck.isSelected()) {
                    applyRangeInterpolation();
                    return;
                }
                else
                {
                    runRangeInverseSquare();
                    return;
                }
            }
        } // try
        catch(Exception e) {
            ErrorLogger.log(e);
        }
        
    } // runInterpolation
    
    /**
     * Accumulated sum of distance weighted values
     */
    protected double weightedSum=0.0;

    /**
     * Accumulated sum of distance weights
     */
    protected double weightTotal=0.0;

    /**
     * Inverse-square range mode. Every row of dt whose selected column is outside [min, max] gets
     * the weighted average of the in-range, non-killed rows of the source tables.
     */
    protected void interpolateOutOfRangeValues(DataTable dt) {
        try {
            project.getPolygon();
            String columnName = columnCombo.getSelectedString();
            double dMin = NumberParser.parseDouble(minField, 0, -1e30, 1e30);
            double dMax = NumberParser.parseDouble(maxField, 0, -1e30, 1e30);
            int iEast = dt.getColumnIndex("Easting");
            int iNorth = dt.getColumnIndex("Northing");
            int iDataIndex = dt.getColumnIndex(columnName);
            for(int i=0; i<dt.getRowCount(); i++) {
                double value = dt.getDouble(i, iDataIndex);
                double dX = dt.getDouble(i, iEast);
                double dY = dt.getDouble(i, iNorth);
                // Bounds are inclusive. With the default -1000000..1000000 range, a value of
                // 1000000 is kept and 1000001 is replaced. Each replacement is written before the
                // next row is read, and accumulateRangeWeights reads current table values. So when
                // this table is also a source, a replaced value that lands in range counts toward
                // later rows.
                if(value < dMin || value > dMax) {
                    weightedSum=0.0;
                    // Start the weight total at 1e-40 instead of zero so the division below can
                    // never be 0/0. If no source row qualifies, the row is set to 0/1e-40 = 0, not
                    // NaN. Both sums are instance fields, so they must be reset here before each
                    // target row.
                    weightTotal=1e-40;
                    if (useReceiverCheck.isSelected())
                        accumulateRangeWeights(project.getReceiverTable(), 
                            dX, dY);
                    if (useShotCheck.isSelected())
                        accumulateRangeWeights(project.getShotTable(), dX, dY);
                    dt.setDouble(i, iDataIndex, weightedSum/weightTotal);
                }
            }
        } // try
        catch(Exception e) {
            ErrorLogger.log(e);
        }
    } // interpolateOutOfRangeValues

    /**
     * Replace the values of all rows inside the exclusion polygon with
     * distance weighted values computed from the rows outside of it.
     * @param dt DataTable where values should be written
     */
    protected void interpolateOutsidePolygonValues(DataTable dt) {
        try {
            ExclusionPolygon poly = project.getPolygon();
            String columnName = columnCombo.getSelectedString();
            NumberParser.parseDouble(minField, 0, -1e30, 1e30);
            NumberParser.parseDouble(maxField, 0, -1e30, 1e30);
            int iEast = dt.getColumnIndex("Easting");
            int iNorth = dt.getColumnIndex("Northing");
            int iDataIndex = dt.getColumnIndex(columnName);
            for(int i=0; i<dt.getRowCount(); i++) {
                dt.getDouble(i, iDataIndex);
                double dX = dt.getDouble(i, iEast);
                double dY = dt.getDouble(i, iNorth);
                if(poly.contains(dX, dY)) {
                    weightedSum=0.0;
                    // Same 1e-40 floor as the range method. If no row outside the polygon
                    // qualifies, the cell is set to 0.
                    weightTotal=1e-40;
                    if (useReceiverCheck.isSelected())
                        accumulateInverseSquareWeights(project.getReceiverTable(), 
                            dX, dY);
                    if (useShotCheck.isSelected())
                        accumulateInverseSquareWeights(project.getShotTable(), dX, dY);
                    dt.setDouble(i, iDataIndex, weightedSum/weightTotal);
                }
            }
        } // try
        catch(Exception e) {
            ErrorLogger.log(e);
        } // catch
    } // interpolateOutsidePolygonValues

    /**
     * Per-row polygon mode with no grid. Each in-polygon row becomes the weighted average of the
     * rows outside the polygon in the source tables.
     */
    protected void runPolygonInverseSquare() {
        try {
            // check input parameters
            if(!validateInputs()) return;
            String columnName = columnCombo.getSelectedString();

            // build the interpolation model
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            
            // apply model to specified tables
            if (receiverTableCheck.isSelected()) {
                interpolateOutsidePolygonValues(project.getReceiverTable());
                getDatabase().updateColumnValues(project.getReceiverTable(), 
                    columnName);
            }
            if (shotTableCheck.isSelected()) {
                interpolateOutsidePolygonValues(project.getShotTable());
                getDatabase().updateColumnValues(project.getShotTable(), 
                    columnName);
            }
        } // try
        catch(Exception e) {
            ErrorLogger.log(e);
        }
        try {
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        } // catch
        catch(Exception e) {
            ErrorLogger.log(e);
        }        
    } // runPolygonInverseSquare

    /**
     * Interpolate only values outside of specified range.
     */
    protected void runRangeInverseSquare() {
        try {
            // check input parameters
            if(!validateInputs()) return;
            String columnName = columnCombo.getSelectedString();

            // min must be less than max
            double dMin = NumberParser.parseDouble(minField, 0, -1e30, 1e30);
            double dMax = NumberParser.parseDouble(maxField, 0, -1e30, 1e30);
            if (dMin >= dMax) {
                statusLabel.setText("Minimum >= Maximum???");
                statusLabel.setForeground(Color.red);
                return;
            }
            
            // build the interpolation model
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            
            // apply model to specified tables
            if (receiverTableCheck.isSelected()) {
                interpolateOutOfRangeValues(project.getReceiverTable());
                getDatabase().updateColumnValues(project.getReceiverTable(), 
                    columnName);
            }
            if (shotTableCheck.isSelected()) {
                interpolateOutOfRangeValues(project.getShotTable());
                getDatabase().updateColumnValues(project.getShotTable(), 
                    columnName);
            }
        } // try
        catch(Exception e) {
            ErrorLogger.log(e);
        }
        try {
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        } // catch
        catch(Exception e) {
            ErrorLogger.log(e);
        }        
    } // runRangeInverseSquare

    //-----------------------------------------------------------------------
    /**
     * Accumulate weights for specified point from all values in specified
     * table. Only non-killed values outside exclusion polygon are used.
     * @param dt Table where values come from
     * @param dX X coordinate for location where values should be computed
     * @param dY Y coordinate for location where values should be computed
     */
    protected void accumulateInverseSquareWeights(DataTable dt, 
        double dX, double dY) {
        try {
            String columnName = columnCombo.getSelectedString();
            ExclusionPolygon poly = project.getPolygon();
            int iEast = dt.getColumnIndex("Easting");
            int iNorth = dt.getColumnIndex("Northing");
            int iKilled = dt.getColumnIndex("Killed");
            int iDataIndex = dt.getColumnIndex(columnName);
            for(int i=0; i<dt.getRowCount(); i++) {
                double value = dt.getDouble(i, iDataIndex);
                double x = dt.getDouble(i, iEast);
                double y = dt.getDouble(i, iNorth);
                // Only non-killed rows outside the polygon feed the sums.
                // interpolateOutsidePolygonValues writes only rows inside it, so replaced values
                // never feed back into later rows.
                if(!poly.contains(x, y) && !dt.getBoolean(i, iKilled)) {
                    double dXErr = dX - x;
                    double dYErr = dY - y;
                    double dR = 10;
                    // Same weighting as accumulateRangeWeights: 10/(10 + dx² + dy²). That gives
                    // weight 1 at zero distance and 0.1 at a squared distance of 90.
                    double weight = (dR)/(dR+dXErr*dXErr+dYErr*dYErr);
                    weightedSum += weight*value;
                    weightTotal += weight;               
                }
            }
        } // try
        catch(Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Accumulate weights for specified point from all values in specified
     * table. Only non-killed values inside specified range are used.
     * @param dt Table where values come from
     * @param dX X coordinate for location where values should be computed
     * @param dY Y coordinate for location where values should be computed
     */
    protected void accumulateRangeWeights(DataTable dt, 
        double dX, double dY) {
        try {
            String columnName = columnCombo.getSelectedString();
            double dMin = NumberParser.parseDouble(minField, 0, -1e30, 1e30);
            double dMax = NumberParser.parseDouble(maxField, 0, -1e30, 1e30);
            int iEast = dt.getColumnIndex("Easting");
            int iNorth = dt.getColumnIndex("Northing");
            int iKilled = dt.getColumnIndex("Killed");
            int iDataIndex = dt.getColumnIndex(columnName);
            for(int i=0; i<dt.getRowCount(); i++) {
                double value = dt.getDouble(i, iDataIndex);
                if(value >= dMin && value <= dMax && !dt.getBoolean(i, iKilled)) {
                    double x = dt.getDouble(i, iEast);
                    double y = dt.getDouble(i, iNorth);
                    double dXErr = dX - x;
                    double dYErr = dY - y;
                    double dR = 10;
                    // The weight is dR/(dR + squared distance), with dR = 10 in squared coordinate
                    // units. A source at the target point gets weight 1, and one 3 east and 4
                    // north gets 10/35, about 0.29. Far away it falls off as 1/d squared. The
                    // result is added to the shared sums, so the caller owns the reset.
                    double weight = (dR)/(dR+dXErr*dXErr+dYErr*dYErr);
                    weightedSum += weight*value;
                    weightTotal += weight;               
                }
            }
        } // try
        catch(Exception e) {
            ErrorLogger.log(e);
        }
    }
    
    //-----------------------------------------------------------------------
    /**
     * Copy values from polygon model into table. Replace all values in
     * table that are outside of specified min/max range.
     * @param dt Table where values should be written
     * @param grid Grid containing interpolated values
     */
    protected void fillOutOfRangeFromGrid(DataTable dt, Grid3D grid) {
        try {
            String columnName = columnCombo.getSelectedString();
            double dMin = NumberParser.parseDouble(minField, 0, -1e30, 1e30);
            double dMax = NumberParser.parseDouble(maxField, 0, -1e30, 1e30);
            int iEast = dt.getColumnIndex("Easting");
            int iNorth = dt.getColumnIndex("Northing");
            int iDataIndex = dt.getColumnIndex(columnName);
            for(int i=0; i<dt.getRowCount(); i++) {
                double value = dt.getDouble(i, iDataIndex);
                // Same inclusive rule as the source filter: only values strictly below min or
                // above max are replaced. The grid is sampled at the row's own coordinates.
                if(value < dMin || value > dMax) {
                    double x = dt.getDouble(i, iEast);
                    double y = dt.getDouble(i, iNorth);
                    value = grid.sampleAt(x, y);
                    dt.setDouble(i, iDataIndex, value);
                }
            }
        } // try
        catch(Exception e) {
            ErrorLogger.log(e);
        }
    } // fillOutOfRangeFromGrid
    
    //-----------------------------------------------------------------------
    /**
     * Replace values inside the exclusion polygon with values from the
     * grid, and write the edited rows with old and new values to a file
     * in the project folder.
     */
    protected void writeEditLog(DataTable dtIn, Grid3D grid) {
        try {
            ExclusionPolygon poly = project.getPolygon();
            String columnName = columnCombo.getSelectedString();

            // need a data table to collect edits into
            String sTableName = dtIn.getName();
            // Edits are collected in a separate in-memory table named after the input table. It is
            // saved as <name>_edits.txt in the project folder.
            DataTable dt = new MemoryDataTable();
            dt.setName(sTableName);
            
            // add unique ID info from input data table
            int iDefault = -9999;
            int iLine = iDefault;
            int iPoint = iDefault;
            int iLineOut = dt.addColumn("LineNumber", DataType.Int);
            int iPOut = dt.addColumn("PointNumber", DataType.Int);
            int iDataOut = dt.addColumn(columnName, DataType.Double);
            int iDataOldOut = dt.addColumn(columnName+"_old", DataType.Double);
            int iDataAdjustOut = dt.addColumn("Change", DataType.Double);
            int iEastOut = dt.addColumn("Easting", DataType.Double);
            int iNorthOut = dt.addColumn("Northing", DataType.Double);

            // -9999 marks the FFID column as absent. The >= 0 check below then skips copying it.
            int iFFID = iDefault;
            int iFFIDOut = iDefault;
            if(dtIn.hasColumn("FFID")) {
                iFFID = dtIn.getColumnIndex("FFID");
                iFFIDOut = dt.addColumn("FFID", DataType.Int);
            }
            
            // loop over all rows in input table
            int iLineIn = dtIn.getColumnIndex("LineNumber");
            int iPointIn = dtIn.getColumnIndex("PointNumber");
            int iEastIn = dtIn.getColumnIndex("Easting");
            int iNorthIn = dtIn.getColumnIndex("Northing");
            int iDataIn = dtIn.getColumnIndex(columnName);
            for(int i=0; i<dtIn.getRowCount(); i++) {
                
                // get current cell value
                double valueOld = dtIn.getDouble(i, iDataIn);
                
                // only need the in-poly rows
                double x = dtIn.getDouble(i, iEastIn);
                double y = dtIn.getDouble(i, iNorthIn);
                if(poly.contains(x, y)) {

                    // replace value in input data table
                    float valueNew = grid.sampleAt(x, y);
                    // sampleAt returns a float, so the stored value keeps only float precision
                    // even though the column holds doubles.
                    dtIn.setDouble(i, iDataIn, (double)valueNew);
                    
                    // get unique id info for input record
                    iLine = dtIn.getInt(i, iLineIn);
                    iPoint = dtIn.getInt(i, iPointIn);

                    // create & populate output record
                    int iRowOut = dt.addRow();
                    dt.setInt(iRowOut, iLineOut, iLine);
                    dt.setInt(iRowOut, iPOut, iPoint);
                    dt.setDouble(iRowOut, iEastOut, x);
                    dt.setDouble(iRowOut, iNorthOut, y);
                    dt.setDouble(iRowOut, iDataOut, (double)valueNew);
                    dt.setDouble(iRowOut, iDataOldOut, valueOld);
                    // Change is new minus old: an old value of 102.5 and a new one of 100.0 give
                    // -2.5.
                    dt.setDouble(iRowOut, iDataAdjustOut, (double)valueNew-valueOld);  
                    if(iFFIDOut >= 0) {
                        dt.setInt(iRowOut, iFFIDOut, dtIn.getInt(i, iFFID));
                    }
                    
                } // is point inside polygon
            } // loop i over all points in input table
            
            // save output file
            dt.save(project.getProjectPath()+"/"+
                sTableName+"_edits.txt");
        } // try
        catch(Exception e) {
            ErrorLogger.log(e);
        }
    } // writeEditLog

    //-----------------------------------------------------------------------
    /**
     * Loops over all rows in specified table, and adds data from
     * columnCombo values outside exclusion polygon to output grid.
     * @param dt Table where values come from
     * @param grid Grid where data values should be written
     * @return Number of points found outside of the polygon.
     */
    protected int loadOutsidePolygonPoints(DataTable dt, Grid3D grid) {
        try {
            int valid = 0;
            ExclusionPolygon poly = project.getPolygon();
            String columnName = columnCombo.getSelectedString();
            
            // add all values outside of polygon
            int iEast = dt.getColumnIndex("Easting");
            int iNorth = dt.getColumnIndex("Northing");
            int iData = dt.getColumnIndex(columnName);
            for(int i=0; i<dt.getRowCount(); i++) {
                double x = dt.getDouble(i, iEast);
                double y = dt.getDouble(i, iNorth);
                double value = dt.getDouble(i, iData);
                if(!poly.contains(x, y)) {
                    // Every row outside the polygon is used with weight 1. The value is narrowed
                    // to float for the grid.
                    grid.addSample(x, y, (float)value, 1);
                    valid++;
                }
            } // loop over all rows
            return valid;
        } // try
        catch(Exception e) {
            ErrorLogger.log(e);
            // On error the count is 0, which the caller handles the same as having no usable data.
            return 0;
        }
    } // loadOutsidePolygonPoints
    
    //-----------------------------------------------------------------------
    /**
     * Loops over all rows in specified table, and adds all non-killed data 
     * values inside the min/max range parameters to output grid.
     * @param dt Table where values come from
     * @param grid Grid where data values should be written
     * @return Number of values written into grid
     */
    protected int loadInRangePoints(DataTable dt, Grid3D grid) {
        try {
            int valid = 0;
            ExclusionPolygon poly = project.getPolygon();
            boolean bUsePoly = polygonRadio.isSelected() && poly.isValid();
            String columnName = columnCombo.getSelectedString();
            double dMin = NumberParser.parseDouble(minField, 0, -1e30, 1e30);
            double dMax = NumberParser.parseDouble(maxField, 0, -1e30, 1e30);
            
            // add all values inside min/max range
            int iEast = dt.getColumnIndex("Easting");
            int iNorth = dt.getColumnIndex("Northing");
            int iKilled = dt.getColumnIndex("Killed");
            int iData = dt.getColumnIndex(columnName);
            for(int i=0; i<dt.getRowCount(); i++) {
                double value = dt.getDouble(i, iData);
                // Inclusive range, with killed rows skipped. Only these rows shape the grid that
                // out-of-range rows are later filled from.
                if(value >= dMin && value <= dMax && !dt.getBoolean(i, iKilled)) {
                    grid.addSample(dt.getDouble(i, iEast), 
                        dt.getDouble(i, iNorth), (float)value, 1);
                    valid++;
                }
            } // loop over all rows
            return valid;
        } // try
        catch(Exception e) {
            ErrorLogger.log(e);
            // Same as above: an error yields 0, and the caller stops with a status message.
            return 0;
        }
    } // loadInRangePoints

    //-----------------------------------------------------------------------
    protected boolean validateInputs() {
        try {
            boolean b = true;
            boolean bUseRcvr = useReceiverCheck.isSelected();
            boolean bUseShot = useShotCheck.isSelected();
            bUseRcvr |= useShotCheck.isSelected();
            
            boolean bModifyRcvr = receiverTableCheck.isSelected();
            boolean bModifyShot = shotTableCheck.isSelected();
            bModifyRcvr |= shotTableCheck.isSelected();
            // Disabled up front so every early return leaves Interpolate disabled. It is enabled
            // only when all checks pass.
            interpolateButton.setEnabled(false);
            
            if(!bModifyShot && !bModifyRcvr) {
                statusLabel.setText("Must modify at least one table");
                statusLabel.setForeground(Color.red);
                return false;
            }
            
            if(!bUseShot && !bUseRcvr) {
                statusLabel.setText("Must use at least one table");
                statusLabel.setForeground(Color.red);
                return false;
            }
            
            // A disabled combo means refreshColumns found no table to take columns from.
            if(!columnCombo.isEnabled()) {
                statusLabel.setText("Cannot modify column - no table selected?");
                statusLabel.setForeground(Color.red);
                return false;
            }

            // required columns must not be modified
            String col = columnCombo.getSelectedString();
            String[] noMods = {"Easting", "Northing", "LineNumber", "PointNumber",
                    "PointIndex", "ShotID", "ReceiverID"};
            b = false;
            for(String name : noMods) {
                // The match ignores case, so "easting" is blocked as well as "Easting".
                if(col.equalsIgnoreCase(name)) b = true;
            }
            if(b) {
                statusLabel.setText("Cannot modify required column");
                statusLabel.setForeground(Color.red);
                return false;
            }
            
            statusLabel.setText("Okay to modify this columns");
            statusLabel.setForeground(Color.blue);
            interpolateButton.setEnabled(true);
            return true;
        } // try
        catch(Exception e) {
            ErrorLogger.log(e);
            // An exception also counts as invalid, and the button stays disabled.
            return false;
        }
        
    } // validateInputs
    
    //-----------------------------------------------------------------------
    /**
     * Simplify access to the database objects such as the receiver and shot
     * tables.
     * @return Database object in the current project
     */
    protected Database getDatabase() {
        try {
            return RefractionProject.getInstance().getGeometryDatabase();
        } // try
        catch(Exception e) {
            ErrorLogger.log(e);
            // Null on failure. Callers then fail inside their own try block, and the failure is
            // logged there.
            return null;
        }
    } // getDatabase

    //-----------------------------------------------------------------------
    @Override
    public void onChange(Object source, Object data) {
        try {
            // Fired by the column combo, so a new column choice is checked against the protected
            // list at once.
            validateInputs();
        } // try
        catch(Exception e) {
            ErrorLogger.log(e);
        }
    } // onChange
    
    @Override
    public void actionPerformed(ActionEvent event) {
        try {
            // Refreshed on every action event, whatever its source. The range fields are enabled
            // only in value mode.
            minField.setEnabled(useValuesRadio.isSelected());
            maxField.setEnabled(useValuesRadio.isSelected());
            if(useValuesRadio.isSelected()) {
                rangeNoteLabel.setText("  ");
            }
            else {
                rangeNoteLabel.setText("Range options not used for polygon edits");
                rangeNoteLabel.setForeground(Color.red);
            }
            // Table check box changes alter which tables supply columns, so those rebuild the
            // column list.
            if(event.getSource() == useValuesRadio) 
                rangeNoteLabel.setText("  ");
            else if (event.getSource() == useReceiverCheck ||
                     event.getSource() == receiverTableCheck ||
                     event.getSource() == useShotCheck || 
                     event.getSource() == shotTableCheck) 
                refreshColumns();
            else if (event.getSource() == interpolateButton) 
                runInterpolation();
            else if (event.getSource() == closeButton) 
                dispose();
            
        } // try
        catch(Exception e) {
            ErrorLogger.log(e);
        }
    }
    //-----------------------------------------------------------------------
} // class InterpolateBadValuesDialog
