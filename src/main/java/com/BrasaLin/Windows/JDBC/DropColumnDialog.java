/*
 * Shows a modal dialog that lists the columns a user may remove and runs ALTER TABLE ... DROP
 * COLUMN for the chosen one. If the database passed in is the open project's geometry database,
 * the list comes from the columns common to Shot and Receiver, and two check boxes choose which of
 * those tables are altered. Otherwise the dialog works on the single named table. The constructor
 * builds the panel, fills the list and shows the dialog, so it returns only after the dialog is
 * closed. Each drop refills the list, and the public dropped flag tells the caller afterwards
 * whether any drop went through.
 */
package com.BrasaLin.Windows.JDBC;

import com.PecosCore.Windows.Shared.ComboStringListWrapper;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.database.Database;
import com.BrasaLin.survey.RefractionProject;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;

public class DropColumnDialog extends JDialog implements ActionListener, ItemListener
{
    protected ComboStringListWrapper columnList         = new ComboStringListWrapper();
    protected JButton                dropButton;
    protected JCheckBox              dropFromShotCheckBox = new JCheckBox( "Drop from Shot table" );
    protected JCheckBox              dropFromReceiverCheckBox = new JCheckBox( "Drop from Receiver table" );
    protected JButton                closeButton;
    protected Database               database;
    protected String                 tableName;
    /**
     * Set when an ALTER TABLE call returns without an exception and never cleared, so it stays
     * true even if later drops fail. Callers read it after the constructor returns.
     */
    public    boolean                dropped = false;
    protected boolean                isShotReceiverTable;

    public DropColumnDialog( String tableNameToUse, Frame parent, String Title, Database databaseToUse )
    {
        super( parent, Title, true );
        try
        {
            tableName = tableNameToUse;
            database = databaseToUse;
            // This is a reference comparison: only the exact Database object the project hands out
            // as its geometry database switches the dialog into Shot/Receiver mode.
            isShotReceiverTable = databaseToUse == RefractionProject.getInstance().getGeometryDatabase();
            LinearLayoutWidget panel = LinearLayoutWidget.create( 0, null );
            panel.addComponent( new JLabel( "Select column to drop" ), 0 );
            panel.addComponent( columnList, 0 );
            // The check boxes exist only in Shot/Receiver mode, and actionPerformed reads them
            // only in that mode.
            if( isShotReceiverTable )
            {
                panel.addComponent( dropFromShotCheckBox, 0 );
                panel.addComponent( dropFromReceiverCheckBox, 0 );
            }

            if( isShotReceiverTable )
                dropButton = panel.addButton( "Drop column from selected tables", this, 0 );
            else
                dropButton = panel.addButton( "Drop selected column from table", this, 0 );
            closeButton = panel.addButton( "Close", this, 0 );

            getContentPane().setLayout( new BorderLayout() );
            getContentPane().add( panel, BorderLayout.CENTER );
            loadDroppableColumns();
            setDefaultCloseOperation( JFrame.DISPOSE_ON_CLOSE );
            pack();
            setLocationRelativeTo( null );
            // The dialog is modal, so this call blocks until Close or the window's close control
            // disposes it.
            setVisible( true );
        }
        catch( Exception ex )
        {
            ErrorLogger.log( ex );
        }
    }

    protected void loadDroppableColumns()
    {
        try
        {
            ArrayList<String> columns = null;
            // In Shot/Receiver mode tableName is not consulted; the names come from
            // getCommonColumns over the two fixed tables.
            if( isShotReceiverTable )
                columns = database.getCommonColumns( "Shot", "Receiver" );
            else
                columns = database.getColumnNames( tableName );
            ArrayList<String> droppableColumns = new ArrayList<String>();
            
            // A null column list throws here; the exception is logged and the combo box keeps its
            // previous items.
            for( String column : columns )
            {
                // Columns the program needs are never offered. Names and prefixes match ignoring
                // case, as the program writes them InitialEasting, Datum_Final or GeomErr_Az and
                // some databases return them in capitals.
                boolean requiredColumn = false;
                requiredColumn = column.equalsIgnoreCase( "Easting" ) || requiredColumn;
                requiredColumn = column.equalsIgnoreCase( "Northing" ) || requiredColumn;
                requiredColumn = column.equalsIgnoreCase( "Elevation" ) || requiredColumn;
                requiredColumn = column.equalsIgnoreCase( "PointDepth" ) || requiredColumn;
                requiredColumn = column.equalsIgnoreCase( "UpholeTime" ) || requiredColumn;
                requiredColumn = column.equalsIgnoreCase( "Killed" ) || requiredColumn;
                requiredColumn = column.equalsIgnoreCase( "UpholeCorrection" ) || requiredColumn;
                requiredColumn = column.equalsIgnoreCase( "LineNumber" ) || requiredColumn;
                requiredColumn = column.equalsIgnoreCase( "PointNumber" ) || requiredColumn;
                requiredColumn = column.equalsIgnoreCase( "PointIndex" ) || requiredColumn;
                requiredColumn = column.equalsIgnoreCase( "Polarity" ) || requiredColumn;
                requiredColumn = column.equalsIgnoreCase( "ShotID" ) || requiredColumn;
                requiredColumn = column.equalsIgnoreCase( "ReceiverID" ) || requiredColumn;
                // The prefix tests upper-case the name first, so DTA_DELAYTIME_1, Datum_Final and
                // Initial_Velocity are all held back. A name such as XDTA, which contains DTA but
                // does not start with it, stays droppable.
                requiredColumn = column.toUpperCase().startsWith( "DTA" ) || requiredColumn;
                requiredColumn = column.toUpperCase().startsWith( "DATUM" ) || requiredColumn;
                requiredColumn = column.toUpperCase().startsWith( "INITIAL" ) || requiredColumn;
                requiredColumn = column.toUpperCase().startsWith( "GEOMERR" ) || requiredColumn;
                if( requiredColumn == false )
                    droppableColumns.add( column );                
            }
            
            // The combo box contents are replaced wholesale, keeping the order in which the
            // database returned the names.
            columnList.setItems( droppableColumns );
        }
        catch( Exception ex )
        {
            ErrorLogger.log( ex );
        }
    }
    
    @Override
    public void itemStateChanged( ItemEvent e )
    {
        
    }
    
    /**
     * The parameter hides the field of the same name, so the Shot/Receiver path can target each
     * table in turn. A table that lacks the selected column is skipped silently. dropped is set
     * only after executeUpdate returns; a failure is logged and leaves dropped unchanged.
     */
    protected void dropColumn( String tableName )
    {
        try
        {
            String column = columnList.getSelectedString();
            if( database.hasColumn( tableName, column ) == false )
                return;
            String statement = String.format( "ALTER TABLE %s DROP COLUMN %s", tableName, column );
            database.executeUpdate( statement );
            dropped = true;
        }
        catch( Exception ex )
        {
            ErrorLogger.log( ex );
        }
    }
    
    @Override
    public void actionPerformed( ActionEvent e )
    {
        try
        {
            if( e.getSource() == dropButton )
            {
                if( isShotReceiverTable )
                {
                    // Receiver is altered before Shot, and each drop is independent, so a failure
                    // on one still lets the other run. With neither box ticked nothing is dropped
                    // and only the list reload follows.
                    if( dropFromReceiverCheckBox.isSelected() )
                        dropColumn( "Receiver" );
                    if( dropFromShotCheckBox.isSelected() )
                        dropColumn( "Shot" );                    
                }
                else
                    dropColumn( tableName );
                // Refilling the list takes a column just dropped out of the choices.
                loadDroppableColumns();
                return;
            }
            if( e.getSource() == closeButton )
            {
                dispose();
                return;
            }
        }
        catch( Exception ex )
        {
            ErrorLogger.log( ex );
        }
    }
}
