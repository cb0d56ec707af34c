/*
 * Lists the projects found in the application's default folder as rows of an in-memory table,
 * shown through an editable-header model. The constructor defines fifteen text columns, keeps
 * their indices in fields, sets minimum widths and then calls loadProjects. loadProjects rebuilds
 * every row from each project's ProjectDescription.xml. Callers read the user's choice through
 * hasSelection and the two selected-name getters, which map selected table rows back to the name
 * column.
 */
package com.BrasaLin.Windows.Refraction;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.Data.MemoryDataTable;
import com.PecosCore.Data.ParamFile;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.FileUtils;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.AppContext;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Data.EditableHeaderTableModel;
import com.BrasaLin.Windows.Shared.ScrollTable;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

/**
 * A table view for projects
 */
public class RefractionStaticsProjectManagerWidget extends LinearLayoutWidget implements ActionBroadcaster.ChangeListener2, ActionListener {

    protected ScrollTable table;

    /**
     * Backing store for the view; it is cleared and refilled on every loadProjects call, and the
     * model wraps it directly.
     */
    protected DataTable projectTable = new MemoryDataTable();
    protected EditableHeaderTableModel projectModel;


    /**
     * Indices returned by addColumn in the constructor. Every read and write of a cell goes
     * through these fields rather than fixed numbers.
     */
    protected int nameColumn;
    protected int originColumn;
    protected int databaseColumn;
    protected int compressedColumn;
    protected int dateColumn;
    protected int dateOpenedColumn;
    protected int versionColumn;
    protected int dimensionColumn;
    protected int unitsColumn;
    protected int shotCountColumn;
    protected int receiverCountColumn;
    protected int traceCountColumn;
    protected int surveyAreaColumn;
    protected int minOffsetColumn;
    protected int maxOffsetColumn;

    public RefractionStaticsProjectManagerWidget() {
        super(Orientation.Vertical, 3,null);
        try {

            table = new ScrollTable();
            addComponent(table, 10);

            projectTable.setName("Projects");
            nameColumn = projectTable.addColumn("Name", DataType.Text);
            originColumn = projectTable.addColumn("Origin", DataType.Text);
            databaseColumn = projectTable.addColumn("Database", DataType.Text);
            compressedColumn = projectTable.addColumn("Compressed", DataType.Text);
            dateColumn = projectTable.addColumn("Date",DataType.Text);
            dateOpenedColumn = projectTable.addColumn("Date last opened",DataType.Text);
            versionColumn = projectTable.addColumn("Version created in",DataType.Text);
            dimensionColumn = projectTable.addColumn("Dimension",DataType.Text);
            unitsColumn = projectTable.addColumn("Units",DataType.Text);
            shotCountColumn = projectTable.addColumn("Shot count",DataType.Text);
            receiverCountColumn = projectTable.addColumn("Receiver count",DataType.Text);
            traceCountColumn = projectTable.addColumn("Trace count",DataType.Text);
            surveyAreaColumn = projectTable.addColumn("Survey area",DataType.Text);
            minOffsetColumn = projectTable.addColumn("Min offset",DataType.Text);
            maxOffsetColumn = projectTable.addColumn("Max offset",DataType.Text);


            // The model is built after all columns exist, so the JTable sees the full column set
            // when the model is installed.
            projectModel = new EditableHeaderTableModel(projectTable);
            table.getTable().setModel(projectModel);

            // Origin is the only column left without a minimum width.
            table.getTable().getColumnModel().getColumn(nameColumn).setMinWidth(130);
            table.getTable().getColumnModel().getColumn(databaseColumn).setMinWidth(70);
            table.getTable().getColumnModel().getColumn(compressedColumn).setMinWidth(100);
            table.getTable().getColumnModel().getColumn(dateColumn).setMinWidth(210);
            table.getTable().getColumnModel().getColumn(dateOpenedColumn).setMinWidth(210);
            table.getTable().getColumnModel().getColumn(versionColumn).setMinWidth(100);
            table.getTable().getColumnModel().getColumn(dimensionColumn).setMinWidth(80);
            table.getTable().getColumnModel().getColumn(unitsColumn).setMinWidth(80);
            table.getTable().getColumnModel().getColumn(shotCountColumn).setMinWidth(100);
            table.getTable().getColumnModel().getColumn(receiverCountColumn).setMinWidth(100);
            table.getTable().getColumnModel().getColumn(traceCountColumn).setMinWidth(100);
            table.getTable().getColumnModel().getColumn(surveyAreaColumn).setMinWidth(100);
            table.getTable().getColumnModel().getColumn(minOffsetColumn).setMinWidth(90);
            table.getTable().getColumnModel().getColumn(maxOffsetColumn).setMinWidth(90);

            // Populates the table once at construction; a later refresh needs another loadProjects
            // call.
            loadProjects();


        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    protected void loadProjects() {
        try {
            // Rows are dropped first, so a reload never duplicates entries from the previous scan.
            projectTable.clear(true);
            String root = AppContext.getDefaultPath();
            ArrayList<String> files = (ArrayList<String>) (ArrayList) FileUtils.listFiles(root,false);
            // A failure on any entry is logged and that entry is skipped; the scan continues with
            // the remaining entries.
            for (String projectName : files) {
              try {
                String path = root + "/" + projectName;
                if (FileUtils.exists(path)) {
                    String shortName = projectName;
                    // The .xtref suffix is stripped for display only: "Line7.xtref" is shown as
                    // "Line7", while the description is still read from
                    // root/Line7.xtref/ProjectDescription.xml.
                    if (projectName.endsWith(".xtref")) {
                        shortName = projectName.substring(0,projectName.length()-".xtref".length());
                    }
                    String descriptionFileName = path + "/ProjectDescription.xml";
                    ParamFile metaData = new ParamFile();
                    metaData.load(descriptionFileName);

                    // The row is added only after the description loads, so if load throws, the
                    // entry is skipped without leaving a half-filled row.
                    int row = projectTable.addRow();

                    projectTable.setValue(row, nameColumn, shortName);
                    // Missing keys fall back to placeholders: "Unknown" for the last-opened date
                    // and the creation version, "Rebin req." for survey area and offsets, and
                    // "Error" for the rest.
                    projectTable.setValue(row, databaseColumn, metaData.getString("DriverName", "Error"));
                    projectTable.setValue(row, compressedColumn, metaData.getString("HasCompressed", "Error"));
                    projectTable.setValue(row, dateColumn, metaData.getString("DateCreated", "Error"));
                    projectTable.setValue(row,dateOpenedColumn,metaData.getString("DateLastOpened","Unknown"));
                    projectTable.setValue(row,versionColumn,metaData.getString("VersionCreated","Unknown"));
                    projectTable.setValue(row, dimensionColumn, metaData.getString("Dimension", "Error"));
                    projectTable.setValue(row, unitsColumn, metaData.getString("Units", "Error"));
                    projectTable.setValue(row, shotCountColumn, metaData.getString("ShotCount", "Error"));
                    projectTable.setValue(row, receiverCountColumn, metaData.getString("ReceiverCount", "Error"));
                    projectTable.setValue(row, originColumn, metaData.getString("Origin", "Error"));
                    projectTable.setValue(row,traceCountColumn,metaData.getString("TraceCount","Error"));
                    projectTable.setValue(row,surveyAreaColumn,metaData.getString("SurveyArea","Rebin req."));
                    projectTable.setValue(row,minOffsetColumn,metaData.getString("MinOffset","Rebin req."));
                    projectTable.setValue(row,maxOffsetColumn,metaData.getString("MaxOffset","Rebin req."));

                }
              } catch (Exception e) {
                  ErrorLogger.log(e);
              }
            }
            // A single change event after the loop repaints the whole table once rather than once
            // per row.
            projectModel.fireTableDataChanged();

        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * getSelectedRow returns -1 when no row is selected, which the lower bound rejects; a row at
     * or beyond the data table's row count is rejected too.
     */
    public boolean hasSelection() {
        try {
            int row = table.getTable().getSelectedRow();
            if (row < 0 || row >= projectTable.getRowCount()) {
                return false;
            }
            return true;
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return false;
    }

    /**
     * Returns one name per selected row, in the order JTable reports them, and prints each to
     * standard output. On any exception the partial result is discarded and an empty list is
     * returned.
     */
    public ArrayList<String> getSelectedProjectNames() {
        try {
            ArrayList<String> results = new ArrayList<String>();
            int[] rows = table.getTable().getSelectedRows();
            if (rows != null) {
                for (int i = 0; i< rows.length;i++) {
                    String name = projectTable.getString(rows[i],nameColumn);
                    results.add(name);
                    System.out.println("getProjectNames "  + name);
                }
            }
            return results;
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return new ArrayList<String>();
    }

    /**
     * Uses only the first selected row. Returns an empty string when nothing is selected or when
     * the lookup throws.
     */
    public String getSelectedProjectName(){
        try {
            if (!hasSelection() ) return "";
            int row = table.getTable().getSelectedRow();
            return projectTable.getString(row,nameColumn);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return "";
    }



    public void onChange(Object source, Object params) {
        try {

        } catch (Exception e) {
            ErrorLogger.log(e);
        }

    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {

        } catch (Exception err) {
            ErrorLogger.log(err);
        }
    }

}
