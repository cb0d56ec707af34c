/*
 * Turns a picked travel-time trend, a polyline of (offset, time in ms) break points, into layer
 * velocities and the depths of the layer tops by the intercept-time method. x and y place the
 * point; commit reads the inherited points, fills velocities and depths in one pass from the
 * shallowest branch down, and then sets editable to false.
 */
package com.BrasaLin.alignment;

import com.BrasaLin.survey.alignment.PolyLine;

/**
 * A GLI location: its position and the travel-time trend picked on its gather. Once committed,
 * velocities[k] is the velocity of layer k and depths[k] the depth below the surface of its top.
 */
public class SurveyPoint extends PolyLine {

    public double x, y;
    public double[] depths = new double[0];
    public double[] velocities = new double[0];
    protected boolean used = false;

    public SurveyPoint(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public void setUsed(boolean used) {
        this.used = used;
    }

    /**
     * Inverts the picked trend into the layers. Point k of the line ends branch k (offset, time in
     * ms), which runs from the origin or the point before; its slope gives velocities[k], and the
     * intercept times give the depth below the surface of each boundary, depths[k].
     */
    public void commit() {
        velocities = new double[points.size()];
        depths = new double[points.size()];
        // x0 and t0 hold the end of the previous branch, so branch k runs from there to its own
        // point; for branch 0 they are the origin.
        double x0 = 0.0, t0 = 0.0;
        for (int k = 0; k < points.size(); k++) {
            double x = points.get(k)[0], t = points.get(k)[1] / 1000.0;
            // Branch slope in m/s: points (500 m, 250 ms) then (1500 m, 583.3 ms) give 500/0.25 =
            // 2000 and 1000/0.3333 = 3000.
            velocities[k] = (x - x0) / (t - t0);
            if (k > 0) {
                // intercept time of branch k, less the delay of each layer above layer k - 1
                double vk = velocities[k], intercept = t0 - x0 / vk;
                // For k = 1 this loop doesn't run; from k = 2 on, each layer j above layer k - 1
                // takes off its two-way delay at velocity vk.
                for (int j = 0; j < k - 1; j++) {
                    double vj = velocities[j];
                    intercept -= 2.0 * (depths[j + 1] - depths[j]) * Math.sqrt(vk * vk - vj * vj) / (vj * vk);
                }
                double v = velocities[k - 1];
                // Thickness of layer k - 1 from what is left of the intercept, added to the depth
                // of its top; depths[0] stays 0. With the points above the intercept is 0.25 -
                // 500/3000 = 0.0833 s, so depths[1] = 0.0833*2000*3000 / (2*sqrt(3000^2 - 2000^2))
                // = 111.8 m.
                depths[k] = depths[k - 1] + intercept * v * vk / (2.0 * Math.sqrt(vk * vk - v * v));
            }
            x0 = x;
            t0 = t;
        }
        editable = false;
    }
}
