/*
 * Computes an elevation static correction for every receiver and shot row of the current
 * refraction project and stores it as a new column named STATICS_ followed by the user's name. The
 * constructor restores the last settings from an XML options file, builds the form and shows it as
 * an application-modal dialog, so it does not return until the dialog closes. Typing in the name
 * field re-runs validateName, which enables or disables the create button. Pressing that button
 * runs computeStatics. It saves the settings, then fills both tables through applyStatics while
 * summing into the shared sumCorrection and sampleCount fields. It optionally subtracts their
 * mean, saves the columns to the geometry database and logs the run.
 */
package com.BrasaLin.Windows.Refraction;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.Data.MessageLog;
import com.PecosCore.Data.ParamFile;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.NumberFormatter;
import com.PecosCore.util.NumberParser;
import com.BrasaLin.Windows.Shared.RadioPanel;
import com.BrasaLin.database.Database;
import com.BrasaLin.survey.RefractionProject;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class ElevationStaticsDialog extends JDialog
        implements ActionBroadcaster.ChangeListener2, ActionListener,
        DocumentListener {
    /**
     * Project singleton captured once in the constructor; computeStatics reads the receiver and
     * shot tables from it.
     */
    protected RefractionProject session;
    protected JButton closeButton = new JButton("Close");
    protected JButton createButton = new JButton("Create statics field");
    protected JTextField nameField = new JTextField("ElStat");
    protected JLabel messageLabel = new JLabel(" ");
    protected JTextField datumField = new JTextField("6000");
    protected JTextField replacementVelocityField = new JTextField("5000");
    protected JCheckBox zeroMeanCheckBox = new JCheckBox("Force statics to be zero-mean");
    /**
     * Options file under the project's GUI options folder, loaded in the constructor and rewritten
     * by every computeStatics call.
     */
    protected String filePath;
    protected ParamFile xmlStore = new ParamFile();
    protected RadioPanel radioPanel;

    public ElevationStaticsDialog() {
        try {
            session = RefractionProject.getInstance();
            filePath = session.getGuiOptionsPath() + "/ElevStatics.xml";
            xmlStore.load(filePath);

            getContentPane().setLayout(new BorderLayout());

            LinearLayoutWidget mainWidget =
                    new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 3, null);
            GridLayoutWidget layoutWidget = mainWidget.addGrid(3, 0);
            int row = 0;
            layoutWidget.addRow(row++, new JLabel("Statics name"), nameField);
            layoutWidget.addRow(row++, new JLabel("Database column name"), messageLabel);
            layoutWidget.addRow(row++, new JLabel("Final datum"), datumField);
            layoutWidget.addRow(row++, new JLabel("Replacement velocity"), replacementVelocityField);
            layoutWidget.addRow(row++, new JLabel(" "), zeroMeanCheckBox);

            // The stored values replace the initial texts of the fields; with no stored entry the
            // name becomes ElevStatics and both numbers become 1000.0.
            nameField.setText(xmlStore.getString("Name", "ElevStatics"));
            datumField.setText(Double.toString(xmlStore.getDouble("Datum", 1000.0)));
            replacementVelocityField.setText(Double.toString(xmlStore.getDouble("RepVel", 1000.0)));
            // The checkbox starts cleared on every opening of the dialog.
            zeroMeanCheckBox.setSelected(false);
            // The listener is attached after the fields are filled, so these setText calls trigger
            // no validation; validateName is run once explicitly before the dialog is shown.
            nameField.getDocument().addDocumentListener(this);

            radioPanel = new RadioPanel(LinearLayoutWidget.Orientation.Horizontal,
                    "Dynamite/OBC options",
                    "Use uphole time", "Use depth", "Ignore depth/uphole");
            // Index 1 is Use depth; applyStatics treats index 0 as uphole and 1 as depth, and
            // index 2 uses neither.
            radioPanel.setSelectedIndex(1);
            mainWidget.addComponent(radioPanel, 0);

            // buttons
            LinearLayoutWidget buttonWidget =
                    new LinearLayoutWidget(LinearLayoutWidget.Orientation.Horizontal, 3, null);
            buttonWidget.addSpacing(10);
            buttonWidget.addComponent(createButton, 0);
            buttonWidget.addComponent(closeButton, 0);
            buttonWidget.addSpacing(10);
            createButton.addActionListener(this);
            closeButton.addActionListener(this);

            // final layout
            getContentPane().add(mainWidget, BorderLayout.CENTER);
            getContentPane().add(buttonWidget, BorderLayout.SOUTH);
            setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            pack();
            // Widens the packed size by 200 pixels and keeps the packed height.
            setSize(getSize().width + 200, getSize().height);
            setTitle("Compute elevation statics");
            setLocationRelativeTo(null);
            validateName();

            // The dialog is application-modal, so this call blocks until dispose runs from
            // actionPerformed or the window is closed; the lines after it run only then.
            setVisible(true);
            requestFocus();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Keeps createButton enabled only while the name passes all three checks, and shows either the
     * first failed rule in red or the resulting column name in blue.
     */
    protected void validateName() {
        try {
            // Disabling first means every early return below leaves the button off.
            createButton.setEnabled(false);
            String shortName = nameField.getText();

            // clear message
            messageLabel.setText("");

            // check missing name
            if (shortName.length() < 3) {
                // Example: "ab" has two characters and stops here.
                messageLabel.setForeground(Color.red);
                messageLabel.setText("Name must have at least 3 characters");
                return;
            }

            // alfanumeric names only
            if (!NumberFormatter.isValidName(shortName, true, false)) {
                messageLabel.setForeground(Color.red);
                messageLabel.setText("Spaces and special characters not allowed");
                return;
            }

            // check numbers in the beggining
            if (NumberFormatter.startsWithDigit(shortName)) {
                messageLabel.setForeground(Color.red);
                messageLabel.setText("Name cannot start with a number");
                return;
            }

            // Example: the initial name ElStat yields STATICS_ElStat, the same prefix
            // computeStatics uses for the column name.
            String fullName = "STATICS_" + shortName;
            createButton.setEnabled(true);
            messageLabel.setForeground(Color.blue);
            messageLabel.setText(fullName);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * All three document callbacks re-run validateName, so the message and button follow every
     * insertion, removal or change.
     */
    public void insertUpdate(DocumentEvent event) {
        try {
            validateName();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    public void removeUpdate(DocumentEvent event) {
        try {
            validateName();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    public void changedUpdate(DocumentEvent event) {
        try {
            validateName();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Returns null if the project lookup throws; computeStatics then fails on saveColumn, and its
     * catch makes it return false.
     */
    protected Database getGeometryDatabase() {
        try {
            return RefractionProject.getInstance().getGeometryDatabase();
        } catch (Exception e) {
            ErrorLogger.log(e);
            return null;
        }
    }

    @Override
    public void onChange(Object e, Object obj) {

    }

    /**
     * Writes one correction per row of table into column staticName and adds each value to
     * sumCorrection and sampleCount, so calls for several tables build one common mean. Returns
     * false only when an exception is caught.
     */
    protected boolean applyStatics(String staticName, double datum,
                                   double replacementVelocity, DataTable table) {
        try {
            // Uphole times are added only when the first radio option is chosen and the table has
            // an UpholeTime column. Depth is used only for the second option with a PointDepth
            // column, so the two flags never both hold.
            boolean hasUphole =
                    radioPanel.getSelectedIndex() == 0 &&
                            table.hasColumn("UpholeTime");
            boolean hasDepth =
                    radioPanel.getSelectedIndex() == 1 &&
                            table.hasColumn("PointDepth");

            int colElevation = table.getColumnIndex("Elevation");
            // Both applyStatics calls and applyMeanCorrection call addColumn with the same name
            // and work on the returned index.
            int colStatics = table.addColumn(staticName, DataType.Double);
            // -9999 is a placeholder index; it is read only when hasUphole or hasDepth is true,
            // which requires the column to exist.
            int colUphole = -9999;
            if (table.hasColumn("UpholeTime"))
                colUphole = table.getColumnIndex("UpholeTime");

            int colDepth = -9999;
            if (table.hasColumn("PointDepth"))
                colDepth = table.getColumnIndex("PointDepth");

            // get right debth for each point
            double staticCorrection;
            double elevation;
            double depth;
            for (int i = 0; i < table.getRowCount(); i++) {
                elevation = table.getDouble(i, colElevation);

                // check if has depth
                if (hasDepth) {
                    depth = table.getDouble(i, colDepth);
                    // Zero or negative depths leave the elevation unchanged; a positive depth
                    // lowers it, e.g. elevation 5500 with depth 20 becomes 5480.
                    if (depth > 0.0)
                        elevation -= depth;
                }

                // Vertical time from the reference elevation to the datum, scaled by 1000
                // (milliseconds when distances are metres and velocity is metres per second).
                // Example: datum 6000, elevation 5500 and velocity 5000 give 1000 * 500 / 5000 =
                // 100; an elevation above the datum gives a negative value.
                staticCorrection = 1000.0 * (datum - elevation) / replacementVelocity;

                // has uphole?
                if (hasUphole)
                    staticCorrection += table.getDouble(i, colUphole);

                table.setDouble(i, colStatics, staticCorrection);

                // Count and sum run across every row of every table processed since computeStatics
                // last reset them.
                sampleCount += 1.0;
                sumCorrection += staticCorrection;
            }

            return true;
        } catch (Exception e) {
            ErrorLogger.log(e);
            return false;
        }
    }

    /**
     * Subtracts meanCorrection, computed beforehand by computeStatics, from every value of the
     * column; once both tables are processed, receivers and shots together average zero.
     */
    protected boolean applyMeanCorrection(String staticName, DataTable table) {
        try {
            int colStatics = table.addColumn(staticName, DataType.Double);

            for (int i = 0; i < table.getRowCount(); i++) {
                table.setDouble(i, colStatics,
                        table.getDouble(i, colStatics) - meanCorrection);
            }

            return true;
        } catch (Exception e) {
            ErrorLogger.log(e);
            return false;
        }
    }

    protected double sumCorrection = 0.0;
    /**
     * Starts at 1.0e-40 instead of zero so the mean division never divides by zero: with no rows
     * the mean is 0 / 1.0e-40 = 0, and with real rows the offset is negligible.
     */
    protected double sampleCount = 1.0e-40;
    protected double meanCorrection = 0.0;

    /**
     * Runs the whole computation for the create button and returns true when no exception was
     * caught; actionPerformed closes the dialog only then.
     */
    protected boolean computeStatics() {
        try {
            String staticName = "STATICS_" + nameField.getText();
            // Parses the datum with fallback 5000 and range -20000 to 20000, and the velocity with
            // fallback 3000 and range 10 to 20000.
            double datum = NumberParser.parseDouble(datumField, 5000.0, -20000.0, 20000.0);
            double replacementVelocity = NumberParser.parseDouble(replacementVelocityField, 3000.0, 10.0, 20000.0);

            // update xml
            xmlStore.setString("Name", nameField.getText());
            // These settings and the file save come before any table is touched, so they persist
            // even if a later step fails.
            xmlStore.setDouble("Datum", datum);
            xmlStore.setDouble("RepVel", replacementVelocity);
            xmlStore.setBoolean("Zero", zeroMeanCheckBox.isSelected());
            xmlStore.save(filePath);

            // apply statics
            sumCorrection = 0.0;
            // Both accumulators are reset here, so the mean covers exactly the receiver and shot
            // rows of this run; receivers are processed first.
            sampleCount = 1.0e-40;
            applyStatics(staticName, datum, replacementVelocity,
                    session.getReceiverTable());
            applyStatics(staticName, datum, replacementVelocity,
                    session.getShotTable());
            // Example: a receiver sum of 300 over 3 rows plus a shot sum of 100 over 1 row gives
            // 400 / 4 = 100. The mean is computed even with the checkbox off but applied only when
            // it is on.
            meanCorrection = sumCorrection / sampleCount;

            if (zeroMeanCheckBox.isSelected()) {
                applyMeanCorrection(staticName,
                        session.getReceiverTable());
                applyMeanCorrection(staticName,
                        session.getShotTable());
            }

            // Only the staticName column of each table is written to the geometry database, after
            // any mean correction.
            getGeometryDatabase().saveColumn(session.getReceiverTable(), staticName);
            getGeometryDatabase().saveColumn(session.getShotTable(), staticName);

            // log message
            MessageLog logger = RefractionProject.getInstance().getDelayTimeModel().getHistory();
            logger.begin("Compute elevation statics");
            // The name is logged in upper case, e.g. STATICS_ELSTAT for ElStat, while the table
            // column keeps the typed case.
            logger.addLine("Output column name: " + staticName.toUpperCase());
            logger.addLine(String.format("Final datum = %f", (float) datum));
            logger.addLine(String.format("Replacement velocity = %f", (float) replacementVelocity));
            if (zeroMeanCheckBox.isSelected())
                logger.addLine("STATICS FORCED TO BE ZERO MEAN");
            logger.end();

            return true;
        } catch (Exception e) {
            ErrorLogger.log(e);
            return false;
        }
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        try {
            // A failed computation leaves the dialog open so the inputs can be changed and the
            // computation retried.
            if (event.getSource() == createButton) {
                if (!computeStatics())
                    return;
                dispose();
                return;
            }

            if (event.getSource() == closeButton) {
                dispose();
                return;
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
}
