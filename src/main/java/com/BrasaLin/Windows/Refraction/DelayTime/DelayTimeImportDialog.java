/*
 * Copies delay-time results from another project's saved version into the current project's shot
 * and receiver tables. Picking a project in the first combo lists that project's version folders.
 * Picking a version makes updateBranchStatus open the version's geometry database and read its
 * DelayTime/Branch.xml; it enables Import when at least one refractor branch is defined. Import
 * loads those branches into the current delay time model and reads the other version's Shot and
 * Receiver tables. It fills each delay time, velocity, depth, elevation, thickness, fold and
 * residual column either by matching line, point and point index or by distance-based
 * interpolation on Easting and Northing. It then drops column sets for branch numbers above the
 * imported count, reloads the project tables and broadcasts ColumnsModified before disposing
 * itself.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import com.PecosCore.util.AppContext;
import com.PecosCore.util.Broadcaster;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ColumnNames;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.collections.SpatialGrid;
import com.PecosCore.util.FileUtils;
import com.PecosCore.util.NumberParser;
import com.PecosCore.Windows.Shared.ComboStringListWrapper;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.refraction.DelayTimeAnalysis;
import com.BrasaLin.refraction.RefractorBranch;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.database.Database;
import com.BrasaLin.database.DatabaseHelper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * The two combos report selection changes through onChange, while the Import and Close buttons and
 * the four interpolation radios all report through actionPerformed.
 */
public class DelayTimeImportDialog extends JDialog implements
        ActionBroadcaster.ChangeListener2,
        ActionListener,
        ItemListener {
    protected JButton closeButton = new JButton("Close");
    protected JButton importButton = new JButton("Import");
    /**
     * Filled by loadProjects with sibling project folders; its selection forms the last part of
     * the source path built by getOtherProjectPath, which all other source paths extend.
     */
    protected ComboStringListWrapper otherProjectCombo = new ComboStringListWrapper();
    /**
     * Holds folder names found under the selected project's Versions folder; its selection picks
     * which saved geometry.db and DelayTime folder are read.
     */
    protected ComboStringListWrapper versionCombo = new ComboStringListWrapper();
    protected ButtonGroup interpolationGroup = new ButtonGroup();
    protected JRadioButton lineNumberRadio = new JRadioButton("Use LineNumber/PointNumber/PointIndex");
    protected JRadioButton nearestValueRadio = new JRadioButton("Use the value of the nearest shot or receiver");
    protected JRadioButton inverseSquareRadio = new JRadioButton("Use inverse-square interpolation");
    protected JRadioButton inverseFourthRadio = new JRadioButton("Use inverse-fourth interpolation");
    /**
     * Read only by the inverse-square and inverse-fourth modes; interpolateWeighted parses it with
     * a fallback of 1000 and the bounds 10 and 100000 passed to NumberParser.
     */
    protected JTextField smoothingRadiusField = new JTextField("1000");
    /**
     * Shows the outcome of updateBranchStatus: red text for an unusable source, blue text with the
     * refractor count when Import is allowed.
     */
    protected JLabel statusLabel = new JLabel( "", JLabel.CENTER );
    protected JLabel progressLabel = new JLabel( "Import progress", JLabel.CENTER );
    /**
     * Set once by the constructor; true changes the title and adds the launch-analysis checkbox,
     * selected, to the layout.
     */
    protected boolean isConverted = false;
    /**
     * Only enabled in the LineNumber/PointNumber/PointIndex mode, where ticking it makes
     * importData copy Easting and Northing before the delay-time columns.
     */
    protected JCheckBox updateCoordinatesCheck = new JCheckBox("Update coordinates");
    protected JCheckBox launchAnalysisCheck = new JCheckBox("Launch receiver delay time analysis after importing data");

    /**
     * Builds the layout and wires listeners but does not fill the combos; showDialog does that
     * each time the dialog is opened.
     */
    public DelayTimeImportDialog(boolean importingConverted) {

        try {
            isConverted = importingConverted;
            if (isConverted) this.setTitle("Converted wave delay time");
            else this.setTitle("Import delay time info");

            getContentPane().setLayout(new BorderLayout());

            LinearLayoutWidget topPanel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 0, null);
            int rowIndex = 0;
            GridLayoutWidget columnList = topPanel.addGrid(0, "Select other project, version, and column", 0);
            columnList.addRow(rowIndex++, new JLabel("Select other project"), otherProjectCombo);
            columnList.addRow(rowIndex++, new JLabel("Select version"), versionCombo);
            columnList.addRow(rowIndex++, new JLabel("  "), statusLabel);

            otherProjectCombo.getBroadcaster().addListener(this);
            versionCombo.getBroadcaster().addListener(this);

            LinearLayoutWidget interpolationPanel = topPanel.addVerticalPanel(rowIndex, "Interpolation method", 0);
            interpolationPanel.addComponent(lineNumberRadio, 0);
            interpolationPanel.addComponent(nearestValueRadio, 0);
            interpolationPanel.addComponent(inverseSquareRadio, 0);
            interpolationPanel.addComponent(inverseFourthRadio, 0);
            interpolationPanel.addLabeled(new JLabel("Smoothing radius (ft/m)"), 0, smoothingRadiusField, 5);
            interpolationGroup.add(lineNumberRadio);
            interpolationGroup.add(nearestValueRadio);
            interpolationGroup.add(inverseSquareRadio);
            interpolationGroup.add(inverseFourthRadio);
            lineNumberRadio.addActionListener(this);
            nearestValueRadio.addActionListener(this);
            inverseSquareRadio.addActionListener(this);
            inverseFourthRadio.addActionListener(this);
            // Nearest-value is the default mode, so the two lines below start with the radius
            // field and the coordinate checkbox disabled; actionPerformed repeats the same two
            // rules after every click.
            nearestValueRadio.setSelected(true);
            smoothingRadiusField.setEnabled(!nearestValueRadio.isSelected());
            updateCoordinatesCheck.setEnabled(lineNumberRadio.isSelected());
            topPanel.addComponent(updateCoordinatesCheck, 0);
            topPanel.addComponent( progressLabel, 0 );

            if ( isConverted ) {
                launchAnalysisCheck.setSelected( true );
                topPanel.addComponent(launchAnalysisCheck, 0);
            }

            LinearLayoutWidget buttonWidget = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Horizontal, 0, null);
            buttonWidget.addSpacing(10);
            buttonWidget.addComponent(importButton, 0);
            buttonWidget.addComponent(closeButton, 0);
            buttonWidget.addSpacing(10);
            importButton.addActionListener(this);
            closeButton.addActionListener(this);
            getContentPane().add(topPanel, BorderLayout.CENTER);
            getContentPane().add(buttonWidget, BorderLayout.SOUTH);

            setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
            pack();
            // pack sizes the dialog to its contents, then the width is grown by 200 pixels while
            // the packed height is kept.
            setSize(this.getSize().width + 200, this.getSize().height);
            setLocationRelativeTo(null);  // place window in middle of current monitor screen
        }
        catch (Exception e) {
            ErrorLogger.log( e );
        }
    }

    /**
     * This is the destination database (the current project). getOtherGeometryDatabase is the source
     * (the other project's version). Returns null if the lookup throws.
     */
    protected Database getCurrentDatabase() {

        try {
            RefractionProject project = RefractionProject.getInstance();
            return project.getGeometryDatabase();
        }
        catch (Exception e) {
            ErrorLogger.log( e );
        }
        return null;
    }

    /**
     * Dispatches by sender identity: a new project reloads the version list, which in turn
     * refreshes the branch status, and a new version refreshes the status directly; any other
     * sender is ignored.
     */
    @Override
    public void onChange(
                Object source,
                Object newObject ) {

        try {
            if (source == otherProjectCombo) {
                loadVersions();
                return;
            }
            if (source == versionCombo) {
                updateBranchStatus();
                return;
            }
        }
        catch (Exception e) {
            ErrorLogger.log( e );
        }
    }

    public void itemStateChanged( ItemEvent e ) {
    }

    /**
     * Example: with default path D and project Alpha selected, the subfolders of D/Alpha/Versions
     * become the version choices. The status is refreshed afterwards because the selected version,
     * and so the source database, may have changed.
     */
    protected void loadVersions() {
        try {
            String otherPath = AppContext.getDefaultPath() + "/" + otherProjectCombo.getSelectedString();
            String versionsPath = otherPath + "/Versions";
            ArrayList<String> items = FileUtils.listDirectories(versionsPath, false);
            versionCombo.setItems(items);
            updateBranchStatus();
        }
        catch (Exception e) {
            ErrorLogger.log( e );
        }
    }

    /**
     * Offers each folder under the default path that holds a ProjectDescription.xml, except the
     * one named like the current project; the name test ignores case, so folder beta is hidden
     * when the current project is BETA.
     */
    protected void loadProjects() {
        try {
            String currentName = RefractionProject.getInstance().getProjectName();
            String projectsPath = AppContext.getDefaultPath();
            ArrayList<String> items = FileUtils.listDirectories( projectsPath, false );
            ArrayList<String> filteredItems = new ArrayList<>();
            for (String item : items) {
                boolean isCurrent = item.equalsIgnoreCase( currentName );
                String itemPath = projectsPath + "/" + item;
                String xmlFileName = itemPath + "/" + "ProjectDescription.xml";
                if ( !isCurrent && FileUtils.fileExists( xmlFileName ) ) filteredItems.add( item );
            }
            otherProjectCombo.setItems( filteredItems );
            // Cascades to the version list and the branch status so the whole dialog reflects the
            // first project offered.
            loadVersions();
        }
        catch (Exception e) {
            ErrorLogger.log( e );
        }
    }

    /**
     * Rebuilds the project list on every opening so folders created since the last opening show
     * up. A failure there is swallowed so the dialog still appears; because the dialog is
     * application-modal, setVisible blocks until it is hidden or disposed.
     */
    public void showDialog() {

        try {
            try {
                loadProjects();
            }
            catch (Exception e) {
                // do nothing
            }
            setVisible(true);
            requestFocus();
        }
        catch (Exception ee) {
            ErrorLogger.log( ee );
        }
    }

    /**
     * The other version's geometry.db must open, and its DelayTime/Branch.xml must define at least
     * one branch. Example: a file with 3 branches gives blue "3 refractor(s)" and an enabled
     * Import; 0 branches gives red "No branches defined" and a disabled Import. If an exception
     * escapes, it is logged and the label and button keep their previous state.
     */
    protected void updateBranchStatus() {

        try {
            boolean isGood = false;
            Database database = getOtherGeometryDatabase();
            if ( database == null ) {
                statusLabel.setText( "Other database not valid" );
            }
            else {
                String dataPath = getDelayTimePath();
                String filename = dataPath + "/Branch.xml";

                RefractorBranch branchList = new RefractorBranch();
                branchList.loadXmlFile( filename );
                if ( branchList.getBranchCount() < 1 ) {
                    statusLabel.setText( "No branches defined" );
                }
                else {
                    statusLabel.setText( Integer.toString( branchList.getBranchCount() ) + " refractor(s)" );
                    isGood = true;
                }
            }
            if ( isGood ) statusLabel.setForeground( Color.blue );
            else statusLabel.setForeground( Color.red );
            importButton.setEnabled( isGood );
        }
        catch ( Exception e ) {
            ErrorLogger.log( e );
        }
    }

    /**
     * Example: default path D, project Alpha and version V2 give D/Alpha/Versions/V2/DelayTime. An
     * empty string is returned only if building the path throws.
     */
    protected String getDelayTimePath() {

        try {
            String path = getVersionPath();
            return path + "/DelayTime";
        }
        catch ( Exception e ) {
            ErrorLogger.log( e );
        }
        return "";
    }

    /**
     * Source project folder, the parent of Versions; getOtherGeometryDatabase reads the database
     * driver name from this folder rather than from the version folder.
     */
    protected String getOtherProjectPath() {

        try {
            return AppContext.getDefaultPath() + "/" + otherProjectCombo.getSelectedString();
        }
        catch ( Exception e ) {
            ErrorLogger.log( e );
        }
        return "";
    }

    /**
     * Joins the project path, Versions and the selected version name, as D/Alpha/Versions/V2.
     */
    protected String getVersionPath() {

        try {
            String path = getOtherProjectPath();
            String versionPath = path + "/Versions";
            versionPath += "/" + versionCombo.getSelectedString();
            return versionPath;
        }
        catch ( Exception e ) {
            ErrorLogger.log( e );
        }
        return "";
    }

    /**
     * Opens geometry.db in the selected version folder with the driver named by the source project
     * and false as the second argument to DatabaseHelper.open; returns null if any step throws,
     * which updateBranchStatus reports as an invalid source.
     */
    protected Database getOtherGeometryDatabase() {

        try {
            String databaseName = getVersionPath() + "/geometry.db";
            String projectPath = getOtherProjectPath();
            String driverName = DatabaseHelper.readDriverName( projectPath );
            return DatabaseHelper.open(driverName, false, databaseName);
        }
        catch (Exception e) {
            ErrorLogger.log( e );
        }
        return null;
    }

    /**
     * Fills one column of targetTable from fromTable by position. For each target row it scans
     * every source row not marked Killed, measuring squared distance d² from Easting and Northing.
     * Nearest-value mode writes the value of the closest source row; the weighted modes write the
     * weighted mean with weight R²/(R²+d²) or R⁴/(R⁴+d⁴), where R is the smoothing radius. The
     * finished column is then written to the current geometry database in one call. Work grows
     * with target rows times source rows.
     */
    protected void interpolateWeighted( DataTable targetTable, DataTable fromTable, String columnName ) {

        try {
            progressLabel.setForeground( Color.blue );
            progressLabel.setText( targetTable.getName() + " - " + columnName );
            // Import runs on the event thread from actionPerformed, so the label is painted at
            // once instead of waiting for the event queue; the painted region is as wide as the
            // dialog and 33 pixels high.
            progressLabel.paintImmediately( 0, 0, this.getSize().width, 33 );

            // A column missing from the source is skipped entirely, so the target column, if it
            // exists, keeps its current values.
            if ( !fromTable.hasColumn( columnName ) ) return;
            // The column is added both to the database table and to the in-memory table so that
            // getColumnIndex below finds it and updateColumnValues has a column to write.
            if (!targetTable.hasColumn(columnName)) {
                getCurrentDatabase().addColumn(targetTable.getName(), columnName, DataType.Double);
                targetTable.addColumn(columnName, DataType.Double);
            }
            int toEastingIndex = targetTable.getColumnIndex( "Easting" );
            int toNorthingIndex = targetTable.getColumnIndex( "Northing" );
            int toDataIndex = targetTable.getColumnIndex( columnName );
            int eastingIndex = fromTable.getColumnIndex( "Easting" );
            int northingIndex = fromTable.getColumnIndex( "Northing" );
            int dataIndex = fromTable.getColumnIndex( columnName );
            int killedIndex = fromTable.getColumnIndex( "Killed" );
            nearestValueRadio.isSelected();
            boolean usesInverseSquare = inverseSquareRadio.isSelected();
            boolean usesInverseFourth = inverseFourthRadio.isSelected();
            double smoothingRadius = NumberParser.parseDouble( smoothingRadiusField, 1000.0, 10.0, 100000.0 );

            // Squared and fourth-power radii are computed once so the weights use d² directly,
            // without a square root.
            double smoothingRadius2 = smoothingRadius * smoothingRadius;
            double smoothingRadius4 = smoothingRadius2 * smoothingRadius2;
            for ( int i = 0; i < targetTable.getRowCount(); i++ ) {
                // weightSum starts at 1e-60 rather than 0, so a row with no live source rows
                // divides 0 by a tiny number and gets 0 instead of NaN; nearestValue likewise
                // stays 0 when nothing is found.
                double smallestDistance2 = Double.MAX_VALUE;
                double nearestValue = 0;
                double valueSum = 0;
                double weightSum = 1e-60;
                double easting = targetTable.getDouble( i, toEastingIndex );
                double northing = targetTable.getDouble( i, toNorthingIndex );
                for ( int j = 0; j < fromTable.getRowCount(); j++ ) {
                    if ( fromTable.getBoolean( j, killedIndex ) ) continue;
                    double easting2 = easting - fromTable.getDouble( j, eastingIndex );
                    double northing2 = northing - fromTable.getDouble( j, northingIndex );
                    double distance2 = easting2 * easting2 + northing2 * northing2;
                    double valueI = fromTable.getDouble( j, dataIndex );
                    if ( distance2 < smallestDistance2 ) {
                        smallestDistance2 = distance2;
                        nearestValue = valueI;
                    }
                    // Weight 1 applies in nearest-value mode, where the sums are not used. Example
                    // with R = 1000: at d = 1000 both weighted forms give 0.5; at d = 2000
                    // inverse-square gives 0.2 and inverse-fourth 1/17, about 0.059, so the
                    // fourth-power form discounts distant points faster.
                    double weight = 1;
                    if ( usesInverseSquare ) {
                        double valueDenominator = smoothingRadius2 + distance2;
                        weight = smoothingRadius2 / valueDenominator;
                    }
                    if ( usesInverseFourth ) {
                        double distance4 = distance2 * distance2;
                        double valueDenominator = smoothingRadius4 + distance4;
                        weight = smoothingRadius4 / valueDenominator;
                    }
                    valueSum += weight * valueI;
                    weightSum += weight;
                }
                // the nearest value is kept unless a weighted interpolation is selected
                if ( usesInverseSquare ) nearestValue = valueSum / weightSum;
                if ( usesInverseFourth ) nearestValue = valueSum / weightSum;
                targetTable.setDouble( i, toDataIndex, nearestValue );
            }
            // Writes the whole column for every target row back to the current geometry database;
            // the in-memory values are already set above.
            getCurrentDatabase().updateColumnValues(targetTable, columnName);
        }
        catch (Exception e) {
            ErrorLogger.log( e );
        }
    }

    /**
     * Copies one column by exact key: source rows are stored in a SpatialGrid under their
     * LineNumber, PointNumber and PointIndex, then each target row looks up its own triple. Unlike
     * interpolateWeighted, Killed source rows are not skipped here. The count of target rows with
     * no match is printed to standard output, and the column is then written to the current
     * geometry database.
     */
    protected void transferByPointIndex( DataTable targetTable, DataTable fromTable, String columnName ) {

        try {
            progressLabel.setForeground( Color.blue );
            progressLabel.setText( targetTable.getName() + " - " + columnName );
            progressLabel.paintImmediately( 0, 0, this.getSize().width, 33 );

            if ( !fromTable.hasColumn( columnName ) ) return;
            if (!targetTable.hasColumn(columnName)) {
                getCurrentDatabase().addColumn(targetTable.getName(), columnName, DataType.Double);
                targetTable.addColumn(columnName, DataType.Double);
            }
            int toLineIndex = targetTable.getColumnIndex( "LineNumber" );
            int toPointIndex = targetTable.getColumnIndex( "PointNumber" );
            int toLabelIndex = targetTable.getColumnIndex( "PointIndex" );
            int toDataIndex = targetTable.getColumnIndex( columnName );

            int lineIndex = fromTable.getColumnIndex( "LineNumber" );
            int pointIndex = fromTable.getColumnIndex( "PointNumber" );
            int labelIndex = fromTable.getColumnIndex( "PointIndex" );
            int dataIndex = fromTable.getColumnIndex( columnName );
            SpatialGrid grid = new SpatialGrid();
            // Keys are read with getInt, so a match needs all three integers to be equal.
            for ( int i = 0; i < fromTable.getRowCount(); i++ ) {
                int line = fromTable.getInt( i, lineIndex );
                int point = fromTable.getInt( i, pointIndex );
                int label = fromTable.getInt( i, labelIndex );
                double dataI = fromTable.getDouble( i, dataIndex );

                grid.put( dataI, line, point, label );
            }
            int unfound = 0;
            for ( int i = 0; i < targetTable.getRowCount(); i++ ) {
                int line = targetTable.getInt( i, toLineIndex );
                int point = targetTable.getInt( i, toPointIndex );
                int label = targetTable.getInt( i, toLabelIndex );
                // Every target row is first set to -999999, except for coordinate columns, so rows
                // with no matching key in the source keep that value (or their own coordinates).
                double dataI = -999999;
                if ( !columnName.equals( "Easting" ) && !columnName.equals( "Northing" ) ) targetTable.setDouble( i, toDataIndex, dataI );
                if ( grid.contains( line, point, label ) ) {
                    // The stored object is unboxed as a Double, matching the double values put in
                    // above.
                    dataI = (Double) grid.get( line, point, label );
                    targetTable.setDouble( i, toDataIndex, dataI );
                }
                else unfound++;
            }
            if ( unfound > 0 ) System.out.println( "unfound = " + unfound );
            getCurrentDatabase().updateColumnValues(targetTable, columnName);
        }
        catch (Exception e) {
            ErrorLogger.log( e );
        }
    }

    /**
     * Runs the whole import on the calling thread in a fixed order. The branch file is loaded into
     * the current delay time model first. Then the other version's Shot and Receiver tables are
     * read and the current tables are filled column by column. Next the unused branch columns are
     * dropped, and finally the tables are reloaded and the change is broadcast. If an exception
     * reaches the catch below, it is logged and the dialog stays open, since dispose is skipped.
     */
    protected void importData() {

        try {
            Database importDatabase = getOtherGeometryDatabase();
            String delayTimePath = getDelayTimePath();
            String filename = delayTimePath + "/Branch.xml";
            RefractorBranch branchList = new RefractorBranch();
            branchList.loadXmlFile( filename );
            RefractionProject project = RefractionProject.getInstance();
            DelayTimeAnalysis refractionSettings = project.getDelayTimeModel();
            refractionSettings.setBranches( branchList );
            DataTable shotTable = project.getShotTable();
            DataTable receiverTable = project.getReceiverTable();
            // Both source tables are read with SELECT * and a row limit of 999999 passed to
            // queryTable.
            DataTable importShotTable = importDatabase.queryTable( "Shot", "SELECT * FROM SHOT", 999999 );
            DataTable importReceiverTable = importDatabase.queryTable( "Receiver", "SELECT * FROM RECEIVER", 999999 );
            // The LineNumber radio chooses exact key matching; any of the other three radios leads
            // to interpolateWeighted, which reads the radios again to pick nearest, inverse-square
            // or inverse-fourth.
            if ( lineNumberRadio.isSelected() ) {
                // Easting and Northing are copied before the delay-time columns, and only when the
                // checkbox is ticked.
                if ( updateCoordinatesCheck.isSelected() ) {
                    transferByPointIndex( shotTable, importShotTable, "Easting" );
                    transferByPointIndex( shotTable, importShotTable, "Northing" );
                    transferByPointIndex( receiverTable, importReceiverTable, "Easting" );
                    transferByPointIndex( receiverTable, importReceiverTable, "Northing" );
                }
                // Column index 0 is copied for shots and receivers before the per-branch loop,
                // which runs from 1 to the branch count inclusive and copies seven columns per
                // branch for each table. Example: 2 branches give 2 + 2 × 14 = 30 column
                // transfers.
                transferByPointIndex( shotTable, importShotTable, ColumnNames.delayTimeColumn( 0 ) );
                transferByPointIndex( receiverTable, importReceiverTable, ColumnNames.delayTimeColumn( 0 ) );
                for ( int i = 1; i <= branchList.getBranchCount(); i++ ) {
                    transferByPointIndex( receiverTable, importReceiverTable, ColumnNames.delayTimeColumn( i ) );
                    transferByPointIndex( receiverTable, importReceiverTable, ColumnNames.velocityColumn( i ) );
                    transferByPointIndex( receiverTable, importReceiverTable, ColumnNames.depthColumn( i ) );
                    transferByPointIndex( receiverTable, importReceiverTable, ColumnNames.elevationColumn( i ) );
                    transferByPointIndex( receiverTable, importReceiverTable, ColumnNames.thicknessColumn( i ) );
                    transferByPointIndex( receiverTable, importReceiverTable, ColumnNames.foldColumn( i ) );
                    transferByPointIndex( receiverTable, importReceiverTable, ColumnNames.residualColumn( i ) );
                    transferByPointIndex( shotTable, importShotTable, ColumnNames.delayTimeColumn( i ) );
                    transferByPointIndex( shotTable, importShotTable, ColumnNames.velocityColumn( i ) );
                    transferByPointIndex( shotTable, importShotTable, ColumnNames.depthColumn( i ) );
                    transferByPointIndex( shotTable, importShotTable, ColumnNames.elevationColumn( i ) );
                    transferByPointIndex( shotTable, importShotTable, ColumnNames.thicknessColumn( i ) );
                    transferByPointIndex( shotTable, importShotTable, ColumnNames.foldColumn( i ) );
                    transferByPointIndex( shotTable, importShotTable, ColumnNames.residualColumn( i ) );
                }
            }
            else {
                // Same column order as the key-matching branch, but the interpolated modes have no
                // coordinate update.
                interpolateWeighted( shotTable, importShotTable, ColumnNames.delayTimeColumn( 0 ) );
                interpolateWeighted( receiverTable, importReceiverTable, ColumnNames.delayTimeColumn( 0 ) );
                for ( int i = 1; i <= branchList.getBranchCount(); i++ ) {
                    interpolateWeighted( receiverTable, importReceiverTable, ColumnNames.delayTimeColumn( i ) );
                    interpolateWeighted( receiverTable, importReceiverTable, ColumnNames.velocityColumn( i ) );
                    interpolateWeighted( receiverTable, importReceiverTable, ColumnNames.depthColumn( i ) );
                    interpolateWeighted( receiverTable, importReceiverTable, ColumnNames.elevationColumn( i ) );
                    interpolateWeighted( receiverTable, importReceiverTable, ColumnNames.thicknessColumn( i ) );
                    interpolateWeighted( receiverTable, importReceiverTable, ColumnNames.foldColumn( i ) );
                    interpolateWeighted( receiverTable, importReceiverTable, ColumnNames.residualColumn( i ) );
                    interpolateWeighted( shotTable, importShotTable, ColumnNames.delayTimeColumn( i ) );
                    interpolateWeighted( shotTable, importShotTable, ColumnNames.velocityColumn( i ) );
                    interpolateWeighted( shotTable, importShotTable, ColumnNames.depthColumn( i ) );
                    interpolateWeighted( shotTable, importShotTable, ColumnNames.elevationColumn( i ) );
                    interpolateWeighted( shotTable, importShotTable, ColumnNames.thicknessColumn( i ) );
                    interpolateWeighted( shotTable, importShotTable, ColumnNames.foldColumn( i ) );
                    interpolateWeighted( shotTable, importShotTable, ColumnNames.residualColumn( i ) );
                }
            }
            // clear out any unused columns
            for ( int i = branchList.getBranchCount() + 1; i < 6; i++ ) {
                project.getGeometryDatabase().dropColumn( "Shot", ColumnNames.delayTimeColumn( i ) );
                project.getGeometryDatabase().dropColumn( "Shot", ColumnNames.velocityColumn( i ) );
                project.getGeometryDatabase().dropColumn( "Shot", ColumnNames.depthColumn( i ) );
                project.getGeometryDatabase().dropColumn( "Shot", ColumnNames.elevationColumn( i ) );
                project.getGeometryDatabase().dropColumn( "Shot", ColumnNames.thicknessColumn( i ) );
                project.getGeometryDatabase().dropColumn( "Shot", ColumnNames.foldColumn( i ) );
                project.getGeometryDatabase().dropColumn( "Shot", ColumnNames.residualColumn( i ) );
                project.getGeometryDatabase().dropColumn( "Receiver", ColumnNames.delayTimeColumn( i ) );
                project.getGeometryDatabase().dropColumn( "Receiver", ColumnNames.velocityColumn( i ) );
                project.getGeometryDatabase().dropColumn( "Receiver", ColumnNames.depthColumn( i ) );
                project.getGeometryDatabase().dropColumn( "Receiver", ColumnNames.elevationColumn( i ) );
                project.getGeometryDatabase().dropColumn( "Receiver", ColumnNames.thicknessColumn( i ) );
                project.getGeometryDatabase().dropColumn( "Receiver", ColumnNames.foldColumn( i ) );
                project.getGeometryDatabase().dropColumn( "Receiver", ColumnNames.residualColumn( i ) );
            }
            // The tables are read again before listeners are told the columns changed.
            project.reloadTables();
            // The dialog is set as broadcast source first, and the other version's database and
            // the branch list travel with ColumnsModified as arguments.
            Broadcaster.setSource(this);
            Broadcaster.broadcast( Broadcaster.BroadcastEvent.ColumnsModified, importDatabase, branchList );
            if ( isConverted ) {
                if ( launchAnalysisCheck.isSelected() ) {
                }
            }

            // Reached only when no exception escaped the steps above; errors caught inside the
            // individual column transfers do not stop the import.
            this.dispose();
        }
        catch (Exception e) {
            ErrorLogger.log( e );
        }
    }

    public void actionPerformed(ActionEvent e) {

        try {
            // Every action refreshes the enabled states, radio clicks included. This keeps the
            // radius field and the coordinate checkbox in step with the selected mode; Import
            // stays as updateBranchStatus left it.
            smoothingRadiusField.setEnabled( !nearestValueRadio.isSelected() );
            updateCoordinatesCheck.setEnabled( lineNumberRadio.isSelected() );
            // Import runs synchronously here and the dialog is disposed when it completes; the
            // progress label is the only feedback during the work.
            if (e.getSource() == importButton) {
                importData();
                return;
            }
            // Close disposes without writing anything; the window close box only hides the dialog,
            // as set by HIDE_ON_CLOSE.
            if (e.getSource() == closeButton) {

                this.dispose();
                return;
            }
        }
        catch (Exception exp) {
            ErrorLogger.log( exp );
        }
    }
}
