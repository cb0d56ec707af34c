package com.BrasaLin.Windows.Java2D;

import com.PecosCore.util.ErrorLogger;

import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import javax.swing.JScrollBar;

/*************************************************************************************************
* Java2D_ScrollBar
* A scroll bar that scales its 0..10000 positions to the min/max values specified by the
* caller, and reports scroll positions in those units.
*
* NOTE: Supply a ScrollListener via the constructor to receive scroll events via a
* callback interface.
**************************************************************************************************/
public class Java2D_ScrollBar extends JScrollBar implements AdjustmentListener {

    /*********************************************************************************************
    * Callback interface for receiving scroll-bar position changes.
    * Implement this and pass it to the Java2D_ScrollBar constructor.
    *********************************************************************************************/
    public interface ScrollListener {
        /**
         * newMin and newMax are in data units, not scroll positions.
         */
        void onScrollChanged(Java2D_ScrollBar source, int orientation, double newMin, double newMax);
    }


    protected int     scrollOffset;
    /**
     * Starts true so no callbacks fire before setVisibleRange has computed scale and offset.
     */
    public    boolean    suppressEvents = true;
    protected double  rangeMin         = 0;
    protected double  rangeMax         = 110;
    protected double  visibleStart     = 0;
    protected double  visibleEnd       = 110;
    protected double  scale            = 1;
    /**
     * Position = scale * value + offset, on a 0..10000 track.
     */
    protected double  offset           = 1;
    public ViewTransform.LayerType direction = ViewTransform.LayerType.Normal;

    /** Held as WeakReference so the scroll bar never prevents GC of its owner. */
    protected java.lang.ref.WeakReference<ScrollListener> listenerRef;

    /*********************************************************************************************/
    public Java2D_ScrollBar(int orientation,ScrollListener listener) {
        super(orientation);
        try {
            if (listener != null) listenerRef = new java.lang.ref.WeakReference<>(listener);
            addAdjustmentListener(this);
            // Stays disabled until a usable range has been set.
            setEnabled(false);
        } catch (Exception e) {ErrorLogger.log(e);}
    }
    /*********************************************************************************************
    * Called when the user (or a programmatic setValue) moves the scroll bar.
    * Forwards to the registered ScrollListener, if any.
    *********************************************************************************************/
    @Override public void adjustmentValueChanged(AdjustmentEvent e) {
        try {
            if (suppressEvents) return;
            // A thumb covering nearly the whole 10000 track means the entire data range is
            // visible, so no scroll is reported.
            if (getVisibleAmount() > 9998) {reset(); return;}

            // Vertical and not inverted: the position converts to the top of the window, so the
            // span is subtracted and the bounds are passed low first.
            if (getOrientation() != HORIZONTAL && direction != ViewTransform.LayerType.Inverted){
                double newMin = (getValue()-offset)/scale;
                double newMax = newMin            - (visibleEnd-visibleStart);
                if (listenerRef != null) {
                    ScrollListener l = listenerRef.get();
                    if (l != null) l.onScrollChanged(this,getOrientation(),newMax,newMin);
                }
            } else {
                double newMin = (getValue()-offset)/scale;
                double newMax = newMin            + (visibleEnd-visibleStart);
                if (listenerRef != null) {
                    ScrollListener l = listenerRef.get();
                    if (l != null) l.onScrollChanged(this,getOrientation(),newMin,newMax);
                }
            }

        } catch (Exception ex) {ErrorLogger.log(ex);}
    }

    /**
     * Events stay suppressed after a reset until a later setVisibleRange succeeds.
     */
    public void reset() {
        try {
            suppressEvents = true;
            setValues(0,10000,0,10000);
            this.setEnabled(false);
        } catch (Exception err) {ErrorLogger.log(err);}
    }

    /*********************************************************************************************
    * Sets the data range and the visible range, and re-scales the scroll bar to them.
    * Resets the scroll bar to its original extents when the visible range covers nearly
    * all of the data range.
    * You want to call this a lot - it is how it learns the range of the data.
    *********************************************************************************************/
    public  void setVisibleRange(double minVisibleRange,double maxVisibleRange,double locationMin,double locationMax) {
        try {

            // setValues fires adjustment events; suppression keeps them from reaching the listener
            // as user scrolls.
            suppressEvents = true;

            // The data range is widened to include the visible window so the thumb always fits on
            // the track.
            double min = Math.min(locationMin,minVisibleRange);
            double max = Math.max(locationMax,maxVisibleRange);

            /** Preserve state for the scale updates below. */
            this.rangeMin     = min;        this.rangeMax   = max;
            this.visibleStart = locationMin; this.visibleEnd = locationMax;

            // Example: data 0..100 with a window 99.92 wide is at least 99.9% of the range, so it
            // resets.
            if (Math.abs(visibleEnd - visibleStart) >= .999*Math.abs(max-min)) {
                reset(); return;
            }
            // 0 is JScrollBar.HORIZONTAL.
            if (0 == this.getOrientation()) updatePositiveScale();
            else {
                if (this.direction == ViewTransform.LayerType.Inverted)
                     updateInvertedScale();
                else updateNormalScale();
            }
            // Reached only on success; the reset path returns with events still suppressed.
            suppressEvents = false;
        } catch (Exception err) {ErrorLogger.log(err); this.setEnabled(false);}
    }
    protected void updateInvertedScale() {
        try {
            suppressEvents = true;
            // Thumb size in track units. Example: data 0..1000 with window 200..450 gives 2500.
            double invpixelVisibleRange = (10000.0*(visibleEnd - visibleStart)/(rangeMax - rangeMin));
            if (invpixelVisibleRange > 9999.5) {
                reset(); return;
            }
            // Only the remaining travel is scaled: (10000-2500)/(1000-250) = 10 per unit, so start
            // 200 maps to position 2000.
            scale               =  (10000.0-invpixelVisibleRange) / ((rangeMax - rangeMin) - (visibleEnd - visibleStart));
            offset              =  0 - scale*rangeMin;
            this.setValues((int)(scale*visibleStart + offset),(int)invpixelVisibleRange,0,10000); 
            if (!this.isEnabled()) setEnabled(true);
            suppressEvents = false;
       } catch (Exception err) {ErrorLogger.log(err); this.setEnabled(false);}
    }
    protected void updateNormalScale() {
        try {
            suppressEvents = true;
            // abs() keeps the thumb size positive when either range is reversed.
            double invpixelVisibleRange = (10000.0*Math.abs(visibleEnd - visibleStart)/Math.abs(rangeMax - rangeMin));
            if (invpixelVisibleRange > 9999.5) {
                reset(); return;
            }
            // A negative scale puts position 0 at rangeMax. Example: 0..1000 with window 200..450
            // gives scale -10, offset 10000 and position 5500 from visibleEnd 450.
            scale               = -(10000.0-invpixelVisibleRange) / ( (rangeMax - rangeMin) - (visibleEnd - visibleStart));
            offset              = 0 - scale*rangeMax;
            this.setValues((int)(scale*visibleEnd + offset),(int)invpixelVisibleRange,0,10000); 
            if (!this.isEnabled()) setEnabled(true);
            suppressEvents = false;
       } catch (Exception err) {ErrorLogger.log(err); this.setEnabled(false);}
    }
    protected void updatePositiveScale() {
        try {
            suppressEvents = true;
            double invpixelVisibleRange = (10000.0*(visibleEnd - visibleStart)/(rangeMax - rangeMin));
            if (invpixelVisibleRange > 9999.5) {
                reset(); return;
            }
            scale               = (10000.0-invpixelVisibleRange) / ((rangeMax - rangeMin) - (visibleEnd - visibleStart));
            offset              =  0 - scale*rangeMin;
            this.setValues((int)(scale*visibleStart + offset),(int)invpixelVisibleRange,0,10000); 
            if (!this.isEnabled()) setEnabled(true);
            suppressEvents = false;
       } catch (Exception err) {ErrorLogger.log(err); this.setEnabled(false);}
    }
}
