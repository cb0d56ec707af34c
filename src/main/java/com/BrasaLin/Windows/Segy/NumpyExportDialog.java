/*
 * Modal dialog that asks the user for one output directory and hands the answer back through the
 * public fields. showDialog clears confirmed and then blocks inside setVisible, because the dialog
 * is application modal, until Okay disposes it or the window is closed. After that the caller
 * reads confirmed and, only when it is true, selectedDirectory.
 */
package com.BrasaLin.Windows.Segy;

import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Windows.Shared.FileWidget;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;

public class NumpyExportDialog extends JDialog implements ActionBroadcaster.ChangeListener2, ActionListener {

    protected JButton okButton = new JButton("Okay");
    protected JButton cancelButton = new JButton("Cancel");
    protected FileWidget directoryWidget;
    public String selectedDirectory;
    /**
     * Only becomes true after Okay is pressed while the file widget has a path, and showDialog
     * resets it to false before each showing.
     */
    public boolean confirmed = false;


    public NumpyExportDialog() {
        try {
            getContentPane().setLayout(new BorderLayout());

            LinearLayoutWidget controlPanel = LinearLayoutWidget.create(3,null);
            directoryWidget = new FileWidget(false, 3, "Select output directory", this);
            directoryWidget.useDefaultFilter = true;
            controlPanel.addComponent(directoryWidget,0);

            LinearLayoutWidget buttonPanel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Horizontal,3,null);
            buttonPanel.addComponent(okButton,0);
            buttonPanel.addComponent(cancelButton,0);
            buttonPanel.addSpacing(10);

            getContentPane().add(controlPanel,BorderLayout.CENTER);
            getContentPane().add(buttonPanel,BorderLayout.SOUTH);

            okButton.addActionListener(this);
            cancelButton.addActionListener(this);

            setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            // Closing the window just hides it and leaves confirmed false, so the caller sees the
            // same result as a cancel.
            setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
            pack();
            // Runs after pack, so the packed size is replaced by a fixed 300 by 200.
            setSize(new Dimension(300, 200));
            setTitle("Export shot file to numPy");
            setLocationRelativeTo(null);        // center align dialog on screen

        }
        catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    public void showDialog() {
        try {
            confirmed = false;
            // Because the dialog is modal, this call does not return until the dialog is disposed
            // or hidden.
            setVisible(true);
            requestFocus();
        }
        catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void onChange(Object sender, Object args) {

    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            if (e.getSource() == okButton) {
                // With no path chosen the dialog stays open, and the user can pick a directory or
                // cancel.
                if (directoryWidget.getPath() == null) {
                    confirmed = false;
                    return;
                }

                selectedDirectory = directoryWidget.getPath();
                confirmed = true;
                dispose();
                return;
            }

            // Cancel leaves selectedDirectory untouched, so it still holds the value from any
            // earlier confirmed showing.
            if (e.getSource() == cancelButton)
                dispose();
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }
}
