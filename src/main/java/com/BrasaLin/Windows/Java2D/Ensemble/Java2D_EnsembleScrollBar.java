/*
 * Maps a data range and a visible sub-range onto a scrollbar with a fixed 0–10000 scale, and
 * reports scrolling back to a listener as a view range in data units. setRange converts data units
 * to scrollbar units and enables the bar. adjustmentValueChanged converts back, and resetRange
 * fills the whole scale and disables the bar. ignoreEvents stays true until setRange finishes, so
 * the bar's own setValues calls are not passed on to the listener.
 */
package com.BrasaLin.Windows.Java2D.Ensemble;

import com.PecosCore.util.ErrorLogger;

import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.lang.ref.WeakReference;

import javax.swing.JScrollBar;

public class Java2D_EnsembleScrollBar extends JScrollBar implements AdjustmentListener {
	protected int orientation;
	public boolean ignoreEvents = true;
	protected double dataMin = 0.0, dataMax = 110.0;
	protected double viewMin = 0.0, viewMax = 110.0;
	/**
	 * Held weakly, so the listener can be collected; rangeChanged is then skipped.
	 */
	protected java.lang.ref.WeakReference<RangeListener> listener;
	public Java2D_EnsembleScrollBar(int orientation, RangeListener listener) {
		super(orientation);
		try {
			if(listener != null) this.listener = new java.lang.ref.WeakReference<RangeListener>(listener);
			this.addAdjustmentListener(this);
			this.setEnabled(false);
		}catch(Exception e) {
			ErrorLogger.log(e);
		}
	}
	public void adjustmentValueChanged(AdjustmentEvent e) {
		try {
			if(ignoreEvents == true) return;
			double dWindow = this.getVisibleAmount();
			if(dWindow > 99998.0) {
				resetRange();
				return;
			}
			// This reverses setRange: with data 0–100, a window of 2000 and a value of 2000, dView
			// is 20 and scale is 0.01, giving a view of 20–40.
			double dView = dWindow * (dataMax - dataMin) / 10000.0;
			double scale = ((dataMax - dataMin) - (viewMax - viewMin)) / (10000.0 - dWindow);
			// These locals shadow the viewMin and viewMax fields, which keep the range stored by
			// setRange.
			double viewMin = scale * this.getValue() + dataMin;
			double viewMax = viewMin + dView;
			if(listener != null){
				RangeListener rangeListener = listener.get();
				if(rangeListener != null){
					rangeListener.rangeChanged(this,getOrientation(),viewMin,viewMax);
				}
			}
		}catch(Exception ex) {
			ErrorLogger.log(ex);
		}
	}
	public void resetRange() {
		try {
			ignoreEvents = true;
			
			this.setValues(0, 10000, 0, 10000);
			this.setEnabled(false);
		}catch(Exception e) {
			ErrorLogger.log(e);
		}
	}
	// Scale the range 0-10000 to correspond to the data range
	public void setRange(double min, double max, double currMin, double currMax) {
		try {
			ignoreEvents = true;
			
			// Force the current range to within the max and min
			currMin = Math.max(currMin, min);
			currMax = Math.min(currMax, max);
			
			// Save the values
			dataMin = min;
			dataMax = max;
			viewMin = currMin;
			viewMax = currMax;
			
			// If the entire range is displayed, reset the counts and turn the scrollbar off
			if((currMax - currMin) >= (max - min)) {
				resetRange();
				return;
			}
			
			// The visible amount in scrollbar units
			double dWindow = 10000.0 * (currMax - currMin) / (max - min);
			// Example: for data 0–100 and a view of 20–40, dWindow is 2000, scale is 8000/80 =
			// 100, and the value is 2000.
			double scale = ((10000.0) - dWindow) / ((max - min) - (currMax - currMin));
			double offset = 0.0 - scale * min;
			this.setValues((int) ((currMin * scale) + offset), (int) dWindow, 0, 10000);
			if(!this.isEnabled()) this.setEnabled(true);		
			ignoreEvents = false;
		}catch(Exception e) {
			ErrorLogger.log(e);
			this.setEnabled(false);
		}
	}
	public interface RangeListener {
		public void rangeChanged(Java2D_EnsembleScrollBar caller,int orientation,double viewMin,double viewMax);
	}
	
}
