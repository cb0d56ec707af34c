package com.BrasaLin.Windows.Refraction.Picking;

import com.PecosCore.Windows.Markers.MarkerShape;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Windows.Shared.ColorCellEditor;
import com.BrasaLin.Windows.Shared.ColorRenderer;

import java.awt.Color;

import javax.swing.JComboBox;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * This widget displays a list of available pick colors in a table.
 * 
 *
 */
public class PickDisplayWidget  extends JScrollPane implements ActionBroadcaster.ChangeListener2 {

	/**
	 * This is the list of all picks.  It extends from table model
	 */
	protected PickTableModel model = PickTableModel.getInstance();
	
	/**
	 * This table displays all pick types available to the user
	 */
	protected JTable table = new JTable();
	
	/**
	 * This is an object used to n otify watchers that something has happened in
	 * this UI
	 */
	protected ActionBroadcaster notifier = new ActionBroadcaster();
	
	/**
	 * @return Returns the object we use to subscribe to knowledge of modifications in pick characteristics.
	 */
	public ActionBroadcaster getNotifier() {
		return notifier;
	}

	/**
	 * This is a combo box used to select the type of pick marker to use
	 */
	protected JComboBox<String> typeCombo =  new JComboBox<String>();
	
	
	/**
	 * Constructor that builds the UI for this widget
	 */
	public PickDisplayWidget() {
		
		// model is the shared PickTableModel instance, so this widget hears pick changes made
		// through any view of it.
		try {
			
			// add the table to the scroll pane
			this.setViewportView(table);
			
			// register us as a listener of pick events
			model.getListeners().addListener(this);
			
			
			// now set our pick table as the table model
			table.setModel(model);
			// The color renderer and editor below are bound by column class, so they apply to
			// whichever columns the model reports as Color.
			table.setGridColor(Color.LIGHT_GRAY);
			table.setShowGrid(true);
			
			// we want colors to be drawn with a color renderer
			table.setDefaultRenderer(Color.class,new ColorRenderer(true));			
			
			// link the color column to a color editor
			table.setDefaultEditor(Color.class,new ColorCellEditor());
			
			
			// populate combo box of pick types
			for (MarkerShape marker : MarkerShape.values())
				typeCombo.addItem(marker.toString());
			
			// These widths assume the model has at least four columns. Columns 1 to 3 are capped
			// at 30 pixels.
			table.getColumnModel().getColumn(PickTableModel.PickColumns.COLUMN_NAME).setMinWidth(90);
			table.getColumnModel().getColumn(PickTableModel.PickColumns.COLUMN_SHOW).setMaxWidth(30);
			
			table.getColumnModel().getColumn(PickTableModel.PickColumns.COLUMN_COLOR).setMaxWidth(30);
			
			table.getColumnModel().getColumn(PickTableModel.PickColumns.COLUMN_SIZE).setMaxWidth(30);
									
			
			
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
		
	}



	@Override
	public void onChange(Object source, Object parameter) {
		
		try {
			
			// Only changes from the pick model are forwarded, and the rebroadcast carries this
			// widget as its source.
			if (source != model) return;
			
			// if the pick characteristics changed, we need to let our watchers know
			// which have pick graph information 
			notifier.notifyListeners(this, null);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
		
	}


	/**
	 * Call this method to synchronize the pick data store with the specified graph. Any missing
	 * traces for picks will be added to the graph
	 * @param graph - Graph to draw pick traces to
	 */
	public void drawTo(DataSet graph) {
		
		try {
			
			model.syncWithTrace(graph);			
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}
	
}
