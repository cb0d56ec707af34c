package com.BrasaLin.Windows.Java2D.Geometry;

import com.PecosCore.Windows.Markers.MarkerShape;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.EnsembleUtil;
import com.PecosCore.data.MarkerSet;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.Extent;
import com.BrasaLin.Windows.Java2D.ColorScale2;
import com.BrasaLin.Windows.Java2D.Layer;
import com.BrasaLin.Windows.Java2D.PaintContext;
import com.BrasaLin.graphics.StrokePalette;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * Java2D layer that renders trace samples as colored columns, one column per
 * visible trace, and draws trace markers on later passes.
 */
public class TraceRenderer implements Layer {
    protected DataSet dataset = null;

    public TraceRenderer( ) { }

    /**
     * Count of active, included traces found in the last pass-0 paint. During the loop it is also
     * the next column position to assign.
     */
    public int visibleCount = 0;
    /**
     * Stays true until a pass-0 paint finishes drawing. isVisible reports it.
     */
    public boolean pending = true;

    @Override
    public boolean isVisible( int aLyr) { return pending; }
    public int layer = 1;
    @Override
    public int getLayer( int aLyr) { return layer; }

    @Override
    public void preparePaint( PaintContext aCtx ) {  }

    /** Hook for drawing marker shape... */
    protected void drawMarkerShapes(PaintContext a2, Object anObj) {
       // Draws each marker whose column exists in the Trace group, at the trace's screenX and at
       // the header time shifted by timeOffset. It relies on the graphics field, which is set only
       // while paint runs.
       try {
            MarkerSet mset = dataset.markers();
            for(int s=0; s < mset.size(); s++) {
                MarkerSet.Marker mark = mset.get(s);
                if( !dataset.schema().hasColumn("Trace", mark.column)) continue;
                graphics.setColor( mark.color);
                int sizeMarker = mark.size;
                int half = sizeMarker / 2;
                int colId = dataset.schema().columnIndex("Trace", mark.column);
                for(int i=0; i < dataset.size(); i++) {
                    Trace tx = dataset.trace(i);
                    float sx = tx.headers().getFloat(colId);
                    // Header values at or below -980 count as absent and get no marker.
                    if( !tx.display.visible  || sx <= -980.0f) continue; // sx <= -980 just trap null data
                    sx += tx.data().timeOffset();
                    int y = (int)(yScale*sx + yOffset);
                    int x = tx.display.screenX;
                    if( mark.shape == MarkerShape.FilledSquare) graphics.fillRect( x - half, y - half, sizeMarker, sizeMarker);
                    if( mark.shape == MarkerShape.FilledOval) graphics.fillOval( x - half, y-half, sizeMarker, sizeMarker);
                    if( mark.shape == MarkerShape.HollowSquare) graphics.drawRect( x - half, y - half, sizeMarker, sizeMarker);
                    if( mark.shape == MarkerShape.HollowOval) graphics.drawOval( x - half, y - half, sizeMarker, sizeMarker);
                    if( mark.shape == MarkerShape.X) {
                        graphics.drawLine( x - half, y - half, x + half, y + half);
                        graphics.drawLine( x + half, y - half, x - half, y + half);
                     }
                    if( mark.shape == MarkerShape.Plus) {
                        graphics.drawLine( x - half, y, x + half, y);
                        graphics.drawLine( x, y - half, x, y + half);
                     }
                }
            }
        } catch (Exception ex) { ErrorLogger.log(ex); }
    }

    /** Get DataSet */
    public DataSet getDataset() { return dataset; }
    /**
    *  Set DataSet
    * @param aDataset The new Dataset value
    */
    public void setDataset( final DataSet aDataset ) {
        try {
            dataset = aDataset;
            if( dataset != null) EnsembleUtil.update(dataset);
            // Clears every visible flag, so nothing is drawn until the next pass-0 paint sets them
            // again.
            resetItems();
        } catch (Exception ex) { ErrorLogger.log(ex); }
    }


    // Reset the per-trace display state.
    protected void resetItems( ) {
        try {
            if( dataset == null) return;
            Trace tx;
            for (int i = 0; i < dataset.size(); i++) {
                tx = dataset.trace(i);
                tx.display.visible = false;
                tx.display.nonZero = tx.data().maxAmplitude() > 1e-10f;
                // Sentinel values lie far outside any view. A trace not positioned in paint keeps
                // them.
                tx.display.screenX = -999999;                                      // Trace center X
                tx.display.position = -999999.0;                                   // Trace position index
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    protected Graphics2D graphics = null;


    public float scaleX = 1.1f, scaleY = 1.1f;         // Display scaling
    public boolean flipped = false;
    public boolean smoothed = false;    // selects the smooth color scale

    public boolean normalizePerTrace = true;  // Default is to normalize each trace by its own maximum amplitude

    public double xScale, xOffset, yScale, yOffset;           // View transform scale and offset values
    public double minPosition, maxPosition, inverseHeight, heightOffset;  // Visible trace position range and further transform values
    public int pixelWidth;
    /* Sample buffer for the trace being drawn */
    protected float[] samples = new float[3];
    protected double scratchValue;
    protected int scratchIndex;
    protected double scratchX1, scratchY1, scratchX2, scratchY2;
    protected void handleItem(Trace anItem) { }

    @Override
    public void paint( PaintContext aCtx ,int aLyr ) {
    try {
        if( dataset == null) return;
        xScale = aCtx.transform.getXScale();
        xOffset = aCtx.transform.getXOffset();
        yScale = aCtx.transform.getYScale();
        yOffset = aCtx.transform.getYOffset();
        minPosition = aCtx.transform.getXMin();
        maxPosition = aCtx.transform.getXMax();
        inverseHeight = 1.0/aCtx.transform.getYScale();
        heightOffset = aCtx.transform.getYOffset();
        pixelWidth = aCtx.transform.getScreenWidth();
        graphics = aCtx.graphics;
        // Pass 1 and later only draw markers. They use the visible flags and screenX left by the
        // last pass 0. Clearing graphics keeps the context from being held after paint.
        if( aCtx.pass >= 1) { drawMarkerShapes( aCtx, Integer.valueOf( aLyr)); graphics=null; return; }

        resetItems();
        Trace tx;
        visibleCount = 0;
        EnsembleUtil.update(dataset);
        //Caution - the loop below sets the visible flag which is used by trace and marker draws
        for( int i = 0; i < dataset.size(); i++) {
            tx = dataset.trace(i);
            if( tx.isActive() && tx.display.included) {
                tx.display.position = visibleCount;
                tx.display.screenX = (int)(xScale*tx.display.position + xOffset);
                visibleCount++;
            }
            if( tx.display.position < minPosition || tx.display.position > maxPosition || !tx.display.included || !tx.isActive()) continue;
            tx.display.visible = true;
        }
        // Nothing to draw: pending stays true.
        if( visibleCount < 1) { graphics = null; return; }




        if( normalizePerTrace) {    // False means normalize on aggregate maxAmp
            // Pass 1a - Get MaxAmp for each visible trace
            for( int i = 0; i < dataset.size(); i++) {
                tx = dataset.trace(i);
                if( !tx.display.visible) continue;
                float ma = tx.data().maxAmplitude();
                // The 1e-20 floor keeps the colour scale's maximum above zero for all-zero traces.
                ma = Math.max(1e-20f, ma);
                tx.display.maxAmp = ma;
            }
        } else {
            // Pass 1b - Find Max Amp of all Visible traces
            float ma = 1e-20f;
            for( int i = 0; i < dataset.size(); i++) {
                tx = dataset.trace(i);
                if( !tx.display.visible) continue;
                 ma = Math.max(ma, tx.data().maxAmplitude());
                 ma = Math.max(1e-20f, ma);
             }
            // Pass 1c - Set Global maximum for each visible trace
            for( int i = 0; i < dataset.size(); i++) {
                tx = dataset.trace(i);
                if( !tx.display.visible) continue;
                tx.display.maxAmp = ma;
             }

        }

        ColorScale2 cs = ColorScale2.standard();
        if( smoothed) cs = ColorScale2.smooth();
        // Prep enabled traces for drawing
        for( int i = 0; i < dataset.size(); i++) {
            tx = dataset.trace(i);
            if( !tx.display.visible || !tx.hasSamples()) continue;
            double dd = tx.data().startTime();
            double ss = tx.data().sampleInterval();
            tx.display.yStart = yOffset + yScale*dd;
            tx.display.yStep = ss * yScale; // convert from sample interval to display units
            tx.display.inverseStep = 1.0/tx.display.yStep;
            // Maps a display y back to a sample index as y*inverseStep + inverseStart. For
            // example, yStart=100 and yStep=2 give inverseStart=-50, so y=110 is sample 5.
            tx.display.inverseStart = -tx.display.yStart/tx.display.yStep;         //Note zoom values are multiplied into step values
        }

        graphics.setStroke( StrokePalette.hairlineStroke);
        int branchDelayIndex = -999;
        if( dataset.schema().hasColumn("Trace", "Branch_DelayTime")) branchDelayIndex = dataset.schema().columnIndex("Trace", "Branch_DelayTime");

        for( int i=0; i< dataset.size(); i++) {
            tx = dataset.trace(i);
            if( !( tx.display.visible && tx.hasSamples()) ) continue;

            if( samples.length != tx.data().sampleCount()) {
                samples = new float[tx.data().sampleCount()];
            }
            tx.data().copySamples(samples);

            double dd = tx.data().startTime();
            double ss = tx.data().sampleInterval() * yScale;
            double st = dd * yScale + yOffset;
            // Each rectangle is one pixel taller and wider than the truncated step. For example,
            // ss=2.6 gives h=3, so neighbouring samples overlap instead of leaving gaps. st
            // accumulates as a double and is truncated per row.
            int h = 1 + (int)ss;
            // Centres the column on the trace position by starting half a column to the left.
            int xx = (int)(xScale*(tx.display.position-0.5) + xOffset);
            int w = 1 + (int)xScale;
            cs.setMaximum(tx.display.maxAmp);  //Tell color scale the maximum value
            for( int sp=0; sp<samples.length; sp++ ) {
                cs.applyColor( graphics, samples[ sp]);
                graphics.fillRect( xx, (int)st, w, h);
                st += ss;
            }

        }  // For i

        graphics = null;
        pending = false; // Release repaint flag
       } catch (Exception ex) {
           ErrorLogger.log(ex);
       }
        // Also clears graphics after a logged exception.
        graphics = null;
    }

    /**
     * Passes the coordinate write on to the dataset and stores the count of
     * enabled traces in outX.
     */
    @Override
    public void writeCoordinates( Extent outX, Extent outY, int aLyr ) {
     // Applies outY to the dataset, then writes the number of active, included traces to outX. This
     // is the same count that paint turns into columns. A null or empty dataset leaves outX
     // unchanged.
     try {
        if( dataset == null) return;
        if( dataset.size()<1) return;
        dataset.updateExtent( outY);
        outX.include(0.0);
        int count = 0;
        for(int i = 0; i < dataset.size(); i++) { if( !dataset.trace(i).isActive() || !dataset.trace(i).display.included) continue; count++; }
        outX.include( count );


     } catch (Exception ex) { ErrorLogger.log(ex); }
    }

    /**
     * Value write for the viewer; does nothing.
     */
    @Override
    public void writeValues( Extent outV, int aLyr ) {
     }//method


    /**
     * Builds a BufferedImage of the dataset's samples, one column per trace.
     * @param a_dataset a <code>DataSet</code> value
     * @return a <code>BufferedImage</code> value
     */
    public static BufferedImage createImage( DataSet a_dataset) {
        // The image is one pixel wide per trace and as tall as trace 0's sample count. Each trace
        // is scaled by its own maximum amplitude. Exceptions are logged and null is returned.
        try {
            BufferedImage bufferedImage = null;
            int i_traces = a_dataset.size();
            Trace t = a_dataset.trace(0);
            int i_samples = t.data().sampleCount();
            float range = 0.00001f;
            float trval = 1.0f;
            float fossScale1 = 1.0f;
            float fossScale2 = 0.01f;
            long initTime;
            initTime = System.currentTimeMillis();
            for (int i = 0; i < a_dataset.size(); i++) {
                range = Math.max(range, a_dataset.trace(i).data().maxAmplitude());
            }
            fossScale1 = 255.0f / range;
            float[] tTrace = new float[i_samples];
            int i2 = 0;
            int[] icol1 = new int[256];
            int[] icol2 = new int[256];
            // Index 0 is white in both tables. icol1 deepens toward red and icol2 toward blue,
            // with full colour at index 255.
            for (int i1 = 0; i1 < 256; i1++) {
                i2 = i1;
                icol1[i1] = new Color(255, 255 - i2, 255 - i2).getRGB();
                icol2[i1] = new Color(255 - i2, 255 - i2, 255).getRGB();
            }
            bufferedImage = new BufferedImage(i_traces, i_samples, BufferedImage.TYPE_INT_RGB);
            for (int i = 0; i < a_dataset.size(); i++) {
                t = a_dataset.trace(i);
                t.data().copySamples(tTrace);
                // The 1e-7 term keeps the color index below 256 and avoids dividing by zero. For
                // example, maxAmp 2.0 gives a scale of about 127.5, so a sample of 2.0 maps to
                // index 254.
                fossScale2 = 255.0f / (0.0000001f + t.data().maxAmplitude());
                for (int j = 0; j < i_samples; j++) {
                    // Clears the pixel first. Positive samples then use the blue table, and zero
                    // or negative ones use the red table.
                    bufferedImage.setRGB(i, j, 0);
                    trval = tTrace[j];
                    if (trval > 0.0f) {             // 256 blue
                        i2 = (int) (fossScale2 * trval);
                        bufferedImage.setRGB(i, j, icol2[i2]);
                    } else {                        // 256 red
                        i2 = (int) (fossScale2 * (-trval));
                        bufferedImage.setRGB(i, j, icol1[i2]);
                    }
                }
            }
            long cpuTime = System.currentTimeMillis() - initTime;
            System.out.println("createBufferedImage time = " + cpuTime);
            return bufferedImage;
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
        return null;
    }

} // class end
