package com.BrasaLin.Windows.Refraction.Picking;

import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Ensemble.EnsembleHeaderSelectorWidget;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.dataset.TraceHeader;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.Windows.Survey.Modes.AssignmentMode;
import com.PecosCore.util.LayoutHelper;
import com.PecosCore.util.NumberParser;
import com.BrasaLin.Windows.Shared.SettingsBinder;
import com.BrasaLin.refraction2.RefractionModel;
import com.BrasaLin.survey.RefractionProject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * This widget is used to decide which traces should be visible when editing
 * refraction picks.
 * 
 */

public class EnsembleVisibleTraceSelectionWidget extends LinearLayoutWidget implements ActionBroadcaster.ChangeListener2, ActionListener, ItemListener, MouseListener
{
	protected JRadioButton displayAllButton = new JRadioButton("Display all traces");
	protected JRadioButton limitByHeaderButton = new JRadioButton("Limit traces by header value");
	protected JRadioButton delayTimeBranchButton = new JRadioButton("Limit traces by branch - delay time analysis");
	protected JRadioButton hybridGliBranchButton = new JRadioButton("Limit traces by branch - hybrid GLI analysis");

	protected ButtonGroup methodGroup = new ButtonGroup();

	protected AssignmentMode mode = AssignmentMode.Shot;

	protected LinearLayoutWidget delayTimePanel;
	protected JComboBox<String> delayTimeBranchCombo = new JComboBox<String>();

	protected LinearLayoutWidget hybridGliPanel;
	protected JComboBox<String> hybridGliBranchCombo = new JComboBox<String>();

	protected LinearLayoutWidget headerPanel;
	protected EnsembleHeaderSelectorWidget headerSelector;
	protected JTextField minField = new JTextField("0");
	protected JTextField maxField = new JTextField("10000");
	
	protected SettingsBinder settings = new SettingsBinder();
		
	/**
	 * Initializes the widget.
	 * 
	 * @param title
	 */
	public EnsembleVisibleTraceSelectionWidget(String title) {
		
		// Offers four ways to choose visible traces: all, delay time branch, hybrid GLI branch, or
		// a header value range. Settings are kept in the "VisibleTraces" section.
		super(LinearLayoutWidget.Orientation.Vertical,3, title);

		try 
		{
			this.headerSelector = new EnsembleHeaderSelectorWidget(3, "Select header");
			this.headerSelector.getEventSource().addListener(this);
			
			this.methodGroup.add(this.displayAllButton);
			this.methodGroup.add(this.limitByHeaderButton);
			this.methodGroup.add(this.delayTimeBranchButton);
			this.methodGroup.add(this.hybridGliBranchButton);

			this.minField.addActionListener(this);
			this.maxField.addActionListener(this);

			this.displayAllButton.addActionListener(this);
			this.limitByHeaderButton.addActionListener(this);
			this.delayTimeBranchButton.addActionListener(this);
			this.hybridGliBranchButton.addActionListener(this);

			this.addComponent(this.displayAllButton, 0);
			this.displayAllButton.setSelected(true);
			this.addSpacing(20);

			this.addComponent(this.delayTimeBranchButton, 0);
			this.delayTimePanel =
				this.addHorizontalLayout(0, null,0);
			this.delayTimePanel.addComponent(new JLabel("Select visible branch"),0);
			this.delayTimePanel.addComponent(this.delayTimeBranchCombo, 10);
			// Combo index 0 means all branches, and index n is "Branch n" for n from 1 to 9. The
			// branch code below compares the selected index directly with the header value.
			this.delayTimeBranchCombo.addItem("Show all branches");

			for(int i=1;i<10;i++)
				this.delayTimeBranchCombo.addItem(String.format("Branch %d", i));

			this.delayTimeBranchCombo.setSelectedIndex(0);
			this.delayTimeBranchCombo.addItemListener(this);
			
			this.addSpacing(20);

			this.addComponent(this.hybridGliBranchButton, 0);
			this.hybridGliPanel =			
				this.addHorizontalLayout(0, null, 0);
			this.hybridGliPanel.addComponent(new JLabel("Select visible branch"),0);
			this.hybridGliPanel.addComponent(this.hybridGliBranchCombo, 10);

			this.hybridGliBranchCombo.addItem("Show all branches");
		
			for(int i=1;i<10;i++)
				this.hybridGliBranchCombo.addItem(String.format("Branch %d", i));

			this.hybridGliBranchCombo.setSelectedIndex(0);
			this.hybridGliBranchCombo.addItemListener(this);
			
			this.addSpacing(20);

			this.addComponent(this.limitByHeaderButton, 0);
			this.headerPanel = 
				addLayout(LinearLayoutWidget.Orientation.Vertical,3,null,0);
			this.headerPanel.addComponent(this.headerSelector, 0);
			LinearLayoutWidget p = this.headerPanel.addLayout(LinearLayoutWidget.Orientation.Horizontal,0, null, 0);
			p.addComponent(new JLabel("Min"),0);
			p.addComponent(this.minField, 10);
			p.addComponent(new JLabel("Max"),0);
			p.addComponent(this.maxField, 10);
			// The header inputs are usable only while header limiting is selected. actionPerformed
			// keeps this in step with the radio buttons.
			this.headerPanel.setEnabled(this.limitByHeaderButton.isSelected());
			this.addSpacing(10);
			
			LayoutHelper.applyLayout(this, -2, null, true);
			
			// Bind user interface elements.
			this.settings.addComboBinding("VisibleDelayTimeBranches", this.delayTimeBranchCombo, 0);
			this.settings.addComboBinding("VisibleHybridGLIBranches", this.hybridGliBranchCombo,0);
			
			// Buttons are registered in the order they are laid out. The default 0 is
			// displayAllButton, which matches the initial selection above.
			this.settings.addRadioGroup("Method", 0);
			this.settings.addRadioButton("Method", this.displayAllButton);
			this.settings.addRadioButton("Method", this.delayTimeBranchButton);
			this.settings.addRadioButton("Method", this.hybridGliBranchButton);
			this.settings.addRadioButton("Method", this.limitByHeaderButton);
			
			this.settings.addWidgetBinding("Header", this.headerSelector, "Trace","Offset");
			this.settings.addTextBinding("HeaderMin", this.minField, "0");
			this.settings.addTextBinding("HeaderMax", this.maxField, "2000");
		}
		catch (Exception e) 
		{
			ErrorLogger.log(e);
		}
	}
	
	/**
	 * Loads saved user interface settings.
	 *
	 * @param paramFile
	 */
	public void loadSettings(com.PecosCore.Data.ParamFile paramFile) {
		
		try 
		{
			// Bind the user interface elements to the initial values in the parameter file.
			this.settings.setModel(paramFile.getSection("VisibleTraces"));
		}
		catch (Exception e) 
		{
			ErrorLogger.log(e);
		}
	}
	
	/**
	 * Returns true if the widget is currently set to delay time picks.
	 * @return True if the widget is currently set to delay time picks.
	 */
	public boolean isDelayTimeBranchSelected()
	{
		return this.delayTimeBranchButton.isSelected();
	}
	
	/**
	 * Saves user interface settings.
	 */
	public void saveSettings() {

		try 
		{
			this.settings.saveAll();
		}
		catch (Exception e) 
		{
			ErrorLogger.log(e);
		}
	}

	/**
	 * Returns the number of visible traces in the currently selected data set.
	 * 
	 * @return The number of visible traces.
	 */
	public int countVisibleTraces(DataSet active) {
		
		try 
		{
			if(active == null) return 0;
			if(this.displayAllButton.isSelected())
				return active.getTraceCount();

			// Counting also assigns the Branch_HybridGLI header and clears visible on every trace.
			// The hybrid branch ranges are counted against the selected combo entry.
			if(this.hybridGliBranchButton.isSelected())
			{
				RefractionModel m = RefractionProject.getInstance().getHybridVersionModel();
				// Returns 0 when the hybrid model has no branches, before any header is assigned.
				if(m.getBranchModel().getBranchCount() < 1) return 0;
				m.getBranchModel().assignTraceRefractors(active,"Branch_HybridGLI");
				if(!active.getHeaders().hasHeader("Trace", "Branch_HybridGLI")) return 0;
				int selectedBranch = this.hybridGliBranchCombo.getSelectedIndex();
				int h = active.getHeaders().getHeaderIndex("Trace","Branch_HybridGLI");
				int result = 0;

				for(int i=0; i<active.getTraceCount(); i++)
				{
					Trace t = active.getTrace(i);
					int branch = t.getHeaderValues().getInt(h);
					t.state.visible = false;

					// Traces with a branch value below 1 are never counted, even when all branches
					// are selected.
					if(branch < 1) continue;
					// For example, with "Branch 3" selected only traces whose branch header is 3
					// count; with index 0 every trace with branch 1 or above counts.
					if(branch == selectedBranch || selectedBranch == 0)result++;
				}
				
				return result;
			}
			else if(this.delayTimeBranchButton.isSelected())
			{
				// The Branch_DelayTime header is not assigned here and must already exist on the
				// data set.
				if(RefractionProject.getInstance().getDelayTimeModel().getBranches().getBranchCount() < 1) return 0;
				if(!active.getHeaders().hasHeader("Trace", "Branch_DelayTime"))return 0;
				int selectedBranch = this.delayTimeBranchCombo.getSelectedIndex();
				int h = active.getHeaders().getHeaderIndex("Trace","Branch_DelayTime");
				int result = 0;

				for(int i=0; i<active.getTraceCount(); i++)
				{
					Trace t = active.getTrace(i);
					int branch = t.getHeaderValues().getInt(h);
					// Counting clears visible and highlighted on every trace, and re-highlights
					// only the traces that are counted.
					t.state.visible = false;
					t.state.highlighted = false;

					if(branch < 1) continue;
					if(branch == selectedBranch || selectedBranch == 0)
					{
						result++;
						t.state.highlighted = true;
					}
				}
				
				return result;
			}
			else if(!this.limitByHeaderButton.isSelected())
				return 0;
			
			String table = this.headerSelector.getTable();
			String column = this.headerSelector.getColumn();
			if(!active.getHeaders().hasHeader(table,column)) return 0;
			int h = active.getHeaders().getHeaderIndex(table,column);

			double lowValue = NumberParser.parseDouble(this.minField, 0, -1e30, 1e30);
			double highValue = NumberParser.parseDouble(this.maxField, 0, -1e30, 1e30);
			int result = 0;
			
			for(int i=0; i<active.getTraceCount(); i++)
			{
				double value = active.getTrace(i).getHeaderValues().getDouble(h);

				// The range is inclusive at both ends. If min is greater than max, no trace
				// counts.
				if(value >= lowValue && value <= highValue) result++;
			}
			
			return result;
		}
		catch (Exception e) 
		{
			ErrorLogger.log(e);
		}
		
		return 0;
	}
	
	/**
	 * After determining how to visibility settings, apply those settings to the data set.
	 * 
	 * @param active The data set whose visibility settings will be changed.
	 */
	public void applyVisibleTraces(DataSet active) {
		
		try 
		{
			if(active == null) return;
			for(int i=0; i<active.getTraceCount(); i++) 
			{
				// Every trace starts visible and highlighted. Display-all mode and the hybrid
				// branch mode leave every trace highlighted.
				active.getTrace(i).state.visible = true;
				active.getTrace(i).state.highlighted = true;
			}

			if(this.hybridGliBranchButton.isSelected())
			{
				RefractionModel m = RefractionProject.getInstance().getHybridVersionModel();
				
				if(m.getBranchModel().getBranchCount() < 1)
				{
					// With no hybrid branches, the widget switches to display all. This is done
					// through setSelected, so no event is broadcast and every trace stays visible.
					this.displayAllButton.setSelected(true);
					return;
				}

				m.getBranchModel().assignTraceRefractors(active,"Branch_HybridGLI");
				if(!active.getHeaders().hasHeader("Trace", "Branch_HybridGLI")) return;
				int selectedBranch = this.hybridGliBranchCombo.getSelectedIndex();
				int h = active.getHeaders().getHeaderIndex("Trace","Branch_HybridGLI");

				for(int i=0; i<active.getTraceCount(); i++)
				{
					Trace t = active.getTrace(i);
					int branch = t.getHeaderValues().getInt(h);
					t.state.visible = false;

					if(branch < 1) continue;
					// Traces with a branch below 1 stay hidden. Index 0 shows every trace with
					// branch 1 or above.
					if(branch == selectedBranch || selectedBranch == 0)
						t.state.visible = true;
				}
				
				return;
			}
			else if(this.delayTimeBranchButton.isSelected())
			{
				if(RefractionProject.getInstance().getDelayTimeModel().getBranches().getBranchCount() < 1)
				{
					// With no delay time branches, the widget falls back to display all, and all
					// traces stay visible.
					this.displayAllButton.setSelected(true);
					return;
				}
				
				if(!active.getHeaders().hasHeader("Trace", "Branch_DelayTime"))return;
				int selectedBranch = this.delayTimeBranchCombo.getSelectedIndex();
				int h = active.getHeaders().getHeaderIndex("Trace","Branch_DelayTime");

				for(int i=0; i<active.getTraceCount(); i++)
				{
					Trace t = active.getTrace(i);
					int branch = t.getHeaderValues().getInt(h);
					t.state.visible = false;
					t.state.highlighted = false;

					if(branch < 1) continue;
					if(branch == selectedBranch || selectedBranch == 0)
					{
						t.state.visible = true;
						t.state.highlighted = true;
					}
				}
				
				return;
			}
			else if(!this.limitByHeaderButton.isSelected())
				return;
			
			String table = this.headerSelector.getTable();
			String column = this.headerSelector.getColumn();
			if(!active.getHeaders().hasHeader(table,column)) return;
			int h = active.getHeaders().getHeaderIndex(table,column);

			double minValue = NumberParser.parseDouble(this.minField, 0, -1e30, 1e30);
			double maxValue = NumberParser.parseDouble(this.maxField, 0, -1e30, 1e30);
			
			for(int i=0; i<active.getTraceCount(); i++) 
			{
				Trace t  = active.getTrace(i);
				double value = t.getHeaderValues().getDouble(h);

				// Only the visible flag is set in this mode, so every trace keeps the highlight
				// set at the start.
				t.state.visible = value >= minValue && value <= maxValue;
			}
		}
		catch (Exception e) 
		{
			ErrorLogger.log(e);
		}
	}
	
	@Override
	public void mouseClicked(MouseEvent e)
	{
	}
	
	@Override
	public void mousePressed(MouseEvent e) {
	}
	
	@Override
	public void mouseReleased(MouseEvent e) {
	}
	
	@Override
	public void mouseEntered(MouseEvent e) {
	}
	
	@Override
	public void mouseExited(MouseEvent e) {
	}
	
	/**
	 * Changes the data source used to populate the sources of header options.
	 * 
	 * @param value The new data source.
	 */
	public void setEnsembleData(TraceHeader value)
	{
		try 
		{
			this.headerSelector.setHeaders(value);
		}
		catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	protected ActionBroadcaster changeNotifier = new ActionBroadcaster();
	
	/**
	 * Used for broadcasting events when setting change.
	 * 
	 * @return The object broadcasting change events.
	 */
	public ActionBroadcaster getChangeNotifier() {
		return this.changeNotifier;
	}
	
	/**
	 * Sets the delay time or hybrid refraction branch preview of traces based on their branch value.
	 * 
	 * @param index The index of the branch to display from the delay time or hybrid refraction analysis.
	 */
	public void selectBranch(int index)
	{
		try 
		{
			// Both combos hold the same ten entries, so one bounds check covers both.
			if(index < 0) return;
			if(index >= this.delayTimeBranchCombo.getItemCount()) return;
			
			// updating is false here, so each combo's item events reach itemStateChanged and
			// broadcast.
			this.delayTimeBranchCombo.setSelectedIndex(index);
			this.hybridGliBranchCombo.setSelectedIndex(index);
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	
	/**
	 * Configures the tab for picking either shot, receiver, or bin data.
	 * @param mode The type of picks being edited.
	 */
	public void setMode(AssignmentMode mode)
	{
		try 
		{
			this.mode = mode;
			this.headerSelector.setCurrentHeaderType(mode);
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	
	/**
	 * Used to set the header value range of the visible traces for the control.
	 * 
	 * @param table The header table.
	 * @param column The header column.
	 * @param min The minimum value of the range.
	 * @param max The maximum value of the range.
	 * @param notify If true, notify listeners that the visible trace settings have changed.
	 */
	public void setHeaderRange(String table, String column, double min, double max, boolean notify)
	{
		try 
		{
			// Suppresses itemStateChanged broadcasts while the fields change. onChange does not
			// check this flag.
			this.updating = true;
			
			this.headerSelector.setSelection(table, column);
			this.minField.setText(Double.toString(min));
			this.maxField.setText(Double.toString(max));
			// setSelected fires no ActionEvent, so headerPanel's enabled state is not updated
			// here.
			this.limitByHeaderButton.setSelected(true);

			if(notify)
				this.changeNotifier.notifyListeners(this, null);
			
			this.updating = false;
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
		
		// Cleared again after the catch so an exception cannot leave broadcasts suppressed.
		this.updating = false;
	}

	
	protected boolean updating = false;
	
	/**
	 * Used to set the widget so that all traces are visible.
	 * 
	 * @param notify If true, notify listeners that the visible trace settings have changed.
	 */
	public void selectDisplayAll(boolean notify)
	{
		try
		{
			this.updating = true;
			
			this.displayAllButton.setSelected(true);

			if(notify)
				this.changeNotifier.notifyListeners(this, null);
			
			this.updating = false;
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
		
		this.updating = false;
	}
	
	/**
	 * Used to set the widget to display delay time branches.
	 * 
	 * @param notify If true, notify listeners that the visible trace settings have changed.
	 */
	public void selectDelayTimeBranches(boolean notify)
	{
		try
		{
			this.updating = true;

			this.delayTimeBranchButton.setSelected(true);
			// The item events from resetting the combo are suppressed, so notify alone decides
			// whether listeners hear about it.
			this.delayTimeBranchCombo.setSelectedIndex(0);

			if(notify)
				this.changeNotifier.notifyListeners(this, null);
			
			this.updating = false;
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
		
		this.updating = false;
	}
	

	/**
	 * Responds to events sent by the user interface buttons.
	 * @param e
	 */	
	@Override
	public void actionPerformed(ActionEvent e) 
	{
		try 
		{
			this.headerPanel.setEnabled(this.limitByHeaderButton.isSelected());
			this.changeNotifier.notifyListeners(this, null);
		}
		catch (Exception ex) 
		{
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Broadcasts change events when the user changes combo box values.
	 * @param e
	 */
	@Override
	public void itemStateChanged(ItemEvent e) {
		
		try 
		{
			// Skips the item events raised by the programmatic combo changes in the methods that
			// set updating.
			if(this.updating) return;
			this.changeNotifier.notifyListeners(this, null);
		}
		catch (Exception ex ) 
		{
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Broadcasts changes when items are changed in child objects.
	 * 
	 * @param source The object broadcasting the event.
	 * @param value	Information associated with the object broadcasting the event.
	 */
	public void onChange(Object source, Object value) {
		
		try 
		{
			// Every child event is forwarded, whatever its source.
			this.changeNotifier.notifyListeners(this, null);
		}
		catch (Exception e) 
		{
			ErrorLogger.log(e);
		}
	}
}
