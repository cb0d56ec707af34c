/*
 * Builds a modal Swing dialog that sets up a new tomography model of one of three types (layered,
 * 3D eikonal, 3D FWI), started either from a linear gradient or from interactive picks. The
 * constructor lays out a parameter panel on the left and, on the right, a map of live shot and
 * receiver positions. showDialog refreshes the version lists, checks the delay-time branch file
 * for layered models and draws the map. Editing the angle or spacing fields, or dragging on the
 * map, redraws the map; for the 3D types each redraw rebuilds a preview model and updates the node
 * counts and memory estimate. For the 3D types, the create button validates the name, asks for
 * confirmation above 500 MB, builds the final model, passes it to the RefractionProject singleton,
 * sets modelCreated and disposes the dialog.
 */
package com.BrasaLin.Windows.Refraction.Tomography;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Windows.Shared.ComboStringListWrapper;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ColumnNames;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.FileUtils;
import com.PecosCore.util.NumberFormatter;
import com.PecosCore.util.NumberParser;
import com.PecosCore.Windows.Markers.MarkerShape;
import com.BrasaLin.Windows.Java2D.Java2D_SimpleComposite;
import com.BrasaLin.Windows.Java2D.Java2D_Widget;
import com.BrasaLin.Windows.Java2D.UserEventHandler.RubberBandHandler;
import com.BrasaLin.Windows.Java2D.Geometry.PointLayer;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.Windows.Shared.RadioPanel;
import com.BrasaLin.database.Database;
import com.BrasaLin.survey.tomo.TomoModel;
import com.BrasaLin.core.tomo.LookupMapper;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.core.fwi.SeismicModel;
import com.BrasaLin.refraction.RefractorBranch;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

public class TomographyDialog extends JDialog implements  ActionBroadcaster.ChangeListener2, ActionListener, ItemListener
{

    /**
     * Reset to false by showDialog and set true only after a model has been handed to
     * RefractionProject, so a caller can read it once the modal dialog returns to tell create from
     * cancel or close.
     */
    public boolean modelCreated = false;
    public enum TomographyType { Layered, Eikonal3D, FWI3D}
    public enum ModelKind { Linear, InteractivePicks }

    /**
     * Fixed by the constructor together with tomographyType; these two values decide which rows
     * are built and which fields later methods can rely on, for example interpolationPanel exists
     * only for Eikonal3D with InteractivePicks.
     */
    protected ModelKind mode;
    protected TomographyType tomographyType;
    protected Java2D_SimpleComposite plot;

    protected JTextField gridAngleField = new JTextField("0");
    protected JTextField nodeSpacingField = new JTextField("300");
    protected JTextField nameField = new JTextField("aaa");

    protected JTextField depthField = new JTextField("400");
    protected JTextField verticalSpacingField = new JTextField("40");

    protected JTextField horizontalSpacingField = new JTextField("100");
    protected JComboBox velocityModelCombo = new JComboBox<>();
    protected ComboStringListWrapper delayTimeList = new ComboStringListWrapper();
    protected JTextField surfaceVelocityField = new JTextField("3000");
    protected JTextField maxDepthVelocityField = new JTextField("6000");
    protected JCheckBox marineCheckBox = new JCheckBox("Marine survey - keep water velocity fixed");
    protected JTextField waterVelocityField = new JTextField("1500");
    /**
     * Stays null unless the type is Eikonal3D and the mode is InteractivePicks; createModel only
     * reads it in that same case.
     */
    protected RadioPanel interpolationPanel;
    protected ComboStringListWrapper versionList = new ComboStringListWrapper();
    protected JLabel statusLabel = new JLabel("okay");
    protected JLabel messageLabel = new JLabel("");
    protected JLabel inlineCountLabel = new JLabel("", SwingConstants.RIGHT);
    protected JLabel crosslineCountLabel = new JLabel("", SwingConstants.RIGHT);
    protected JLabel depthCountLabel = new JLabel("", SwingConstants.RIGHT);
    protected JLabel memoryLabel = new JLabel("", SwingConstants.RIGHT);

    protected JButton createButton;
    protected JButton cancelButton;
    /**
     * Reports a drag on the map through onChange, which turns its angle in radians into the degree
     * text of gridAngleField.
     */
    protected RubberBandHandler angleHandler = new RubberBandHandler();
    /**
     * Replaced by every computeEikonalMemoryMB call, so it always reflects the field values at the
     * most recent computation; createModel depends on the last call having passed isFinal as true.
     */
    protected TomoModel eikonalModel;
    /**
     * Replaced by every computeFwiMemoryMB call in the same way as eikonalModel.
     */
    protected SeismicModel fwiModel;

    public TomographyDialog(TomographyType tomographyType, ModelKind mode)
    {
        // Any exception while building the layout is logged and the dialog is left partly built
        // rather than failing the caller.
        try
        {
            this.mode = mode;
            this.tomographyType = tomographyType;

            getContentPane().setLayout(new BorderLayout());
            JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);

            //Create plot layout
            LinearLayoutWidget plotLayout = LinearLayoutWidget.create(0, null);
            plot = new Java2D_SimpleComposite(true);
            plot.setAxesVisible(true, true);
            plot.setScrollBarsVisible(true, true);
            plotLayout.addComponent(new JLabel("Left click and drag to define grid angle"),0);
            plotLayout.addComponent(plot,10);
            splitPane.setRightComponent(plotLayout);
            // Registered once here; refreshPlot re-adds the handler to the widget on each redraw
            // because clearElements runs first.
            angleHandler.addListener(this);

            //Create left panel
            LinearLayoutWidget widget = LinearLayoutWidget.create(0, null);

            //Create parameters panel
            int row = 0;
            GridLayoutWidget gridWidget = widget.addGrid(0,"Model parameters",0);
            gridWidget.addRow(row++,new JLabel("Grid angle (degrees)"), gridAngleField);

            // Layered models use one node spacing; the 3D types need separate horizontal and
            // vertical spacing plus a model depth, which feed the node counts.
            if (this.tomographyType == TomographyType.Layered)
            {
                gridWidget.addRow(row++,new JLabel("Node spacing (ft/m)"), nodeSpacingField);
            }
            else //Eikonal3D, FWI3D
            {
                gridWidget.addRow(row++,new JLabel("Horizontal node spacing (ft/m)"), horizontalSpacingField);
                gridWidget.addRow(row++,new JLabel("Vertical node spacing (ft/m)"), verticalSpacingField);
                gridWidget.addRow(row++,new JLabel("Model depth (ft/m)"), depthField);

                // Only Linear 3D models offer a choice of starting velocities; index 0 is the
                // linear gradient and index 1 the current delay-time model, and itemStateChanged
                // and createModel both rely on that index order.
                if (this.mode == ModelKind.Linear)
                {
                    velocityModelCombo.addItem("Use linear velocity gradient");
                    velocityModelCombo.addItem("Use current delay time model");
                    velocityModelCombo.setSelectedIndex(0);
                    velocityModelCombo.addItemListener(this);
                    delayTimeList.setItems(RefractionProject.getInstance().listVersions());

                    gridWidget.addRow(row++, new JLabel("Initial velocity model"), velocityModelCombo);
                    gridWidget.addRow(row++, new JLabel("Velocity at surface"), surfaceVelocityField);
                    gridWidget.addRow(row++, new JLabel("Velocity at max depth"), maxDepthVelocityField);

                    // Sets the initial enabled state to match index 0; itemStateChanged and
                    // refreshVersions repeat the same three rules when the choice can change.
                    surfaceVelocityField.setEnabled(velocityModelCombo.getSelectedIndex() == 0);
                    maxDepthVelocityField.setEnabled(velocityModelCombo.getSelectedIndex() == 0);
                    delayTimeList.setEnabled(velocityModelCombo.getSelectedIndex()==1);
                }
            }

            gridWidget.addRow(row++,new JLabel("Name"), nameField);

            //Marine survey
            if (tomographyType == TomographyType.Eikonal3D || tomographyType == TomographyType.FWI3D)
            {
                JLabel promptLabel = new JLabel("<html><font color=\"red\">1) Both Shot and Receiver tables must have valid WaterDepth column<br>2) The surface elevation will be forced to zero<br> 3) The shot/receiver depths should be in PointDepth columns</font><br> </html>");
                LinearLayoutWidget marineWidget = widget.addVerticalPanel(0, "Marine survey options", 0);
                marineWidget.addComponent(promptLabel, 0);
                marineWidget.addComponent(marineCheckBox, 0);
                marineWidget.addLabeled(new JLabel("Water velocity"), 0, waterVelocityField, 4);


                // The choice between curve depth and curve elevation becomes index 0 or 1 for
                // setInterpolationMethod in createModel.
                if (tomographyType == TomographyType.Eikonal3D && this.mode == ModelKind.InteractivePicks)
                {
                    interpolationPanel = new RadioPanel(LinearLayoutWidget.Orientation.Horizontal,"Velocity interpolation method", "Use curve depth", "Use curve elevation");
                    widget.addComponent(interpolationPanel, 0);
                }
            }

            widget.addSpacing(12);

            //Model size
            if (tomographyType == TomographyType.Eikonal3D || tomographyType == TomographyType.FWI3D)
            {
                GridLayoutWidget modelSizeWidget = widget.addGrid(0, "Model size", 0);
                int r = 0;
                modelSizeWidget.addRow(r++, new JLabel("Inline node count"), inlineCountLabel);
                modelSizeWidget.addRow(r++, new JLabel("Crossline node count"), crosslineCountLabel);
                modelSizeWidget.addRow(r++, new JLabel("Depth node count"), depthCountLabel);
                modelSizeWidget.addRow(r++, new JLabel("Total model memory (MB)"), memoryLabel);
            }

            // The version chosen here decides which Branch.xml loadBranchModel reads, and changing
            // it reruns that check through onChange.
            if (this.tomographyType == TomographyType.Layered)
            {
                LinearLayoutWidget initialWidget = widget.addVerticalPanel(0, "Select delay time version",0);
                initialWidget.addComponent(new JLabel("<html>The initial model, including refractor velocities, <br>will be generated from the delay time branch assignment <br>of the following version:</html>"),0);
                initialWidget.addLabeled(new JLabel("Version:"), 0, versionList, 5);
                initialWidget.addComponent(statusLabel,0);
                versionList.getBroadcaster().addListener(this);
            }

            widget.addSpacing(10);

            // Pressing Enter in any of these fields sends actionPerformed, which redraws the map
            // and, for the 3D types, recomputes the model size.
            gridAngleField.addActionListener(this);
            nodeSpacingField.addActionListener(this);
            horizontalSpacingField.addActionListener(this);
            verticalSpacingField.addActionListener(this);
            depthField.addActionListener(this);

            splitPane.setLeftComponent(widget);
            getContentPane().add(splitPane, BorderLayout.CENTER);

            //Create create / cancel buttons
            LinearLayoutWidget layout = LinearLayoutWidget.createHorizontal(0,null);
            createButton = layout.addButton("Create new model", this,0);
            cancelButton = layout.addButton("Cancel", this,0);
            layout.addComponent(messageLabel,33);
            getContentPane().add(layout, BorderLayout.SOUTH);

            setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            // Closing the window only hides it, while the cancel and create buttons call dispose;
            // in both cases modelCreated keeps its last value.
            setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE );
            setSize(950,750);
            if (this.tomographyType == TomographyType.Layered) setTitle("Create new layer tomography model");
            else if (this.tomographyType == TomographyType.Eikonal3D)  setTitle("Create new 3D tomography model");
            else setTitle("Create new 3D FWI model");
            setLocationRelativeTo(null);
        }
        catch (Exception ex)
        {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void itemStateChanged(ItemEvent event) {
        try
        {
            surfaceVelocityField.setEnabled(velocityModelCombo.getSelectedIndex() == 0);
            maxDepthVelocityField.setEnabled(velocityModelCombo.getSelectedIndex() == 0);
            delayTimeList.setEnabled(velocityModelCombo.getSelectedIndex()==1);
        }
        catch (Exception ex)
        {
            ErrorLogger.log(ex);
        }
    } //item state changed

    /**
     * Called by showDialog each time the dialog opens, so versions added since the last opening
     * appear in both lists.
     */
    protected void refreshVersions()
    {
        try
        {
            // Version lists are refreshed for every type. The velocity choice is refreshed only for
            // Linear 3D models.
            ArrayList<String> versions = RefractionProject.getInstance().listVersions();
            delayTimeList.setItems(RefractionProject.getInstance().listVersions());
            versionList.setItems(versions);
            if(tomographyType == TomographyType.Layered || mode != ModelKind.Linear) return;

            // With no delay-time branches there is nothing to map velocities from, so the choice
            // is forced to the linear gradient at index 0 and locked until branches exist.
            if (RefractionProject.getInstance().getDelayTimeModel().getBranches().getBranchCount() < 1)
            {
                velocityModelCombo.setSelectedIndex(0);
                velocityModelCombo.setEnabled(false);
            }
            else
            {
                velocityModelCombo.setEnabled(true);
            }

            surfaceVelocityField.setEnabled(velocityModelCombo.getSelectedIndex() == 0);
            maxDepthVelocityField.setEnabled(velocityModelCombo.getSelectedIndex() == 0);
            delayTimeList.setEnabled(velocityModelCombo.getSelectedIndex()==1);
        }
        catch (Exception ex)
        {
            ErrorLogger.log(ex);
        }
    }//refresh versions

    public void showDialog()
    {
        try
        {
            modelCreated = false;
            refreshVersions();
            loadBranchModel();

            refreshPlot();
            setVisible(true);
            requestFocus();
        }
        catch (Exception ex)
        {
            ErrorLogger.log(ex);
        }
    } //show dialog

    protected boolean branchReady = false;

    /**
     * Checks the selected delay-time version for a layered model and updates statusLabel and the
     * create button; every failure path returns null with a red message and leaves the button
     * disabled.
     */
    protected RefractorBranch loadBranchModel()
    {
        try
        {
            // The 3D types need no branch file, so an empty branch comes back and the create
            // button state is left alone.
            if (tomographyType != TomographyType.Layered) return new RefractorBranch();
            // Disabled first so that every early return and any exception leaves it disabled; only
            // the success path at the end enables it again.
            createButton.setEnabled(false);
            branchReady = false;
            String name = versionList.getSelectedString();
            // The branch file is looked up at the versions path, then the version name, then
            // DelayTime/Branch.xml; for a version named V1 that is V1/DelayTime/Branch.xml under
            // the versions path.
            String filePath = RefractionProject.getInstance().getVersionsPath() + "/" + name;
            if (!FileUtils.directoryExists(filePath))
            {
                statusLabel.setText("Version path error");
                statusLabel.setForeground(Color.red);
                return null;
            }

            filePath += "/DelayTime/Branch.xml";
            if (!FileUtils.fileExists(filePath))
            {
                statusLabel.setText("Version branch file not found");
                statusLabel.setForeground(Color.red);
                return null;
            }

            RefractorBranch model = new RefractorBranch();
            model.loadXmlFile(filePath);
            int refractorCount = model.getMaxRefractor();

            // A branch file whose highest refractor number is below 1 has no refractors assigned,
            // which is reported separately from a missing file.
            if(refractorCount<1)
            {
                statusLabel.setText("Version branch not assigned");
                statusLabel.setForeground(Color.red);
                return null;
            }

            statusLabel.setText("Number of refractors: "+refractorCount);
            statusLabel.setForeground(Color.blue);
            createButton.setEnabled(true);
            return model;
        }
        catch (Exception ex)
        {
            ErrorLogger.log(ex);
        }
        return null;
    }//load branch model

    /**
     * Builds a map layer of one geometry table's points, drawn as small black plus markers with no
     * labels or outlines.
     */
    protected PointLayer createQuery(String tableName, String xName, String yName)
    {
        try
        {
            PointLayer query = new PointLayer();
            // The key column is the table name plus ID, so the call for Shot with Easting and
            // Northing runs SELECT Easting, Northing, ShotID FROM Shot WHERE KILLED = FALSE and
            // leaves out killed points.
            String outerJoinKey = tableName + "ID";
            String query_sql = String.format("SELECT  %s, %s, %s FROM %s WHERE KILLED = FALSE", xName, yName, outerJoinKey, tableName);
            query.setTable(getDatabase().queryTable(tableName, query_sql, ColumnNames.DEFAULT));
            query.showLabels=false;
            query.color= Color.BLACK;
            query.markerShape= MarkerShape.Plus;
            query.drawGeometry=false;
            query.visible=true;
            query.markerSize=3;
            query.setXFieldName(xName);
            query.setYFieldName(yName);
            return query;
        }
        catch (Exception ex)
        {
            ErrorLogger.log(ex);
            return null;
        }
    } //createQuery

    /**
     * Built once on the first refreshPlot and reused on later redraws, so points added after that
     * first redraw do not show until a new dialog is made.
     */
    protected PointLayer shotQuery = null;
    protected PointLayer receiverQuery = null;

    protected Database getDatabase()
    {
        try
        {
            return RefractionProject.getInstance().getGeometryDatabase();
        }
        catch (Exception ex)
        {
            ErrorLogger.log(ex);
        }
        return null;
    }

    /**
     * Returns true only for a name of two or more characters after sanitizing that is not the
     * reserved name ShotRecStacks and, for the 3D types, does not match an existing folder under
     * the model root; each failure shows an error box.
     */
    protected boolean validateName()
    {
        try
        {
            String name = nameField.getText();
            if(name==null)
            {
                JOptionPane.showMessageDialog(null, "Please enter a name", "Cannot create model", JOptionPane.ERROR_MESSAGE);
                return false;
            }

            // The sanitized text is written back to the field, so anything sanitize removes counts
            // against the two-character minimum and createModel later reads the same cleaned name.
            name = NumberFormatter.sanitize(name, true);
            nameField.setText(name);
            if(name.length()<2)
            {
                JOptionPane.showMessageDialog(null, "The name must have at least two characters", "Cannot create model", JOptionPane.ERROR_MESSAGE);
                return false;
            }

            String filePath = "";
            if (tomographyType == TomographyType.Layered) {}
            if (tomographyType == TomographyType.Eikonal3D)
            {
                filePath = RefractionProject.getInstance().getModelRootPath();
                filePath += "/" + name;
            }

            if (tomographyType == TomographyType.FWI3D)
            {
                filePath = RefractionProject.getInstance().getModelRootPath();
                filePath += "/" + name;
            }


            if(FileUtils.directoryExists(filePath))
            {
                JOptionPane.showMessageDialog(null, "Model with that name already exists", "Cannot create model", JOptionPane.ERROR_MESSAGE);
                return false;
            }

            // Compared without regard to case, so shotrecstacks is rejected as well.
            if(name.equalsIgnoreCase("ShotRecStacks"))
            {
                JOptionPane.showMessageDialog(null, "Invalid name", "Cannot create model", JOptionPane.ERROR_MESSAGE);
                return false;
            }
            return true;
        }
        catch (Exception ex)
        {
            ErrorLogger.log(ex);
        }
        return false;
    }

    /**
     * Runs only from the create button; any early return leaves the dialog open with modelCreated
     * false so the user can change the fields and try again.
     */
    protected void createModel()
    {
        try
        {
            if(!validateName()) return;
            String name = nameField.getText();
            int memoryMB;

            if (tomographyType == TomographyType.FWI3D)
            {
                // The first call builds a preview-sized model only to get the estimate; if the
                // user accepts, the second call with isFinal true replaces fwiModel with the model
                // that is kept.
                memoryMB = computeFwiMemoryMB(false);
                if(memoryMB>500)
                {
                    if(JOptionPane.showConfirmDialog(null, "This model will require "+ Integer.toString(memoryMB)+" MB of memory. \nDo you still want to create the model?", "", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) return;
                }

                computeFwiMemoryMB(true);
                if (mode == ModelKind.Linear)
                {
                    // Surface velocity uses 3000 as fallback with 700 to 6000 as limits; the deep
                    // velocity's fallback and limits scale with it, so a surface value of 3000
                    // gives a fallback of 6000 and limits of 3300 to 24000.
                    double surfaceVel = NumberParser.parseDouble(surfaceVelocityField, 3000.0, 700.0, 6000.0);
                    double maxDepthVel = NumberParser.parseDouble(maxDepthVelocityField, 2 * surfaceVel, 1.1 * surfaceVel, 8 * surfaceVel);
                    fwiModel.setLinearVelocity(surfaceVel,maxDepthVel);
                }
                fwiModel.setName(name);
                // The FWI model is named and handed to the project here without a save call,
                // unlike the eikonal model below.
                RefractionProject.getInstance().setSeismicModel(fwiModel);
                this.modelCreated = true;
                this.dispose();
            }

            // The FWI path ends here after disposing, so only Eikonal3D continues to the eikonal
            // steps below.
            if (tomographyType != TomographyType.Eikonal3D) return;
            memoryMB = computeEikonalMemoryMB(false);
            if(memoryMB>500) if(JOptionPane.showConfirmDialog(null, "This model will require "+ Integer.toString(memoryMB)+" MB of memory. \nDo you still want to create the model?", "", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) return;
            computeEikonalMemoryMB(true);

            if (mode == ModelKind.Linear)
            {
                // Index 0 applies the entered gradient, and index 1 fills the model from the
                // current delay-time model through LookupMapper; updateModel runs after either
                // one.
                if(velocityModelCombo.getSelectedIndex()==0)
                {
                    double surfaceVel = NumberParser.parseDouble(surfaceVelocityField, 3000.0, 700.0, 6000.0);
                    double maxDepthVel = NumberParser.parseDouble(maxDepthVelocityField, 2 * surfaceVel, 1.1 * surfaceVel, 8 * surfaceVel);
                    eikonalModel.setLinearVelocity(surfaceVel,maxDepthVel);
                    eikonalModel.updateModel();
                }
                else if(velocityModelCombo.getSelectedIndex()==1)
                {
                    LookupMapper.applyLookup(eikonalModel);
                    eikonalModel.updateModel();
                }
            }

            if( mode == ModelKind.InteractivePicks)
            {
                // The radio index, 0 for curve depth and 1 for curve elevation, goes straight to
                // the model as its interpolation method.
                int m = interpolationPanel.getSelectedIndex();
                eikonalModel.setInterpolationMethod(m);
                eikonalModel.updateModel();
            }
            // Saved under the validated name before being registered with the project, and the
            // dialog closes only after both steps succeed.
            eikonalModel.save(name);
            RefractionProject.getInstance().setTomoModel(eikonalModel);
            this.modelCreated = true;
            this.dispose();
        }
        catch (Exception ex)
        {
            ErrorLogger.log(ex);
        }
    } //create model

    /**
     * A table qualifies only if it has both a WaterDepth and a PointDepth column; any exception
     * counts as not qualifying.
     */
    protected boolean hasSurveyColumns(DataTable table)
    {
        try
        {
            if(!table.hasColumn("WaterDepth")) return false;
            if(!table.hasColumn("PointDepth")) return false;
            return true;
        }
        catch (Exception ex)
        {
            ErrorLogger.log(ex);
        }
        return false;
    } //hasSurveyColumns

    /**
     * The marine option needs both the shot table and the receiver table to have the columns that
     * hasSurveyColumns checks.
     */
    protected boolean hasMarineColumns()
    {
        try
        {
            RefractionProject project = RefractionProject.getInstance();
            DataTable shotTable = project.getShotTable();
            DataTable geophoneTable = project.getReceiverTable();
            if(hasSurveyColumns(shotTable) && hasSurveyColumns(geophoneTable)) return true;
            return false;
        }
        catch (Exception ex)
        {
            ErrorLogger.log(ex);
        }
        return false;
    } //hasMarineColumns

    /**
     * Builds a new TomoModel from the current fields, shows its node counts and returns an
     * approximate memory size in MB; with isFinal false the model serves as a map preview and size
     * estimate.
     */
    protected int computeEikonalMemoryMB(boolean isFinal)
    {
        try
        {
            // The angle is read in degrees, with 0 as fallback and -360 to 360 as limits, and
            // turned into radians, so 90 becomes about 1.5708.
            double angleRad = Math.PI * NumberParser.parseDouble(gridAngleField, 0.0, -360.0, 360.0) / 180.0;
            double nodeSpacingH = NumberParser.parseDouble(horizontalSpacingField, 50.0, 1.0, 1000.0);
            double nodeSpacingV = NumberParser.parseDouble(verticalSpacingField, 50.0, 1.0, 1000.0);
            // The depth limits follow the vertical spacing: with spacing 40 the fallback is 200
            // and the limits are 120 to 20000, keeping at least three depth intervals.
            double deepestDepth = NumberParser.parseDouble(depthField, 5 * nodeSpacingV, 3 * nodeSpacingV, 500.0 * nodeSpacingV);

            boolean isMarine = marineCheckBox.isSelected();
            double waterVelocity = NumberParser.parseDouble(waterVelocityField, 1500.0, 1400.0, 6000.0);
            // An unusable marine request is quietly turned into a land model, and because this
            // method runs on every redraw the error box shows each time the map is redrawn while
            // the box stays checked.
            if(isMarine)
            {
                if(!hasMarineColumns())
                {
                    isMarine=false;
                    JOptionPane.showMessageDialog(null, "Cannot treat as marine survey, required columns not valid", "", JOptionPane.ERROR_MESSAGE);
                }
            }

            eikonalModel = new TomoModel(angleRad, deepestDepth, nodeSpacingH, nodeSpacingV, isFinal, isMarine, waterVelocity);
            inlineCountLabel.setText(Integer.toString(eikonalModel.getInlineCount()));
            crosslineCountLabel.setText(Integer.toString(eikonalModel.getCrosslineCount()));
            depthCountLabel.setText(Integer.toString(eikonalModel.getDepthCount()));
            // The estimate is about 13.2 bytes per node plus 1 MB; for example 100 by 80 by 50
            // nodes is 400000 nodes, 13.2 times 0.4 is 5.28, which truncates to 5, giving 6 MB.
            int memoryMB = 1 + (int)(13.2 * ((double) eikonalModel.getInlineCount() * eikonalModel.getCrosslineCount() * eikonalModel.getDepthCount()) * 1.0e-6);
            memoryLabel.setText(Integer.toString(memoryMB));

            // Red marks the same 500 MB limit at which createModel asks for confirmation.
            if(memoryMB>500) memoryLabel.setForeground(Color.red);
            else memoryLabel.setForeground(Color.black);

            return memoryMB;
        }
        catch (Exception ex)
        {
            ErrorLogger.log(ex);
        }
        return 0;
    } //computeEikonalMemoryMB

    /**
     * Works like computeEikonalMemoryMB but builds a SeismicModel and uses tighter limits:
     * horizontal spacing at least 5 and depth at most 100 times the vertical spacing, so spacing
     * 40 caps depth at 4000.
     */
    protected int computeFwiMemoryMB(boolean isFinal)
    {
        try
        {
            double angleRad = Math.PI * NumberParser.parseDouble(gridAngleField, 0.0, -360.0, 360.0) / 180.0;
            double nodeSpacingH = NumberParser.parseDouble(horizontalSpacingField, 50.0, 5.0, 1000.0);
            double nodeSpacingV = NumberParser.parseDouble(verticalSpacingField, 50.0, 1.0, 1000.0);
            double deepestDepth = NumberParser.parseDouble(depthField, 5 * nodeSpacingV, 3 * nodeSpacingV, 100.0 * nodeSpacingV);

            boolean isMarine = marineCheckBox.isSelected();
            double waterVelocity = NumberParser.parseDouble(waterVelocityField, 1500.0, 1400.0, 6000.0);
            if(isMarine)
            {
                if(!hasMarineColumns())
                {
                    isMarine=false;
                    JOptionPane.showMessageDialog(null, "Cannot treat as marine survey, required columns not valid", "", JOptionPane.ERROR_MESSAGE);
                }
            }

            fwiModel = new SeismicModel(angleRad, deepestDepth, nodeSpacingH, nodeSpacingV, isFinal, isMarine, waterVelocity);
            inlineCountLabel.setText(Integer.toString(fwiModel.getInlineCount()));
            crosslineCountLabel.setText(Integer.toString(fwiModel.getCrosslineCount()));
            depthCountLabel.setText(Integer.toString(fwiModel.getDepthCount()));
            // Uses the same 13.2 bytes per node estimate as the eikonal model, so the two types
            // show the same MB figure for the same grid size.
            int memoryMB = 1 + (int)(13.2 * ((double) fwiModel.getInlineCount() * fwiModel.getCrosslineCount() * fwiModel.getDepthCount()) * 1.0e-6);
            memoryLabel.setText(Integer.toString(memoryMB));

            if(memoryMB>500) memoryLabel.setForeground(Color.red);
            else memoryLabel.setForeground(Color.black);

            return memoryMB;
        }
        catch (Exception ex)
        {
            ErrorLogger.log(ex);
        }
        return 0;
    } //computeFwiMemoryMB

    /**
     * Redraws the map from scratch; for the 3D types it first rebuilds the preview model so the
     * outline, counts and memory label match the current fields.
     */
    protected void refreshPlot()
    {
        try
        {
            Java2D_Widget widget = plot.getWidget();
            widget.clearElements();

            if(shotQuery==null)
            {
                shotQuery = createQuery("Shot", "Easting", "Northing");
                receiverQuery = createQuery("Receiver", "Easting", "Northing");
            }

            // Layered models draw no grid outline here, only the shot and receiver points.
            if (tomographyType == TomographyType.Layered) {}

            if (tomographyType == TomographyType.FWI3D)
            {
                computeFwiMemoryMB(false);
                widget.addElement(fwiModel.getOutline(), -9999);
            }

            if (tomographyType == TomographyType.Eikonal3D)
            {
                computeEikonalMemoryMB(false);
                widget.addElement(eikonalModel.getOutline(), -9999);
            }

            // The points are added after the outline at the same level value, and the view is
            // reset each time so it fits the current contents.
            widget.addElement(shotQuery, -9999);
            widget.addElement(receiverQuery, -9999);
            widget.getTransform().setLayerType(ViewTransform.LayerType.Basemap);
            widget.resetView();
            widget.repaint();
            widget.refresh();

            // The drag handler is reset to inactive and attached again because clearElements
            // removed it along with the drawn elements.
            angleHandler.active=false;
            widget.addEventHandler(angleHandler);
        }
        catch (Exception ex)
        {
            ErrorLogger.log(ex);
        }
    } //refresh plot

    @Override
    public void onChange(Object source, Object actionObject)
    {
        try
        {
            if (source == versionList)
            {
                loadBranchModel();
                return;
            }

            if(source==angleHandler)
            {
                // Converts the dragged angle from radians to degrees, so a drag at pi/4 writes
                // 45.0, which the next redraw reads back from the field.
                double degrees = 180 * angleHandler.angle / Math.PI;
                gridAngleField.setText(Double.toString(degrees));
                refreshPlot();
            }
        }
        catch (Exception ex)
        {
            ErrorLogger.log(ex);
        }
    } // model event

    @Override
    public void actionPerformed(ActionEvent event)
    {
        try
        {
            if(event.getSource()==gridAngleField)
            {
                refreshPlot();
                return;
            }

            if(event.getSource()==nodeSpacingField)
            {
                refreshPlot();
                return;
            }

            if(event.getSource()==depthField)
            {
                refreshPlot();
                return;
            }

            if(event.getSource()==verticalSpacingField)
            {
                refreshPlot();
                return;
            }

            if(event.getSource()==horizontalSpacingField)
            {
                refreshPlot();
                return;
            }

            if(event.getSource()==cancelButton)
            {
                // Cancel disposes without changing modelCreated, which showDialog set to false.
                this.dispose();
                return;
            }

            if(event.getSource()==createButton)
            {
                createModel();
                return;
            }
        }
        catch (Exception ex)
        {
            ErrorLogger.log(ex);
        }
    } // action performed

    /**
     * Returns the field text as it stands, which is the sanitized name once validateName has run
     * and whatever the user typed before that.
     */
    public String getModelName()
    {
        try
        {
            return nameField.getText();
        }
        catch (Exception ex)
        {
            ErrorLogger.log(ex);
        }
        return null;
    }

} // tomography dialog
