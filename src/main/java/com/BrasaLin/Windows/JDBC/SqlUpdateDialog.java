/*
 * Builds and runs SQL UPDATE statements from a SET clause that the user types or picks from an
 * example list or a saved list. Each edit of the clause field rebuilds read-only previews of the
 * form UPDATE <table> SET <clause>. In Shot/Receiver mode there is one preview each for Shot and
 * Receiver, and a clause naming ShotID or ReceiverID disables the buttons; otherwise there is one
 * preview for the given table. The update buttons execute the preview text, with an optional
 * confirmation and a project table reload for Shot and Receiver. For the Trace table, Update runs
 * nothing and instead stores the clause in accepted and resultStatement, then closes, for the
 * caller to read once the modal dialog returns.
 */
package com.BrasaLin.Windows.JDBC;

import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.AppContext;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.NumberFormatter;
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
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class SqlUpdateDialog extends JDialog implements SqlStatementSelectorButton.SelectionListener, ActionListener, ItemListener, DocumentListener, ListSelectionListener
{
    protected LinearLayoutWidget buttonPanel    = new LinearLayoutWidget( LinearLayoutWidget.Orientation.Horizontal, 3, null );
    protected JButton            closeButton = new JButton( "Close" );
    protected JList              exampleList = new JList();
    /**
     * Row indices of exampleList map directly onto this list, which valueChanged relies on to
     * fetch the clicked text.
     */
    protected ArrayList<String>  exampleStatements = new ArrayList<String>();
    protected JList              savedList = new JList();
    /**
     * loadSavedStatements reassigns this list and refills savedList from the same object, so row
     * indices stay aligned.
     */
    protected ArrayList<String>  savedStatements = new ArrayList<String>();
    protected JTextField         statementField = new JTextField( "" );
    protected JTextField         shotStatementField = new JTextField( "" );
    protected JTextField         receiverStatementField = new JTextField( "" );
    protected JTextField         tableStatementField = new JTextField( "" );
    protected JButton            updateShotButton = new JButton( "Update Shot" );
    protected JButton            updateReceiverButton = new JButton( "Update Receiver" );
    protected JCheckBox          showWarningCheckBox = new JCheckBox( "Show warning" );
    protected JButton            updateButton = new JButton( "Update" );
    protected JLabel             statusLabel = new JLabel( " ", SwingConstants.CENTER );
    protected GridLayoutWidget   gridPanel = new GridLayoutWidget( 3, null );
    protected LinearLayoutWidget mainPanel = new LinearLayoutWidget( LinearLayoutWidget.Orientation.Vertical, 3, null );
    protected Database           database;
    protected String             tableName;
    protected boolean            isShotOrReceiverTable = false;
    protected JButton            saveButton;
    protected boolean            isShotTable = false;
    protected boolean            isReceiverTable = false;

    public SqlUpdateDialog( String tableNameToUse, Frame parent, String Title, Database databaseToUse )
    {
        super( parent, Title, true );
        try
        {
            // With a project open, Shot/Receiver mode needs both a matching table name and the
            // project's geometry database. With no project open, the name alone decides, matched
            // without regard to case.
            if( RefractionProject.getInstance().isOpen() )
            {
                if( databaseToUse == RefractionProject.getInstance().getGeometryDatabase() )
                {
                    isShotTable = tableNameToUse.equalsIgnoreCase( "Shot" );
                    isReceiverTable = tableNameToUse.equalsIgnoreCase( "Receiver" );
                    isShotOrReceiverTable = isShotTable || isReceiverTable;
                }
            }
            if( !RefractionProject.getInstance().isOpen() )
            {
                isShotTable = tableNameToUse.equalsIgnoreCase( "Shot" );
                isReceiverTable = tableNameToUse.equalsIgnoreCase( "Receiver" );
                isShotOrReceiverTable = isShotTable || isReceiverTable;
            }
            database = databaseToUse;
            tableName = tableNameToUse;
            getContentPane().setLayout( new BorderLayout() );
            getContentPane().add( mainPanel, BorderLayout.CENTER );

            // The examples hold only the SET clause. The validate methods prepend the UPDATE ...
            // SET prefix, so typed and saved statements must follow the same form.
            exampleStatements.add( "EASTING = EASTING + GEOMERR_DIST * Cos( GEOMERR_AZ ) WHERE GEOMERR_DIST > 50" );
            exampleStatements.add( "NORTHING = NORTHING + GEOMERR_DIST * Sin( GEOMERR_AZ ) WHERE GEOMERR_DIST > 50" );
            exampleStatements.add( "KILLED = TRUE WHERE NOISELEVEL > 20" );
            exampleStatements.add( "DTA_DELAYTIME_1 = -9999" );

            mainPanel.addLabel( "Example SQL statements - click to select and customize", 2, 0 );

            mainPanel.addComponent( new JScrollPane( exampleList ), 10 );
            exampleList.setListData( exampleStatements.toArray() );
            exampleList.addListSelectionListener( this );
            exampleList.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );

            mainPanel.addLabel( "Saved SQL statements - click to select and customize", 2, 0 );
            mainPanel.addComponent( new JScrollPane( savedList ), 20 );

            savedList.setListData( savedStatements.toArray() );
            savedList.addListSelectionListener( this );
            savedList.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );

            mainPanel.addLabel( "Edit the update statement", 2, 0 );
            mainPanel.addComponent( statementField, 0 );
            // Every edit rebuilds the previews through the document listener methods below. This
            // includes setText from a list click, which fires a removal and then an insertion.
            statementField.getDocument().addDocumentListener(this);

            mainPanel.addComponent( gridPanel, 0 );

            // Shot/Receiver mode lays out a preview and button per table in rows 0 and 1, with the
            // status line and warning box in row 2. Other tables get a single preview and Update
            // button with the status line below.
            if( isShotOrReceiverTable )
            {
                gridPanel.addCell( shotStatementField, 0, 0, 1.0, 10.0 );
                gridPanel.addCell( updateShotButton,  0, 1, 1.0, 0.0 );
                gridPanel.addCell( receiverStatementField, 1, 0, 1.0, 10.0 );
                gridPanel.addCell( updateReceiverButton, 1, 1, 1.0, 0.0 );
                gridPanel.addCell( showWarningCheckBox, 2, 1, 1.0, 0.0 );
                // Confirmation prompts are on by default; unticking this box lets the Shot and
                // Receiver updates run without asking.
                showWarningCheckBox.setSelected( true );

                gridPanel.addCell( statusLabel, 2, 0, 1.0, 10.0 );
                updateShotButton.addActionListener( this );
                updateReceiverButton.addActionListener( this );
                // The previews are read-only, so the executed text can only change through
                // statementField.
                shotStatementField.setEditable( false );
                receiverStatementField.setEditable( false );
            }
            else
            {
                gridPanel.addCell( tableStatementField, 0, 0, 1.0, 10.0 );
                gridPanel.addCell( updateButton,  0, 1, 1.0, 0.0 );
                gridPanel.addCell( statusLabel, 1, 0, 1.0, 10.0 );
                updateButton.addActionListener( this );
                tableStatementField.setEditable( false );
            }

            buttonPanel.addComponent( closeButton, 0 );
            buttonPanel.addSpacing( 12 );
            saveButton = buttonPanel.addButton( "Save current statement", this, 0 );
            // closeButton is built directly rather than through addButton, so this dialog
            // registers as its listener here.
            closeButton.addActionListener( this );

            loadSavedStatements();
            getContentPane().add( buttonPanel, BorderLayout.SOUTH );

            setDefaultCloseOperation( JFrame.DISPOSE_ON_CLOSE );
            setSize( 950, 780 );
            setLocationRelativeTo( null );
            setVisible( true );
        }
        catch( Exception ex )
        {
            ErrorLogger.log( ex );
        }
    }

    public void loadSavedStatements()
    {
        try
        {
            // Swaps in the list stored under the Math key and refills savedList from that same
            // object, which keeps row indices aligned for valueChanged.
            savedStatements = AppContext.getInstance().getStringList("Math");
            savedList.setListData( savedStatements.toArray() );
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
     * Guards valueChanged against re-entry. Clearing the other list's selection fires valueChanged
     * again; without this flag, the nested call would run with that list as its source and clear
     * the selection of the list just clicked.
     */
    protected boolean updatingSelection = false;

    @Override
    public void valueChanged( ListSelectionEvent e )
    {
        try
        {
            if( updatingSelection )
                return;
            updatingSelection = true;

            if( e.getSource() == exampleList )
            {
                // The index is -1 when the event comes from a cleared selection, and in that case
                // the statement text is left alone.
                int index = exampleList.getSelectedIndex();
                if( index >= 0 )
                    statementField.setText( exampleStatements.get( index ) );
                savedList.clearSelection();
            }

            if( e.getSource() == savedList )
            {
                int index = savedList.getSelectedIndex();
                if( index >= 0 )
                    statementField.setText( savedStatements.get( index ) );
                exampleList.clearSelection();
            }

        }
        catch( Exception ex )
        {
            ErrorLogger.log( ex );
        }
        // The flag is reset after the catch, so an exception cannot leave the guard stuck on and
        // silence later clicks.
        updatingSelection = false;
    }

    protected void updateShot()
    {
        final String exceptionMessage = "";
        try
        {
            // With Show warning ticked, any answer but OK, including closing the prompt, returns
            // before any SQL runs.
            if( showWarningCheckBox.isSelected() )
            {
                int confirm = javax.swing.JOptionPane.showConfirmDialog( this, "Okay to modify contents of the SHOT table?", "Confirm column modification", javax.swing.JOptionPane.OK_CANCEL_OPTION, javax.swing.JOptionPane.WARNING_MESSAGE, null );
                if( confirm != javax.swing.JOptionPane.OK_OPTION )
                    return;
            }

            // This runs the preview built by validateShotReceiverStatement, not the bare clause in
            // statementField.
            String statement = shotStatementField.getText();
            database.executeUpdate( statement );
            // After a successful update the project's tables are reloaded; this step is skipped
            // when no project is open.
            if( RefractionProject.getInstance().isOpen() )
                RefractionProject.getInstance().reloadTables();
        }
        catch( Exception ex )
        {
            // The failure is logged, and the user sees only a pointer to the exceptions window,
            // not the exception text.
            String exMsg = ex.getMessage();
            ErrorLogger.log( ex );
            try
            {
                javax.swing.JOptionPane.showMessageDialog( null, "See System/Exceptions window for details", "Shot update failed", javax.swing.JOptionPane.ERROR_MESSAGE);
            }
            catch( Exception ex1 )
            {
                ErrorLogger.log( ex1 );
            }
        }
    }

    /**
     * Follows the same steps as updateShot, but uses the Receiver preview and its own confirmation
     * wording.
     */
    protected void updateReceiver()
    {
        final String exceptionMessage = "";
        try
        {
            if( showWarningCheckBox.isSelected() )
            {
                int confirm = javax.swing.JOptionPane.showConfirmDialog( this, "Okay to modify contents of the RECEIVER table?", "Confirm column modification", javax.swing.JOptionPane.OK_CANCEL_OPTION, javax.swing.JOptionPane.WARNING_MESSAGE, null );
                if( confirm != javax.swing.JOptionPane.OK_OPTION )
                    return;
            }
            String statement = receiverStatementField.getText();
            database.executeUpdate( statement );
            if( RefractionProject.getInstance().isOpen() )
                RefractionProject.getInstance().reloadTables();
        }
        catch( Exception ex )
        {
            String exMsg = ex.getMessage();
            ErrorLogger.log( ex );
            try
            {
                javax.swing.JOptionPane.showMessageDialog( null, "See System/Exceptions window for details", "Receiver update failed", javax.swing.JOptionPane.ERROR_MESSAGE);
            }
            catch( Exception ex1 )
            {
                ErrorLogger.log( ex1 );
            }
        }
    }

    /**
     * Used for tables other than Shot, Receiver and Trace. Unlike the two methods above, it shows
     * no confirmation prompt and does no project reload.
     */
    protected void updateTable()
    {
        final String exceptionMessage = "";
        try
        {
            String statement = tableStatementField.getText();
            database.executeUpdate( statement );
        }
        catch( Exception ex )
        {
            String exMsg = ex.getMessage();
            ErrorLogger.log( ex );
            try
            {
                javax.swing.JOptionPane.showMessageDialog( null, "See System/Exceptions window for details", "Table update failed", javax.swing.JOptionPane.ERROR_MESSAGE);
            }
            catch( Exception ex1 )
            {
                ErrorLogger.log( ex1 );
            }
        }
    }

    @Override
    public void onStatementSelected( SqlStatementSelectorButton sender, String statement )
    {
        try
        {
            statementField.setText( statement );
        }
        catch( Exception ex )
        {
            ErrorLogger.log( ex );
        }
    }

    public boolean accepted = false;
    public String resultStatement = "";   // set when the update is accepted for the Trace table
    /**
     * Records the clause without running any SQL and closes the dialog. resultStatement receives
     * the bare SET clause from statementField, not the prefixed preview. Because the dialog is
     * modal, the caller reads both fields after the constructor returns.
     */
    public void accept()
    {
        try
        {
            accepted = true;
            resultStatement = statementField.getText();
            dispose();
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
            if( e.getSource() == updateShotButton )
            {
                updateShot();
                return;
            }
            if( e.getSource() == updateReceiverButton )
            {
                updateReceiver();
                return;
            }
            if( e.getSource() == updateButton )
            {
                // For the Trace table, Update never executes anything; it hands the clause back
                // through accept instead.
                if( tableName.equalsIgnoreCase( "Trace" ) )
                {
                    accept();
                    return;
                }
                updateTable();
                return;
            }
            // Null or empty text is not saved. After a save the saved list is reloaded from
            // AppContext. This branch has no return, so control continues to the close check,
            // which does not match this source.
            if( e.getSource() == saveButton )
            {
                String statement = statementField.getText();
                if( statement == null )
                    return;
                if( statement.length() < 1 )
                    return;
                AppContext.getInstance().addToStringList("Math", statement);
                loadSavedStatements();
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

    /**
     * Composes the Shot and Receiver previews from the same clause; for example, KILLED = TRUE
     * yields UPDATE Shot SET KILLED = TRUE and UPDATE Receiver SET KILLED = TRUE. If
     * NumberFormatter.contains reports ShotID, or failing that ReceiverID, both update buttons are
     * disabled and a red status is shown. Otherwise the buttons are re-enabled and the status is
     * blanked.
     */
    protected void validateShotReceiverStatement()
    {
        try
        {
            String userStatement = statementField.getText();
            String statement = "UPDATE Shot SET " + userStatement;
            shotStatementField.setText( statement );
            statement = "UPDATE Receiver SET " + userStatement;
            receiverStatementField.setText( statement );
            // check for protected fields
            boolean statementError = false;
            if( NumberFormatter.contains( userStatement, "ShotID" ) )
                statementError = true;
            else if( NumberFormatter.contains( userStatement, "ReceiverID" ) )
                statementError = true;
            updateReceiverButton.setEnabled( statementError == false );
            updateShotButton.setEnabled( statementError == false );
            if( statementError )
            {
                statusLabel.setText( "Cannot change required column" );
                statusLabel.setForeground( java.awt.Color.red );
            }
            else
            {
                statusLabel.setText( "   " );
                statusLabel.setForeground( java.awt.Color.blue );
            }
        }
        catch( Exception ex )
        {
            ErrorLogger.log( ex );
        }
    }

    /**
     * Other tables get one preview and no column check, so every edit re-enables Update.
     */
    protected void validateTableStatement()
    {
        try
        {
            String userStatement = statementField.getText();
            String statement = "UPDATE " + tableName + " SET " + userStatement;
            tableStatementField.setText( statement );
            updateButton.setEnabled( true );
        }
        catch( Exception ex )
        {
            ErrorLogger.log( ex );
        }
    }

    /**
     * All three document events run the same rebuild, so the previews follow every insertion,
     * deletion and attribute change in statementField.
     */
    @Override
    public void insertUpdate( DocumentEvent e )
    {
        try
        {
            if( isShotOrReceiverTable )
                validateShotReceiverStatement();
            else
                validateTableStatement();
        }
        catch( Exception ex )
        {
            ErrorLogger.log( ex );
        }
    }

    @Override
    public void removeUpdate( DocumentEvent e )
    {
        try
        {
            if( isShotOrReceiverTable )
                validateShotReceiverStatement();
            else
                validateTableStatement();
        }
        catch( Exception ex )
        {
            ErrorLogger.log( ex );
        }
    }

    @Override
    public void changedUpdate( DocumentEvent e )
    {
        try
        {
            if( isShotOrReceiverTable )
                validateShotReceiverStatement();
            else
                validateTableStatement();
        }
        catch( Exception ex )
        {
            ErrorLogger.log( ex );
        }
    }
}
