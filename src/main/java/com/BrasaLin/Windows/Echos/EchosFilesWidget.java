/*
 * Shows a survey's files in a table with name, line name, size in gigabytes and ensemble columns,
 * and reports row selection changes to property listeners. loadFiles rebuilds the table from the
 * survey's file record list, keeping only records whose descriptor valid flag is nonzero. For each
 * row it adds, it also fills three parallel lists (file names, file ids, record ids) in the same
 * order. getFileName, getFileId and getRecordId rely on that shared order to map a selected row
 * index back to its file. valueChanged keeps the selected row in selectedIndex and fires a
 * "FilesWidget" property change with the old and new index.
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
import com.BrasaLin.Echos.XtLineInfo;
import com.BrasaLin.Echos.XtParadigmFileDescr;
import com.BrasaLin.Echos.XtParadigmFileRec;
import com.BrasaLin.Echos.XtParadigmFileRecList;
import com.BrasaLin.Echos.XtParadigmSurvey;
import com.BrasaLin.Windows.Shared.ScrollTable;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.util.ArrayList;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class EchosFilesWidget
        extends LinearLayoutWidget
        implements ChangeListener2,
                   ActionListener,
                   ListSelectionListener {

    /**
     * Rows live here; tableModel adapts them for the Swing table, so changes to this table are
     * shown only after fireTableDataChanged is called on the model.
     */
    protected DataTable tableData =
            new MemoryDataTable();
    protected EditableHeaderTableModel tableModel;
    protected ScrollTable table;

    /**
     * Column indexes are the values returned by addColumn in the constructor, so they follow the
     * order in which the columns are added.
     */
    protected int nameColumn;
    protected int typeColumn;
    protected int administratorColumn;
    protected int lineNameColumn;
    protected int sizeColumn;
    protected int unusedColumn;
    protected int ensembleColumn;

    /**
     * Parallel lists indexed by table row: entry i describes the file shown in row i, because
     * loadFiles appends to all three only when it adds a row.
     */
    ArrayList<String> fileNames = new ArrayList<>();
    ArrayList<Long> fileIds = new ArrayList<>();
    ArrayList<Integer> recordIds = new ArrayList<>();

    public EchosFilesWidget() {

        super(Orientation.Vertical, 3, null);

        try {

            this.table = new ScrollTable();

            this.addComponent(this.table, 10);

            // Configure table data

            this.tableData.setName("Files");

            this.nameColumn =
                    this.tableData.addColumn("Name", DataType.Text);
            this.lineNameColumn =
                    this.tableData.addColumn("LineName", DataType.Text);
            this.sizeColumn =
                    this.tableData.addColumn("Size(GB)", DataType.Text);
            this.ensembleColumn =
                    this.tableData.addColumn("Ensemble", DataType.Text);

            // Configure table

            this.tableModel =
                    new EditableHeaderTableModel(this.tableData);

            // The model must be set before the widths, because getColumn reads the column model
            // that the table builds from this model.
            this.table.getTable().setModel(this.tableModel);
            this.table.getTable().getColumnModel().getColumn(this.nameColumn).setMinWidth(130);
            this.table.getTable().getColumnModel().getColumn(this.typeColumn).setMinWidth(130);
            this.table.getTable().getColumnModel().getColumn(this.lineNameColumn).setMinWidth(130);
            this.table.getTable().getColumnModel().getColumn(this.sizeColumn).setMinWidth(130);
            this.table.getTable().getColumnModel().getColumn(this.ensembleColumn).setMinWidth(130);

            // Configure listeners

            SingleListSelectionModel slsm =
                    new SingleListSelectionModel();

            // The new selection model goes in before the listener is added, so the listener is
            // attached to it; adding the listener first would leave it on the replaced model.
            this.table.getTable().setSelectionModel(slsm);

            this.table.getTable().getSelectionModel().addListSelectionListener(this);

        } catch (Exception e) {

            // Any failure during construction is logged, and the widget is left configured only up
            // to that point.
            ErrorLogger.logException(e);

        }
    }

    /**
     * Returns the selected view rows, which is an empty array when nothing is selected, or null if
     * reading the table throws.
     */
    public int[] getSelectedRows()
    {
        int[] result = {};

        try {
            result = this.table.getTable().getSelectedRows();
        } catch (Exception e) {
            result = null;
        }

        return result;
    }

    /**
     * An out-of-range index, including -1 for no selection, gives "" instead of throwing.
     */
    public String getFileName(int index)
    {
        String result = "";

        if (   index>=0
            && index<fileNames.size()) {
            result = fileNames.get(index);
        }

        return result;
    }

    /**
     * Returns -1 for an out-of-range index.
     */
    public long getFileId(int index)
    {
        long result = -1;
        if (   index>=0
                && index<fileIds.size()) {
            result = fileIds.get(index);
        }
        return result;
    }

    /**
     * The bounds check uses fileIds, which loadFiles keeps the same size as recordIds; an
     * out-of-range index returns -1.
     */
    public int getRecordId(int index)
    {
        int result = -1;
        if (   index>=0
                && index<fileIds.size()) {
            result = recordIds.get(index);
        }
        return result;
    }

    public void loadFiles(XtParadigmSurvey survey) {

        // Reset before the rows are replaced, so the tracked index never refers to a row of the
        // previous survey.
        selectedIndex = -1;
        
        try {

            // All three lists are cleared together so they stay aligned with the table, which is
            // emptied below.
            fileNames.clear();
            fileIds.clear();
            recordIds.clear();

            this.table.getTable().clearSelection();

            XtParadigmFileRec rec;
            XtParadigmFileRecList list;
            XtParadigmFileDescr descr;
            XtLineInfo info;
            
            // With no environment, the thrown exception skips the reload and is only logged by the
            // catch at the end.
            if (EchosManager.environment == null) {
                throw new Exception("uninitialized Paradigm Environment");
            }

            if (EchosManager.environment != null) {

                // Removes rows from the front one at a time until the table is empty.
                while (this.tableData.getRowCount() > 0) {
                    this.tableData.removeRow(0);
                }

                list = survey.getFileRecList();

                // The "#" integer part may print as nothing, so 0.5 formats as ".50", while 12.345
                // gives "12.35".
                DecimalFormat df = new DecimalFormat("#.00");

                // for each File build table rows
                int fcount = list.size();
                // The line count is read once; the inner loop below scans every line for each
                // valid file.
                int lcount = survey.getLineCount();
                
                for ( int i = 0; i < fcount; i++) {
                    
                    String ensemble = "";
                    
                    rec = list.get(i);
                    rec.getStartTime();
                    rec.getEndTime();
                    int rid = rec.getRecordId();
                    String fname = rec.getFileName();
                    long fsize = rec.getFileSize();
                    long fid = rec.getFileId();
                    descr =  rec.getDescriptor();
                    // Records with a zero valid flag get no row and no list entries, so row
                    // indexes count only valid files.
                    boolean val = descr.getValidFlag()!=0;
                    ensemble = descr.getEnsembleName();
                    if (val) {

                        String lname = "";
                        
                        // Get the line matching rec record id
                        for (int j = 0; j < lcount; j++) {
                            info = survey.getLineInfo(j);
                            long id = info.getId();
                            if (id == rid) {
                                lname = info.getName();
                            }
                        }
                    
                        int row = this.tableData.addRow();
                        
                        // File name
                        this.tableData.setValue(row, this.nameColumn, fname);
                        
                        // Line name
                        this.tableData.setValue(row, this.lineNameColumn, lname);
                        
                        // File Size
                        String fileSize =
                                df.format(
                                        ((double)fsize) /
                                                ((double) 1024*1024*1024));

                        this.tableData.setValue(row, this.sizeColumn, fileSize);

                        // Ensemble
                        this.tableData.setValue(row, this.ensembleColumn, ensemble);

                        // These are appended in the same order as the row just added, which keeps
                        // index i in the lists equal to row i.
                        fileIds.add(fid);
                        fileNames.add(fname);
                        recordIds.add(rid);
                        
                    }
                }

                // Listeners are notified once, after all rows are in place.
                this.tableModel.fireTableDataChanged();

            }

        } catch (Exception e) {

            // On failure, rows and list entries added before the exception remain.
            ErrorLogger.logException(e);

        }

    }
    
    /**
     * Same result as getSelectedRows, including null when that call throws.
     */
    public int[] getSelectedRowIndexes(){
    
        return this.getSelectedRows();
    
    }
    
    @Override
    public void actionPerformed(ActionEvent evt) {
    }

    public void onChange(Object src, Object param) {
    }

    /**
     * Holds the last row read in valueChanged; it is -1 before any selection and after loadFiles.
     */
    int selectedIndex = -1;

    @Override
    public void valueChanged(ListSelectionEvent e){
        try {
            // Multiple selections not allowed just first idx
            int start = e.getFirstIndex();
            int end = e.getLastIndex();
            // The old value is captured before selectedIndex is updated, so the event carries both
            // values.
            int oidx = selectedIndex;
           
            if (start <= end) {
            
                selectedIndex = this.table.getTable().getSelectedRow();
                
            }
            
            // Fired on every event under the name "FilesWidget". The new value is the row that is
            // selected now, or -1 when nothing is selected.
            this.firePropertyChange(
                    "FilesWidget", 
                    oidx,
                    selectedIndex);
            
        } catch (Exception ex) {
        
            // Exceptions are logged, and no property change is fired for that event.
            ErrorLogger.logException(ex);
        
        }

    }
    
}
