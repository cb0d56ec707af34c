package com.BrasaLin.Ensemble;

import com.PecosCore.Data.DataRow;
import com.PecosCore.Data.DataType;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.Seismic.EnsembleCollection;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.survey.PickEvent;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.VelocityPicker;

/**
 * Trace event picking and measurement utilities. Peaks, troughs, onsets and
 * other time domain measurements are picked on trace datasets and stored in
 * trace float fields; outliers are cleared.
 */
public class TraceEventProcessor {

    /**
     * Remove refraction traces that have significant outliers from the
     * parameter trace-float field template.
     *
     * @param ds Trace dataset
     * @param fieldName Trace float field to remove outliers from
     * @param difThresh Outlier threshold, max difference from template
     * allowed.
     */
    public static void clearTemplateOutliers(DataSet ds, String fieldName, float difThresh) {
        // Exceptions are logged and swallowed. Traces handled before a failure keep their new
        // values.
        try {

            VelocityPicker picker = null;
            if (RefractionProject.getInstance().hasVelocityModel()) {
                picker = RefractionProject.getInstance().getVelocityPicker();
                // Without a model that has at least one valid entry, the method returns and
                // changes nothing.
                if (picker.countValid(true) < 1) {
                    picker = null;
                }
            }
            if (picker == null) {
                return;
            }

            int i1 = ds.getSchema().getOrAddField("Trace", fieldName, DataType.Float);
            int j1 = ds.getSchema().getFieldIndex("Trace", "CdpX");
            int k1 = ds.getSchema().getFieldIndex("Trace", "CdpY");
            int l1 = ds.getSchema().getFieldIndex("Trace", "Offset");

            for (int i = 0; i < ds.size(); i++) {
                DataRow r1 = ds.getTrace(i).getHeader();
                float f1 = r1.getFloat(i1);
                float f3 = picker.evaluate(r1.getDouble(j1), r1.getDouble(k1), r1.getFloat(l1), true);
                // Traces further from the model time than difThresh are set to -9999. Existing
                // -9999 values normally stay rejected.
                if (Math.abs(f3 - f1) > difThresh) {
                    r1.setFloat(i1, -9999.0f);
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Reject traces outside a time window around an expected value.
     *
     * @param ds Trace dataset
     * @param fldName Trace float field to remove outliers from.
     * @param maxExpTime Expected time
     * @param maxTmeDifThresh Outlier threshold
     */
    public static void clearOutsideWindow(DataSet ds, String fldName, float maxExpTime, float maxTmeDifThresh) {
        try {

            int fldIndex = ds.getSchema().getOrAddField("Trace", fldName, DataType.Float);
            com.PecosCore.Data.TraceData tr1;
            float f2;
            for (int i = 0; i < ds.size(); i++) {
                tr1 = ds.getTrace(i).getData();
                f2 = ds.getTrace(i).getHeader().getFloat(fldIndex);
                // The expected time is shifted by the trace time offset. With expected time 500,
                // offset 20 and threshold 50, values from 430 to 530 inclusive are kept.
                float maxTimeExpected = maxExpTime - tr1.getTimeOffset();

                if (f2 > maxTimeExpected + maxTmeDifThresh
                        || f2 < maxTimeExpected - maxTmeDifThresh) {
                    ds.getTrace(i).getHeader().setFloat(fldIndex, -9999.0f);
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Keep traces whose times agree with their neighbours and the velocity
     * model, then propagate picks to the remaining traces from nearby picked
     * traces and refine them on the given event.
     *
     * @param ds Trace dataset
     * @param fieldName Trace float field to be refined
     * @param event Peak, trough, or no event
     */
    protected static void findAndRefineEvents(
            DataSet ds,
            String fieldName,
            PickEvent event) {
        try {

            VelocityPicker picker = null;
            if (RefractionProject.getInstance().hasVelocityModel()) {
                picker = RefractionProject.getInstance().getVelocityPicker();
                if (picker.countValid(true) < 1) {
                    picker = null;
                }
            }
            if (picker == null) {
                return;
            }

            int fldIndex = ds.getSchema().getOrAddField("Trace", fieldName, DataType.Float);
            int cdpXIDX = ds.getSchema().getFieldIndex("Trace", "CdpX");
            int cdpYIDX = ds.getSchema().getFieldIndex("Trace", "CdpY");
            int offsetIDX = ds.getSchema().getFieldIndex("Trace", "Offset");

            float normIndex;
            DataRow row1;
            DataRow row2;
            DataRow row3;

            // Sample buffer reused across traces; it is reallocated only when the sample count
            // differs.
            float[] amps = new float[3];

            //  Sort traces by receiver point number and index
            ds.sort(0, "Receiver", "PointNumber", "Receiver", "PointIndex");

            //  Clear pick flags and flag traces whose value is already out
            //  of range as outliers
            for (int j = 0; j < ds.size(); j++) {
                ds.getTrace(j).getMarks().picked = false;
                ds.getTrace(j).getMarks().extended = false;
                ds.getTrace(j).getMarks().outlier = false;
                // Values below -100 include the -9999 rejection marker, so already-rejected traces
                // are flagged and cleared again at the end.
                if (ds.getTrace(j).getHeader().getFloat(fldIndex) < -100.0f) {
                    ds.getTrace(j).getMarks().outlier = true;
                }
            }

            //  Mark traces whose time agrees with both neighbours and with
            //  the velocity model as picked
            int cnt1 = 0;
            // The first and last traces lack a neighbour on one side, so this pass never marks
            // them. Neighbours are taken in the sort order set above, and the dataset keeps that
            // order afterwards.
            for (int j = 1; j < ds.size() - 1; j++) {
                row1 = ds.getTrace(j).getHeader();
                row2 = ds.getTrace(j - 1).getHeader();
                row3 = ds.getTrace(j + 1).getHeader();
                double x1 = row1.getDouble(cdpXIDX);
                double y1 = row1.getDouble(cdpYIDX);
                float t1 = row1.getFloat(fldIndex);
                float t2 = row2.getFloat(fldIndex);
                float t3 = row3.getFloat(fldIndex);
                float ot1 = row1.getFloat(offsetIDX);
                float ot2 = row2.getFloat(offsetIDX);
                float ot3 = row3.getFloat(offsetIDX);

                float mdlVel = picker.evaluate(x1, y1, ot1, true);
                float cdpVel = picker.computeLocalScale(x1, y1, ot1);

                // Predicted neighbour time from this trace's time and the offset difference. With
                // offsets 100 and 120 and cdpVel 2000, ve2 = t1 - 10.
                float ve2 = t1 + 1000f * (ot2 - ot1) / cdpVel;
                float ve3 = t1 + 1000f * (ot3 - ot1) / cdpVel;
                float dT2 = Math.abs(ve2 - t2);
                float dT3 = Math.abs(ve3 - t3);
                // A trace is kept only if both neighbours are within 15 of their prediction and
                // its own time is within 300 of the model value.
                if (dT2 < 15 && dT3 < 15 && Math.abs(t1 - mdlVel) < 300) {
                    cnt1++;
                    ds.getTrace(j).getMarks().picked = true;
                    ds.getTrace(j).getMarks().extended = false;
                }
            }

            //  If too few or all traces are picked then give up.
            if (cnt1 < 4 || cnt1 >= ds.size()) {
                return;
            }

            //  Extend each group of picked traces by one neighbouring trace
            //  on each side.
            int cnt2 = cnt1;
            // Single forward pass. The extended flag stops a newly added trace from extending
            // again, so each run of picked traces grows by at most one trace per side.
            for (int j = 0; j < ds.size(); j++) {
                boolean u2 = ds.getTrace(j).getMarks().picked;
                if (!u2 && j - 1 >= 0 && j - 1 < ds.size()) {
                    if (ds.getTrace(j - 1).getMarks().picked && !ds.getTrace(j - 1).getMarks().extended) {
                        ds.getTrace(j).getMarks().picked = true;
                        ds.getTrace(j).getMarks().extended = true;
                        cnt2++;
                        u2 = true;
                    }
                }
                if (!u2 && j + 1 >= 0 && j + 1 < ds.size()) {
                    if (ds.getTrace(j + 1).getMarks().picked && !ds.getTrace(j + 1).getMarks().extended) {
                        ds.getTrace(j).getMarks().picked = true;
                        ds.getTrace(j).getMarks().extended = true;
                        cnt2++;
                        u2 = true;
                    }
                }
            }

            //  Give up if all the traces are already picked
            if (cnt2 >= ds.size()) {
                return;
            }

            boolean somePicked = true;
            // Repeats until a pass finds no unpicked trace. A forward pass fills every trace to
            // the right of a picked one, but moves left by only one trace per pass.
            while (somePicked) {

                //  Pick unpicked traces next to a picked trace.
                somePicked = false;
                for (int j = 0; j < ds.size(); j++) {
                    boolean u2 = ds.getTrace(j).getMarks().picked;
                    if (!u2) {
                        row1 = ds.getTrace(j).getHeader();
                        somePicked = true;
                        if (j >= 1) {
                            u2 = u2 || ds.getTrace(j - 1).getMarks().picked;
                        }
                        if (j < ds.size() - 1) {
                            u2 = u2 || ds.getTrace(j + 1).getMarks().picked;
                        }
                        if (!u2) {
                            continue;
                        }

                        //  Compute expected peak time from nearby picked
                        //  events. Apply weighted average to compute time.
                        double x1 = row1.getDouble(cdpXIDX);
                        double y1 = row1.getDouble(cdpYIDX);
                        float ot1 = row1.getFloat(offsetIDX);
                        float cdpVel = picker.computeLocalScale(x1, y1, ot1);

                        double sum0 = 0;
                        // The tiny start value keeps the divisor nonzero. At least one picked
                        // neighbour lies within ±5 traces, because only traces next to a picked
                        // trace reach this point.
                        double sum1 = 1.0E-40;
                        int m1 = Math.max(0, j - 5);
                        int m2 = Math.min(ds.size() - 1, j + 5);
                        for (int m = m1; m <= m2; m++) {
                            if (!ds.getTrace(m).getMarks().picked) {
                                continue;
                            }
                            row2 = ds.getTrace(m).getHeader();
                            float ot2 = row2.getFloat(offsetIDX);
                            float t2 = row2.getFloat(fldIndex);
                            // Moves the neighbour's time to this trace's offset, using this
                            // trace's local scale. x1 and y1 are then reused for the neighbour's
                            // coordinates.
                            float ve2 = t2 + 1000f * (ot1 - ot2) / cdpVel;
                            x1 = row2.getDouble(cdpXIDX);
                            y1 = row2.getDouble(cdpYIDX);
                            double dx = row1.getDouble(cdpXIDX) - x1;
                            double dy = row1.getDouble(cdpYIDX) - y1;
                            // Weight falls with squared CDP distance. It is 1 at distance 0 and
                            // 0.5 at distance 10, so picks within about 10 units dominate.
                            double weight = 100.0 / (100.0 + dx * dx + dy * dy);
                            sum0 = sum0 + weight * ve2;
                            sum1 = sum1 + weight;
                        }

                        // Neighbour times are averaged with the weights, then stored before any
                        // refinement.
                        float t1 = (float) (sum0 / sum1);
                        row1.setFloat(fldIndex, t1);
                        com.PecosCore.Data.TraceData trc2 = ds.getTrace(j).getData();
                        // Traces with 10 samples or fewer keep the weighted-average time without
                        // event refinement.
                        if (trc2.getSampleCount() > 10) {
                            float t0 = trc2.getStartTime() - trc2.getTimeOffset();
                            float dt = trc2.getSampleInterval();
                            normIndex = (t1 - t0) / dt;
                            if (amps.length != trc2.getSampleCount()) {
                                amps = new float[trc2.getSampleCount()];
                            }
                            trc2.copySamples(amps);
                            float newIndex = locateEvent(amps, amps.length, event, normIndex, false);
                            if (newIndex != -9999.0f) {
                                t1 = t0 + newIndex * dt;
                                row1.setFloat(fldIndex, t1);
                            }
                        }
                        ds.getTrace(j).getMarks().picked = true;
                    }
                }
            }

            //  Clear the values of traces flagged as outliers.
            for (int j = 0; j < ds.size(); j++) {
                // Runs after propagation, so outliers are reset to -9999 even if a time was
                // interpolated for them.
                if (ds.getTrace(j).getMarks().outlier) {
                    ds.getTrace(j).getHeader().setFloat(fldIndex, -9999.0f);
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Find and refine event times independently for each receiver line.
     * Lines with fewer than 10 traces are skipped.
     *
     * @param ds Trace dataset
     * @param fieldName Trace float field to be measured
     * @param event Peak, trough, or no event
     */
    public static void findEventsPerLine(DataSet ds, String fieldName, PickEvent event) {
        try {

            int i2, n2;
            DataSet ds2;

            EnsembleCollection col = new EnsembleCollection();
            col.setDataSet(ds);
            // Each receiver line becomes its own subset, so neighbour tests never cross lines.
            col.groupBy("Receiver", "LineNumber");

            for (i2 = 0; i2 < col.ensembles.size(); i2++) {
                EnsembleCollection.EnsembleEntry ent1 = (EnsembleCollection.EnsembleEntry) col.ensembles.get(i2);
                ds2 = ent1.dataSet;
                n2 = ds2.size();
                // Lines with fewer than 10 traces keep their values unchanged.
                if (n2 < 10) {
                    continue;
                }
                findAndRefineEvents(ds2, fieldName, event);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Measure event
     *
     * @param ds Trace dataset
     * @param fieldName Trace float field to be measured
     * @param event Peak, trough, or no event
     * @param threshold Relative amplitude dependent threshold below which event
     * will not be picked.
     * @param searchWindowFlag Search for event inside limit window
     * @param searchWindowCentreTime Centre time of search window
     * @param searchWindowLength Half-width of search window
     * @param filterFlag Only measure traces with offset between minOffset and
     * maxOffset
     * @param minOffset Minimum offset
     * @param maxOffset Maximum offset
     */
    public static void measureEventsInWindow(
            DataSet ds,
            String fieldName,
            PickEvent event,
            float threshold,
            boolean searchWindowFlag,
            float searchWindowCentreTime,
            float searchWindowLength,
            boolean filterFlag,
            double minOffset,
            double maxOffset) {
        try {
            Trace tr0;
            com.PecosCore.Data.TraceData tr1;

            int fldIndex = ds.getSchema().getOrAddField("Trace", fieldName, DataType.Float);
            int csrf = 0;
            int nbad = 0;

            int offsetIDX = -9999;
            if (filterFlag) {
                if (ds.getSchema().hasField("Trace", "Offset")) {
                    offsetIDX = ds.getSchema().getFieldIndex("Trace", "Offset");
                } else {
                    filterFlag = false;
                }
            }

            // Sample buffer reused across traces; it is reallocated only when the sample count
            // differs.
            float[] amps = new float[3];

            for (int j = 0; j < ds.size(); j++) {
                tr0 = ds.getTrace(j);
                tr1 = tr0.getData();
                // Short or dead traces get -9999.
                if (tr1.getSampleCount() < 10 || !tr0.isLive()) {
                    tr0.getHeader().setFloat(fldIndex, -9999.0f);
                    continue;
                }
                boolean keep = true;

                if (filterFlag) {
                    double altOff = tr0.getHeader().getDouble(offsetIDX);
                    keep = keep && altOff >= minOffset && altOff <= maxOffset;
                }

                // Traces outside the offset range keep whatever value the field already held.
                if (!keep) {
                    continue;
                }

                float t0 = tr1.getStartTime();
                float tp = tr1.getTimeOffset();
                // The window centre and half-width are converted below to whole sample indices,
                // measured from the start time and truncated. Centre 250, start 50, dt 2 and
                // length 20 give samples 90 to 110.
                float dt = tr1.getSampleInterval();

                if (amps.length != tr1.getSampleCount()) {
                    amps = new float[tr1.getSampleCount()];
                }
                tr1.copySamples(amps);

                //  Compute dynamicTime index
                float tme = t0 - tp + dt * findPeakOrTrough(
                        amps, event, threshold, searchWindowFlag,
                        (int) ((searchWindowCentreTime - t0) / dt),
                        (int) ((searchWindowLength) / dt));
                tr0.getHeader().setFloat(fldIndex, tme);
                if (tme > 1.0f) {
                    csrf++;
                } else {
                    nbad++;
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Measure the percentage of the absolute amplitude of each trace that lies
     * inside a time window.
     *
     * @param ds Trace dataset
     * @param fieldName Trace float field to be measured
     * @param startTime Search start time
     * @param stopTime Search stop time
     */
    public static void measureAreaPercent(
            DataSet ds,
            String fieldName,
            float startTime,
            float stopTime) {
        try {
            Trace tr0;
            com.PecosCore.Data.TraceData tr1;

            int fldIndex = ds.getSchema().getOrAddField("Trace", fieldName, DataType.Float);

            float[] amps = new float[3];

            for (int j = 0; j < ds.size(); j++) {
                tr0 = ds.getTrace(j);
                tr1 = tr0.getData();
                if (tr1.getSampleCount() < 10) {
                    tr0.getHeader().setFloat(fldIndex, -9999.0f);
                    continue;
                }
                float t0 = tr1.getStartTime();
                float dt = tr1.getSampleInterval();
                if (amps.length != tr1.getSampleCount()) {
                    amps = new float[tr1.getSampleCount()];
                }
                tr1.copySamples(amps);

                // Window ends are rounded to the nearest sample and clamped to the trace. If stop
                // is before start, the sum is empty and the result is 0%.
                int i1 = Math.max((int) (0.5f + (startTime - t0) / dt), 0);
                int i2 = Math.min((int) (0.5f + (stopTime - t0) / dt), tr1.getSampleCount() - 1);

                // The tiny start keeps an all-zero trace at 0% instead of dividing by zero.
                double sumT = 1.0E-60;
                double sumW = 0;
                for (int j1 = 0; j1 < tr1.getSampleCount(); j1++) {
                    sumT += Math.abs(amps[j1]);
                }
                for (int j1 = i1; j1 <= i2; j1++) {
                    sumW += Math.abs(amps[j1]);
                }
                tr0.getHeader().setFloat(fldIndex, (float) (100.0 * sumW / sumT));
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Measure first arrival threshold time: the time at which the trace first
     * reaches the threshold fraction of its maximum amplitude.
     *
     * @param ds Trace dataset
     * @param fieldName Trace float field to store new pick
     * @param threshold Relative amplitude dependent threshold below which event
     * will not be picked.
     * @param searchWindowFlag Search for event inside limit window
     * @param searchWindowCentreTime Centre time of search window
     * @param searchWindowLength Half-width of search window
     */
    public static void measureHalfWidthTime(
            DataSet ds,
            String fieldName,
            float threshold,
            boolean searchWindowFlag,
            float searchWindowCentreTime,
            float searchWindowLength) {
        try {
            Trace tr0;
            com.PecosCore.Data.TraceData tr1;

            int fldIndex = ds.getSchema().getOrAddField("Trace", fieldName, DataType.Float);

            float[] amps = new float[3];

            for (int j = 0; j < ds.size(); j++) {
                tr0 = ds.getTrace(j);
                tr1 = tr0.getData();
                if (!tr0.isLive() || tr1.getSampleCount() < 10) {
                    tr0.getHeader().setFloat(fldIndex, -9999.0f);
                    continue;
                }
                //  Compute dynamicTime index
                float t0 = tr1.getStartTime();
                float tp = tr1.getTimeOffset();
                // The window converts to sample indices the same way as in measureEventsInWindow:
                // (centre - start time)/dt and length/dt, both truncated.
                float dt = tr1.getSampleInterval();
                if (amps.length != tr1.getSampleCount()) {
                    amps = new float[tr1.getSampleCount()];
                }
                tr1.copySamples(amps);

                float tme = 0;
                tme = t0 - tp + dt * findLeadingCrossing(
                        amps, threshold, searchWindowFlag,
                        (int) ((searchWindowCentreTime - t0) / dt),
                        (int) ((searchWindowLength) / dt));

                tr0.getHeader().setFloat(fldIndex, tme);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Re-measure the onset time of the signal peak nearest to the input time,
     * at the threshold fraction of that peak's amplitude.
     *
     * @param ds Trace dataset
     * @param inputFieldName Input trace time field
     * @param outputFieldName Output trace time field
     * @param threshold Relative amplitude dependent threshold below which event
     * will not be picked.
     */
    public static void measureOnsetTime(
            DataSet ds,
            String inputFieldName,
            String outputFieldName,
            float threshold) {
        try {
            Trace tr0;
            com.PecosCore.Data.TraceData tr1;

            int outFldIndex = ds.getSchema().getOrAddField("Trace", outputFieldName, DataType.Float);
            int inpFldIndex = ds.getSchema().getOrAddField("Trace", inputFieldName, DataType.Float);

            //  Get 'normalized' index to perform computations
            float normIndex;
            float[] amps = new float[3];

            //  Re-Measure peak
            for (int j = 0; j < ds.size(); j++) {
                tr0 = ds.getTrace(j);
                tr1 = tr0.getData();
                float inputTime = tr0.getHeader().getFloat(inpFldIndex);
                // Input times below 1, including -9999, count as missing and give -9999.
                if (inputTime < 1.0f || !tr0.isLive() || tr1.getSampleCount() < 10) {
                    tr0.getHeader().setFloat(outFldIndex, -9999.0f);
                    continue;
                }
                //  Compute dynamicTime index
                float t0 = tr1.getStartTime() - tr1.getTimeOffset();
                float dt = tr1.getSampleInterval();
                normIndex = (inputTime - t0) / dt;
                if (amps.length != tr1.getSampleCount()) {
                    amps = new float[tr1.getSampleCount()];
                }
                tr1.copySamples(amps);

                //  Compute 'normalized' new time
                float tme = 0;
                tme = t0 + dt * findNearestPeakOnset(
                        amps, threshold, normIndex);
                tr0.getHeader().setFloat(outFldIndex, tme);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Take the user pick (FBP_User), add the specified time correction, then
     * move the pick to the nearest event of the given type.
     *
     * @param ds Trace dataset
     * @param eventDesc Peak or trough or no event
     * @param timeCorrection Time adjust to apply to the user picks to estimate
     * peak/trough times
     */
    public static void measureCrossingFromReference(
            DataSet ds,
            PickEvent eventDesc,
            float timeCorrection) {
        try {
            int fbpUserIDX = ds.getSchema().getOrAddField("Trace", "FBP_User", DataType.Float);

            float t1, z1;
            float newTime;
            float newIndex;
            Trace tr0;
            com.PecosCore.Data.TraceData tr1;
            float[] amps = new float[3];

            //  Move each user pick to the nearest event after applying the
            //  time correction
            for (int i = 0; i < ds.size(); i++) {
                tr0 = ds.getTrace(i);
                tr1 = tr0.getData();
                float fbpUser = tr0.getHeader().getFloat(fbpUserIDX);
                // Values of -1000 and below, including -9999, mean no user pick and are left
                // untouched.
                if (fbpUser > -1000.0f) {
                    float searchTime = fbpUser + timeCorrection;

                    //  Get normalized search index to perform computations
                    t1 = tr1.getStartTime() - tr1.getTimeOffset();
                    float dt = tr1.getSampleInterval();
                    if (amps.length != tr1.getSampleCount()) {
                        amps = new float[tr1.getSampleCount()];
                    }
                    tr1.copySamples(amps);
                    z1 = (searchTime - t1) / dt;

                    //  Find the nearest event
                    if (eventDesc == PickEvent.Trough) {
                        newIndex = findTroughNear(
                                amps, amps.length, z1, false);
                    } else if (eventDesc == PickEvent.Peak) {
                        newIndex = findPeakNear(
                                amps, amps.length, z1, false);
                    } else {
                        // No event: the index is kept, so the stored time equals the user pick
                        // plus timeCorrection.
                        newIndex = passThroughValue(amps, amps.length, z1, true);
                    }

                    //  Normalize result
                    newTime = t1 + dt * newIndex;

                    //  Update
                    tr0.getHeader().setFloat(fbpUserIDX, newTime);
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Pick the event nearest to the given time on each trace.
     *
     * @param ds Trace dataset
     * @param fieldName Trace float field to store new pick
     * @param eventDesc Peak or trough
     * @param searchTime Estimated event time
     * @param filterFlag Only measure traces on the selected branch
     * @param branchEventOption Branch to measure, 0 for any branch
     */
    public static void pickEventsNearTime(
            DataSet ds,
            String fieldName,
            PickEvent eventDesc,
            float searchTime,
            boolean filterFlag,
            int branchEventOption) {
        try {
            pickEventNearest(ds, fieldName, eventDesc, searchTime, filterFlag,
                    branchEventOption, true);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Find the event nearest to the estimated time on each trace.
     *
     * @param ds Trace dataset
     * @param fieldName Trace float field to store new pick
     * @param event Peak or trough
     * @param searchTime Estimated event time
     * @param filterByBranch Only measure traces on the selected branch
     * @param branchOption Branch to measure, 0 for any branch
     * @param findEventNearest Move the estimate to the nearest peak or trough
     */
    public static void pickEventNearest(
            DataSet ds,
            String fieldName,
            PickEvent event,
            float searchTime,
            boolean filterByBranch,
            int branchOption,
            boolean findEventNearest) {
        try {

            int csrf = 0;
            int nbad = 0;

            int fldIndex = ds.getSchema().getOrAddField("Trace", fieldName, DataType.Float);

            int branchIDX = -9999;
            if (ds.getSchema().hasField("Trace", "Branch_DelayTime")) {
                branchIDX = ds.getSchema().getFieldIndex("Trace", "Branch_DelayTime");
            } else {
                filterByBranch = false;
            }

            //  Get normalized index to perform computations
            float normIndex;
            float tm0;
            float dt;
            float[] amps = new float[3];

            for (int j = 0; j < ds.size(); j++) {
                Trace tr0 = ds.getTrace(j);
                com.PecosCore.Data.TraceData tr1 = tr0.getData();

                int branch = filterByBranch ? tr0.getHeader().getInt(branchIDX) : 0;
                boolean keep = true;

                if (filterByBranch) {
                    if (branchOption == 0) {
                        // Option 0 keeps any trace with branch 1 or higher. Other options need an
                        // exact match.
                        keep = branch >= 1;
                    } else {
                        keep = branch == branchOption;
                    }
                }
                if (!(tr0.isLive() && keep && tr1.getSampleCount() >= 10)) {
                    tr0.getHeader().setFloat(fldIndex, -9999.0f);
                    continue;
                }
                //  Compute dynamicTime index
                tm0 = tr1.getTimeOffset();
                dt = tr1.getSampleInterval();

                if (amps.length != tr1.getSampleCount()) {
                    amps = new float[tr1.getSampleCount()];
                }
                tr1.copySamples(amps);
                normIndex = (searchTime - tr1.getStartTime()) / dt;

                //  Compute real new time
                float t2 = normIndex;
                // Without the event search, the estimate is converted straight back to a time.
                if (findEventNearest) {
                    if (event == PickEvent.Trough) {
                        t2 = findTroughNear(amps, amps.length, normIndex, false);
                    } else {
                        t2 = findPeakNear(amps, amps.length, normIndex, false);
                    }
                }

                //  Normalize new time
                float tme = tr1.getStartTime() - tm0 + dt * t2;

                //  Count times below one as bad
                if (tme < 1.0f) {
                    // Times below 1 include the -9999 result when no event is found.
                    nbad++;
                } else {
                    csrf++;
                }

                //  Update
                tr0.getHeader().setFloat(fldIndex, tme);
            }

            //  Report
            if (nbad > 0) {
                System.out.println("pickEventNearestTime "
                        + csrf + " " + nbad);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Pick the peak or trough latency in samples; returns -9999 for other
     * events. The search window is centred on wf0 with half-width wf9.
     */
    public static float findPeakOrTrough(
            float[] x,
            PickEvent pickDesc,
            float threshold,
            boolean searchWindowFlag,
            int wf0,
            int wf9) {
        try {
            if (pickDesc == PickEvent.Peak) {
                return findPeakLatency(
                        x, threshold, searchWindowFlag, wf0, wf9);
            } else if (pickDesc == PickEvent.Trough) {
                return findTroughLatency(
                        x, threshold, searchWindowFlag, wf0, wf9);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        // Any event other than Peak or Trough returns -9999.
        return -9999.0f;
    }

    /**
     * Find the first peak in the search window that reaches the threshold
     * fraction of the trace maximum; otherwise the largest peak in the window.
     * The search window is centred on wf0 with half-width wf9.
     */
    public static float findPeakLatency(
            float[] x,
            float threshold,
            boolean searchWindowFlag,
            int wf0,
            int wf9) {
        try {

            // Starting just above zero means only positive samples can set the maximum. A trace
            // with no positive sample returns -9999.
            float maxx = 1.0E-20f;
            float maxp = -9999.0f;
            float cmax = 1.0E-20f;
            float wmax = -9999.0f;

            // Index bounds 1 to length-2 keep the j-1 and j+1 reads in range.
            int i0 = 1;
            int j2 = x.length - 2;
            int i1 = i0;
            int i2 = j2;

            for (int i = i0; i <= i2; i++) {
                if (x[i] > maxx) {
                    maxp = i;
                    maxx = x[i];
                }
            }
            if (searchWindowFlag) {
                // The window is clamped to the searchable range. If it lies wholly outside, the
                // loops below do nothing.
                i1 = Math.max(i1, wf0 - wf9);
                i2 = Math.min(i2, wf0 + wf9);
            }
            for (int i = i1; i <= i2; i++) {
                if (x[i] > cmax) {
                    wmax = i;
                    cmax = x[i];
                }
            }
            if (maxp < 0) {
                return -9999.0f;
            }

            boolean greater1, greater2;
            // The level is a fraction of the whole-trace maximum, not of the maximum inside the
            // window.
            float relativeAmp = threshold * maxx;
            float tmex;
            for (int j = i1; j <= i2; j++) {
                // A two-sample flat top passes one test at each end, so both samples count as
                // peaks. For 1, 3, 3, 1 both 3s qualify.
                greater1 = x[j] >= x[j - 1] && x[j] > x[j + 1];
                greater2 = x[j] > x[j - 1] && x[j] >= x[j + 1];
                greater1 = greater1 || greater2;

                if (greater1 && x[j] >= relativeAmp) {
                    return findPeakNear(x, x.length, j, false);
                }
            }

            tmex = findPeakNear(x, x.length, wmax, false);

            return tmex;
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return -9999.0f;
    }

    /**
     * Returns the interpolated time in samples at which the trace first reaches
     * the threshold fraction of its maximum inside the search window. The
     * search window is centred on wf0 with half-width wf9.
     */
    public static float findLeadingCrossing(
            float[] x,
            float threshold,
            boolean searchWindowFlag,
            int wf0,
            int wf9) {
        try {

            float maxx = 1.0E-20f;
            float maxp = -9999.0f;

            int i0 = 1;
            int i9 = x.length - 2;
            int i1 = i0;
            int i2 = i9;

            if (searchWindowFlag) {
                i1 = Math.max(i1, wf0 - wf9);
                i2 = Math.min(i2, wf0 + wf9);

            }
            // Unlike findPeakLatency, the maximum here is taken only inside the window.
            for (int i = i1; i <= i2; i++) {
                if (x[i] > maxx) {
                    maxp = i;
                    maxx = x[i];
                }
            }
            if (maxp < 0) {
                return -9999.0f;
            }

            float relativeAmp = threshold * maxx;
            if (x[0] >= relativeAmp) {
                return 0;
            }

            for (int j = i1; j <= i2; j++) {
                if (x[j] >= relativeAmp) {
                    // Linear interpolation between samples j-1 and j. With x[j-1] = 0.2, x[j] =
                    // 0.6 and a level of 0.5, the result is (j-1) + 0.75.
                    return ((float) (j - 1)) + (relativeAmp - x[j - 1]) / (x[j] - x[j - 1]);
                }
            }
            return -9999.0f;
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return -9999.0f;
    }

    /**
     * Find the peak nearest to the time estimate, then search backwards from it
     * for the interpolated time in samples at which the trace falls to the
     * threshold fraction of the peak amplitude. Stops half a sample after a
     * preceding peak if one is met first.
     */
    public static float findNearestPeakOnset(
            float[] x,
            float threshold,
            float timeEstimate) {
        try {

            int i0 = 1;
            int i9 = x.length - 2;

            //  Find nearest peak to original estimate.
            boolean greater1, greater2;
            float tmev;
            float tmex;

            tmex = 1.0E-20f;
            int m0 = -99999;
            tmev = 1.0E6f;
            float etime;
            for (int j = i0; j <= i9; j++) {
                //  Left filled peak
                greater1 = x[j] > x[j - 1] && x[j] >= x[j + 1];
                //  Right filled peak
                greater2 = x[j] >= x[j - 1] && x[j] > x[j + 1];
                greater1 = greater1 || greater2;
                if (greater1) {
                    etime = Math.abs(j - timeEstimate);
                    // Strict comparison: of two peaks equally near the estimate, the earlier one
                    // wins.
                    if (etime < tmev) {
                        tmev = etime;
                        m0 = j;
                        tmex = x[j];
                    }
                }
            }
            if (m0 < 0) {
                return -9999.0f;
            }
            //  Compute new onset pick
            float relativeAmp = threshold * tmex;
            if (x[0] >= relativeAmp) {
                return 0;
            }
            for (int j = m0; j >= 1; j--) {
                if (x[j] <= relativeAmp) {
                    // Returns at the first sample, walking back from the peak, that is at or below
                    // the threshold level, plus where the level lies between it and the next one.
                    return ((float) j) + (relativeAmp - x[j]) / (x[j + 1] - x[j]);
                }
                // The peak sample itself is skipped. Below it, a sample higher than its later
                // neighbour means a preceding peak, so the search stops half a sample after that
                // peak.
                if (j <= m0 - 1) {
                    //  Peak: stop searching
                    if (x[j] > x[j + 1]) {
                        return j + 0.5f;
                    }
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return -9999.0f;
    }

    /**
     * Find the first trough strictly inside the search window that reaches the
     * threshold fraction of the trace minimum. The search window is centred on
     * wf0 with half-width wf9.
     */
    public static float findTroughLatency(
            float[] x,
            float threshold,
            boolean searchWindowFlag,
            int wf0,
            int wf9) {
        try {
            // Starting just below zero means only negative samples count.
            float minx = -1.0e-20f;
            float minp = -9999.0f;
            float cmin = -1.0e-20f;
            float wmin = -9999.0f;

            int i0 = 1;
            int i9 = x.length - 2;
            int i1 = i0;
            int i2 = i9;
            int j1 = 1;
            int j2 = x.length - 2;

            for (int j = j1; j <= j2; j++) {
                if (x[j] < minx) {
                    minp = j;
                    minx = x[j];
                }
            }

            if (searchWindowFlag) {
                i1 = Math.max(i1, wf0 - wf9);
                i2 = Math.min(i2, wf0 + wf9);
            }

            for (int j = j1; j <= j2; j++) {
                if (x[j] < cmin) {
                    cmin = x[j];
                    wmin = j;
                }
            }

            // A trace with no negative sample returns -9999.
            if (minp < 0) {
                return -9999.0f;
            }

            boolean less1, less2, xlow;
            // Threshold times the (negative) minimum gives a negative level. A trough must reach
            // down to it.
            float relativeAmp = threshold * minx;
            for (int j = j1; j <= j2; j++) {
                less1 = x[j] <= x[j - 1] && x[j] < x[j + 1];
                less2 = x[j] < x[j - 1] && x[j] <= x[j + 1];
                less1 = less1 || less2;

                xlow = less1 && (x[j] <= relativeAmp);

                // The scan covers the whole trace, but a trough is accepted only strictly inside
                // the window. A trough on either window end is never returned.
                if (j > i1 && j < i2 && xlow) {
                    return findTroughNear(x, x.length, j, false);
                }
            }

            return -9999.0f;
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return -9999.0f;
    }

    /**
     * Locate peak/trough event at time/sample floating point estimate using
     * quadratic fit
     *
     * @param trace Trace samples
     * @param n1 Number of samples to search
     * @param eventDesc Peak, trough, or no event
     * @param timeEstimate Estimated sample index
     * @param searchActive Accept extrema of either sign
     * @return Event sample index, or -9999
     */
    public static float locateEvent(
            float[] trace,
            int n1,
            PickEvent eventDesc,
            float timeEstimate,
            boolean searchActive) {
        try {
            if (eventDesc == PickEvent.Peak) {
                return findPeakNear(trace, n1, timeEstimate, searchActive);
            } else if (eventDesc == PickEvent.Trough) {
                return findTroughNear(trace, n1, timeEstimate, searchActive);
            } else if (eventDesc == PickEvent.NoEvent) {
                return passThroughValue(trace, n1, timeEstimate, searchActive);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return -9999.0f;
    }

    /**
     * Returns -9999 for unfound trough
     *
     * @param x Trace samples
     * @param n1 Number of samples to search
     * @param timeEstimate Estimated sample index
     * @param searchActive Also accept troughs that are not negative
     * @return Fitted trough sample index nearest to the estimate
     */
    public static float findTroughNear(
            float[] x, int n1,
            float timeEstimate,
            boolean searchActive) {
        try {

            float cmax = 1.0E7f;
            float bmax = -9999.0f;
            // The search never reads past the array, whatever n1 is.
            n1 = Math.min(n1, x.length);

            for (int j = 1; j < n1 - 1; j++) {
                boolean gt1 = x[j] <= x[j - 1] && x[j] < x[j + 1];
                boolean gt2 = x[j] < x[j - 1] && x[j] <= x[j + 1];
                boolean peak = gt1 || gt2;

                // Only negative troughs are accepted unless searchActive is set.
                if ((peak && x[j] < 0.0f) || (peak && searchActive)) {
                    //  Parabolic trough fit
                    float y2 = 0.5f * (x[j + 1] + x[j - 1]) - x[j];
                    float y1 = 0.5f * (x[j + 1] - x[j - 1]);
                    float cmpx = x[j];
                    // Parabola through the three samples: y1 is half the first difference and y2
                    // half the second difference, so the vertex lies -y1/(2*y2) samples from j.
                    // For samples 1, 3, 2 this gives y1 = 0.5, y2 = -1.5 and an offset of +0.167.
                    // The extremum tests above make y2 nonzero, and they keep the offset within
                    // ±0.5 sample.
                    float ctme = j + -y1 / (2.0f * y2);
                    float ctmp = Math.abs(timeEstimate - ctme);
                    // Strict comparison keeps the earlier of two equally near extrema. Any
                    // extremum within 1e7 samples of the estimate can be chosen.
                    if (ctmp < cmax) {
                        cmax = ctmp;
                        bmax = ctme;
                    }
                }
            }

            // Stays -9999 when no qualifying trough exists.
            return bmax;
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return -9999.0f;
    }

    /**
     * Returns -9999 for unfound peak
     *
     * @param x Trace samples
     * @param n1 Number of samples to search
     * @param timeEstimate Estimated sample index
     * @param searchActive Also accept peaks that are not positive
     * @return Fitted peak sample index nearest to the estimate
     */
    public static float findPeakNear(
            float[] x, int n1,
            float timeEstimate,
            boolean searchActive) {
        try {

            float cmax = 1.0E7f;
            float bmax = -9999.0f;
            n1 = Math.min(n1, x.length);

            for (int j = 1; j < n1 - 1; j++) {
                boolean gt1 = x[j] >= x[j - 1] && x[j] > x[j + 1];
                boolean gt2 = x[j] > x[j - 1] && x[j] >= x[j + 1];
                boolean peak = gt1 || gt2;

                // Only positive peaks are accepted unless searchActive is set.
                if ((peak && x[j] > 0.0f) || (peak && searchActive)) {
                    //  Parabolic peak fit
                    float y2 = 0.5f * (x[j + 1] + x[j - 1]) - x[j];
                    float y1 = 0.5f * (x[j + 1] - x[j - 1]);
                    float cmpx = x[j];
                    float ctme = j + -y1 / (2.0f * y2);
                    float ctmp = Math.abs(timeEstimate - ctme);
                    if (ctmp < cmax) {
                        cmax = ctmp;
                        bmax = ctme;
                    }
                }
            }

            // Stays -9999 when no qualifying peak exists.
            return bmax;
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return -9999.0f;
    }

    /**
     * Quadratic curve fit to find the times and amplitudes of the positive
     * peaks and/or negative troughs of the trace inside a time window.
     *
     * @param searchPeaksFlag Pick positive peaks
     * @param searchTroughsFlag Pick negative troughs
     * @param amp Trace samples
     * @param nlive Number of samples to search
     * @param t0 Time of the first sample
     * @param wf0 Window start time
     * @param wfx Window length
     * @param dt Sample interval
     * @param peakTimes Output event times
     * @param amps Output fitted event amplitudes
     * @param indices Output event sample indices
     * @return Number of events found
     */
    public static int findAllPeaks(
            boolean searchPeaksFlag, boolean searchTroughsFlag,
            float[] amp, int nlive, float t0,
            float wf0, float wfx, float dt,
            float[] peakTimes, float[] amps, int[] indices) {
        int ncrf = 0;
        try {

            float wfr = wf0 + wfx;
            int nmax = peakTimes.length;
            if (peakTimes.length != amps.length) {
                throw new Exception("invalid peak amplitude length");
            }
            // Slots not filled below stay at -9999 time and zero amplitude and index.
            for (int j = 0; j < peakTimes.length; j++) {
                peakTimes[j] = -9999.0f;
                amps[j] = 0;
                indices[j] = 0;
            }

            float cmax = 1.0E7f;
            float bmax = -9999.0f;
            nlive = Math.min(nlive, amp.length);

            for (int j = 1; j < nlive - 1; j++) {
                boolean gt1 = searchPeaksFlag
                        && (amp[j] >= amp[j - 1] && amp[j] > amp[j + 1]);
                boolean gt2 = searchPeaksFlag
                        && (amp[j] > amp[j - 1] && amp[j] >= amp[j + 1]);
                boolean gt3 = searchTroughsFlag
                        && (amp[j] <= amp[j - 1] && amp[j] < amp[j + 1]);
                boolean gt4 = searchTroughsFlag
                        && (amp[j] < amp[j - 1] && amp[j] <= amp[j + 1]);
                boolean peak = gt1 || gt2;
                boolean trough = gt3 || gt4;

                // Only positive peaks and negative troughs are kept. A zero-valued extremum is
                // never reported.
                boolean accepted = (peak && amp[j] > 0.0f)
                        || (trough && amp[j] < 0.0f);
                if (!accepted) {
                    continue;
                }

                //  Parabolic peak fit
                float y2 = 0.5f * (amp[j + 1] + amp[j - 1]) - amp[j];
                float y1 = 0.5f * (amp[j + 1] - amp[j - 1]);
                float cmpx = amp[j];
                float ctme = t0 + (j + -y1 / (2.0f * y2)) * dt;
                // Fitted vertex amplitude is x[j] - y1²/(4*y2). For samples 1, 3, 2 this is 3 +
                // 0.25/6 = 3.042.
                float cmpp = cmpx - (y1 * y1) / (4 * y2);

                // The window is in time units and includes both ends: wf0 to wf0 + wfx. Once the
                // output arrays are full, later events are dropped.
                if (!(ctme >= wf0 && ctme <= wfr) || ncrf >= nmax) {
                    continue;
                }
                indices[ncrf] = j;
                peakTimes[ncrf] = ctme;
                amps[ncrf] = cmpp;
                ncrf++;
            }

        } catch (Exception e) {
            ErrorLogger.log(e);
            // On failure the count is 0, even if some output slots were already written.
            return 0;
        }
        return ncrf;
    }

    /**
     * Returns the estimate unchanged and ignores the other arguments, so NoEvent can share the
     * call shape of the peak and trough finders.
     */
    public static float passThroughValue(
            float[] x, int n1,
            float timeEstimate,
            boolean searchActive) {
        return timeEstimate;
    }
}
