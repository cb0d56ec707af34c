package com.BrasaLin.Windows.JDBC;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Windows.Shared.ComboStringListWrapper;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.Windows.Markers.MarkerShape;
import com.PecosCore.util.Broadcaster;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ColumnNames;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.LayoutHelper;
import com.PecosCore.util.NumberParser;
import com.BrasaLin.Windows.Java2D.Java2D_SimpleComposite;
import com.BrasaLin.Windows.Java2D.Java2D_Widget;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.Windows.Java2D.Geometry.PointLayer;
import com.BrasaLin.Windows.Java2D.UserEventHandler.ClickConsumer;
import com.BrasaLin.Windows.Shared.CardWidget;
import com.BrasaLin.database.Database;
import com.BrasaLin.survey.VolumeSource;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSplitPane;
import javax.swing.JTextField;

/**
 * Allows the user to select columns from a given table, then creates a plot based on any parameters the user selects.
 *
 * Clicking a point of the plot broadcasts the selection of the matching shot or receiver.
 */
public class SimpleTablePlotterWidget extends JSplitPane implements ActionBroadcaster.ChangeListener2, ActionListener {

    /**
     * The table name also forms the id column name: the query appends "ID", so table "Shot"
     * selects "ShotID".
     */
    public String tableName;
    protected boolean isSpatialTable = false;
    /**
     * Names of the columns that we can choose from.
     */
    protected ArrayList<String> columnNames = null;
    /**
     * Database that we obtain the list of values from.
     */
    protected Database database;
    /**
     * View type passed in by the creator of this widget.
     */
    protected VolumeSource dataType;
    /**
     * Combo boxes listing the columns of the current table.
     */
    protected ComboStringListWrapper xColumnCombo = new ComboStringListWrapper();
    protected ComboStringListWrapper yColumnCombo = new ComboStringListWrapper();
    protected ComboStringListWrapper colorColumnCombo = new ComboStringListWrapper();
    protected JButton reloadColumnsButton = new JButton("Reload list of columns");
    protected JButton reloadPlotButton = new JButton("Reload plot");
    /**
     * Data table that contains the values that we will plot.
     */
    protected DataTable plotData = null;
    /**
     * Top-left column card.
     */
    protected CardWidget axisCard = new CardWidget();
    /**
     * Layer that holds our plot of the currently selected columns of the database table.
     */
    protected PointLayer plotLayer;
    /**
     * Widget that displays the currently selected data table.
     */
    protected Java2D_SimpleComposite plotWidget = new Java2D_SimpleComposite(false);
    /**
     * Handles mouse clicks on the plot.
     */
    protected ClickConsumer selectionHandler = new ClickConsumer(1);
    /**
     * Forces the plot to use a basemap-style axis scaling.
     */
    protected JCheckBox basemapCheckBox = new JCheckBox("Force basemap axis scaling");
    /**
     * Restricts the data that we load from the SQL query by only using rows that have values in a certain column within
     * a certain range.
     */
    protected JCheckBox limitCheckBox = new JCheckBox("Limit selected data based on column");
    /**
     * Name of the column that we want to limit the value of.
     */
    protected ComboStringListWrapper limitColumnCombo = new ComboStringListWrapper();
    /**
     * Lower bound for the limit column's values.
     */
    protected JTextField minLimitField = new JTextField("-200");
    /**
     * Upper bound for the limit column's values.
     */
    protected JTextField maxLimitField = new JTextField("100000");

    /**
     * Creates the plotter widget.
     * @param database Source database.
     * @param tableName Source table name.
     * @param view View type stored with this widget.
     */
    public SimpleTablePlotterWidget(Database database, String tableName, VolumeSource view) {
        super( JSplitPane.HORIZONTAL_SPLIT );
        // Errors while building are logged. The widget is still created, possibly with empty
        // column lists.
        try{
            this.database=database;
            this.dataType=view;
            this.tableName=tableName;
            isSpatialTable = tableName.equalsIgnoreCase("Shot") || tableName.equalsIgnoreCase("Receiver");
            // The plot goes on the right and the column controls on the left.
            setRightComponent(plotWidget);
            setLeftComponent(axisCard);
            // Create cards.
            axisCard.addCard("Select axis", createAxisPanel());
            // Initialize lists of columns.
            reloadColumns();
        } catch (Exception err) {
            ErrorLogger.log(err);
        }
    }

    /**
     * Creates the data limiting panel.
     * @return The panel, or null on error.
     */
    protected JComponent createLimitPanel() {
        try{
            LinearLayoutWidget panel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 0, "Data selection limitations");
            panel.addComponent(limitCheckBox, 0);
            limitCheckBox.setSelected(false);
            LinearLayoutWidget linear = panel.addLayout(LinearLayoutWidget.Orientation.Horizontal, 0, null, 0);
            linear.addLabel("The value of ", 2, 0);
            linear.addComponent(limitColumnCombo, 10);
            panel.addLabel("Must be in the range:", 2, 0);
            linear = panel.addLayout(LinearLayoutWidget.Orientation.Horizontal, 0, null, 0);
            linear.addComponent(minLimitField, 10);
            linear.addLabel(" to ", 2, 0);
            linear.addComponent(maxLimitField, 10);
            LayoutHelper.applyLayout(panel, -2, null, true);
            return panel;
        } catch (Exception err) {
            ErrorLogger.log(err);
            return null;
        }
    }

    protected JComponent createAxisPanel() {
        try {
            // Listen for selection changes of the combo boxes.
            xColumnCombo.getBroadcaster().addListener(this);
            // Combo changes also reach onSelectionChanged, which ignores every sender but the
            // plot's click handler.
            yColumnCombo.getBroadcaster().addListener(this);
            colorColumnCombo.getBroadcaster().addListener(this);
            LinearLayoutWidget panel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 3, null);
            panel.addComponent(reloadColumnsButton, 0);
            reloadColumnsButton.addActionListener(this);
            //Dropdowns for columns
            GridLayoutWidget grid = panel.addGrid(0, "Axis columns", 0);
            int rowIndex = 0;
            grid.addCell(new JLabel("X:"), rowIndex, 0, 1.0, 0.0);
            grid.addCell(xColumnCombo, rowIndex, 1, 1.0, 10.0);
            rowIndex++;
            grid.addCell(new JLabel("Y:"), rowIndex, 0, 1.0, 0.0);
            grid.addCell(yColumnCombo, rowIndex, 1, 1.0, 10.0);
            rowIndex++;
            grid.addCell(new JLabel("Color:"), rowIndex, 0, 1.0, 0.0);
            grid.addCell(colorColumnCombo, rowIndex, 1, 1.0, 10.0);
            LayoutHelper.applyLayout(grid, -2, null, true);

            panel.addComponent(createLimitPanel(),0);
            //Force basemap
            panel.addComponent(basemapCheckBox, 0);
            //Replot button
            panel.addComponent(reloadPlotButton, 0);
            reloadPlotButton.addActionListener(this);

            panel.addSpacing(10);
            return panel;
        } catch (Exception err) {
            ErrorLogger.log(err);
            return null;
        }
    }

    /**
     * Called when one of the buttons on the window is hit.
     *
     * @param e The button event.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            // Reload columns button was hit.
            if (e.getSource() == reloadColumnsButton) {
                reloadColumns();
            }
            // Reload plot button was hit.
            else if (e.getSource() == reloadPlotButton) {
                reloadPlot();
            }
        } catch (Exception err) {
            ErrorLogger.log(err);
        }
    }

    /**
     * Listens for selection changes from the plot window.
     * @param sender Source of the change.
     * @param tag Data of the change.
     */
    public void onChange(Object sender, Object tag) {
        try {
            // Ignore events from everything but the plot.
            if (sender != selectionHandler)
                return;
            // plotLayer stays null until a plot has been built, so earlier clicks do nothing.
            if (plotLayer != null) {
                // The index is the ID of the nearest drawn point, read from the table's ID column
                // that the query selects (ShotID for table Shot), not its row in the plot.
                int index = plotLayer.findIdAt(selectionHandler.mouseX, selectionHandler.mouseY);
                //Set the selected point
                if(tableName.equalsIgnoreCase("Shot"))
                    Broadcaster.selectShot(this, index);
                else
                    Broadcaster.selectReceiver(this, index);
            }
        } catch (Exception err) {
            ErrorLogger.log(err);
        }
    }

    /**
     * Called to update the plot. Creates a SQL query that reads the selected columns, optionally limited to a range of
     * values of the limit column, then runs the query and uses the result to create a PointLayer.
     */
    protected void reloadPlot() {
        try{
            // Clear the plot.
            plotLayer = null;
            plotData = null;
            Java2D_Widget plotPanel = plotWidget.getWidget();
            plotPanel.clearElements();
            plotPanel.clearEventHandlers();
            // With no columns loaded there is nothing to select, and the plot stays empty.
            if (xColumnCombo.getItemCount() < 1)
                return;
            //Get the selections of each combo box.
            String xColumn = xColumnCombo.getSelectedString();
            String yColumn = yColumnCombo.getSelectedString();
            String colorColumn = colorColumnCombo.getSelectedString();
            plotWidget.setXAxisLabel(xColumn);
            plotWidget.setYAxisLabel(yColumn);
            plotWidget.setColorLabel(colorColumn);
            String sqlQueryString;
            if(limitCheckBox.isSelected()) {
                // Read minimum and maximum values for the limit expression.
                String limitColumn = limitColumnCombo.getSelectedString();
                // Both bounds are exclusive in the query. %f writes six decimals, so a minimum of
                // -200 appears as -200.000000.
                double min = NumberParser.parseDouble(minLimitField, -9998, -1e50, 1e50);
                double max = NumberParser.parseDouble(maxLimitField, 100000, min, 1e50);
                // Construct the SQL filtering query.
                sqlQueryString = String.format(Locale.ROOT, "SELECT %s, %s, %s, %s FROM %s WHERE %s > %f AND %s < %f",
                        /*select   */xColumn, yColumn, colorColumn, tableName + "ID", tableName,
                        /*filter1  */limitColumn, min,
                        /*filter2  */limitColumn, max);
                plotData = getDatabase().queryTable(tableName, sqlQueryString, ColumnNames.DEFAULT);
            }
            else {
                sqlQueryString = String.format("SELECT %s, %s, %s, %s FROM %s",
                        /*select   */xColumn, yColumn, colorColumn, tableName + "ID", tableName);
                plotData = getDatabase().queryTable(tableName, sqlQueryString, ColumnNames.DEFAULT);
            }
            // The scaling mode is applied only here, so toggling the check box takes effect on the
            // next reload.
            if(basemapCheckBox.isSelected())
                plotPanel.getTransform().setLayerType(ViewTransform.LayerType.Basemap);
            else
                plotPanel.getTransform().setLayerType(ViewTransform.LayerType.Normal);
            plotLayer = new PointLayer();
            plotLayer.visible = true;
            plotLayer.setTable(plotData);
            plotLayer.setXFieldName(xColumn);
            plotLayer.setYFieldName(yColumn);
            plotLayer.setValueFieldName(colorColumn);
            plotLayer.markerSize = 5;
            plotLayer.markerShape = MarkerShape.FilledOval;
            plotPanel.addElement(plotLayer, -9999);
            // zoomToFit runs after the layer is added, so the view covers the new data.
            plotPanel.resetView();

            // clearEventHandlers above removed the click handler, so it is attached again on every
            // reload.
            plotPanel.refresh();
            // Update map interactivity.
            plotPanel.addEventHandler(selectionHandler);
            selectionHandler.addListener(this);
        } catch (Exception err) {
            ErrorLogger.log(err);
            // A failed query or layer setup leaves plotData null.
            plotData = null;
        }
    }

    /**
     * Reloads the list of columns of the table and updates all column combo boxes.
     */
    protected void reloadColumns() {
        try{
            Database db = getDatabase();
            // All four combos get the same column list, so any column can serve as axis, color or
            // limit.
            columnNames = db.getColumnNames(tableName);
            xColumnCombo.setItems(columnNames);
            yColumnCombo.setItems(columnNames);
            colorColumnCombo.setItems(columnNames);
            limitColumnCombo.setItems(columnNames);
        }
        catch( Exception err ){
            ErrorLogger.log(err);
        }
    }

    /**
     * Returns the database that was passed to the constructor.
     * @return The source database, or null on error.
     */
    protected Database getDatabase() {
        try{
            // Returns the database given to the constructor.
            return database;
        }
        catch( Exception err ){
            ErrorLogger.log(err);
            return null;
        }
    }

}
