/*
 * Panel that draws every non-killed shot in the project to a PNG, using the settings of the
 * picking display's other widgets, and saves the images under a named version folder. The owner
 * must assign the public widget fields before it calls addListeners or refreshStatus. addListeners
 * hooks the grouping controller and the pick plane combo so that any change to either re-runs
 * refreshStatus. refreshStatus enables the button only in the shot plane with grouping off. The
 * button runs saveSnapshots, which loops over the shot table on the calling thread, loading,
 * processing and drawing each shot in turn.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.processing.EnsembleSource;
import com.PecosCore.util.ActionBroadcaster.ChangeListener2;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.FileUtils;
import com.PecosCore.util.LayoutHelper;
import com.PecosCore.util.NumberParser;
import com.PecosCore.Windows.Survey.Modes.AssignmentMode;
import com.BrasaLin.Windows.Java2D.Ensemble.EnsemblePlot;
import com.BrasaLin.Windows.Java2D.Ensemble.HeaderType;
import com.BrasaLin.Windows.Java2D.Ensemble.Java2D_EnsembleDisplayOptionsWidget;
import com.BrasaLin.Windows.Java2D.ElementEntry;
import com.BrasaLin.Windows.Java2D.Geometry.TracePlot;
import com.BrasaLin.Windows.Java2D.HorizontalAxisRenderer;
import com.BrasaLin.Windows.Java2D.Java2D_AxisLocker;
import com.BrasaLin.Windows.Java2D.VerticalAxisRenderer;
import com.BrasaLin.survey.RefractionProject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;

public class SnapshotWidget extends LinearLayoutWidget implements ChangeListener2, ActionListener  {

    protected JLabel statusLabel;
    protected JButton snapshotButton;
    protected JTextField nameField;
    protected JTextField widthField;
    protected JTextField heightField;
    protected JProgressBar progressBar;

    /**
     * The live display's axis lockers; their lock state and limits are copied to the snapshot plot
     * once per run, before the shot loop.
     */
    public Java2D_AxisLocker xAxisLocker;
    public Java2D_AxisLocker yAxisLocker;
    /**
     * Turns each loaded shot into the ensemble that gets drawn.
     */
    public EnsembleSource dataSource;
    public TraceBackgroundWidget traceBackground;
    public Java2D_EnsembleDisplayOptionsWidget ensembleOptions;
    public PickDisplayWidget pickDisplay;
    public EnsembleVisibleTraceSelectionWidget visibleTraceSelection;
    public EnsembleGroupControllerWidget groupController;
    public EnsembleAxisSelectionWidget axisSelection;
    public PickPlaneCombo pickPlaneCombo;


    public SnapshotWidget() {
        //Initialize the widget.
        super(Orientation.Vertical, 0, null);

        //Initialize to be blank.
        statusLabel = new JLabel(" ");
        // Default version name and plot size in pixels; the plot size excludes the 60 by 40 pixel
        // axis label strips added in saveSnapshots.
        nameField = new JTextField("Version1");
        widthField = new JTextField("600");
        heightField = new JTextField("400");
        progressBar = new JProgressBar();

        try {
            addSpacing(12);
            addComponent(new JLabel("<HTML>A snapshot of each shot is saved on disk. These snapshots may be viewed very rapidly in the \"Snapshot QC\" window.  \"Grouping\" must be off. Must be in shot plane.</HTML>"), 0);
            addSpacing(12);
            GridLayoutWidget gridLayout = addGrid(0, 0);
            gridLayout.addRow(0, new JLabel("Name"), nameField);
            gridLayout.addRow(1, new JLabel("Pixel width"), widthField);
            gridLayout.addRow(2, new JLabel("Pixel height"), heightField);
            addSpacing(12);
            addComponent(statusLabel, 0);

            addSpacing(12);
            snapshotButton = addButton("Create snapshots", this, 0);
            addComponent(progressBar, 0);
            addSpacing(10);

            //Set size requests.
            LayoutHelper.applyLayout(this, -2, null, true);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }


    /**
     * Clears the status and disables the button first, so each failed check returns with the
     * button off. The shot-plane check comes first, so only the first failing reason is shown.
     */
    public void refreshStatus()  {
        try {

            statusLabel.setText(" ");
            snapshotButton.setEnabled(false);

            if(pickPlaneCombo.getSelectedPlane() !=AssignmentMode.Shot) {
                statusLabel.setForeground(Color.red);
                statusLabel.setText("Currently only works for shots");
                return;
            }
            if(!groupController.isGroupingOff()) {
                statusLabel.setForeground(Color.red);
                statusLabel.setText("Grouping must be turned off");
                return;
            }


            statusLabel.setForeground(Color.blue);
            statusLabel.setText("Okay to start...");
            snapshotButton.setEnabled(true);

        } catch(Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Must be called after groupController and pickPlaneCombo are assigned; otherwise the
     * exception is logged and no listener is added.
     */
    public void addListeners() {
        try {
            groupController.getChangeNotifier().addListener(this);
            pickPlaneCombo.getNotifier().addListener(this);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Notifications from both sources are handled the same way: sender and args are ignored and
     * the status is recomputed.
     */
    public void onChange(Object sender, Object args) {
        try {
            refreshStatus();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }



    public void saveSnapshots() {
        //Save all of the snapshots using the most recent display settings.
        //Loop over all shots in the project and apply the current display settings.
        //Save a file for each one.

        try {

            String versionName = nameField.getText();

            RefractionProject proj = RefractionProject.getInstance();
            // Images go to the project path under SnapshotVersions/<name>; reusing a name writes
            // into the same folder.
            String outputBaseFolder = FileUtils.combine(proj.getProjectPath(),
                "SnapshotVersions");

            //Create a folder for the version.
            FileUtils.createDirectory(FileUtils.combine(outputBaseFolder, versionName));
            String versionFolder = FileUtils.combine(outputBaseFolder, versionName);


            //Only the shot plane is supported for now.
            DataTable table = proj.getShotTable();
            int shotID_index = table.getColumnIndex("ShotID");
            int killedIndex = table.getColumnIndex("Killed");

            int numShots = table.getRowCount();
            progressBar.setMaximum(numShots);
            progressBar.setValue(0);
            // paintImmediately makes the bar redraw while this loop holds the Swing event thread,
            // which it does when started from the button.
            progressBar.paintImmediately(0, 0, 400, 24);
            // NumberParser reads each size from its field, with 500, 300 and 2000 passed as
            // further arguments. The final image adds 60 pixels on the left and 40 on top, so 600
            // by 400 gives a 660 by 440 PNG.
            int width = NumberParser.parseInt(widthField, 500, 300, 2000);
            int height = NumberParser.parseInt(heightField, 500, 300, 2000);

            int labelWidth = 60;
            int labelHeight = 40;

            //Create axis renderer objects
            HorizontalAxisRenderer horizontalRenderer = new HorizontalAxisRenderer();
            VerticalAxisRenderer verticalRenderer = new VerticalAxisRenderer();

            //Create the final image (to be saved).
            BufferedImage outFinalImage = new BufferedImage(width + labelWidth, height + labelHeight,
                    BufferedImage.TYPE_INT_ARGB);

            //Set up the main plot.
            EnsemblePlot ensemblePlot = new EnsemblePlot(width, height);
            // Axis limits are applied once; between shots only the data set given to the plot
            // changes.
            ensemblePlot.axis.lockXAxis(xAxisLocker.isLocked(), xAxisLocker.getMin(), xAxisLocker.getMax());
            ensemblePlot.axis.lockYAxis(yAxisLocker.isLocked(), yAxisLocker.getMin(), yAxisLocker.getMax());

            TracePlot plot = new TracePlot();
            // With even spacing, applyAxis is run on each shot later in the loop. Otherwise the
            // header table and column selected here stay in effect for every shot.
            if(axisSelection.isEvenSpacing()) {
                plot.setSpacing(HeaderType.UniformSpacing);
            } else {
                plot.setHeader(axisSelection.getAxisHeaderTable(), axisSelection.getAxisHeaderColumn());
                plot.setSpacing(HeaderType.TraceHeader);
            }
            ElementEntry entry = new ElementEntry();
            entry.layer = plot;
            entry.index = -9999;
            ensemblePlot.widget.getShapes().add(entry);

            //Apply the display options.
            ensembleOptions.applyOptions(plot);



            // ds holds the shot as read from disk and is reset at the top of each pass. displayDs
            // gets a copy whose selection is reset before dataSource processes it.
            DataSet ds = new DataSet(); //Used to read shot/trace from disk
            DataSet displayDs = new DataSet();  //Used as input to createPickEnsemble.

            for(int i=0; i<numShots; i++) {
                progressBar.setValue(i);
                progressBar.paintImmediately(0, 0, 400, 24);

                ds.reset(false);

                int shotID = table.getInt(i, shotID_index);

                boolean killed = table.getBoolean(i, killedIndex);
                // A killed shot writes no image, but the progress bar has already advanced for it.
                if(killed) continue;

                proj.loadShot(ds, shotID, true);
                com.PecosCore.ensemble.EnsembleUtil.update(ds);
                ds.copyTo(displayDs);
                displayDs.getSelection().reset();

                DataSet pickEnsemble = dataSource.process(displayDs);

                // The header-driven widgets get this shot's header layout before picks, visible
                // traces, background and axis are applied to the ensemble.
                axisSelection.setHeaders(pickEnsemble.getHeaderLayout());
                visibleTraceSelection.setEnsembleData(pickEnsemble.getHeaderLayout());

                pickDisplay.drawTo(pickEnsemble);


                visibleTraceSelection.applyVisibleTraces(pickEnsemble);
                traceBackground.applyToTraces(pickEnsemble);
                if(axisSelection.isEvenSpacing()) axisSelection.applyAxis(pickEnsemble);

                plot.setDataSet(pickEnsemble);

                // The axis limits passed to the renderers are read after refresh, so they match
                // the plot just drawn.
                ensemblePlot.refresh();

                BufferedImage outImage_plot = ensemblePlot.widget.renderImage();
                BufferedImage outImage_horiz = horizontalRenderer.render(width, labelHeight,
                        ensemblePlot.axis.getXMin(), ensemblePlot.axis.getXMax());
                BufferedImage outImage_vert = verticalRenderer.render(labelWidth, height,
                        ensemblePlot.axis.getYMin(), ensemblePlot.axis.getYMax());


                //Compose the axes and the plot into the final image.
                Graphics2D g2d = outFinalImage.createGraphics();
                // The horizontal axis strip sits at the top, right of the 60-pixel margin; the
                // vertical strip sits on the left, below the 40-pixel margin; the plot fills the
                // lower right.
                g2d.drawImage(outImage_horiz, labelWidth, 0, null);
                g2d.drawImage(outImage_vert, 0, labelHeight, null);
                g2d.drawImage(outImage_plot, labelWidth, labelHeight, null);

                int[][] horizTicks = null;
                // The file is named from the shot's ShotID, not its table row, for example
                // Shot_1017.png.
                String outName = String.format("%s/Shot_%d.png", versionFolder, shotID);
                ImageIO.write(outFinalImage, "png", new File(outName));
            }

            // The bar returns to zero after the last shot; an exception part way through is logged
            // and leaves the bar at its last value.
            progressBar.setValue(0);
            progressBar.paintImmediately(0, 0, 400, 24);
            System.gc();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }


    }





    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            if(e.getSource() != snapshotButton) return;

            saveSnapshots();

        }   catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

}
