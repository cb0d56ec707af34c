/*
 * Builds a "QC" menu on a supplied menu bar and routes each item's click either to a shot-gather
 * export or to the application's window host, which opens a widget given by class name. The
 * constructor creates the items through addMenuItem, which makes this object the listener of each
 * one, so actionPerformed identifies the clicked item by comparing the event source with the
 * stored item fields. The export reads the project's shot table, takes the record length from the
 * first shot's first trace and appends at most 100 shots to one file.
 */
package com.BrasaLin.Windows.Stack;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Windows.Shared.WindowHost;
import com.PecosCore.util.AppContext;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.FileDialogs;
import com.BrasaLin.Windows.Java2D.Ensemble.Java2D_EnsembleSnapshotViewerWidget;
import com.BrasaLin.Windows.LWRS.LwrsWidget;
import com.BrasaLin.Windows.Synthetic.Synthetic2DWidget;
import com.BrasaLin.Windows.Volume.VolumeWellTopManagerWidget;
import com.BrasaLin.storage.EnsembleFileWriter;
import com.BrasaLin.survey.RefractionProject;
import com.PecosCore.ensemble.DataSet;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

public class QcMenu implements ActionListener
{
	protected JMenu menu = new JMenu("QC");
	protected JMenuItem stackVelocityItem;
	protected JMenuItem profileStacksItem;
	protected JMenuItem extraItem;
	protected JMenuItem syntheticItem;
	protected JMenuItem ulwsItem;
	protected JMenuItem wellTopsItem;
	protected JMenuItem snapshotItem;
	protected JMenuItem exportShotItem;
	protected JMenuItem placeholderItem;
	
	/**
	 * The well-tops, extra and placeholder item fields stay null, and an action event's source can
	 * never be null, so their branches in actionPerformed never match (the well-tops window reads a
	 * volume project, which this frame never opens).
	 */
	public QcMenu(JMenuBar menuBar)
	{
		try {
			menuBar.add(menu);
			stackVelocityItem = addMenuItem(menu, "Stacking velocity picker");
			profileStacksItem = addMenuItem(menu, "View stacks along profile");
			menu.addSeparator();
			snapshotItem = addMenuItem(menu, "Ensemble snapshot viewer");			
			syntheticItem = addMenuItem(menu, "2D synthetics");
			ulwsItem = addMenuItem(menu, "ULWS");
			exportShotItem = addMenuItem(menu, "Export shot gathers");
		}
		catch(Exception ex) { ErrorLogger.log(ex); }
	}
	
	/**
	 * Adds a labelled item to the given menu and registers this object as its action listener. It
	 * returns null only when creating or adding the item throws; the caller's field then stays
	 * null, and that item's branch in actionPerformed can never match.
	 */
	protected JMenuItem addMenuItem(JMenu menu, String itemName)
	{
		try {
			JMenuItem item = new JMenuItem(itemName);
			menu.add(item);
			item.addActionListener(this);
			
			return item;
		}
		catch(Exception ex) { ErrorLogger.log(ex); }
		
		return null;
	}
	
	protected void throwTestException() throws Exception
	{
		try {
			throw new Exception("Sample exception");
		}
		catch(Exception ex) { ErrorLogger.log(ex); }
	}
	
	protected void exportShotGathers()
	{
		try {
			// The chosen path goes straight to the writer constructor further down.
			String path = FileDialogs.chooseFile();
			DataTable table = RefractionProject.getInstance().getShotTable();
			int shotIdColumn = table.getColumnIndex("ShotID");
			// Row 0's ShotID is loaded once before the loop only to learn the sample count that
			// sizes the writer.
			int firstShotRow = table.getInt(0, shotIdColumn);
			
			// One DataSet is passed to every loadShot call and then to appendRecord, so each
			// record is taken from the set as the latest load left it.
			DataSet x = new DataSet();
			RefractionProject.getInstance().loadShot(x, firstShotRow, true);
			// The writer is built with this count, so the record length comes from trace 0 of the
			// first shot alone.
			int numSamples = x.getTrace(0).getData().getSampleCount();
			// Exports at most the first 100 shots
			int fileRecordCount = Math.min(100, table.getRowCount());
			EnsembleFileWriter records = new EnsembleFileWriter(path, numSamples);
			// Tracking is declared with the same count the loop runs: 100 for a table of 250 rows,
			// or 40 for a table of 40 rows.
			records.startTracking("Shot", "ShotID", fileRecordCount);
			for(int i = 0; i < fileRecordCount; i++) {
				int shotRow = table.getInt(i, shotIdColumn);
				RefractionProject.getInstance().loadShot(x, shotRow, true);
				// Each record is keyed by that row's ShotID value, and the same two -9999
				// arguments are passed for every shot.
				records.appendRecord(x, shotRow, -9999, -9999);
				System.out.println(String.format("%d of %d", i, table.getRowCount()));
			}
			// If any load or append throws, the exception is logged and writeFile is not reached.
			records.writeFile();
		}
		catch(Exception ex) { ErrorLogger.log(ex); }
	}
	
	protected void placeholderAction()
	{
	}	
	
	@Override
	public void actionPerformed(ActionEvent event) 
	{
		try {
			WindowHost host = AppContext.getInstance().getWindowHost();
			
			// Every matching branch returns, so one click triggers at most one action. Each widget
			// branch passes the class name, a title and a menu title to the host.
			if(placeholderItem == event.getSource()) {
				placeholderAction();
				return;
			}
			
			if(exportShotItem == event.getSource()) {
				exportShotGathers();
				return;
			}
			
			if(event.getSource() == wellTopsItem) {
				host.openWidget(VolumeWellTopManagerWidget.class.getName(), "Well tops", "Well tops", true);
				return;
			}
			
			if(event.getSource() == ulwsItem) {
				host.openWidget(LwrsWidget.class.getName(), "ULWS", "ULWS", true);
				return;
			}
			
			if(event.getSource() == snapshotItem) {
				host.openWidget(Java2D_EnsembleSnapshotViewerWidget.class.getName(), "Snapshot scanner", "Snapshot scanner", true);
				return;
			}
			
			if(event.getSource() == profileStacksItem) {
				host.openWidget(StackProfileCompositeWidget.class.getName(), "Profile stacks", "Profile stacks", true);
				return;
			}
			
			if(event.getSource() == stackVelocityItem) {
				host.openWidget(StackingVelocityPickerWidget.class.getName(), "Stack velocity", "Stack velocity", true);
				return;
			}
			
			if(event.getSource() == syntheticItem) {
				host.openWidget(Synthetic2DWidget.class.getName(), "2D synthetics", "2D synthetics", true);
				return;
			}
		}
		catch(Exception ex) { ErrorLogger.log(ex); }
	}
}
