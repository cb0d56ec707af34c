/*
 * Builds the top-level DelayTime menu on the menu bar and routes its clicks to dialogs, tool
 * windows and a few direct actions. The constructor adds items in display order and nests the
 * Analysis submenu from AnalysisMenu. That submenu listens to its own items, so those clicks never
 * reach this class. actionPerformed compares the event source with each stored item and returns
 * after the first match. The advanced-options toggle flips a flag held statically on AppContext
 * and keeps the item's check state and label in step with it.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import com.PecosCore.Windows.Shared.WindowHost;
import com.PecosCore.util.AppContext;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Windows.Refraction.DelayTime.BranchAssignmentWidget.DisplayMode;
import com.BrasaLin.refraction.RefractorSolver;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

public class DelayTimeMenu implements ActionListener 
{
	protected JMenu delayTimeMenu = new JMenu("DelayTime");
	
	protected JMenuItem upholeMenuItem; 
	protected JMenuItem waterBottomMenuItem;
	
	protected JMenuItem branchPicksItem;
	protected JMenuItem branchTracesItem;
	
	/**
	 * Nested submenu, added to the main menu before its single item is created.
	 */
	protected JMenu branchShortcutsMenu = new JMenu("Branch assignment shortcuts");
	
	protected JMenuItem clearFirstBranchItem;
	
	protected JMenuItem pickErrorHistogramItem;
	
	protected JMenuItem importDelayTimeItem; 
	protected JMenuItem stackPickerItem; 
	protected JMenuItem modelBuildingItem;
	protected JMenuItem modelProfileItem;
	protected JMenuItem weatheringVelocityItem; 
	protected JMenuItem importedLayerModelItem;
	
	// Analysis commands: 
	protected JCheckBoxMenuItem advancedOptionsItem; // Toggles the advanced analysis options. 
	/**
	 * Built in the constructor, where it attaches its own submenu between the advanced-options
	 * toggle and the model window items.
	 */
	protected AnalysisMenu analysisMenu;
	
	public DelayTimeMenu(JMenuBar menuBar) 
	{
		try {
			menuBar.add(delayTimeMenu); 
			
			branchPicksItem = addMenuItem(delayTimeMenu, "Branch assignment - use picks");
			branchTracesItem = addMenuItem(delayTimeMenu, "Branch assignment - use traces");
			delayTimeMenu.addSeparator();
			importDelayTimeItem = addMenuItem(delayTimeMenu, "Import delay time data from another project");
			delayTimeMenu.addSeparator();
			
			upholeMenuItem = addMenuItem(delayTimeMenu, "Select uphole correction method"); 
			waterBottomMenuItem = addMenuItem(delayTimeMenu, "Select water bottom correction method"); 
			delayTimeMenu.addSeparator();
			
			delayTimeMenu.add(branchShortcutsMenu);
			clearFirstBranchItem = addMenuItem(branchShortcutsMenu, "Clear first branch, assign second to first"); 
			delayTimeMenu.addSeparator(); 
			
			stackPickerItem = addMenuItem(delayTimeMenu, "Shot/receiver stack picker");
			pickErrorHistogramItem = addMenuItem(delayTimeMenu, "Pick error histogram display"); 
			delayTimeMenu.addSeparator();
			
			advancedOptionsItem = addCheckBoxItem(delayTimeMenu, "Show advanced options for analysis (currently OFF)"); 
			analysisMenu = new AnalysisMenu(delayTimeMenu); 
			delayTimeMenu.addSeparator();
			
			modelBuildingItem = addMenuItem(delayTimeMenu, "Model building window");
			importedLayerModelItem = addMenuItem(delayTimeMenu, "Imported layer model building window");
			modelProfileItem = addMenuItem(delayTimeMenu, "Model profile display window");
			weatheringVelocityItem = addMenuItem(delayTimeMenu, "Define weathering velocity"); 
		}
		
		catch (Exception e) {
			ErrorLogger.log(e);
		}
	}
	
	/**
	 * Works like addMenuItem but for a check-box item; it returns null after logging if creation
	 * fails.
	 */
	protected JCheckBoxMenuItem addCheckBoxItem(JMenu theMenu, String itemText) {
		try {
			JCheckBoxMenuItem checkBoxItem = new JCheckBoxMenuItem(itemText); 
			theMenu.add(checkBoxItem); 
			checkBoxItem.addActionListener(this);
			return checkBoxItem; 
		}
		
		catch (Exception e) {
			ErrorLogger.log(e); 
			return null;
		}
	}
	
	protected JMenuItem addMenuItem(JMenu theMenu, String itemText) 
	{
		try {
			JMenuItem menuItem = new JMenuItem(itemText); 
			theMenu.add(menuItem);
			menuItem.addActionListener(this);
			return menuItem;
		}
		
		catch (Exception e) {
			ErrorLogger.log(e); 
			return null;
		}
	}
	
	/**
	 * Created on the first import click and then kept, so the same import dialog is reused, while
	 * the other dialogs here are built anew on each click.
	 */
	protected DelayTimeImportDialog importDialog = null;
	
	@Override
	public void actionPerformed(ActionEvent e) 
	{
		try {
			// The host is fetched once up front for the branches that open widgets.
			WindowHost theWindow = AppContext.getInstance().getWindowHost();
			
			if (e.getSource() == importDelayTimeItem) {
				if (importDialog == null)
					importDialog = new DelayTimeImportDialog(false); 
				
				importDialog.showDialog();
				return;
			}
			
			if (e.getSource() == importedLayerModelItem) {
				theWindow.openWidget("com.BrasaLin.Windows.Refraction.DelayTime.LayerModelWidget", "IMBW", "IMBW", true);
				return;
			}
			
			if (e.getSource() == waterBottomMenuItem) {
				WaterBottomCorrectionDialog dialog = new WaterBottomCorrectionDialog(); 
				dialog.showDialog();
				return;
			}
			
			if (e.getSource() == upholeMenuItem) {
				UpholeCorrectionDialog dialog = new UpholeCorrectionDialog(); 
				dialog.showDialog(); 
				return;
			}
						
			// The static flag, not the item's own check state, is the source of truth: it is
			// inverted, then copied to the item, and the ON/OFF label follows it. For example, OFF
			// becomes ON and the item becomes checked.
			if (e.getSource() == advancedOptionsItem) {
				AppContext.showAdvancedOptions = !AppContext.showAdvancedOptions;
				advancedOptionsItem.setState(AppContext.showAdvancedOptions);
				
				if (AppContext.showAdvancedOptions)
					advancedOptionsItem.setText("Show advanced options for analysis (currently ON)");
				else 
					advancedOptionsItem.setText("Show advanced options for analysis (currently OFF)");
				
				return; 
			}
			
			if (e.getSource() == pickErrorHistogramItem) {
				theWindow.openWidget("com.BrasaLin.Windows.Refraction.DelayTime.PickHistogramWidget", "Pick histogram", "Pick error histogram", true); 
				return; 
			}
			
			if (e.getSource() == clearFirstBranchItem) {
				// Passes refractor numbers 2 and 1, in that order, to the solver's overwrite call.
				RefractorSolver solver = RefractorSolver.getInstance();
				solver.overwriteRefractor(2, 1);
				return; 
			}
			
			if (e.getSource() == stackPickerItem) {
				theWindow.openWidget("com.BrasaLin.Windows.Refraction.DelayTime.SolutionStacksWidget_DelayTime", 
						"DT Shot/rec stacks", "Delay time picker", true); 
				
				return; 
			}
			
			if (e.getSource() == branchTracesItem) {
				// The dialog is constructed with the trace display mode and its reference is not
				// kept.
				BranchAssignmentDialog newDialog = new BranchAssignmentDialog(DisplayMode.Traces, false); 
				return; 
			}
			
			if (e.getSource() == branchPicksItem) {
				BranchAssignmentDialog newDialog = new BranchAssignmentDialog(DisplayMode.Picks, false); 
				return; 
			}
			
			if (e.getSource() == modelProfileItem) {
				theWindow.openWidget("com.BrasaLin.Windows.Refraction.DelayTime.DelayTimeModelProfileWidget", 
						"DT model profiles", "Delay time model profiles", true);
				
				return; 
			}
			
			if (e.getSource() == modelBuildingItem) {
				theWindow.openWidget("com.BrasaLin.Windows.Refraction.DelayTime.DelayTimeModelWidget", 
						"Model", "Delay time model", true);
				
				return;
			}
			
			if (e.getSource() == weatheringVelocityItem) {
				theWindow.openWidget("com.BrasaLin.Windows.Refraction.DelayTime.WeatherVelocity_DefineUsingSliceWidget",
						"V0", "Define weathering velocity", true); 
				
				return; 
			}
		}
		
		catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}
}
