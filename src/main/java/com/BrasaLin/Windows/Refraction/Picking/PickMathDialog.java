/*
 * Shared modal dialog that fills one pick column row by row with Column1 + Scalar * Column2,
 * choosing among pick-data columns whose names start with "FBP_". showDialog resets the change
 * flags, reloads the three column lists and blocks while the dialog is shown. Each Copy click asks
 * for confirmation, loops over every row of the pick data on the event thread and reports progress
 * through this dialog's own setProgress. Several copies may run in one showing; hasChanges records
 * that at least one completed, and the Close button uses it to run the delay-time
 * branch-assignment prompt before disposing.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.PecosCore.Windows.Shared.ProgressListener;
import com.PecosCore.Data.picks.session.PickDataSession;
import com.PecosCore.Windows.Shared.ComboStringListWrapper;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.NumberParser;
import com.BrasaLin.survey.DelayTimePrompts;
import com.BrasaLin.survey.RefractionProject;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTextField;

public class PickMathDialog extends JDialog implements ProgressListener, ActionListener
{

    protected JButton copyColumnButton = new JButton("Copy column");
    protected JButton closeButton = new JButton("Close");
    /**
     * The default of -1 makes the output Column1 minus Column2.
     */
    protected JTextField scalarField = new JTextField("-1");
    protected JTextField defaultValueField=new JTextField("0");
    protected ComboStringListWrapper column1Combo = new ComboStringListWrapper();
    protected ComboStringListWrapper column2Combo = new ComboStringListWrapper();
    protected ComboStringListWrapper outputColumnCombo = new ComboStringListWrapper();
    protected JProgressBar progressBar = new JProgressBar();
    /**
     * Selected by default in the constructor; when on, a row is computed only if both input values
     * are strictly greater than zero, and otherwise the default value is written.
     */
    protected JCheckBox validInputCheckBox=new JCheckBox("Require valid input picks ( >= 0)");
    

    public boolean modified=false;
    /**
     * Created on the first getInstance call and reused afterwards, so typed values such as the
     * scalar and default value persist between showings.
     */
    protected static PickMathDialog instance = null;


    /** Returns the shared dialog, creating it on first use */
    public static PickMathDialog getInstance()
    {
        try
        {
            if (instance == null)
            {
                instance = new PickMathDialog();
            }
            return instance;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    protected PickMathDialog()
    {
        try
        {
            getContentPane().setLayout(new BorderLayout());
            LinearLayoutWidget verticalLayout = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 3, null);
            int row = 0;

            GridLayoutWidget parameterLayout = verticalLayout.addGrid(3, "Select columns", 0);
            
            parameterLayout.addRow(row++, new JLabel("Column #1:"), column1Combo);
            parameterLayout.addRow(row++, new JLabel("Column #2:"), column2Combo);
            parameterLayout.addRow(row++, new JLabel("Scalar"), scalarField);
            parameterLayout.addRow(row++, new JLabel("Output Column:"), outputColumnCombo);
            parameterLayout.addRow(row++, new JLabel("Default output value, if inputs are invalid"), defaultValueField);

            verticalLayout.addLabel("Output = Column1 + Scalar * Column2", 2, 0);

            
            verticalLayout.addComponent(this.validInputCheckBox, 0);
            this.validInputCheckBox.setSelected(true);

            // A maximum of 1000 lets setProgress show tenths of a percent.
            progressBar.setMaximum(1000);
            verticalLayout.addComponent(progressBar, 0);
            
            LinearLayoutWidget buttonLayout = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Horizontal, 3, null);
            buttonLayout.addComponent(copyColumnButton, 0);
            buttonLayout.addComponent(closeButton, 0);

            copyColumnButton.addActionListener(this);
            closeButton.addActionListener(this);

            buttonLayout.addSpacing(10);

            // Add the main layout, and the button layout, to the dialog window
            getContentPane().add(verticalLayout, BorderLayout.CENTER);
            getContentPane().add(buttonLayout, BorderLayout.SOUTH);

            setModalityType(java.awt.Dialog.ModalityType.APPLICATION_MODAL);
            setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
            pack();
            setSize(getSize().width + 100, getSize().height);
            setTitle("Copy pick columns");
            setLocationRelativeTo(null);
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
        }
    }

    /**
     * Set after each completed copy, and cleared both on Close and at the start of each
     * showDialog.
     */
    protected boolean hasChanges=false;

    public void actionPerformed(ActionEvent e)
    {
        try
        {
            
            if (e.getSource() == closeButton)
            {
                // The branch-assignment prompt runs only if at least one copy completed since the
                // dialog was shown.
                if (hasChanges)
                {
                    DelayTimePrompts.getInstance().promptBranchAssignment();
                }
                hasChanges=false;
                dispose();
                return;
            }
            else
            {
                // Both fields are parsed for any event other than Close, before the source is
                // compared with the copy button.
                float scalar = (float) NumberParser.parseDouble(scalarField, 0,
                        -20000000, 20000000);
                
                float defaultValue = (float) NumberParser.parseDouble(defaultValueField, 0,
                        -20000000, 20000000);

                if (e.getSource() == copyColumnButton)
                {
                    
                    boolean requireValidInput = validInputCheckBox.isSelected();
                    PickDataSession pickData=RefractionProject.getInstance().getPickStore().getPickData();
                    
                    String column1Name = column1Combo.getSelectedString();
                    String column2Name = column2Combo.getSelectedString();
                    String outputColumnName = outputColumnCombo.getSelectedString();
                    
                    int result = JOptionPane.showConfirmDialog(this,
                            "Okay to overwrite contents of "+outputColumnName+"?", "Confirm copy",
                            JOptionPane.OK_CANCEL_OPTION,
                            JOptionPane.WARNING_MESSAGE, null);
                    // Cancelling leaves the output column untouched and the cursor unchanged,
                    // since the wait cursor is set only after this check.
                    if (result != JOptionPane.OK_OPTION)
                    {
                        // User cancelled
                        return;
                    }
                    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    
                    // Column names are resolved to indices once, outside the row loop.
                    int column1Index=pickData.getColumnIndex(column1Name);
                    int column2Index=pickData.getColumnIndex(column2Name);
                    int outputColumnIndex=pickData.getColumnIndex(outputColumnName);
                    
                    // Row indices are long, and the row count is read again on every pass.
                    for(long i=0; i<pickData.getRowCount(); i++)
                    {
                        float value1=(float) pickData.getValue(i,column1Index);
                        float value2=(float) pickData.getValue(i,column2Index);
                        float value3=defaultValue;
                        // Example with the default scalar -1: value1 = 30 and value2 = 12 give 30
                        // + (-1)*12 = 18; with validation on and value2 = 0, the row gets
                        // defaultValue instead.
                        if (!requireValidInput || (value1>0 && value2>0))
                        {
                            value3=value1+scalar*value2;
                        }
                        pickData.setValue(i, outputColumnIndex, value3);
                        // Progress is pushed only every 100000 rows, starting at row 0; with
                        // 250000 rows the updates are 0, 40 and 80 percent.
                        if (i%100000==0)
                        {
                            setProgress(100.0*i/pickData.getRowCount());
                        }
                        
                    }

                    // Reached only after every row is written; an exception in the loop is caught
                    // below, leaving earlier rows changed but neither flag set.
                    hasChanges=true;
                    modified=true;
                                        
                    setCursor(Cursor.getDefaultCursor());
                    // Clears the bar so the next run starts from empty.
                    progressBar.setValue(0);
                    JOptionPane.showMessageDialog(null,
                            "Succesfully modified "+outputColumnName, "Pick math complete",
                            JOptionPane.ERROR_MESSAGE);
                }
            }
        }
        catch (Exception ke)
        {
            setCursor(Cursor.getDefaultCursor());
            ErrorLogger.log(ke);
        }
    }

    @Override
    public void setProgress(double percent) {
    	try
    	{ 
            // Clamped to 0..99.99 so the bar, whose maximum is 1000, never shows complete; 45.3
            // percent becomes the value 453.
            percent=Math.min(Math.max(percent,0), 99.99);
            progressBar.setValue((int)(percent*10));
            // Immediate painting is needed because the copy loop runs inside actionPerformed on
            // the event thread, so queued repaints would not appear until the loop finished.
            progressBar.paintImmediately(0, 0, 500, 30); 
	    }
	    catch(Exception e)
	    {
	    	ErrorLogger.log(e);
	    }
	 }
      public void setMessage(String message) {
	    	
	 }    

    protected void populateColumnLists()
    {
        try
        {
            // Only columns whose names start with "FBP_" are offered, and the same list backs all
            // three combos, so the output may be the same column as an input.
            ArrayList columnNames = RefractionProject.getInstance().getPickStore().getPickData().getColumnNamesWithPrefix("FBP_");
            column1Combo.setItems(columnNames);
            column2Combo.setItems(columnNames);
            outputColumnCombo.setItems(columnNames);
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
        }
    }
    
    public void showDialog(String message)
    {
        try
        {
            // Both flags start false for each showing, so afterwards they describe only that
            // session.
            hasChanges=false;
            this.modified=false;
            populateColumnLists();
            progressBar.setValue(0);
            // Blocks until the dialog is disposed or closed, because it is application-modal.
            setVisible(true);
            requestFocus();
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
        }
    }
}
