package com.BrasaLin.Windows.Java2D.Ensemble;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Windows.Shared.ComboStringListWrapper;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.Broadcaster;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.FileUtils;
import com.BrasaLin.Windows.ApplicationFrames.WidgetDescriptor;
import com.BrasaLin.Windows.Java2D.Java2D_ImagePainter;
import com.BrasaLin.graphics.IconFactory;
import com.BrasaLin.graphics.ToolbarIcon;
import com.BrasaLin.survey.RefractionProject;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Steps through PNG snapshot images in a selected version folder, one per shot, or one per
 * receiver when no shot image exists. Frames change by slider, by manual buttons, or by a
 * timer-driven scan.
 */
public class Java2D_EnsembleSnapshotViewerWidget extends JSplitPane implements ActionBroadcaster.ChangeListener2, WidgetDescriptor, ActionListener, ItemListener,ChangeListener {
	protected Java2D_ImagePainter imagePainter = new Java2D_ImagePainter();
	protected ComboStringListWrapper versionSelector = new ComboStringListWrapper();
	protected JButton reloadButton;
	protected JButton scanLeftButton,scanRightButton,haltButton;
	protected JButton moveRightButton,moveLeftButton;
	protected JComboBox<String> speedCombo = new JComboBox<String>();
	protected JButton selectButton;
	/**
	 * The timer runs for the widget's whole lifetime; a tick moves a frame only when frames exist
	 * and a scan direction is set.
	 */
	protected Timer scanTimer = new Timer(1000,this);
	protected JSlider frameSlider = new JSlider();
	/**
	 * True while the slider is set from code, so only user moves of the slider trigger
	 * showCurrentFrame.
	 */
	protected boolean suppressSliderEvents = true;
	protected JTextField shotIdField = new JTextField("");
	// Direction of automatic scanning
	protected enum ScanDirection {Left,Stopped,Right};
	protected ScanDirection scanDirection = ScanDirection.Stopped;
	protected boolean hasFrames = false;
	
	// Information about the current snapshot version and frames
	protected String versionPath = null;
	protected boolean hasShotFrames = false;
	protected boolean hasReceiverFrames = false;
	protected DataTable snapshotData;
	/**
	 * A frame is a table row whose image file exists. These arrays map the frame index to that row
	 * and its ID, and they grow in reloadSnapshots.
	 */
	protected int frameRowIndexes[] = new int[1000];
	protected int frameShotIds[] = new int[1000];
	protected int frameCount = 0;
	protected int currentFrame = 0;
	protected int shotIdColumn;
	// Initialization
	public String getClassName() { return("com.BrasaLin.Windows.Java2D.Ensemble.Java2D_EnsembleSnapshotViewerWidget"); }
	public String getTitle() { return("Snapshot scanner"); }
	public String getMenuTitle() { return("Snapshot scanner"); }
	public boolean isClosable() { return(true); }
	public Java2D_EnsembleSnapshotViewerWidget() {
		super(JSplitPane.HORIZONTAL_SPLIT);
		try {
			// Initialize the user interface
			this.setLeftComponent(buildControlPanel());
			this.setRightComponent(buildViewerPanel());
			// Load the list of snapshot versions
			loadVersions();
			// Start the auto scanning
			scanTimer.start();
		}
		catch(Exception e) {
			ErrorLogger.log(e);
		}
	}
	/**
	 * Interface construction
	 */
	protected JComponent buildControlPanel() {
		try {
			LinearLayoutWidget parentLayout = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 3, null);
			// Panel containing the snapshot version block
			LinearLayoutWidget versionLayout = parentLayout.addVerticalPanel(3, "Select snapshot version", 0);
			versionLayout.addComponent(versionSelector, 0);
			versionSelector.getBroadcaster().addListener(this);
			reloadButton = versionLayout.addButton("Reload versions", this, 0);
			// Panel containing the automated scanning buttons
			LinearLayoutWidget autoLayout = parentLayout.addVerticalPanel(3, "Automatic scanning controls", 0);
			LinearLayoutWidget speedLayout = autoLayout.addHorizontalLayout(3, null, 0);
			speedLayout.addComponent(new JLabel("Images per second:"), 0);
			speedLayout.addComponent(speedCombo, 10);
			// Add items to the combo
			for(int i = 1;i <= 10;i++) speedCombo.addItem(Integer.toString(i));
			// Index 2 is "3" images per second, which gives a delay of (int)(1000/3) = 333 ms.
			speedCombo.setSelectedIndex(2);
			speedCombo.addItemListener(this);
			int tics = (int) (1000.0 / (double) (speedCombo.getSelectedIndex() + 1));
			scanTimer.setDelay(tics);
			// Scan buttons
			LinearLayoutWidget scanButtonLayout = autoLayout.addHorizontalLayout(3, null, 0);
			scanLeftButton = IconFactory.addButton(scanButtonLayout,ToolbarIcon.ScanLeft, this);
			haltButton = IconFactory.addButton(scanButtonLayout,ToolbarIcon.ScanHalt, this);
			scanRightButton = IconFactory.addButton(scanButtonLayout,ToolbarIcon.ScanRight,  this);
			// Panel containing the manual scanning buttons
			LinearLayoutWidget manualLayout = parentLayout.addHorizontalLayout(3, "Manual scanning controls", 0);
			moveLeftButton = manualLayout.addButton("Move left", this, 10);
			moveRightButton = manualLayout.addButton("Move right", this, 10);
			// Add the list of controls for selecting data in other windows
			LinearLayoutWidget selectLayout = parentLayout.addVerticalPanel(3, "Options", 0);
			selectButton = selectLayout.addButton("Select in all windows", this, 0);
			// Add filler to force buttons to top
			parentLayout.addSpacing(10);
			// Return the panel
			return(parentLayout);
		}
		catch(Exception e) {
			ErrorLogger.log(e);
			return(null);
		}
	}
	protected JComponent buildViewerPanel() {
		try {
			// Create a linear layout for the frame controls and the image
			LinearLayoutWidget mainLayout = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 3, null);
			// Frame id field and slider row
			LinearLayoutWidget frameRow = mainLayout.addHorizontalLayout(3, null, 0);
			frameRow.addComponent(shotIdField, 0);
			frameRow.addComponent(frameSlider, 100);
			Dimension size = shotIdField.getSize();
			shotIdField.setPreferredSize(new Dimension(200, size.height));
			shotIdField.setMinimumSize(new Dimension(200, size.height));
			frameSlider.addChangeListener(this);
			shotIdField.addActionListener(this);
			// Image viewing panel fills the available space
			mainLayout.addComponent(imagePainter, 10);
			// Return the complete display
			return(mainLayout);
		}
		catch(Exception e) {
			ErrorLogger.log(e);
			return(null);
		}
	}
	/**
	 * Control management
	 */
	public void itemStateChanged(ItemEvent event) {
		try {
			int tics = (int) (1000.0 / (double) (speedCombo.getSelectedIndex() + 1));
			scanTimer.setDelay(tics);
		}
		catch(Exception ex) {
			ErrorLogger.log(ex);
		}
	}
	protected void reloadSnapshots() {
		try {
			// Suppress slider events but use the slider to display movement
			suppressSliderEvents = true;
			// All frame state is reset first, so an early return below leaves hasFrames false and
			// scanning stopped.
			hasShotFrames = false;
			hasReceiverFrames = false;
			hasFrames = false;
			currentFrame = 0;
			scanDirection = ScanDirection.Stopped;
			// Get the name of the selected directory
			String version = this.versionSelector.getSelectedString();
			if(version == null) {
				hasFrames = false;
				return;
			}
			// Scan the subdirectory of the selected directory for the shot gather images
			RefractionProject project = RefractionProject.getInstance();
			versionPath = FileUtils.combine(project.getProjectPath(), "SnapshotVersions") + "/" + version;
			if(FileUtils.directoryExists(versionPath) == false) {
				versionPath = null;
				return;
			}
			// Get the shot table
			snapshotData = project.getShotTable();
			frameCount = 0;
			// Resize the index arrays as necessary
			if(frameRowIndexes.length < snapshotData.getRowCount()) {
				// Sized with 1000 spare entries so that later, smaller tables reuse the same
				// arrays.
				frameRowIndexes = new int[snapshotData.getRowCount() + 1000];
				frameShotIds = new int[snapshotData.getRowCount() + 1000];
			}
			// Verify that there is a ShotID column and Snapshot files for the found row
			shotIdColumn = snapshotData.getColumnIndex("ShotID");
			for(int rowNumber = 0;rowNumber < snapshotData.getRowCount();rowNumber++) {
				int shotID = snapshotData.getInt(rowNumber, shotIdColumn);
				String fName = String.format("%s/Shot_%d.png", versionPath, shotID);
				if(FileUtils.fileExists(fName) == false) continue;
				frameRowIndexes[frameCount] = rowNumber;
				frameShotIds[frameCount] = shotID;
				frameCount++;
				hasShotFrames = true;
			}
			// If no shot images were found, look for receiver images
			if(frameCount<1) {
				// Receiver images are looked up only when no shot image was found; the arrays then
				// hold receiver IDs.
				snapshotData = project.getReceiverTable();
				frameCount=0;
				// Resize the index arrays as necessary
				if(frameRowIndexes.length < snapshotData.getRowCount()) {
					frameRowIndexes = new int[snapshotData.getRowCount() + 1000];
					frameShotIds = new int[snapshotData.getRowCount() + 1000];
				}
				// Verify that there is a ReceiverID column and Snapshot files for the found row
				shotIdColumn = snapshotData.getColumnIndex("ReceiverID");
				for(int rowNumber = 0;rowNumber < snapshotData.getRowCount();rowNumber++) {
					int shotID = snapshotData.getInt(rowNumber, shotIdColumn);
					String fName = String.format("%s/Rec_%d.png", versionPath, shotID);
					if(FileUtils.fileExists(fName) == false) continue;
					frameRowIndexes[frameCount] = rowNumber;
					frameShotIds[frameCount] = shotID;
					frameCount++;
					hasReceiverFrames = true;
				}
			}
			hasFrames=frameCount>=1;
			if(hasFrames){
				// The slider spans frame indexes 0 to frameCount-1. Without frames, its events
				// stay suppressed.
				frameSlider.setMaximum(frameCount - 1);
				frameSlider.setMinimum(0);
				suppressSliderEvents = false;
			}
			// Start at frame zero
			showCurrentFrame();
		}
		catch(Exception e) {
			ErrorLogger.log(e);
		}
	}
	public void stateChanged(ChangeEvent e) {	// slider events for showing selected frame in main window
		try {
			if(suppressSliderEvents) return;
			currentFrame = frameSlider.getValue();
			showCurrentFrame();
		}
		catch(Exception ex) {
			ErrorLogger.log(ex);
		}
	}
	// Directory management
	protected void loadVersions() {
		try {
			// Stop scanning
			scanDirection = ScanDirection.Stopped;
			hasFrames = false;
			// Get a list of subdirectories in the SnapshotVersions directory
			RefractionProject project = RefractionProject.getInstance();
			String versionDir = FileUtils.combine(project.getProjectPath(), "SnapshotVersions");
			ArrayList<String> directories = FileUtils.listDirectories(versionDir, false);
			this.versionSelector.setItems(directories);
			// Reload the snapshots in the selected snapshot version
			reloadSnapshots();
		}
		catch(Exception e) {
			ErrorLogger.log(e);
		}
	}
	public void onChange(Object sender, Object o2) {
		try {
			if(sender != versionSelector) return;
			reloadSnapshots();
		}
		catch(Exception e) {
			ErrorLogger.log(e);
		}
	}
	// Image management
	protected void showCurrentFrame() {
		try {
			// Suppress slider adjustment events while setting the value for manual adjustments
			suppressSliderEvents = true;
			// If there are no frames clear the existing image
			if(hasFrames == false) {
				imagePainter.clearImage();
				return;
			}
			// If moving before the first frame invalidate the image
			if(currentFrame < 0) {
				// Stepping off either end stops scanning and leaves currentFrame out of range; the
				// scan buttons clamp it back before resuming.
				imagePainter.clearImage();
				shotIdField.setText("");
				scanDirection = ScanDirection.Stopped;
				suppressSliderEvents = false;
				return;
			}
			// If moving past the end of the list of frames invalidate the image
			if(currentFrame >= frameCount) {
				imagePainter.clearImage();
				shotIdField.setText("");
				scanDirection = ScanDirection.Stopped;
				suppressSliderEvents = false;
				return;
			}
			// Trigger only those slider updates that are user generated
			frameSlider.setValue(currentFrame);
			// Re-enabled only after setValue, so the change event from that call is ignored.
			suppressSliderEvents = false;
			// Get the data row and id for this frame
			int dataRow = frameRowIndexes[currentFrame];
			int shotID = snapshotData.getInt(dataRow, shotIdColumn);
			
			if(!hasShotFrames) {
				imagePainter.loadImage(String.format("%s/Rec_%d.png", versionPath, shotID));
				shotIdField.setText(Integer.toString(shotID));
				return;
			}
			String fName = String.format("%s/Shot_%d.png", versionPath, shotID);
			// Display the shot gather image (and trigger a repaint)
			imagePainter.loadImage(fName);
			shotIdField.setText(Integer.toString(shotID));
		}
		catch(Exception e) {
			ErrorLogger.log(e);
		}
	}
	protected void stepForward() {
		try {
			currentFrame++;
			showCurrentFrame();
		}
		catch(Exception e) {
			ErrorLogger.log(e);
		}
	}
	protected void stepBackward() {
		try {
			currentFrame--;
			showCurrentFrame();
		}
		catch(Exception e) {
			ErrorLogger.log(e);
		}
	}
	protected void seekToShot(int uid) {
		try {
			// Turn off auto scanning and look for the entered uid
			scanDirection = ScanDirection.Stopped;
			// The first frame with a matching ID wins. With no match, the image is cleared and
			// currentFrame is left unchanged.
			for(int i = 0;i < frameCount;i++) {
				if(uid != frameShotIds[i]) continue;
				// Seek and display
				currentFrame = i;
				showCurrentFrame();
				return;
			}
			scanDirection = ScanDirection.Stopped;
			imagePainter.clearImage();
		}
		catch(Exception e) {
			ErrorLogger.log(e);
		}
	}
	public void actionPerformed(ActionEvent event) {
		try {
			if(event.getSource() == shotIdField) {
				if(!hasShotFrames) return;
				// A non-numeric entry throws NumberFormatException, which the catch below logs.
				seekToShot(Integer.parseInt(shotIdField.getText()));
				return;
			}
			if(event.getSource() == selectButton) {
				scanDirection = ScanDirection.Stopped;
				String shotIdString=shotIdField.getText();
				if(shotIdString==null) return;
				if(shotIdString.length()<1) return;
				// The ID is broadcast as a shot or a receiver selection, matching the table the
				// frames came from.
				if(hasShotFrames) Broadcaster.selectShot(this, Integer.parseInt(shotIdString));
				if(hasReceiverFrames) Broadcaster.selectReceiver(this, Integer.parseInt(shotIdString));
				return;
			}
			if(event.getSource() == scanLeftButton) {
				// Clamps a frame left out of range by a scan, so scanning restarts from the first
				// or last frame.
				currentFrame = Math.max(0, currentFrame);
				currentFrame = Math.min(frameCount - 1, currentFrame);
				scanDirection = ScanDirection.Left;
				return;
			}
			if(event.getSource() == scanRightButton) {
				currentFrame = Math.max(0, currentFrame);
				currentFrame = Math.min(frameCount - 1, currentFrame);
				scanDirection = ScanDirection.Right;
				return;
			}
			if(event.getSource() == haltButton) {
				scanDirection = ScanDirection.Stopped;
				return;
			}
			if(event.getSource() == reloadButton) {
				this.loadVersions();
				return;
			}
			if(event.getSource() == scanTimer) {
				// Each tick moves one frame in the current scan direction, so the speed is one
				// frame per timer delay.
				if(hasFrames == false) return;
				if(scanDirection == ScanDirection.Left) stepBackward();
				if(scanDirection == ScanDirection.Right) stepForward();
			}
			if(event.getSource() == moveRightButton) {
				stepForward();
				return;
			}
			if(event.getSource() == moveLeftButton) {
				stepBackward();
				return;
			}
		}
		catch(Exception e) {
			ErrorLogger.log(e);
		}
	}
}
