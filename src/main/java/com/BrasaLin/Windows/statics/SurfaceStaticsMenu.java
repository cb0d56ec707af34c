/*
 * Adds an "Extras" menu item that computes high-frequency surface statics for the current
 * refraction project. On click it asks for parameters and reads shot and receiver elevations of
 * rows not marked KILLED from the geometry database. It stacks them into a Grid3D whose cells are
 * one smoothing radius wide and interpolates that into a surface. The surface value at each
 * location is then subtracted from its elevation in the queried tables.
 */
package com.BrasaLin.Windows.statics;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Windows.Shared.WindowHost;
import com.PecosCore.util.AppContext;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.ColumnNames;
import com.PecosCore.grid.Grid;
import com.BrasaLin.Windows.Shared.ParameterDialog;
import com.BrasaLin.database.Database;
import com.BrasaLin.grid2.Grid3D;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.SurveyTools;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

public class SurfaceStaticsMenu implements ActionListener {

    protected JMenu menu = new JMenu("Extras");
    protected JMenuItem computeItem;

    /**
     * Created on the first click and reused on later ones.
     */
    protected ParameterDialog parameterDialog;

    public SurfaceStaticsMenu(JMenuBar menu_bar) {
        try {
            RefractionProject project = RefractionProject.getInstance();
            menu_bar.add(menu);
            computeItem = createMenuItem(menu, "Compute high-frequency surface statics");
        }
        catch(Exception e) {
            ErrorLogger.report(e);
        }
    }

    protected JMenuItem createMenuItem(JMenu in_menu, String title) {
        try {
            JMenuItem item = new JMenuItem(title);
            in_menu.add(item);
            item.addActionListener(this);
            return item;
        }
        catch(Exception e) {
            ErrorLogger.report(e);
            return null;
        }
    }

    public void actionPerformed(ActionEvent e) {
        try {
            WindowHost host = AppContext.getInstance().getWindowHost();
            // Only computeItem triggers the computation.
            if(e.getSource() != computeItem) return;
            computeStatics();
        }
        catch(Exception error) {
            ErrorLogger.report(error);
        }
    }

    /**
     * Inserts the names into the SQL text: ("Shot", "Elevation", -1000) gives SELECT Easting,
     * Northing, Elevation, ShotID FROM Shot WHERE KILLED = FALSE AND Elevation > -1000.0. Returns
     * null if the query throws.
     */
    public DataTable queryLocations(Database dbase, String locationType, String zColumn, double killThreshold) {
        try {
            // Query the locations
            String sQL = String.format(
                    "SELECT Easting, Northing, %s, %s FROM %s WHERE KILLED = FALSE AND %s > %s",
                    zColumn,
                    locationType + "ID",
                    locationType,
                    zColumn,
                    Double.toString(killThreshold));
            return dbase.queryTable(locationType, sQL, ColumnNames.DEFAULT);
        }
        catch(Exception e) {
            ErrorLogger.report(e);
            return null;
        }
    }

    protected void computeStatics() {
        try {

            // Ask for the parameter
            if(parameterDialog == null) {
                parameterDialog = new ParameterDialog(
                        null,
                        "High-frequency surface statics",
                        "Replacement velocity",
                        "Smoothing radius",
                        "Column name");
            }
            parameterDialog.showDialog();
            // Nothing is computed unless the dialog was accepted.
            if(!parameterDialog.accepted) return;

            // Get parameters
            double radius = parameterDialog.getValue(1, 500, 100, 10000);
            // Indices follow the dialog's label order: 0 is Replacement velocity, and 1 is
            // Smoothing radius, read into radius above.
            double replacementV = parameterDialog.getValue(0, 5000, 600, 10000);
            String zColumn = "Elevation";

            // Query both tables
            Database dbase = RefractionProject.getInstance().getGeometryDatabase();

            // Rows with elevation at or below -1000 are left out by the query.
            DataTable shotLocations = queryLocations(dbase, "Shot", "Elevation", -1000);
            DataTable receiverLocations = queryLocations(dbase, "Receiver", "Elevation",  -1000);

            //
            // Use the Grid3D object to sample the surface smoothed
            //

            // Setup grid parameters
            Grid gridRegion =  new Grid();
            // Cell size equals the smoothing radius in both directions, so the radius sets how
            // coarse the averaged surface is.
            gridRegion.setCellSize(radius, radius);
            RefractionProject project =  RefractionProject.getInstance();
            SurveyTools.addPointsToGrid(gridRegion, 0.0, project.getShotTable(), project.getReceiverTable());
            // Both calls use the project's full shot and receiver tables, not the filtered query
            // results: once with 0.0 and once with 2 × radius, for example 200 for a radius of
            // 100.
            SurveyTools.addPointsToGrid(gridRegion, 2.0 * radius, project.getShotTable(), project.getReceiverTable());

            // Create a 3D grid
            Grid3D grid = new Grid3D(gridRegion);
            grid.initialize(0);

            // Stack the samples into the grid
            addSamples(shotLocations, grid, zColumn);
            // Receivers go into the same grid as shots, so both feed one surface.
            addSamples(receiverLocations, grid, zColumn);

            // Compute the averaged values, holes filled
            grid.interpolate(1, false);

            // Must follow interpolate, so each location is compared against the finished surface.
            subtractSurface(shotLocations, grid, zColumn);
            subtractSurface(receiverLocations, grid, zColumn);

        }
        catch(Exception e) {
            ErrorLogger.report(e);
        }
    }

    /**
     * Replaces each row's z value in place with z minus the grid sampled at its Easting and
     * Northing; 1250 where the surface is 1230 becomes 20. The column names must match those
     * selected in queryLocations.
     */
    protected void subtractSurface(DataTable locations, Grid3D grid, String zColumn) {
        try {
            int xIndex = locations.getColumnIndex("Easting");
            int yIndex = locations.getColumnIndex("Northing");
            int zIndex = locations.getColumnIndex(zColumn);
            for(int i = 0; i < locations.getRowCount(); i++) {

                // Get the current x y
                double x = locations.getDouble(i, xIndex);
                double y = locations.getDouble(i, yIndex);

                // Sample the grid
                double z = grid.sampleAt(x, y);

                // Update the elevation
                locations.setDouble(i, zIndex, locations.getDouble(i, zIndex) - z);
            }
        }
        catch(Exception e) {
            ErrorLogger.report(e);
        }
    }

    protected void addSamples(DataTable locations, Grid3D grid, String zColumn) {
        try {

            // Stack the samples into the grid
            int xIndex = locations.getColumnIndex("Easting");
            int yIndex = locations.getColumnIndex("Northing");
            int zIndex = locations.getColumnIndex(zColumn);
            for(int i = 0; i < locations.getRowCount(); i++) {
                // Each row adds one sample at its Easting and Northing, with z narrowed to float
                // and 1.0f as the last argument.
                grid.addSample(
                        locations.getDouble(i, xIndex),
                        locations.getDouble(i, yIndex),
                        (float)locations.getDouble(i, zIndex),
                        1.0f);
            }

        }
        catch(Exception e) {
            ErrorLogger.report(e);
        }
    }
}
