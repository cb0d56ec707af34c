/*
 * Panel for well-top tables kept in the project database. It lists the tables in a combo, shows
 * the chosen table in an editable grid, and fills the X, Y and value combos with that table's
 * columns. Export reads those three columns and keeps only the rows where all three parse as
 * numbers. It then spreads the value onto every shot and receiver row with distance-based weights
 * on Easting and Northing, and writes the column to the geometry database. xs, ys, values and
 * validCount are scratch state that is filled by exportToGrid and read by interpolateValues during
 * a single export.
 */
package com.BrasaLin.Windows.Volume;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.Windows.Shared.ComboStringListWrapper;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ColumnNames;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.NumberFormatter;
import com.BrasaLin.Data.EditableHeaderTableModel;
import com.BrasaLin.Windows.ApplicationFrames.WidgetDescriptor;
import com.BrasaLin.Windows.JDBC.AsciiImportDialog;
import com.BrasaLin.database.Database;
import com.BrasaLin.project2.Project;
import com.BrasaLin.survey.RefractionProject;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

public class VolumeWellTopManagerWidget extends LinearLayoutWidget implements ActionBroadcaster.ChangeListener2, WidgetDescriptor, ActionListener, ListSelectionListener
{
    protected JButton importButton;
    protected JTable table = new JTable();
    protected ComboStringListWrapper wellTopCombo = new ComboStringListWrapper();
    protected ComboStringListWrapper xAxisCombo = new ComboStringListWrapper();
    protected ComboStringListWrapper yAxisCombo = new ComboStringListWrapper();
    protected ComboStringListWrapper valueCombo = new ComboStringListWrapper();
    protected JButton exportButton = new JButton("Export");
    /**
     * Filled by exportToGrid and read by interpolateValues. Only the first validCount entries hold
     * data, and the arrays are set to null once an export finishes.
     */
    protected double[] xs;
    protected double[] ys;
    protected double[] values;
    protected int validCount;

    @Override
    public String getClassName() { return "com.BrasaLin.Windows.Volume.VolumeWellTopManagerWidget"; }

    @Override
    public String getTitle() { return "Well tops"; }

    @Override
    public String getMenuTitle() { return "Well tops"; }

    @Override
    public boolean isClosable() { return true; }

    public VolumeWellTopManagerWidget()
    {
        // Horizontal layout: the control column is added first and the grid after it.
        super(LinearLayoutWidget.Orientation.Horizontal, 3, null);

        try
        {
            // --------------
            // import button
            // --------------
            LinearLayoutWidget lw = addVerticalPanel(3, null, 0);
            LinearLayoutWidget tmp = lw.addVerticalPanel(0, "Create new well top table", 0);
            importButton = tmp.addButton("Import CSV file", this, 10);
            tmp = lw.addVerticalPanel(0, "Select active well top table", 0);
            tmp.addComponent(wellTopCombo, 2);
            // Picking another table fires onChange, which reloads the grid and the
            // three column combos.
            wellTopCombo.getBroadcaster().addListener(this);

            GridLayoutWidget glw = lw.addGrid(0, "Export to shot/receiver", 0);
            int i = 0;
            glw.addRow(i++, new JLabel("X Axis"), xAxisCombo);
            glw.addRow(i++, new JLabel("Y Axis"), yAxisCombo);
            glw.addRow(i++, new JLabel("Value"), valueCombo);
            glw.addRow(i++, new JLabel(" "), exportButton);

            exportButton.addActionListener(this);
            lw.addSpacing(10);


            // -------------------
            // table of well tops
            // -------------------
            table.setGridColor(Color.LIGHT_GRAY);
            table.setShowGrid(true);
            addComponent(new JScrollPane(table), 10);
            table.getSelectionModel().addListSelectionListener(this);
            table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

            // Fills the table combo and loads the selected table into the grid and the column
            // combos.
            reloadWellTopTables();
        }
        catch (Exception ex) { ErrorLogger.log(ex); }
    }

    /**
     * Well-top tables are read from the project database. Results are written to the geometry
     * database of RefractionProject.
     */
    protected Database getDataSource() { return Project.getInstance().getDatabase(); }


    @Override
    public void onChange(Object sender, Object args)
    {
        try
        {
            reloadTable();
        }
        catch (Exception ex) { ErrorLogger.log(ex); }
    }

    /**
     * The grid is cleared before any check or query, so an empty selection or a failed query
     * leaves an empty grid. The three column combos all receive the same list of column names.
     */
    protected void reloadTable()
    {
        try
        {
            table.setModel(new DefaultTableModel());
            String tableName = wellTopCombo.getSelectedString();
            if (tableName == null) return;
            if (tableName.length() < 1) return;
            String s = "SELECT * FROM " + tableName;
            DataTable dt = getDataSource().queryTable(tableName, s, ColumnNames.DEFAULT);
            table.setModel(new EditableHeaderTableModel(dt));

            ArrayList<String> columnNames = getDataSource().getColumnNames(tableName);
            xAxisCombo.setItems(columnNames);
            yAxisCombo.setItems(columnNames);
            valueCombo.setItems(columnNames);
        }
        catch (Exception ex) { ErrorLogger.log(ex); }
    }

    protected void reloadWellTopTables()
    {
        try
        {
            ArrayList<String> tableNames = getDataSource().getTableNames();
            wellTopCombo.setItems(tableNames);

            reloadTable();
        }
        catch (Exception ex) { ErrorLogger.log(ex); }
    }

    /**
     * Registered as the selection listener, but a row selection has no effect.
     */
    public void valueChanged(ListSelectionEvent e)
    {

    }


    /**
     * Reads the chosen table as strings and keeps only rows with numeric X, Y and value. For
     * example, rows (10,20,5), (abc,1,2) and (30,40,7) give validCount 2, and the third slot of
     * each array stays unused. A table with no rows returns before the arrays are replaced.
     */
    protected void exportToGrid()
    {
        try
        {
            String tableName = wellTopCombo.getSelectedString();
            if (tableName == null) return;
            if (tableName.length() < 1) return;
            String s = "SELECT * FROM " + tableName;
            DataTable dt = getDataSource().queryTable(tableName, s, ColumnNames.DEFAULT);
            if (dt.getRowCount() < 1) return;

            validCount = 0;
            xs = new double[dt.getRowCount()];
            ys = new double[dt.getRowCount()];
            values = new double[dt.getRowCount()];
            int xi = dt.getColumnIndex(xAxisCombo.getSelectedString());
            int yi = dt.getColumnIndex(yAxisCombo.getSelectedString());
            int vi = dt.getColumnIndex(valueCombo.getSelectedString());

            for (int r = 0; r < dt.getRowCount(); r++)
            {
                String xstr = dt.getString(r, xi);
                String ystr = dt.getString(r, yi);
                String vstr = dt.getString(r, vi);
                if (!NumberFormatter.isNumber(xstr)) continue;
                if (!NumberFormatter.isNumber(ystr)) continue;
                if (!NumberFormatter.isNumber(vstr)) continue;
                xs[validCount] = Double.parseDouble(xstr);
                ys[validCount] = Double.parseDouble(ystr);
                values[validCount] = Double.parseDouble(vstr);
                validCount++;
            }

            // Both in-memory geometry tables get the interpolated column before the database
            // update below copies that column out.
            RefractionProject project = RefractionProject.getInstance();
            interpolateValues(project.getShotTable());
            interpolateValues(project.getReceiverTable());

            // now send changes back to database
            project.getGeometryDatabase().updateColumnValues(project.getShotTable(), valueCombo.getSelectedString());
            project.getGeometryDatabase().updateColumnValues(project.getReceiverTable(), valueCombo.getSelectedString());

            project.notifyDataChanged();
            // The scratch arrays are dropped so they live only for one export.
            xs = null;
            ys = null;
            values = null;
        }
        catch (Exception ex) { ErrorLogger.log(ex); }
    }

    /**
     * For each grid row, computes a weighted mean of the well-top values with weight
     * (1000/(1000+d²))², where d² is the squared Easting/Northing distance. For example, d²=0
     * gives weight 1 and d²=1000 gives 0.25, so values 5 and 7 at those distances give
     * (5+1.75)/1.25 = 5.4.
     */
    protected void interpolateValues(DataTable gridModel)
    {
        try
        {
            int eci = gridModel.getColumnIndex("Easting");
            int nci = gridModel.getColumnIndex("Northing");
            // The column takes the name chosen in the value combo, which is the same name later
            // passed to updateColumnValues.
            int vci = gridModel.addColumn(valueCombo.getSelectedString(), DataType.Double);

            for (int r = 0; r < gridModel.getRowCount(); r++)
            {
                // Starting just above zero keeps the division finite. With no valid well tops,
                // every row gets 0 instead of NaN.
                double wt_sum = 1e-60;
                double value = 0.0;
                double easting = gridModel.getDouble(r, eci);
                double northing = gridModel.getDouble(r, nci);

                for (int i = 0; i < validCount; i++)
                {
                    double Xi = easting - xs[i];
                    double Yi = northing - ys[i];
                    // The 1000 keeps the weight at 1 when a row sits exactly on a well top, and
                    // the weight falls off as the squared distance grows.
                    double wt = 1000.0 / (1000.0 + Xi * Xi + Yi * Yi); // regularization
                    wt = wt * wt;
                    wt_sum += wt;
                    value += wt * values[i];
                }
                value = value / wt_sum;
                gridModel.setValue(r, vci, value);
            }
        }
        catch (Exception ex) { ErrorLogger.log(ex); }
    }

    /**
     * The export button runs the interpolation. The import button opens the ASCII import dialog on
     * the project database. Any other source is ignored.
     */
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            if (e.getSource() == exportButton)
            {
                exportToGrid();
                return;
            }

            if (e.getSource() != importButton) return;
            // The table list is reloaded once the dialog constructor returns, so an imported table
            // can appear in the combo.
            new AsciiImportDialog(null, "Import column-delimited table", getDataSource(), true);
            reloadWellTopTables();
        }
        catch (Exception ex) { ErrorLogger.log(ex); }
    }
}
