/*
 * Shows the project's trace table through a ResultTableModel backed by a new pick-store session,
 * and keeps it current from broadcasts. Buttons, the row field and the hourly timer all arrive at
 * actionPerformed, which dispatches on the event source; the backup menu arrives at
 * onItemSelected. Most tools hand their work to RefractionProject, either directly for binary
 * backup and restore, or by running an action object for CSV backup, CSV restore and SQL column
 * math. reloadTable is the only place the table model is replaced with a session-backed one.
 */
package com.BrasaLin.Windows.Refraction;

import com.PecosCore.Data.store.PickDataStore;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.NumberParser;
import com.PecosCore.util.Broadcaster;
import com.PecosCore.util.Broadcaster.BroadcastEvent;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Action.Export.Action_ExportTraceTableToCSV;
import com.BrasaLin.Action.Import.Action_ImportTraceTableFromCSV;
import com.BrasaLin.Action.JDBC.Action_TraceTableSQL;
import com.BrasaLin.Data.export.ResultTableModel;
import com.BrasaLin.Windows.ApplicationFrames.WidgetDescriptor;
import com.BrasaLin.Windows.JDBC.SqlUpdateDialog;
import com.BrasaLin.Windows.Shared.PopupMenuButton;
import com.BrasaLin.Windows.Shared.ScrollTable;
import com.BrasaLin.survey.RefractionProject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.table.DefaultTableModel;

/**
 * Shows the project's trace table, with refresh, SQL math, geometry export,
 * column constant and backup tools.
 */
public class TraceTableWidget extends LinearLayoutWidget implements Broadcaster.BroadcastListener, WidgetDescriptor, PopupMenuButton.ItemSelectionListener, ActionListener {
    @Override
    public String getClassName() {
        return "com.BrasaLin.Windows.Refraction.TraceTableWidget";
    }
    @Override
    public String getTitle() {
        return "Trace";
    }
    @Override
    public String getMenuTitle() {
        return "Trace table";
    }
    @Override
    public boolean isClosable() {
        return true;
    }
	
	
    protected ScrollTable table;

    protected JButton setColumnConstantButton;
    protected JButton refreshButton;
    protected JButton sqlMathButton;
    protected JButton exportGeometryButton;
    /**
     * Pressing Enter in this field fires an action event, which scrolls the table so the entered
     * row is visible.
     */
    protected JTextField rowField = new JTextField("0");
    protected JProgressBar progressBar = new JProgressBar();
    protected JCheckBox backupHourlyCheck = new JCheckBox("Backup every hour");
	/**
	 * These labels double as selection keys: onItemSelected compares against them ignoring case, so
	 * renaming one changes both.
	 */
	protected PopupMenuButton backupMenu;
	protected String csvBackupOption = "CSV - create backup";
	protected String csvRestoreOption = "CSV - restore backup";
	protected String binaryBackupOption = "Binary - create backup";
	protected String binaryRestoreOption = "Binary - restore backup";

    /**
     * Fires every 3,600,000 ms (one hour) and repeats. It is started in the constructor whatever
     * the checkbox shows; the checkbox is tested on each tick instead.
     */
    protected Timer backupTimer = new Timer(60 * 60 * 1000, this);
    /**
     * Both dialogs are created on first use and the same instances are reused on later clicks.
     */
    protected TraceExportDialog geometryExporter;
    protected SetColumnConstantDialog columnConstantSetter;



    public TraceTableWidget() {
    	super(LinearLayoutWidget.Orientation.Vertical,3,null);

        try {
            LinearLayoutWidget row0 = addLayout(Orientation.Horizontal,3,null,0);

            refreshButton = row0.addButton("Refresh", this,0);
            sqlMathButton = row0.addButton("SQL math",this,0);
            sqlMathButton.setToolTipText("This is very flexible, but slow");
            exportGeometryButton = row0.addButton("Export geometry",this,0);

            setColumnConstantButton = row0.addButton("Set column to constant",this,0);

            row0.addLabel("Row:",4,0);
            row0.addComponent(rowField,2);
            rowField.addActionListener(this);
            row0.addSpacing(10);


            // Items are added binary first, then CSV; their text is what onItemSelected matches
            // against.
            backupMenu = new PopupMenuButton(null,"Backup options...",this);
            backupMenu.addItem(binaryBackupOption);
            backupMenu.addItem(binaryRestoreOption);
            backupMenu.addItem(csvBackupOption);
            backupMenu.addItem(csvRestoreOption);
            row0.addComponent(backupMenu,0);

            backupHourlyCheck.setSelected(false);
            row0.addComponent(backupHourlyCheck,0);

            table = new ScrollTable();
            addComponent(table,10);

            // get the table model and populate the table
            reloadTable();
            Broadcaster.getInstance().addListener(this);

            backupTimer.start();

        }
        catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
    /**
     * Column additions and full reloads change the column set, so the model is rebuilt with a new
     * session. PicksChanged keeps the existing model and only fires a data-changed event so the
     * values repaint. Any other event is ignored.
     */
    public void onBroadcast(BroadcastEvent event, Object source, Object params) {
        try {
            if( event == BroadcastEvent.PickColumnAdded ||
            event == BroadcastEvent.TraceTableReloaded) {
                reloadTable();
                return;
            }
            else if (event == BroadcastEvent.PicksChanged) {
                // With no model installed there is nothing to refresh, so a full reload is done
                // instead.
                if (table.getTable().getModel() == null) {
                    reloadTable();
                    return;
                }
                // A model of another type, such as the empty DefaultTableModel left when
                // reloadTable fails midway, is not refreshed.
                if (table.getTable().getModel() instanceof ResultTableModel) {
                    ResultTableModel m = (ResultTableModel) table.getTable().getModel();
                    m.fireTableDataChanged();
                }
                return;
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
	@Override
	public void onItemSelected(PopupMenuButton menu, String selection) {
		try {
			RefractionProject project = RefractionProject.getInstance();
            // The checks are separate ifs, not else-ifs, and compare ignoring case; because the
            // four labels differ even ignoring case, at most one branch runs.
            if (selection.equalsIgnoreCase(binaryBackupOption)) {
                RefractionProject.getInstance().backupTraceTable();
                JOptionPane.showMessageDialog(this, "Trace table backup created");
            }
            if (selection.equalsIgnoreCase(binaryRestoreOption)) {
                // The table is reloaded whether or not the restore succeeded.
                boolean result = RefractionProject.getInstance().restoreTraceTableFromBackup();
                if (result) {
                    JOptionPane.showMessageDialog(this, "Trace table backup restored");
                } else {
                    JOptionPane.showMessageDialog(this, "Backup could not be restored.", "Restore error", JOptionPane.ERROR_MESSAGE);
                }
                reloadTable();
            }
            if (selection.equalsIgnoreCase(csvBackupOption)) {
                // Both CSV branches pass the same fixed Name, "Backup", and run through the
                // project; unlike the binary restore, they do no reload here.
                Action_ExportTraceTableToCSV exportAction = new Action_ExportTraceTableToCSV();
                exportAction.parameters.setString("Name","Backup");
                RefractionProject.getInstance().runAction(exportAction);

            }
            if (selection.equalsIgnoreCase(csvRestoreOption)) {
                Action_ImportTraceTableFromCSV importAction = new Action_ImportTraceTableFromCSV();
                importAction.parameters.setString("Name", "Backup");
                RefractionProject.getInstance().runAction(importAction);

            }
		}
		catch(Exception e) {
			ErrorLogger.log(e);
		}
	}

    protected void scrollToRow() {
        try {
            RefractionProject project = RefractionProject.getInstance();

            // The text is parsed with NumberParser, and the cell rectangle of that row in column 0
            // is scrolled into view. Any exception here is dropped without logging and leaves the
            // view unchanged.
            int row = NumberParser.parseInt(rowField,0,0,1000000000);
            JTable t = table.getTable();
            t.scrollRectToVisible(t.getCellRect(row,0,true));

        }
        catch (Exception e) {
        }
    }



	protected void reloadTable() {
        try {
            RefractionProject project = RefractionProject.getInstance();
            // clear the model in the table
            table.getTable().setModel(new DefaultTableModel());
            // Each reload opens a new pick-store session for the new model.
            PickDataStore.PickDataSession session = project.getPickStore().createSession();
            ResultTableModel model = new ResultTableModel(session);

            table.getTable().setModel(model);
       }
        catch (Exception e) {
            ErrorLogger.log(e);
        }
	}

    protected void exportGeometry() {
        try {
            if (geometryExporter == null) {
                geometryExporter = new TraceExportDialog();
            }
            geometryExporter.showDialog();

        }
        catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
                    // The timer check does not return. A timer event goes through the other checks
                    // and ends at the refresh test, which returns because the source is not
                    // refreshButton.
                    if (e.getSource() == backupTimer && backupHourlyCheck.isSelected()) {
                        RefractionProject.getInstance().backupTraceTable();
                    }
                    if (e.getSource() == rowField) {
                         scrollToRow();
                         return;
                     }
                    if (e.getSource() == exportGeometryButton) {
                        exportGeometry();
                        return;
                    }
                    if (e.getSource() == setColumnConstantButton) {
                        // The table is reloaded after open() returns, so a column change made
                        // through the dialog is shown.
                        if (columnConstantSetter == null) {
                            columnConstantSetter = new SetColumnConstantDialog();
                        }
                        columnConstantSetter.open();
                        reloadTable();
                        return;
                    }



                    if (e.getSource() == sqlMathButton) {
                        SqlUpdateDialog dlg = new SqlUpdateDialog("Trace",null,"Trace table column math",null);
                        // Nothing runs unless the dialog reports accepted; its resultStatement
                        // becomes the action's SQL parameter.
                        if (!dlg.accepted) {
                            return;
                        }
                        String sql = dlg.resultStatement;

                        Action_TraceTableSQL action = new Action_TraceTableSQL();
                        action.parameters.setString("SQL",sql);
                        RefractionProject.getInstance().runAction(action);

                        return;
                   }

                    // Only the Refresh button reaches the reload below; any other unmatched source
                    // returns here.
                    if (e.getSource() != refreshButton) return;
                    reloadTable();
                    return;
           }
        catch (Exception err) {
            ErrorLogger.log(err);
        }
    }
}
