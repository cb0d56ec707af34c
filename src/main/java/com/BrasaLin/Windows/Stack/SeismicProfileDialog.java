/*
 * Collects binning and offset limits for a line drawn between a start and end point, then builds
 * profile lines by reading the project's traces in batches of 5000 and handing each batch to the
 * profiles. The constructor fills the fields from saved project settings, builds the form and
 * shows it application-modal, so it returns only after the dialog closes. Pressing create runs
 * createSingle for one profile, or createStack for an odd number of parallel profiles. The created
 * profile, or the middle one of a stack, is left in result for the caller. Both paths turn
 * sequence mode off while they work and restore it afterwards.
 */
package com.BrasaLin.Windows.Stack;

import com.PecosCore.Data.ParamFile;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.NumberParser;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.util.FileUtils;
import com.BrasaLin.gathers.ProfileLine;
import com.BrasaLin.grid3.ProfileSet;
import com.BrasaLin.survey.RefractionProject;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

/**
 * This class is the dialog for creating a new seismic profile from a set of traces.
 */
public class SeismicProfileDialog extends JDialog implements ActionListener {
    /**
     * These defaults are replaced in the constructor by the saved project settings, which use the
     * same values as fallbacks.
     */
    protected JTextField binSpacingField = new JTextField("50");
    protected JTextField binSizeField = new JTextField("50");
    protected JProgressBar progressBar = new JProgressBar();
    protected JButton createButton = new JButton("Create new seismic profile");
    protected JButton cancelButton;
    protected JTextField minOffsetField = new JTextField("0");
    protected JTextField maxOffsetField = new JTextField("50000");
    /**
     * Only added to the form for a single profile in a 3D project; otherwise it stays unselected,
     * so createSingle passes false to clampToLine.
     */
    protected JCheckBox snapCheckBox = new JCheckBox("Snap all traces to the profile line");
    /**
     * Start and end of the drawn line; in stack mode every parallel profile is this segment
     * shifted sideways.
     */
    protected double startX;
    protected double startY;
    protected double endX;
    protected double endY;
    /**
     * Chooses createStack over createSingle when the create button is pressed.
     */
    protected boolean stackMode;
    /**
     * Sideways distance between neighbouring stacked profiles, used only by createStack.
     */
    protected double lineSpacing = 0.0;
    /**
     * Requested number of stacked profiles; createStack overwrites it with an odd value of at
     * least 3.
     */
    protected int fold;
    /**
     * Stays null if the dialog is cancelled, closed, or creation fails or stops early.
     */
    public ProfileLine result = null;


    public SeismicProfileDialog(double startX, double startY, double endX, double endY, boolean stackMode, double lineSpacing, int fold) {
        try {
            this.stackMode = stackMode;
            this.lineSpacing = lineSpacing;
            this.fold = fold;

            this.startX = startX;
            this.startY = startY;
            this.endX = endX;
            this.endY = endY;
            getContentPane().setLayout(new BorderLayout());
            LinearLayoutWidget mainPanel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 3, null);
            GridLayoutWidget editPanel = mainPanel.addGrid(3, 0);

            // Keys here must match the ones createSingle writes back, so the last values used
            // reappear next time.
            ParamFile params = RefractionProject.getInstance().getProjectSettings();
            binSpacingField.setText(params.getString("PL_BinSpacing", "50"));
            binSizeField.setText(params.getString("PL_BinSize", "50"));
            minOffsetField.setText(params.getString("PL_MinOff", "0"));
            maxOffsetField.setText(params.getString("PL_MaxOff", "50000"));


            editPanel.addRow(0, new JLabel("Bin center spacing (ft/m)"), binSpacingField);
            editPanel.addRow(1, new JLabel("Bin size (ft/m)"), binSizeField);
            editPanel.addRow(2, new JLabel("Minimum offset"), minOffsetField);
            editPanel.addRow(3, new JLabel("Maximum offset"), maxOffsetField);
            if (!stackMode && RefractionProject.getInstance().is3D()) {
                mainPanel.addComponent(snapCheckBox, 0);
            }

            createButton.addActionListener(this);
            mainPanel.addComponent(createButton, 0);
            mainPanel.addComponent(progressBar, 0);


            LinearLayoutWidget buttonPanel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Horizontal, 3, null);
            buttonPanel.addSpacing(10);
            cancelButton = buttonPanel.addButton("Cancel", this, 0);
            buttonPanel.addSpacing(10);
            getContentPane().add(mainPanel, "Center");
            getContentPane().add(buttonPanel, "South");

            // Application-modal, so setVisible below blocks the caller until dispose is called,
            // after which the caller can read result.
            setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            pack();
            setTitle("Create a new profile");
            setLocationRelativeTo(null);
            setVisible(true);
            requestFocus();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Builds one profile along the drawn line, saves the entered text to project settings, streams
     * every trace through it, saves it and reloads the profile set.
     */
    protected void createSingle() {
        boolean sequenceOn = false;//save the sequence mode so we can restore it at the end
        boolean updating = false;
        try {
            ProfileSet pfset = RefractionProject.getInstance().getProfileSet();
            sequenceOn = RefractionProject.getInstance().isSequenceMode();
            RefractionProject.getInstance().setSequenceMode(false);

            String profileName = pfset.nextProfileName();
            // On a rejected name the dialog stays open, so the user can cancel or try again.
            if (!pfset.validateName(profileName)) {
                RefractionProject.getInstance().setSequenceMode(sequenceOn); //restore the sequence mode
                return;
            }

            //create the needed objects
            //see how long the profile will be in order to bound the parameters
            double deltaX = endX - startX;
            double deltaY = endY - startY;
            // Adding 1.0 keeps the length above zero even when start and end coincide, so the
            // spacing bounds below are never both zero.
            double mag = Math.sqrt(deltaX * deltaX + deltaY * deltaY + 1.0);
            // Spacing bounds scale with line length: for deltaX 3000 and deltaY 4000, mag is about
            // 5000, so the bounds are 12.5 and 125.
            double binSpacing = NumberParser.parseDouble(binSpacingField, 100.0, mag / 400.0, mag / 40.0);
            double binSize = NumberParser.parseDouble(binSizeField, 100.0, 10.0, 1000.0);
            double minOff = NumberParser.parseDouble(minOffsetField, 0.0, 0.0, 1000000.0);
            // The lower bound of minOff + 1 keeps the maximum offset above the minimum.
            double maxOff = NumberParser.parseDouble(maxOffsetField, 50000.0, minOff + 1.0, minOff + 1000000.0);

            RefractionProject project = RefractionProject.getInstance();
            ParamFile params = project.getProjectSettings();
            // The raw text, not the bounded numbers, is stored, so an out-of-range entry is saved
            // as typed.
            params.setString("PL_BinSpacing", binSpacingField.getText());
            params.setString("PL_BinSize", binSizeField.getText());
            params.setString("PL_MinOff", minOffsetField.getText());
            params.setString("PL_MaxOff", maxOffsetField.getText());
            project.saveProjectSettings();

            long traceTotal = project.getPickStore().getTraceCount();
            // Progress is counted in units of ten traces, matching setValue in the loop below.
            progressBar.setMaximum((int) (traceTotal / 10L));
            DataSet set = new DataSet();

            String path = FileUtils.combine(pfset.getFolder(), profileName);
            ProfileLine profile = new ProfileLine(path, startX, startY, endX, endY, binSpacing, binSize);

            profile.minOffset = minOff;
            profile.maxOffset = maxOff;
            profile.projectOnLine = RefractionProject.getInstance().is2D();
            profile.clampToLine = snapCheckBox.isSelected();

            int progressHeight = progressBar.getSize().height;
            int progressWidth = progressBar.getSize().width;
            long posStart = 0L;

            // The updating flag records that endUpdate is still owed, so the cleanup block can
            // call it if an exception skips the normal call.
            RefractionProject.getInstance().beginUpdate();
            updating = true;

            while (posStart < traceTotal) {
                progressBar.setValue((int) (posStart / 10L));
                // The work runs inside the button's action handler on the Swing event thread, so
                // the bar must be painted directly or it would not redraw until the loop ends.
                progressBar.paintImmediately(0, 0, progressWidth, progressHeight);
                // Each batch reuses the same DataSet; the loop advances 5000 traces per pass until
                // posStart reaches the trace count.
                project.readTraces(set, posStart, 5000, true);
                profile.assignTraces(set);

                posStart += 5000L;
                // Prints once every 20 batches, that is every 100,000 traces: posStart 100000
                // gives 100000 / 5000 = 20, and 20 % 20 == 0.
                if (((int) (posStart / 5000L)) % 20 == 0) {
                    System.out.println("Percent = " + Double.toString(100.0 * (double) posStart / (double) traceTotal));
                }
            }

            profile.saveProfile();
            pfset.reload();
            RefractionProject.getInstance().endUpdate();
            updating = false;


            // Set only after the profile is saved and the set reloaded, so a failure earlier
            // leaves result null.
            result = profile; //this is accessed by the caller so it knows what profile was created
            this.dispose();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
        // Runs whether or not the work succeeded, so sequence mode is restored and the dialog
        // closed even after an exception.
        try {
            RefractionProject.getInstance().setSequenceMode(sequenceOn); //restore the sequence mode
            this.dispose();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
        try {
            if (updating) {
                RefractionProject.getInstance().endUpdate();
            }
            this.dispose();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }


    /**
     * Builds fold parallel profiles, all fed from a single pass over the traces, without saving
     * settings or calling beginUpdate.
     */
    protected void createStack() {
        boolean sequenceOn = false;//save the sequence mode so we can restore it at the end
        try {
            ProfileSet pfset = RefractionProject.getInstance().getProfileSet();
            sequenceOn = RefractionProject.getInstance().isSequenceMode();
            RefractionProject.getInstance().setSequenceMode(false);

            int baseProfileIdx = pfset.nextProfileNumber();

            //start by forcing the dialog to create an odd number of stacked lines
            fold = Math.max(fold, 3);
            // Examples: fold 1 becomes 3, fold 4 becomes 5, fold 5 is kept; an odd count gives a
            // middle line that lies on the drawn segment.
            if (fold % 2 == 0) {
                fold = fold + 1;
            }

            //construct a list of stack profiles
            int fold2 = fold / 2;
            // fold2 lines on each side plus the centre line make up fold lines.
            double deltaX = endX - startX;
            double deltaY = endY - startY;

            double mag = Math.sqrt(deltaX * deltaX + deltaY * deltaY + 1.0);

            //now see how long the profile will be in order to bound the parameters
            double binSpacing = NumberParser.parseDouble(binSpacingField, 100.0, mag / 400.0, mag / 40.0);
            double binSize = NumberParser.parseDouble(binSizeField, 100.0, 10.0, 1000.0);
            double minOff = NumberParser.parseDouble(minOffsetField, 0.0, 0.0, 1000000.0);
            double maxOff = NumberParser.parseDouble(maxOffsetField, 50000.0, minOff + 1.0, minOff + 1000000.0);

            // Adding a quarter turn to the line's direction gives its perpendicular: for a line
            // along +X, spacingX is about 0 and spacingY equals lineSpacing.
            double normalAnglePerp = Math.atan2(deltaY, deltaX) + Math.PI / 2.0;
            double spacingX = lineSpacing * Math.cos(normalAnglePerp);
            double spacingY = lineSpacing * Math.sin(normalAnglePerp);


            ArrayList<ProfileLine> profiles = new ArrayList<>();
            for (int pfIdx = -fold2; pfIdx <= fold2; pfIdx++) {
                // Names run consecutively from the next free number: with fold 5 and base 7, pfIdx
                // -2 to 2 gives Profile7 to Profile11.
                String profileName = "Profile" + Integer.toString(baseProfileIdx + pfIdx + fold2);
                String path = pfset.getFolder() + "/" + profileName;

                // A rejected name stops the whole stack; lines built so far in this loop are
                // dropped unsaved.
                if (!pfset.validateName(profileName)) {
                    RefractionProject.getInstance().setSequenceMode(sequenceOn); //restore the sequence mode
                    this.dispose();
                    return;
                }

                // Each endpoint shifts by pfIdx times the perpendicular step, so pfIdx 0 is the
                // drawn line itself.
                double startX1 = startX + (double) pfIdx * spacingX;
                double startY1 = startY + (double) pfIdx * spacingY;
                double endX1 = endX + (double) pfIdx * spacingX;
                double endY1 = endY + (double) pfIdx * spacingY;
                ProfileLine pf1 = new ProfileLine(path, startX1, startY1, endX1, endY1, binSpacing, binSize);
                pf1.minOffset = minOff;
                pf1.maxOffset = maxOff;
                pf1.projectOnLine = RefractionProject.getInstance().is2D();
                pf1.clampToLine = false;

                profiles.add(pf1);
            }


            RefractionProject project = RefractionProject.getInstance();
            long traceTotal = project.getPickStore().getTraceCount();
            // Progress here is counted in units of a hundred traces, matching setValue below.
            progressBar.setMaximum((int) (traceTotal / 100L));
            DataSet set = new DataSet();

            int progressHeight = progressBar.getSize().height;
            int progressWidth = progressBar.getSize().width;
            long posStart = 0L;

            while (posStart < traceTotal) {
                progressBar.setValue((int) (posStart / 100L));
                progressBar.paintImmediately(0, 0, progressWidth, progressHeight);
                project.readTraces(set, posStart, 5000, true);
                // Every profile receives every batch, so the traces are read once however many
                // lines the stack has.
                for (ProfileLine pf1 : profiles) {
                    pf1.assignTraces(set);
                }

                posStart += 5000L;
                if (((int) (posStart / 5000L)) % 20 == 0) {
                    System.out.println("Percent = " + Double.toString(100.0 * (double) posStart / (double) traceTotal));
                }
            }

            //done - save
            for (ProfileLine pf1 : profiles) {
                pf1.saveProfile();
            }
            pfset.reload();

            // Index fold2 is pfIdx 0, the profile on the drawn line.
            result = profiles.get(fold2); //this is accessed by the caller so it knows what profile was created
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
        try {
            RefractionProject.getInstance().setSequenceMode(sequenceOn); //restore the sequence mode
            this.dispose();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }


    @Override
    public void actionPerformed(ActionEvent ev) {
        try {
            // Dispatches on the event source; cancel just closes the dialog, leaving result null.
            if (ev.getSource() == createButton) {
                if (!stackMode) {
                    createSingle();
                } else {
                    createStack();
                }
            } else if (ev.getSource() == cancelButton) {
                this.dispose();
            } else {
                return;
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }


}
