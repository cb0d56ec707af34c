package com.BrasaLin.grid2;

import com.PecosCore.util.ErrorLogger;

/** Sums points, then fits a line. */
public class LinearTrend  {
	/**
	 * Running sums are enough for a least-squares fit, so no points are stored.
	 */
	public double sumX=0,sumY=0,sumXX=0,sumXY=0;
	public int count=0; //Values needed to fit line
	public boolean valid=false; //Are these values upto date?
	public double slope=0,intercept=0; //m and b
	protected boolean fitted=false; //Has fit been done?
	public double projY,projX,projDistance;
	/** Indicates whether line has been successfully fitted. Used to check validity of out-put after a call to fit(). */
	public boolean isFitted() { return fitted; }
	/** Removes all added data points */
	public void reset() { fitted=false; sumX=sumY=sumXX=sumXY=0; count=0; }
	/** Uses line equation to predict y from given x.
	* @return the y value */
	public double predict(double x) { return (slope*x+intercept); }
	/** Projects a point onto the fitted line, setting projX, projY and projDistance.
	@param x x value of point
	@param y y value of point */
	public void project(double x,double y) {
		try {
			double invY=y-(slope*x+intercept); //invY=inverse Y value for line fit
			double invIntercept=x+slope*y-slope*intercept; //invIntercept=inverse intercept for line fit: y=mx-b of inverse line
			// This is the foot of the perpendicular from (x,y). With slope 1 and intercept 0, the
			// point (2,0) projects to (1,1).
			projX=(x+slope*y-slope*intercept)/(1+slope*slope);
			projY=slope*projX+intercept;
			// This is the signed distance along the line from (0,intercept); for (1,1) it is about
			// 1.414.
			projDistance=projX*Math.sqrt(1+slope*slope);
		} catch(Exception e) { ErrorLogger.log(e); }
	}
	/** Add a data point.
	@param x x value of point
	@param y y value of point */
	public void addPoint(double x,double y) {
		// Any new point invalidates the fit until fit() runs again.
		fitted=valid=false;
		sumX+=x; sumY+=y; sumXX+=x*x; sumXY+=x*y; ++count; //Increment count, add values
	}
	/** Fits a line using the values in the object - should be called after all points added.
	@return true if data successfully fitted to a line */
	public boolean fit() {
		try {
			fitted=valid=false;
			if (count<2) return false; //Only fit the line if there are at least two points...
			double diff=(((double)count)*sumXY-sumX*sumY); //...calculate slope, and if it is indeterminate, give up...
			double alt=(((double)count)*sumXX-sumX*sumX);
			// alt is zero when all x values are equal. The fit then fails and slope and intercept
			// keep their old values.
			if (Math.abs(alt)<1e-20) return false;
			slope=diff/alt;
			intercept=(sumY-slope*sumX)/(double)count; //...then calculate intercept...
			fitted=valid=true; //...and give thumbs up.
			return true;
		} catch(Exception e) { ErrorLogger.log(e); }
		return false;
	}
}
