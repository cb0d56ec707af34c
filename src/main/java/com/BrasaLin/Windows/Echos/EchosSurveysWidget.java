/*
 * Lists the studies returned by EchosManager.getStudyInfoList in a table of name, type,
 * administrator, host, path and modify date. The constructor builds the columns and loads the rows
 * once through loadSurveys, and nothing in this class reloads them afterwards. Callers read the
 * selected row through getSelectedName, getSelectedHost and getSelectedType, and select a row by
 * name and host with selectSurvey. When loading, the survey type number becomes a label (1 gives
 * "Survey 2D", 2 gives "Survey 3D", anything else ""), and getSelectedType maps that label back.
 */
package com.BrasaLin.Windows.Echos;

import com.PecosCore.Data.DataType;
import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.MemoryDataTable;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.ActionBroadcaster.ChangeListener2;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.EditableHeaderTableModel;
import com.BrasaLin.Echos.EchosManager;
import com.BrasaLin.Echos.XtStudyInfo;
import com.BrasaLin.Echos.XtStudyInfoList;
import com.BrasaLin.Windows.Shared.ScrollTable;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class EchosSurveysWidget
        extends LinearLayoutWidget
        implements ChangeListener2,
                   ActionListener {

    /**
     * Holds one row per study, in the order of the study list.
     */
    protected DataTable tableData =
            new MemoryDataTable();
    protected EditableHeaderTableModel tableModel;
    protected ScrollTable table;

    protected int nameColumn;
    protected int typeColumn;
    protected int administratorColumn;
    protected int hostColumn;
    protected int pathColumn;
    protected int modifyDateColumn;

    public EchosSurveysWidget() {

        super(Orientation.Vertical, 3, null);

        try {

            this.table = new ScrollTable();

            this.addComponent(this.table, 10);

            // Configure table data

            this.tableData.setName("Surveys");

            this.nameColumn =
                    this.tableData.addColumn("Name", DataType.Text);
            this.typeColumn =
                    this.tableData.addColumn("type", DataType.Text);
            this.administratorColumn =
                    this.tableData.addColumn("Administrator", DataType.Text);
            this.hostColumn =
                    this.tableData.addColumn("Host", DataType.Text);
            this.pathColumn =
                    this.tableData.addColumn("Path", DataType.Text);
            this.modifyDateColumn =
                    this.tableData.addColumn("Modify Date", DataType.Text);

            // Configure table

            this.tableModel =
                    new EditableHeaderTableModel(this.tableData);
            
            this.table.getTable().setModel(this.tableModel);
            // The name column is given a wider minimum than the others.
            this.table.getTable().getColumnModel().getColumn(this.nameColumn).setMinWidth(200);
            this.table.getTable().getColumnModel().getColumn(this.typeColumn).setMinWidth(130);
            this.table.getTable().getColumnModel().getColumn(this.administratorColumn).setMinWidth(130);
            this.table.getTable().getColumnModel().getColumn(this.hostColumn).setMinWidth(130);
            this.table.getTable().getColumnModel().getColumn(this.pathColumn).setMinWidth(130);
            this.table.getTable().getColumnModel().getColumn(this.modifyDateColumn).setMinWidth(130);

            // Configure listeners

            SingleListSelectionModel slsm =
                    new SingleListSelectionModel();

            this.table.getTable().setSelectionModel(slsm);

            // Rows are loaded only here, so EchosManager.environment must be set before the widget
            // is built; otherwise the exception is logged and the table stays empty.
            this.loadSurveys();

        } catch (Exception e) {

            ErrorLogger.logException(e);

        }
    }

    /**
     * Returns -1 when no row is selected, or when reading the table throws.
     */
    public int getSelectedRow() {
        int result = -1;
        try {
            result = this.table.getTable().getSelectedRow();
        } catch(Exception ex) {
            ErrorLogger.logException(ex);
        }
        return result;
    }

    public String getSelectedName() {
        String result = "";
        try {
            int idx = this.getSelectedRow();
            if (idx >= 0) {
                result = this.tableData.getString(idx, this.nameColumn);
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
        return result;
    }

    /**
     * The host is paired with the name to identify a study in selectSurvey.
     */
    public String getSelectedHost() {
        String result = "";
        try {
            int idx = this.getSelectedRow();
            if (idx >= 0) {
                result = this.tableData.getString(idx, this.hostColumn);
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
        return result;
    }

    protected void loadSurveys(){
            
        try {
                
            // The exception is caught below, so a missing environment only logs and adds no rows.
            if (EchosManager.environment == null){
                throw new Exception("Uninitialized Paradigm environment");
            }

            if (EchosManager.environment != null){
                
                XtStudyInfo survey;
                XtStudyInfoList surveyList;
               
                // The list is fetched at call time from EchosManager.
                surveyList = EchosManager.getStudyInfoList();
                int count = surveyList.getCount();

                survey = null;

                for (int i = 0; i < count; i++) {
                  
                    XtStudyInfo si = surveyList.getStudy(i);
                  
                    String name = si.getName();
                    String host = si.getHost();
                    // Writes each study name to standard output as it is loaded.
                    System.out.println(name);
                    
                    int row = this.tableData.addRow();
                    this.tableData.setValue(row, this.nameColumn, name);

                    // The type column is derived from surveyType alone; studyType is only compared
                    // with it.
                    int studyType = si.getStudyType();
                    
                    int surveyType = si.getSurveyType();
                    
                    if (studyType != surveyType) {
                        int x = 0; x++;
                    }
                    String type = "";
                    // Values other than 1 and 2 leave the type cell as "", which getSelectedType
                    // later reads as 0.
                    if (surveyType == 1) {
                        type = "Survey 2D";
                    } else if (surveyType ==2 ) { 
                        type = "Survey 3D";
                    }
                    String administrator = si.getAdministrator();
                    
                    String path = si.getPath();

                    si.getRevisionName();

                    String modify =   si.getModifyDate();
                    
                    si.getCreationDate();
                    
                    si.getSubsurface();

                    this.tableData.setValue(row, this.typeColumn, type);

                    this.tableData.setValue(row, this.administratorColumn, administrator);

                    this.tableData.setValue(row, this.hostColumn, host);

                    this.tableData.setValue(row, this.pathColumn, path);

                    this.tableData.setValue(row, this.modifyDateColumn, modify);

                    // Listeners are notified after each row.
                    this.tableModel.fireTableDataChanged();

                }
            }
        } catch (Exception ex) {
            // Rows added before a failure stay in the table.
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
    }

    public void onChange(Object src, Object param) {
    }

    /**
     * Reverses the label mapping used in loadSurveys: "Survey 2D" gives 1, "Survey 3D" gives 2,
     * and any other label gives 0; 0 is also returned when reading the row throws, which is
     * logged.
     */
    public int getSelectedType()
    {
        String result = "";
        try {
            int idx = this.getSelectedRow();
            String stype = this.tableData.getString(idx, this.typeColumn);
            int typ = 0;
            if (stype.equals("Survey 2D")) {
                typ = 1;
            } else if (stype.equals("Survey 3D")) {
                typ = 2;
            }
            return typ;
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
        return 0;
    }

    /**
     * A row matches only when both the name and the host are equal; with several matches the last
     * one wins.
     */
    public void selectSurvey(String name, String host){
        try {
            int count = this.tableData.getRowCount();
            int selection = -1;
            for (int i = 0; i < count; i++) {
                String myName = this.tableData.getString(i, this.nameColumn);
                String myHost = this.tableData.getString(i, this.hostColumn);
                // The host is compared only after the name matches.
                if (myName.equals(name)) {
                  if (myHost.equals(host)) {
                    // Select this row
                    selection = i;
                  }
                }
            }
            int idx = this.getSelectedRow();
            if (selection >= 0) {
                // Skipped when the match is already selected, so no extra selection event fires;
                // when nothing matches, the selection stays as it was.
                if (idx != selection) {
                    this.table.getTable().setRowSelectionInterval(selection, selection);
                }
            }            
        } catch (Exception ex){
            ErrorLogger.logException(ex);
        }
    }

}
