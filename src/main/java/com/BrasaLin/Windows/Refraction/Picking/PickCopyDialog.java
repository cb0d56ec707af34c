/*
 * Provides a single shared modal dialog that copies one pick column into another within the pick
 * store's trace session. The copy can be limited by a validity threshold on the source, an
 * overwrite switch, a branch, polygon usage and up to four per-table value ranges, and it can add
 * a time shift. The same dialog can also add a new pick column and overwrite picks with synthetic
 * times from a V0 + kz velocity model. refreshColumns must fill the column lists before the
 * restriction rows can show anything, and showWithColumn does this on every showing. Long
 * operations report back through setProgress, and a copy into FBP_User triggers a
 * branch-assignment prompt when the dialog is closed with its button.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.PecosCore.Data.DataType;
import com.PecosCore.Windows.Shared.ProgressListener;
import com.PecosCore.Data.picks.session.PickDataSession;
import com.PecosCore.Windows.Shared.ComboStringListWrapper;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.Broadcaster;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.NumberParser;
import com.BrasaLin.Data.export.ConditionalHeaderSetter;
import com.BrasaLin.Data.export.LogTimeCalc;
import com.BrasaLin.survey.DelayTimePrompts;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.Windows.Shared.ModelCreationDialog;
import com.BrasaLin.Windows.Shared.PolygonUsageWidget;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class PickCopyDialog extends JDialog implements ProgressListener, ActionListener {
    protected JButton addVersionButton = new JButton("Add pick version");
    protected JButton synthesizeButton = new JButton("Synthesize picks - V0 + kz");

    protected JButton copyColumnButton = new JButton("Copy column");

    protected JButton closeButton = new JButton("Close");
    protected JRadioButton showAllColumnsRadio = new JRadioButton("Show all columns");
    protected JRadioButton fbpOnlyRadio = new JRadioButton("Just show FBP (first break pick) columns");
    protected ButtonGroup columnGroup = new ButtonGroup();

    protected JCheckBox onlyCopyIfFromValid = new JCheckBox("Only copy if the \"from\" pick is >= 0.0");
    protected JCheckBox overwriteCheck = new JCheckBox("Overwrite valid pick times");
    protected PolygonUsageWidget polygonUsage = new PolygonUsageWidget();
    protected JCheckBox shiftPicksCheck = new JCheckBox("Shift the picks (not snapped to event!)");
    protected JTextField shiftAmountField = new JTextField("0");
    protected JCheckBox branchOnlyCheck = new JCheckBox("Just copy traces assigned to a branch");
    protected JComboBox<String> branchCombo = new JComboBox<>();

    /**
     * Lists the source columns. It is filled with the same list as toColumnList, which is either
     * the FBP_ columns only or every trace column, depending on the radio buttons.
     */
    protected
    ComboStringListWrapper fromColumnList = new ComboStringListWrapper();

    protected
    ComboStringListWrapper toColumnList = new ComboStringListWrapper();

    protected
    JProgressBar progressBar = new JProgressBar();


    /**
     * Reset by showWithColumn and set only after a copy completes without an exception, so callers
     * can read it once the modal dialog returns.
     */
    public
    boolean copied = false;

    /**
     * Holds one line of the restrictions panel: a table choice, a column from that table, and an
     * inclusive-looking minimum and maximum. Index 0 of the table combo means the row is ignored
     * when copying.
     */
    protected
    class RestrictionRow implements ItemListener {
        public
        JComboBox<String>
                tableCombo = new JComboBox<>();

        public
        ComboStringListWrapper
                columnList = new ComboStringListWrapper();


        public
        JTextField
                minField = new JTextField("0"),
                maxField = new JTextField("0");

        public
        RestrictionRow() {
            try {
                tableCombo.addItem("Not in use");
                tableCombo.addItem("Trace");
                tableCombo.addItem("Shot");
                tableCombo.addItem("Receiver");
                tableCombo.addItemListener(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public
        void itemStateChanged(java.awt.event.ItemEvent itemEvent) {
            try {
                refreshColumnList();
            } catch (Exception e) {
                ErrorLogger.report(e);
            }
        }

        public
        void refreshColumnList(){
            try {
                // Maps the combo index to a list: 0 uses allColumns, 1 trace, 2 shot and 3
                // receiver. The trace, shot and receiver lists stay null until refreshColumns has
                // run.
                if(  tableCombo.getSelectedIndex() == 0 )
                    columnList.setItems( allColumns);
                if(  tableCombo.getSelectedIndex() == 1 )
                    columnList.setItems( traceColumns);
                if(  tableCombo.getSelectedIndex() == 2 )
                    columnList.setItems( shotColumns);
                if(  tableCombo.getSelectedIndex() == 3 )
                    columnList.setItems(receiverColumns);
            } catch (Exception e) {
                ErrorLogger.report(e);
            }
        }
    }

    /**
     * Filled once by createRestrictionsPanel. Calling that method again would append four more
     * rows here.
     */
    protected
    ArrayList<PickCopyDialog.RestrictionRow>
            restrictions = new ArrayList<>();

    public
    JComponent createRestrictionsPanel(){
        try {
            GridLayoutWidget
                    restrictionPanel = new GridLayoutWidget(
                    0,
                    "Additional restrictions");

            // Row 0 holds the headers, so the four restriction rows occupy grid rows 1 to 4.
            restrictionPanel.addRow(0,
                    new JLabel("Table:"),
                    new JLabel("Column:"),
                    new JLabel("Minimum:"),
                    new JLabel("Maximum:"));

            for( int i=0;i<4;i++){
                PickCopyDialog.RestrictionRow
                        row = new PickCopyDialog.RestrictionRow();
                restrictions.add(row);
                restrictionPanel.addRow(i + 1,
                        row.tableCombo,
                        row.columnList,
                        row.minField,
                        row.maxField);
            }

            return restrictionPanel;

        } catch (Exception e) {
            ErrorLogger.report(e);
        }

        return null;
    }

    /**
     * Created lazily by getInstance and then reused, so checkbox states, shift amounts and
     * restriction rows persist between showings.
     */
    protected static
    PickCopyDialog instance = null;

    public static
    PickCopyDialog getInstance(){
        try {
            if( instance == null )
                instance = new PickCopyDialog();
            return instance;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    protected
    PickCopyDialog(){
        try {
            // gather components
            getContentPane().setLayout(new BorderLayout());

            LinearLayoutWidget
                    mainPanel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical,3,null);

            GridLayoutWidget
                    columnSelectPanel = mainPanel.addGrid(3, "Select columns", 0);
            columnSelectPanel.addRow(0, new JLabel("From column:"), fromColumnList);
            columnSelectPanel.addRow(1, new JLabel("To column:")  , toColumnList);
            // These selections run before any column list is filled. showWithColumn refreshes the
            // lists and may reselect the source column.
            fromColumnList.selectItem("FBP_User");
            toColumnList.selectItem("FBP_User");


            LinearLayoutWidget
                    columnOptionsPanel = mainPanel.addVerticalPanel(3, "Column options", 0);

            columnGroup.add(fbpOnlyRadio);
            columnGroup.add(showAllColumnsRadio);
            fbpOnlyRadio.addActionListener(this);
            showAllColumnsRadio.addActionListener(this);

            columnOptionsPanel.addComponent(fbpOnlyRadio, 0);
            columnOptionsPanel.addComponent(showAllColumnsRadio, 0);

            // FBP-only is the starting filter, so the first refreshColumns offers only columns
            // starting with FBP_.
            fbpOnlyRadio.setSelected(true);


            LinearLayoutWidget
                    shiftPanel = mainPanel.addVerticalPanel(3, "Pick shift options", 0);

            shiftPanel.addComponent(shiftPicksCheck, 0);
            shiftPanel.addLabeled(new JLabel("Shift amount (ms)"), 0, shiftAmountField, 9);




            LinearLayoutWidget
                    limitsPanel = mainPanel.addVerticalPanel(3, "Limitations", 0);

            limitsPanel.addComponent(onlyCopyIfFromValid, 0);
            overwriteCheck.setSelected(true);
            limitsPanel.addComponent(overwriteCheck, 0);

            branchCombo.addItem("All branches");
            for(int i=1;i<10;i++)
                branchCombo.addItem(String.format("Branch %d",i));
            branchCombo.setSelectedIndex(0);
            branchCombo.setEnabled(branchOnlyCheck.isSelected());
            limitsPanel.addLabeled( branchOnlyCheck, 0,branchCombo,10);


            branchOnlyCheck.addActionListener(this);

            mainPanel.addComponent( createRestrictionsPanel(), 0 );

            mainPanel.addComponent(polygonUsage,0);

            // The maximum of 1000 matches the factor of 10 in setProgress, so a percentage maps to
            // tenths of a percent.
            progressBar.setMaximum(1000);
            mainPanel.addComponent(progressBar, 0);

            mainPanel.addSpacing(10);


            LinearLayoutWidget
                    buttonPanel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Horizontal,3,null);

            buttonPanel.addComponent(copyColumnButton,0);
            buttonPanel.addComponent(closeButton,0);
            copyColumnButton.addActionListener(this);
            closeButton.addActionListener(this);

            buttonPanel.addSpacing(10);

            buttonPanel.addComponent(addVersionButton,0);

            addVersionButton.addActionListener(this);
            buttonPanel.addComponent(synthesizeButton,0);
            synthesizeButton.addActionListener(this);


            // stitch everthing together
            getContentPane().add(mainPanel, "Center");
            getContentPane().add(buttonPanel, "South");

            setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
            pack();
            setSize(getSize().width + 100, getSize().height);
            setTitle("Copy pick columns");
            setLocationRelativeTo(null);
        } catch (Exception e) {
            ErrorLogger.report(e);
        }
    }

    @Override
    public
    void setProgress(double percent) {
        try {
            // Clamping keeps the bar below full. For example, 42.5 gives 425, 150 clamps to 99.99
            // and gives 999, and -3 gives 0.
            double f
                    = percent;

            // clamp to the 0 .. 99.99 range
            f = Math.min(Math.max(f,0.0),99.99);

            progressBar.setValue((int)(10.0*f));
            // The copy and synthesis run on the calling event thread, so an ordinary repaint would
            // wait until they finish. Painting immediately makes the progress visible while the
            // work runs.
            progressBar.paintImmediately(0,0,500,30);
        } catch (Exception e) {
            ErrorLogger.report(e);
        }
    }

    public
    void setMessage(String s) {

    }


    protected
    ArrayList<String>
            allColumns = new ArrayList<>();

    /**
     * Reads every list from the current project each time, so columns added since the last showing
     * appear. Both the from list and the to list get the same filtered source list.
     */
    protected
    void refreshColumns(){
        try {
            // everything is based on the trace header session
            PickDataSession
                    traceSession = RefractionProject.getInstance().getPickStore().getSession();


            ArrayList<String>
                    source = null;

            // filter columns with desired prefix
            if( fbpOnlyRadio.isSelected() )
                source = traceSession.getColumnsWithPrefix("FBP_");
            else
                source = traceSession.getColumnNames();


            fromColumnList.setItems(source);
            toColumnList.setItems(source);

            shotColumns = RefractionProject.getInstance().getGeometryDatabase().getColumnNames("Shot");

            receiverColumns = RefractionProject.getInstance().getGeometryDatabase().getColumnNames("Receiver");

            traceColumns = traceSession.getColumnNames();
            // Puts Offset first in the trace list, so a restriction row can filter on offset as
            // well as on the stored trace columns.
            traceColumns.add(0,"Offset");

            // Each restriction row is refilled because the lists it points at have just been
            // replaced.
            for( RestrictionRow rr: restrictions )
                rr.refreshColumnList();


        } catch (Exception e) {
            ErrorLogger.report(e);
        }
    }

    /**
     * Created on first use and kept, so the model values typed in a previous synthesis are offered
     * again.
     */
    ModelCreationDialog
            velocityDialog;

    protected
    void synthesizePicks(){
        try {

        // Any answer other than OK, including closing the prompt, leaves the picks untouched.
        if( JOptionPane.showConfirmDialog(this,
                "This will overwrite user picks with synthetics!!!",
                "Confirm overwrite",
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.WARNING_MESSAGE,
                null) != JOptionPane.OK_OPTION)
            return;

        if( velocityDialog == null )
            velocityDialog = new ModelCreationDialog(
                    null,
                    "V0 + kz",
                    "V0",
                    "Depth",
                    "Vel at depth");

        velocityDialog.showDialog();
        if( !velocityDialog.confirmed )
            return;


        // Field 0 is V0 and field 1 is the depth. The numbers given for field 2, the velocity at
        // that depth, are derived from V0, so V0 = 3000 gives 3100 and 3050.
        double bv = velocityDialog.getFieldDouble(0,3000.0,500.0,10000.0);
        double td = velocityDialog.getFieldDouble(1,500.0,100.0,2000.0);

        double az = velocityDialog.getFieldDouble(2,bv+100.0,bv+50.0,30000.0);
        // This is the gradient k of V0 + kz. For example, V0 = 3000, depth 500 and a velocity of
        // 3500 at that depth give k = (3500 - 3000) / 500 = 1.0.
        double lz = (az-bv)/td;

        LogTimeCalc
                command = new LogTimeCalc();
        command.decayFactor = lz;
        command.baseVelocity = bv;

        // Passing this dialog as the listener drives the progress bar during the synthesis.
        command.process(RefractionProject.getInstance().getPickStore().getSession(),this);

        // Restores the normal cursor and empties the bar so the next operation starts from zero.
        setCursor(Cursor.getDefaultCursor());
        progressBar.setValue(0);

        } catch (Exception e) {
            ErrorLogger.report(e);
        }
    }


    /**
     * Filled by refreshColumns and read by RestrictionRow.refreshColumnList. The trace list gains
     * a leading Offset entry.
     */
    protected
    ArrayList<String>
            shotColumns, receiverColumns, traceColumns;

    public
    void showWithColumn(String column){
        try {
            // The pending flag and the copied result are reset first, so an earlier session's copy
            // can neither trigger the branch prompt nor report success.
            fbpUserPending = false;
            copied = false;
            refreshColumns();
            try {
                // A missing or empty column keeps the current selection. The inner try keeps a
                // failed selection from stopping the dialog from showing.
                if( column != null && column.length() >= 1 )
                    fromColumnList.selectItem(column);
            } catch (Exception e) {
                e.printStackTrace();
            }
            progressBar.setValue(0);
            polygonUsage.updatePolygonState();

            // Modal, so this call returns only after dispose or a window close.
            setVisible(true);
            requestFocus();
        } catch (Exception e) {
            ErrorLogger.report(e);
        }
    }

    protected
    boolean isInputValid(){
        return true;
    }

    /**
     * Kept for the dialog's whole lifetime and shown again each time the add-version button is
     * pressed.
     */
    protected
    AddPickColumnDialog pickVersionDialog = new AddPickColumnDialog();

    @Override
    public
    void actionPerformed(ActionEvent actionEvent) {
        try {
            RefractionProject
                    project = RefractionProject.getInstance();

            // The branches below are tried in order, and each returns after handling its own
            // source. Only the close button reaches the code at the end.
            if( actionEvent.getSource()==showAllColumnsRadio || actionEvent.getSource()==fbpOnlyRadio ){
                refreshColumns();
                return;
            }

            if( actionEvent.getSource() == synthesizeButton){
                synthesizePicks();
                return;
            }

            if( actionEvent.getSource() == addVersionButton){
                // The table is checked before the column dialog opens, so the user is not asked
                // for a name that could not be stored.
                if( project.getPickStore().getSession().cannotAddColumn(DataType.Float)) {
                    JOptionPane.showMessageDialog(
                            null,
                            "Unable to add column to trace table",
                            "Cannot add pick version",
                            JOptionPane.ERROR_MESSAGE);
                    return;
                }

                pickVersionDialog.showDialog();
                // After a confirmed add, the lists are refreshed so the new column can be chosen
                // at once, and other listeners are told through the broadcaster.
                if( pickVersionDialog.confirmed ){
                    refreshColumns();
                    Broadcaster.broadcast(
                            Broadcaster.BroadcastEvent.PickColumnAdded,
                            null,
                            null);
                }
                return;
            }

            if( actionEvent.getSource() == branchOnlyCheck ){
                branchCombo.setEnabled(branchOnlyCheck.isSelected());
                return;
            }

            if( actionEvent.getSource() == copyColumnButton ){


                PickDataSession
                        traceDss = RefractionProject.getInstance().getPickStore().getSession();

                String fromName = fromColumnList.getSelectedString();
                String  toName = toColumnList.getSelectedString();

                // The comparison ignores case, so a target such as "shotid" is also refused. Only
                // the target is checked, and any of these may still serve as the source.
                boolean required =
                        toName.equalsIgnoreCase("ShotID")
                                || toName.equalsIgnoreCase("ReceiverID")
                                || toName.equalsIgnoreCase("Inline")
                                || toName.equalsIgnoreCase("Crossline")
                                || toName.equalsIgnoreCase("FileID")
                                || toName.equalsIgnoreCase("IndexInFile");

                // get out if trying to change a required column
                if( required ){
                    JOptionPane.showMessageDialog(
                            null,
                            "Cannot modify a required column",
                            "Cannot copy column",
                            JOptionPane.ERROR_MESSAGE);
                    return;
                }

                if( JOptionPane.showConfirmDialog(
                        this,
                        "Okay to overwrite contents of "+toName+"?",
                        "Confirm copy",
                        JOptionPane.OK_CANCEL_OPTION,
                        JOptionPane.WARNING_MESSAGE,
                        null) != JOptionPane.OK_OPTION) return;

                // The wait cursor stays on until the copy finishes. The catch at the bottom also
                // restores the normal cursor if the copy throws.
                setCursor(
                        Cursor.getPredefinedCursor
                                (Cursor.WAIT_CURSOR));


                // Index 0 is "All branches", and indexes 1 to 9 match Branch 1 to Branch 9.
                int branchID = branchCombo.getSelectedIndex(); // zero is "ALL"

                // set the from threshold
                float
                        fromThreshold = -1e30f;
                if( onlyCopyIfFromValid.isSelected() )
                    fromThreshold = 0.0f;

                // set up the copy with condition
                ConditionalHeaderSetter
                        copyHeader = new ConditionalHeaderSetter(
                        		traceDss,
                        		fromName,
                        		toName,
                        		branchOnlyCheck.isSelected(),
                        		branchID,
                        		overwriteCheck.isSelected(),
                        		-1.0f,
                        		fromThreshold);

                copyHeader.hasOffset = shiftPicksCheck.isSelected();
                // The shift amount is read even when the shift box is off. hasOffset decides
                // whether it is used.
                copyHeader.offset2 = (float)NumberParser.parseDouble(shiftAmountField, 0.0,-20000.0,20000.0);

                copyHeader.checkSource = polygonUsage.isShotRequired();
                copyHeader.checkReceiver = polygonUsage.isReceiverRequired();
                copyHeader.checkMidpoint = polygonUsage.isMidpointRequired();

                // set up the restrictions
                for( PickCopyDialog.RestrictionRow rr : restrictions){
                    double minRestrict = NumberParser.parseDouble(rr.minField,0.0,-1.0e20,1.0e20);
                    double maxRestrict = NumberParser.parseDouble(rr.maxField,0.0,-1.0e20,1.0e20);
                    // Widens each range by 1e-8 on both sides, so min 10 and max 20 are passed as
                    // 9.99999999 and 20.00000001. A value sitting exactly on a bound then falls
                    // inside whether the comparison is strict or not.
                    double pad = 0.00000001;
                    if( rr.tableCombo.getSelectedIndex()==1 )
                        copyHeader.addCondition("Trace",rr.columnList.getSelectedString(),minRestrict-pad,maxRestrict+pad);
                    if( rr.tableCombo.getSelectedIndex()==2 )
                        copyHeader.addCondition("Shot",rr.columnList.getSelectedString(),minRestrict-pad,maxRestrict+pad);
                    if( rr.tableCombo.getSelectedIndex()==3 )
                        copyHeader.addCondition("Receiver",rr.columnList.getSelectedString(),minRestrict-pad,maxRestrict+pad);
                }


                long
                        startTime = System.currentTimeMillis();
                copyHeader.process( traceDss,this);
                double
                        elapsedMunutes
                                = 0.001*(System.currentTimeMillis()-startTime)/60.0;
                double
                        tracesPerMinute = traceDss.getRowCount()/(elapsedMunutes+0.00001)*0.000001;
                System.out.println("Pick copy, "+Double.toString(tracesPerMinute)+" million traces per minute");

                // Each copy overwrites the flag, so only a last copy into FBP_User leaves the
                // branch prompt pending.
                fbpUserPending = toName.equalsIgnoreCase("FBP_User");

                setCursor(Cursor.getDefaultCursor());
                progressBar.setValue(0);

                JOptionPane.showMessageDialog(null,
                        "Succesfully copied picks from "+fromName+" to "+toName,
                        "Pick copy complete",
                        JOptionPane.ERROR_MESSAGE);


                copied = true;

                return;
            }

            // Events from any other source that no branch above handled are ignored here.
            if( actionEvent.getSource() != closeButton )
                return;

            // The prompt runs only on this close path. Closing through the window's close button
            // hides the dialog without prompting and keeps the flag until the next showWithColumn
            // resets it.
            if( fbpUserPending ){
                DelayTimePrompts.getInstance().promptBranchAssignment();
            }
            fbpUserPending = false;

            dispose();
        } catch (Exception e) {
            // Restores the cursor in case the exception interrupted a copy after the wait cursor
            // was set.
            setCursor(Cursor.getDefaultCursor());
            ErrorLogger.report(e);
        }
    }


    /**
     * Set when the latest copy targeted FBP_User, and consumed by the close button, which prompts
     * for branch assignment.
     */
    protected
    boolean fbpUserPending = false;
}
