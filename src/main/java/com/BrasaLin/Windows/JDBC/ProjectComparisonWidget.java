package com.BrasaLin.Windows.JDBC;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Windows.Shared.ComboStringListWrapper;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.AppContext;
import com.PecosCore.util.Broadcaster;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.Extent;
import com.PecosCore.util.FileUtils;
import com.PecosCore.util.LayoutHelper;
import com.PecosCore.util.NumberParser;
import com.BrasaLin.Windows.ApplicationFrames.WidgetDescriptor;
import com.BrasaLin.Windows.Java2D.ColorScale;
import com.BrasaLin.Windows.Java2D.Java2D_SimpleComposite;
import com.BrasaLin.Windows.Java2D.Java2D_Widget;
import com.BrasaLin.Windows.Java2D.Layer;
import com.BrasaLin.Windows.Java2D.PaintContext;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.database.Database;
import com.BrasaLin.database.DatabaseHelper;
import com.BrasaLin.survey.RefractionProject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSplitPane;
import javax.swing.JTextField;

/**
 * Compares shots and receivers between the current project and another project. Displays a plot of the projects, where
 * the color of each point represents the difference of the selected column values between the two projects for that
 * shot/receiver.
 */
public class ProjectComparisonWidget extends JSplitPane implements ActionBroadcaster.ChangeListener2, Broadcaster.BroadcastListener, WidgetDescriptor, ActionListener, ItemListener {

    /**
     * Descriptor values of this widget.
     */
    @Override
    public String getClassName() { return "com.BrasaLin.Windows.JDBC.ProjectComparisonWidget"; }
    /**
     * The title and the menu title are the same text, so the widget appears under one name.
     */
    @Override
    public String getTitle() { return "4D Comp"; }
    @Override
    public String getMenuTitle() {
        return "4D Comp";
    }
    @Override
    public boolean isClosable() { return true; }

    /**
     * Represents a single shot/ receiver of the current project and its match in the other project.
     */
    protected class ComparisonSample {
        /**
         * Id of this shot/ receiver in the current project.
         */
        public int shotId = -9999;
        /**
         * Matching id from the other project.
         */
        public int matchId = -9999;
        /**
         * Flag that is not set by this widget.
         */
        public boolean enabled = false;
        /**
         * Indicates whether we found a match within the maximum distance. Matched samples are drawn as squares colored
         * by their value difference, all others as hollow circles.
         */
        public boolean matched = false;
        /**
         * Easting of this shot/ receiver.
         */
        public double easting;
        /**
         * Northing of this shot/ receiver.
         */
        public double northing;
        /**
         * Difference between the compared column values of this item and its match, if matched is true.
         */
        public double difference;
    }

    /**
     * Plot layer holding the comparison samples.
     *
     * This is used for both shots and receivers.
     */
    protected class ComparisonLayer implements Layer {
        /**
         * Extent of all sample eastings.
         */
        public Extent eastingRange = new Extent();
        /**
         * Extent of all sample northings.
         */
        public Extent northingRange = new Extent();
        /**
         * Extent of the value differences of all matched samples.
         */
        public Extent differenceRange = new Extent();
        /**
         * Reusable storage for the samples.
         */
        public ArrayList<ComparisonSample> samples = new ArrayList<>();
        /**
         * Number of active samples in the samples array.
         */
        protected int sampleCount = 0;

        /**
         * Clears all samples and extents.
         */
        public void clear() {
            // Only the count is reset. The sample objects stay in the list and are overwritten by
            // later addSample calls, so entries at or past sampleCount hold stale values and must
            // not be read.
            sampleCount = 0;
            eastingRange.reset();
            northingRange.reset();
            differenceRange.reset();
        }

        /**
         * Matches every row of the current project to the nearest row of the other project within the maximum
         * distance and stores the difference of the compared column values.
         * This function will populate its internal samples array.
         * @param projectTable Table of objects from the current project. Either shots or receivers.
         * @param otherTable Table of objects from the other project. Either shots or receivers.
         * @param shotOrReceiverId Name of the id column.
         * @param projectColumnName Name of the column to compare in the current project.
         * @param otherColumnName Name of the column to compare in the other project.
         * @param maximumDistance Maximum allowed distance between matched items.
         */
        public void computeDifferences(DataTable projectTable, DataTable otherTable, String shotOrReceiverId, String projectColumnName, String otherColumnName, double maximumDistance) {
            // Any exception is logged, and the samples added before it stay in place.
            try {
                // Reset the samples.
                clear();

                // Column indices.
                int projectXIndex = projectTable.getColumnIndex("Easting");
                int projectYIndex = projectTable.getColumnIndex("Northing");
                int projectValueIndex = projectTable.getColumnIndex(projectColumnName);
                // Both sides read "Killed" as a boolean, and only rows where it is false take
                // part.
                int projectKilledIndex = projectTable.getColumnIndex("Killed");
                // The same id column name is looked up in both tables, so both projects must use
                // it.
                int projectShotIdIndex = projectTable.getColumnIndex(shotOrReceiverId);
                int otherXIndex = otherTable.getColumnIndex("Easting");
                int otherYIndex = otherTable.getColumnIndex("Northing");
                int otherValueIndex = otherTable.getColumnIndex(otherColumnName);
                int otherKilledIndex = otherTable.getColumnIndex("Killed");
                int otherShotIdIndex = otherTable.getColumnIndex(shotOrReceiverId);

                // Search all rows in the current project.
                double projectX, projectY;
                int projectRow, projectShotId;
                double otherXDifference, otherYDifference;
                double radius, value;
                // Every current row scans every row of the other table, so the work grows with the
                // product of the two row counts.
                for(projectRow = 0; projectRow < projectTable.getRowCount(); projectRow++) {
                    // The search starts at the maximum distance and uses a strict less-than. A
                    // candidate exactly at that distance is not matched, and among equally close
                    // rows the first one found wins.
                    double minimumRadius = maximumDistance;
                    // -9999 marks "no match yet"; any index of zero or more is a real row.
                    int minimumIndex = -9999;
                    // Skip rows that are marked as killed.
                    if( !projectTable.getBoolean(projectRow, projectKilledIndex)) {
                        // Cache coordinates from the current row.
                        projectX = projectTable.getDouble(projectRow, projectXIndex);
                        projectY = projectTable.getDouble(projectRow, projectYIndex);
                        projectShotId = projectTable.getInt(projectRow, projectShotIdIndex);
                        // Search all rows in the other project for a match.
                        for (int otherRow = 0; otherRow < otherTable.getRowCount(); otherRow++) {
                            if (!otherTable.getBoolean(otherRow, otherKilledIndex)) {
                                otherXDifference = projectX - otherTable.getDouble(otherRow, otherXIndex);
                                otherYDifference = projectY - otherTable.getDouble(otherRow, otherYIndex);
                                // The 1e-20 term keeps the argument to sqrt above zero, so two
                                // identical points give a radius of 1e-10. Example: current point
                                // (100, 200) and other point (103, 204) give 3² + 4² = 25, a
                                // radius of about 5, which matches only when the maximum distance
                                // is above 5.
                                radius = Math.sqrt(1e-20 + otherXDifference * otherXDifference + otherYDifference * otherYDifference);
                                // Determine if this is the closest row within the given search radius.
                                if (radius < minimumRadius) {
                                    minimumIndex = otherRow;
                                    minimumRadius = radius;
                                }
                            }
                        }
                        // Add the sample to the list.
                        value = 0;
                        if(minimumIndex >= 0) {
                            // The difference is current minus other. A value of 12.5 here against
                            // 10.0 in the match gives 2.5, which picks the square's color.
                            value = projectTable.getDouble(projectRow, projectValueIndex) - otherTable.getDouble(minimumIndex, otherValueIndex);
                            addSample(projectShotId, otherTable.getInt(minimumIndex, otherShotIdIndex), true, projectX, projectY, value);
                        }
                        else {
                            // Unmatched rows keep a value of 0 and a match id of -9999. The false
                            // flag keeps that 0 out of the difference extent.
                            addSample(projectShotId, -9999, false, projectX, projectY, value);
                        }
                    }
                }
            }
            catch(Exception err){
                ErrorLogger.log(err);
            }
        }

        /**
         * Adds a single sample, expanding the internal arrays whenever necessary.
         * @param value Difference of the compared column values.
         */
        public void addSample(int shotId, int otherId, boolean matched, double easting, double northing, double value) {
            try {
                // The list only grows, one object at a time. Objects past sampleCount are reused
                // on the next fill.
                while (sampleCount >= samples.size()) {
                    samples.add(new ComparisonSample());
                }
                // Every sample, matched or not, widens the axis extents, so hollow markers also
                // stay inside the view.
                eastingRange.include(easting);
                northingRange.include(northing);
                // Only matched values feed the color range.
                if (matched)
                    differenceRange.include(value);
                ComparisonSample sample = samples.get(sampleCount);
                // The sample's own enabled field is left untouched.
                sample.matched = matched;
                sample.shotId = shotId;
                sample.matchId = otherId;
                sample.easting = easting;
                sample.northing = northing;
                sample.difference = value;
                sampleCount++;
            } catch (Exception err) {
                ErrorLogger.log(err);
            }
        }

        //region Layer interface implementation
        @Override
        public boolean isVisible(int viewMode) { return true; }
        @Override
        public int getLayer(int index) { return 0; }
        @Override
        public void writeValues(Extent extent, int viewMode) {
            try {
                // A layer with no matched samples adds nothing, so the color range comes only from
                // layers that have differences.
                if (differenceRange.isValid())
                    extent.include(differenceRange);
            }
            catch( Exception err ) {
                ErrorLogger.log(err);
            }
        }
        @Override
        public void writeCoordinates(Extent xAxis, Extent yAxis, int viewMode) {
            try {
                // The extents are reset by clear and widened only by samples, so an empty layer
                // leaves the axes to other layers.
                if (eastingRange.isValid())
                    xAxis.include(eastingRange);
                if (northingRange.isValid())
                    yAxis.include(northingRange);
            }
            catch( Exception err ) {
                ErrorLogger.log(err);
            }
        }

        /**
         * Draws matched samples as squares colored by their value difference and unmatched samples as hollow black
         * circles.
         *
         * @param paintContext Graphics, color scale, and view transform.
         * @param selectedItem Not used by this layer.
         */
        @Override
        public void paint(PaintContext paintContext, int selectedItem) {
            try {
                // Don't attempt to render anything if we don't have any samples.
                if (sampleCount < 1)
                    return;
                // Only draw when the paint pass is zero.
                if (paintContext.pass != 0)
                    return;
                // Cache values from paint context.
                ColorScale colorScale = paintContext.colorScale;
                ViewTransform viewTransform = paintContext.transform;
                Graphics2D graphics = paintContext.graphics;
                // Cache basemap display parameters.
                double xScale = viewTransform.getXScale();
                double xShift = viewTransform.getXOffset();
                double yScale = viewTransform.getYScale();
                double yShift = viewTransform.getYOffset();
                double leftEasting = viewTransform.getXMin();
                double rightEasting = viewTransform.getXMax();
                double bottomNorthing = viewTransform.getYMin();
                double topNorthing = viewTransform.getYMax();
                double difference;
                int xPixel, yPixel;
                // Markers are 5 pixels wide, and integer division makes the half size 2. A sample
                // at pixel (50, 80) therefore covers 48..52 by 78..82.
                int renderSize = 5;
                // Half the marker size, used to center each marker on its location.
                int halfSize = renderSize / 2;
                for( int i = 0; i < sampleCount; i++) {
                    ComparisonSample sample = samples.get(i);
                    // Display a filled rectangle if this item exists in both projects.
                    if( sample.matched) {
                        // Compute pixel location of this sample.
                        xPixel = (int)(xScale * sample.easting + xShift);
                        yPixel = (int)(yScale * sample.northing + yShift);
                        difference = sample.difference;
                        // Draw a filled square in the color of the value difference.
                        if( colorScale.contains(difference)) {
                            graphics.setColor(colorScale.getColor(difference));
                            graphics.fillRect(xPixel - halfSize, yPixel - halfSize, renderSize, renderSize);
                        }
                    }
                }
                // Display a hollow oval for any samples without a match.
                graphics.setColor(Color.black);
                for( int i = 0; i < sampleCount; i++) {
                    ComparisonSample sample = samples.get(i);
                    if( !sample.matched) {
                        // Compute pixel location of this sample.
                        xPixel = (int)(xScale * sample.easting + xShift);
                        yPixel = (int)(yScale * sample.northing + yShift);
                        graphics.drawOval(xPixel - halfSize, yPixel - halfSize, renderSize, renderSize);
                    }
                }
            }
            catch( Exception err ) {
                ErrorLogger.log(err);
            }
        }
        @Override
        public void preparePaint(PaintContext paintContext) { }
        //endregion
    }

    /**
     * Comparison layer for shots.
     */
    protected ComparisonLayer shotPlot = new ComparisonLayer();

    /**
     * Comparison layer for receivers.
     */
    protected ComparisonLayer receiverPlot = new ComparisonLayer();
    protected ComboStringListWrapper otherProjectCombo = new ComboStringListWrapper();
    protected ComboStringListWrapper versionCombo = new ComboStringListWrapper();
    protected ComboStringListWrapper columnCombo = new ComboStringListWrapper();
    protected Java2D_SimpleComposite plotWidget = new Java2D_SimpleComposite(true);
    protected ComboStringListWrapper compareColumnCombo = new ComboStringListWrapper();
    /**
     * The distance is compared against radii computed from the Easting and Northing columns, so it
     * is in their units.
     */
    protected JTextField maxDistanceField = new JTextField("30");
    protected JCheckBox sourceCheckBox = new JCheckBox("Display source differences");
    protected JCheckBox receiverCheckBox = new JCheckBox("Display receiver differences");
    protected JButton reloadPlotButton;
    protected JButton reloadProjectsButton;
    protected JButton reloadColumnsButton;

    /**
     * Creates the widget and loads the lists of projects and columns.
     */
    public ProjectComparisonWidget() {
        super(JSplitPane.HORIZONTAL_SPLIT);
        try {
            // Create panels.
            setRightComponent(createRightPanel());
            setLeftComponent(createLeftPanel());
            // Listen for signals from all other windows.
            Broadcaster.getInstance().addListener(this);
            // reloadProjects also reloads the versions and the other project's columns, so both
            // column lists are filled before the first plot.
            reloadProjects();
            reloadCompareColumns();
        } catch (Exception err) {
            ErrorLogger.log(err);
        }
    }

    protected JComponent createLeftPanel() {
        try {
            LinearLayoutWidget masterPanel = LinearLayoutWidget.create(0, null);
            GridLayoutWidget grid = masterPanel.addGrid(0, "Select other project, version, and column", 0);
            int rowIndex = 0;
            grid.addRow(rowIndex++, new JLabel("Select other project"), otherProjectCombo);
            grid.addRow(rowIndex++, new JLabel("Select version"), versionCombo);
            grid.addRow(rowIndex++, new JLabel("Select column"), columnCombo);
            // Selection changes of these three combos arrive in onSelectionChanged.
            otherProjectCombo.getBroadcaster().addListener(this);
            versionCombo.getBroadcaster().addListener(this);
            columnCombo.getBroadcaster().addListener(this);

            grid = masterPanel.addGrid(0, "Select column within current project/version", 0);
            rowIndex = 0;
            grid.addRow(rowIndex++, new JLabel("Compare with this column"), compareColumnCombo);
            grid.addRow(rowIndex++, new JLabel("Maximum allowed distance"), maxDistanceField);
            masterPanel.addComponent(receiverCheckBox, 0);
            masterPanel.addComponent(sourceCheckBox, 0);
            // Both layers are shown by default.
            receiverCheckBox.setSelected(true);
            sourceCheckBox.setSelected(true);

            // actionPerformed tells the buttons apart by comparing against these fields, so they
            // must be assigned here.
            reloadPlotButton = masterPanel.addButton("Reload plot", this, 0);
            reloadProjectsButton = masterPanel.addButton("Reload other projects", this, 0);
            reloadColumnsButton = masterPanel.addButton("Reload columns", this, 0);
            masterPanel.addSpacing(10);

            LayoutHelper.applyLayout(masterPanel, -2, null, true);
            return masterPanel;
        }
        catch( Exception err ) {
            ErrorLogger.log(err);
            return null;
        }
    }

    protected JComponent createRightPanel() {
        try {return plotWidget; }
        catch (Exception err) {
            ErrorLogger.log(err);
            return null;
        }
    }

    /**
     * Reloads the plot based on the open project and comparison project database values.
     */
    protected void reloadPlot() {
        Database otherDb = null;
        try {
            // Clear the plot.
            Java2D_Widget plotPanel = plotWidget.getWidget();
            plotPanel.clearElements();

            String shotOrReceiverId = "ShotID";
            Database db = getDatabase();
            otherDb = openGeometryDatabase();
            // Column to compare in the other project.
            String otherProjectColumnName = columnCombo.getSelectedString();
            // Column to compare in the current project.
            String columnName = compareColumnCombo.getSelectedString();
            double maximumDistance = NumberParser.parseDouble(maxDistanceField, 20, 1, 5000.0);
            // Load the shots of the other project.
            String sql = String.format("SELECT %s, Easting, Northing, Killed, %s FROM Shot", shotOrReceiverId, otherProjectColumnName);
            DataTable shotTable = otherDb.queryTable("Shot", sql, 10000000);
            DataTable sourceTable = RefractionProject.getInstance().getShotTable();
            shotPlot.computeDifferences(sourceTable, shotTable, shotOrReceiverId, columnName, otherProjectColumnName, maximumDistance);

            shotOrReceiverId = "ReceiverID";
            sql = String.format("SELECT %s, Easting, Northing, Killed, %s FROM Receiver", shotOrReceiverId, otherProjectColumnName);
            DataTable receiverTable = otherDb.queryTable("Receiver", sql, 10000000);
            DataTable receiverSourceTable = RefractionProject.getInstance().getReceiverTable();
            receiverPlot.computeDifferences(receiverSourceTable, receiverTable, "ReceiverID", columnName, otherProjectColumnName, maximumDistance);

            // Both layers are computed regardless of the check boxes; the boxes only decide which
            // layers are added to the plot.
            if(sourceCheckBox.isSelected())
                plotPanel.addElement(shotPlot, -9999);
            if(receiverCheckBox.isSelected())
                plotPanel.addElement(receiverPlot, -9999);
            plotPanel.getTransform().setLayerType(ViewTransform.LayerType.Basemap);
            // Redraw the plot.
            plotPanel.refresh();
        } catch (Exception err) {
            ErrorLogger.log(err);
        } finally {
            if (otherDb != null) {
                try { otherDb.close(); } catch (Exception err) { ErrorLogger.log(err); }
            }
        }
    }

    public void onBroadcast(Broadcaster.BroadcastEvent event, Object source, Object data) { }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            RefractionProject p=RefractionProject.getInstance();
            // Listen for plot request.
            if(e.getSource() == reloadPlotButton) {
                reloadPlot();
                return;
            }
            // Listen for reload projects request.
            if( reloadProjectsButton == e.getSource()) {
                reloadProjects();
                return;
            }
            // Listen for reload columns request.
            if( reloadColumnsButton != e.getSource()) {
                return;
            }
            reloadCompareColumns();
        }
        catch( Exception err ){
            ErrorLogger.log(err);
        }
    }

    protected void reloadCompareColumns() {
        try{
            // Open the database of the current project.
            Database db = getDatabase();
            // Find the shot and receiver columns.
            ArrayList<String> columns = db.getCommonColumns("Shot", "Receiver");
            // Record the list of column names.
            compareColumnCombo.setItems(columns);
        }
        catch( Exception err ){
            ErrorLogger.log(err);
        }
    }

    /**
     * Reloads the list of columns of the selected other project version.
     */
    protected void reloadColumns() {
        Database otherDb = null;
        try{
            // Open the database of the other project.
            otherDb = openGeometryDatabase();
            // Find the shot and receiver columns.
            ArrayList<String> columns = otherDb.getCommonColumns("Shot", "Receiver");
            // Record the list of column names.
            columnCombo.setItems(columns);
        }
        catch( Exception err ){
            ErrorLogger.log(err);
        }
        finally {
            if (otherDb != null) {
                try { otherDb.close(); } catch (Exception err) { ErrorLogger.log(err); }
            }
        }
    }

    /**
     * Reloads the list of project versions from the comparison project.
     */
    protected void reloadVersions() {
        try {
            // Find the other project directory.
            String root = AppContext.getDefaultPath();
            // The plain project directory is used unless a "<name>.xtref" entry exists beside it,
            // in which case that path wins. openGeometryDatabase repeats this rule, and the two
            // must stay in step.
            String otherProjectName = otherProjectCombo.getSelectedString();
            String geometryPath = "";
            String otherProjectPath = root + "/" + otherProjectName;
            String otherProjectRefPath = root + "/" + otherProjectName + ".xtref";
            if(FileUtils.exists(otherProjectRefPath))
                otherProjectPath = otherProjectRefPath;
            // List version directories.
            String versionsDirectory = otherProjectPath + "/Versions";
            ArrayList<String> versions = FileUtils.listDirectories(versionsDirectory, false);
            // Versions are set before the columns are reloaded, because openGeometryDatabase reads
            // the selected version.
            versionCombo.setItems(versions);
            // Populate columns.
            reloadColumns();
        }
        catch( Exception err ) {
            ErrorLogger.log(err);
        }
    }

    /**
     * Reloads the list of other projects by scanning the project root. This must be recalled if the name of the open
     * project changes.
     */
    protected void reloadProjects() {
        try {
            // Get the name of the open project.
            String projectName = RefractionProject.getInstance().getProjectName();
            // Scan the application project folder for directories.
            String projectsRoot = AppContext.getDefaultPath();
            ArrayList<String> list = FileUtils.listDirectories(projectsRoot, false);
            // Keep only other projects that have a project description.
            ArrayList<String> items = new ArrayList<>();
            for(String item : list) {
                // The comparison ignores case, so the open project is left out even if its folder
                // name differs in case.
                boolean isTarget = item.equalsIgnoreCase(projectName);
                String itemPath = projectsRoot + "/" + item;
                String descriptionPath = itemPath + "/ProjectDescription.xml";
                String truncatedName = "";
                truncatedName = item;
                // Entries ending in ".xtref" are listed under their base name.
                // openGeometryDatabase adds the suffix back when that path exists.
                if (item.endsWith(".xtref")) {
                    truncatedName = item.substring(0, item.length() - ".xtref".length());
                }
                //Don't allow comparing with the current project
                if (!isTarget&&FileUtils.fileExists(descriptionPath)) {
                    items.add(truncatedName);
                }
            }
            // The project list is set before the versions are reloaded, so reloadVersions reads
            // the new selection.
            otherProjectCombo.setItems(items);
            // Reload the list of versions.
            reloadVersions();
        }
        catch( Exception err ) {
            ErrorLogger.log(err);
        }
    }

    protected Database openGeometryDatabase() {
        try{
            String root = AppContext.getDefaultPath();
            String otherProjectName = otherProjectCombo.getSelectedString();
            String geometryPath = "";
            String otherProjectPath = root + "/" + otherProjectName;
            String otherProjectRefPath = otherProjectPath + ".xtref";
            if(FileUtils.exists(otherProjectRefPath))
                otherProjectPath = otherProjectRefPath;
            String versionsDirectory = otherProjectPath + "/Versions";
            // The path layout is <root>/<project or project.xtref>/Versions/<version>/geometry.db.
            // For project A and version V1 that gives root/A/Versions/V1/geometry.db.
            String path = versionsDirectory + "/" + versionCombo.getSelectedString();
            geometryPath = path + "/geometry.db";
            // The driver name is read from the project directory, not from the version directory.
            String otherDriver = DatabaseHelper.readDriverName(otherProjectPath);
            return DatabaseHelper.open(otherDriver, false, geometryPath);
        }
        catch( Exception err ){
            ErrorLogger.log(err);
            // Returns null on any failure. reloadPlot and reloadColumns then fail inside their own
            // catch blocks, which log the error.
            return null;
        }
    }

    /**
     * Returns the geometry database from RefractionProject.
     * @return The geometry database of the open project, or null on error.
     */
    protected Database getDatabase() {
        try{
            return RefractionProject.getInstance().getGeometryDatabase();
        }
        catch( Exception err ){
            ErrorLogger.log(err);
            return null;
        }
    }

    @Override
    public void itemStateChanged(ItemEvent itemEvent) {

    }

    /**
     * Only project and version changes react. A change of the column combo leaves the plot as it
     * is until the reload button is pressed.
     */
    public void onChange(Object combo, Object selection) {
        try {
            // If the project changed, reload the versions.
            if (combo == otherProjectCombo) {
                // Reloading the versions also reloads the columns, so a project change refreshes
                // both lists.
                reloadVersions();
            }
            // Reload the columns when the version changes.
            else if (combo == versionCombo) {
                reloadColumns();
            }
        }
        catch( Exception err ) {
            ErrorLogger.log(err);
        }
    }
}
