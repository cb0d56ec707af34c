package com.BrasaLin.Windows.Refraction.Picking;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Windows.Shared.ProgressListener;
import com.PecosCore.Data.store.PickDataStore;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.LayoutHelper;
import com.PecosCore.util.NumberParser;
import com.BrasaLin.Data.export.TraceProcessor;
import com.BrasaLin.Windows.Shared.ScrollTable;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.SurveyTools;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

/**
 * Widget that implements algorithms to group traces into groups based on source-receiver offset
 * 
 *
 */
public class OffsetBinNavigationWidget extends  LinearLayoutWidget implements ProgressListener, ActionListener, ListSelectionListener   {

	
	/**
	 * This class represents a single offset bin. It stores the starting offset, ending offset, and the number of traces in
	 * the bin. It also stores a list of trace indices associated with the bin
	 *
	 */
	protected class Bin {
		
		/**
		 * When using offset binning, we can split the bins into positive offset and negative offset. If this field is equal
		 * to +1, that means we are listing the trace indices associated with positive offset
		 */
		public int sign=1;
		
		/**
		 * offset of the starting range of this bin
		 */
		public double minOffset;
		
		/** 
		 * offset of the end range of this bin
		 */
		public double maxOffset;
		
		/**
		 * Number of traces associated with this bin
		 */
		public int count=0;
		
		/**
		 * Indices of all traces associated with this bin. This array is allocated with exactly count values
		 */
		public long[] indices;
	}
	
	/**
	 * This class takes care of scanning though the pick data store and building the offset bins
	 */
	protected class BinBuilder extends TraceProcessor {
		
		/**
		 * The bin size
		 */
		protected double binSize = 100;
		
		/**
		 * Should we calcualte signed offset bins
		 */
		public boolean signed = false;
		
		/**
		 * We scan the pick data store more than once. For efficiency, we perform many operations during each of these scans. However, we 
		 * need the process of the trace to be changed during difference scans. On the first scan we only find the maximum
		 * trace offset. On the second scan, we count the traces in each offset bin. On the third scan we find the trace indices.
		 * This variable stores our current scan index
		 */
		protected int pass = 0;

		
		/**
		 * The offset bins built by the bin builder. This list will get filled after .build() is called
		 */
		public ArrayList<Bin> bins = new ArrayList<Bin>();

		/**
		 * This is a cache of the projected positions of all sources. 
		 */
		protected double[] sourcePositions;
		
		/**
		 * This is a cache of the projected positions of all receivers. 
		 */
		protected double[] receiverPositions;
		
		/**
		 * The maximum trace offset seen so far
		 */
		protected double maxOffset;
		
		/**
		 * This method projects the points of a coordinate table onto a particular angle. Returns a 1D array of coordinates
		 * @param angle - angle in radians to rotate to
		 * @param table - A table of coordinates with Easting and Northing columns
		 * @return double array of coorinates projected to the specified angle
		 */
		protected double[] projectOffsets(double angle, DataTable table) {
			
			// Any failure while reading the table is logged and the method returns null instead of
			// an array.
			try {
				
				// create a return array of the appropriate size
				int rowCount = table.getRowCount();
				double[] retval = new double[rowCount];
				
				// get the columns to read the easting and northing out of
				int xColumn = table.getColumnIndex("Easting");
				int yColumn = table.getColumnIndex("Northing");
				
				
				// project each point onto the rotation angle
				for (int i = 0; i < rowCount; i++) {
					
					// get the point to rotate
					double x = table.getDouble(i, xColumn);
					double y = table.getDouble(i, yColumn);
					
					// This projects the point onto a unit vector at the given angle. Angle 0 gives
					// the easting and pi/2 gives the northing; at pi/4 the point (100, 0) maps to
					// about 70.7.
					double value= x*Math.cos(angle) + y*Math.sin(angle);
					
					retval[i] = value; 
				}
				
				// return the coordinates
				return retval;
			} catch(Exception ex) {
				ErrorLogger.log(ex);
				return null;
			}
		}
		
		
		/**
		 * Call this method to build all of the offset bins
		 * @param notifyClass - class to notify of the scan progress
		 * @param binSize - the size of each bin
		 */
		public void build(ProgressListener notifyClass, double binSize) {
						
			try {

				// clear the list of bins
				bins.clear();
				// Bin sizes below 10 are raised to 10. The text field is parsed with bounds 1 to
				// 5000, so the effective range is 10 to 5000.
				this.binSize = Math.max(10, binSize);
				
				
				RefractionProject project = RefractionProject.getInstance();
				PickDataStore.PickDataSession pickStore = project.getPickStore().getSession();
				
				// find the angle we should project to
				double angle = SurveyTools.findMaxRotationAngle();
				
				// project the coordinates
				sourcePositions = projectOffsets(angle, project.getShotTable());
				// They are indexed by source and receiver trace index.
				receiverPositions = projectOffsets(angle, project.getReceiverTable());
				
				
				// find the maximum offset
				pass = 0;
				// maxOffset must start at 0 because pass 0 only raises it. If there are no traces
				// it stays 0 and one bin is still created.
				maxOffset = 0;
				this.process(pickStore, notifyClass);
				
				// create all of the bins we will need
				pass++;
				// Adding one bin size guarantees a bin for the largest offset itself. For example,
				// a max offset of 950 with size 100 gives 1050 / 100 = 10 bins covering 0 to 1000,
				// and 950 lands in bin 9. A max of exactly 1000 gives 11 bins, so index 10 exists.
				maxOffset+= this.binSize;
				
				int count = (int)(maxOffset / this.binSize);
				for (int i = 0; i < count; i++) {
					
					// create a positive offset bin
					Bin newBin = new Bin();
					newBin.minOffset = i * this.binSize;
					newBin.maxOffset = newBin.minOffset+this.binSize;
					// In signed mode positive and negative bins are interleaved. Bin i sits at
					// list index 2i and its negative twin at 2i+1, which processTrace relies on.
					bins.add(newBin);
					
					if (this.signed) {
						
						// create a negative offset bin
						newBin = new Bin();
						newBin.sign = -1;
						newBin.minOffset = i * this.binSize;
						newBin.maxOffset = newBin.minOffset+this.binSize;
						bins.add(newBin);
					}
				}
				
				// on the second pass, we count how many traces are in each bin
				pass=1;
				// The passes must run in this order, because the counts from pass 1 size the
				// arrays that pass 2 fills.
				this.process(pickStore, notifyClass);			
				
				// now allocate all of the bin arrays
				for (Bin bin : bins) {
					// Empty bins keep a null indices array and a count of 0.
					if (bin.count > 0) bin.indices = new long[bin.count];
					
					// reset the count to zero so we can count again below
					bin.count = 0;
				}
				
				// on the third pass, we fill up all of the bin arrays
				pass=2;
				this.process(pickStore, notifyClass);			
			} catch (Exception ex) {
				// On failure the bins built so far stay in the list, possibly with counts from an
				// unfinished pass.
				ErrorLogger.log(ex);
			}
		}
		
		/**
		 * This method is called once for each trace we are scanning
		 */
		@Override
		public void processTrace() throws Exception  {
			
			
			try {
				
				// if we are in the first pass to find the maximum offset
				if (this.pass == 0) {
					maxOffset = Math.max(maxOffset, offset);
					
				} else {
					
					// we are in the second or third pass where we count traces.
					int index = (int) (offset / binSize);
					
					// Offsets are treated as non-negative, and bin i covers [i*binSize,
					// (i+1)*binSize); offset 250 with size 100 goes to bin 2. This lookup stays in
					// range in both modes because index is below the unsigned bin count.
					Bin bin = bins.get(index);
					if (this.signed) {
						 index *= 2;
						 // A receiver projected below its source along the angle selects the
						 // negative twin at odd index 2i+1.
						 if ((receiverPositions[receiverTraceIndex] - sourcePositions[sourceTraceIndex]) < 0) index++;
						 bin = bins.get(index);
					}
					
					
					if (pass == 1) {
						// if we are in the second pass, increment the trace count for the offset bin we are in
						bin.count++;
					} else {
						
						// if we ar ein the third pass, add this trace index to the list of traces for this bin
						if (bin.count < bin.indices.length) {
							// The length check stops pass 2 from writing past the array sized in
							// pass 1. Indices are stored in the pick store's scan order.
							bin.indices[bin.count] = this.traceIndex;
							bin.count++;
						}
						
					}
				}
				
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
			
		}
		
		/**
		 * This method is called when we conclude the scan for this pass.
		 */
		@Override
		public void finish() throws Exception {
			
		}
	}
	
	
	/**
	 * This class represents the table listing all of the offset bins we have found. This table contains starting offset, ending offset, and 
	 * trace count for each bin
	 */
	protected class BinTableModel extends AbstractTableModel {
		
		/**
		 * Stores the bins we have built
		 */
		public BinBuilder builder = new BinBuilder();

		@Override
		public boolean isCellEditable(int row, int column) {
			return false;
		}


		@Override
		public String getColumnName(int column) {
			
			try {
				if (column == 0) return "Min Off";
				if (column == 1) return "Max Off";
				if (column == 2) return "Count";
				if (column == 3) return "Sign";
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
			return "Error";
		}

		@Override
		public int getRowCount() {
			// In signed mode there are two rows per offset range.
			return builder.bins.size();
		}

		@Override
		public int getColumnCount() {
			return 4;
		}
		
		
		@Override
		public Object getValueAt(int row, int column) {
			
			try {
				
				
				if (row < 0 || row >= builder.bins.size()) return "ERROR:";
				// Adding 0.5 before truncating rounds non-negative offsets to the nearest integer,
				// so 149.6 shows as 150.
				if (column == 0) return Integer.toString((int)(.5+builder.bins.get(row).minOffset));

				if (column == 1) return Integer.toString((int)(.5+builder.bins.get(row).maxOffset));
				if (column == 2) return Integer.toString(builder.bins.get(row).count);
				if (column == 3) {
					
					// When unsigned, every row shows Off, since all bins keep sign +1.
					if (!builder.signed) return "Off";
					
					if (builder.bins.get(row).sign < 0) return "Negative";
					
					return "Positive";
				}
			} catch (Exception ex) {
				ErrorLogger.log(ex);
				return "Error";
			}
			return "error";
		}
		
		
		
		
	}
	
	/**
	 * This is a reference to the model that is used to draw the bin table. This model actually does the work of building the bins.
	 */
	protected BinTableModel tableModel = new BinTableModel();
	
	
	/**
	 * this is the text field that the user enters their preferred bin size in 
	 */
	protected JTextField binSizeField = new JTextField("100");
	
	
	/**
	 * this is the check box the user clicks to build signed offset bins
	 */
	protected JCheckBox signedCheckBox = new JCheckBox("Use signed offset");
	
	/**
 	 * This is the button the user clicks to start the binning process
	 */
	protected JButton binButton = new JButton("Perform binning");
	
	/**
	 * This control is used to show the progress of the binning operation
	 */
	protected JProgressBar progressBar = new JProgressBar();
	
	/**
	 * This button is used to advance the plot to next bin
	 */
	protected JButton nextButton = new JButton("Next");
	
	/**
	 * This button is used to advance the plot to previous bin
	 */
	protected JButton previousButton = new JButton("Previous");
	
	/**
	 * This is a reference to the table that the user clicks to select a particular bin
	 */
	protected ScrollTable binTable = new ScrollTable();
	
	
	/**
	 * if this is true, selection events from the table are ignored
	 */
	protected boolean ignoreSelection = true;
	
	/**
	 * If this is true, we should send a notification upon selection
	 */
	protected boolean notifyOnSelect = false;
	
	/**
	 * This is the graph that we will use to display the selected bin
	 */
	protected DataSet plotTarget = new DataSet();
	
	
	/**
	 * @return Returns the graph that the user has selected to display the offset bin navigation
	 */
	public DataSet getPlotTarget() {
		return plotTarget;
	}
	
	/**
	 * This is the class that we use to notify other objects that the user has selected an offset bin
	 */
	protected ActionBroadcaster selectionNotifier = new ActionBroadcaster();
	
	
	/**
	 * @return Return the class we use to notify other objects that the user has selected an offset bin
	 */
	public ActionBroadcaster getSelectionNotifier() {
		return selectionNotifier;
	}
	
	
	/**
	 * Creates the UI for this widget
	 * @param showPreviousNext - if true, previous and next buttons are shown
	 * @param notifyOnSelect - If true, we should not refresh the plot. We should send a notification out on the selection notifier
	 */
	public OffsetBinNavigationWidget(boolean showPreviousNext, boolean notifyOnSelect) {
		super(LinearLayoutWidget.Orientation.Vertical,0,null);
		
		try {
			
			// save if we should notify
			this.notifyOnSelect = notifyOnSelect;

			
			GridLayoutWidget binPanel = addGrid(0,"Create offset bins",0);
			int row = 0;
			
			// add the widgets to build the parallel bins
			binPanel.addRow(row++, new JLabel("Offset bin size (ft/m)"), binSizeField);
			binPanel.addRow(row++, signedCheckBox, new JLabel("   "));
			binPanel.addRow(row++, this.binButton, this.progressBar);
			
			progressBar.setMaximum(100);
			
			
			// add the previous and next buttons
			if (showPreviousNext) {
				GridLayoutWidget navButtonPanel = addGrid(0,"Navigation",0);
				int i = 0;
				navButtonPanel.addRow(i++,previousButton,nextButton);
				nextButton.addActionListener(this);
				previousButton.addActionListener(this);
				
				
			}
			
			
			// watch the bin button for the sue to click to start buidling the bins
			binButton.addActionListener(this);
			
			// listen for user selection on the bin list
			binTable.getTable().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			// Selection changes reach valueChanged, which stays inert until performBinning clears
			// ignoreSelection, because ignoreSelection starts true.
			binTable.getTable().getSelectionModel().addListSelectionListener(this);
			
			
			// add the bin table to the main panel
			binTable.getTable().setModel(tableModel);
			addComponent(binTable,10);

			
			// layout the widget
			LayoutHelper.applyLayout(this, -2, null, true);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}
	
	@Override
	public void valueChanged(ListSelectionEvent arg0) {
		
		try {
			
			if (this.ignoreSelection) return;
			
			// if this event did not come from our bin table, ignore it
			if (arg0.getSource() != this.binTable.getTable().getSelectionModel()) return;
			
	
			
			// if selection notification is enabled, send the notification
			if (!ignoreSelection) {
				// In notify mode the widget never draws to its own plot target; listeners are told
				// of the selection instead.
				if (this.notifyOnSelect) {
					this.selectionNotifier.notifyListeners(this, null);
				} else {
					refreshPlot(); // otherwise, refresh the plot to show the selected bin
				}
				
			}
				
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}
	
	/**
	 * Call this method to draw the selected bin to the plot target
	 */
	public void refreshPlot() {
		
		try {
			
			// This matches valueChanged. In notify mode, drawing is left to callers of drawBin
			// with their own graph.
			if (this.notifyOnSelect) return;
			this.drawBin(plotTarget,true);		
			
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
		
	}
	
	
	/**
	 * Call this method to draw a bin to the specified graph
	 * @param g - graph to draw the bin to
	 * @param sendNotify - if true, listeners are notified after drawing
	 */
	public void drawBin(DataSet g,boolean sendNotify) {
				
		try {
			// find the selected bin
			int binIndex = this.binTable.getTable().getSelectedRow();
			int binCount = tableModel.builder.bins.size();
			
			// The graph is cleared before the range check, so no selection or an empty bin list
			// leaves an empty plot.
			g.clearTraces(false);
			if (binIndex < 0 || binIndex >= binCount) return;
			
			// draw the traces in the selected bin
			Bin bin = tableModel.builder.bins.get(binIndex);
			RefractionProject project = RefractionProject.getInstance();
			// count limits how many indices are read. For an empty bin, indices is null and count
			// is 0.
			project.loadTraces(g, bin.indices, bin.count,true);
			g.sort(0,"Trace","Bin2D","Trace","TraceCode");
			
			// send out selection event
			if (sendNotify) this.selectionNotifier.notifyListeners(this, null);				
			
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}		
	}
	


	@Override
	public void setProgress(double progress) {
		
		try {
			
			progressBar.setValue((int)progress);
			// Binning runs on the Swing event thread from actionPerformed, so a normal repaint
			// would wait until it returns. Painting immediately shows progress between scans.
			progressBar.paintImmediately(0,0,600,30);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}


	public void setMessage(String statusMessage) {
	
	
		
	}
	

	
	
	/**
	 * This method is called when the user clicks the binning button to do the actual binning process
	 */
	public void performBinning() {
		
		try {
			
			// ignore selection events so we dont send out the wrong bin while the gui is changing
			this.ignoreSelection = true;
			
			// get the preferred bin size
			int binSize = NumberParser.parseInt(binSizeField, 50, 1, 5000);
			
			
			// The signed flag must be set before build, because build decides the bin layout from
			// it.
			this.tableModel.builder.signed = this.signedCheckBox.isSelected();
			
			// build the offset bins
			tableModel.builder.build(this,binSize);
			
			
			// reset the progress bar
			this.progressBar.setValue(0);
			
			// refresh the bin table
			this.tableModel.fireTableStructureChanged();
			
			this.progressBar.setValue(0);
			this.tableModel.fireTableStructureChanged();
			
			// make sure we start with the first bin selected
			binTable.getTable().setRowSelectionInterval(0, 0);
			// Selection events are re-enabled only after row 0 is selected, so that programmatic
			// selection does not trigger valueChanged. The plot is then drawn explicitly.
			this.ignoreSelection = false;
			
			refreshPlot();
			
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}
	
	/**
	 * call this method to select the next bin
	 */
	public void selectNext(boolean redraw) {
		
		try {
			int binCount = this.tableModel.builder.bins.size();
			if (binCount < 1) return;
			
			// if we are already at the last bin, return
			int binIndex = this.binTable.getTable().getSelectedRow();
			// getSelectedRow returns -1 when nothing is selected, so Next then selects the first
			// bin.
			if (binIndex >= (binCount-1)) return;
			
			// select the next bin
			this.ignoreSelection = true;
			// This programmatic selection is hidden from valueChanged, so the redraw flag alone
			// decides whether the plot is refreshed.
			binTable.getTable().setRowSelectionInterval(binIndex+1, binIndex+1);
			this.ignoreSelection = false;
			
			
			if (redraw)refreshPlot(); 			
			
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}
	
	
	/**
	 * call this method to select the previous bin
	 */
	public void selectPrevious(boolean redraw) {
		
		try {
			
			int binCount = this.tableModel.builder.bins.size();
			if (binCount < 1) return;
			
			// if we are already at the first bin, return
			int binIndex = this.binTable.getTable().getSelectedRow();
			// With no selection (-1) or the first row already selected, Previous does nothing.
			if (binIndex < 1) return;
			
			// select the previous bin
			this.ignoreSelection = true;
			binTable.getTable().setRowSelectionInterval(binIndex-1, binIndex-1);
			this.ignoreSelection = false;
			
			
			if (redraw)refreshPlot(); 
			
						
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}


	@Override
	public void actionPerformed(ActionEvent e) {
		
		try {
			
			// if the user clicked the binning button
			if (e.getSource() == this.binButton) {
				
				// Sources are matched by identity against this widget's own buttons, and other
				// sources are ignored.
				performBinning();
				return;
			}
			
			// if the user clicked the previous button, select the previous bin
			if (e.getSource() == this.previousButton) {
				selectPrevious(true);
				return;
			}
			
			// if the user clicked the next button, select the next bin
			if (e.getSource() == this.nextButton) {
				selectNext(true);
				return;
			}
			
			
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
		
	}

}
