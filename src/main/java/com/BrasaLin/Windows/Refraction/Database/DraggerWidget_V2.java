/*
 * Lets the user move one shot or receiver on a basemap and watch how its traces change.
 * startShotDrag or startReceiverDrag checks the ID against the project filter and duplicates the
 * traces. They also look up the header columns and the start point, then copyTraces runs a copy
 * through the processing sequence to fill movedTraces. Each mouse drag, or Enter in a current X/Y
 * field, calls moveTraces. It writes the new point into every moved trace header, recomputes
 * offsets and refreshes the trace display. commitDrag sends the final point to the project. All of
 * this is gated by dragTarget: while it is None, both moveTraces and commitDrag return at once.
 */
package com.BrasaLin.Windows.Refraction.Database;

import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.LayoutHelper;
import com.PecosCore.util.NumberFormatter;
import com.PecosCore.util.NumberParser;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.EnsembleUtil;
import com.PecosCore.ensemble.processing.EnsembleSource;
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
 * Widget for dragging a shot or receiver to a new location on a basemap while its traces are shown.
 */
public class DraggerWidget_V2 extends JSplitPane implements ActionBroadcaster.ChangeListener2, ActionListener
{
    /**
     * Label to hold status messages.
     */
    protected JLabel statusLabel=new JLabel(" ", JLabel.CENTER);

    /**
     * Holds the basemap display.
     */
    protected Java2D_SimpleComposite basemapComposite;

    /**
     * A duplicate of the set passed to a start method. moveTraces never writes to it, so every
     * reprocessing starts again from the original coordinates.
     */
    protected DataSet traces=new DataSet();

    /**
     * Scratch copy of the traces that is handed to the processing sequence.
     */
    protected DataSet scratchTraces=new DataSet();

    /**
     * Output of the processing sequence. moveTraces overwrites its headers, and it is the set
     * handed to the trace display.
     */
    protected DataSet movedTraces=new DataSet();

    /**
     * The main display containing the traces.
     */
    protected Java2D_VertStackedEnsembleDisplayWidget ensembleDisplay;

    /**
     * Created in createCardWidget and passed to the ensemble display in createDisplayPanel. The
     * constructor builds the card widget first, so the display receives a built options widget and
     * not null.
     */
    protected Java2D_EnsembleDisplayOptionsWidget displayOptions;


    /**
     * This is simple processing applied before the traces are displayed.
     */
    protected Sequence_MainWidget sequenceWidget;

    /**
     * This is the sequence owned by sequenceWidget. This widget listens to it, and onChange
     * reprocesses when its state reports a change.
     */
    protected EnsembleSource processor;

    /**
     * Used to lock the axes of the trace display.
     */
    protected Java2D_AxisLocker horizontalLock,
                                timeLock;

    /**
     * The initial fields and the distance field are disabled and only display values. The current
     * fields can be edited, and pressing Enter in either one re-applies the typed point.
     */
    protected JTextField initialXField=new JTextField(),
                         initialYField=new JTextField(),

                         currentXField=new JTextField(),
                         currentYField=new JTextField(),

                         distanceField=new JTextField();

    /**
     * Intercepts mouse clicks in the basemap display.
     */
    protected DragLineHandler dragHandle=new DragLineHandler();

    /**
     * ID of the shot or receiver that is currently being dragged.
     */
    protected int selectedId;

    protected enum DragTarget {Shot, Receiver, None};

    /**
     * A start method sets this to Shot or Receiver only after its checks pass. Every other method
     * reads it to decide which project call and which columns apply.
     */
    protected DragTarget dragTarget=DragTarget.None;

    /**
     * The start point, read from the first trace header of the chosen role. It is the origin of
     * the distance and is also passed to each parseDouble of the current fields.
     */
    protected double startX,
                     startY;

    /**
     * Resolved again by every successful start. For a shot drag, easting/northing are the Shot
     * columns and the other pair are the Receiver columns; a receiver drag swaps them.
     */
    protected int otherEastingCol,
                  otherNorthingCol,

                  eastingCol,
                  northingCol,
                  offsetCol;

    /**
     * Recreated, in light gray, by each successful start, and drawn on the basemap by
     * refreshBasemap together with the drag line.
     */
    protected PointLayer shotMarker,
                       receiverMarker;

    /**
     * The points begin and end of the drag displacement.
     */
    protected LineSegment dragPoint=new LineSegment();

     /**
     * Makes a panel to hold the basemap.
     */
    protected JComponent createBasemapPanel()
    {
        try
        {
            LinearLayoutWidget contentPanel=new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 3, null);

            basemapComposite=new Java2D_SimpleComposite(false);
            basemapComposite.setAxesVisible(true, true);
            basemapComposite.setBorder(null);

            LayoutHelper.setFontStyle(statusLabel, 1);
            statusLabel.setForeground(Color.blue);
            statusLabel.setBorder(BorderFactory.createRaisedBevelBorder());
            // The status label comes first, above the instructions and the coordinate grid, so the
            // current drag target is shown at the top of the panel.
            contentPanel.addComponent(statusLabel, 0);

            JLabel infoLabel=new JLabel("<HTML>Left-click and drag to move the shot or receiver to a new " +
                                         "location. It may help to zoom in first. If no traces are visible " +
                                         "make sure the axis locks are turned off. You may directly type " +
                                         "in the new coordinates - be sure to press \"Enter\".</HTML>");
            infoLabel.setBorder(BorderFactory.createRaisedBevelBorder());
            contentPanel.addComponent(infoLabel, 0);

            GridLayoutWidget grid=contentPanel.addGrid(0, "Coordinate info", 0);

            int row=0;


            grid.addRow(row++, new JLabel("Initial X"), initialXField);
            grid.addRow(row++, new JLabel("Initial Y"), initialYField);
            initialXField.setEnabled(false);
            initialYField.setEnabled(false);

            grid.addRow(row++, new JLabel("Current X"), currentXField);
            grid.addRow(row++, new JLabel("Current Y"), currentYField);
            // Only the current fields get listeners. The initial fields are fixed for the whole
            // drag, and the distance is always computed.
            currentXField.addActionListener(this);
            currentYField.addActionListener(this);

            grid.addRow(row++, new JLabel("Distance"), distanceField);
            distanceField.setEnabled(false);

            LayoutHelper.applyLayout(contentPanel, -2, null, true);

            contentPanel.addComponent(basemapComposite, 10);

            // Registering this widget first lets drag events from the handler reach onChange once
            // the handler is attached to the basemap widget.
            dragHandle.addListener(this);
            basemapComposite.getWidget().updateDrag();
            basemapComposite.getWidget().addEventHandler(dragHandle);

            return contentPanel;
        }

        catch (Exception ex)

        {
            ErrorLogger.log(ex);
            return null;
        }
    }

    protected JComponent createCardWidget()
    {
        try
        {
            // The widget registers with the sequence so that edits made on the sequence card reach
            // onChange and cause the traces to be reprocessed.
            sequenceWidget=new Sequence_MainWidget("Dragger", EnsembleSource.RunMode.Interactive);
            processor=sequenceWidget.getSequence();
            processor.addListener(this);

            displayOptions=new Java2D_EnsembleDisplayOptionsWidget(null);

            displayOptions.setFillFlags(false, true);
            displayOptions.setApplyClip(true);

            BitmapCardWidget widget=new BitmapCardWidget();
            // createBasemapPanel runs here, so basemapComposite and the drag handler exist as soon
            // as the card widget is built.
            widget.addCard(ToolbarIcon.Basemap, createBasemapPanel(), "Basemap");
            widget.addCard(ToolbarIcon.Sequence, sequenceWidget , "Ensemble processing sequence");
            widget.addCard(ToolbarIcon.Wiggle, displayOptions, "Wiggle display options");

            return widget;
        }

        catch (Exception ex)

        {
            ErrorLogger.log(ex);
            return null;
        }
    }

    protected JComponent createDisplayPanel()
    {
        try
        {

            LinearLayoutWidget contentPanel=new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 3, null);

            ensembleDisplay=new Java2D_VertStackedEnsembleDisplayWidget(1);
            ensembleDisplay.setHeaderType(HeaderType.TraceHeader);

            ensembleDisplay.setTitle("Trace", "Offset");

            ensembleDisplay.setOptionsWidget(displayOptions);

            contentPanel.addComponent(ensembleDisplay, 10);

            // Event handlers are bound after the options widget is set and the display is placed
            // in its panel.
            ensembleDisplay.bindEventHandlers();

            return contentPanel;
        }

        catch (Exception ex)

        {
            ErrorLogger.log(ex);
            return null;
        }
    }

    protected JComponent createLockPanel()
    {
        try
        {
            LinearLayoutWidget contentPanel=new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 3, null);


            // Both lockers notify onChange. The time lock drives the display's X viewport and the
            // horizontal lock drives its Y viewport.
            horizontalLock=new Java2D_AxisLocker("Horizontal lock", "Lock axis ");
            horizontalLock.getChangeNotifier().addListener(this);

            timeLock=new Java2D_AxisLocker("Time lock", "Lock axis ");
            timeLock.getChangeNotifier().addListener(this);

            contentPanel.addComponent(horizontalLock, 0);
            contentPanel.addComponent(timeLock, 0);
            contentPanel.addSpacing(10);


            LayoutHelper.applyLayout(contentPanel, -1, null, true);

            return contentPanel;
        }

        catch (Exception ex)

        {
            ErrorLogger.log(ex);
            return null;
        }
    }

    /**
     * Makes the split pane that holds the trace display and the axis locks.
     */
    protected JComponent createMainPane()
    {
        try
        {
            JSplitPane pane=new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
            pane.setLeftComponent(createDisplayPanel());
            pane.setRightComponent(createLockPanel());

            pane.setOneTouchExpandable(true);
            // A resize weight of 1.0 gives all extra width to the trace display, so the lock panel
            // keeps its preferred size.
            pane.setResizeWeight(1.0);

            return pane;
        }

        catch (Exception ex)

        {
            ErrorLogger.log(ex);
            return null;
        }
    }

    public DraggerWidget_V2()
    {
        // The widget is itself a horizontal split, with the card widget on the left and the trace
        // display plus locks on the right.
        super(JSplitPane.HORIZONTAL_SPLIT);

        try
        {
            // This must run before createMainPane, because createDisplayPanel hands
            // displayOptions, which is built here, to the ensemble display.
            setLeftComponent(createCardWidget());
            setRightComponent(createMainPane());
        }

        catch (Exception ex)

        {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            // Typed coordinates use alignAll false, so the plots are revalidated without resetting
            // the view the user has set.
            if (e.getSource()==currentXField) {moveTraces(false); return;}
            if (e.getSource()==currentYField) {moveTraces(false); return;}
        }

        catch (Exception ex)

        {
            ErrorLogger.log(ex);
        }
    }

    /**
     *  Refreshes the trace display.
     */
    public void refreshDisplay()
    {
        try
        {
            // A full refresh: the set goes into slot 0, every plot is redrawn and the view is
            // updated.
            ensembleDisplay.setData(0, movedTraces);
            ensembleDisplay.drawAll();
            ensembleDisplay.updateView();
        }

        catch (Exception ex)

        {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Copies the original traces and runs them through the processing sequence.
     *
     * @param alignAll Passed on to moveTraces.
     */
    protected void copyTraces(boolean alignAll)
    {
        try
        {

            if (traces==null)
            {
                movedTraces=null;
            }

            else
            {
                // Processing a scratch copy leaves traces untouched. The processed set then
                // replaces movedTraces.
                traces.copyTo(scratchTraces);
                movedTraces=processor.process(scratchTraces);
            }

            // Processed output still carries the original coordinates, so the current field values
            // must be written into it again.
            moveTraces(alignAll);
        }

        catch (Exception ex)

        {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Handles changes from the mouse, the locks or the processing sequence.
     *
     * @param sender The sender.
     * @param info The message contents.
     */
    public void onChange(Object sender, Object info)
    {
        try
        {
            if (sender==dragHandle)
            {
                // The drag end point goes into the current fields, and moveTraces parses it back
                // from them, so the fields and the traces always agree.
                currentXField.setText(NumberFormatter.format(dragHandle.endX, 111.0));
                currentYField.setText(NumberFormatter.format(dragHandle.endY, 111.0));
                moveTraces(false);

                // After the mouse is released, the line segment is flagged pending and the basemap
                // transform is resized. The drag branch does not return, but none of the later
                // sender tests match the handler.
                if (dragHandle.released)
                {
                    dragPoint.pending=true;
                    basemapComposite.getWidget().resizeTransform();
                }
            }

            if (sender==timeLock)
            {
                ensembleDisplay.setViewportX(timeLock.isLocked(), timeLock.getMin(), timeLock.getMax());
                return;
            }

            if (sender==horizontalLock)
            {
                ensembleDisplay.setViewportY(horizontalLock.isLocked(), horizontalLock.getMin(), horizontalLock.getMax());
                return;
            }

            if (sender==processor)
            {
                // Reprocessing happens only when the sequence state asks for it. alignAll is
                // false, so the view is not reset; the new set is then handed to the display.
                if (processor.state.changed)
                {
                    copyTraces(false);
                    ensembleDisplay.setData(0, movedTraces);
                    ensembleDisplay.drawAll();
                }
                return;
            }
        }

        catch (Exception ex)

        {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Applies the new location to the shot or receiver.
     */
    public void commitDrag()
    {
        try
        {
            // With no active drag nothing is written to the project.
            if (dragTarget==DragTarget.None) {return;}

            // The point is read from the fields and not from the drag handler, so typed
            // coordinates are committed as well as dragged ones.
            double
            newX=NumberParser.parseDouble(currentXField, startX, -1e20, 1e20),
            newY=NumberParser.parseDouble(currentYField, startY, -1e20, 1e20);

            // selectedId is the ID that passed the filter check in the start method that set this
            // dragTarget.
            if (dragTarget==DragTarget.Shot)
             RefractionProject.getInstance().moveShot(selectedId, newX, newY);

            if (dragTarget==DragTarget.Receiver)
             RefractionProject.getInstance().moveReceiver(selectedId, newX, newY);
        }

        catch (Exception ex)

        {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Applies the current coordinates to the moved traces.
     *
     * @param alignAll If true refreshes the whole display. If false just revalidates the plots.
     */
    protected void moveTraces(boolean alignAll)
    {
        try
        {
            if (dragTarget==DragTarget.None) {return;}

            // Both values are limited to ±1e20 and are parsed with startX/startY.
            double
            newX=NumberParser.parseDouble(currentXField, startX, -1e20, 1e20),
            newY=NumberParser.parseDouble(currentYField, startY, -1e20, 1e20);

            // Moving the end of the segment makes the basemap line run from the start point to the
            // new point.
            dragPoint.x2=newX;
            dragPoint.y2=newY;
            dragPoint.enabled=true;

            double
            dx=newX-startX,
            dy=newY-startY;

            // The tiny term keeps the square root off exactly zero. Start (100,200) and new
            // (103,204) give dx 3 and dy 4, so the distance is 5. With no move it comes out as
            // 1e-10.
            double distance=Math.sqrt(dx*dx + dy*dy + 1e-20);
            distanceField.setText(NumberFormatter.format(distance, 111.0));

            // The same point is written into the dragged role's columns of each trace. The other
            // role's columns are left alone, so recomputeOffsets gives each trace its new offset.
            for (int j=0; j<movedTraces.getTraceCount(); j++)
            {
                movedTraces.getTrace(j).getHeader().setDouble(eastingCol, newX);
                movedTraces.getTrace(j).getHeader().setDouble(northingCol, newY);
            }

            EnsembleUtil.recomputeOffsets(movedTraces);

            // The start methods pass true for a full refresh. Mouse drags, Enter and sequence
            // changes pass false and only revalidate the plots.
            if (alignAll)
            {
                refreshDisplay();
            }

            else
            {
                ensembleDisplay.revalidatePlots();
            }



         }

        catch (Exception ex)

        {
            ErrorLogger.log(ex);
        }
     }

    protected void refreshBasemap()
     {
        try
        {
            Java2D_Widget widget=basemapComposite.getWidget();

            // Elements are cleared first so that markers from an earlier drag do not build up.
            widget.clearElements();

            // Without an active drag the basemap stays empty and only its view is reset.
            if  (dragTarget==DragTarget.None)
            {
                widget.resetView();
                return;
            }


            widget.addElement(shotMarker, -9999);
            widget.addElement(receiverMarker, -9999);
            widget.addElement(dragPoint, -9999);

            // The layer type is set before resetView, so the view is reset for a basemap layout.
            widget.getTransform().setLayerType(ViewTransform.LayerType.Basemap);
            widget.resetView();
        }

        catch (Exception ex)

        {
            ErrorLogger.log(ex);
        }
     }

    /**
     * Starts a receiver drag for receiverId. dragTarget is cleared first and set only after every
     * check passes, so an early return leaves no active drag.
     */
    public void startReceiverDrag(DataSet theTraces, int receiverId)
    {
       try
        {
            statusLabel.setText("");

            // Clearing the target first also makes refreshBasemap, called on a failed check, leave
            // the basemap empty.
            dragTarget=DragTarget.None;

            selectedId=receiverId;

            // Reloading before the filter check tests the ID against the current tables.
            RefractionProject.getInstance().reloadTables();

            // First check that the ID exists.

            if (!RefractionProject.getInstance().getReceiverFilter().contains(selectedId) || (theTraces==null))
            {
                // On this failure path the ID becomes -9999, and the trace display is cleared and
                // redrawn empty.
                selectedId=-9999;
                ensembleDisplay.setData(0, (DataSet) null);
                ensembleDisplay.drawAll();
                ensembleDisplay.updateView();
                refreshBasemap();
                return;
            }

            // Once we have an ID we know exists, get the traces.

            traces=theTraces.duplicate();

            // At least one trace is required, because the start point is read later from trace 0.
            if (traces.getTraceCount()<1)
            {
                selectedId=-9999;
                ensembleDisplay.setData(0, (DataSet) null);
                ensembleDisplay.drawAll();
                ensembleDisplay.updateView();
                refreshBasemap();
                return;
            }

            shotMarker=SurveyTools.createPointLayer("Shot");
            shotMarker.color=Color.LIGHT_GRAY;

            receiverMarker=SurveyTools.createPointLayer("Receiver");
            receiverMarker.color=Color.LIGHT_GRAY;

            dragTarget=DragTarget.Receiver;
            statusLabel.setText("Dragging receiver "+Integer.toString(selectedId));

            // Offsets are recomputed on the duplicate before any column is looked up or processing
            // starts.
            EnsembleUtil.recomputeOffsets(traces);

            eastingCol=traces.getHeaderInfo().getColumnIndex("Receiver", "Easting");
            northingCol=traces.getHeaderInfo().getColumnIndex("Receiver", "Northing");

            otherEastingCol=traces.getHeaderInfo().getColumnIndex("Shot", "Easting");
            otherNorthingCol=traces.getHeaderInfo().getColumnIndex("Shot", "Northing");

            offsetCol=traces.getHeaderInfo().getColumnIndex("Trace", "Offset");

            // Only the first trace supplies the start point. moveTraces later gives every trace
            // the same point.
            startX=traces.getTrace(0).getHeader().getDouble(eastingCol);
            startY=traces.getTrace(0).getHeader().getDouble(northingCol);

            // The drag handler is anchored at the start point, so a mouse drag begins from the
            // receiver's current location.
            dragHandle.anchorX=startX;
            dragHandle.anchorY=startY;

            dragPoint.x1=startX;
            dragPoint.y1=startY;
            dragPoint.x2=startX;
            dragPoint.y2=startY;
            dragPoint.enabled=true;

            initialXField.setText(NumberFormatter.format(startX, 111.0));
            initialYField.setText(NumberFormatter.format(startY, 111.0));

            // Copying the formatted start text means the first moveTraces parses the start point
            // back, with a distance of about zero.
            currentXField.setText(initialXField.getText());
            currentYField.setText(initialYField.getText());

            // dragTarget is already Receiver at this point. Without that, the moveTraces call
            // inside copyTraces would return before updating the headers and redrawing.
            copyTraces(true);

            // The basemap is redrawn last, when the markers exist and the drag line starts and
            // ends at the start point.
            refreshBasemap();
        }

        catch (Exception ex)

        {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Same as startReceiverDrag with the shot and receiver roles swapped. The ID is checked
     * against getShotFilter() after reloadTables.
     */
    public void startShotDrag(DataSet theTraces, int shotId)
    {
       try
        {
            statusLabel.setText("");

            dragTarget=DragTarget.None;

            selectedId=shotId;

            RefractionProject.getInstance().reloadTables();

            // First check that the ID exists.

            if (!RefractionProject.getInstance().getShotFilter().contains(selectedId) || (theTraces==null))
            {
                selectedId=-9999;
                ensembleDisplay.setData(0, (DataSet) null);
                ensembleDisplay.drawAll();
                ensembleDisplay.updateView();
                refreshBasemap();
                return;
            }

            // Once we have an ID we know exists, get the traces.

            traces=theTraces.duplicate();

            // An empty set is rejected for the same reason as in the receiver case: trace 0 is
            // read below.
            if (traces.getTraceCount()<1)
            {
                selectedId=-9999;
                ensembleDisplay.setData(0, (DataSet) null);
                ensembleDisplay.drawAll();
                ensembleDisplay.updateView();
                refreshBasemap();
                return;
            }

            shotMarker=SurveyTools.createPointLayer("Shot");
            shotMarker.color=Color.LIGHT_GRAY;

            receiverMarker=SurveyTools.createPointLayer("Receiver");
            receiverMarker.color=Color.LIGHT_GRAY;

            // This is the only place a shot drag becomes active. commitDrag will then call
            // moveShot with this ID.
            dragTarget=DragTarget.Shot;
            statusLabel.setText("Dragging shot "+Integer.toString(selectedId));

            EnsembleUtil.recomputeOffsets(traces);

            // Shot columns are the dragged pair here, so moveTraces writes the new point into the
            // shot easting and northing of every trace.
            eastingCol=traces.getHeaderInfo().getColumnIndex("Shot", "Easting");
            northingCol=traces.getHeaderInfo().getColumnIndex("Shot", "Northing");

            otherEastingCol=traces.getHeaderInfo().getColumnIndex("Receiver", "Easting");
            otherNorthingCol=traces.getHeaderInfo().getColumnIndex("Receiver", "Northing");

            offsetCol=traces.getHeaderInfo().getColumnIndex("Trace", "Offset");

            startX=traces.getTrace(0).getHeader().getDouble(eastingCol);
            startY=traces.getTrace(0).getHeader().getDouble(northingCol);

            // The anchor is the shot's recorded location, so drag displacements on the basemap are
            // measured from it.
            dragHandle.anchorX=startX;
            dragHandle.anchorY=startY;

            dragPoint.x1=startX;
            dragPoint.y1=startY;
            dragPoint.x2=startX;
            dragPoint.y2=startY;
            dragPoint.enabled=true;

            initialXField.setText(NumberFormatter.format(startX, 111.0));
            initialYField.setText(NumberFormatter.format(startY, 111.0));

            currentXField.setText(initialXField.getText());
            currentYField.setText(initialYField.getText());

            // Processing with a full refresh happens only after dragTarget is Shot, so the new
            // traces already show the start point.
            copyTraces(true);

            refreshBasemap();
        }

        catch (Exception ex)

        {
            ErrorLogger.log(ex);
        }
    }
}
