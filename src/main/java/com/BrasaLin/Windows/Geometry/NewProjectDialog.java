package com.BrasaLin.Windows.Geometry;

import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.FileDialogs;
import com.PecosCore.util.FileUtils;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ColumnNames;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Windows.Refraction.ProjectNameSelectionWidget;
import com.BrasaLin.grid.SurveyDataset;
import com.BrasaLin.grid.SurveyProject;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/// <summary>
/// Dialog that creates a new geometry project from selected shot and receiver files
/// </summary>
public class NewProjectDialog extends JDialog implements ActionBroadcaster.ChangeListener2, ActionListener
{
    /// <summary>
    /// Internal object to encapsulate a file path text box with label and browse button
    /// </summary>
    protected class FileInputRow implements ActionListener, DocumentListener
    {
        /// <summary>
        /// Broadcaster relays events for text box changed
        /// </summary>
        protected ActionBroadcaster broadcaster = new ActionBroadcaster();

        public JTextField pathField = new JTextField();

        public JLabel label = new JLabel();

        public JButton browseButton = new JButton("Select...");

        /// <summary>
        /// True if a valid file name is required
        /// </summary>
        public boolean required = true;

        /**
         * Light red marks a required field whose text does not name an existing file.
         */
        protected Color invalidColor = new Color(255, 200, 200);

        /// <summary>
        /// Construct and add to a panel using a grid layout
        /// </summary>
        /// <param name="panel">Panel to receive this input row</param>
        /// <param name="rowIndex">Number of existing grid rows</param>
        /// <param name="name">Label for row</param>
        /// <param name="listener">Listener that will hear text box changes</param>
        public FileInputRow(GridLayoutWidget panel, int rowIndex, String name, ActionBroadcaster.ChangeListener2 listener)
        {
            try
            {
                label.setText(name);
                panel.addRow(rowIndex, label, pathField, browseButton, 0, 10, 0);

                pathField.getDocument().addDocumentListener(this);
                browseButton.addActionListener(this);
                broadcaster.addListener(listener);

                // Called once here, so an empty required field shows as invalid before any typing.
                updateBackground();
            }
            catch (Exception e)
            {
                ErrorLogger.log(e);
            }
        }

        public ActionBroadcaster getBroadcaster()
        {
            return broadcaster;
        }

        /// <summary>
        /// True if the text box holds a valid file path
        /// </summary>
        public boolean hasValidPath()
        {
            try
            {
                // A path counts as valid only if the file exists. An error while checking returns
                // false.
                return FileUtils.fileExists(pathField.getText());
            }
            catch (Exception e)
            {
                ErrorLogger.log(e);
            }

            return false;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            try
            {
                if (e.getSource() == browseButton)
                {
                    String name = FileDialogs.chooseFile();

                    if (name != null)
                    {
                        pathField.setText(name);
                    }
                }
            }
            catch (Exception ex)
            {
                ErrorLogger.log(ex);
            }
        }

        protected void updateBackground()
        {
            try
            {
                // Optional rows always show white, whatever the text.
                if (required == false)
                {
                    pathField.setBackground(Color.white);
                    return;
                }

                if (hasValidPath() == false)
                {
                    pathField.setBackground(invalidColor);
                }
                else
                {
                    pathField.setBackground(Color.white);
                }
            }
            catch (Exception e)
            {
                ErrorLogger.log(e);
            }
        }

        @Override
        public void insertUpdate(DocumentEvent e)
        {
            try
            {
                // Every text change recolours the field and then notifies the dialog, which runs
                // validateInputs again. The other two document events do the same.
                updateBackground();
                broadcaster.notifyListeners(this, null);
            }
            catch (Exception ex)
            {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public void removeUpdate(DocumentEvent e)
        {
            try
            {
                updateBackground();
                broadcaster.notifyListeners(this, null);
            }
            catch (Exception ex)
            {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public void changedUpdate(DocumentEvent e)
        {
            try
            {
                updateBackground();
                broadcaster.notifyListeners(this, null);
            }
            catch (Exception ex)
            {
                ErrorLogger.log(ex);
            }
        }
    }

    protected ProjectNameSelectionWidget projectNameWidget = new ProjectNameSelectionWidget(3, ProjectNameSelectionWidget.ProjectType.Geometry);

    protected JButton createButton;

    protected JButton cancelButton;

    protected FileInputRow shotFileRow;
    
    protected FileInputRow receiverFileRow;

    protected JLabel statusLabel = new JLabel("Status", JLabel.CENTER);

    /// True if user confirmed new project creation
    public boolean confirmed = false;

    /// Name of created project
    public String projectName;

    /// Create the dialog over a parent frame
    public NewProjectDialog(Frame parent)
    {
        super(parent, "New project using pattern files", true);
        try
        {
            LinearLayoutWidget mainPanel = LinearLayoutWidget.create(0, null);

            // Use project name selection widget
            mainPanel.addComponent(projectNameWidget, 0);
            projectNameWidget.projectType = ProjectNameSelectionWidget.ProjectType.Geometry;
            projectNameWidget.getChangeSupport().addListener(this);

            // Add shot and receiver file rows to middle
            GridLayoutWidget grid = mainPanel.addGrid(3, "File selection", 0);

            // Grid rows 0 and 1. The dialog listens to both rows, so editing either path validates
            // the inputs again.
            shotFileRow = new FileInputRow(grid, 0, "Shot file", this);
            receiverFileRow = new FileInputRow(grid, 1, "Receiver file", this);

            // Add bottom buttons
            LinearLayoutWidget buttonPanel = mainPanel.addVerticalPanel(0, null, 0);
            createButton = buttonPanel.addButton("Create project", this, 0);
            cancelButton = buttonPanel.addButton("Cancel", this, 0);
            buttonPanel.addComponent(statusLabel, 10);

            // Show main panel over dialog
            getContentPane().setLayout(new BorderLayout());
            getContentPane().add(mainPanel, BorderLayout.CENTER);
            // Closing from the window frame only hides the dialog and leaves confirmed false.
            setDefaultCloseOperation(HIDE_ON_CLOSE);
            pack();

            // Widen window for long project names
            setSize(getSize().width + 200, getSize().height);
            setLocationRelativeTo(null);
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
        }
    }

    /// <summary>
    /// Check the project name and the shot and receiver file names
    /// </summary>
    protected void validateInputs()
    {
        try
        {
            // The button is disabled and the label turned red up front, so every early return
            // leaves Create disabled. Only the first failing check is reported, in the order
            // project name, shot file, receiver file.
            statusLabel.setForeground(Color.red);
            createButton.setEnabled(false);

            if (projectNameWidget.validateName() == false)
            {
                statusLabel.setText("Project name not valid");
                return;
            }

            if (shotFileRow.hasValidPath() == false)
            {
                statusLabel.setText("Shot file name not valid");
                return;
            }
            
            if (receiverFileRow.hasValidPath() == false)
            {
                statusLabel.setText("Receiver file name not valid");
                return;
            }

            statusLabel.setText("Options look okay");
            statusLabel.setForeground(Color.blue);
            createButton.setEnabled(true);
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
        }
    }

    /// <summary>Show a modal dialog with controls to create a new geometry project
    /// from shot and receiver files</summary>
    public void showDialog()
    {
        try
        {
            // The dialog is modal, so inputs are checked before setVisible, which blocks until the
            // dialog is hidden or disposed.
            validateInputs();
            this.setVisible(true);
            this.requestFocus();
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
        }
    }

    /// <summary>
    /// Receive change from project name or file selection areas
    /// </summary>
    public void onChange(Object source, Object value)
    {
        try
        {
            validateInputs();
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
        }
    }

    /// <summary>
    /// Respond to item state changes
    /// </summary>
    /// <param name="e">Event identifying selected object</param>
    public void onItemChanged(ItemEvent e)
    {
        try
        {
            validateInputs();
        }
        catch (Exception ex)
        {
            ErrorLogger.log(ex);
        }
    }

    /// <summary>
    /// Create project from selected files
    /// </summary>
    protected void createProject()
    {
        try
        {
            // Grab new project name
            projectName = projectNameWidget.getProjectName();

            // Save shot and receiver fields to new project
            SurveyProject project = new SurveyProject(projectName);

            // Records the origin and the creation time in the new project's parameters.
            project.getProperties().setString("Origin", ColumnNames.ORIGIN_PATTERN);
            project.getProperties().setString("DateCreated", new Date().toString());

            // Copy file names to project
            project.setAsciiFile(SurveyDataset.shotName, shotFileRow.pathField.getText());
            project.setAsciiFile(SurveyDataset.receiverName, receiverFileRow.pathField.getText());

            // Save shot and receiver datasets
            project.getAsciiTable(SurveyDataset.shotName);
            project.getAsciiTable(SurveyDataset.receiverName);
            project.saveAsciiTables();

            // Save and reload project
            project.save();
            project.reload();
            confirmed = true;
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            // Re-check inputs before acting
            validateInputs();

            // Create project from selected files
            if (e.getSource() == createButton)
            {
                // createProject assigns projectName, and sets confirmed only when the project is
                // saved, before the dialog is disposed.
                confirmed = false;
                createProject();
                dispose();
                return;
            }

            // Dismiss dialog
            if (e.getSource() == cancelButton)
            {
                confirmed = false;
                dispose();
                return;
            }
        }
        catch (Exception ex)
        {
            ErrorLogger.log(ex);
        }
    }
}
