/*
 * Represents one station's profile: samples kept in the order added, a piecewise-linear cumulative
 * curve over their mapped values, and two grids sampled from that curve for drawing. cumulativeAt
 * is the base that slopeAt, weightedRatio and buildGrid read; slopeAt and weightedRatio both
 * return 1000 times the position change per unit of mapped change. buildGrid must run before
 * valueAt and before the curve in paint's layer 2000, since it sets step, values and slopes. As a
 * Layer it draws a stepped profile and the grid curve on layer 2000, and sample circles on layer
 * 1000.
 */
package com.BrasaLin.curve;

import com.PecosCore.util.Extent;
import com.BrasaLin.Windows.Java2D.ColorScale;
import com.BrasaLin.Windows.Java2D.Layer;
import com.BrasaLin.Windows.Java2D.PaintContext;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.graphics.StrokePalette;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;

public class Station
        implements Layer
{
    public double xPos;
    public double yPos;
    public double zPos;

    public boolean dirty = true;

    public ArrayList<Sample> samples = new ArrayList<Sample>();

    /**
     * Largest position passed to addSample or appendSample, never below its starting 1.0.
     */
    public double maxPosition = 1.0;
    /**
     * Position span of the grids, set by buildGrid; writeCoordinates always includes 0 to range on
     * y.
     */
    public double range = 1.0;

    public double step;

    /**
     * values[i] holds weightedRatio and slopes[i] holds cumulativeAt at position i * step.
     */
    public double[] values;
    public double[] slopes;

    public Station(double sx, double sy, double sz)
    {
        xPos = sx;
        yPos = sy;
        zPos = sz;
    }

    public double getMaxPosition()
    {
        try
        {
            return maxPosition;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return 0.0;
    }

    /**
     * Overwrites each sample's slope, including the -9999 placeholder addSample stores, with
     * slopeAt at that sample's own position.
     */
    public void updateSlopes()
    {
        try
        {
            for (Sample sample : samples)
            {
                sample.slope = slopeAt(sample.position);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * For pointCount 150 and zLimit 60, step is 60 / 149 ≈ 0.403, and the last point i = 149 lands
     * at 60.
     */
    public void buildGrid(int pointCount, double zLimit, double pixelHalfSpan)
    {
        try
        {
            range = zLimit;

            values = new double[pointCount];
            slopes = new double[pointCount];

            step = range / (pointCount - 1);

            for (int i = 0; i < pointCount; i++)
            {
                values[i] = weightedRatio(i * step, pixelHalfSpan);
                slopes[i] = cumulativeAt(i * step);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * With fewer than 3 samples it falls back to slopeAt. Otherwise it fits the mapped offset from
     * the curve against the position offset, using Gaussian weights exp(-(d/h)²) with h =
     * pixelHalfSpan. num/den is the reciprocal of that weighted slope, so the result is in the
     * same 1000 × position per mapped unit as slopeAt. At d = h a sample weighs e⁻¹ ≈ 0.37; at d =
     * 2h it weighs about 0.018.
     */
    public double weightedRatio(double targetZ, double pixelHalfSpan)
    {
        try
        {
            if (samples.size() < 3)
            { return slopeAt(targetZ); }

            double num = 0.0;
            double den = 0.0;

            double cum = cumulativeAt(targetZ);

            // Gaussian-weighted least-squares ratio around targetZ
            for (Sample sample : samples)
            {
                double diff = Math.abs(targetZ - sample.position) / pixelHalfSpan;
                double f = Math.exp(-diff * diff);

                double lz = sample.position - targetZ;
                double lc = 0.001 * (sample.mapped - cum);

                num += f * lz * lz;
                den += f * lz * lc;
            }

            return num / den;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return 1.0;
    }

    /**
     * Rounds zTarget / step to the nearest grid index and clamps it to the grid. With step 0.4, z
     * = 1.0 gives 0.5 + 2.5 = 3.0, index 3, while a negative z gives index 0. Before buildGrid,
     * values is null and the caught exception returns 1.0.
     */
    public double valueAt(double zTarget)
    {
        try
        {
            int index = (int) (0.5 + zTarget / step);
            index = Math.max(index, 0);
            index = Math.min(index, values.length - 1);

            return values[index];
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return 1.0;
    }

    /**
     * Takes a central difference of the cumulative curve over a window of ±2 clipped at 0, scaled
     * to 1000 × width / rise. At aTarget 1 the window is 0 to 3, giving 3000 / (cumulativeAt(3) -
     * 0), since cumulativeAt(0) is 0. A flat stretch makes the rise 0 and the result infinite.
     */
    public double slopeAt(double aTarget)
    {
        try
        {
            double a0 = Math.max(aTarget - 2.0, 0.0);
            double a1 = aTarget + 2.0;

            double v0 = cumulativeAt(a0);
            double v1 = cumulativeAt(a1);

            double prod = 1000.0 * (a1 - a0);

            return prod / (v1 - v0);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return 0.0;
    }

    /**
     * With no samples or below 0.01 the curve is 0. Up to the first sample, or when there is only
     * one, it is the straight line from the origin through that sample. A first sample at position
     * 2 with mapped 10 gives 5 at aTarget 1, since the 1000 factors cancel.
     */
    public double cumulativeAt(double aTarget)
    {
        try
        {
            if (samples.size() < 1)
            { return 0.0; }

            if (aTarget < 0.01)
            { return 0.0; }

            int si = samples.size();
            if ((si == 1) || (aTarget <= samples.get(0).position))
            {
                return (1000.0 * aTarget) / ((1000.0 * samples.get(0).position) / samples.get(0).mapped);
            }

            // linear interpolation between neighbouring samples
            for (int i = 1; i < si; i++)
            {
                double a0 = samples.get(i - 1).position;
                double c0 = samples.get(i - 1).mapped;

                double a1 = samples.get(i).position;
                double c1 = samples.get(i).mapped;

                if ((aTarget >= a0) && (aTarget <= a1))
                {
                    return c0 + (c1 - c0) * (aTarget - a0) / (a1 - a0);
                }
            }

            // extrapolate from the last two samples
            int i = samples.size() - 1;
            double a0 = samples.get(i - 1).position;
            double c0 = samples.get(i - 1).mapped;

            double a2 = samples.get(i).position;
            double c2 = samples.get(i).mapped;

            // Samples (4, 20) and (6, 30) as the last two give 20 + 10 × (7 - 4) / 2 = 35 at
            // aTarget 7.
            double delta = aTarget - a0;

            return c0 + (c2 - c0) * delta / (a2 - a0);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return 0.0;
    }

    /**
     * Builds the cumulative value by integrating a rate: each new value is the previous value plus
     * 1000 × position step / cTarget, and both value and mapped take it. Starting from the origin
     * sample it seeds, aTarget 4 with cTarget 2000 gives 0 + 1000 × 4 / 2000 = 2.
     */
    public void appendSample(double aTarget, double cTarget)
    {
        try
        {
            // Raised on every call, so maxPosition never shrinks.
            maxPosition = Math.max(maxPosition, aTarget);

            if (samples.size() < 1)
            {
                samples.add(new Sample(0.0, 0.0, 0.0, cTarget));
            }

            int si = samples.size();
            double accumulated = samples.get(si - 1).value + 1000.0 * (aTarget - samples.get(si - 1).position) / cTarget;

            samples.add(new Sample(aTarget, accumulated, accumulated, cTarget));
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Stores the pair directly as value and mapped, with slope -9999 until updateSlopes runs. A
     * position below 1 becomes a (0, 0) sample, and a first sample beyond 1 gets a (0, 0) origin
     * sample in front so the curve starts at zero. A first sample at exactly 1.0 gets neither.
     */
    public void addSample(double aTarget, double cTarget)
    {
        try
        {
            maxPosition = Math.max(maxPosition, aTarget);

            if (aTarget < 1.0)
            {
                aTarget = 0.0;
                cTarget = 0.0;
            }

            if (samples.size() < 1)
            {
                if (aTarget > 1.0)
                {
                    samples.add(new Sample(0.0, 0.0, 0.0, -9999.0));
                }
            }

            // Samples are appended, not sorted, so the order of calls sets the order cumulativeAt
            // searches.
            samples.add(new Sample(aTarget, cTarget, cTarget, -9999.0));
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Always true, for every layerId.
     */
    @Override
    public boolean isVisible(int layerId)
    {
        return true;
    }

    @Override
    public int getLayer(int layerId)
    { return 1; }

    @Override
    public void preparePaint(PaintContext context)
    {
    }

    /**
     * Layer 2000 draws the samples as steps and the values grid as a blue curve, layer 1000 draws
     * a circle per sample at (mapped, position), and other ids draw nothing.
     */
    @Override
    public void paint(PaintContext context, int layerId)
    {
        try
        {
            ColorScale cs = context.colorScale;
            ViewTransform vw = context.transform;

            Graphics2D g = context.graphics;

            double scaleI = vw.getXScale();
            double origiI = vw.getXOffset();

            double scaleJ = vw.getYScale();
            double origiJ = vw.getYOffset();

            g.setStroke(StrokePalette.mediumStroke);
            g.setColor(Color.BLACK);

            if (layerId == 2000)
            {
                double p = 0.0;
                for (int i = 1; i < samples.size(); i++)
                {
                    Sample a = samples.get(i - 1);
                    Sample b = samples.get(i);

                    // Each gap between samples becomes a vertical black segment at c = 1000 ×
                    // position change / value change. Samples (2, 10) and (6, 30) give c = 1000 ×
                    // 4 / 20 = 200, drawn from position 2 to 6.
                    double c = 1000.0 * (b.position - a.position) / (b.value - a.value);

                    g.drawLine
                            (
                                    (int) (scaleI * c + origiI), (int) (scaleJ * a.position + origiJ),
                                    (int) (scaleI * c + origiI), (int) (scaleJ * b.position + origiJ)
                            );

                    // From the second gap on, a horizontal segment at a.position joins the
                    // previous gap's c, held in p, to this one, which makes the profile stepped.
                    if (i >= 2)
                    {
                        g.drawLine
                                (
                                        (int) (scaleI * p + origiI), (int) (scaleJ * a.position + origiJ),
                                        (int) (scaleI * c + origiI), (int) (scaleJ * a.position + origiJ)
                                );
                    }

                    p = c;
                }

                g.setStroke(StrokePalette.mediumStroke);
                g.setColor(Color.BLUE);

                // Needs buildGrid to have run; a segment with a NaN or infinite end is skipped.
                for (int i = 1; i < values.length; i++)
                {
                    double v0 = values[i - 1];
                    double v1 = values[i];

                    boolean b1 = Double.isInfinite(v0) || Double.isNaN(v0);
                    boolean b2 = Double.isInfinite(v1) || Double.isNaN(v1);

                    if (!b1 && !b2)
                    {
                        g.drawLine((int) (scaleI * v0 + origiI), (int) (scaleJ * step * (i - 1) + origiJ),
                                (int) (scaleI * v1 + origiI), (int) (scaleJ * step * i + origiJ));
                    }
                }
            }

            if (layerId == 1000)
            {
                for (Sample sample : samples)
                {
                    int ic = (int) (scaleI * sample.mapped + origiI);
                    int ja = (int) (scaleJ * sample.position + origiJ);

                    g.drawOval(ic - 4, ja - 4, 9, 9);
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * y always spans 0 to range. Layer 1000 adds each sample's value on x, and layer 2000 adds
     * each sample's slope, which updateSlopes fills.
     */
    @Override
    public void writeCoordinates(Extent rx, Extent ry, int layerId)
    {
        try
        {
            ry.include(0.0);
            ry.include(range);

            if (layerId == 1000)
            {
                for (Sample sample : samples)
                {
                    rx.include(sample.value);
                    ry.include(sample.position);
                }
            }

            if (layerId == 2000)
            {
                for (Sample sample : samples)
                {
                    rx.include(sample.slope);
                    ry.include(sample.position);
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    public void writeValues(Extent r, int layerId)
    {
    }
}
