/*
 * Lets the user move a shot's position on a map and see how its traces change. selectShot loads
 * the shot's traces from the RefractionProject singleton and takes the starting coordinates from
 * the first trace. It runs the traces through the interactive processing sequence and draws the
 * result beside a basemap. Mouse drags on the basemap and Enter in the Current X/Y fields both
 * lead to updateDragPosition, which writes the new coordinates into every processed trace header,
 * updates offsets and refreshes the plot. The project only changes when commitDrag is called;
 * sequence changes re-run processing, and axis-lock changes only move the trace viewport.
 */
package com.BrasaLin.Windows.Refraction.Database;

import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.EnsembleUtil;
import com.PecosCore.ensemble.processing.EnsembleSource;
import com.PecosCore.util.LayoutHelper;
import com.PecosCore.util.NumberFormatter;
import com.PecosCore.util.NumberParser;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.ActionBroadcaster;
import com.BrasaLin.Windows.Ensemble.Sequence.Sequence_MainWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.HeaderType;
import com.BrasaLin.Windows.Java2D.Ensemble.Java2D_EnsembleDisplayOptionsWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.Java2D_VertStackedEnsembleDisplayWidget;
import com.BrasaLin.Windows.Java2D.Geometry.LineSegment;
import com.BrasaLin.Windows.Java2D.Geometry.PointLayer;
import com.BrasaLin.Windows.Java2D.Java2D_AxisLocker;
import com.BrasaLin.Windows.Java2D.Java2D_SimpleComposite;
import com.BrasaLin.Windows.Java2D.Java2D_Widget;
import com.BrasaLin.Windows.Java2D.UserEventHandler.DragLineHandler;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.Windows.Shared.BitmapCardWidget;
import com.BrasaLin.graphics.ToolbarIcon;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.SurveyTools;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSplitPane;
import javax.swing.JTextField;

/**
 * The left pane holds three cards: the basemap with its coordinate fields, the processing
 * sequence, and the wiggle options. The right pane is a nested split that puts the trace display
 * beside the axis locks.
 */
public class DraggerWidget extends JSplitPane implements ActionBroadcaster.ChangeListener2,ActionListener
	{
	protected JLabel statusLabel;
	protected Java2D_SimpleComposite basemapComposite;
	/**
	 * Traces as loaded for the selected shot. rebuildEnsemble feeds the sequence from
	 * workingTraces after copyTo, never from these directly.
	 */
	protected DataSet shotTraces;
	protected DataSet workingTraces;
	/**
	 * Output of the processing sequence, whose headers updateDragPosition edits. It is set to null
	 * when shotTraces is null.
	 */
	protected DataSet ensemble;
	protected Java2D_VertStackedEnsembleDisplayWidget ensembleDisplay;
	protected Java2D_EnsembleDisplayOptionsWidget wiggleOptions;
	protected Sequence_MainWidget sequenceWidget;
	protected EnsembleSource sequence;
	protected Java2D_AxisLocker horizontalLock;
	protected Java2D_AxisLocker timeLock;
	protected JTextField initialXField;
	protected JTextField initialYField;
	protected JTextField currentXField;
	protected JTextField currentYField;
	protected JTextField distanceField;
	protected DragLineHandler eventHandler;
	/**
	 * Index chosen in selectShot, or -9999 after a selection that found no shot or no traces.
	 */
	protected int selectedIndex;
	protected enum DragTarget { Shot,Receiver,None };
	/**
	 * Stays None until selectShot loads traces. While it is None, updateDragPosition and
	 * commitDrag return at once and redrawBasemap adds no elements.
	 */
	protected DragTarget dragTarget;
	/**
	 * Shot coordinates read from the first loaded trace. They are the origin for the distance and
	 * the value passed with each current field when it is parsed.
	 */
	protected double originalX;
	protected double originalY;
	protected int receiverEastingIndex;
	protected int receiverNorthingIndex;
	/**
	 * Header positions of the shot easting and northing. selectShot looks them up again after each
	 * load, from that shot's header layout.
	 */
	protected int shotEastingIndex;
	protected int shotNorthingIndex;
	protected int offsetIndex;
	protected PointLayer shotMarker;
	protected PointLayer receiverMarker;
	/**
	 * Line drawn on the basemap. x1,y1 are fixed at the original position when a shot is selected,
	 * and x2,y2 follow the parsed current fields.
	 */
	protected LineSegment dragState;

	public DraggerWidget()
		{
		// All fields are set before the GUI is built at the end, because the panel builders place
		// statusLabel, the text fields and eventHandler. createCardPanel must run before
		// createSplitPanel: it creates wiggleOptions, which createTracePanel hands to the display.
		super(JSplitPane.HORIZONTAL_SPLIT);
		statusLabel=new JLabel(" ",JLabel.CENTER);
		shotTraces=new DataSet();
		workingTraces=new DataSet();
		ensemble=new DataSet();
		ensembleDisplay=null;
		wiggleOptions=null;
		sequenceWidget=null;
		sequence=null;
		horizontalLock=null;
		timeLock=null;
		initialXField=new JTextField();
		initialYField=new JTextField();
		currentXField=new JTextField();
		currentYField=new JTextField();
		distanceField=new JTextField();
		eventHandler=new DragLineHandler();
		selectedIndex=0;
		dragTarget=DragTarget.None;
		originalX=0.0;
		originalY=0.0;
		receiverEastingIndex=0;
		receiverNorthingIndex=0;
		shotEastingIndex=0;
		shotNorthingIndex=0;
		offsetIndex=0;
		shotMarker=null;
		receiverMarker=null;
		dragState=new LineSegment();

		// build the GUI
		try { setLeftComponent(createCardPanel()); setRightComponent(createSplitPanel()); }
		catch (Exception e) { ErrorLogger.log(e); }
		}

	/**
	 * Builds the Basemap card: status label, help text, coordinate grid and basemap view. If any
	 * step throws, it logs the error and returns null.
	 */
	protected JComponent createInfoPanel()
		{
		try	{
			LinearLayoutWidget layoutWidget=new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical,3,null);
			
			// create the basemap display
			basemapComposite=new Java2D_SimpleComposite(false);
			basemapComposite.setScrollBarsVisible(true,true);
			basemapComposite.setLockable(false);
			LayoutHelper.setFontStyle(statusLabel, 1);
			statusLabel.setForeground(Color.blue);
			statusLabel.setBorder(BorderFactory.createRaisedBevelBorder());
			layoutWidget.addComponent(statusLabel,0);
			JLabel infoLabel=new JLabel("<HTML>Left-click and drag to move the shot or receiver to a new location. It may "+
				"help to zoom in first. If no traces are visible make sure the axis locks are turned off. You may directly type "+
				"in the new coordinates - be sure to press \"Enter\".</HTML>");
			infoLabel.setBorder(BorderFactory.createRaisedBevelBorder());
			layoutWidget.addComponent(infoLabel,0);

			GridLayoutWidget coordinateWidget=layoutWidget.addGrid(0,"Coordinate info",0);
			int rowIndex=0;
			coordinateWidget.addRow(rowIndex++,new JLabel("Initial X"),initialXField);
			coordinateWidget.addRow(rowIndex++,new JLabel("Initial Y"),initialYField);
			// Initial X/Y and Distance are display-only. Only Current X/Y take edits, and
			// actionPerformed receives them when Enter is pressed.
			initialXField.setEnabled(false);
			initialYField.setEnabled(false);
			coordinateWidget.addRow(rowIndex++,new JLabel("Current X"),currentXField);
			coordinateWidget.addRow(rowIndex++,new JLabel("Current Y"),currentYField);
			currentXField.addActionListener(this);
			currentYField.addActionListener(this);
			coordinateWidget.addRow(rowIndex++,new JLabel("Distance"),distanceField);
			distanceField.setEnabled(false);

			LayoutHelper.applyLayout(layoutWidget, -2, null, true);
			layoutWidget.addComponent(basemapComposite,10);

			// finalize it
			eventHandler.addListener(this);
			// Because eventHandler has this widget as listener and is installed on the basemap
			// widget, drags on the basemap reach onChange with eventHandler as the source.
			basemapComposite.getWidget().updateDrag();
			basemapComposite.getWidget().addEventHandler(eventHandler);
			return layoutWidget;
			}
		catch (Exception e) { ErrorLogger.log(e); }
		return null;
		}

	/**
	 * Creates the processing sequence and registers this widget on it, so sequence changes reach
	 * onChange. It also creates the wiggle options, then stacks both with the basemap card as icon
	 * cards.
	 */
	protected JComponent createCardPanel()
		{
		try	{
			sequenceWidget=new Sequence_MainWidget("Dragger",EnsembleSource.RunMode.Interactive);
			sequence=sequenceWidget.getSequence();
			sequence.addListener(this);
			wiggleOptions=new Java2D_EnsembleDisplayOptionsWidget(null);
			wiggleOptions.setSectionsVisible(false,true);
			wiggleOptions.setCompactLayout(true);

			BitmapCardWidget cardWidget=new BitmapCardWidget();
			cardWidget.addCard(ToolbarIcon.Basemap,createInfoPanel(),"Basemap");
			cardWidget.addCard(ToolbarIcon.Sequence,sequenceWidget,"Ensemble processing sequence");
			cardWidget.addCard(ToolbarIcon.Wiggle,wiggleOptions,"Wiggle display options");
			return cardWidget;
			}
		catch (Exception e) { ErrorLogger.log(e); }
		return null;
		}

	/**
	 * Uses the wiggleOptions already built by createCardPanel as the display's options widget.
	 */
	protected JComponent createTracePanel()
		{
		try	{
			LinearLayoutWidget layoutWidget=new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical,3,null);

			ensembleDisplay=new Java2D_VertStackedEnsembleDisplayWidget(1);
			ensembleDisplay.setHeaderType(HeaderType.TraceHeader);
			ensembleDisplay.setTitle("Trace","Offset");
			ensembleDisplay.setOptionsWidget(wiggleOptions);
			layoutWidget.addComponent(ensembleDisplay,10);
			ensembleDisplay.bindEventHandlers();

			return layoutWidget;
			}
		catch (Exception e) { ErrorLogger.log(e); }
		return null;
		}

	/**
	 * Both lockers notify this widget. onChange maps the horizontal lock to the display's X
	 * viewport and the time lock to its Y viewport.
	 */
	protected JComponent createLockPanel()
		{
		try	{
			LinearLayoutWidget layoutWidget=new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical,3,null);

			horizontalLock=new Java2D_AxisLocker("Horizontal lock","Lock axis ");
			horizontalLock.getChangeNotifier().addListener(this);
			timeLock=new Java2D_AxisLocker("Time lock","Lock axis ");
			timeLock.getChangeNotifier().addListener(this);

			layoutWidget.addComponent(horizontalLock,0);
			layoutWidget.addComponent(timeLock,0);
			layoutWidget.addSpacing(10);
			LayoutHelper.applyLayout(layoutWidget, -1, null, true);
			return layoutWidget;
			}
		catch (Exception e) { ErrorLogger.log(e); }
		return null;
		}

	protected JComponent createSplitPanel()
		{
		try	{
			JSplitPane splitPane=new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
			splitPane.setLeftComponent(createTracePanel());
			splitPane.setRightComponent(createLockPanel());
			splitPane.setOneTouchExpandable(true);
			// A resize weight of 1.0 gives any extra width to the trace panel, not the lock panel.
			splitPane.setResizeWeight(1.0);
			return splitPane;
			}
		catch (Exception e) { ErrorLogger.log(e); }
		return null;
		}

	@Override
	public void actionPerformed(ActionEvent e)
		{
		try	{
			// Pressing Enter in either current field re-runs updateDragPosition without a
			// transform update, so typed coordinates follow the same path as mouse drags.
			if (e.getSource()==currentXField) { updateDragPosition(false); return; }
			if (e.getSource()==currentYField) { updateDragPosition(false); return; }
			}
		catch (Exception ex) { ErrorLogger.log(ex); }
		}

	/**
	 * Full refresh: new data, draw, then view update. updateDragPosition calls it only when
	 * updateTransform is true.
	 */
	public void redrawEnsemble()
		{
		try	{
			ensembleDisplay.setData(0,ensemble);
			ensembleDisplay.drawAll();
			ensembleDisplay.updateView();
			}
		catch (Exception e) { ErrorLogger.log(e); }
		}

	/**
	 * Re-runs processing on a fresh copy of the loaded traces, then reapplies the current drag
	 * position. Any exception is logged, leaving the previous display in place.
	 */
	protected void rebuildEnsemble(boolean updateTransform)
		{
		try	{
			if (shotTraces==null) ensemble=null;
			else
				{
				// copyTo fills workingTraces, which is the only set passed to sequence.process.
				shotTraces.copyTo(workingTraces);
				ensemble=sequence.process(workingTraces);
				}

			// Always runs after processing, so the new ensemble carries the coordinates in the
			// current fields rather than whatever the sequence produced.
			updateDragPosition(updateTransform);
			}
		catch (Exception e) { ErrorLogger.log(e); }
		}

	/**
	 * Handles four kinds of source: the drag handler, the two axis lockers and the sequence. Any
	 * other source returns without effect.
	 */
	public void onChange(Object source,Object obj2)
		{
		// listen for events
		try	{
			// mouse drag event
			if (source==eventHandler)
				{
				// The drag end point is written to the fields as text and then parsed back by
				// updateDragPosition, so drags and typed input share one path.
				currentXField.setText(NumberFormatter.format(eventHandler.endX,111.0));
				currentYField.setText(NumberFormatter.format(eventHandler.endY,111.0));
				updateDragPosition(false);
				// Intermediate drag events only refresh the plot; the release also flags dragState
				// as pending and resizes the basemap transform.
				if (eventHandler.released) { dragState.pending=true; basemapComposite.getWidget().resizeTransform(); }
				}

			// axis lock events
			if (source==timeLock) { ensembleDisplay.setViewportY(timeLock.isLocked(),timeLock.getMin(),timeLock.getMax()); return; }
			// Lock events return here, before the sequence check is reached.
			if (source==horizontalLock) { ensembleDisplay.setViewportX(horizontalLock.isLocked(),horizontalLock.getMin(),horizontalLock.getMax()); return; }

			// sequencer events
			if (source!=sequence) return;
			// Rebuilds only when the sequence reports a change, keeping the current transform; the
			// new ensemble is then handed to the display.
			if (sequence.state.modified) { rebuildEnsemble(false); ensembleDisplay.setData(0,ensemble); ensembleDisplay.drawAll(); }
			}
		catch (Exception e) { ErrorLogger.log(e); }
		}

	/**
	 * Sends the position in the current fields to the project, using moveShot or moveReceiver
	 * according to dragTarget and selectedIndex. Does nothing while dragTarget is None, for
	 * example after a failed selectShot.
	 */
	public void commitDrag()
		{
		try	{
			if (dragTarget==DragTarget.None) return;
			double adjustedX=NumberParser.parseDouble(currentXField,originalX,-1.0E20,1.0E20);
			double adjustedY=NumberParser.parseDouble(currentYField,originalY,-1.0E20,1.0E20);
			if (dragTarget==DragTarget.Shot) RefractionProject.getInstance().moveShot(selectedIndex,adjustedX,adjustedY);
			if (dragTarget==DragTarget.Receiver) RefractionProject.getInstance().moveReceiver(selectedIndex,adjustedX,adjustedY);
			}
		catch (Exception e) { ErrorLogger.log(e); }
		}

	/**
	 * Applies the parsed current position to the basemap line, the distance field and every trace
	 * header in the ensemble. It then updates offsets and refreshes the plot.
	 */
	protected void updateDragPosition(boolean updateTransform)
		{
		// update the display
		try	{
			// make sure something is being dragged
			if (dragTarget==DragTarget.None) return;

			// preliminary adjustments
			double adjustedX=NumberParser.parseDouble(currentXField,originalX,-1.0E20,1.0E20);
			double adjustedY=NumberParser.parseDouble(currentYField,originalY,-1.0E20,1.0E20);
			dragState.x2=adjustedX; dragState.y2=adjustedY; dragState.enabled=true;

			// update the distance text field
			double x=adjustedX-originalX;
			double y=adjustedY-originalY;
			// With original (100,200) and current (103,204) the distance is sqrt(9+16+1.0E-20),
			// which is about 5. With no movement it is 1.0E-10.
			double distance=Math.sqrt(x*x+y*y+1.0E-20);
			distanceField.setText(NumberFormatter.format(distance,111.0));

			// update each header
			for (int i=0; i<ensemble.getTraceCount(); i++)
				{
				// Every processed trace gets the same shot coordinates; the receiver columns are
				// not written.
				ensemble.getTrace(i).getHeader().setDouble(shotEastingIndex,adjustedX);
				ensemble.getTrace(i).getHeader().setDouble(shotNorthingIndex,adjustedY);
				}

			// update offset field and redraw the gather
			EnsembleUtil.updateOffsets(ensemble);
			// true goes through redrawEnsemble with setData and updateView; false only calls
			// revalidatePlots on the existing display.
			if (updateTransform) redrawEnsemble();
			else ensembleDisplay.revalidatePlots();
			}
		catch (Exception e) { ErrorLogger.log(e); }
		}

	protected void redrawBasemap()
		{
		// rebuild the basemap display
		try	{
			Java2D_Widget basemapWidget=basemapComposite.getWidget();
			basemapWidget.clearElements();
			// With nothing to drag, the basemap is left empty, with only its view reset.
			if (dragTarget==DragTarget.None) { basemapWidget.resetView(); return; }

			basemapWidget.addElement(shotMarker,-9999);
			basemapWidget.addElement(receiverMarker,-9999);
			basemapWidget.addElement(dragState,-9999);
			// The view is reset only after the markers and the line are added and the layer type
			// is set.
			basemapWidget.getTransform().setLayerType(ViewTransform.LayerType.Basemap);
			basemapWidget.resetView();
			}
		catch (Exception e) { ErrorLogger.log(e); }
		}

	/**
	 * Loads a shot and prepares it for dragging. On any failure it clears the trace display and
	 * basemap and leaves dragTarget at None.
	 */
	public void selectShot(int index)
		{
		// select a shot for dragging
		try	{
			statusLabel.setText("");
			// Cleared first so that every early return below leaves dragging disabled.
			dragTarget=DragTarget.None;

			selectedIndex=index;
			// Tables are reloaded before hasShot, so the check and the load below use current
			// project data.
			RefractionProject.getInstance().reloadTables();

			// prepare to drag something
			if (RefractionProject.getInstance().getShotTable().hasShot(selectedIndex)==false) { selectedIndex=-9999; ensembleDisplay.setData(0,(DataSet)null); ensembleDisplay.drawAll(); ensembleDisplay.updateView(); redrawBasemap(); return; }

			// try to grab selected shot
			shotTraces.clear(false);
			RefractionProject.getInstance().loadShot(shotTraces,selectedIndex,true);
			// A shot that is in the table but loads no traces is handled the same way, since trace
			// 0 is read below.
			if (shotTraces.getTraceCount()<1) { selectedIndex=-9999; ensembleDisplay.setData(0,(DataSet)null); ensembleDisplay.drawAll(); ensembleDisplay.updateView(); redrawBasemap(); return; }

			// create point layers for shot and receiver
			shotMarker=SurveyTools.createPointLayer("Shot");
			shotMarker.color=Color.LIGHT_GRAY;
			receiverMarker=SurveyTools.createPointLayer("Receiver");
			receiverMarker.color=Color.LIGHT_GRAY;

			// configure for shot
			dragTarget=DragTarget.Shot;
			statusLabel.setText("Dragging shot "+Integer.toString(selectedIndex));

			// calculate offsets
			EnsembleUtil.updateOffsets(shotTraces);
			// Indices are looked up after updateOffsets, in this shot's own header layout.
			shotEastingIndex=shotTraces.getHeaderLayout().indexOf("Shot","Easting");
			shotNorthingIndex=shotTraces.getHeaderLayout().indexOf("Shot","Northing");
			receiverEastingIndex=shotTraces.getHeaderLayout().indexOf("Receiver","Easting");
			receiverNorthingIndex=shotTraces.getHeaderLayout().indexOf("Receiver","Northing");
			offsetIndex=shotTraces.getHeaderLayout().indexOf("Trace","Offset");

			// get the position of the shot
			originalX=shotTraces.getTrace(0).getHeader().getDouble(shotEastingIndex);
			originalY=shotTraces.getTrace(0).getHeader().getDouble(shotNorthingIndex);
			eventHandler.startX=originalX;
			eventHandler.startY=originalY;
			dragState.x1=originalX;
			dragState.y1=originalY;
			dragState.x2=originalX;
			dragState.y2=originalY;
			dragState.enabled=true;
			initialXField.setText(NumberFormatter.format(originalX,111.0));
			initialYField.setText(NumberFormatter.format(originalY,111.0));
			// The current fields start equal to the initial ones, so the first update shows a
			// distance of about 1.0E-10.
			currentXField.setText(initialXField.getText());
			currentYField.setText(initialYField.getText());

			// do initial ensemble processing
			rebuildEnsemble(true);
			redrawBasemap();
			}
		catch (Exception e) { ErrorLogger.log(e); }
		}
	}
