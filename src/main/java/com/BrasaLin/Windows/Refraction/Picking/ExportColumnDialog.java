/*
 * Modal dialog that lets the user pick one column of the project's pick data and export it through
 * the project's pick store. open() refills the combo with the current column names, clears the
 * exported flag and shows the dialog. Because the dialog is application-modal, setVisible blocks
 * until Export or Cancel disposes it. The Export handler passes the chosen name to exportColumn
 * with false and sets exported only after that call returns, so a caller reading the flag after
 * open() returns learns whether an export finished without throwing.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.PecosCore.Data.picks.session.PickDataSession;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.Windows.Shared.ComboStringListWrapper;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.survey.RefractionProject;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;

public class ExportColumnDialog extends JDialog implements java.awt.event.ActionListener
{

    protected JButton exportButton = new JButton("Export column");
    protected JButton cancelButton = new JButton("Cancel");

    protected ComboStringListWrapper columnCombo = new ComboStringListWrapper();
    
    /**
     * Set true only after exportColumn returns normally, and reset to false at the start of every
     * open().
     */
    public boolean exported=false;


    /** Creates a new instance of ExportColumnDialog */
    public ExportColumnDialog()
    {
        try
        {

            getContentPane().setLayout(new BorderLayout());
            LinearLayoutWidget  layout = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 3, null);
            int row = 0;

            GridLayoutWidget parameterLayout = layout.addGrid(3, 0);
            parameterLayout.addRow(row++, new JLabel("Select column:"), columnCombo);
            
            columnCombo.setSelectedItem("FBP_User");
            
            
            layout.addSpacing(10);
            
            LinearLayoutWidget  buttonLayout = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Horizontal, 3, null);
            buttonLayout.addComponent(exportButton, 0);
            buttonLayout.addComponent(cancelButton, 0);

            exportButton.addActionListener(this);
            cancelButton.addActionListener(this);

            buttonLayout.addSpacing(10);

            // Add the main layout, and the button layout, to the dialog window
            getContentPane().add(layout, BorderLayout.CENTER);
            getContentPane().add(buttonLayout, BorderLayout.SOUTH);

            setModalityType(java.awt.Dialog.ModalityType.APPLICATION_MODAL);
            // Closing with the window frame only hides the dialog, so exported keeps the false
            // value it got in open().
            setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
            pack();
            setSize(getSize().width + 100, getSize().height);
            setTitle("Export trace table column");
            setLocationRelativeTo(null);
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
        }
    }
    
    public void open()
    {
        try
        {
            exported=false;
            
            // Column names are read again on each open, so columns added to the pick data since
            // the last showing appear in the list.
            ArrayList columnNames=RefractionProject.getInstance().getPickStore().getPickData().getColumnNames();
            columnCombo.setItems(columnNames);
            
            // Blocks here until the dialog is disposed, because of the application-modal setting
            // made in the constructor.
            setVisible(true);
            requestFocus();
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
        }
    }
    
    protected boolean canExport()
    {
        
    	return true;
    }


    public void actionPerformed(java.awt.event.ActionEvent e)
    {
        try
        {
            if (e.getSource() == exportButton)
            {
                
                
                PickDataSession pickData=RefractionProject.getInstance().getPickStore().getPickData();
                
                String columnName=this.columnCombo.getSelectedString();
                // The wait cursor covers only the export call; if that call throws, the catch
                // block restores the default cursor and the dialog stays open with exported still
                // false.
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

                RefractionProject.getInstance().getPickStore().exportColumn(columnName, false);

                setCursor(Cursor.getDefaultCursor());

                exported=true;
                // Disposing ends the modal wait inside open(), which then returns to its caller.
                dispose();
            }

           
            if (e.getSource() == cancelButton)
            {
                dispose();
            }
        }
        catch (Exception ke)
        {
            setCursor(Cursor.getDefaultCursor());
            ErrorLogger.log(ke);
        }
    }


}
