package com.BrasaLin.Windows.Java2D.Ensemble;

import com.PecosCore.Data.ParamFile;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.dataset.TraceHeader;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.util.Broadcaster;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.Extent;
import com.PecosCore.util.NumberFormatter;
import com.BrasaLin.graphics.FontCache;
import com.BrasaLin.graphics.TickSpacing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 * Plots one header value per trace as a dot in that trace's screen column, over a vertical grid
 * scaled to the visible values. A mouse press opens a menu that chooses which table and column to
 * plot.
 */
public class Java2D_EnsembleHeaderPlotWidget extends JPanel implements ActionListener, MouseListener {
	protected static final Font smallFont = new Font("SansSerif", Font.PLAIN, 9);
	protected static final Font titleFont = new Font("SansSerif", Font.PLAIN, 12);
	protected static final Color textColor = new Color(0, 0, 0);
	protected static final Color blackColor = new Color(0, 0, 0);
	protected static final Color blueColor = new Color(0, 0, 255);
	protected static final Color redColor = new Color(255, 0, 0);

	protected static final Color gridColor = new Color(200, 200, 200);
	protected static final Color greenColor = new Color(44, 255, 44);
	
	public Color backgroundColor = new Color(255, 255, 240);
	public Color pointColor = Color.BLUE;
	public double zoomFactor = 5.0;
	
	protected ParamFile tableConfig;
	public int leftMargin = 0;  // The pixel column on the left where data begins
	protected Extent stats = new Extent();
	protected TraceHeader ensemble = null;  // Current dataset ensemble
	protected DataSet dataSource = null;
	protected String traceKey,offsetKey;
	
	/* Fixed axis ranges for table/column pairs */
	protected class RangeEntry {
		public String table = "";
		public String column = "";
		/**
		 * paintComponent uses min and max when table and column match the plotted table and
		 * column.
		 */
		public double min = 0, max = 0;
	}
	protected ArrayList<RangeEntry> ranges =new ArrayList<RangeEntry>();
	public void clearRanges() {
		ranges.clear();
		repaint();
	}
	/**
	 * Entries are keyed by table and column, compared ignoring case, so a matching entry is
	 * updated in place instead of being added again.
	 */
	public void setRange(double min,double max,String table, String column) {
		try {
			for(RangeEntry curr : ranges) {
				if(curr.table.equalsIgnoreCase(table) && curr.column.equalsIgnoreCase(column)) {
					curr.min = min;
					curr.max = max;
					return;
				}
			}
			RangeEntry newEntry = new RangeEntry();
			newEntry.table = table;
			newEntry.column = column;
			newEntry.min = min;
			newEntry.max = max;
			ranges.add(newEntry);
			repaint();
		}catch(Exception e) {
			ErrorLogger.log(e);
		}
	}
	
	protected static class MenuItem extends JMenuItem {
		public String tableName="", columnName="";
		public MenuItem(String table,String column){
			super();
			this.tableName=table;
			this.columnName=column;
		}
	}
	protected JPopupMenu popupMenu=null;
	/**
	 * These default keys are used until setConfig or setKeys replaces them.
	 */
	public Java2D_EnsembleHeaderPlotWidget() {
		try {
			addMouseListener(this);
			traceKey="Trace";
			offsetKey="Offset";
		}catch(Exception e){
			ErrorLogger.log(e);
		}
	}
	public void setConfig(ParamFile table_config) {
		try {
			tableConfig = table_config;
			traceKey=tableConfig.getString("Table","Trace");
			offsetKey=tableConfig.getString("Column","Offset");
		}catch(Exception e) {
			ErrorLogger.log(e);
		}
	}
	/**
	 * Writing the keys back keeps the chosen table and column stored in the config; without a
	 * config only the fields change.
	 */
	public void setKeys(String TraceKey,String OffsetKey){
		try {
			traceKey=TraceKey;
			offsetKey=OffsetKey;
			if(tableConfig != null) {
				tableConfig.setString("Table", traceKey);
				tableConfig.setString("Column", offsetKey);
			}
		}catch(Exception e) {
			ErrorLogger.log(e);
		}
	}
	/**
	 * Only menu items built by showPopupMenu carry a table and column, so events from any other
	 * source are ignored.
	 */
	public void actionPerformed(ActionEvent event) {
		try {
			if(event.getSource() instanceof MenuItem == false) return;
			MenuItem menuItem=(MenuItem) event.getSource();
			setKeys(menuItem.tableName, menuItem.columnName);
			repaint();
		}catch(Exception e) {
			ErrorLogger.log(e);
		}
	}
	/**
	 * A copy of the header set is kept so later changes in the source's headers can be detected
	 * with matches(). Clearing popupMenu forces it to be rebuilt from the new tables and columns.
	 */
	public void setDataSource(DataSet new_trace_source) {
		try {
			dataSource = new_trace_source;
			if(dataSource != null) {
				if(ensemble == null) {
					ensemble = dataSource.getHeaderSet().copy();
					popupMenu=null;
				}
				if(dataSource.getHeaderSet().matches(ensemble) == false) {
					ensemble = dataSource.getHeaderSet().copy();
					popupMenu=null;
				}
			}
			repaint();
		}catch(Exception e) {
			ErrorLogger.log(e);
		}
	}
	public boolean highlightByTrace = false;
	public void paintComponent(Graphics graphics) {
		try {
				Graphics2D graphics2d = (Graphics2D) graphics;
				// Paint the background
				Dimension windowSize = getSize();
				graphics2d.setColor(backgroundColor);
				graphics2d.fillRect(0, 0, windowSize.width, windowSize.height);
				// Draw a line marking the left edge of the data display
				graphics2d.setColor(gridColor);
				graphics2d.drawLine(leftMargin, 0, leftMargin, windowSize.height);
				
				// Return if there is no data source
				if(dataSource == null) return;
				// The source's headers can change after setDataSource, so the cached copy and the
				// menu are refreshed here too.
				if(!dataSource.getHeaderSet().matches(ensemble)){
					ensemble=dataSource.getHeaderSet().copy();
					popupMenu=null;
				}
					
				// Highlight the traces with the currently selected IDs
				if(highlightByTrace) {
					if(dataSource.getHeaderSet().hasColumn("Trace", "ShotID")) {
						int shotIDColumn = dataSource.getHeaderSet().getColumnIndex("Trace", "ShotID");
						// Find traces that have a matching shot ID
						for(int iTrace = 0;iTrace < dataSource.getTraceCount();iTrace++) {
							Trace trace = dataSource.getTrace(iTrace);
							int shotID = trace.getHeaderRow().getInt(shotIDColumn);
							int xx = trace.display.x + leftMargin;
							if(shotID==Broadcaster.getSelectedShotId()&&trace.display.visible&&xx>=0&&xx< windowSize.width) {
								// Highlight the trace column
								graphics2d.setColor(greenColor);
								// A 7-pixel band from xx-3 to xx+3, centered on the trace column.
								graphics2d.fillRect(xx - 3,0, 7,windowSize.height);
							}
						}
					}
					if(dataSource.getHeaderSet().hasColumn("Trace", "ReceiverID")) {
						int col = dataSource.getHeaderSet().getColumnIndex("Trace", "ReceiverID");
						// Find traces that have a matching receiver ID
						for(int iTrace = 0; iTrace < dataSource.getTraceCount(); iTrace++) {
							Trace trace = dataSource.getTrace(iTrace);
							int receiverID = trace.getHeaderRow().getInt(col);
							int xx = trace.display.x + leftMargin;
							if(receiverID == Broadcaster.getSelectedReceiverId() && trace.display.visible && xx >= 0 && xx < windowSize.width) {
								// Highlight the trace column
								graphics2d.setColor(greenColor);
								graphics2d.fillRect(xx - 3, 0, 7, windowSize.height);
							}
						}
					}
				}
				else {
					// Get the column numbers of the ShotID and ReceiverID from the shot and receiver tables
					if(dataSource.getHeaderSet().hasColumn("Shot", "ShotID") && dataSource.getHeaderSet().hasColumn("Receiver", "ReceiverID")) {
						int shotIDColumn = dataSource.getHeaderSet().getColumnIndex("Shot", "ShotID");
						int receiverIDColumn = dataSource.getHeaderSet().getColumnIndex("Receiver", "ReceiverID");
						// Find traces that have a matching shot and receiver id
						for(int iTrace = 0;iTrace < dataSource.getTraceCount();iTrace++) {
							Trace trace = dataSource.getTrace(iTrace);
							int receiverID = trace.getHeaderRow().getInt(receiverIDColumn);
							int shotID = trace.getHeaderRow().getInt(shotIDColumn);
							int xx = trace.display.x + leftMargin;
							if(receiverID == Broadcaster.getSelectedReceiverId() && shotID == Broadcaster.getSelectedShotId() && trace.display.visible && xx >= 0
								&& xx < windowSize.width) {
								// Highlight the trace column
								graphics2d.setColor(greenColor);
								graphics2d.fillRect(xx - 3, 0, 7, windowSize.height);
							}
						}
					}
				}
				
				// Get the column number for the indicated key
				if(ensemble.hasColumn(traceKey,offsetKey)==false) return; 
				int keyColumn = ensemble.getColumnIndex(traceKey,offsetKey);
				// Analyze the key values to determine the y scale and zoom range
				stats.reset();
				for(int iTrace = 0;iTrace < dataSource.getTraceCount();iTrace++) {
					Trace trace = dataSource.getTrace(iTrace);
					int xx = trace.display.x + leftMargin;
					if(trace.display.visible && xx >= 0 && xx < windowSize.width) {
						double keyValue = trace.getHeaderRow().getDouble(keyColumn);
						stats.include(keyValue);
					}
				}
				if(stats.isValid() == false) return;
				stats.expand(zoomFactor);
				
				// Determine the minimum and maximum key values, overridden by a fixed range if one is set
				double maxKey = stats.getMax();
				double minKey = stats.getMin();
				// A fixed range stored with setRange for the current table and column replaces the
				// computed limits.
				try {
					for(RangeEntry curr : ranges) {
						if(curr.table.equalsIgnoreCase(traceKey) && curr.column.equalsIgnoreCase(offsetKey)) {
							minKey = curr.min;
							maxKey = curr.max;
						}
					}	
				}catch(Exception e){}
				// Maps maxKey to pixel row 0 and minKey to row height-1. With height 401, min 0
				// and max 100, yScale is -4 and yOffset is 400, so 100 maps to 0 and 0 maps to
				// 400.
				double yScale = -(double) (windowSize.height - 1) / (maxKey - minKey);  // Use - sign because y increases down the image
				double yOffset = 0.0 - yScale * maxKey;
				
				// Determine the spacing of horizontal gridlines in data units
				double spacing = TickSpacing.niceInterval(stats.getRange(), 5);
				
				/* draw y values on the left side with numbers and lines across the screen at the distance specified */
				double currentOffset = spacing * (int) (minKey / spacing);
				// Indicate the font to use for drawing grid labels
				graphics2d.setFont(FontCache.smallFont);
				FontMetrics metrics = graphics2d.getFontMetrics();
				int textHeight = metrics.getHeight();
				// Draw each y grid line from the key minimum to the key maximum
				graphics2d.setColor(Color.lightGray);
				int recentLabelY = -99999;  // Pixel y coordinate where the last label was drawn
				// Gridlines start at minKey truncated toward zero to a multiple of spacing: min 37
				// with spacing 10 starts at 30, and min -37 starts at -30. Spacing comes from the
				// expanded stats range even when a fixed range is set.
				while(currentOffset < maxKey) {
					String number = NumberFormatter.format(currentOffset,stats.getRange(), true);
					int labelY = (int) (currentOffset * yScale + yOffset);
					// Draw the gridline
					graphics2d.setColor(Color.lightGray);
					graphics2d.drawLine(leftMargin, labelY, windowSize.width, labelY);
					// Draw the graph label
					graphics2d.setColor(Color.BLACK);
					metrics = graphics2d.getFontMetrics();
					int stringWidth = metrics.stringWidth(number);
					// Labels are right-aligned 2 pixels left of leftMargin, so leftMargin must be
					// wide enough to hold them.
					int xOffset = leftMargin - stringWidth - 2;		// label x coordinates
					// Draw the label only if it is far enough from the previous one
					if(Math.abs(labelY - recentLabelY) > 14) {
						recentLabelY = labelY;
						// The +4 lowers the baseline so the digits sit roughly centered on the
						// gridline.
						graphics2d.drawString(number, xOffset, labelY + 4);  // text positioning
					}
					// Draw the next line value
					currentOffset += spacing;
				}		
			
				/* list the key and column name at the top and bottom of the screen */
				graphics2d.setColor(Color.BLACK);
				String label = traceKey + " - " + offsetKey;
				// metrics still belongs to FontCache.smallFont, which stays the current font, so
				// the title is measured and drawn in it.
				int stringWidth = metrics.stringWidth(label);
				int xOffset = windowSize.width / 2 - stringWidth / 2;
				graphics2d.drawString(label, xOffset,textHeight);  // text positioning
				// Draw the label on the bottom of the drawing area
				graphics2d.drawString(label, xOffset, windowSize.height - 2);  // text positioning
				
				/* paint all the points */
				graphics2d.setColor(pointColor);
				for(int i = 0;i < dataSource.getTraceCount();i++) {
					// What is the x position for this trace?  If off screen skip it
					Trace trace = dataSource.getTrace(i);
					int x = trace.display.x + leftMargin;
					// Each dot is a 5x5 circle centered on the trace column and its key value. It
					// uses the same visibility test as the stats loop.
					if(trace.display.visible && x >= 0 && x < windowSize.width) {
						// Draw a small circle at the correct spot
						graphics2d.fillOval(x-2,(int) (yScale * trace.getHeaderRow().getDouble(keyColumn) + yOffset)-2,5,5);
					}
				}							
		}catch(Exception e){
			ErrorLogger.log(e);
		}
	}
	public void mouseClicked(MouseEvent arg0) {}
	public void mouseEntered(MouseEvent arg0) {}
	public void mouseExited(MouseEvent arg0) {}
	protected void showPopupMenu(MouseEvent event) {
		try {
			if(dataSource == null) return;
			if(ensemble == null) return;
			// The menu is built once and cached until setDataSource or paintComponent clears it
			// after a header change.
			if(popupMenu == null) {
				// Create the menu
				popupMenu = new JPopupMenu();
				// Add a menu for each table and column that is viewable
				ArrayList<String> tables = ensemble.getTableNames();
				for(String table : tables) {
					JMenu parentMenu = new JMenu(table);
					popupMenu.add(parentMenu);
					JMenu delayTimeMenu = new JMenu("Delay time data");
					parentMenu.add(delayTimeMenu);
					JMenu staticsMenu = new JMenu("Statics");
					parentMenu.add(staticsMenu);
					ArrayList<String> columns = ensemble.getColumnNames(table);
					for(String column : columns) {
						MenuItem menuItem = new MenuItem(table, column);
						menuItem.setText(column);
						menuItem.addActionListener(this);
						// Columns prefixed DTA_ go under "Delay time data" and STATICS_ under
						// "Statics". Both submenus are added to every table, even when they end up
						// empty.
						if(column.startsWith("DTA_") == true) delayTimeMenu.add(menuItem);
						else if(column.startsWith("STATICS_") == true) staticsMenu.add(menuItem);
						else parentMenu.add(menuItem);
					}
				}
			}
			// Show the menu
			popupMenu.show(event.getComponent(), event.getX(), event.getY());
			popupMenu.setVisible(true);
		}catch(Exception e) {
			ErrorLogger.log(e);
		}
	}	
		
	/**
	 * Any mouse button press opens the menu.
	 */
	public void mousePressed(MouseEvent event) {
		try {
			showPopupMenu(event);
		}catch(Exception e) {
			ErrorLogger.log(e);
		}
	}
	public void mouseReleased(MouseEvent arg0) {}
	
	
}
