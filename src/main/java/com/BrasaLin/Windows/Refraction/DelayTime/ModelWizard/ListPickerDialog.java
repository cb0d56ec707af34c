/*
 * Modal picker that lists the names returned by RefractionModel.listModels() and writes the user's
 * choice into the shared AppContext field selectedModelName. The constructor lays out the list and
 * a Close button, then calls setVisible(true) on the modal dialog, so it does not return until the
 * dialog is disposed; callers read selectedModelName afterwards. Clicking an entry stores that
 * name and closes at once, while the Close button stores null.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.AppContext;
import com.PecosCore.util.ErrorLogger;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ListPickerDialog extends JDialog implements ActionListener, ListSelectionListener
{
    protected LinearLayoutWidget buttonPanel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Horizontal, 3, null);

    protected JButton closeButton = new JButton("Close");

    protected JList itemList = new JList<>();
    
    /**
     * Kept in the same order as the list data, so a selected list index maps straight back to its
     * name.
     */
    protected java.util.ArrayList<String> items = new java.util.ArrayList<>();
    
    
    public ListPickerDialog(java.awt.Frame parent, String title)
    {
        super(parent, title, true);
        
        try
        {
            getContentPane().setLayout(new BorderLayout());

            getContentPane().add(new JScrollPane(itemList), BorderLayout.CENTER);

            itemList.addListSelectionListener(this);

            itemList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

            // items is replaced by the returned list before setListData is called, so the list and
            // items stay aligned by index.
            items = RefractionModel.listModels();
            
            itemList.setListData(items.toArray());

            buttonPanel.addSpacing(12);

            buttonPanel.addComponent(closeButton, 0);

            buttonPanel.addSpacing(12);

            closeButton.addActionListener(this);

            getContentPane().add(buttonPanel, BorderLayout.SOUTH);

            // Closing from the title bar leaves selectedModelName unchanged.
            setDefaultCloseOperation(DISPOSE_ON_CLOSE);

            setSize(300, 380);

            setLocationRelativeTo(null);

            // Because the dialog was created modal, this call blocks until valueChanged or
            // actionPerformed disposes it.
            setVisible(true);
        }
        catch (Exception ex)
        {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void valueChanged(ListSelectionEvent e)
    {
        try
        {
            int index = itemList.getSelectedIndex();
            
            // A cleared selection reports -1 and is ignored; any real index picks that name and
            // ends the dialog, so there is no separate confirm step.
            if (index >= 0)
            {
                AppContext.getInstance().selectedModelName = items.get(index);
                
                dispose();
            }
        }
        catch (Exception ex)
        {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            if (e.getSource() == closeButton)
            {
                AppContext.getInstance().selectedModelName = null;
                
                dispose();
            }
            else
            {
                // Events from any other source are ignored.
                return;
            }
        }
        catch (Exception ex)
        {
            ErrorLogger.log(ex);
        }
    }
}
