/*
 * Shows two named stacks of the current profile in one image panel, either one at a time or split
 * at the mouse position, with a control panel on the left of a split pane. A profile arrives
 * through setProfile, which updates the label, refills both stack lists and reloads both images.
 * Most later control changes reach refreshImages through actionPerformed or onChange.
 * refreshImages loads the left selection and then the right through loadTrace, which may run AGC,
 * and passes each result to ImageWidget.setTrace. Both views share one ViewTransform and one
 * ColorScale, so the two images are drawn on the same axes and the split display lines up column
 * for column.
 */
package com.BrasaLin.Windows.Stack;

import com.PecosCore.Windows.Shared.ComboStringListWrapper;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.util.LayoutHelper;
import com.PecosCore.util.NumberParser;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.Broadcaster;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Ensemble.Worker.Amplitude.EnsembleWorker_AGC;
import com.BrasaLin.Windows.Java2D.ColorScale;
import com.BrasaLin.Windows.Java2D.Java2D_AxisLocker;
import com.BrasaLin.Windows.Java2D.Geometry.TraceRenderer;
import com.BrasaLin.Windows.Java2D.PlotCanvas;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.graphics.FontCache;
import com.BrasaLin.gathers.ProfileLine;
import com.BrasaLin.survey.RefractionProject;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

// Compares two stacks of the selected profile, either toggled or side by side.
public class SlidingStackComparisonWidget extends JSplitPane implements ActionBroadcaster.ChangeListener2, Broadcaster.BroadcastListener, ActionListener, ItemListener
{
	/**
	 * Indices into ImageWidget.stackViews and values of ImageWidget.selectedIndex; the ImageWidget
	 * constructor adds exactly two views, so these are the only valid indices.
	 */
	public static final int LEFT_STACK = 0;
	public static final int RIGHT_STACK = 1;
	
	public static enum DisplayMode
	{
		Toggle,
		SideBySide
	}
	
	/**
	 * One stack's rendering state: its canvas, the label drawn above it in toggle mode, and the
	 * renderer that holds its dataset.
	 */
	protected class StackView
	{
		public PlotCanvas view;
		public String label = "";
		public TraceRenderer traceImage = new TraceRenderer();
		public com.BrasaLin.Windows.Java2D.ElementEntry imageLayer = new com.BrasaLin.Windows.Java2D.ElementEntry();
		public com.BrasaLin.Windows.Java2D.Geometry.GridLines gridLayer = new com.BrasaLin.Windows.Java2D.Geometry.GridLines();
		
		/**
		 * The canvas gets two layers, the trace image at index 0 and a grid labelled on both sides
		 * at index 9999; the transform and colour scale passed in are the ones owned by
		 * ImageWidget and shared by both views.
		 */
		public StackView(ColorScale colorScale, ViewTransform transform)
		{
			view = new PlotCanvas(transform, colorScale);
			
			imageLayer.layer = traceImage;
			imageLayer.index = 0;				
			view.getShapes().add(imageLayer);
			
			gridLayer.showLeftLabels = true;
			gridLayer.showRightLabels = true;
			com.BrasaLin.Windows.Java2D.ElementEntry tempLayer = new com.BrasaLin.Windows.Java2D.ElementEntry();
			
			tempLayer.layer = gridLayer;
			tempLayer.index = 9999;				
			view.getShapes().add(tempLayer);
		}
		
	}
	
	/**
	 * Paints the stack images and tracks the split position; the outer class and the mouse events
	 * write displayMode, selectedIndex and splitX directly, and each write needs a repaint before
	 * it shows.
	 */
	protected class ImageWidget extends JPanel implements ComponentListener, MouseListener, MouseMotionListener
	{
		public ColorScale colorScale = new ColorScale(30);
		public ViewTransform transform = new ViewTransform();
		public ArrayList<StackView> stackViews = new ArrayList<StackView>();
		public DisplayMode displayMode = DisplayMode.Toggle;
		public int selectedIndex = LEFT_STACK;
		/**
		 * Screen x of the splitter, updated only by mouse moves in side-by-side mode; it starts at
		 * 0, so side-by-side shows only the right stack until the mouse moves over the panel.
		 */
		public int splitX = 0;
		
		public ImageWidget()
		{
			try
			{
				// The layer type is set on the shared transform before the views that use it are
				// created.
				transform.setLayerType(com.BrasaLin.Windows.Java2D.ViewTransform.LayerType.Inverted);
				
				// Create 2 trace views
				stackViews.add(new StackView(colorScale, transform));
				stackViews.add(new StackView(colorScale, transform));

				addComponentListener(this);
				addMouseMotionListener(this);
				addMouseListener(this);
			}
			catch (Exception ex)
			{
				ErrorLogger.logError(ex);
			}
		}

		@Override
		public void mouseClicked(MouseEvent e)
		{
		}

		@Override
		public void mouseEntered(MouseEvent e)
		{
			try
			{
				// Get focus when mouse hovers
				requestFocus();
			}
			catch (Exception ex)
			{
				ErrorLogger.logError(ex);
			}
		}

		@Override
		public void mouseExited(MouseEvent e)
		{
		}

		@Override
		public void mousePressed(MouseEvent e)
		{
		}

		@Override
		public void mouseReleased(MouseEvent e)
		{
		}

		@Override
		public void mouseDragged(MouseEvent e)
		{
		}

		@Override
		public void mouseMoved(MouseEvent e)
		{
			try
			{
				if (displayMode == DisplayMode.SideBySide)
				{
					// In toggle mode the position is left untouched, so switching back to
					// side-by-side reuses the last split seen there.
					splitX = e.getX();
					repaint();
				}
			}
			catch (Exception ex)
			{
				ErrorLogger.logError(ex);
			}
		}

		/**
		 * Only the datasets are dropped; labels, ranges and the transform keep their last values.
		 */
		public void clearTraces()
		{
			try
			{
				for (StackView view : stackViews)
				{
					view.traceImage.setDataset((DataSet) null);
				}
			}
			catch (Exception ex)
			{
				ErrorLogger.logError(ex);
			}
		}
		
		/**
		 * Fills one view and refits the shared transform to it. When refreshImages loads both
		 * stacks in turn, the later call wins whenever its x range is valid, so the right stack's
		 * ranges set the axes for both views. An invalid range leaves the previous ranges in
		 * place. An index other than LEFT_STACK or RIGHT_STACK throws inside get and is only
		 * logged.
		 */
		public void setTrace(int index, String label, DataSet data)
		{
			try
			{
				if (label == null)
				{
					// A null name becomes empty so the label drawn in paintComponent is never
					// null.
					label = "";
				}
				
				StackView view = stackViews.get(index);
				
				view.label = label;
				view.traceImage.setDataset(data);
				view.view.resetRanges();
				view.view.requestRepaint();
				
				if (view.view.getXRange().isValid())
				{
					transform.setXRange(view.view.getXRange().getMin(), view.view.getXRange().getMax());
					transform.setYRange(view.view.getYRange().getMin(), view.view.getYRange().getMax());
				}
				
				// Before the panel is laid out its size can be 0 by 0; componentResized later sets
				// the real size.
				transform.setScreenSize(getSize().width, getSize().height);
				transform.update();
			}
			catch (Exception ex)
			{
				ErrorLogger.logError(ex);
			}
			
		}
		
		@Override
		public void paintComponent(Graphics g)
		{
			try
			{
				// Cache size
				transform.update();
				
				Graphics2D g2D = (Graphics2D) g;
				
				// Set fonts and sizes...
				g2D.setFont(FontCache.hugeFont);
				int fontHeight = g2D.getFontMetrics().getHeight();
				
				// Toggle draws the whole rendered image of the selected view, with its label
				// centred across the screen width at baseline 20.
				if (displayMode == DisplayMode.Toggle)
				{
					StackView view = stackViews.get(selectedIndex);
					
					// Draw current image
					g2D.drawImage(view.view.renderImage(), 0, 0, null);
					
					// Draw label
					int textWidth = g2D.getFontMetrics().stringWidth(view.label);
					int x = transform.getScreenWidth() / 2 - textWidth / 2;
					
					g2D.setColor(Color.BLACK);
					g2D.drawString(view.label, x, 20);
				}
				else
				{
					// Side-by-side display
					int height = getSize().height;
					int width = getSize().width;
					
					// Clamp the split location
					int leftSplitX = Math.max(splitX, 0);
					// Only this upper clamp is used below, so a split past the right edge sticks
					// to the last column: with width 800 and splitX 900 the split is 799.
					int rightSplitX = Math.min(splitX, width - 1);
					
					// Get bitmap layers
					BufferedImage leftBitmap = stackViews.get(LEFT_STACK).view.renderImage();
					// Each half is copied from the same rectangle of its source image as it covers
					// on screen. With width 800 and split 300, the left image fills the area left
					// of x 300 and the right image fills 300 to 799. A split of 0 or 1 skips the
					// left copy, and a split at the last column skips the right one.
					BufferedImage rightBitmap = stackViews.get(RIGHT_STACK).view.renderImage();
					
					// Draw left side
					if (rightSplitX > 1)
						g2D.drawImage(leftBitmap, 0, 0, rightSplitX - 1, height - 1, 0, 0, rightSplitX - 1, height - 1, null);
					
					// Draw right side 
					if (rightSplitX < width - 1)
						g2D.drawImage(rightBitmap, rightSplitX, 0, width - 1, height - 1, rightSplitX , 0, width - 1, height - 1, null);

					// Draw splitter
					g2D.setColor(Color.yellow);
					// The yellow line is drawn last so it lies on top of both halves.
					g2D.drawLine(rightSplitX, 0, rightSplitX, height);					
				}
			}
			catch (Exception ex)
			{
				ErrorLogger.logError(ex);
			}
		}

		@Override
		public void componentHidden(ComponentEvent e)
		{
		}

		@Override
		public void componentMoved(ComponentEvent e)
		{
		}

		@Override
		public void componentResized(ComponentEvent e)
		{
			try
			{
				// Update viewport
				transform.setScreenSize(getSize().width, getSize().height);
				
				// Cache size
				transform.update();
				// Without this repaint the panel keeps its old picture until some other change
				// asks for one.
				repaint();
			}
			catch (Exception ex)
			{
				ErrorLogger.logError(ex);
			}
				
		}

		@Override
		public void componentShown(ComponentEvent e)
		{
		}
		
	}
	/**
	 * Created in the constructor before the control panel, because the panel's listeners lead into
	 * loadTrace and refreshImages, which read imageWidget.
	 */
	protected ImageWidget imageWidget;
	
	// Stack selectors
	protected ComboStringListWrapper leftCombo = new ComboStringListWrapper();
	/**
	 * reloadStackList fills both lists with the same names, and their broadcasts reach onChange,
	 * which reloads both images.
	 */
	protected ComboStringListWrapper rightCombo = new ComboStringListWrapper();
	protected JButton reloadButton;
	
	// Label of currently selected profile
	protected JLabel profileLabel = new JLabel("NOT SELECTED", SwingConstants.CENTER);
	
	// Axis locker
	protected Java2D_AxisLocker timeAxisLocker;
	
	// AGC and greyscale options
	protected JCheckBox agcCheckBox;
	protected JTextField agcWindowField;
	protected JCheckBox greyscaleCheckBox;
	
	/**
	 * One worker serves both stacks; loadTrace sets its window and input on each call.
	 */
	protected EnsembleWorker_AGC agcWorker = new EnsembleWorker_AGC();
	
	// View options
	protected JRadioButton toggleRadio = new JRadioButton("Toggle between left and right");
	protected JRadioButton sideBySideRadio = new JRadioButton("Display stacks side-by-side");
	protected ButtonGroup displayGroup = new ButtonGroup();
	/**
	 * Flips ImageWidget.selectedIndex and is enabled only while toggle mode is selected; its text
	 * names the side now shown.
	 */
	protected JButton profileToggleButton = new JButton("Showing left (click to show right)");
	
	/**
	 * Null until setProfile is called; the loading methods return early or clear the views while
	 * it is null.
	 */
	protected com.BrasaLin.gathers.ProfileLine profile = null;
	
	public com.BrasaLin.gathers.ProfileLine getProfile() { return profile; }
	/**
	 * Assigning a profile cascades: updateProfileLabel reloads the stack lists, which in turn
	 * reloads both images.
	 */
	public void setProfile(com.BrasaLin.gathers.ProfileLine value)
	{
		try
		{
			profile = value;
			
			updateProfileLabel();
		}
		catch (Exception ex)
		{
			ErrorLogger.logError(ex);
		}
	}
	
	public SlidingStackComparisonWidget()
	{
		super(HORIZONTAL_SPLIT);
		
		try
		{
			imageWidget = new ImageWidget();
			
			setLeftComponent(createControlPanel());
			setRightComponent(imageWidget);
		}
		catch (Exception ex)
		{
			ErrorLogger.logError(ex);
		}
	}
	
	/**
	 * Builds the left-hand controls and registers this widget as listener on each; the AGC box,
	 * the window field and the greyscale box fall through to the last branch of actionPerformed.
	 * Returns null if building fails.
	 */
	protected JComponent createControlPanel()
	{
		try
		{
			LinearLayoutWidget vWidget = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 3, null);
			LinearLayoutWidget widget;
			GridLayoutWidget gWidget;
			
			// Selected profile
			widget = vWidget.addVerticalPanel(0, "Selected profile", 0);
			profileLabel.setBorder(BorderFactory.createRaisedBevelBorder());

			widget.addComponent(profileLabel, 10);
			
			// Stack selection
			int gridY = 0;
			gWidget = vWidget.addGrid(0, "Stack selection", 0);
			
			reloadButton = new JButton("Reload list of stacks");
			reloadButton.addActionListener(this);
			gWidget.addCell(reloadButton, gridY++, 1, 0, 10);
			
			gWidget.addCell(new JLabel("Left"), gridY, 0, 0, 0);
			gWidget.addCell(leftCombo, gridY++, 1, 0, 10);
			
			gWidget.addCell(new JLabel("Right"), gridY, 0, 0, 0);
			gWidget.addCell(rightCombo, gridY++, 1, 0, 10);
			
			leftCombo.getBroadcaster().addListener(this);
			rightCombo.getBroadcaster().addListener(this);
			
			// Time
			timeAxisLocker = new Java2D_AxisLocker("Time lock", "Lock axis ");
			timeAxisLocker.getChangeNotifier().addListener(this);
			// Changes reach onChange, which locks the shared transform's y axis instead of
			// reloading data.
			timeAxisLocker.showRange(250, 600);
			vWidget.addComponent(timeAxisLocker, 0);
			
			// AGC
			agcCheckBox = new JCheckBox("Apply AGC");
			agcCheckBox.addActionListener(this);
			// loadTrace reads this text on every load, and pressing Enter in the field reloads
			// both images.
			agcWindowField = new JTextField("80");
			agcWindowField.addActionListener(this);
			widget = vWidget.addHorizontalLayout(3, "Apply AGC to stack", 0);
			widget.addComponent(agcCheckBox, 0);
			widget.addComponent(new JLabel("Window (ms)"), 0);
			widget.addComponent(agcWindowField, 10);
			
			// View method
			widget = vWidget.addVerticalPanel(0, "Display method", 0);
			
			widget.addComponent(toggleRadio, 0);
			widget.addComponent(profileToggleButton, 0);
			widget.addSpacing(12);
			widget.addComponent(sideBySideRadio, 0);

			toggleRadio.addActionListener(this);
			profileToggleButton.addActionListener(this);
			sideBySideRadio.addActionListener(this);
			
			// Matches ImageWidget's initial Toggle mode and the enabled side toggle button.
			toggleRadio.setSelected(true);
			displayGroup.add(toggleRadio);
			displayGroup.add(sideBySideRadio);
			
			// Grayscale view?
			greyscaleCheckBox = new JCheckBox("Use greyscale");
			widget = vWidget.addHorizontalLayout(0, "Greyscale", 0);
			widget.addComponent(greyscaleCheckBox, 0);
			greyscaleCheckBox.addActionListener(this);
			
			// Broadcasts
			Broadcaster.getInstance().addListener(this);
			
			vWidget.addSpacing(10);
			
			LayoutHelper.applyLayout(vWidget, -2, null, true);
			
			return vWidget;			
		}
		catch (Exception ex)
		{
			ErrorLogger.logError(ex);
			return null;
		}
	}
	
	// Loads the stack and applies AGC / greyscale (as necessary.)
	public DataSet loadTrace(String name)
	{
		try
		{
			RefractionProject project = RefractionProject.getInstance();
			ProfileLine profile = this.profile;
			
			if (profile == null) return null;
			
			// Returns null without a profile, when loadStack gives null, or on any exception; a
			// null result leaves that view without data.
			DataSet result = profile.loadStack(name);
			
			if (result != null)
			{
				// Apply AGC
				if (agcCheckBox.isSelected())
				{
					double window = NumberParser.parseDouble(agcWindowField, 40, 20, 1000);
					agcWorker.setWindow(window);
					agcWorker.setInput(result);
					agcWorker.setInput(agcWorker.getInput(0));
					result = agcWorker.getInput(0);
				}
				
				// Apply greyscale view info
				if (greyscaleCheckBox.isSelected())
				{
					// The smoothing flag is written to both views on every successful load, so
					// both follow the checkbox's state at the last load.
					for (StackView view : imageWidget.stackViews)
					{
						view.traceImage.smoothed = true;
					}
				}
				else
				{
					for (StackView view : imageWidget.stackViews)
					{
						view.traceImage.smoothed = false;
					}
				}
			}

			return result;
		}
		catch (Exception ex)
		{
			ErrorLogger.logError(ex);
			return null;
		}
		
	}
	
	// Reloads the currently selected items in the stack lists
	protected void refreshImages()
	{
		try
		{
			RefractionProject project = RefractionProject.getInstance();
			ProfileLine profile = this.profile;
			
			if (profile == null)
			{
				// Without a profile both views lose their data but keep their labels.
				imageWidget.clearTraces();
				return;
			}

			// Show left image
			String name = leftCombo.getSelectedString();
			// Left is loaded before right, so the right stack's ranges end up on the shared
			// transform (see setTrace).
			DataSet stack = loadTrace(name);
			
			imageWidget.setTrace(LEFT_STACK, name, stack);
			
			// Show right image
			name = rightCombo.getSelectedString();
			stack = loadTrace(name);
			
			imageWidget.setTrace(RIGHT_STACK, name, stack);
			
			// setTrace asks each canvas to repaint, but the panel itself must repaint to draw the
			// new images.
			imageWidget.repaint();
		}
		catch (Exception ex)
		{
			ErrorLogger.logError(ex);
		}
	}
	
	// Refreshes the list of available stacks and then the images
	public void reloadStackList()
	{
		try
		{
			RefractionProject project = RefractionProject.getInstance();
			ProfileLine profile = this.profile;
			
			if (profile == null)
			{
				// Without a profile both selectors are emptied and the images are left as they
				// were.
				leftCombo.setItems(new ArrayList<String>());
				rightCombo.setItems(new ArrayList<String>());
				return;
			}
			
			// Get stack list
			ArrayList<String> names = profile.listStacks();
			
			// Update selectors
			leftCombo.setItems(names);
			// Both selectors get the same list, so any stack can be set against any other,
			// including itself.
			rightCombo.setItems(names);
			
			refreshImages();
		}
		catch (Exception ex)
		{
			ErrorLogger.logError(ex);
		}
	}

	
	/**
	 * Called by setProfile and once at startup by the composite; red text marks a missing profile,
	 * and a present one triggers a full reload of the lists and images.
	 */
	public void updateProfileLabel()
	{
		try
		{
			RefractionProject.getInstance();
			ProfileLine profile = this.profile;
			
			if (profile == null)
			{
				profileLabel.setForeground(Color.red);
				profileLabel.setText("No profile selected");
				return;
			}

			// Set label
			profileLabel.setForeground(Color.blue);
			profileLabel.setText(profile.getProfileName());
			
			reloadStackList();
		}
		catch (Exception ex)
		{
			ErrorLogger.logError(ex);
		}
	}
	//
	// Events
	//
	public void onBroadcast(Broadcaster.BroadcastEvent event, Object sender, Object data)
	{
	}
	
	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			// The radio buttons and the side toggle only change ImageWidget fields and repaint,
			// without reloading data; any other source reloads both stacks.
			if (e.getSource() == reloadButton)
			{
				reloadStackList();
			}
			else if (toggleRadio == e.getSource())
			{
				profileToggleButton.setEnabled(true); // Only for toggle display mode
				imageWidget.displayMode = DisplayMode.Toggle;
				imageWidget.repaint();
			}
			else if (sideBySideRadio == e.getSource())
			{
				profileToggleButton.setEnabled(false); // Only for toggle display mode
				imageWidget.displayMode = DisplayMode.SideBySide;
				imageWidget.repaint();					
			}
			else if (profileToggleButton == e.getSource())
			{
				if (imageWidget.selectedIndex == LEFT_STACK)
				{
					imageWidget.selectedIndex = RIGHT_STACK;
					profileToggleButton.setText("Showing right (click to show left)");
				}
				else
				{
					imageWidget.selectedIndex = LEFT_STACK;
					profileToggleButton.setText("Showing left (click to show right)");
				}
					
				imageWidget.repaint();
			}
			else
			{
				// handle AGC and greyscale changes by refreshing the view
				refreshImages();
			}
		}
		catch (Exception ex)
		{
			ErrorLogger.logError(ex);
		}
	}

	@Override
	public void onChange(Object sender, Object data)
	{
		try
		{
			// The time locker changes only the shared transform's y axis, so both views stay
			// aligned; any other sender, such as either stack selector, reloads both images.
			if (sender == timeAxisLocker)
			{
				imageWidget.transform.lockYAxis(timeAxisLocker.isLocked(), timeAxisLocker.getMin(), timeAxisLocker.getMax());			
				imageWidget.repaint();
			}
			else
			{
				refreshImages();
			}
		}
		catch (Exception ex)
		{
			ErrorLogger.logError(ex);
		}
	}

	@Override
	public void itemStateChanged(ItemEvent e)
	{
		try
		{
			// Any item change reloads both stacks.
			refreshImages();
		}
		catch (Exception ex)
		{
			ErrorLogger.logError(ex);
		}
	}
}
