/*
 * Swing panel for editing up to three license-server host and port pairs and a node-locked license
 * file path, all kept by a LicenseManager. The constructor loads the stored settings and fills the
 * fields from either the Pecos or the Flex getters, chosen by the manager's currentProduct. OK
 * writes the fields back through the matching setters, saves them, runs checkLicense2 and hides
 * the enclosing window only on success. Cancel hides it with the result set to false. Both buttons
 * find their window with getWindowAncestor, so the panel has to be placed inside a window before
 * they are pressed.
 */
package com.BrasaLin.Application;

import java.awt.Color;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import com.PecosCore.util.ErrorLogger;

public class LicenseInfoDlg extends javax.swing.JPanel
{
    /**
     * Starts false. It becomes true only when OK succeeds with checkLicense2 returning true, and
     * Cancel sets it back to false.
     */
    private Boolean licensed = false;
    /**
     * Assigned from the constructor argument. It stays null only when null was passed in, and
     * saveLicenseSettings throws in that case.
     */
    private LicenseManager licenseWorker = null;

    /**
     * initComponents has to run before the try block, because every setText call below needs the
     * fields it creates. An exception partway through is logged, and the panel is still built with
     * whatever fields were filled by then.
     */
    public LicenseInfoDlg(LicenseManager workerObj) 
    {
            initComponents();

            try {
                    licenseWorker = workerObj;

                    // Loaded before the getters are read so that the fields show the stored
                    // values.
                    licenseWorker.loadSettings();

                    // The product match ignores case, so "pecos" or "PECOS" also select the Pecos
                    // getters. Any other product value selects the Flex getters.
                    if (workerObj.currentProduct.equalsIgnoreCase("Pecos")) {
                            mainHostField.setText(workerObj.getPecosHost());
                            backupHostField.setText(workerObj.getPecosHost2());
                            thirdHostField.setText(workerObj.getPecosHost3());

                            mainPortField.setText(workerObj.getPecosPort());
                            backupPortField.setText(workerObj.getPecosPort2());
                            thirdPortField.setText(workerObj.getPecosPort3());
                    }
                    else {
                            mainHostField.setText(workerObj.getFlexHost());
                            backupHostField.setText(workerObj.getFlexHost2());
                            thirdHostField.setText(workerObj.getFlexHost3());

                            mainPortField.setText(workerObj.getFlexPort());
                            backupPortField.setText(workerObj.getFlexPort2());
                            thirdPortField.setText(workerObj.getFlexPort3());
                    }

                    // hide this from the user
                    mainBrowseButton.setVisible(false);
                    // Disabling as well as hiding keeps the browse handlers wired in
                    // initComponents from running through these buttons.
                    mainBrowseButton.setEnabled(false);
                    backupBrowseButton.setVisible(false);
                    backupBrowseButton.setEnabled(false);
                    thirdBrowseButton.setVisible(false);
                    thirdBrowseButton.setEnabled(false);

                    // The red fail message is shown only when the manager is already unlicensed as
                    // the panel opens; otherwise the message area stays empty.
                    if (!licenseWorker.isLicensed()) {
                            messageArea.setText(licenseWorker.getFailMessage());
                            messageArea.setForeground(Color.red);
                    }
            } catch (Exception e1) {
                    ErrorLogger.log(e1);
            }

    }
    
    /**
     * Returns the panel's own flag, set by OK or Cancel, not a fresh query of the manager.
     */
    public Boolean isLicensed()
    {
        return licensed;
    }
    
    /**
     * Returns true only when the path text is non-empty and names something that exists. An empty
     * field returns false without creating a File, and File.exists is also true for a directory.
     */
    public Boolean hasLicenseFile()
    {
        if (licenseFilePathField.getText().length() > 0) {
            if (new File(licenseFilePathField.getText()).exists())
                return true;
        }
        
        return false;
    }
    
    /**
     * Writes the fields back through the same product-specific setters the constructor read from,
     * then the file path and the static licFileExists flag. saveSettings comes last so the stored
     * settings include all of these values. Any exception, including the null-manager one, goes to
     * the caller.
     */
    private void saveLicenseSettings() throws Exception
    {
        if (licenseWorker == null)
            throw new Exception("License Worker is NULL");

        // Uses the same case-insensitive test as the constructor, so values return to the set they
        // were loaded from.
        if (licenseWorker.currentProduct.equalsIgnoreCase("Pecos")) {
            licenseWorker.setPecosHost(mainHostField.getText());
            licenseWorker.setPecosHost2(backupHostField.getText());
            licenseWorker.setPecosHost3(thirdHostField.getText());

            licenseWorker.setPecosPort(mainPortField.getText());
            licenseWorker.setPecosPort2(backupPortField.getText());
            licenseWorker.setPecosPort3(thirdPortField.getText());
        }
        else {
            licenseWorker.setFlexHost(mainHostField.getText());
            licenseWorker.setFlexHost2(backupHostField.getText());
            licenseWorker.setFlexHost3(thirdHostField.getText());

            licenseWorker.setFlexPort(mainPortField.getText());
            licenseWorker.setFlexPort2(backupPortField.getText());
            licenseWorker.setFlexPort3(thirdPortField.getText());
        }

        licenseWorker.setLicFilePath(licenseFilePathField.getText());
        // licFileExists is static on LicenseManager, so this value is shared beyond this panel's
        // manager.
        LicenseManager.licFileExists = hasLicenseFile();
        licenseWorker.saveSettings();
    }
    
    /**
     * Creates every component, sets label texts, attaches click listeners and then builds the
     * GroupLayout. The buttons respond through MouseAdapter.mouseClicked rather than an
     * ActionListener, so they react only to a mouse press and release on the button and not to
     * keyboard activation.
     */
    private void initComponents() 
    {

        mainPortField = new javax.swing.JTextField();
        mainHostHintLabel = new javax.swing.JLabel();
        mainHostField = new javax.swing.JTextField();
        backupPortField = new javax.swing.JTextField();
        backupHostHintLabel = new javax.swing.JLabel();
        backupHostField = new javax.swing.JTextField();
        thirdHostField = new javax.swing.JTextField();
        thirdPortField = new javax.swing.JTextField();
        thirdHostHintLabel = new javax.swing.JLabel();
        backupPortLabel = new javax.swing.JLabel();
        backupPortHintLabel = new javax.swing.JLabel();
        backupHostLabel = new javax.swing.JLabel();
        mainPortLabel = new javax.swing.JLabel();
        mainPortHintLabel = new javax.swing.JLabel();
        mainHostLabel = new javax.swing.JLabel();
        mainServerHeaderLabel = new javax.swing.JLabel();
        cancelButton = new javax.swing.JButton();
        okButton = new javax.swing.JButton();
        backupServerHeaderLabel = new javax.swing.JLabel();
        thirdServerHeaderLabel = new javax.swing.JLabel();
        thirdPortLabel = new javax.swing.JLabel();
        thirdPortHintLabel = new javax.swing.JLabel();
        thirdHostLabel = new javax.swing.JLabel();
        messageScrollPane = new javax.swing.JScrollPane();
        messageArea = new javax.swing.JTextArea();
        mainBrowseButton = new javax.swing.JButton();
        backupBrowseButton = new javax.swing.JButton();
        thirdBrowseButton = new javax.swing.JButton();
        licenseFilePathField = new javax.swing.JTextField();
        licenseFileLabel = new javax.swing.JLabel();
        licenseFileBrowseButton = new javax.swing.JButton();

        // Gives the panel a 5-pixel empty margin on every side.
        setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 5, 5, 5));

        mainHostHintLabel.setText("@");

        backupHostHintLabel.setText("@");

        thirdHostHintLabel.setText("@");

        backupPortLabel.setText("Port");

        backupPortHintLabel.setText("@");

        backupHostLabel.setText("Host");


        mainPortLabel.setText("Port");

        mainPortHintLabel.setText("@");

        mainHostLabel.setText("Host");

        mainServerHeaderLabel.setText("Main License Server Info:");

        cancelButton.setText("Cancel");
        // Calls onCancelClicked, which clears the licensed flag and hides the window.
        cancelButton.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                onCancelClicked(evt);
            }
        });

        okButton.setText("OK");
        // Calls onOkClicked, which saves, checks the license and decides whether the window
        // closes.
        okButton.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                onOkClicked(evt);
            }
        });

        backupServerHeaderLabel.setText("Backup License Server Info:");

        thirdServerHeaderLabel.setText("Third Server Redundancy Info:");

        thirdPortLabel.setText("Port");

        thirdPortHintLabel.setText("@");

        thirdHostLabel.setText("Host");

        // The message area is read-only and wraps long fail messages at word boundaries. Its
        // preferred size is 5 rows by 20 columns, and it is shown through the scroll pane.
        messageArea.setEditable(false);
        messageArea.setColumns(20);
        messageArea.setLineWrap(true);
        messageArea.setRows(5);
        messageArea.setWrapStyleWord(true);
        // The layout places the scroll pane, not the text area itself.
        messageScrollPane.setViewportView(messageArea);

        mainBrowseButton.setText("Browse...");
        // The browse listeners are attached here even though the constructor later hides and
        // disables all three server browse buttons.
        mainBrowseButton.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                browseMainServer(evt);
            }
        });

        backupBrowseButton.setText("Browse...");
        backupBrowseButton.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                browseBackupServer(evt);
            }
        });

        thirdBrowseButton.setText("Browse...");
        thirdBrowseButton.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                browseThirdServer(evt);
            }
        });

        licenseFileLabel.setText("License File Location (Node locked only)");

        licenseFileBrowseButton.setText("Browse...");
        // The license file browse button is the only browse button the constructor leaves visible.
        licenseFileBrowseButton.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                browseLicenseFile(evt);
            }
        });

        // GroupLayout needs every component placed in both the horizontal and the vertical group;
        // a component added to only one of them makes layout fail.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        // Horizontally, each server row pairs a fixed 141-pixel port field and an "@" label with a
        // host field that stretches. The path field and the message pane span the full width, and
        // OK and Cancel are pushed to the right by a flexible gap.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(licenseFilePathField)
                        .addContainerGap())
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(messageScrollPane)
                        .addContainerGap())
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(backupPortLabel)
                            .addComponent(backupPortField, javax.swing.GroupLayout.PREFERRED_SIZE, 141, javax.swing.GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(backupPortHintLabel)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(backupHostLabel)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(backupBrowseButton)
                                .addGap(0, 318, Short.MAX_VALUE))
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(backupHostHintLabel)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(backupHostField)))
                        .addGap(12, 12, 12))
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING, false)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(mainPortLabel)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(mainPortHintLabel))
                            .addGroup(javax.swing.GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                                .addComponent(mainPortField, javax.swing.GroupLayout.PREFERRED_SIZE, 141, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(mainHostHintLabel)))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(mainHostLabel)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(mainBrowseButton)
                                .addGap(0, 0, Short.MAX_VALUE))
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(mainHostField)
                                .addContainerGap())))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(mainServerHeaderLabel)
                        .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(thirdPortField, javax.swing.GroupLayout.PREFERRED_SIZE, 141, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(thirdHostHintLabel)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(thirdHostField))
                            .addGroup(layout.createSequentialGroup()
                                .addGap(0, 0, Short.MAX_VALUE)
                                .addComponent(okButton)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(cancelButton)))
                        .addContainerGap())
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(licenseFileLabel)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(licenseFileBrowseButton))
                            .addGroup(layout.createSequentialGroup()
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                    .addGroup(layout.createSequentialGroup()
                                        .addComponent(thirdPortLabel)
                                        .addGap(124, 124, 124)
                                        .addComponent(thirdPortHintLabel)
                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                        .addComponent(thirdHostLabel)
                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(thirdBrowseButton))
                                    .addComponent(backupServerHeaderLabel)
                                    .addComponent(thirdServerHeaderLabel))
                                .addGap(0, 0, Short.MAX_VALUE)))
                        .addContainerGap())))
        );
        // Vertically, the order is: the license file label with its button, the path field, then
        // the main, backup and third sections (each a label row above a field row), an 18-pixel
        // gap and the message pane. A flexible gap pushes OK and Cancel to the bottom.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(licenseFileLabel)
                    .addComponent(licenseFileBrowseButton))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(licenseFilePathField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(mainServerHeaderLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(mainPortLabel)
                    .addComponent(mainPortHintLabel)
                    .addComponent(mainHostLabel)
                    .addComponent(mainBrowseButton))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(mainPortField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(mainHostHintLabel)
                    .addComponent(mainHostField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(backupServerHeaderLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(backupPortLabel)
                    .addComponent(backupPortHintLabel)
                    .addComponent(backupHostLabel)
                    .addComponent(backupBrowseButton))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(backupPortField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(backupHostHintLabel)
                    .addComponent(backupHostField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(thirdServerHeaderLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(thirdPortLabel)
                    .addComponent(thirdPortHintLabel)
                    .addComponent(thirdHostLabel)
                    .addComponent(thirdBrowseButton))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(thirdPortField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(thirdHostHintLabel)
                    .addComponent(thirdHostField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addComponent(messageScrollPane, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(cancelButton)
                    .addComponent(okButton))
                .addContainerGap())
        );
    }

    /**
     * Clears licensed before hiding, so isLicensed is false after Cancel even if an earlier OK had
     * set it true. getWindowAncestor returns null when the panel is not in a window, and the
     * resulting exception is logged.
     */
    private void onCancelClicked(java.awt.event.MouseEvent evt) 
    {
        try {
            licensed = false;
            // setVisible(false) hides the window without disposing it, so it can be shown again
            // with the same field contents.
            SwingUtilities.getWindowAncestor(this).setVisible(false);
        } catch (Exception e1) {
            ErrorLogger.log(e1);
        }
    }
    
    /**
     * Saves first, so the settings are stored before checkLicense2 runs. An exception from either
     * step leaves licensed at its previous value and keeps the window open.
     */
    private void onOkClicked(java.awt.event.MouseEvent evt) 
    {
        try {
            saveLicenseSettings();

            // The check's result becomes the value that isLicensed returns from then on.
            licensed = licenseWorker.checkLicense2();

            if (licensed)
                SwingUtilities.getWindowAncestor(this).setVisible(false);
            else {
                // On failure the window stays open, and the manager's fail message is shown in red
                // so the user can edit the fields and try again.
                messageArea.setText(licenseWorker.getFailMessage());
                messageArea.setForeground(Color.red);
            }
        } catch (Exception e1) {
        }
    }

    /**
     * Puts the chosen file's path, URL-decoded as UTF-8, into the main host field and clears the
     * main port. URLDecoder turns "%20" and "+" into spaces. If the chooser is cancelled, both
     * fields keep their text.
     */
    private void browseMainServer(java.awt.event.MouseEvent evt) 
    {
        try {
            JFileChooser fc = new JFileChooser();
            int result = fc.showOpenDialog(this);
            if (result == JFileChooser.APPROVE_OPTION) {
                mainHostField.setText(java.net.URLDecoder.decode(fc.getSelectedFile()
                                .getPath(), "UTF-8"));
                mainPortField.setText("");
            }   
        } catch (Exception e1) {
            ErrorLogger.log(e1);
        }
    }
    
    /**
     * Same as browseMainServer, but for the backup host and port fields.
     */
    private void browseBackupServer(java.awt.event.MouseEvent evt) 
    {
        try {
            JFileChooser fc = new JFileChooser();
            int result = fc.showOpenDialog(this);
            if (result == JFileChooser.APPROVE_OPTION) {
                backupHostField.setText(java.net.URLDecoder.decode(fc
                        .getSelectedFile().getPath(), "UTF-8"));
                backupPortField.setText("");
            }
        } catch (Exception e1) {
            ErrorLogger.log(e1);
        }
    }
    
    /**
     * Same as browseMainServer, but for the third host and port fields.
     */
    private void browseThirdServer(java.awt.event.MouseEvent evt) 
    {
        try {
            JFileChooser fc = new JFileChooser();
            int result = fc.showOpenDialog(this);
            if (result == JFileChooser.APPROVE_OPTION) {
                thirdHostField.setText(java.net.URLDecoder.decode(fc
                        .getSelectedFile().getPath(), "UTF-8"));
                thirdPortField.setText("");
            }
        
        } catch (Exception e1) {
            ErrorLogger.log(e1);
        }
    }
    
    /**
     * Puts the decoded path into the license file field. No port is involved, and if the chooser
     * is cancelled the field is unchanged.
     */
    private void browseLicenseFile(java.awt.event.MouseEvent evt) 
    {
        try {
            JFileChooser fc = new JFileChooser();
            int result = fc.showOpenDialog(this);
            if (result == JFileChooser.APPROVE_OPTION) {
                licenseFilePathField.setText(java.net.URLDecoder.decode(fc
                        .getSelectedFile().getPath(), "UTF-8"));
            }
        
        } catch (Exception e1) {
            ErrorLogger.log(e1);
        }
    }

    /**
     * Every component field below is created in initComponents, which the constructor calls before
     * anything else.
     */
    private javax.swing.JTextField backupHostField;
    private javax.swing.JLabel backupHostHintLabel;
    private javax.swing.JLabel backupHostLabel;
    private javax.swing.JButton backupBrowseButton;
    private javax.swing.JTextField backupPortField;
    private javax.swing.JLabel backupPortHintLabel;
    private javax.swing.JLabel backupPortLabel;
    private javax.swing.JLabel backupServerHeaderLabel;
    private javax.swing.JButton thirdBrowseButton;
    private javax.swing.JButton cancelButton;
    private javax.swing.JButton okButton;
    private javax.swing.JTextField thirdHostField;
    private javax.swing.JLabel thirdHostHintLabel;
    private javax.swing.JLabel thirdHostLabel;
    private javax.swing.JTextField thirdPortField;
    private javax.swing.JLabel thirdPortHintLabel;
    private javax.swing.JLabel thirdPortLabel;
    private javax.swing.JLabel thirdServerHeaderLabel;
    private javax.swing.JButton mainBrowseButton;
    private javax.swing.JTextField mainHostField;
    private javax.swing.JLabel mainHostHintLabel;
    private javax.swing.JLabel mainHostLabel;
    private javax.swing.JTextArea messageArea;
    private javax.swing.JScrollPane messageScrollPane;
    private javax.swing.JTextField mainPortField;
    private javax.swing.JLabel mainPortHintLabel;
    private javax.swing.JLabel mainPortLabel;
    private javax.swing.JLabel mainServerHeaderLabel;
    private javax.swing.JButton licenseFileBrowseButton;
    private javax.swing.JTextField licenseFilePathField;
    private javax.swing.JLabel licenseFileLabel;
}
