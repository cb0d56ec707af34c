/*
 * Draws shot and receiver positions, read from trace headers, onto a map view, and only during
 * pass 1. paint picks one of two routes. For Bin3D or Bin2D it draws CDP dots through
 * drawTraceDots. Otherwise it uses matchMode, forceOffset, singleMarker and fillMarkers to choose
 * connection lines, a single large marker, or one marker per visible trace for each group. It then
 * calls drawPairLines to highlight the trace whose IDs equal shotId and receiverId. Visibility
 * comes from each trace's display.visible flag. Column indices are looked up by group and label on
 * every paint, and exceptions are logged rather than thrown.
 */
package com.BrasaLin.Windows.Java2D.Geometry;

import com.PecosCore.Windows.Survey.Modes.AssignmentMode;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.Extent;
import com.BrasaLin.Windows.Java2D.ColorScale;
import com.BrasaLin.Windows.Java2D.Layer;
import com.BrasaLin.Windows.Java2D.PaintContext;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.graphics.StrokePalette;
import java.awt.Color;
import java.awt.Graphics2D;

/**
 * Displays shots and receivers as markers on a map for a shot record,
 * optionally connected by lines.
 */
public class ShotReceiverOverlay implements Layer {
    /**
     * Bin3D and Bin2D both send paint to drawTraceDots. ShotReceiver uses the header columns named
     * by xLabel and yLabel in the Shot and Receiver groups.
     */
    public enum DisplayMode { ShotReceiver, Bin3D, Bin2D }
    public DisplayMode mode = DisplayMode.ShotReceiver;
    public DataSet data = null;
    public String xLabel = "";         // Header name of the X coordinate
    public String yLabel = "";     // Header name of the Y coordinate
    public int markerSize = 7;
    public boolean visible = false;
    public Color shotColor = new Color(0,0,0,128); // translucent black
    public Color receiverColor = new Color(0,0,0,128); // translucent black
    public Color connectColor = Color.BLACK;
    public Color highlightColor = Color.GREEN;
    /**
     * paint overwrites this on every call. It becomes true when matchMode is Offset or forceOffset
     * is set, which turns off the markers and turns on the connection lines.
     */
    public boolean offsetActive = false;   // set by paint when offset mode is in effect
    public boolean fillMarkers = true;
    public boolean dragEnabled = false;
    public boolean showGrid = false;
    public AssignmentMode matchMode = AssignmentMode.Shot;
    /**
     * The -9999 default is negative, so drawPairLines returns early until both shotId and
     * receiverId hold non-negative values.
     */
    public int shotId = -9999;
    public int receiverId = -9999;

    protected void drawPairLines(PaintContext aCtx, int aLyr)
    { try {
        // The highlight needs both selected IDs to be non-negative and both ID columns to be
        // present.
        if(receiverId<0) return;
        if(shotId<0) return;
        if(!data.schema().hasColumn("Shot","ShotID")) return;
        if(!data.schema().hasColumn("Receiver","ReceiverID")) return;

        int shotIdCol = data.schema().columnIndex("Shot","ShotID");
        int rcvIdCol = data.schema().columnIndex("Receiver","ReceiverID");

        ColorScale cs = aCtx.colorScale;
        ViewTransform v = aCtx.transform;
        Graphics2D g2 = aCtx.graphics;

        double dx = v.getXScale();
        double fx = v.getXOffset();
        double dy = v.getYScale();
        double fy = v.getYOffset();

        int receiverXColumn = data.schema().columnIndex("Receiver",xLabel);
        int receiverYColumn = data.schema().columnIndex("Receiver",yLabel);

        int shotXColumn = data.schema().columnIndex("Shot",xLabel);
        int shotYColumn = data.schema().columnIndex("Shot",yLabel);

        g2.setColor(highlightColor);
        g2.setStroke( StrokePalette.thickStroke );

        int recId;
        int sId;
        // Each visible trace whose shot and receiver header IDs both match gets its own thick
        // highlight line, so several matching traces each draw one.
        for(int i=0; i< data.size(); i++) {
            Trace tx = data.trace(i);
            if(!tx.display.visible) continue;
            recId = tx.headers().getInt(rcvIdCol);
            sId = tx.headers().getInt(shotIdCol);
            if( recId != receiverId || sId != shotId) continue; // Not selected
            // draw line from the shot location to the receiver location
            v.drawLine( g2, tx.headers().getDouble( shotXColumn), tx.headers().getDouble( shotYColumn), tx.headers().getDouble( receiverXColumn), tx.headers().getDouble( receiverYColumn));
        }


    } catch (Exception e) { ErrorLogger.log(e); } }


    protected void drawTraceDots(PaintContext aCtx, int aLyr)
    {
        try {
            // Both CdpX and CdpY must exist in the Trace group, otherwise nothing is drawn.
            if( !(data.schema().hasColumn("Trace","CdpX") && data.schema().hasColumn("Trace","CdpY"))) return;
            ColorScale cs = aCtx.colorScale;
            ViewTransform v = aCtx.transform;
            Graphics2D g2 = aCtx.graphics;

            double dx = v.getXScale();
            double fx = v.getXOffset();
            double dy = v.getYScale();
            double fy = v.getYOffset();
            // This local shadows the markerSize field, so CDP dots are always 5 pixels wide with
            // mid = 2.
            int markerSize = 5;

            int cdpXColumn = data.schema().columnIndex("Trace", "CdpX");
            int cdpYColumn = data.schema().columnIndex("Trace", "CdpY");

            int x, y;
            int mid = markerSize / 2;
            g2.setColor(receiverColor);
            for (int i = 0; i < data.size(); i++) {
                Trace tx = data.trace(i);
                // With showAllTraces set, traces whose visible flag is false are drawn as well.
                if ( !(tx.display.visible||showAllTraces) ) continue;
                // Map values become pixels as scale*value+offset, truncated to int. For example,
                // dx=0.5, fx=10 and CdpX=200 give x=110, and the oval covers 108 to 112.
                x = (int) (dx * (tx.headers().getDouble(cdpXColumn)) + fx);
                y = (int) (dy * (tx.headers().getDouble(cdpYColumn)) + fy);
                g2.fillOval(x - mid, y - mid, markerSize, markerSize);
            }
        } catch (Exception e) { ErrorLogger.log(e); }

    }

    public boolean showAllTraces = false;     // Draw all traces, ignoring the per-trace visible flag
    /**
     * This applies only to the group that matchMode names: Shot for shot markers, Receiver for
     * receiver markers.
     */
    public boolean singleMarker = true;       // only 1 marker per shot and/or receiver
    public boolean forceOffset = false;       // Forces offset mode (connection lines)

    /**
     * Paints the shot and receiver markers.
     */
    @Override
    public void paint( PaintContext aCtx, int aLyr ) {
      try {
          if(data == null) return; // Nothing to do
          // Any pass other than 1 returns without drawing.
          if(aCtx.pass != 1 ) return; // Draw only during pass 1

          // Draw Trace Locations
          if( mode == DisplayMode.Bin3D || mode == DisplayMode.Bin2D) {
              drawTraceDots(aCtx, aLyr);
              return;
          } // Trace dot mode - simple

          // Each flag is true only when both coordinate headers exist for its group. Column
          // lookups and drawing for a group happen only when its flag is true.
          boolean receiverBoxes = data.schema().hasColumn("Receiver",xLabel) && data.schema().hasColumn("Receiver",yLabel);
          boolean shotBoxes = data.schema().hasColumn("Shot",xLabel) && data.schema().hasColumn("Shot",yLabel);
          boolean drawShotBoxes = false;
          boolean drawShotMarker = false;
          offsetActive = matchMode == AssignmentMode.Offset || forceOffset;

          // When matchMode equals this group and singleMarker is set, one 15-pixel marker is
          // drawn. Otherwise per-trace markers appear only if fillMarkers is true. For example,
          // matchMode Shot with singleMarker true gives one shot marker, while receivers are drawn
          // per trace if fillMarkers is true. With fillMarkers false, a group that is not in
          // single-marker mode draws nothing.
          if( shotBoxes && !offsetActive) {
              if( matchMode == AssignmentMode.Shot) {
                  if( singleMarker) {
                      drawShotMarker = true;
                  }  else drawShotBoxes = fillMarkers;
              } else drawShotBoxes = fillMarkers;
          }
          boolean drawReceiverBoxes = false;
          boolean drawReceiverMarker = false;
          if( receiverBoxes && !offsetActive) {
              if( matchMode == AssignmentMode.Receiver) {
                  if( singleMarker) {
                      drawReceiverMarker = true;
                  }  else drawReceiverBoxes = fillMarkers;
              } else drawReceiverBoxes = fillMarkers;
          }

          int half, s, i, x, y;
          int shotMarker = -9999;
          int lineMarker = -9999;
          ColorScale cs = aCtx.colorScale;
          ViewTransform v = aCtx.transform;
          Graphics2D g2 = aCtx.graphics;

          double dx = v.getXScale();
          double fx = v.getXOffset();
          double dy = v.getYScale();
          double fy = v.getYOffset();

          // These keep -9999 when their group lacks coordinates. Every draw path that reads them
          // first requires the matching boxes flag.
          int receiverXColumn = -9999;
          int receiverYColumn = -9999;
          int shotXColumn = -9999;
          int shotYColumn = -9999;
          if( receiverBoxes) {
              receiverXColumn = data.schema().columnIndex("Receiver",xLabel);
              receiverYColumn = data.schema().columnIndex("Receiver",yLabel);
          }
          if( shotBoxes) {
              shotXColumn = data.schema().columnIndex("Shot",xLabel);
              shotYColumn = data.schema().columnIndex("Shot",yLabel);
          }


          // Draw connection line first
          if( offsetActive && receiverBoxes && shotBoxes) {
              g2.setColor( connectColor);
              g2.setStroke( StrokePalette.thinStroke );
              for(i=0; i< data.size(); i++) {
                  Trace tx = data.trace(i);
                  if(!tx.display.visible) continue;
                  //draw line from src[i] to rec[i]
                  v.drawLine( g2, tx.headers().getDouble( shotXColumn), tx.headers().getDouble( shotYColumn), tx.headers().getDouble( receiverXColumn), tx.headers().getDouble( receiverYColumn));
              }
          }

          // This clamps the field itself to the range 3 to 21, and the change persists. For
          // example, a markerSize of 30 becomes 21 for all later paints.
          markerSize = Math.max(markerSize, 3);
          markerSize = Math.min(markerSize, 21);

          if( drawReceiverBoxes || drawReceiverMarker) {

              g2.setColor(receiverColor);

              if( drawReceiverMarker ) {
                  // The single marker is a fixed 15 pixels with half = 7, so it spans x-7 to x+7.
                  s = 15;
                  half = s / 2;
              } else {
                  s = markerSize;
                  half = markerSize / 2;
              }

              for(i=0; i< data.size(); i++) {
                  Trace tx = data.trace(i);
                  if(!tx.display.visible) continue;
                  x = (int) (dx * (tx.headers().getDouble( receiverXColumn)) + fx);
                  y = (int) (dy * (tx.headers().getDouble( receiverYColumn)) + fy);
                  g2.fillOval(x - half, y - half, s, s);
                  // In single-marker mode only the first visible trace's receiver location is
                  // drawn.
                  if( drawReceiverMarker) break; //only 1 marker needed
              }
          }

          if( drawShotBoxes || drawShotMarker) {
              g2.setColor(shotColor);
              if( drawShotMarker ) {
                  s = 15;
                  half = s / 2;
              } else {
                  s = markerSize;
                  half = markerSize / 2;
              }

              for(i=0; i< data.size(); i++) {
                  Trace tx = data.trace(i);
                  if(!tx.display.visible) continue;
                  x = (int) (dx * (tx.headers().getDouble( shotXColumn)) + fx);
                  y = (int) (dy * (tx.headers().getDouble( shotYColumn)) + fy);
                  g2.fillOval(x - half, y - half, s, s);
                  // In single-marker mode only the first visible trace's shot location is drawn.
                  if( drawShotMarker) break;
              }
          }

          // The highlight is drawn last so it sits on top of the markers and lines.
          drawPairLines(aCtx, aLyr);
      } catch (Exception e) { ErrorLogger.log(e); } }
    @Override
    public boolean isVisible(int aLyr) { return false; }

    @Override
    public void preparePaint( PaintContext aCtx ) { }

    @Override
    public void writeCoordinates( Extent outX, Extent outY, int aLyr ) { }

    @Override
    public void writeValues( Extent outV, int aLyr ) { }

    /** Returns the layer this Layer is stored at in its viewer. */
    @Override
    public int getLayer( int aLyr ) { return 1; }
}
