/*
 * Header shift: four slots each hold a header table and column, a scalar and an on flag. For each
 * enabled slot whose column exists in the dataset, process shifts every trace's samples by scalar
 * times that header value. Slots are applied one after another to the same traces, in slot order.
 * Each slot's settings live under its own parameter keys, built in the constructor. getPanel gives
 * each slot a tab holding a TableColumnSelectorWidget bound to that slot's table and column keys,
 * plus a scalar field and an on box.
 */
package com.BrasaLin.Ensemble.Worker.TimeShift;

import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.ensemble.worker.EnsembleWorker;
import com.PecosCore.util.LayoutHelper;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.Broadcaster;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Windows.Shared.TableColumnSelectorWidget;
import com.BrasaLin.survey.RefractionProject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

public class EnsembleWorker_HeaderShift
    extends EnsembleWorker
    implements ActionBroadcaster.ChangeListener2, Broadcaster.BroadcastListener, ActionListener
{
    protected DataSet dataset = null;
    protected JTabbedPane tabs;
    protected ArrayList<TableColumnSelectorWidget> columnSelectors;
    protected ArrayList<JCheckBox> enableChecks;
    protected ArrayList<JTextField> scalarFields;
    /**
     * Parallel lists of parameter keys; index i in each names the settings of slot i, and their
     * size sets the number of slots and tabs.
     */
    protected ArrayList<String> tableNames = new ArrayList<String>();
    protected ArrayList<String> columnNames = new ArrayList<String>();
    protected ArrayList<String> scalarNames = new ArrayList<String>();
    protected ArrayList<String> onNames = new ArrayList<String>();


    public EnsembleWorker_HeaderShift()
    {
        try {
            id = "Header shift";
            name = "Shift T0 using headers";
            category = "Shift T0";
            configurable = true;

            // Four slots, keyed Table0..Table3, Column0..Column3, Scalar0..Scalar3 and On0..On3.
            for (int index=0; index<4; ++index) {
                tableNames.add("Table" + Integer.toString(index));
                columnNames.add("Column" + Integer.toString(index));
                scalarNames.add("Scalar" + Integer.toString(index));
                onNames.add("On" + Integer.toString(index));
            }
        } catch (Exception ex) { ErrorLogger.log(ex); }
    }


    @Override
    public String getClassName()
    {
        return "EnsembleWorker_HeaderShift";
    }



    /**
     * Column or project-version broadcasts trigger refreshColumns.
     */
    public void onBroadcast(Broadcaster.BroadcastEvent event, Object oIncoming, Object oOutcoming)
    {
        try {
            if (event == Broadcaster.BroadcastEvent.ColumnsModified || event == Broadcaster.BroadcastEvent.ProjectVersionChanged)
                refreshColumns();
        } catch (Exception ex) { ErrorLogger.log(ex); }
    }


    /**
     * Raises "Modified" without reading any widget.
     */
    public void onChange(Object source, Object detail)
    {
        try {
            RefractionProject.getInstance();
            fireEvent(this, "Modified");
        }
        catch (Exception ex) { ErrorLogger.log(ex); }
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        try {
            // Only the widget that fired is written: a check box updates its On key, a text field
            // (on Enter) its Scalar key. A scalar that does not parse throws, is logged and skips
            // "Modified". The lists exist because the listeners are attached only in getPanel.
            for (int index=0; index<columnSelectors.size(); ++index) {
                if (e.getSource() == enableChecks.get(index)) parameters.setBoolean(onNames.get(index), enableChecks.get(index).isSelected());
                if (e.getSource() == scalarFields.get(index)) parameters.setDouble(scalarNames.get(index), Double.parseDouble(scalarFields.get(index).getText()));
            }
            fireEvent(this, "Modified");
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }


    @Override
    public void storeParameters()
    {
        try {
            if (tabs == null) return;
            RefractionProject.getInstance();
            // Saves every slot's flag and scalar; a non-numeric scalar stops the loop there,
            // leaving later slots unsaved.
            for (int index=0; index<columnSelectors.size(); ++index) {
                parameters.setBoolean(onNames.get(index), enableChecks.get(index).isSelected());
                parameters.setDouble(scalarNames.get(index), Double.parseDouble(scalarFields.get(index).getText()));
            }
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }



    @Override
    public boolean hasPanel()
    {
        return true;
    }


    @Override
    public JComponent getPanel() throws Exception
    {
        try {
            // Built once. The lists fill in slot order, so index i in enableChecks, scalarFields
            // and columnSelectors belongs to slot i.
            if (tabs == null) {
                tabs = new JTabbedPane();
                enableChecks = new ArrayList<JCheckBox>();
                scalarFields = new ArrayList<JTextField>();
                columnSelectors = new ArrayList<TableColumnSelectorWidget>();

                for (int index=0; index<tableNames.size(); ++index) {
                    LinearLayoutWidget panel = LinearLayoutWidget.create(0, null);
                    tabs.addTab(String.format("Hdr %d", (index+1)), panel);

                    TableColumnSelectorWidget columnSelector =
                            new TableColumnSelectorWidget(null, 0, parameters, this, tableNames.get(index), columnNames.get(index), "Shot", "Elevation");
                    JCheckBox enableCheck = new JCheckBox("On");
                    enableCheck.addActionListener(this);
                    enableChecks.add(enableCheck);
                    JTextField scalarField = new JTextField("1.0");
                    scalarField.addActionListener(this);
                    scalarFields.add(scalarField);

                    columnSelectors.add(columnSelector);
                    columnSelector.addRow(2, new JLabel("Scalar:"), scalarField);
                    columnSelector.addRow(3, new JLabel(" "), enableCheck);
                    panel.addComponent(columnSelector, 0);

                    // Field and box show the stored values, defaulting to a scalar of 1.0 and off.
                    scalarField.setText(Double.toString(parameters.getDouble(scalarNames.get(index), 1.0)));
                    enableCheck.setSelected(parameters.getBoolean(onNames.get(index), false));

                    panel.addSpacing(10);
                }

                refreshColumns();

                LayoutHelper.applyLayout(tabs, -2, null, true);
                // Registers for broadcasts so onBroadcast sees column and project-version changes.
                Broadcaster.getInstance().addListener(this);
            }
            return tabs;
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            throw ex;
        }
    }

    protected void refreshColumns() {}



    /**
     * True when any enabled slot names the Trace table, compared case-insensitively; disabled
     * slots and the default "Unused" never count.
     */
    public boolean usesTraceTable() {
        try {
            for (int index=0; index<tableNames.size(); ++index) {
                String tableName = parameters.getString(tableNames.get(index), "Unused");
                boolean flagOn = parameters.getBoolean(onNames.get(index), false);
                if (flagOn) if (tableName.equalsIgnoreCase("Trace")) return true;
            }
        }
        catch (Exception ex) { ErrorLogger.log(ex); }
        return false;
    }



    public void process(DataSet incomingDataset) throws Exception
    {
        try {
            dataset = incomingDataset;

            // With a panel, scalars are re-read from the text fields first, so values typed
            // without Enter still apply; a bad number aborts process through the catch below.
            if (tabs != null)
                for (int index=0; index<scalarNames.size(); ++index)
                    parameters.setDouble(scalarNames.get(index), Double.parseDouble(scalarFields.get(index).getText()));



            for (int index=0; index<tableNames.size(); ++index) {
                String tableName = parameters.getString(tableNames.get(index), "Unused");
                String columnName = parameters.getString(columnNames.get(index), "Unused");
                double scalar = parameters.getDouble(scalarNames.get(index), 1.0);

                boolean flagOn = parameters.getBoolean(onNames.get(index), false);
                // Disabled slots are skipped without error, as are slots whose table and column
                // are absent from this dataset, including the "Unused" default.
                if (!flagOn) continue;
                if (!dataset.getHeaderTable().hasColumn(tableName, columnName)) continue;

                int vColumn = dataset.getHeaderTable().getColumnIndex(tableName, columnName);
                for (int traceIndex=0; traceIndex<incomingDataset.getTraceCount(); ++traceIndex) {
                    Trace trace = incomingDataset.getTrace(traceIndex);
                    // E.g. a scalar of -1 and a header value of 30 shift the trace by -30; the
                    // double is narrowed to float for shift.
                    double shift = scalar * trace.getHeaders().getDouble(vColumn);
                    trace.getSamples().shift((float)shift);
                }
            }
        }
        catch (Exception ex) {
            // Errors are logged and flagged through succeeded and errorMessage; slots applied
            // before the error stay applied.
            ErrorLogger.log(ex);
            succeeded = false;
            errorMessage = ex.getMessage();
        }
    }


    /**
     * One output, "Default" at index 0, present after process has stored the dataset.
     */
    public  int     getOutputCount()
    {
        return 1;
    }
    public  boolean hasOutput(int index) throws Exception {
        if (index == 0) return (this.dataset != null);
        return false;
    }
    public  String getOutputName(int index) throws Exception {
        if (index == 0) return "Default";
        return "ERROR";
    }
    @Override
    public  DataSet getOutput(int index) throws Exception {
        if (index == 0) return this.dataset;
        return null;
    }


    public void cleanUp(){}
}
