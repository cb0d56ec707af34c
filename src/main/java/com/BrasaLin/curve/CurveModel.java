/*
 * Keeps a list of stations, each a profile of samples by position, and loads them from and saves
 * them to comma-separated text. It also blends stations by distance from a query point and draws
 * them as a Layer. Each loader clears the model and creates stations through addStation, which
 * makes the new one selected, then feeds rows to selected.addSample. After that, prepareFit sizes
 * the grids and ranges, and recomputeAll stores per-sample slopes. meanAt and kernelEstimate read
 * those grids and write their results into public fields instead of returning them. The dirty flag
 * is raised by edits, reported by isVisible and cleared by paint.
 */
package com.BrasaLin.curve;

import com.PecosCore.util.Extent;
import com.PecosCore.util.FileUtils;
import com.PecosCore.util.NumberFormatter;
import com.BrasaLin.Windows.Java2D.ColorScale;
import com.BrasaLin.Windows.Java2D.Layer;
import com.BrasaLin.Windows.Java2D.PaintContext;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.graphics.StrokePalette;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;

public class CurveModel
        implements Layer
{
    /**
     * Raised by clear, addStation and addToSelected, and lowered at the start of paint; isVisible
     * returns it, so the layer reports itself visible until it has been painted.
     */
    public boolean dirty = true;

    /**
     * Largest sample position over all stations, never below 10; every loader and prepareFit
     * recompute it.
     */
    public double maxY = 1.0;
    /**
     * Stations in creation order; selectNearest keeps the earlier one on a tie.
     */
    public ArrayList<Station> stations = new ArrayList<Station>();

    /**
     * Station that receives addSample calls while loading and through addToSelected, and the one
     * paint marks in red; clear sets it to null, and so does a blank line in loadTwoColumns.
     */
    public Station selected;

    /**
     * Position span of the fitted grids, set by prepareFit to 1.2 times maxY, which gives 20
     * percent headroom past the largest position.
     */
    public double yLimit = 1.0;

    /**
     * Spacing of the grid points; point i sits at position i * step, which paint uses as the y
     * coordinate for layers 4000 and 4001.
     */
    public double step;

    /**
     * Distance-weighted averages of all stations' values and slopes grids, one entry per grid
     * point; prepareFit allocates them and meanAt fills them.
     */
    public double[] meanValues;
    public double[] meanSlopes;

    /**
     * Bounds of all stations' values and slopes grids; prepareFit rebuilds them and clear leaves
     * them as they are.
     */
    public Extent valueRange = new Extent();
    public Extent slopeRange = new Extent();

    /**
     * Reads rows of x, y, z, position, value and skips blank lines, '#' lines and rows without
     * exactly five fields. A missing file returns without clearing the current stations. A parse
     * or read error is printed; the stations read so far stay, but the maxY, prepareFit and
     * recomputeAll steps are skipped.
     */
    public void loadFiveColumns(String file)
    {
        BufferedReader in = null;
        try
        {
            if (!FileUtils.exists(file))
            { return; }

            in = new BufferedReader(new FileReader(file));

            clear();

            // A far-off start point makes the first row open a new station.
            double lastX = -99999999.0;
            double lastY = -999992929.0;

            String s = in.readLine();
            while (s != null)
            {
                boolean ok = (s.length() > 0) && !s.startsWith("#");
                if (ok)
                {
                    ArrayList<String> tokens = NumberFormatter.split(s, ",", false);
                    if (tokens.size() != 5)
                    {
                        // unrecognized format.
                    }
                    else
                    {
                        double x =Double.parseDouble(tokens.get(0));
                        double y =Double.parseDouble(tokens.get(1));
                        double z =Double.parseDouble(tokens.get(2));
                        double p =Double.parseDouble(tokens.get(3));
                        double v =Double.parseDouble(tokens.get(4));

                        // The distance is measured from the row that opened the current station,
                        // not from the previous row. Rows at (0,0), (3,0) and (6,0) give distances
                        // 3 and then 6, so (6,0) opens a second station.
                        double dx = x - lastX;
                        double dy = y - lastY;

                        // a new station starts when the position moves by more than 5 units
                        double distance = Math.sqrt(dx * dx + dy * dy);
                        // selected is null right after clear, so the first row opens a station
                        // even without the far-off start point.
                        if ((selected == null) || (distance > 5.0))
                        {
                            addStation(x, y, z);

                            lastX = x;
                            lastY = y;
                        }

                        // addStation has just set selected when a station opens, so each row's
                        // sample goes to the station opened most recently.
                        selected.addSample(p, v);
                    }
                }

                s = in.readLine();
            }

            // Starting at 10 gives a file with only small positions a grid at least 12 units long
            // after prepareFit applies its 1.2 factor.
            maxY = 10.0;
            for (Station station : stations)
            {
                maxY = Math.max(maxY, station.getMaxPosition());
            }

            // Uses 150 grid points with a Gaussian half-width of one twentieth of maxY. For maxY
            // 50 that is a half-width of 2.5; inside prepareFit it gives yLimit 60 and step 60 /
            // 149, about 0.40.
            prepareFit(150, maxY / 20.0);

            // Replaces the -9999 slope placeholder that addSample stores in every sample.
            recomputeAll();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            closeReader(in);
        }
    }

    /**
     * Works like loadFiveColumns for rows of x, y, position, value; every station gets z = 0.
     */
    public void loadFourColumns(String file)
    {
        BufferedReader in = null;
        try
        {
            if (!FileUtils.exists(file))
            { return; }

            in = new BufferedReader(new FileReader(file));

            clear();

            double lastX = -99999999.0;
            double lastY = -999992929.0;

            String s = in.readLine();
            while (s != null)
            {
                boolean ok = (s.length() > 0) && !s.startsWith("#");
                if (ok)
                {
                    ArrayList<String> tokens = NumberFormatter.split(s, ",", false);
                    if (tokens.size() != 4)
                    {
                        // unrecognized format.
                    }
                    else
                    {
                        double x =Double.parseDouble(tokens.get(0));
                        double y =Double.parseDouble(tokens.get(1));
                        double p =Double.parseDouble(tokens.get(2));
                        double v =Double.parseDouble(tokens.get(3));

                        double dx = x - lastX;
                        double dy = y - lastY;

                        double distance = Math.sqrt(dx * dx + dy * dy);
                        if ((selected == null) || (distance > 5.0))
                        {
                            addStation(x, y, 0.0);

                            lastX = x;
                            lastY = y;
                        }

                        selected.addSample(p, v);
                    }
                }

                s = in.readLine();
            }

            maxY = 10.0;
            for (Station station : stations)
            {
                maxY = Math.max(maxY, station.getMaxPosition());
            }

            prepareFit(150, maxY / 20.0);

            recomputeAll();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            closeReader(in);
        }
    }

    /**
     * Reads blocks in the layout saveStations writes. The first two-field row at the start of the
     * file, or after a blank or '#' line, is the station's x, y; the rows after it are position,
     * value samples. A row with another field count is skipped and does not end the block.
     */
    public void loadTwoColumns(String file)
    {
        BufferedReader in = null;
        try
        {
            if (!FileUtils.exists(file))
            { return; }

            in = new BufferedReader(new FileReader(file));

            clear();

            String s = in.readLine();
            while (s != null)
            {
                boolean ok = (s.length() > 0) && !s.startsWith("#");
                if (ok)
                {
                    ArrayList<String> tokens = NumberFormatter.split(s, ",", false);
                    if (tokens.size() != 2)
                    {
                        // unrecognized format.
                    }
                    else
                    {
                        // the first line of a block is the station position, the rest are samples
                        if (selected == null)
                        { addStation(Double.parseDouble(tokens.get(0)), Double.parseDouble(tokens.get(1)), 0.0); }
                        else
                        {
                            double x =Double.parseDouble(tokens.get(0));
                            double y =Double.parseDouble(tokens.get(1));

                            selected.addSample(x, y);
                        }
                    }
                }
                else
                {
                    // Blank and '#' lines end the current block, so the next valid row opens a new
                    // station; several separators in a row act as one.
                    selected = null;
                }

                s = in.readLine();
            }

            maxY = 10.0;
            for (Station station : stations)
            {
                maxY = Math.max(maxY, station.getMaxPosition());
            }

            prepareFit(150, maxY / 20.0);

            recomputeAll();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            closeReader(in);
        }
    }

    /**
     * Null-tolerant close used in the finally block of every loader; a close failure is printed,
     * not thrown.
     */
    private static void closeReader(BufferedReader in)
    {
        try
        {
            if (in != null)
            { in.close(); }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Writes one x, y, z, position, value row per sample, the layout loadFiveColumns reads, with
     * coordinates to one decimal and position and value to two. A blank line follows each station.
     */
    public void saveDetailed(String file)
    {
        try
        {
            PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(file)));

            int si = 0;
            for (Station station : stations)
            {
                for (Sample sample : station.samples)
                {
                    // Samples at position 0.1 or less are left out, which drops the (0, 0) samples
                    // addSample creates. A later load re-creates the origin sample when the first
                    // remaining position exceeds 1.
                    if (sample.position > 0.1)
                    {
                        out.print(String.format("%.1f",station.xPos));
                        out.print(",");
                        out.print(String.format("%.1f", station.yPos));
                        out.print(",");
                        out.print(String.format("%.1f", station.zPos));
                        out.print(",");
                        out.print(String.format("%.2f", sample.position));
                        out.print(",");
                        out.println(String.format("%.2f", sample.value));
                    }
                }

                si++;
                out.println();
            }

            out.flush();
            out.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Same as saveDetailed without z, matching loadFourColumns; that loader ignores the blank
     * lines between stations, so stations are split again by the 5-unit distance rule.
     */
    public void saveSamples(String file)
    {
        try
        {
            PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(file)));

            int si = 0;
            for (Station station : stations)
            {
                for (Sample sample : station.samples)
                {
                    if (sample.position > 0.1)
                    {
                        out.print(String.format("%.1f", station.xPos));
                        out.print(",");
                        out.print(String.format("%.1f", station.yPos));
                        out.print(",");
                        out.print(String.format("%.2f", sample.position));
                        out.print(",");
                        out.println(String.format("%.2f", sample.value));
                    }
                }

                si++;
                out.println();
            }

            out.flush();
            out.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Writes each station as a block for loadTwoColumns: an x, y header line, then position, value
     * lines in full Double.toString precision, then a blank line that ends the block. z is not
     * written, so it loads back as 0.
     */
    public void saveStations(String file)
    {
        try
        {
            PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(file)));

            int si = 0;
            for (Station station : stations)
            {
                out.print(station.xPos);
                out.print(",");
                out.println(station.yPos);

                for (Sample sample : station.samples)
                {
                    if (sample.position > 0.1)
                    {
                        out.print(sample.position);
                        out.print(",");
                        out.println(sample.value);
                    }
                }

                si++;
                out.println();
            }

            out.flush();
            out.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Leaves the fitted arrays as they are.
     */
    public void clear()
    {
        stations.clear();
        selected = null;

        dirty = true;
    }

    public double avgC = 0.0;
    public double avgA = 0.0;

    /**
     * Blends every station's grid value and interpolated cumulative value at position z, each
     * weighted by t²/(t² + r²), where t is threshold and r the horizontal distance; the results go
     * to avgA and avgC.
     */
    public void kernelEstimate(double x, double y, double z, boolean cut, double threshold)
    {
        try
        {
            avgC = 0.0;
            avgA = 0.0;

            // Seeding the weight sum with 1e-30 makes an empty station list give 0 instead of 0/0.
            double sumW = 1e-30;
            double sumC = 0.0;
            double sumA = 0.0;

            double t2 = threshold*threshold;
            for (Station station : stations)
            {
                double c1 = (x - station.xPos);
                double c2 = (y - station.yPos);
                double r2 = c1 * c1 + c2 * c2;

                // inverse-distance style weight, squared when cut is set
                double f = t2/(t2 + r2);
                // At r = threshold, f is 0.5, or 0.25 with cut. At r = 3 × threshold, f is 0.1, or
                // 0.01 with cut, so cut narrows the neighbourhood.
                if (cut)
                {
                    f *= f;
                }

                sumW += f;
                // valueAt reads the nearest grid point, so prepareFit must have run first;
                // cumulativeAt interpolates the samples directly.
                sumA += f * station.valueAt(z);
                sumC += f * station.cumulativeAt(z);
            }

            avgC = sumC / sumW;
            avgA = sumA / sumW;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Averages the stations' values and slopes grids point by point with weight 100 / r⁴ and
     * writes the results into meanValues and meanSlopes. It needs prepareFit first so that all
     * arrays have the same length. At r = 2 the weight is 100 / 16 = 6.25; at r = 4 it is about
     * 0.39.
     */
    public void meanAt(double x, double y)
    {
        try
        {
            for (int si = 0; si < meanSlopes.length; si++)
            {
                meanSlopes[si] = 0.0;
                meanValues[si] = 0.0;
            }

            double sumF = 0.0;
            for (Station station : stations)
            {
                double c1 = (x - station.xPos);
                double c2 = (y - station.yPos);
                double r2 = c1*c1 + c2*c2;
                // A station exactly at (x, y) gives r² = 0 and an infinite weight, and an empty
                // station list leaves sumF at 0. Both cases make the averages NaN, and paint skips
                // NaN points.
                double f =100.0 / (r2 * r2);

                for (int si = 0; si < meanSlopes.length; si++)
                {
                    meanSlopes[si] += f * station.slopes[si];
                    meanValues[si] += f * station.values[si];
                }

                sumF += f;
            }
            for (int si = 0; si < meanSlopes.length; si++)
            {
                meanSlopes[si] /= sumF;
                meanValues[si] /= sumF;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Recomputes maxY and yLimit from the current stations, then has each station sample its curve
     * at pointCount evenly spaced positions from 0 to yLimit, widening the value and slope ranges
     * over the results. pointCount must be at least 2, since step divides by pointCount - 1.
     */
    public void prepareFit(int pointCount, double pixelHalfSpan)
    {
        try
        {
            meanValues = new double[pointCount];
            meanSlopes = new double[pointCount];

            maxY = 10.0;
            for (Station station : stations)
            {
                maxY = Math.max(maxY, station.getMaxPosition());
            }
            yLimit = maxY * 1.2;

            step = yLimit / (pointCount - 1);

            // These ranges feed writeCoordinates for layers 4000 and 4001.
            valueRange.reset();
            // Both ranges are reset first, so bounds from an earlier load do not widen the new
            // ones.
            slopeRange.reset();

            for (Station station : stations)
            {
                station.buildGrid(pointCount, yLimit, pixelHalfSpan);

                valueRange.include(station.values);
                slopeRange.include(station.slopes);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Stores slopeAt(position) in each sample's slope field, which Station.writeCoordinates uses
     * for layer 2000.
     */
    public void recomputeAll()
    {
        try
        {
            for (Station station : stations)
            {
                station.updateSlopes();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Compares squared distances, which rank the same as distances. The strict < keeps the earlier
     * station on a tie, and an empty list leaves selected null.
     */
    public void selectNearest(double px, double py)
    {
        try
        {
            double closest = 1E30;
            selected = null;

            for (Station station : stations)
            {
                double dx = px - station.xPos;
                double dy = py - station.yPos;

                double distance = dx * dx + dy * dy;
                if (distance < closest)
                {
                    closest = distance;
                    selected = station;
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Marks the model dirty even when nothing is selected, in which case the sample is dropped;
     * Station.addSample collapses positions below 1 to zero.
     */
    public void addToSelected(double x, double y)
    {
        try
        {
            dirty = true;

            if (selected != null)
            {
                selected.addSample(x, y);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * The new station becomes selected, and the loaders rely on this to send the following samples
     * to it.
     */
    public void addStation(double sx, double sy, double sz)
    {
        try
        {
            dirty = true;

            selected = new Station(sx, sy, sz);

            stations.add(selected);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Ignores layerId; returns true until paint runs and again after the next edit.
     */
    @Override
    public boolean isVisible(int layerId)
    {
        return dirty;
    }

    @Override
    public int getLayer(int layerId)
    { return 1; }

    @Override
    public void preparePaint(PaintContext context)
    {
    }

    /**
     * Draws according to layerId. Layers 4001 and 4000 plot meanSlopes and meanValues as green
     * polylines, with the average on x and grid position i * step on y. Layer 2000 draws black
     * circles at station positions and any other id draws filled blue squares, with a red square
     * on the selected station on top.
     */
    @Override
    public void paint(PaintContext context, int layerId)
    {
        // Cleared before drawing, so even a failed paint counts as done and isVisible reports
        // false until the next edit.
        dirty = false;

        try
        {
            ColorScale cs = context.colorScale;
            ViewTransform vw = context.transform;

            Graphics2D g = context.graphics;

            double scaleI = vw.getXScale();
            double origiI = vw.getXOffset();

            double scaleJ = vw.getYScale();
            double origiJ = vw.getYOffset();

            g.setStroke(StrokePalette.thinStroke);

            g.setColor(Color.BLUE);

            if (layerId == 4001)
            {
                g.setStroke(StrokePalette.mediumStroke);
                g.setColor(Color.GREEN);

                for (int i = 1; i < meanSlopes.length; i++)
                {
                    double r0 = meanSlopes[i - 1];
                    double r1 = meanSlopes[i];

                    boolean b1 = Double.isInfinite(r0) || Double.isNaN(r0);
                    boolean b2 = Double.isInfinite(r1) || Double.isNaN(r1);

                    // A segment is skipped when either end is NaN or infinite, as meanAt produces
                    // with a station at the query point.
                    if (!b1 && !b2)
                    {
                        g.drawLine((int) (scaleI * r0 + origiI), (int) (scaleJ * step * (i - 1) + origiJ),
                                (int) (scaleI * r1 + origiI), (int) (scaleJ * step * i + origiJ));
                    }
                }

                return;
            }

            if (layerId == 4000)
            {
                g.setStroke(StrokePalette.mediumStroke);
                g.setColor(Color.GREEN);

                for (int i = 1; i < meanValues.length; i++)
                {
                    double v0 = meanValues[i - 1];
                    double v1 = meanValues[i];

                    boolean b1 = Double.isInfinite(v0) || Double.isNaN(v0);
                    boolean b2 = Double.isInfinite(v1) || Double.isNaN(v1);

                    if (!b1 && !b2)
                    {
                        g.drawLine((int) (scaleI * v0 + origiI), (int) (scaleJ * step * (i - 1) + origiJ),
                                (int) (scaleI * v1 + origiI), (int) (scaleJ * step * i + origiJ));
                    }
                }

                return;
            }

            if (layerId == 2000)
            { g.setColor(Color.BLACK); }

            for (Station station : stations)
            {
                int i = (int) (scaleI * station.xPos + origiI);
                int j = (int) (scaleJ * station.yPos + origiJ);

                // Markers are 9 pixels wide centred on the station, i - 4 through i + 4. The red
                // square below spans i - 5 through i + 5, so it covers the marker; layers 4000 and
                // 4001 returned earlier and get no selection mark.
                if (layerId == 2000)
                { g.drawOval(i - 4, j - 4, 9, 9); }
                else
                { g.fillRect(i - 4, j - 4, 9, 9); }
            }

            if (selected != null)
            {
                int i = (int) (scaleI * selected.xPos + origiI);
                int j = (int) (scaleJ * selected.yPos + origiJ);

                g.setColor(Color.RED);
                g.fillRect(i - 5, j - 5, 11, 11);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Reports data bounds for the view. Layers 4000 and 4001 span the values or slopes range on x
     * and 0 to yLimit on y, ids below 2500 span the station positions, and other ids add nothing.
     */
    @Override
    public void writeCoordinates(Extent rx, Extent ry, int layerId)
    {
        try
        {
            if (layerId == 4000)
            {
                rx.include(valueRange);

                ry.include(0.0);
                ry.include(yLimit);

                return;
            }
            if (layerId == 4001)
            {
                rx.include(slopeRange);

                ry.include(0.0);
                ry.include(yLimit);

                return;
            }

            if (layerId < 2500)
            {
                for (Station station : stations)
                {
                    rx.include(station.xPos);
                    ry.include(station.yPos);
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
