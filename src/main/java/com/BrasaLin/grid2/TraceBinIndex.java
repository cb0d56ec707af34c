/*
 * Groups seismic traces into square map bins by their CDP coordinates, so the trace nearest a
 * given point can be found without scanning every trace. addTraces reads a SEG-Y file in chunks
 * and feeds each trace to addTrace, which rounds its position to a bin index and appends it there.
 * findNearestTrace then searches outward from the query point's bin. Both of those methods
 * overwrite the shared celld key, so calls must not overlap.
 */
package com.BrasaLin.grid2;

import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.geometry.CellIndex;
import com.PecosCore.io.segy.SegyFile;
import java.util.ArrayList;
import java.util.HashMap;

public class TraceBinIndex
    {
    public class TracePoint
        {
        public float [] samples;
        public double x, y;

        public TracePoint(float [] samples, double x, double y)
            {
            this.samples = samples;
            this.x = x;
            this.y = y;
            }
        }

    /**
     * Holds all traces whose rounded position falls in one cell. The origin is the cell's index
     * times bin_size, which, with the rounding in addTrace, is the cell centre.
     */
    public class TraceBin
        {
        public double origin_x, origin_y;
        public ArrayList<TracePoint> points = new ArrayList<>();

        public TraceBin(double origin_x, double origin_y)
            {
            this.origin_x = origin_x;
            this.origin_y = origin_y;
            }

        public void add(float [] samples, double x, double y)
            {
            points.add(new TracePoint(samples, x, y));
            }
        }

    // reusable lookup key, used during looping
    protected CellIndex celld = new CellIndex(0);
    /**
     * Only cells that hold at least one trace have an entry.
     */
    public HashMap<CellIndex, TraceBin> bins = new HashMap<CellIndex, TraceBin>();
    /**
     * Cell width, in the same units as the CDP coordinates. Indices of stored traces are not
     * recomputed, so changing this after adding traces makes lookups use a different grid.
     */
    public double bin_size = 500.0;


    public void addTraces(SegyFile segy_file)
        {
        try
            {
            DataSet dset = new DataSet();
            int chunkSize = 1000;
            // Traces are read 1000 at a time into one reused DataSet, which is cleared before each
            // read.
            for (int i = 0; i < segy_file.getTraceCount(); i += chunkSize)
                {
                dset.clear(true);
                segy_file.readTraces(dset, i, chunkSize, true, true);
                // A chunk whose headers lack CdpX or CdpY is skipped whole, so its traces are
                // never indexed.
                if ( (dset.getHeaders().hasField("Trace", "CdpX") == false) || (dset.getHeaders().hasField("Trace", "CdpY") == false))   continue;
                int cdpx_index = dset.getHeaders().getFieldIndex("Trace", "CdpX");
                int cdpy_index = dset.getHeaders().getFieldIndex("Trace", "CdpY");

                for (int j = 0; j < dset.getTraceCount(); j++)
                    {
                    Trace trc = dset.getTrace(j);
                    double cdpx = trc.getHeader().getDouble(cdpx_index);
                    double cdpy = trc.getHeader().getDouble(cdpy_index);
                    this.addTrace(trc.getData().getSamples(), cdpx, cdpy);
                    }
                }
            }
        catch (Exception ex)
            {
            ex.printStackTrace();
            }
        }

    public void addTrace(float [] samples, double x, double y)
        {
        try
            {
            // Rounds to the nearest cell. With bin_size 500, x = 740 gives (int)1.98 = 1 and x =
            // 760 gives (int)2.02 = 2, so cell 1 covers x from 250 up to 750.
            int ix = (int)(0.5+x/bin_size);
            int iy = (int)(0.5+y/bin_size);
            celld.set(ix,iy);
            // A new CellIndex is stored as the key because celld is overwritten on every call.
            if (bins.containsKey(celld) == false) bins.put(new CellIndex(ix,iy), new TraceBin(ix*bin_size, iy*bin_size));
            bins.get(celld).add(samples, x, y);
            }
        catch (Exception ex)
            {
            ex.printStackTrace();
            }
        }


    public float [] findNearestTrace(double x, double y)
        {
        try
            {
            int ix = (int)(0.5+x/bin_size);
            int iy = (int)(0.5+y/bin_size);

            float [] nearest_tr = null;
            // Starts at 1e30, so the first trace found always replaces it.
            double nearest_dist = 10e29;
            // widen the search window until a trace is found
            for (int iter=2; iter < 1000; iter++)
                {
                for (int xi=ix-iter; xi <= ix+iter; xi++)
                    for (int yi=iy-iter; yi <= iy+iter; yi++)
                        {
                        celld.set(xi, yi);
                        if (bins.containsKey(celld) == false) continue;
                        TraceBin bin = bins.get(celld);
                        for (TracePoint pt : bin.points)
                            {
                            double dx = x - pt.x;
                            double dy = y - pt.y;
                            // The tiny constant keeps the square-root argument above zero and
                            // leaves the order of distances, and so the choice of trace,
                            // unchanged.
                            double dist = Math.sqrt(0.0000000001 + dx * dx + dy * dy);
                            // The strict comparison keeps the first of several equally distant
                            // traces.
                            if (dist < nearest_dist)
                                {
                                nearest_dist = dist;
                                nearest_tr = pt.samples;
                                }
                            }
                        }
                if (nearest_tr != null) return nearest_tr;
                 }
            return nearest_tr;
            }
        catch (Exception ex)
            {
            ex.printStackTrace();
            }
        return null;
        }
    }
