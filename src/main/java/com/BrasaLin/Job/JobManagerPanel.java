package com.BrasaLin.Job;

import com.PecosCore.util.ErrorLogger;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * JobManagerPanel is a UI panel that displays a table of jobs
 * and allows the user to launch a test job, refresh the table
 * and delete jobs.
 */
public class JobManagerPanel extends JPanel implements ActionListener, KeyListener, ListSelectionListener
{
    //====[ UI COMPONENTS ]==================================================
    JButton launchButton, refreshButton;
    LinearLayoutWidget toolbar;
    JTable jobTable;
    JobTableModel jobTableModel;

    //=======================================================================
    // JobManagerPanel()
    //=======================================================================
    public JobManagerPanel()
    {
        try
        {
            //use a border layout
            this.setLayout(new BorderLayout());

            //add the toolbar - includes a launch and refresh table button..
            toolbar = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Horizontal, 0, null);
            // Both buttons send their clicks to actionPerformed, which tells them apart by source.
            launchButton = toolbar.addButton("Launch Test Job", this, 1);
            refreshButton = toolbar.addButton("Refresh Table", this, 1);
            this.add(toolbar, BorderLayout.NORTH);

            //====[ JOB TABLE ]===================================================
            jobTableModel = new JobTableModel();
            jobTable = new JTable(jobTableModel);
            // Single-interval selection means getSelectedRows always returns consecutive row
            // indices for removeRows.
            jobTable.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
            jobTable.getSelectionModel().addListSelectionListener(this);
            // The Delete key is only seen while the table has keyboard focus.
            jobTable.addKeyListener(this);

            //make sure the kill column editor works.
            jobTable.getColumn("Kill Job").setCellRenderer(new KillButtonRenderer());
            // "Kill Job" must match a column name of the table model. Otherwise getColumn throws,
            // the catch below reports it, and the table is never added to the panel.
            jobTable.getColumn("Kill Job").setCellEditor(new KillJobCellEditor(new JCheckBox()));

            //Scrollable table container
            this.add(new JScrollPane(jobTable), BorderLayout.CENTER);
        } //end try
        catch(Exception e)
        {

            ErrorLogger.report(e);
        } //end catch
    } //end JobManagerPanel()

    //=======================================================================
    // refreshJobs()
    //=======================================================================
    void refreshJobs()
    {
        // Failures are reported here, so callers never see an exception.
        try
        {
            //refresh the table model
            jobTableModel.refresh();
        }
        catch(Exception e)
        {

            ErrorLogger.report(e);
        } //end catch
    } //end refreshJobs()

    //=======================================================================
    // actionPerformed(ActionEvent e)
    //=======================================================================
    @Override public void actionPerformed(ActionEvent e)
    {
        try
        {
            if(e.getSource() == launchButton)
            {
                //create a new instance of the test job
                int jobHandle = 1;
                // Creates the test job's file and parameters. Nothing here launches it or
                // refreshes the table.
                Worker_TestA.runTestJob(new Worker_TestA());
            } //end if

            if(e.getSource() == refreshButton)
            {
                // The refresh button reloads the table model from the job store.
                refreshJobs();
            } //end if
        } //end try
        catch(Exception e2)
        {

            ErrorLogger.report(e2);
        } //end catch
    } //end actionPerformed()

    //=======================================================================
    // Implement Listeners
    //
    // Scroll list has been changed
    //=======================================================================
    @Override public void valueChanged(ListSelectionEvent e)
    {
        try
        {
            if(e.getSource() == jobTable)
            {

            } //end if
        } //end try
        catch(Exception e2)
        {

            ErrorLogger.report(e2);
        } //end catch
    } //end valueChanged()

    /**
     * Stubbed - not used. Required by KeyListener.
     */
    @Override public void keyTyped(KeyEvent e) {}

    /**
     * Handles keyPressed event. If the DELETE key is pressed,
     * the selected rows are removed from the table model.
     */
    @Override public void keyPressed(KeyEvent e)
    {
        try
        {
            //If key is delete - assumed to be a job delete command.
            if(e.getKeyCode() == KeyEvent.VK_DELETE)
            {
                //remove the selected rows
                int[] selectedIndex = jobTable.getSelectedRows();
                // With nothing selected, the array is empty.
                jobTableModel.removeRows(selectedIndex);
            } //end if
        } //end try
        catch(Exception e2)
        {

            ErrorLogger.report(e2);
        } //end catch
    } //end keyPressed()

    /**
     * Stubbed - not used. Required by KeyListener.
     */
    @Override public void keyReleased(KeyEvent e) {}
} //end class JobManagerPanel
