/*
 * Lets the user pick one project, or several when multi-select is allowed, from a
 * RefractionStaticsProjectManagerWidget, and leaves the outcome in public fields. The constructor
 * builds the list, the button bar, the optional view-layout radio panel and, in multi-select mode,
 * a red heading, then calls setVisible(true). Since the dialog is application-modal, construction
 * returns only after the window closes, and the caller then reads accepted, projectName,
 * selectedProjects, loadSavedTabs and viewLayoutPanel. These are filled only when the open button
 * is pressed with a selection; Cancel or the window close button leaves them at their defaults.
 */
package com.BrasaLin.Windows.Refraction;

import com.PecosCore.util.AppContext;
import com.PecosCore.util.ColumnNames;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.ActionBroadcaster.ChangeListener2;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Shared.RadioPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * This dialog enables user to select a project
 */
public class ProjectSelectDialog extends JDialog implements ChangeListener2, ActionListener
{
    protected JButton openButton = new JButton("Open selected project");
    protected JButton cancelButton = new JButton("Cancel");
    protected JCheckBox loadTabsCheckBox = new JCheckBox("Load saved tabs");
    protected JCheckBox ignoreLockFilesCheckBox = new JCheckBox("Ignore HSQLDB lock files (danger!)");
    protected RefractionStaticsProjectManagerWidget projectManagerWidget;
    /**
     * Fixed at construction; decides which result is filled: selectedProjects when true,
     * projectName when false.
     */
    protected boolean multiSelect = false;
    /**
     * Public so the caller can read the chosen layout after closing; it is created even when not
     * displayed.
     */
    public RadioPanel viewLayoutPanel;

    /**
     * Initialize component
     */
    public ProjectSelectDialog(boolean displayLayoutSelection, boolean multiSelectAllowed)
    {
        try
        {
            // Configure the main window
            getContentPane().setLayout(new BorderLayout());

            // Add the main panel
            projectManagerWidget = new RefractionStaticsProjectManagerWidget();
            multiSelect = multiSelectAllowed;

            // Add buttons
            LinearLayoutWidget buttonPanel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Horizontal, 3, null);
            buttonPanel.addComponent(openButton, 0);
            buttonPanel.addComponent(cancelButton, 0);

            // The saved-tabs option is offered only in single-select mode; in multi-select mode
            // the box is never shown, so it stays unchecked.
            if (multiSelect == false) buttonPanel.addComponent(loadTabsCheckBox, 0);
            buttonPanel.addComponent(ignoreLockFilesCheckBox, 0);
            ignoreLockFilesCheckBox.setSelected(false);

            openButton.addActionListener(this);
            cancelButton.addActionListener(this);
            buttonPanel.setPadding(10);

            // Add the view selection radio buttons
            viewLayoutPanel = new RadioPanel(LinearLayoutWidget.Orientation.Horizontal, null, "Open the project in normal view layout", "Select the view layout");
            // The layout choice is shown only when requested, but the panel is always created.
            if (displayLayoutSelection == true) buttonPanel.addComponent(viewLayoutPanel, 0);
            // Index 0 is selected whether or not the panel was added, so a caller reading it
            // without showing it gets the first option.
            viewLayoutPanel.setSelectedIndex(0);

            // Assemble main panel and display
            if (multiSelect)
            {
                // Focus on multi-select
                JLabel titleLabel = new JLabel("Select one or more projects");
                titleLabel.setForeground(Color.red);
                Font baseFont = titleLabel.getFont();
                // Heading font is bold serif, three points larger than the label's default size.
                titleLabel.setFont(new Font("Serif", Font.BOLD, baseFont.getSize() + 3));
                getContentPane().add(titleLabel, BorderLayout.NORTH);
                // Only the label changes; it is still openButton, so actionPerformed handles it
                // the same way.
                openButton.setText("OK");
            }

            getContentPane().add(projectManagerWidget, BorderLayout.CENTER);
            getContentPane().add(buttonPanel, BorderLayout.SOUTH);

            // Application modality makes setVisible(true) below block until the dialog is
            // disposed.
            setModalityType(ModalityType.APPLICATION_MODAL);
            setDefaultCloseOperation(DISPOSE_ON_CLOSE);

            pack();

            // The fixed 1200x500 size replaces the size computed by pack().
            setSize(1200, 500);
            if (multiSelect)
            {
                setTitle("Select one or more projects");
            }
            else
            {
                setTitle("Select project");
            }
            setLocationRelativeTo(null);
            setVisible(true);
            requestFocus();
        }
        catch (Exception ex)
        {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onChange(Object sender, Object data)
    {
    }

    /**
     * Dialog results
     */
    public boolean accepted = false;
    /**
     * Results written on a confirmed open: accepted becomes true, loadSavedTabs copies the
     * checkbox, and either projectName or selectedProjects receives the choice while the other
     * keeps its default.
     */
    public boolean loadSavedTabs = false;
    public String projectName = "";
    public ArrayList<String> selectedProjects = new ArrayList<String>();

    @Override
    public void actionPerformed(ActionEvent ae)
    {
        try
        {
            // If the OK button is clicked
            if (ae.getSource() == openButton)
            {
                // Ensure that user has made a selection
                if (projectManagerWidget.hasSelection() == false)
                {
                    // Without a selection an error box appears and the handler returns, keeping
                    // the dialog open and accepted false.
                    javax.swing.JOptionPane.showMessageDialog(null, "Please select a project", "", JOptionPane.ERROR_MESSAGE);
                    return;
                }

                // Get selected project names
                if (multiSelect)
                {
                    selectedProjects = projectManagerWidget.getSelectedProjectNames();
                }
                else
                {
                    // Save preferences and set project name
                    HashMap settings = AppContext.getInstance().settings;
                    // Single-select also stores the choice under "ProjectName" in the shared
                    // application settings; multi-select does not.
                    String curSelection = projectManagerWidget.getSelectedProjectName();
                    settings.put("ProjectName", curSelection);
                    projectName = curSelection;
                }

                // Set the dialog result
                accepted = true;

                // Set the HSQLDB lock file flag
                ColumnNames.ignoreLockFiles = ignoreLockFilesCheckBox.isSelected();

                // Set the tabs loading flag
                loadSavedTabs = loadTabsCheckBox.isSelected();

                // Close the window
                dispose();
            }

            // If the the cancel button is clicked
            if (ae.getSource() != cancelButton) return;

            // Close the window
            dispose();
        }
        catch (Exception ex)
        {
            // Errors are logged; if one occurs before accepted is set, the caller sees the dialog
            // as not accepted.
            ErrorLogger.log(ex);
        }
    }
}
