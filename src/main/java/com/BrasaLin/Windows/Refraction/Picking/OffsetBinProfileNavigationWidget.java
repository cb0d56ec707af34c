package com.BrasaLin.Windows.Refraction.Picking;

import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.AppContext;
import com.PecosCore.util.Broadcaster;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.LayoutHelper;
import com.BrasaLin.Windows.Stack.ProfileSelectorWidget;
import com.BrasaLin.gathers.ProfileLine;
import com.BrasaLin.survey.RefractionProject;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

/**
 * This widget is built with the intentions of being used within the offset bin navigation window
 * of REFA picking.  In the even that you need to navigate the serial profile that we would 
 * like to pick, you can use this widget.  It utilizes the Refraction project, profile
 * line, and data table classes to do some of the heavy lifting.  The work we're doing here
 * is simply to show and use the same tools in a different phase of the application. 
 *
 */
public class OffsetBinProfileNavigationWidget extends LinearLayoutWidget implements ActionBroadcaster.ChangeListener2, Broadcaster.BroadcastListener, ActionListener, ListSelectionListener {

	
	/**
	 * This is the broadcaster we use to send out an event when the selected offset bind is changed. This is the index of the
	 * offset bin to display to the user
	 */
	protected ActionBroadcaster notifier = new ActionBroadcaster();
	
	
	/**
	 * @return Returns the broadcaster we use to send out an event when the selected offset bind is changed.
	 */
	public ActionBroadcaster getNotifier() {
		return notifier;
	}
	
	
	/**
	 * Label to display the name of the line we are currently displaying
	 */
	protected JLabel profileLabel = new JLabel("No profile selected",JLabel.CENTER);
	
	
	/**
	 * This represents the table listing all of the offset gathers
	 */
	protected JTable profileTable = new JTable();

	
	/**
	 * This shows the progress of writing the profile bins
	 */
	protected JProgressBar progressBar = new JProgressBar();
	
	protected AzimuthSelectorWidget azimuthSelector;
	public AzimuthSelectorWidget getAzimuthSelector() {
		return this.azimuthSelector;
	}
	
	/**
	 * This the profile that we are currently binning
	 */
	protected ProfileLine profile;
	
	
	/**
	 * Creates the UI for this widget
	 */
	public OffsetBinProfileNavigationWidget() {
		super(LinearLayoutWidget.Orientation.Vertical,0,null);
		
		try {
			
			this.profileLabel.setBorder(BorderFactory.createRaisedBevelBorder());
			addComponent(profileLabel,0);
			
			azimuthSelector = new AzimuthSelectorWidget();
			
			LinearLayoutWidget progressPanel = addVerticalPanel(0,"Binning progress",0);
			progressPanel.addComponent(this.progressBar, 0);


			// add the profile table
			addComponent(new JScrollPane(profileTable),10);
			profileTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			profileTable.getSelectionModel().addListSelectionListener(this);			
			addComponent(azimuthSelector,0);
			LayoutHelper.applyLayout(this, -2, null, true);
			
			// set up the table
			this.reloadModel();

			// watch broadcaster for changes in offset bin size
			Broadcaster.getInstance().addListener(this);
			
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
		
	}

	
	/**
	 * Only OffsetBinSizeChanged triggers rebinning; every other broadcast event is ignored.
	 */
	@Override
	public void onBroadcast(Broadcaster.BroadcastEvent evt, Object target, Object parameter) {
		
		try {
			
			// if the offset bin size has changed, we may need to refresh the data store
			if (evt == Broadcaster.BroadcastEvent.OffsetBinSizeChanged) this.refreshBins();
			
		} catch (Exception ex){
			ErrorLogger.log(ex);
		}
		
	}
	
	
	/**
	 * Initializes / Resets the table to the profile line on screen
	 */
	protected void reloadModel(){
		
		try {
			
			// either load the model or set to an empty model
			if (profile != null) {
				profileTable.setModel(profile.getOffsetGathers());
			} else {
				profileTable.setModel(new DefaultTableModel());
			}
			
			// A new model always starts at the first gather, and listeners are notified so they
			// can redraw.
			binIndex=0;
			notifier.notifyListeners(this, null);

			
		} catch (Exception ex){
			ErrorLogger.log(ex);
		}
	}
	
	
	/**
	 * This method is called to make sure that profiles have been binned by the current offset bin size
	 */
	protected void refreshBins() {
		
		try {
			
			// With no profile the table is emptied and this returns before reloadModel, so
			// listeners are not notified.
			if (profile == null) {
				profileTable.setModel(new DefaultTableModel());
				return;
			}
	
			
			// get the preferred bin size
			RefractionProject project = RefractionProject.getInstance();
			// The gathers below are rewritten only when the profile reports that its binning
			// differs from this size. Repeated events with an unchanged size do not rewrite them.
			int binSize = project.getOffsetBinSize();

			// if this profile needs to be binned, do it now
			if (this.profile.isOffsetChanged(binSize)) this.profile.writeOffsetGathers(binSize, progressBar);
			
			 // refresh the table of bins
			 this.reloadModel();
			
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	
	/**
	 * This method is called when watching a selected profile changes. We actually have 
	 * to load the data table from file
	 */
	@Override
	public void onChange(Object source, Object parameter) {
		
		try {
			
			if (source == null) return;
			
			// if the source is not a ProfileSelectorWidget, ignore it
			if (!(source instanceof ProfileSelectorWidget)) return;
			
			ProfileSelectorWidget sourceSelector = (ProfileSelectorWidget) source;
						
			// get the profile to show
			this.profile = sourceSelector.getSelectedProfile();
			
			
			// if this profile was binned from an older version, we cannot use it
			if (profile.getVersion() < 1001) {
				
				// Profiles below version 1001 are rejected. Clearing profile makes drawBin and the
				// navigation methods treat it as no profile.
				profileLabel.setText("Invalid profile, created with older version of Flatirons");
				profileLabel.setForeground(Color.red);
				profile = null;
			} else {
				profileLabel.setText(profile.getProfileName());
				profileLabel.setForeground(Color.blue);
			}
			
			
			
			// load the profile table into the gui
			this.refreshBins();			
			
		} catch(Exception ex) {
			ErrorLogger.log(ex);
		}		
	}

	
	/**
	 * This method is called to load the selected bind into the plot we are drawing
	 * @param g - The graph to add the trace to
	 * @param sendNotify - If true, listeners are notified after drawing
	 */
	public void drawBin(DataSet g, boolean sendNotify) {
				
		try {
			// clear all traces on the graph
			g.clearTraces(false);
			
			if (this.profile == null) {
				if (sendNotify) this.notifier.notifyListeners(this,null);			
				return;
			}

			// if the current profile is not binned, don't go any further
			if (!profile.getOffsetGathers().isReady()) {
				if (sendNotify) this.notifier.notifyListeners(this,null);
				return;
			}
			
			// make sure bin index is valid
			binIndex = Math.max(binIndex,0);
			// previousBin, nextBin and a cleared table selection can leave binIndex out of range,
			// including -1, so it is clamped here. With 5 gathers an index of 7 becomes 4; with no
			// gathers the result is -1.
			binIndex= Math.min(binIndex,profile.getOffsetGathers().getBinCount() -1);
			
			// set busy cursor
			try {
				// Cursor errors are caught locally so they cannot stop the gather from loading.
				if (AppContext.getInstance().getMainFrame() != null)
					AppContext.getInstance().getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
				
			profile.getOffsetGathers().loadBin(this.binIndex, g, false);
			
			// now set the colors back to defaults
			RefractionProject project = RefractionProject.getInstance();
			project.getPickStore().resetColors(g);
			project.getPickStore().updateHeaderColumns(g);
			project.attachHeaders(g,true,true);
			project.getPickStore().resetColors(g);

			
			// reset busy cursor
			try {
				if (AppContext.getInstance().getMainFrame() != null)
					AppContext.getInstance().getMainFrame().setCursor(Cursor.getDefaultCursor());
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
			
			
			// send out selection event
			if (sendNotify) this.notifier.notifyListeners(this,null);

	
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}		
	}
	
	
	/**
	 * index of the serial gather we are currently showing
	 */
	protected int binIndex = 0;
	
	
	/**
	 * Selects and shows the previous serial gather
	 */
	public void previousBin() {
		
		try {
			
			if (this.profile == null) return;
			
			// There is no bounds check here; drawBin clamps binIndex when listeners redraw.
			binIndex--;
			notifier.notifyListeners(this,null);
			
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}
	
	
	/**
	 * Selects and shows the next serial gather
	 */
	public void nextBin() {
		
		try {
			
			if (this.profile == null) return;
			
			binIndex++;
			notifier.notifyListeners(this,null);
			
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}		
	}
	
	
	/**
	 * Whenever the selected bind gets changed
	 */
	@Override
	public void valueChanged(ListSelectionEvent e) {
		
		try {
 			
			if (e.getSource() != this.profileTable.getSelectionModel()) return;
			
			// notify subscribers that our index as changed
			binIndex = this.profileTable.getSelectedRow();
			// getSelectedRow is -1 when the selection is cleared, and drawBin clamps it to 0.
			notifier.notifyListeners(this,null);

				
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}		
	}


	/**
	 * We do not deal directly with any buttons
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		
		// This is required by ActionListener; no button events are handled.
		return;
	}	
}
