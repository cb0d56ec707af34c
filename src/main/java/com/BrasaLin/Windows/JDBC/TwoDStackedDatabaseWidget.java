/*
 * Shows a stack of 2D scatter plots of geometry data, with a control panel on the left and the
 * plot stack on the right. Each of the five ColumnSelection rows is tied to the plot slot with the
 * same index, and that slot draws the row's chosen column against the shared horizontal-axis
 * column. Shots are drawn in red and receivers in blue, each only when its check box is ticked.
 * The column combos are filled from the columns common to the Receiver and Shot tables, once at
 * construction and again on "Reload list of columns". Plots are redrawn only on "Reload plot", and
 * only for as many slots as the plot count combo selects.
 */
package com.BrasaLin.Windows.JDBC;

import com.PecosCore.Data.DataTable;
import com.PecosCore.util.LayoutHelper;
import com.PecosCore.util.NumberParser;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ColumnNames;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.Windows.Shared.ComboStringListWrapper;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.ApplicationFrames.WidgetDescriptor;
import com.BrasaLin.Windows.Java2D.Geometry.GridLines;
import com.BrasaLin.Windows.Java2D.Geometry.PointLayer;
import com.BrasaLin.Windows.Java2D.Java2D_PointSymbol_ComboBox;
import com.BrasaLin.Windows.Java2D.Java2D_VerticalStackWidget;
import com.BrasaLin.Windows.Java2D.Java2D_Widget;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.survey.RefractionProject;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSplitPane;
import javax.swing.JTextField;

/**
 * The class listens to its own two buttons through actionPerformed and to the plot count combo
 * through itemStateChanged. It also registers as the change listener of the combo broadcasters,
 * but onChange does nothing, so changing a combo has no effect until "Reload plot" is pressed.
 */
public class TwoDStackedDatabaseWidget extends JSplitPane implements ActionBroadcaster.ChangeListener2, WidgetDescriptor, ActionListener, ItemListener
{
	/**
	 * For controlling which column is plotted
	 */
	protected class ColumnSelection
	{
		public JCheckBox srcCheckBox = new JCheckBox("SRC");
		public JCheckBox recCheckBox = new JCheckBox("REC");
		public ComboStringListWrapper columnCombo = new ComboStringListWrapper();
		/**
		 * These hold the layers made by the latest updatePlot for this slot and are replaced on
		 * every redraw.
		 */
		protected PointLayer shotPlot, receiverPlot;

		public ColumnSelection(ActionListener listener, ActionBroadcaster.ChangeListener2 _changeListener)
		{
			srcCheckBox.addActionListener(listener);
			recCheckBox.addActionListener(listener);
			// Check box clicks go to the action listener, and column choices go to the combo's
			// broadcaster.
			columnCombo.getBroadcaster().addListener(_changeListener);
		} //ColumnSelection
	}//ColumnSelection

	//----------------------------------------------------------------------------------------------

	@Override public String getClassName()
	{return "com.BrasaLin.Windows.JDBC.TwoDStackedDatabaseWidget";}

	//----------------------------------------------------------------------------------------------

	@Override public String getTitle()
	{return "2D plots";}

	//----------------------------------------------------------------------------------------------

	@Override public String getMenuTitle()
	{return "2D plots";}

	//----------------------------------------------------------------------------------------------

	@Override public boolean isClosable()
	{return false;}

	//----------------------------------------------------------------------------------------------

	protected Java2D_VerticalStackWidget plotStack;
	/**
	 * Entries are added in createControls in slot order, so selections.get(i) pairs with
	 * plotStack.getWidget(i).
	 */
	protected ArrayList<ColumnSelection> selections = new ArrayList<>();

	protected Java2D_PointSymbol_ComboBox receiverSymbolCombo = new Java2D_PointSymbol_ComboBox();
	protected Java2D_PointSymbol_ComboBox shotSymbolCombo = new Java2D_PointSymbol_ComboBox();

	protected JTextField symbolSizeField = new JTextField("5");
	protected JComboBox<String> plotCountCombo = new JComboBox<>();
	protected ComboStringListWrapper horizontalAxisCombo = new ComboStringListWrapper();

	protected JButton reloadColumnsButton, reloadPlotButton;

	/**
	 * This sets the number of stack slots, selection rows and plot count entries. Its initializer
	 * runs before the constructor body, so the stack is sized from it.
	 */
	protected int plotCount = 5;

	//----------------------------------------------------------------------------------------------

	public TwoDStackedDatabaseWidget()
	{
		super(JSplitPane.HORIZONTAL_SPLIT);
		try
		{
			// create a set of 2D plots

			plotStack = new Java2D_VerticalStackWidget(plotCount);
			// The stack holds plotCount widgets but shows only 3 at first, matching the plot count
			// combo's default selection.
			plotStack.setSlotCount(3); // start with only showing 3 slots
			plotStack.setAllVisible(false); // initially nothing is visible
			// createControls must run before reloadColumns, because it fills selections and
			// reloadColumns loads items into each selection's combo.
			setLeftComponent(createControls());
			setRightComponent(plotStack);

			reloadColumns();
		}//try
		catch(Exception e)
		{ErrorLogger.ignoreException(e);}
	}//TwoDStackedDatabaseWidget

	//----------------------------------------------------------------------------------------------

	protected JComponent createControls()
	{
		try
		{
			int y;
			int x;

			LinearLayoutWidget layout = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 0, null);

			reloadColumnsButton = layout.addButton("Reload list of columns", this, 0);
			reloadPlotButton = layout.addButton("Reload plot", this, 0);

			// display options for plot

			GridLayoutWidget gl = layout.addGrid(0, "Display options", 0);

			y = 0;

			x = 0;
			gl.addRow(y++, new JLabel("Plot count"), plotCountCombo);
			gl.addRow(y++, new JLabel("Horizontal axis"), horizontalAxisCombo);
			gl.addRow(y++, new JLabel("Symbol size"), symbolSizeField);
			gl.addRow(y++, new JLabel("Receiver symbol"), receiverSymbolCombo);
			gl.addRow(y++, new JLabel("Shot symbol"), shotSymbolCombo);


			horizontalAxisCombo.selectItem("PointNumber");
			horizontalAxisCombo.getBroadcaster().addListener(this);
			// The listener is attached before any items are added. The first addItem selects "1"
			// and sets the slot count to 1, and then setSelectedIndex(2) below sets it to 3.
			// plotStack already exists at that point because the constructor creates it first.
			plotCountCombo.addItemListener(this);

			ColumnSelection selection;

			GridLayoutWidget gl2 = layout.addGrid(0, "Select column", 0);

			for(int i = 0; i < plotCount; i++)
			{
				// Entry i reads i + 1, so the combo's selected index is always one less than the
				// plot count.
				plotCountCombo.addItem(Integer.toString(i + 1));
				selection = new ColumnSelection(this, this);

				gl2.addRow(i , selection.columnCombo, selection.srcCheckBox, selection.recCheckBox, 10, 0, 0);

				selection.recCheckBox.setSelected(true);
				selection.srcCheckBox.setSelected(true);

				selections.add(selection);
			}//for

			// Index 2 is "3", and through itemStateChanged this sets three visible slots.
			plotCountCombo.setSelectedIndex(2); // start with showing only 3 selections

			layout.addSpacing(10);

			LayoutHelper.applyLayout(layout, -2, null, true);
			return layout;

		}//try
		catch(Exception e)
		{ErrorLogger.ignoreException(e);}

		return null;
	}//createControls

	//----------------------------------------------------------------------------------------------

	protected void refreshPlots()
	{
		try
		{
			// The loop bound is inclusive: with "3" selected the index is 2, so slots 0, 1 and 2
			// are redrawn and hidden slots keep their old layers.
			for(int x = 0; x <= plotCountCombo.getSelectedIndex(); x++)
				updatePlot(x);

			plotStack.refreshData();
		}//try
		catch(Exception e)
		{ErrorLogger.ignoreException(e);}
	}//refreshPlots

	//----------------------------------------------------------------------------------------------

	protected void updatePlot(int i)
	{
		try
		{
			RefractionProject project = RefractionProject.getInstance();

			ColumnSelection selection = selections.get(i);
			Java2D_Widget widget = plotStack.getWidget(i);
			// Clearing first stops layers from earlier redraws from piling up in the slot.
			widget.clearElements(); // drop the layers of the slot's previous plot
			widget.getTransform().setLayerType(ViewTransform.LayerType.Normal);
			widget.resetView();

			String horizontal = horizontalAxisCombo.getSelectedString(); // h axis for 2d plots
			// Each slot uses its own column, but every slot shares the same horizontal axis.
			String column = selection.columnCombo.getSelectedString(); // what column is this slot tied to?

			if(selection.srcCheckBox.isSelected())
			{
				// Grid lines are added only in the shot branch, so a slot that plots receivers
				// alone has no grid.
				widget.addElement(new GridLines(), -9999);

				// For example, "PointNumber" on the axis and "Elev" as the column give "SELECT
				// PointNumber, Elev, ShotID FROM Shot".
				String qry2 = String.format("SELECT %s, %s, %s FROM %s", horizontal, column, "ShotID", "Shot");
				DataTable shots = project.getGeometryDatabase().queryTable("Shot", qry2, ColumnNames.DEFAULT);

				selection.shotPlot = new PointLayer();
				selection.shotPlot.visible = true;
				selection.shotPlot.setTable(shots);
				selection.shotPlot.setXFieldName(horizontal);
				selection.shotPlot.setYFieldName(column);
				// The same symbol size field is parsed again for receivers with different bound
				// arguments, so the two layers can end up with different marker sizes.
				selection.shotPlot.markerSize = NumberParser.parseInt(symbolSizeField, 3, 1, 500);
				selection.shotPlot.markerShape = shotSymbolCombo.getSelectedSymbol();
				selection.shotPlot.color = Color.RED;
				widget.addElement(selection.shotPlot, -9999);
			} //if

			if(selection.recCheckBox.isSelected())
			{
				String qry2 = String.format("SELECT %s, %s, %s FROM %s", horizontal, column, "ReceiverID", "Receiver");
				DataTable recs = project.getGeometryDatabase().queryTable("Receiver", qry2, ColumnNames.DEFAULT);

				selection.receiverPlot = new PointLayer();
				selection.receiverPlot.visible = true;
				selection.receiverPlot.setTable(recs);
				selection.receiverPlot.setXFieldName(horizontal);
				selection.receiverPlot.setYFieldName(column);
				selection.receiverPlot.markerSize = NumberParser.parseInt(symbolSizeField, 3, 3, 21);
				selection.receiverPlot.markerShape = receiverSymbolCombo.getSelectedSymbol();
				selection.receiverPlot.color = Color.BLUE;
				widget.addElement(selection.receiverPlot, -9999);
			} //if
		} //try
		catch(Exception e)
		{ErrorLogger.ignoreException(e);}
	} //updatePlot

	//----------------------------------------------------------------------------------------------

	protected void reloadColumns()
	{
		try
		{
			// use the columns that are common to both the shot and receiver tables
			ArrayList<String> columns = RefractionProject.getInstance().getGeometryDatabase().getCommonColumns("Receiver","Shot");
			for(ColumnSelection column : selections)
				column.columnCombo.setItems(columns);

			// The horizontal axis gets the same list, so the axis column can also be selected in
			// both tables.
			horizontalAxisCombo.setItems(columns);
		}//try
		catch(Exception e)
		{ErrorLogger.ignoreException(e);}
	}//reloadColumns

	//----------------------------------------------------------------------------------------------

	@Override public void onChange(Object source, Object data)
	{
	}//handleEvent

	//----------------------------------------------------------------------------------------------

	@Override public void itemStateChanged(ItemEvent e)
	{
		try
		{
			if(e.getSource() == plotCountCombo)
				plotStack.setSlotCount(plotCountCombo.getSelectedIndex() + 1);
		}//try
		catch(Exception ex)
		{ErrorLogger.ignoreException(ex);}
	}//itemStateChanged

	//----------------------------------------------------------------------------------------------

	@Override public void actionPerformed(ActionEvent e)
	{
		try
		{
			RefractionProject project = RefractionProject.getInstance();

			// Reloading columns replaces the combo items but does not redraw; the plots change
			// only through the branch below.
			if(e.getSource() == reloadColumnsButton)
			{
				reloadColumns();
				return;
			}//if

			if(e.getSource() == reloadPlotButton)
			{
				refreshPlots();
				return;
			}//if

		}//try
		catch(Exception ex)
		{ErrorLogger.ignoreException(ex);}

	}//actionPerformed

	//----------------------------------------------------------------------------------------------

}//class TwoDStackedDatabaseWidget
