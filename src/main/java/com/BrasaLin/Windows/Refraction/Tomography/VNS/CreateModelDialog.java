/*
 * A modal Swing dialog that collects grid and velocity settings for a new 3D tomography model,
 * previews the model outline over the shot and receiver positions, and then builds and saves the
 * model. Each edit goes through refreshPreview, which calls updateModelSize to replace the model
 * field with a freshly built TomoModel, updates the node counts and memory estimate, and redraws
 * the outline and the two point layers. Edits include pressing Enter in a numeric field, switching
 * the spacing tab or dragging in the preview. createModel validates the name, rebuilds the model
 * with saving enabled, applies the mode's velocity or pick setup, finalizes it, saves it and hands
 * it to the project. Callers use showDialog and then read created and getModelName.
 */
package com.BrasaLin.Windows.Refraction.Tomography.VNS;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Windows.Shared.ComboStringListWrapper;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.Windows.Markers.MarkerShape;
import com.PecosCore.util.ColumnNames;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.FileUtils;
import com.PecosCore.util.NumberFormatter;
import com.PecosCore.util.NumberParser;
import com.BrasaLin.Windows.Java2D.Java2D_SimpleComposite;
import com.BrasaLin.Windows.Java2D.Java2D_Widget;
import com.BrasaLin.Windows.Java2D.Geometry.PointLayer;
import com.BrasaLin.Windows.Java2D.UserEventHandler.RubberBandHandler;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.database.Database;
import com.BrasaLin.survey.tomo.vns.ModelGrid;
import com.BrasaLin.survey.tomo.TomoModel;
import com.BrasaLin.survey.RefractionProject;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The dialog listens to its own widgets: text fields, buttons, spacing tabs, velocity combo and
 * the rubber-band handler. Each callback below therefore dispatches on the event source or simply
 * refreshes.
 */
public class CreateModelDialog extends JDialog  implements ActionBroadcaster.ChangeListener2, ActionListener, ItemListener, ChangeListener {
	
	/**
	 * Set once in the constructor. Linear mode adds the velocity controls and applies them on
	 * create; InteractivePicks initializes picks instead.
	 */
	protected ModelMode mode;
	public enum ModelMode{ Linear, InteractivePicks }
	/**
	 * Cleared by showDialog and set only after the model has been saved. A cancel or a window
	 * close leaves it false.
	 */
	public boolean created = false;

	protected Java2D_SimpleComposite preview;
	protected JTextField gridAngleField = new JTextField("0");
	protected JTextField initialSpacingField = new JTextField("300");
	protected JTextField nameField = new JTextField("aaa");
	
	/**
	 * Inputs on the Linear tab. The constructor replaces these defaults with values for the
	 * project's units.
	 */
	protected JTextField modelDepthField = new JTextField("400");
	protected JTextField surfaceSpacingField = new JTextField("30");
	protected JTextField maxDepthSpacingField = new JTextField("100");
	
	/**
	 * Inputs on the Sections tab. updateModelSize reads them only while that tab is selected.
	 */
	protected JTextField firstThicknessField = new JTextField("200");
	protected JTextField firstSpacingField = new JTextField("40");
	protected JTextField secondThicknessField = new JTextField("400");
	protected JTextField secondSpacingField = new JTextField("80");
	protected JTextField thirdThicknessField = new JTextField("600");
	protected JTextField thirdSpacingField = new JTextField("100");

	/**
	 * The selected index picks the vertical spacing scheme in updateModelSize: 0 means linear
	 * increase with depth, 1 means three constant sections.
	 */
	protected JTabbedPane tabs = new JTabbedPane();
	
	protected JTextField horizontalSpacingField = new JTextField("100");
	protected ComboStringListWrapper stringList = new ComboStringListWrapper();
	protected JTextField surfaceVelocityField = new JTextField("3000");
	protected JTextField maxDepthVelocityField = new JTextField("6000");
	
	/**
	 * On its first run, updateModelSize overwrites the maximum and minimum elevation texts with
	 * values from the model.
	 */
	protected JTextField maxElevationVelocityField = new JTextField("3000");
	protected JTextField minElevationVelocityField = new JTextField("6000");
	protected JTextField maxElevationField = new JTextField("1000");
	protected JTextField minElevationField = new JTextField("-3000");
	/**
	 * Index 0 means velocity by depth and index 1 means velocity by elevation. It is filled only
	 * in Linear mode.
	 */
	protected JComboBox<String> velocityModeCombo = new JComboBox<>();	
	
	/**
	 * If either the shot or the receiver table lacks the marine columns, updateModelSize ignores
	 * this box and shows an error.
	 */
	protected JCheckBox marineCheck = new JCheckBox("Marine survey - keep water velocity fixed");
	protected JTextField waterVelocityField = new JTextField("1500");
	
	
	
	protected ComboStringListWrapper sourceList = new ComboStringListWrapper();
	protected JLabel statusLabel = new JLabel("okay");
	protected JLabel messageLabel = new JLabel("");
	
	/**
	 * These labels are filled by each updateModelSize call.
	 */
	protected JLabel inlineCountLabel = new JLabel("", SwingConstants.RIGHT);
	protected JLabel crosslineCountLabel = new JLabel("", SwingConstants.RIGHT);
	protected JLabel depthCountLabel = new JLabel("", SwingConstants.RIGHT);
	protected JLabel memoryLabel = new JLabel("", SwingConstants.RIGHT);
	
	
	protected JButton createButton;
	protected JButton cancelButton;

	/**
	 * Reports drags to onChange as an angle in radians. This dialog is registered as its listener
	 * in the constructor.
	 */
	protected RubberBandHandler mouseHandler = new RubberBandHandler();
	/**
	 * Replaced on every updateModelSize call. The instance left here by createModel is the one
	 * that gets saved.
	 */
	protected TomoModel model;
	
	/**
	 * Lays out parameters on the left, the preview on the right and the buttons along the bottom.
	 * Any exception during layout is logged, not thrown.
	 */
	public CreateModelDialog(ModelMode mode){
		try{
			RefractionProject project = RefractionProject.getInstance();
			this.mode = mode;
			getContentPane().setLayout(new BorderLayout());
			
			JSplitPane panel1 = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
				
			// right panel, inset map
			LinearLayoutWidget panel2 = LinearLayoutWidget.create(0, null);		
			preview = new Java2D_SimpleComposite(true);
			preview.getWidget().setZoomPan(true, true);
			preview.setScrollBarsVisible(true, true);
			panel2.addComponent(new JLabel("Left click and drag to define grid angle"), 0);
			panel2.addComponent(preview, 10);
			panel1.setRightComponent(panel2);
			
			// left panel, parameters
			mouseHandler.addListener(this);
			LinearLayoutWidget panel3 = LinearLayoutWidget.create(0, null);		
			int row = 0;
			GridLayoutWidget gridLayout = panel3.addGrid(5, "Model parameters", 0);
			gridLayout.addRow(row++, new JLabel("Grid angle (degrees)"), gridAngleField);
			gridLayout.addRow(row++, new JLabel("Horizontal node spacing (ft/m)"), horizontalSpacingField);
			gridLayout.addRow(row++, new JLabel("Name"), nameField);
			// Defaults depend on project units: horizontal spacing is 100 in feet and 30 in
			// metres. The linear tab and the velocity defaults below are split the same way.
			if (project.usesFeet()) horizontalSpacingField.setText("100");
			else horizontalSpacingField.setText("30");
			
			
			// add tabs for linear vs vertical sections
			LinearLayoutWidget panel4 = panel3.addVerticalPanel(0, "Vertical node spacing options", 0);
			panel4.addComponent(tabs, 0);

			LinearLayoutWidget panel_tab_linear = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 0, null);
				panel_tab_linear.addComponent(new JLabel("Linear increase with depth"), 0);
				GridLayoutWidget gridTabLinear = panel_tab_linear.addGrid(5, null, 0);		
					int row_linear = 0;
					gridTabLinear.addRow(row_linear++, new JLabel("Vertical node spacing at surface (ft/m)"), surfaceSpacingField);
					gridTabLinear.addRow(row_linear++, new JLabel("Vertical node spacing at max depth(ft/m)"), maxDepthSpacingField);
					gridTabLinear.addRow(row_linear++, new JLabel("Model depth (ft/m)"), modelDepthField);
				panel_tab_linear.addSpacing(10);
			tabs.addTab("Linear", panel_tab_linear);
			if (project.usesFeet()){
				surfaceSpacingField.setText("50");
				maxDepthSpacingField.setText("150");
				modelDepthField.setText("3000");				
			}
			else{
				surfaceSpacingField.setText("15");
				maxDepthSpacingField.setText("50");
				modelDepthField.setText("1000");
			}
			
			LinearLayoutWidget panel_tab_sections = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 0, null);
			panel_tab_sections.addComponent(new JLabel("Node spacing constant within sections"), 0);
			GridLayoutWidget gridTabSections = panel_tab_sections.addGrid(0, null, 0);		
				int row_sections = 0;
				gridTabSections.addRow(row_sections++, new JLabel("First section node spacing (ft/m)"), firstSpacingField);
				gridTabSections.addRow(row_sections++, new JLabel("First section thickness (ft/m)"), firstThicknessField);
				gridTabSections.addRow(row_sections++, new JLabel("Second section node spacing (ft/m)"), secondSpacingField);
				gridTabSections.addRow(row_sections++, new JLabel("Second section thickness (ft/m)"), secondThicknessField);
				gridTabSections.addRow(row_sections++, new JLabel("Third section node spacing (ft/m)"), thirdSpacingField);
				gridTabSections.addRow(row_sections++, new JLabel("Third section thickness (ft/m)"), thirdThicknessField);
			tabs.addTab("Sections", panel_tab_sections);
			// Switching tabs rebuilds the preview, so the counts and memory reflect the newly
			// selected spacing scheme.
			tabs.addChangeListener(this);
			// Pressing Enter in a section field refreshes the preview through actionPerformed,
			// like the other numeric fields.
			firstSpacingField.addActionListener(this);
			firstThicknessField.addActionListener(this);
			secondSpacingField.addActionListener(this);
			secondThicknessField.addActionListener(this);
			thirdSpacingField.addActionListener(this);
			thirdThicknessField.addActionListener(this);
			
			
			// The velocity section exists only in Linear mode. In InteractivePicks mode the combo
			// stays empty, and createModel never reads it.
			if (this.mode==ModelMode.Linear){
				GridLayoutWidget velocityLayout = panel3.addGrid(0, "Initial velocity field", 0);
				row = 0;
				velocityModeCombo.addItem("Velocity is a function of depth");
				velocityModeCombo.addItem("Velocity is a function of elevation");
				velocityModeCombo.addItemListener(this);
				velocityLayout.addRow(row++, new JLabel(" "), velocityModeCombo);
				velocityLayout.addRow(row++, new JLabel("Velocity at surface"), surfaceVelocityField);
				velocityLayout.addRow(row++, new JLabel("Velocity at max depth"), maxDepthVelocityField);
				velocityLayout.addRow(row++, new JLabel("Maximum elevation"), maxElevationField);
				velocityLayout.addRow(row++, new JLabel("Minimum elevation"), minElevationField);				
				velocityLayout.addRow(row++, new JLabel("Velocity at maximum elevation"), maxElevationVelocityField);
				velocityLayout.addRow(row++, new JLabel("Velocity at minimum elevation"), minElevationVelocityField);				
				
				// Enables only the inputs of the selected velocity mode. Index 0 starts selected,
				// so the four elevation inputs start disabled; itemStateChanged repeats this
				// toggle on each change.
				surfaceVelocityField.setEnabled(velocityModeCombo.getSelectedIndex()==0);
				maxDepthVelocityField.setEnabled(velocityModeCombo.getSelectedIndex()==0);
				if (project.usesFeet()){
					surfaceVelocityField.setText("3000");
					maxDepthVelocityField.setText("18000");				
				}				
				else {
					surfaceVelocityField.setText("1000");
					maxDepthVelocityField.setText("6000");
				}
				maxElevationField.setEnabled(velocityModeCombo.getSelectedIndex()==1);
				minElevationField.setEnabled(velocityModeCombo.getSelectedIndex()==1);
				maxElevationVelocityField.setEnabled(velocityModeCombo.getSelectedIndex()==1);
				minElevationVelocityField.setEnabled(velocityModeCombo.getSelectedIndex()==1);				
			}
			
			JLabel marineLabel = new JLabel("<html><font color=\"red\">1) Both Shot and Receiver tables must have valid WaterDepth column<br>2) The surface elevation will be forced to zero<br> 3) The shot/receiver depths should be in PointDepth columns</font><br> </html>");				
			LinearLayoutWidget panel6 = panel3.addVerticalPanel(0, "Marine survey options", 0);	
			panel6.addComponent(marineLabel, 0);
			panel6.addComponent(marineCheck, 0);
			panel6.addLabeled(new JLabel("Water velocity"), 0, waterVelocityField, 4);
			
			panel3.addSpacing(12);
			
			
			GridLayoutWidget gridLayout2 = panel3.addGrid(0, "Model size", 0);
			row = 0;
			gridLayout2.addRow(row++, new JLabel("Inline node count"), inlineCountLabel);
			gridLayout2.addRow(row++, new JLabel("Crossline node count"), crosslineCountLabel);
			gridLayout2.addRow(row++, new JLabel("Depth node count"), depthCountLabel);		
			gridLayout2.addRow(row++, new JLabel("Total model memory (MB)"), memoryLabel);		

			panel3.addSpacing(10);


			// setup handlers
			gridAngleField.addActionListener(this);
			// Pressing Enter in any of these fields recomputes the grid and redraws the preview
			// through actionPerformed.
			initialSpacingField.addActionListener(this);
			horizontalSpacingField.addActionListener(this);
			surfaceSpacingField.addActionListener(this);
			maxDepthSpacingField.addActionListener(this);
			modelDepthField.addActionListener(this);

			// main left panel with parameters
			panel1.setLeftComponent(panel3);
			getContentPane().add(panel1, "Center");
			
			
			
			// buttons at bottom
			LinearLayoutWidget panel5 = LinearLayoutWidget.createHorizontal(0, null);
			// Both buttons report to actionPerformed, which tells them apart by object identity.
			createButton = panel5.addButton("Create new model", this, 0);
			cancelButton = panel5.addButton("Cancel", this, 0);
			panel5.addComponent(messageLabel, 33);
			getContentPane().add(panel5, "South");
			
			
			// Being application-modal, setVisible(true) in showDialog blocks until the dialog is
			// disposed or hidden. Closing the window only hides it and leaves created false.
			setModalityType(Dialog.ModalityType.APPLICATION_MODAL);		
			setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
			setSize(950, 950);
			setTitle("Create new 3D TomoVNS model");
			setLocationRelativeTo(null);
		}
		catch (Exception ex){ ErrorLogger.log(ex); }
	}
	
	
	/**
	 * The spacing tabs are the only ChangeListener source registered, so any tab switch redraws
	 * the preview.
	 */
	public void stateChanged(ChangeEvent arg0){
		try{
			refreshPreview();	
		}
		catch (Exception ex){ ErrorLogger.log(ex); }
	}
	
	
	
	/**
	 * The combo fires for both the deselected and the selected item. Each event re-derives the
	 * enabled state from the current index, so the result is the same either way.
	 */
	public void itemStateChanged(ItemEvent arg0){
		try{
			surfaceVelocityField.setEnabled(velocityModeCombo.getSelectedIndex()==0);
			maxDepthVelocityField.setEnabled(velocityModeCombo.getSelectedIndex()==0);
			
			
			maxElevationField.setEnabled(velocityModeCombo.getSelectedIndex()==1);
			minElevationField.setEnabled(velocityModeCombo.getSelectedIndex()==1);
			maxElevationVelocityField.setEnabled(velocityModeCombo.getSelectedIndex()==1);
			minElevationVelocityField.setEnabled(velocityModeCombo.getSelectedIndex()==1);				
			
			stringList.setEnabled(true);
		}
		catch (Exception ex){ ErrorLogger.log(ex); }
		
	}
	
	
	/**
	 * Clears created and draws the preview before showing, because the modal setVisible call does
	 * not return until the dialog closes.
	 */
	public void showDialog(){
		try{
			created = false;
			refreshPreview();	
			setVisible(true);
			requestFocus();
		}
		catch (Exception ex){ ErrorLogger.log(ex); }
	}
	
	

	protected boolean pending = false;
	
	/**
	 * Queries every row whose KILLED flag is false, fetching the two coordinate columns and the
	 * table's ID column, named as the table name plus "ID". The result is wrapped in a point
	 * layer, or null is returned if anything throws.
	 */
	protected PointLayer createLayer(String table, String x, String y){		
		try{			
			PointLayer pf = new PointLayer();
			String idName = table+"ID";
			// For example, ("Shot", "Easting", "Northing") produces SELECT Easting, Northing,
			// ShotID FROM Shot WHERE KILLED = FALSE.
			String sql =  String.format("SELECT  %s, %s, %s FROM %s WHERE KILLED = FALSE", x, y, idName, table);
			pf.setTable(getDatabase().queryTable(table, sql, ColumnNames.DEFAULT));
			
			// default options
			pf.drawGeometry = false;
			pf.color = Color.BLACK;
			pf.markerShape = MarkerShape.Plus;
			pf.showLabels = false;
			pf.visible = true;
			pf.markerSize = 3; 
					
			pf.setXFieldName(x);
			pf.setYFieldName(y);
			return pf;
		}
		catch (Exception ex){ ErrorLogger.log(ex); }
		return null;
	}
	
	/**
	 * Created on the first refreshPreview and reused afterwards, so the geometry database is
	 * queried once per dialog instance.
	 */
	protected PointLayer shotLayer = null;
	protected PointLayer receiverLayer = null;
	
	
	/**
	 * Returns null if the project lookup throws. createLayer would then fail and log.
	 */
	protected Database getDatabase(){
		try{
			return RefractionProject.getInstance().getGeometryDatabase();
		}
		catch (Exception ex){ ErrorLogger.log(ex); return null; }
	}
	
	
	/**
	 * Returns true only if the sanitized name has at least two characters, no folder of that name
	 * exists under the model root, and it is not "ShotRecStacks" in any letter case. Each
	 * rejection shows an error box and returns false.
	 */
	protected boolean validateName(){
		try{
			String name = nameField.getText();
			if (name==null){
				JOptionPane.showMessageDialog(null, "Please enter a name", "Cannot create model", JOptionPane.ERROR_MESSAGE);
				return false;
			}
			// The sanitized text is written back into the field, so createModel, which rereads the
			// field, saves under exactly the name checked here.
			String name2 = NumberFormatter.sanitize(name, true);
			nameField.setText(name2);
			name = name2;
		
			if (name.length()<2){ 
				JOptionPane.showMessageDialog(null, "The name must have at least two characters", "Cannot create model", JOptionPane.ERROR_MESSAGE);
				return false;
			}
			String fileName = RefractionProject.getInstance().getModelRootPath()+"/"+name;
			if (FileUtils.exists(fileName)){
				JOptionPane.showMessageDialog(null, "Model with that name already exists", "Cannot create model", JOptionPane.ERROR_MESSAGE);
				return false;				
			}
			if (name.equalsIgnoreCase("ShotRecStacks")){
				JOptionPane.showMessageDialog(null, "Invalid name", "Cannot create model", JOptionPane.ERROR_MESSAGE);
				return false;
			}
			return true;
		}
		catch (Exception ex){ ErrorLogger.log(ex); return false; }
	}
	
	
	
	protected void createModel(){
		try{
			if (!validateName()) return;
			String name = nameField.getText();
			
			// This first pass builds a model that is not saved, only to get the memory estimate.
			// Above 500 MB the user must confirm.
			int memory = updateModelSize(false);
			if (memory>500){
				int result = JOptionPane.showConfirmDialog(null, "This model will require " + Integer.toString(memory) + " MB of memory. \nDo you still want to create the model?", "", JOptionPane.YES_NO_OPTION);
				// JOptionPane.YES_OPTION and OK_OPTION share the value 0, so choosing Yes
				// continues and any other answer returns.
				if (result!=JOptionPane.OK_OPTION) return;
			}
			// Rebuilds with saveModel set to true. This replaces the estimate model and is the
			// instance that is configured, finalized and saved below.
			updateModelSize(true);
			
			if (mode==ModelMode.Linear){				
				if (velocityModeCombo.getSelectedIndex()==0){
					// velocity vs depth option
					double vel1 = NumberParser.parseDouble(surfaceVelocityField, 3000, 700, 20000);
					double vel2 = NumberParser.parseDouble(maxDepthVelocityField, vel1*2, vel1*1.1, vel1*8);
					model.setLinearVelocity(vel1, vel2);
				}
				else{
					// velocity vs elevation option
					double maxVelocity = NumberParser.parseDouble(maxElevationVelocityField, 3000, 700, 20000);
					// The same derivation is used for elevation mode, based on the velocity at
					// maximum elevation.
					double minVelocity = NumberParser.parseDouble(minElevationVelocityField, maxVelocity*2, maxVelocity*1.1, maxVelocity*8);
					
					double maxElev = NumberParser.parseDouble(maxElevationField, 3000, -2000, 20000);
					// The arguments for minimum elevation run from maxElev-100000 up to maxElev.
					double minElev = NumberParser.parseDouble(minElevationField, 3000, maxElev-100000, maxElev);				
					
					model.setElevationVelocities(maxVelocity, minVelocity, maxElev, minElev);					
				}
				model.buildModel();
			}
			// Pick-driven mode skips the velocity inputs and seeds the model from picks before
			// building.
			if (mode==ModelMode.InteractivePicks){
				model.initializePicks();
				model.buildModel();
			}
		
			model.buildModel();
			if (RefractionProject.getInstance().getActionSequence()!=null){
			}
			// Marked finalized before saving. The saved model then becomes the project's current
			// tomography model.
			model.setFinalized(true);
			model.save(name);
			
			RefractionProject.getInstance().setTomoModel(model);
		
			// Disposing releases the modal setVisible call in showDialog, and the caller can then
			// read created as true.
			created = true;
			this.dispose();
		} 
		catch (Exception ex){ ErrorLogger.log(ex); } 
	}
	
	
	/**
	 * True only when the table has both WaterDepth and PointDepth columns. An exception, such as a
	 * null table, gives false.
	 */
	protected boolean hasDepthColumns(DataTable array){
		try{
			if (!array.hasColumn("WaterDepth")) return false;
			if (array.hasColumn("PointDepth")) return true;
			return false;
		}
		catch (Exception ex){ ErrorLogger.log(ex); return false; }
	}
	
	
	// returns true if both shot and receiver tables have the marine columns
	protected boolean hasMarineColumns(){
		try{
			RefractionProject project = RefractionProject.getInstance();
			DataTable shots = project.getShotTable();
			DataTable recs = project.getReceiverTable();
			if (!hasDepthColumns(shots)) return false;
			if (!hasDepthColumns(recs)) return false;
			return true;
		}
		catch (Exception ex){ ErrorLogger.log(ex); return false; }
	}
	
	
	/**
	 * Makes the first updateModelSize call fill the elevation fields from the model's elevation
	 * range.
	 */
	protected boolean firstRun = true;
	
	// build the model grid
	protected int updateModelSize(boolean saveModel){
		// Reads and bounds every grid input, builds a new TomoModel from them, shows its node
		// counts, and returns the memory estimate in MB, or 0 on any exception.
		try{
			// Converts degrees to radians: 30 becomes about 0.5236.
			double gridAngle = Math.PI * NumberParser.parseDouble(gridAngleField, 0, -360, 360) / 180;
			double horizontalSpacing = NumberParser.parseDouble(horizontalSpacingField, 50, 1, 1000);
			double surfaceSpacing = NumberParser.parseDouble(surfaceSpacingField, 50, 1, 1000);
			// The arguments for these two inputs chain from the inputs above. With a max depth
			// spacing of 50, model depth uses 250, 150 and 25000.
			double maxDepthSpacing = NumberParser.parseDouble(maxDepthSpacingField, surfaceSpacing, surfaceSpacing, surfaceSpacing+1000);
			double modelDepth = NumberParser.parseDouble(modelDepthField, maxDepthSpacing*5, maxDepthSpacing*3, maxDepthSpacing*500);
			boolean marine = marineCheck.isSelected();
			double waterVel = NumberParser.parseDouble(waterVelocityField, 1500, 1400, 6000);
			
			
			// Marine mode is turned off for this model only; the check box stays selected.
			if (marine && !hasMarineColumns()){
				marine=false;
				JOptionPane.showMessageDialog(null, "Cannot treat as marine survey, required columns not valid", "", JOptionPane.ERROR_MESSAGE);
			}
			
			// Linear spacing is computed first and replaced when the Sections tab (index 1) is
			// selected.
			float[] spacing =  ModelGrid.createNodeSpacing(modelDepth, surfaceSpacing, maxDepthSpacing);
			
			if (tabs.getSelectedIndex()==1){
				// constant spacing within each of three sections
				double size1 = NumberParser.parseDouble(firstSpacingField, 20, 1, 1000);
				double thickness1 = NumberParser.parseDouble(firstThicknessField, 20, 1, 5000);
				double size2 = NumberParser.parseDouble(secondSpacingField, 20, 1, 1000);
				double thickness2 = NumberParser.parseDouble(secondThicknessField, 20, 1, 5000);
				double size3 = NumberParser.parseDouble(thirdSpacingField, 20, 1, 1000);
				double thickness3 = NumberParser.parseDouble(thirdThicknessField, 20, 1, 5000);
				
				spacing = ModelGrid.createSectionSpacing(size1, thickness1, size2, thickness2, size3, thickness3);
			}
			
		
			model = new TomoModel(gridAngle, horizontalSpacing, spacing, saveModel, marine, waterVel);

			
			
			
			// Runs once per dialog: the minimum elevation field gets the model's minimum minus
			// 400, and the maximum field gets the model's maximum unchanged.
			if (firstRun){
				firstRun = false;
				model.initialize();
				double maxElevation = model.getMaxElevation();
				double minElevation = model.getMinElevation();
				maxElevationField.setText(Double.toString(maxElevation));
				minElevationField.setText(Double.toString(minElevation - 400));
			}
			
			
			inlineCountLabel.setText(Integer.toString(model.getInlineCount()));
			crosslineCountLabel.setText(Integer.toString(model.getCrosslineCount()));
			depthCountLabel.setText(Integer.toString(model.getDepthCount()));
			// Assumes 13.2 bytes per node, converted to MB and rounded down, plus 1. For example,
			// 100×50×40 = 200000 nodes gives 2.64, which becomes 2, so 3 MB.
			int memory = 1+(int)(13.2 * ((double) model.getInlineCount() * model.getCrosslineCount() * model.getDepthCount()) * 1e-6);
			memoryLabel.setText(Integer.toString(memory));
			
			// Uses the same 500 MB threshold at which createModel asks for confirmation.
			if (memory>500){memoryLabel.setForeground(Color.red);}
			else {memoryLabel.setForeground(Color.black);}
			
			return memory;
		}
		catch (Exception ex){ ErrorLogger.log(ex); return 0; }
	}


	
	
	
	/**
	 * Redraws the preview from scratch: it rebuilds the model, adds the outline, shot and receiver
	 * layers, and re-registers the drag handler.
	 */
	protected void refreshPreview(){
		try{
			
			Java2D_Widget graph = preview.getWidget();
			graph.clearElements();
			
			if (shotLayer==null){
				shotLayer = createLayer("Shot", "Easting", "Northing");
				receiverLayer = createLayer("Receiver", "Easting", "Northing");
			}
			
			// Passes false so a preview refresh never saves a model.
			updateModelSize(false);
			graph.addElement(model.getOutline(), -9999);
			graph.addElement(shotLayer, -9999);
			graph.addElement(receiverLayer, -9999);
			graph.getTransform().setLayerType(ViewTransform.LayerType.Basemap);
			graph.resetView();
			
			// Handlers are cleared before the rubber-band handler is added again, so repeated
			// refreshes do not register it more than once.
			graph.clearEventHandlers();			
			graph.updateDrag();
			mouseHandler.updateOnDrag = false;
			graph.addEventHandler(mouseHandler);
			
		}
		catch(Exception ex){ ErrorLogger.log(ex); }
	}


	/**
	 * A drag reports radians, which are converted to degrees for the field before redrawing. For
	 * example, π/4 becomes "45.0".
	 */
	public void onChange(Object sender, Object args){
		try{
			if (sender==sourceList) return;
			
			if (sender==mouseHandler){
				double angle = 180 * mouseHandler.angle / Math.PI;
				gridAngleField.setText(Double.toString(angle));
				refreshPreview();
			}
		}
		catch (Exception ex){ ErrorLogger.log(ex); }
	}

	
	
	
	/**
	 * Cancel disposes without setting created. Create runs createModel. Any other source, meaning
	 * Enter in a numeric field, refreshes the preview.
	 */
	public void actionPerformed(ActionEvent e) {
		try{
			if (e.getSource()==cancelButton){ 
				this.dispose();
				return;
			}
			
			if (e.getSource()==createButton){
				createModel();
				return;
			}				
			
			refreshPreview();
		}
		catch (Exception ex){ ErrorLogger.log(ex); }
	}
	

	
	
	
	/**
	 * Returns the field text, which has been sanitized once validateName has run.
	 */
	public String getModelName(){
		try{
			return nameField.getText();
		}
		catch (Exception ex){ ErrorLogger.log(ex); return null; }
	}
	
	
}
