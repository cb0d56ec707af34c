/*
 * Modal dialog that asks for a name and checks it as the user types. On confirmation it adds a
 * float first-break pick column, named with an "FBP_" prefix, to the project's pick column store.
 * Each change to the name field runs validateName, which enables the create button only when every
 * check passes, so actionPerformed does not repeat the checks. showDialog resets confirmed and
 * validates before showing the dialog. The caller reads confirmed after the blocking call returns
 * to learn whether a column was added.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.PecosCore.Data.DataType;
import com.PecosCore.Data.store.PickDataStore;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.NumberFormatter;
import com.BrasaLin.survey.RefractionProject;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A dialog for adding a first break pick column.
 */

public class AddPickColumnDialog extends JDialog implements ActionListener, DocumentListener {

    /**
     * Only a passing validateName enables this button, and showDialog validates before showing, so
     * an empty name leaves it disabled.
     */
    protected JButton createButton ;
    protected JButton cancelButton;
    protected JTextField nameField;
    protected JLabel statusLabel;
    /**
     * Set to false at each showDialog and to true only after the column has been added and filled;
     * Cancel or closing the window leaves it false.
     */
    public boolean confirmed = false;


    public AddPickColumnDialog() {
        try {
            createButton = new JButton("Create pick column") ;
            cancelButton = new JButton("Cancel");
            nameField = new JTextField("");
            statusLabel = new JLabel("");

            getContentPane().setLayout(new BorderLayout());

            //Create the top part with the name field.
            LinearLayoutWidget headPanel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 3, null);

            //Create the name field
            {
                GridLayoutWidget gridLayout = headPanel.addGrid(3, 0);
                gridLayout.addRow(0, new JLabel("Pick name"), nameField);
                gridLayout.addRow(1, new JLabel(" "), statusLabel);
                // A document listener rather than an action listener, so every keystroke, deletion
                // or paste revalidates the name.
                nameField.getDocument().addDocumentListener(this);
                headPanel.addSpacing(10);
            }



            //Create the control panel buttons.
            LinearLayoutWidget controlPanel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Horizontal, 3, null);
            {
                controlPanel.addComponent(this.createButton, 0);
                controlPanel.addComponent(this.cancelButton, 0);
                createButton.addActionListener(this);
                cancelButton.addActionListener(this);
                controlPanel.addSpacing(10);
            }



            getContentPane().add(headPanel, BorderLayout.CENTER);
            getContentPane().add(controlPanel, BorderLayout.SOUTH);
            // Application modality makes setVisible in showDialog block until the dialog is
            // disposed or hidden.
            setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            // Closing hides the dialog without touching confirmed, so it has the same result as
            // Cancel.
            setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
            pack();
            // Widens the window by 100 pixels beyond the packed width and keeps the packed height.
            setSize(this.getSize().width + 100, this.getSize().height);
            setTitle("Add a first break pick column");
            setLocationRelativeTo(null);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }


    /**
     * Runs the checks in order and stops at the first failure, leaving a red message and the
     * button disabled. For example "ab" fails the length check. "abc" passes the first three
     * checks and becomes "FBP_abc", which must not already exist as a column.
     */
    protected void validateName() {
        //Check to see if the name given is acceptable.
        //Does it contain all letters?
        Color red = Color.red;
        Color blue = Color.blue;
        try {
            // Disabling first means any early return or exception leaves the button off.
            createButton.setEnabled(false);
            String possibleName = nameField.getText();

            statusLabel.setText("");
            if(possibleName.length()<3) {
                statusLabel.setForeground(red);
                statusLabel.setText("Name must have at least 3 characters");
                return;
            }

            if(!NumberFormatter.isValidName(possibleName, true, false)) {
                statusLabel.setForeground(red);
                statusLabel.setText("Spaces and special characters not allowed");
                return;
            }

            //Make sure starts with letter.
            if(NumberFormatter.startsWithDigit(possibleName)) {
                statusLabel.setForeground(red);
                statusLabel.setText("Name cannot start with a number");
                return;
            }
            // The length, character and digit checks use the bare name, but the existence check
            // and the displayed name use the prefixed form that actionPerformed also builds.
            possibleName = "FBP_" + possibleName;
            //Determine if the name exists.
            if(RefractionProject.getInstance().getPickStore().getColumnStore().hasColumn(possibleName)) {
                statusLabel.setForeground(red);
                statusLabel.setText("Column already exists");
                return;
            }

            //Did not fail any of the tests, so probably okay.
            createButton.setEnabled(true);
            statusLabel.setForeground(blue);
            statusLabel.setText("New column name: " + possibleName);

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void insertUpdate(DocumentEvent documentEvent) {
        try { validateName(); } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void removeUpdate(DocumentEvent documentEvent) {
        try { validateName(); } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void changedUpdate(DocumentEvent documentEvent) {
        try { validateName(); } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }



    ///////////////////////////////////////////////////////////////////
    // END OF NAME VALIDATION
    ///////////////////////////////////////////////////////////////////


    public void showDialog() {
        try {
            confirmed = false;
            // Validating before setVisible sets the button and status for whatever text the field
            // still holds from an earlier use.
            validateName();

            // Blocks here until the dialog closes, because the dialog is modal.
            setVisible(true);
            requestFocus();

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }


    protected boolean isReady() {
        return true;
    }


    @Override
    public void actionPerformed(ActionEvent e) {
        try {

            // The name is not checked again here: the button can only be clicked while
            // validateName's last run passed.
            if(e.getSource() == createButton) {
                String possibleName = "FBP_" + nameField.getText();

                //Check to see if we need to resize.
                RefractionProject section = RefractionProject.getInstance();
                // Asks whether adding one more float column needs a resize. If it does, the user
                // must agree first, and answering No returns with the dialog still open.
                boolean needsResize = section.getPickStore().getColumnStore().needsResize(DataType.Float);

                if(needsResize) {
                    String message = "This will require resizing the trace table, which may be slow. \nDo you still want to add the new column?";
                    int res = JOptionPane.showConfirmDialog(null, message, "", JOptionPane.YES_NO_OPTION);
                    if(res != JOptionPane.YES_OPTION) return;

                    // A wait cursor is shown while the pick store refreshes, and the default
                    // cursor is restored afterwards.
                    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    try { section.getPickStore().refresh(); } catch (Exception resizeex) {}
                    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                }


                PickDataStore pickSession = section.getPickStore().getColumnStore();
                // Every row of the new column starts at -9999.0.
                int index = pickSession.addColumn(possibleName, DataType.Float);
                pickSession.fillColumn(index, -9999.0F);

                // confirmed is set only after addColumn and fillColumn succeed; an exception from
                // either is logged, skips this, and leaves the dialog open.
                confirmed = true;
                dispose();

            }

            if(e.getSource() == cancelButton) {
                dispose();
            }

        }  catch (Exception ex) {
             ErrorLogger.log(ex);
        }
    }







}
