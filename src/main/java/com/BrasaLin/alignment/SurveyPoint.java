package com.BrasaLin.alignment;

import com.BrasaLin.survey.alignment.PolyLine;

/**
 * A GLI location: its position and its picked velocity-depth line. Once committed, point k of the
 * line gives velocities[k] and elevations[k], the depth below the surface of that layer boundary.
 */
public class SurveyPoint extends PolyLine {

    public double x, y;
    public double[] elevations = new double[0];
    public double[] velocities = new double[0];
    protected boolean used = false;

    public SurveyPoint(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public void setUsed(boolean used) {
        this.used = used;
    }

    /** Copies the picked line into velocities and elevations. */
    public void commit() {
        velocities = new double[points.size()];
        elevations = new double[points.size()];
        for (int k = 0; k < points.size(); k++) {
            velocities[k] = points.get(k)[0];
            elevations[k] = points.get(k)[1];
        }
        editable = false;
    }
}
