/*
 * Builds the Analysis submenu of delay-time commands and turns each click into work on the shared
 * refraction project. The constructor adds every item through addMenuItem, which registers this
 * object as the item's listener, so actionPerformed tells items apart by comparing the event
 * source with the stored fields. The two sequence items hand off straight to DelayTimeAnalyzer.
 * Most other items clear the project's action sequence, queue per-branch actions configured from
 * option dialogs, append a geometry error action when a model update was queued, and then ask the
 * project to run the sequence.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import com.PecosCore.util.AppContext;
import com.PecosCore.util.ColumnNames;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Action.ActionList;
import com.BrasaLin.Action.Refraction.DelayTime.Action_DelayTime_DelayTimeAnisotropy_Grid;
import com.BrasaLin.Action.Refraction.DelayTime.Action_DelayTime_DelayTimeUpdate;
import com.BrasaLin.Action.Refraction.DelayTime.Action_DelayTime_GeometryError;
import com.BrasaLin.Action.Refraction.DelayTime.Action_DelayTime_PointVelocity;
import com.BrasaLin.Action.Refraction.DelayTime.Action_DelayTime_SimpleVelocityAnalysis;
import com.BrasaLin.Action.Refraction.DelayTime.Action_DelayTime_VelocityGradient;
import com.BrasaLin.Windows.Shared.ModelCreationDialog;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.refraction.DelayTimeAnalyzer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

/**
 * Owns one submenu and is the single listener for all of its items; apart from the items, it keeps
 * only the option dialogs as state.
 */
public class AnalysisMenu implements ActionListener 
{
	protected JMenu analysisMenu = new JMenu("Analysis");
	
	protected JMenuItem defaultSequenceItem; // Runs the default analysis sequence. 
	protected JMenuItem gridSequenceItem; // Runs the gridded analysis sequence. 

	protected JMenuItem noAnisotropyItem; // Runs the delay time update without anisotropy. 
	protected JMenuItem anisotropyItem; // Runs the delay time update with anisotropy. 
	
	protected JMenuItem performAnisotropyItem;
	protected JMenuItem clearAnisotropyItem; 
	protected JMenuItem spareMenuItem; 
	
	protected JMenuItem linearFitItem; 
	protected JMenuItem useDelayTimesItem; 
	protected JMenuItem errorGradientItem; 
	protected JMenuItem constantVelocityItem; 
	
	/**
	 * Both of these dialogs are replaced with new instances on every use, so option values do not
	 * carry over from one click to the next.
	 */
	protected DelayTimeOptionsDialog delayTimeUpdateDialog, velocityOptionsDialog;
	/**
	 * Created on the first anisotropy run and then reused, so values typed into it persist for
	 * later runs.
	 */
	protected ModelCreationDialog anisotropyDialog;
	
	/**
	 * Attaches the submenu to baseMenu and fills it in display order, with separators between
	 * groups; an exception is logged and leaves the menu partly built.
	 */
	public AnalysisMenu(JMenu baseMenu) 
	{
		try {
			baseMenu.add(analysisMenu);
			
			defaultSequenceItem = addMenuItem(analysisMenu, "Default analysis sequence"); 
			gridSequenceItem = addMenuItem(analysisMenu, "Gridded velocity analysis sequence"); 
			analysisMenu.addSeparator();
				
			linearFitItem = addMenuItem(analysisMenu, "Velocity update: Linear least-squares fit, CMP based (Ignores delay times)"); 
			useDelayTimesItem = addMenuItem(analysisMenu, "Velocity update: Use delay times"); 
			errorGradientItem = addMenuItem(analysisMenu, "Velocity update: Error gradient analysis"); 
			constantVelocityItem = addMenuItem(analysisMenu, "Velocity update: Set to constant");
			analysisMenu.addSeparator();
			
			noAnisotropyItem = addMenuItem(analysisMenu, "Delay time analysis - Do not use anisotropy");
			anisotropyItem = addMenuItem(analysisMenu, "Delay time analysis - use anisotropy");
			analysisMenu.addSeparator();
			
			performAnisotropyItem = addMenuItem(analysisMenu, "Delay time anisotropy - perform analysis"); 
			clearAnisotropyItem = addMenuItem(analysisMenu, "Delay time anisotropy - clear results");
			analysisMenu.addSeparator();
			
		}
		
		catch (Exception e) {
			ErrorLogger.log(e); 
		}
	}
	
	/**
	 * Creates an item, appends it to theMenu and registers this menu as its listener; it returns
	 * null after logging if that fails, so a field set from it may be null.
	 */
	protected JMenuItem addMenuItem(JMenu theMenu, String itemText) {
		try {
			JMenuItem menuItem = new JMenuItem(itemText); 
			theMenu.add(menuItem);
			menuItem.addActionListener(this);
			return menuItem;
		}
		
		catch (Exception ex) {
			ErrorLogger.log(ex); 
			return null;
		}
	}
	
	/**
	 * Dispatches on the clicked item, and the order of checks matters: the two sequence items run
	 * before the branch check, the branch check guards everything after it, and constant velocity
	 * and clear anisotropy exit before any new action is queued.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			RefractionProject project = RefractionProject.getInstance();
			
			// Both sequence runs skip the branch-count check below.
			if (e.getSource() == defaultSequenceItem) {
				DelayTimeAnalyzer.getInstance().runVelocityAnalysis();
				return;
			}
			if (e.getSource() == gridSequenceItem) {
				DelayTimeAnalyzer.getInstance().runGridAnalysis();
				return; 
			}
			
			AppContext.getInstance().getWindowHost();
			
			// Branches are numbered from 1 to branchCount in every loop below; with none assigned,
			// the user gets an error message and nothing is queued.
			int branchCount = RefractionProject.getInstance().getDelayTimeModel().getBranches().getBranchCount();
			
			if (branchCount < 1) {
				JOptionPane.showMessageDialog(null, "Must assign branches first", "Cannot perform analysis", 
						JOptionPane.ERROR_MESSAGE); 
				
				return; 
			}
			
			// ConstantVelocityDialog is modal and shows itself from its constructor, so this call
			// returns only after the user closes it, and the reference is not needed afterwards.
			if (e.getSource() == this.constantVelocityItem) {
				ConstantVelocityDialog newDialog = new ConstantVelocityDialog();

				return; 
			}
			
			ActionList actionList = project.getActionSequence();
			
			// The shared sequence is emptied on each remaining click, so only actions queued by
			// this click are run.
			actionList.clearActions();
			boolean updateModel = false; 
			
			// clearActions has already run at this point, so this click leaves the project's
			// sequence empty as well as clearing anisotropy.
			if (this.clearAnisotropyItem == e.getSource()) {
				RefractionProject.getInstance().getDelayTimeModel().clearAnisotropy();
				return; 
			}
			
			// The linear fit queues a simple velocity analysis on the FBP_User picks for every
			// branch, whether or not velocities already exist.
			if (e.getSource() == this.linearFitItem) {
				for (int n = 1; n <= branchCount; n++) {

					Action_DelayTime_SimpleVelocityAnalysis simpleVelocityAction = 
							new Action_DelayTime_SimpleVelocityAnalysis();
					
					simpleVelocityAction.parameters.setInt("Branch", n); 
					
					simpleVelocityAction.parameters.setString("PickVersion", "FBP_User"); 
					actionList.addAction(simpleVelocityAction);
				}
			}
			else {
				// Every other item first queues a simple velocity analysis only for branches whose
				// velocity column is missing from the shot table. For example, with 3 branches and
				// only branch 1's column present, actions for branches 2 and 3 are queued ahead of
				// the item's own work.
				for (int n = 1; n <= branchCount; n++) {

					String velocityColumn = ColumnNames.velocityColumn(n); 
					if (!project.getShotTable().hasColumn(velocityColumn)) {
						Action_DelayTime_SimpleVelocityAnalysis simpleVelocityAction = 
								new Action_DelayTime_SimpleVelocityAnalysis();
						
						simpleVelocityAction.parameters.setInt("Branch", n); 
						
						simpleVelocityAction.parameters.setString("PickVersion", "FBP_User"); 
						actionList.addAction(simpleVelocityAction);
					}
				}
			}
			
			if (e.getSource() == performAnisotropyItem) {
				// The dialog is built and seeded with 20 and 1000 only the first time; later runs
				// show whatever was last entered.
				if (this.anisotropyDialog == null) {
					anisotropyDialog = new ModelCreationDialog(null, "Anisotropy options", "Maximum allowed anisotropy (ms)", 
							"Analysis grid size (ft/m)"); 
					
					anisotropyDialog.setFieldText(0, "20");
					anisotropyDialog.setFieldText(1, "1000"); 
				}
				
				anisotropyDialog.showWithButtonText("OK"); 
				// Cancelling returns without running anything, but any velocity actions queued
				// above stay in the project's sequence.
				if (!anisotropyDialog.confirmed)
					return; 
				
				double maxAnisotropy = anisotropyDialog.getFieldDouble(0, 12, 0, 100);
				double analysisGridSize = anisotropyDialog.getFieldDouble(1, 600, 100, 100000); 
				
				// Queues one anisotropy grid action per branch. All of them share the same limit
				// and grid size, use 12 iterations and leave delay times unreset.
				for (int b = 1; b <= branchCount; b++) {
					Action_DelayTime_DelayTimeAnisotropy_Grid gridAction = new Action_DelayTime_DelayTimeAnisotropy_Grid(); 
					
					gridAction.parameters.setDouble("MaxAnis", maxAnisotropy); 
					gridAction.parameters.setDouble("GridSize", analysisGridSize); 
					
					gridAction.parameters.setInt("Branch", b); 
					gridAction.parameters.setString("PickVersion", "FBP_User"); 
					gridAction.parameters.setInt("IterationCount", 12); 
					gridAction.parameters.setBoolean("ResetDelayTimes", false);
					
					actionList.addAction(gridAction); 
				}
				
				updateModel = true; 
			}
					
			// isOption2 alone sets UseAnisotropy, so the two delay time items differ only in that
			// flag.
			boolean isOption1 = (e.getSource() == noAnisotropyItem); 
			boolean isOption2 = (e.getSource() == anisotropyItem); 
			
			if (isOption1 || isOption2) {
				
				delayTimeUpdateDialog = new DelayTimeOptionsDialog(true, false, false); 
				
				delayTimeUpdateDialog.showDialog(); 
				if (!delayTimeUpdateDialog.confirmed)
					return; 
				
				boolean noDCBias = delayTimeUpdateDialog.isNoDcBias();
				boolean inverseSquare = delayTimeUpdateDialog.isInverseSquareInterpolation(); 
				boolean isBinningEnabled = delayTimeUpdateDialog.isBinningEnabled();
				double binningSize = delayTimeUpdateDialog.getBinningSize(); 
				
				Action_DelayTime_DelayTimeUpdate updateAction = new Action_DelayTime_DelayTimeUpdate(); 
				updateAction.parameters.setString("PickVersion", "FBP_User"); 
				updateAction.parameters.setInt("IterationCount", 12); 
				updateAction.parameters.setBoolean("ResetDelayTimes", false); 
				updateAction.parameters.setBoolean("UseAnisotropy", isOption2); 
				
				updateAction.parameters.setBoolean("EnsureNoDCBias", noDCBias); 
				// The interpolation and binning choices are set as public fields of the action
				// rather than through its parameters.
				updateAction.useAverageFill = inverseSquare; 
				updateAction.forceNearby = isBinningEnabled; 
				updateAction.nearbyDistance = binningSize; 
				
				actionList.addAction(updateAction);

				updateModel = true; 
			}
			
			if (e.getSource() == this.errorGradientItem) {
				velocityOptionsDialog = new DelayTimeOptionsDialog(false, true, false); 
				velocityOptionsDialog.showDialog(); 
				if (!velocityOptionsDialog.confirmed)
					return;
				
				Action_DelayTime_VelocityGradient newAction = new Action_DelayTime_VelocityGradient();
				newAction.parameters.setString("PickVersion", "FBP_User"); 
				actionList.addAction(newAction); 
				newAction.useAdaptiveRadius = false; 
				newAction.maxRadius = velocityOptionsDialog.getSmoothingRadius(); 
				
				updateModel = true; 
			}
			
			if (e.getSource() == this.useDelayTimesItem) {
				velocityOptionsDialog = new DelayTimeOptionsDialog(false, true, false); 
				velocityOptionsDialog.showDialog(); 
				if (!velocityOptionsDialog.confirmed)
					return; 
				
				Action_DelayTime_PointVelocity newAction = new Action_DelayTime_PointVelocity(); 
				newAction.parameters.setString("PickVersion", "FBP_User"); 
				newAction.velocityLimit = (float) velocityOptionsDialog.getMaxVelocityVariation(); 

				newAction.useFixedAperture = false; 
				newAction.smoothingRadius = velocityOptionsDialog.getSmoothingRadius(); 
				
				actionList.addAction(newAction); 
				updateModel = true; 
			}
			
			// Whenever an anisotropy, delay time update, error gradient or point velocity action
			// was queued, one geometry error action is added last in the sequence.
			if	(updateModel) {
				actionList.addAction(new Action_DelayTime_GeometryError()); 
			}
				
			// Nothing is run when no action was queued.
			if (actionList.getActionCount() < 1)
				return; 
			
			project.runActions(); 
		}
		
		catch (Exception ex) {
			ErrorLogger.log(ex); 
		}
	}
}
