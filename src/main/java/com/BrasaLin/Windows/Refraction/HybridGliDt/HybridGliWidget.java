/*
 * Split-pane panel for the project's hybrid GLI+DT model: the left side holds a Model tab for
 * choosing, recomputing and creating models plus a Statics tab, and the right side plots one grid
 * of the model. Model names come from the subdirectories of the project's model root. Picking one
 * opens it in the project's shared hybrid model, and that model's grid names then fill the grid
 * combo. Picking a grid, toggling the source or receiver box, or pressing Reload plot redraws the
 * plot from the shared model. Recompute and create both run Action_HybridGliDt_CreateModel through
 * the project with "UseDelayTimeAnis" and "ComputeAnis" set to false.
 */
package com.BrasaLin.Windows.Refraction.HybridGliDt;

import com.PecosCore.Windows.Shared.ComboStringListWrapper;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.AppContext;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.FileUtils;
import com.PecosCore.util.LayoutHelper;
import com.PecosCore.util.NumberFormatter;
import com.BrasaLin.Action.Refraction.HybridGliDt.Action_HybridGliDt_CreateModel;
import com.BrasaLin.Windows.Java2D.Java2D_SimpleComposite;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.Windows.Shared.ModelCreationDialog;
import com.BrasaLin.grid2.Grid3D;
import com.BrasaLin.refraction2.RefractionModel;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.SurveyTools;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;

/**
 * Hybrid model for GLI+DT
 */
public class HybridGliWidget extends JSplitPane implements ActionBroadcaster.ChangeListener2, ActionListener {
	
	// <editor-fold defaultstate="collapsed" desc="Controls">
	protected ComboStringListWrapper modelCombo;
	protected JButton createModelButton;
	protected JButton recomputeButton;
	protected JButton reloadModelsButton;
	
	protected Java2D_SimpleComposite plotPanel;
	protected ComboStringListWrapper gridCombo;
	protected JButton reloadGridsButton;
	protected JCheckBox showSourcesBox = new JCheckBox("Show sources");
	protected JCheckBox showReceiversBox = new JCheckBox("Show receivers");
	protected JButton reloadPlotButton;
	
	protected HybridStaticsWidget staticsWidget = new HybridStaticsWidget();

	/**
	 * Created on the first promptNewModel call and reused for every later prompt.
	 */
	protected ModelCreationDialog paramsDialog;
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="Constructors">
	public HybridGliWidget()
	{
		super(JSplitPane.HORIZONTAL_SPLIT);
		try
		{
			// The left component must be built first, because buildModelPanel creates modelCombo
			// and gridCombo, which reloadModels, selectItem and refreshGrids below all use.
			this.setLeftComponent(createLeftComponent());
			this.setRightComponent(createPlotComponent());
			
			reloadModels();
			RefractionProject project = RefractionProject.getInstance();
			RefractionModel model = project.getHybridVersionModel();
			// Shows the model the project currently holds as the selection, then fills the grid
			// list from that model.
			modelCombo.selectItem(model.getModelName());
			refreshGrids();
		}
		catch (Exception e) { ErrorLogger.log(e); }
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="Create the Gui">
	// <editor-fold defaultstate="collapsed" desc="createLeftComponent">
	protected JComponent createLeftComponent()
	{
		try
		{
			JTabbedPane tabbedPane = new JTabbedPane();
			tabbedPane.addTab("Model", buildModelPanel());
			tabbedPane.addTab("Statics", staticsWidget);
			return tabbedPane;
		}
		catch (Exception e) { ErrorLogger.log(e); return null; }
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="buildModelPanel">
	protected JComponent buildModelPanel()
	{
		try
		{
			LinearLayoutWidget widget = LinearLayoutWidget.create(3, null);
			// Each combo reports its selections through its broadcaster to onChange, while the
			// buttons and checkboxes report to actionPerformed.
			LinearLayoutWidget group = widget.addVerticalPanel(0, "Hybrid model selection", 0);
			modelCombo = new ComboStringListWrapper(); group.addComponent(modelCombo, 0);
			modelCombo.getBroadcaster().addListener(this);
			recomputeButton = group.addButton("Recompute current model", this, 0);
			reloadModelsButton = group.addButton("Reload list of models", this, 0);
			createModelButton = group.addButton("Create a new model", this, 0);
			
			group = widget.addVerticalPanel(0, "Display options", 0);
			gridCombo = new ComboStringListWrapper();
			group.addLabeled(new JLabel("Select grid"), 0, gridCombo, 10);
			gridCombo.getBroadcaster().addListener(this);
			reloadGridsButton = group.addButton("Reload list of model grids", this, 0);
			group.addLabeled(showSourcesBox, 10, showReceiversBox, 10);
			showSourcesBox.addActionListener(this);
			showReceiversBox.addActionListener(this);
			reloadPlotButton = group.addButton("Reload plot", this, 0);
			// Both marker layers start switched on, so the first plot shows shots and receivers.
			showSourcesBox.setSelected(true);
			showReceiversBox.setSelected(true);
			widget.addSpacing(10);
			
			LayoutHelper.applyLayout(widget, -2, null, true);
			return widget;
		}
		catch (Exception e) { ErrorLogger.log(e); return null; }
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="createPlotComponent">
	protected JComponent createPlotComponent()
	{
		try
		{
			plotPanel = new Java2D_SimpleComposite(true);
			return plotPanel;
		}
		catch (Exception e) { ErrorLogger.log(e); return null; }
	}
	// </editor-fold>
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="Events">
	public void onChange(Object sender, Object value)
	{
		try
		{
			// Only a String value is kept; a null or non-String value leaves s null, which rules
			// out the GridAdded branch below.
			String s = null;
			if (value != null) {
				if (value instanceof String) {
					s = (String)value;
				}
			}
			RefractionProject project = RefractionProject.getInstance();
			RefractionModel model = project.getHybridVersionModel();

			if (sender == modelCombo) {
				// Opens the chosen directory name in the shared hybrid model, then rebuilds the
				// grid list because the newly opened model may hold different grids.
				model.openModel(modelCombo.getSelectedString(), -9999.0);
				refreshGrids();
				return;
			}
			if (sender == gridCombo) {
				drawGridPlot();
				return;
			}
			// A "GridAdded" message from the hybrid model itself, compared case-insensitively,
			// refreshes the grid list; any other message from the model is ignored.
			if (sender == model) {
				if (s != null) {
					if (s.equalsIgnoreCase("GridAdded")) {
						refreshGrids();
						return;
					}
				}
			}
		}
		catch (Exception e) { ErrorLogger.log(e); }
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			// Each button or checkbox event is reported to the application context before the
			// handler dispatches on its source.
			AppContext.getInstance().onUserAction();
			if (e.getSource() == showSourcesBox
					|| e.getSource() == showReceiversBox
					|| e.getSource() == reloadPlotButton) {
				drawGridPlot();
				return;
			}
			if (e.getSource() == reloadGridsButton) {
				refreshGrids();
				return;
			}
			// Reloading the models also refreshes the grids, so the grid list matches the model
			// the project holds now.
			if (e.getSource() == reloadModelsButton) {
				reloadModels();
				refreshGrids();
				return;
			}
			if (e.getSource() == recomputeButton) {
				recomputeModel();
				return;
			}
			if (e.getSource() == createModelButton) {
				promptNewModel();
				return;
			}
		}
		catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="Member Functions">
	protected void addSourceReceiverMarkers()
	{
		try
		{
			// Each checked box adds one point layer that SurveyTools builds from the "Shot" or
			// "Receiver" entries. An unchecked box adds nothing, so unticking both boxes leaves
			// only the grid in the plot.
			if (showSourcesBox.isSelected()) {
				plotPanel.getWidget().addElement(
						SurveyTools.createColoredPointLayer("Shot", 3, Color.LIGHT_GRAY), -9999);
			}
			if (showReceiversBox.isSelected()) {
				plotPanel.getWidget().addElement(
						SurveyTools.createColoredPointLayer("Receiver", 3, Color.LIGHT_GRAY), -9999);
			}
		}
		catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	protected void drawElevationPlot()
	{
		try
		{
			// Follows the same steps as drawGridPlot, but the grid comes from SurveyTools
			// interpolating "Elevation" rather than from the model; the color label is still taken
			// from the grid combo's selection.
			plotPanel.getWidget().clearElements();
			Grid3D grid = SurveyTools.createInterpolatedGrid(50.0, 50.0, "Elevation", true);
			if (grid != null) {
				plotPanel.getWidget().addElement(grid, 0);
			}
			addSourceReceiverMarkers();
			plotPanel.setColorLabel(gridCombo.getSelectedString());
			plotPanel.getWidget().getTransform().setLayerType(ViewTransform.LayerType.Basemap);
			plotPanel.getWidget().refresh();
		}
		catch (Exception e) { ErrorLogger.log(e); }
	}

	protected void drawGridPlot()
	{
		try
		{
			// Clearing first stops repeated redraws from stacking old grids and markers on top of
			// each other.
			plotPanel.getWidget().clearElements();
			RefractionProject project = RefractionProject.getInstance();
			RefractionModel model = project.getHybridVersionModel();
			Grid3D grid = model.getGrid(gridCombo.getSelectedString());
			// If the model returns no grid for the selected name, only the markers are drawn.
			if (grid != null) {
				plotPanel.getWidget().addElement(grid, 0);
			}
			addSourceReceiverMarkers();
			plotPanel.setColorLabel(gridCombo.getSelectedString());
			plotPanel.getWidget().getTransform().setLayerType(ViewTransform.LayerType.Basemap);
			plotPanel.getWidget().refresh();
		}
		catch (Exception e) { ErrorLogger.log(e); }
	}

	protected void refreshGrids()
	{
		try
		{
			RefractionProject project = RefractionProject.getInstance();
			RefractionModel model = project.getHybridVersionModel();
			// Replaces the whole item list with the grid names of whichever model the project
			// currently holds.
			gridCombo.setItems(model.getGridNames());
		}
		catch (Exception e) { ErrorLogger.log(e); }
	}

	protected void reloadModels()
	{
		try
		{
			RefractionProject project = RefractionProject.getInstance();
			String basePath = project.getModelRootPath();
			// Each subdirectory under the model root is offered as a model name, which matches the
			// path that promptNewModel checks for an existing model.
			ArrayList l = FileUtils.listDirectories(basePath, false);
			modelCombo.setItems(l);
		}
		catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	protected void recomputeModel()
	{
		try
		{
			Action_HybridGliDt_CreateModel action = new Action_HybridGliDt_CreateModel();
			// Recompute acts on whatever model the project currently holds and uses the same
			// parameter values as creating a new model.
			action.parameters.setBoolean("UseDelayTimeAnis", false);
			action.parameters.setBoolean("ComputeAnis", false);
			RefractionProject project = RefractionProject.getInstance();
			project.runAction(action);
		}
		catch (Exception e) { ErrorLogger.log(e); }
	}

	protected void promptNewModel()
	{
		try
		{
			// Get minimum information to create a model
			if (paramsDialog == null) {
				paramsDialog = new ModelCreationDialog(null,
						"Hybrid model parameters", "Model name",
						"Weathering velocity");
			}
			paramsDialog.showDialog();
			// Both fields are read once showDialog returns, so the velocity is read even when the
			// name is rejected afterwards.
			String modelName = paramsDialog.getFieldText(0);
			double weatherVel = paramsDialog.getFieldDouble(1, 3000.0, 500.0, 20000.0);
			if (modelName == null) return;
			// Name rules: a null or empty name is rejected, then the sanitized name needs at least
			// two characters. For example, a one-character name such as "A" passes the first check
			// but is rejected after sanitizing.
			if (modelName.length() < 1) return;
			modelName = NumberFormatter.sanitize(modelName);
			if (modelName.length() < 2) return;

			// Make sure this model does not exist
			RefractionProject project = RefractionProject.getInstance();
			String basePath = project.getModelRootPath();
			// A model is a directory under the model root, so an existing directory with this name
			// means the name is taken and nothing is created.
			if (FileUtils.exists(basePath + "/" + modelName)) {
				JOptionPane.showMessageDialog(null, "Hybrid model already exists",
						"Hybrid model already exists", JOptionPane.ERROR_MESSAGE);
				return;
			}

			// Set the model name and create it
			RefractionModel model = project.getHybridVersionModel();
			// Opening the new name with the entered velocity prepares the shared hybrid model
			// before the create action runs against it.
			model.openModel(modelName, weatherVel);

			// Tell the project to open this model
			Action_HybridGliDt_CreateModel action = new Action_HybridGliDt_CreateModel();
			action.parameters.setBoolean("UseDelayTimeAnis", false);
			action.parameters.setBoolean("ComputeAnis", false);
			project.runAction(action);
		}
		catch (Exception e) { ErrorLogger.log(e); }
	}
	// </editor-fold>
}
