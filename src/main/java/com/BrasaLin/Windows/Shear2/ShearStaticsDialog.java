/*
 * Modal dialog that collects a statics name, a final datum and a replacement velocity for
 * ShearMenu. The constructor loads saved values from ConvWaveStatics.xml under the project's GUI
 * options path, builds the form and shows it, blocking until the dialog is disposed. Each edit of
 * the name revalidates it and enables the create button only for a valid name. Pressing create
 * sets confirmed before closing, after which the caller reads the values through the getters.
 */
package com.BrasaLin.Windows.Shear2;

import com.PecosCore.Data.ParamFile;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.NumberFormatter;
import com.PecosCore.util.NumberParser;
import com.BrasaLin.database.Database;
import com.BrasaLin.survey.RefractionProject;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class ShearStaticsDialog extends JDialog implements ActionBroadcaster.ChangeListener2, ActionListener, DocumentListener
{
    protected RefractionProject project;

    protected JButton closeButton = new JButton("Close");
    protected JButton createButton = new JButton("Create statics field");
    protected JTextField nameField = new JTextField("Shear");
    protected JLabel statusLabel = new JLabel(" ");

    protected JTextField datumField = new JTextField("6000");
    protected JTextField repVelField = new JTextField("5000");

    /**
     * Parsed from the field text at call time, so it reflects what was in the field when the
     * dialog closed.
     */
    public double getDatum()
    { return NumberParser.parseDouble(datumField, 1000, -20000, 100000); }
    public double getReplacementVelocity()
    { return NumberParser.parseDouble(repVelField, 1000, 100, 20000); }

    protected String staticsFilePath;
    /**
     * Uses the same STATICS_ prefix that validateName shows in the status label, so the shown
     * column name matches what is written.
     */
    public String getStaticsName()
    {
        try
        { return "STATICS_" + nameField.getText(); }
        catch (Exception ex)
        { ErrorLogger.logException(ex);  return ""; }
    }

    protected ParamFile settings = new ParamFile();

    // Set when the user pressed the create button before the modal dialog closed
    public boolean confirmed = false;




    public ShearStaticsDialog()
    {
        try
        {
            project = RefractionProject.getInstance();

            // Path of the file that supplies the initial field values.
            staticsFilePath = project.getGuiOptionsPath() + "/ConvWaveStatics.xml";
            settings.load(staticsFilePath);

            getContentPane().setLayout(new BorderLayout());

            LinearLayoutWidget linLayout = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 3, null);
            GridLayoutWidget gridLayout;
            int ct = 0;

            gridLayout = linLayout.addGrid(3, 0);
            gridLayout.addRow(ct++, new JLabel("Statics name"), nameField);
            gridLayout.addRow(ct++, new JLabel("Database column name"), statusLabel);
            gridLayout.addRow(ct++, new JLabel("Final datum"), datumField);
            gridLayout.addRow(ct++, new JLabel("Replacement velocity"), repVelField);

            // Keys missing from the file fall back to "ShearStatics" and 1000.0, replacing the
            // initial field texts.
            nameField.setText(settings.getString("Name", "ShearStatics"));
            datumField.setText(Double.toString(settings.getDouble("Datum", 1000.0)));
            repVelField.setText(Double.toString(settings.getDouble("RepVel", 1000.0)));

            // Attached after the text is set; validateName is then run explicitly once before
            // showing.
            nameField.getDocument().addDocumentListener(this);


            LinearLayoutWidget buttonLayout = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Horizontal, 3, null);

            buttonLayout.addSpacing(10);
            buttonLayout.addComponent(createButton, 0);
            buttonLayout.addComponent(closeButton, 0);
            buttonLayout.addSpacing(10);

            createButton.addActionListener(this);
            closeButton.addActionListener(this);


            getContentPane().add(linLayout, BorderLayout.CENTER);
            getContentPane().add(buttonLayout, BorderLayout.SOUTH);

            // Application modality makes setVisible below block the constructor until dispose is
            // called.
            setModalityType(ModalityType.APPLICATION_MODAL);
            setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

            pack();
            setSize(getSize().width + 200, getSize().height);
            setTitle("Compute shear statics");
            setLocationRelativeTo(null);  // center on screen

            validateName();

            setVisible(true);
            requestFocus();
        }
        catch (Exception ex)
        { ErrorLogger.logException(ex); }
    }


    /**
     * Disables create first so every early return leaves it disabled. Checks run in order: length,
     * allowed characters, leading digit; e.g. "ab" fails the length check, while "Shear" passes
     * and shows "STATICS_Shear" in blue.
     */
    protected void validateName()
    {
        try
        {
            createButton.setEnabled(false);

            String name = nameField.getText();

            statusLabel.setText("");

            if (name.length() < 3)
            {
                statusLabel.setForeground(Color.red);
                statusLabel.setText("Name must have at least 3 characters");
                return;
            }

            if (! NumberFormatter.isValidName(name, true, false))
            {
                statusLabel.setForeground(Color.red);
                statusLabel.setText("Spaces and special characters not allowed");
                return;
            }

            if (NumberFormatter.startsWithDigit(name))
            {
                statusLabel.setForeground(Color.red);
                statusLabel.setText("Name cannot start with a number");
                return;
            }

            // Valid name has been entered
            final String columnName = "STATICS_" + name;

            createButton.setEnabled(true);
            statusLabel.setForeground(Color.blue);
            statusLabel.setText(columnName);
        }
        catch (Exception ex)
        { ErrorLogger.logException(ex); }

    }


    /**
     * Every insert, remove or attribute change to the name revalidates it.
     */
    @Override  /** DocumentListener */
    public void insertUpdate(DocumentEvent e)
    {
        try
        { validateName(); }
        catch (Exception ex)
        { ErrorLogger.logException(ex); }
    }

    @Override  /** DocumentListener */
    public void removeUpdate(DocumentEvent e)
    {
        try
        { validateName(); }
        catch (Exception ex)
        { ErrorLogger.logException(ex); }
    }

    @Override  /** DocumentListener */
    public void changedUpdate(DocumentEvent e)
    {
        try
        { validateName(); }
        catch (Exception ex)
        { ErrorLogger.logException(ex); }
    }


    /**
     * Returns the project's geometry database, or null if fetching it throws.
     */
    protected Database getProjectData()
    {
        try
        { return RefractionProject.getInstance().getGeometryDatabase(); }
        catch (Exception ex)
        { ErrorLogger.logException(ex);  return null; }
    }



    @Override
    public void onChange(Object sender, Object source)
    {

    }

    // from ActionListener
    @Override
    public void actionPerformed(ActionEvent event)
    {
        try
        {
            // confirmed is set before dispose so the caller sees true as soon as the constructor
            // returns.
            if (event.getSource() == createButton)
            {
                confirmed = true;
                dispose();
                return;
            }

            // Close and the window's close box both leave confirmed false, so the caller skips the
            // computation.
            if (event.getSource() == closeButton)
            {
                dispose();
                return;
            }

        }
        catch (Exception ex)
        { ErrorLogger.logException(ex); }
    }
}
