/*
 * Lists the project's versions, taken from the subdirectory names under its versions path, shows
 * the current version, and lets the user open another version or create a new one. Opening passes
 * the selected name to the project's openVersion and closes. Creating saves the current tables,
 * builds a geometry.db in a new subdirectory with copies of the shot and receiver tables, and
 * copies the DelayTime file across. It then opens the new version and records the change in the
 * delay-time model's history. versionNames and the list rows share one order, which the open
 * handler relies on to map a selected index to a name.
 */
package com.BrasaLin.Windows.Refraction.Database;

import com.PecosCore.Data.MessageLog;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget.Orientation;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.ActionBroadcaster.ChangeListener2;
import com.PecosCore.util.FileUtils;
import com.PecosCore.util.LayoutHelper;
import com.BrasaLin.database.Database;
import com.BrasaLin.database.DatabaseHelper;
import com.BrasaLin.survey.RefractionProject;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

/**
 * Modal dialog whose three buttons all report to actionPerformed; its ChangeListener2 role is left
 * empty.
 */
public class VersionManagerDialog extends JDialog implements ChangeListener2, ActionListener
    {

    // Form components
    protected RefractionProject session;
    protected JButton cancelButton = new JButton("Cancel");
    protected JList versionList = new JList();
    protected JLabel currentVersionLabel = new JLabel();
    protected JButton createButton;
    protected JButton openButton;
    /**
     * Filled by refreshVersionList and null before that; the list rows are built from it in the
     * same order, so a selected index indexes it directly.
     */
    protected ArrayList<String> versionNames;

    public VersionManagerDialog() {
        try {
            // Get project access
            this.session = RefractionProject.getInstance();

            // Create dialog
            this.getContentPane().setLayout(new BorderLayout());
            LinearLayoutWidget mainPanel = new LinearLayoutWidget(Orientation.Vertical, 3, null);

            // Info text
            JLabel label = new JLabel("<HTML>Each version shares the same trace table. </HTML>");
            mainPanel.addComponent(label, 0);

            // Current selected version
            this.session = RefractionProject.getInstance();
            // The label is set once here and this dialog never refreshes it.
            this.currentVersionLabel.setText("Current version: " + session.getCurrentVersionName());
            this.currentVersionLabel.setForeground(Color.BLUE);
            LayoutHelper.setFontStyle(this.currentVersionLabel, 1);
            this.currentVersionLabel.setBorder(BorderFactory.createRaisedBevelBorder());
            mainPanel.addComponent(this.currentVersionLabel, 0);

            // Version list
            mainPanel.addComponent(new JScrollPane(this.versionList), 10);

            // Buttons
            this.createButton = mainPanel.addButton("Create a new version", this, 0);
            this.openButton = mainPanel.addButton("Open selected version", this, 0);

            // Refresh version list
            this.refreshVersionList();

            // Buttons panel
            LinearLayoutWidget small = new LinearLayoutWidget(Orientation.Horizontal, 3, null);
            small.addSpacing(10);
            small.addComponent(this.cancelButton, 0);
            small.addSpacing(10);

            // Add panels.
            this.cancelButton.addActionListener(this);
            this.getContentPane().add(mainPanel, BorderLayout.CENTER);
            this.getContentPane().add(small, BorderLayout.SOUTH);

            // Show form
            this.setModalityType(ModalityType.APPLICATION_MODAL);
            this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
            this.pack();
            this.setTitle("Version manager");
            this.setLocationRelativeTo(null);
            this.setVisible(true);
            this.requestFocus();
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Fills the list with the available versions
     */
    protected void refreshVersionList() {
        try {

            // Populate list using subdirectory names under the project's versions directory
            this.versionNames = FileUtils.listDirectories(this.session.getVersionsPath(), false);

            // Fill versions list
            this.versionList.setListData(this.versionNames.toArray());
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Change notifications are not used by this dialog
     *
     * @param sender
     * @param data_package
     */
    @Override

    public void onChange(Object sender, Object data_package) {

    }

    protected void createVersion() {
        try {

            // Query user
            JOptionPane.showMessageDialog(null, "The new version will initially be \n a carbon-copy of the current version", "", JOptionPane.INFORMATION_MESSAGE);
            String result = JOptionPane.showInputDialog(null, "Name of the new version (no spaces or special characters)", "New Version Name", JOptionPane.PLAIN_MESSAGE);
            // Cancel yields null and an empty entry is rejected too; otherwise the text is used as
            // typed, both as a directory name and as the version name.
            if (result == null)
                return;
            if (result.length() < 1)
                return;

            // Make directory
            String newDirectory = FileUtils.getSubdirectory(this.session.getVersionsPath(), result);
            // A null from getSubdirectory is the only failure checked before any data is written.
            if (newDirectory == null) {
                JOptionPane.showMessageDialog(null, "Failed to create new directory for version", "Failed", JOptionPane.ERROR_MESSAGE);
                return;
            }

            // Remember the current version and save its tables
            String oldDirectory = this.session.getVersionDirectory();
            // The old directory and name are read before openVersion is called, for the DelayTime
            // copy and the log line.
            String oldVersionName = this.session.getCurrentVersionName();
            // The current tables are saved before anything is copied to the new location.
            this.session.saveTables();

            // Copy the current tables to a geometry database in the new location
            String path = newDirectory + "/geometry.db";
            boolean includeIndex = false;
            // Opens a database at the new path with includeIndex passed as false.
            Database db = DatabaseHelper.open(this.session.getDatabaseSettings(), includeIndex, path);
            db.createTable(this.session.getShotTable());
            // Each table is first created in the new database and then its rows appended, with 0
            // as the second argument.
            db.appendTable(this.session.getShotTable(), 0);
            db.createTable(this.session.getReceiverTable());
            db.appendTable(this.session.getReceiverTable(), 0);
            // Drops the only local reference to the new database and requests a garbage collection
            // before the version switch.
            db = null;
            System.gc();

            // Copy delay time to new directory
            FileUtils.copyFile(oldDirectory, newDirectory, "DelayTime");

            // Open the new version...
            this.session.openVersion(result);

            // Log action
            MessageLog log = RefractionProject.getInstance().getDelayTimeModel().getHistory();
            log.addHeading("************ NEW VERSION CREATED ***************");
            log.addLine("Original version name: " + oldVersionName);
            log.addLine("New version name: " + result);
            log.commit();

            // All done
            this.dispose();

        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Handles button clicks
     *
     * @param actionEvent
     */
    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        try {

            // Open selected version
            if (actionEvent.getSource() == this.openButton) {
                int index = this.versionList.getSelectedIndex();
                // With no selection the index is -1, and nothing happens.
                if (index < 0)
                    return;
                String path = this.versionNames.get(index);
                // Choosing the current version, in any letter case, does nothing and leaves the
                // dialog open.
                if (path.equalsIgnoreCase(this.session.getCurrentVersionName()))
                    return;

                // Make current
                this.session.openVersion(path);
                this.dispose();
                return;
            }

            // Create
            if (actionEvent.getSource() == this.createButton) {
                // createVersion disposes the dialog itself on success, and leaves it open if the
                // user cancels the name prompt.
                this.createVersion();
                return;
            }

            // Abort changes...
            if (actionEvent.getSource() == this.cancelButton) {
                this.dispose();
                return;
            }
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }
}
