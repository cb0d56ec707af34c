package com.BrasaLin.Action.Tomography.VNS;

import com.PecosCore.Data.DataType;
import com.PecosCore.Windows.Shared.ProgressListener;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.io.segy.PreStackDictionary;
import com.PecosCore.io.segy.SegyFile;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.survey.tomo.vns.ModelGrid;
import com.BrasaLin.grid2.Grid3D;
import com.BrasaLin.survey.RefractionProject;

/**
 * Writes the tomography model to a SEG-Y file as ray counts per node or as traces of 1000 over
 * slowness. It can follow the model's own grid, the project grid, or a parallelogram of points.
 */
public class Action_TomoVNS_ExportSegy extends ActionBase
{
    // Set constants for this function
    {
        finished = true;
        errorText = "Export tomo model";
        needsTraceTable = false;
        bufferSize = 512;
    }
    @Override
    protected void onAfterLoad() { }

    //
    // Action-specific variables
    //
    public double[] x = new double[3];
    public double[] y = new double[3];
    /**
     * exportPointTraces reads only cornerInlines[0] and cornerInlines[2], and cornerCrosslines[0] and cornerCrosslines[1].
     */
    public int[] cornerInlines = new int[3];
    public int[] cornerCrosslines = new int[3];
    /**
     * Samples start at startDepth and step down by depthStep toward endDepth, so startDepth is the
     * upper value.
     */
    public double startDepth = 0;
    public double endDepth = 0;
    public double depthStep = 25.0;
    public String fileName = "";
    public boolean exportVelocity = false;
    public boolean exportNodeCounts = false;
    public boolean useGridRange = false;
    public boolean useSurveyPoints = false;

    @Override
    public boolean run2(ProgressListener progress)
    {
        try
        {
            // useGridRange takes precedence over useSurveyPoints. With neither set, every model
            // cell is exported by index.
            if (useGridRange == true)
            {
                return exportGridTraces(progress);
            }
            else if (useSurveyPoints == true)
            {
                return exportPointTraces(progress);
            }

            // Shortcuts
            RefractionProject p = RefractionProject.getInstance();

            // Model settings
            ModelGrid g = p.getTomoModel();

            // Figure out how many samples to write
            int sampleCount = (int)(1.5 + (startDepth - endDepth) / depthStep);

            // Create file
            SegyFile file = new SegyFile();
            file.copySettings(p.getProjectSettings());
            file.fileName = fileName;
            file.sampleInterval = (float)depthStep;
            // sampleCount covers startDepth down to endDepth inclusive; the 1.5 adds the end
            // sample and rounds. Example: 500 to 0 at step 25 gives (int)21.5 = 21 samples. If
            // endDepth sits 2.5 or more steps above startDepth, the count goes negative, the
            // buffer allocation throws, and false is returned.
            file.sampleCount = sampleCount;
            file.traceScale = 1.0f;

            // Create trace data buffer
            float[] traceData = new float[sampleCount];

            // Create header buffer
            file.headerDictionary = new PreStackDictionary();
            file.headerDictionary.addField("Trace", "Inline", DataType.Int, DataType.Int, 208, PreStackDictionary.Modification.None, 1);
            file.headerDictionary.addField("Trace", "Crossline", DataType.Int, DataType.Int, 212, PreStackDictionary.Modification.None, 1);
            file.headerDictionary.addField("Trace", "CdpX", DataType.Int, DataType.Int, 200, PreStackDictionary.Modification.None, 1);
            file.headerDictionary.addField("Trace", "CdpY", DataType.Int, DataType.Int, 204, PreStackDictionary.Modification.None, 1);
            file.headerDictionary.addField("Trace", "Elevation", DataType.Int, DataType.Int, 228, PreStackDictionary.Modification.None, 1);
            file.headerDictionary.addField("Trace", "SampleInterval", DataType.Short, DataType.Short, 116, PreStackDictionary.Modification.None, 1);
            file.headerDictionary.addField("Trace", "SamplesPerTrace", DataType.Short, DataType.Short, 114, PreStackDictionary.Modification.None, 1);
            file.create();

            // Model arrays
            float[][][] slowness = g.getModelData();
            float[][][] nodeHits = g.getNodeHits();
            float[][] elevation = g.getGridValues();
            float[] gridDepth = g.getDepths();
            int gridDepthSize = gridDepth.length;
            float[] allSampleDepths = new float[gridDepthSize];

            p.getGrid();

            // Loop through ilines
            for (int iline = 0; iline < g.getInlineCount(); iline++)
            {
                // Progress is the share of inlines already started, so the last value reported is
                // below 100.
                duration = (100 * ((double)iline)) / ((double)g.getInlineCount());
                progress.setProgress(duration);

                // Create trace buffer
                DataSet traceBuffer = new DataSet();
                // Each inline gets a fresh DataSet, and its header indices are looked up again.
                // The DataSet is appended once all its crosslines are built.
                int ilineIndex = traceBuffer.getHeaders().indexOf("Trace", "Inline", DataType.Int);
                int xlineIndex = traceBuffer.getHeaders().indexOf("Trace", "Crossline", DataType.Int);
                int cdpxIndex = traceBuffer.getHeaders().indexOf("Trace", "CdpX", DataType.Int);
                int cdpyIndex = traceBuffer.getHeaders().indexOf("Trace", "CdpY", DataType.Int);
                int elevationIndex = traceBuffer.getHeaders().indexOf("Trace", "Elevation", DataType.Float);
                int sampleIntervalIndex = traceBuffer.getHeaders().indexOf("Trace", "SampleInterval", DataType.Short);
                int samplesPerTraceIndex = traceBuffer.getHeaders().indexOf("Trace", "SamplesPerTrace", DataType.Short);

                // Loop through xlines
                for (int xline = 0; xline < g.getCrosslineCount(); xline++)
                {
                    // Get trace
                    Trace t = traceBuffer.addTrace();

                    // Go to the right trace
                    g.selectTrace(iline, xline);
                    // g.cdpX and g.cdpY for the headers are read after this selectTrace call.
                    float trim = elevation[iline][xline];

                    // Convert grid depths to elevations
                    for (int i = 0; i < gridDepthSize; i++)
                    {
                        // Depths become elevations below the surface value trim. When gridDepth
                        // increases this gives the descending order that interpolateFloat needs.
                        allSampleDepths[i] = trim - gridDepth[i];
                    }

                    // Populate trace headers
                    t.getHeader().setValue(ilineIndex, iline + 1000);
                    t.getHeader().setValue(xlineIndex, xline + 1000);
                    t.getHeader().setValue(cdpxIndex, g.cdpX);
                    t.getHeader().setValue(cdpyIndex, g.cdpY);
                    t.getHeader().setDouble(elevationIndex, (double)trim);
                    // Both fields are shorts in the dictionary. depthStep is truncated here (12.5
                    // becomes 12) while file.sampleInterval keeps 12.5. sampleCount must fit in a
                    // short.
                    t.getHeader().setValue(sampleIntervalIndex, (int)depthStep);
                    t.getHeader().setValue(samplesPerTraceIndex, sampleCount);

                    // Build node-count trace
                    if (exportNodeCounts == true)
                    {
                        // Loop through samples
                        float[] data = nodeHits[iline][xline];
                        // Sample i lies at elevation startDepth - i * depthStep.
                        for (int i = 0; i < sampleCount; i++)
                        {
                            // Interpolate
                            traceData[i] = interpolateFloat(allSampleDepths, data, (float)(startDepth - (i * depthStep)));
                        }

                        // Save the trace
                        com.PecosCore.Data.TraceData tr = t.getSamples();
                        // Both passes fill the shared traceData buffer and set samples on the same
                        // trace. With both flags set, the velocity pass runs last. With neither
                        // set, traces carry headers only.
                        tr.setSampleInterval((float)depthStep);
                        tr.setData(traceData, sampleCount);
                    }

                    // Build velocity trace
                    if (exportVelocity == true)
                    {
                        // Loop through samples
                        float[] data = slowness[iline][xline];
                        // Each sample is 1000 over the interpolated slowness. Slowness 0.5 gives
                        // 2000, and a zero gives float infinity rather than an exception.
                        for (int i = 0; i < sampleCount; i++)
                        {
                            // Invert the interpolated value
                            traceData[i] = 1000 / interpolateFloat(allSampleDepths, data, (float)(startDepth - (i * depthStep)));
                        }

                        // Save the trace
                        com.PecosCore.Data.TraceData tr = t.getSamples();
                        tr.setSampleInterval((float)depthStep);
                        tr.setData(traceData, sampleCount);
                    }
                }

                // Append trace buffer to file
                file.appendTraces(traceBuffer, false);
            }

            // Return success
            return true;
        }
        catch (Exception e)
        {
            // Any exception is logged and turned into false. file.create may already have run, and
            // traces appended before the failure are not removed here.
            ErrorLogger.log(e);
            return false;
        }
    }
    /**
     * Samples the model at each project grid node's X/Y. Inlines run from getMinInline through
     * getMaxInline inclusive, and crosslines from getMinCrossline through getMaxCrossline.
     */
    public boolean exportGridTraces(ProgressListener progress)
    {
        // Export the model along the current grid
        try
        {
            // Shortcuts
            RefractionProject p = RefractionProject.getInstance();

            // Grid settings
            Grid3D sg = new Grid3D(p.getGrid());
            // The steps stay at 1, so the divisions in the cdp formula leave the offsets as they
            // are.
            int ilineStep = 1;
            int xlineStep = 1;
            int sgIlineStart = sg.getMinInline();
            int sgXlineStart = sg.getMinCrossline();
            int sgXlineCount = sg.getCrosslineCount();

            // Model settings
            ModelGrid mg = p.getTomoModel();

            // Figure out how many samples to write
            int sampleCount = (int)(1.5 + (startDepth - endDepth) / depthStep);

            // Create file
            SegyFile file = new SegyFile();
            file.copySettings(p.getProjectSettings());
            file.fileName = fileName;
            file.sampleInterval = (float)depthStep;
            file.sampleCount = sampleCount;
            file.traceScale = 1.0f;

            // Create trace data buffer
            float[] traceData = new float[sampleCount];

            // Create header buffer
            file.headerDictionary = new PreStackDictionary();
            file.headerDictionary.addField("Trace", "Inline", DataType.Int, DataType.Int, 208, PreStackDictionary.Modification.None, 1);
            file.headerDictionary.addField("Trace", "Crossline", DataType.Int, DataType.Int, 212, PreStackDictionary.Modification.None, 1);
            file.headerDictionary.addField("Trace", "CDP", DataType.Int, DataType.Int, 20, PreStackDictionary.Modification.None, 1);
            file.headerDictionary.addField("Trace", "CdpX", DataType.Int, DataType.Int, 200, PreStackDictionary.Modification.None, 1);
            file.headerDictionary.addField("Trace", "CdpY", DataType.Int, DataType.Int, 204, PreStackDictionary.Modification.None, 1);
            file.headerDictionary.addField("Trace", "Elevation", DataType.Int, DataType.Int, 228, PreStackDictionary.Modification.None, 1);
            file.headerDictionary.addField("Trace", "SampleInterval", DataType.Short, DataType.Short, 116, PreStackDictionary.Modification.None, 1);
            file.headerDictionary.addField("Trace", "SamplesPerTrace", DataType.Short, DataType.Short, 114, PreStackDictionary.Modification.None, 1);
            file.create();

            // Buffer sized to the model depths (not used)
            float[] sampleDepths = new float[mg.getDepths().length];

            // Loop through ilines
            for (int siline = sg.getMinInline(); siline <= sg.getMaxInline(); siline++)
            {
                // Progress counts inlines from getMinInline, divided by getInlineCount.
                duration = (100 * ((double)(siline - sg.getMinInline()))) / ((double)sg.getInlineCount());
                progress.setProgress(duration);

                // Create trace buffer
                DataSet traceBuffer = new DataSet();
                int ilineIndex = traceBuffer.getHeaders().indexOf("Trace", "Inline", DataType.Int);
                int xlineIndex = traceBuffer.getHeaders().indexOf("Trace", "Crossline", DataType.Int);
                int cdpIndex = traceBuffer.getHeaders().indexOf("Trace", "CDP", DataType.Int);
                int cdpxIndex = traceBuffer.getHeaders().indexOf("Trace", "CdpX", DataType.Int);
                int cdpyIndex = traceBuffer.getHeaders().indexOf("Trace", "CdpY", DataType.Int);
                int elevationIndex = traceBuffer.getHeaders().indexOf("Trace", "Elevation", DataType.Float);
                int sampleIntervalIndex = traceBuffer.getHeaders().indexOf("Trace", "SampleInterval", DataType.Short);
                int samplesPerTraceIndex = traceBuffer.getHeaders().indexOf("Trace", "SamplesPerTrace", DataType.Short);

                // Loop through xlines
                for (int sxline = sg.getMinCrossline(); sxline <= sg.getMaxCrossline(); sxline++)
                {
                    // Get trace
                    Trace t = traceBuffer.addTrace();

                    // Make trace header
                    int cdp = ((siline - sgIlineStart) / ilineStep) * sgXlineCount + ((sxline - sgXlineStart) / xlineStep) + 1;

                    // Get the trace data
                    mg.sampleAt(sg.getX(siline, sxline), sg.getY(siline, sxline), true, true, true, true);
                    // These three arrays are read from mg right after sampleAt for this node. The
                    // depth array must be descending for interpolateFloat.
                    float[] sampleDepths2 = mg.traceDepths;
                    float[] hitData = mg.traceHits;
                    float[] slownessData = mg.traceSlowness;

                    // Build headers
                    t.getHeader().setValue(cdpxIndex, mg.cdpX);
                    t.getHeader().setValue(cdpyIndex, mg.cdpY);
                    t.getHeader().setValue(ilineIndex, siline);
                    t.getHeader().setValue(xlineIndex, sxline);
                    // cdp is a 1-based row-major number over the grid. Example: first inline 10,
                    // first crossline 5, 50 crosslines; inline 12, crossline 7 gives 2*50 + 2 + 1
                    // = 103.
                    t.getHeader().setValue(cdpIndex, cdp);
                    // The Elevation header takes the first entry of the sampled depth array.
                    t.getHeader().setDouble(elevationIndex, (double)sampleDepths2[0]);
                    t.getHeader().setValue(sampleIntervalIndex, (int)depthStep);
                    t.getHeader().setValue(samplesPerTraceIndex, sampleCount);

                    // Build node-count trace
                    if (exportNodeCounts == true)
                    {
                        // Loop through samples
                        for (int i = 0; i < sampleCount; i++)
                        {
                            // Interpolate
                            traceData[i] = interpolateFloat(sampleDepths2, hitData, (float)(startDepth - (i * depthStep)));
                        }

                        // Save the trace
                        com.PecosCore.Data.TraceData tr = t.getSamples();
                        tr.setSampleInterval((float)depthStep);
                        tr.setData(traceData, sampleCount);
                    }

                    // Build velocity trace
                    if (exportVelocity == true)
                    {
                        // Loop through samples
                        for (int i = 0; i < sampleCount; i++)
                        {
                            // Interpolate
                            traceData[i] = 1000 / interpolateFloat(sampleDepths2, slownessData, (float)(startDepth - (i * depthStep)));
                        }

                        // Save the trace
                        com.PecosCore.Data.TraceData tr = t.getSamples();
                        // The samples above hold 1000 over the interpolated traceSlowness, so a
                        // zero value gives float infinity.
                        tr.setSampleInterval((float)depthStep);
                        tr.setData(traceData, sampleCount);
                    }
                }

                // Append trace buffer to file
                file.appendTraces(traceBuffer, false);
            }

            // Return success
            return true;
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
            return false;
        }
    }
    /**
     * Samples a parallelogram with corner x[0],y[0]. Stepping through cornerCrosslines moves toward
     * x[1],y[1], and stepping from cornerInlines[0] to cornerInlines[2] moves toward x[2],y[2]. Returns false before any
     * file is created when either span is under two steps.
     */
    public boolean exportPointTraces(ProgressListener progress)
    {
        // Export the model along the given corner points
        try
        {
            // Shortcuts
            RefractionProject p = RefractionProject.getInstance();

            // All I need to know is how to know how many and which way
            int lineCountMax = cornerCrosslines[1] - cornerCrosslines[0];
            // lineCountMax must be at least 2. The inner loop runs cornerCrosslines[0] through
            // cornerCrosslines[1] inclusive and so reaches x[1],y[1].
            if (lineCountMax <= 1) { return false; }

            // These will be what I add on as I iterate over xlines
            double xStepAmount = (x[1] - x[0]) / lineCountMax;
            double yStepAmount = (y[1] - y[0]) / lineCountMax;

            // All I need to know is how to know how many and which way
            int ilineCount = cornerInlines[2] - cornerInlines[0];
            // ilineCount must be at least 2. The outer loop runs cornerInlines[0] through cornerInlines[2] inclusive and
            // so reaches x[2],y[2].
            if (ilineCount <= 1) { return false; }

            // These will be what I add on as I iterate over ilines
            double xCrossStep = (x[2] - x[0]) / ilineCount;
            double yCrossStep = (y[2] - y[0]) / ilineCount;

            // Model settings
            ModelGrid mg = p.getTomoModel();

            // Figure out how many samples to write
            int sampleCount = (int)(1.5 + (startDepth - endDepth) / depthStep);

            // Create file
            SegyFile file = new SegyFile();
            file.copySettings(p.getProjectSettings());
            file.fileName = fileName;
            file.sampleInterval = (float)depthStep;
            file.sampleCount = sampleCount;
            file.traceScale = 1.0f;

            // Create trace data buffer
            float[] traceData = new float[sampleCount];

            // Create header buffer
            file.headerDictionary = new PreStackDictionary();
            file.headerDictionary.addField("Trace", "Inline", DataType.Int, DataType.Int, 208, PreStackDictionary.Modification.None, 1);
            file.headerDictionary.addField("Trace", "Crossline", DataType.Int, DataType.Int, 212, PreStackDictionary.Modification.None, 1);
            file.headerDictionary.addField("Trace", "CDP", DataType.Int, DataType.Int, 20, PreStackDictionary.Modification.None, 1);
            file.headerDictionary.addField("Trace", "CdpX", DataType.Int, DataType.Int, 200, PreStackDictionary.Modification.None, 1);
            file.headerDictionary.addField("Trace", "CdpY", DataType.Int, DataType.Int, 204, PreStackDictionary.Modification.None, 1);
            file.headerDictionary.addField("Trace", "Elevation", DataType.Int, DataType.Int, 228, PreStackDictionary.Modification.None, 1);
            file.headerDictionary.addField("Trace", "SampleInterval", DataType.Short, DataType.Short, 116, PreStackDictionary.Modification.None, 1);
            file.headerDictionary.addField("Trace", "SamplesPerTrace", DataType.Short, DataType.Short, 114, PreStackDictionary.Modification.None, 1);
            file.create();

            // Buffer sized to the model depths (not used)
            float[] sampleDepths = new float[mg.getDepths().length];

            // Loop through ilines
            for (int siline = cornerInlines[0]; siline <= cornerInlines[2]; siline++)
            {
                // Based on this, assign x and y
                double cxed = x[0] + ((siline - cornerInlines[0]) * xCrossStep);
                double cyed = y[0] + ((siline - cornerInlines[0]) * yCrossStep);

                // Progress uses siline - cornerInlines[0] over ilineCount, so the last pass reports 100.
                duration = (100.0 * (siline - cornerInlines[0])) / ilineCount;
                progress.setProgress(duration);

                // Create trace buffer
                DataSet traceBuffer = new DataSet();
                int ilineIndex = traceBuffer.getHeaders().indexOf("Trace", "Inline", DataType.Int);
                int xlineIndex = traceBuffer.getHeaders().indexOf("Trace", "Crossline", DataType.Int);
                int cdpIndex = traceBuffer.getHeaders().indexOf("Trace", "CDP", DataType.Int);
                int cdpxIndex = traceBuffer.getHeaders().indexOf("Trace", "CdpX", DataType.Int);
                int cdpyIndex = traceBuffer.getHeaders().indexOf("Trace", "CdpY", DataType.Int);
                int elevationIndex = traceBuffer.getHeaders().indexOf("Trace", "Elevation", DataType.Float);
                int sampleIntervalIndex = traceBuffer.getHeaders().indexOf("Trace", "SampleInterval", DataType.Short);
                int samplesPerTraceIndex = traceBuffer.getHeaders().indexOf("Trace", "SamplesPerTrace", DataType.Short);

                // Loop through xlines
                for (int sxline = cornerCrosslines[0]; sxline <= cornerCrosslines[1]; sxline++)
                {
                    // Get trace
                    Trace t = traceBuffer.addTrace();

                    // Make trace header
                    int cdp = ((siline - cornerInlines[0]) * (lineCountMax + 1) + (sxline - cornerCrosslines[0]) + 1);

                    // Get the trace data
                    double calculatedx = cxed + ((sxline - cornerCrosslines[0]) * xStepAmount);
                    double calculatedy = cyed + ((sxline - cornerCrosslines[0]) * yStepAmount);
                    // Position is the corner plus whole cross steps plus whole line steps.
                    // Example: x {0, 100, 0} with cornerCrosslines {0, 10} gives xStepAmount 10, so
                    // sxline 3 adds 30 to X.
                    mg.sampleAt(calculatedx, calculatedy, true, true, true, true);
                    float[] sampleDepths2 = mg.traceDepths;
                    float[] hitData = mg.traceHits;
                    float[] slownessData = mg.traceSlowness;

                    // Build headers
                    t.getHeader().setValue(cdpxIndex, mg.cdpX);
                    t.getHeader().setValue(cdpyIndex, mg.cdpY);
                    t.getHeader().setValue(ilineIndex, siline);
                    t.getHeader().setValue(xlineIndex, sxline);
                    // cdp rows use a stride of lineCountMax + 1, and each row holds lineCountMax + 1
                    // traces. With cornerCrosslines {0, 10}, row 0 gets 1 to 11 and row 1 starts at 12.
                    t.getHeader().setValue(cdpIndex, cdp);
                    t.getHeader().setDouble(elevationIndex, (double)sampleDepths2[0]);
                    t.getHeader().setValue(sampleIntervalIndex, (int)depthStep);
                    t.getHeader().setValue(samplesPerTraceIndex, sampleCount);

                    // Build node-count trace
                    if (exportNodeCounts == true)
                    {
                        // Loop through samples
                        for (int i = 0; i < sampleCount; i++)
                        {
                            // Interpolate
                            traceData[i] = interpolateFloat(sampleDepths2, hitData, (float)(startDepth - (i * depthStep)));
                        }

                        // Save the trace
                        com.PecosCore.Data.TraceData tr = t.getSamples();
                        tr.setSampleInterval((float)depthStep);
                        tr.setData(traceData, sampleCount);
                    }

                    // Build velocity trace
                    if (exportVelocity == true)
                    {
                        // Loop through samples
                        for (int i = 0; i < sampleCount; i++)
                        {
                            // Interpolate
                            traceData[i] = 1000 / interpolateFloat(sampleDepths2, slownessData, (float)(startDepth - (i * depthStep)));
                        }

                        // Save the trace
                        com.PecosCore.Data.TraceData tr = t.getSamples();
                        tr.setSampleInterval((float)depthStep);
                        tr.setData(traceData, sampleCount);
                    }
                }

                // Append trace buffer to file
                file.appendTraces(traceBuffer, false);
            }

            // Return success
            return true;
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
            return false;
        }
    }
    /**
     * Finds value in source, which must run from highest to lowest, and blends the matching pair
     * of target entries. Values at or above source[0] give target[0], and values at or below the
     * last entry give the last target. Example: source {100, 90}, target {2000, 3000}, value 97.5
     * gives ratio 0.25 and 2250.
     */
    protected float interpolateFloat(float[] source, float[] target, float value)
    {
        try
        {
            // Get array size
            int size = source.length;
            if (value >= source[0]) { return target[0]; }
            if (value <= source[size - 1]) { return target[size - 1]; }

            // Now actually interpolate
            for (int i = 0; i < size - 1; i++)
            {
                // The first pair that matches always has source[i] above value, because earlier
                // pairs failed. So for a descending source the divisor below is never zero. A
                // source that is not descending can fall through to the last target.
                if (value <= source[i] && value >= source[i + 1])
                {
                    float ratio = (source[i] - value) / (source[i] - source[i + 1]);
                    return ((1 - ratio) * target[i] + (ratio * target[i + 1]));
                }
            }

            // Return the last value if interpolation is not possible
            return target[size - 1];
        }
        catch (Exception e)
        {
            // An empty source or any index error ends here. The exception is logged and target[0]
            // is returned.
            ErrorLogger.log(e);
            return target[0];
        }
    }
    /**
     * Same lookup rules as interpolateFloat for double arrays. The blended result is cast to float
     * before being returned as double.
     */
    protected double interpolateDouble(double[] source, double[] target, float value)
    {
        try
        {
            // Get array size
            int size = source.length;
            if (value >= source[0]) { return target[0]; }
            if (value <= source[size - 1]) { return target[size - 1]; }

            // Now actually interpolate
            for (int i = 0; i < size - 1; i++)
            {
                if (value <= source[i] && value >= source[i + 1])
                {
                    double ratio = (source[i] - value) / (source[i] - source[i + 1]);
                    return (float)((1 - ratio) * target[i] + (ratio * target[i + 1]));
                }
            }

            // Return the last value if interpolation is not possible
            return target[size - 1];
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
            return target[0];
        }
    }
    /**
     * Same lookup rules with float positions and double values. Both the ratio and the result pass
     * through float.
     */
    protected double interpolateMixed(float[] source, double[] target, float value)
    {
        try
        {
            // Get array size
            int size = source.length;
            if (value >= source[0]) { return target[0]; }
            if (value <= source[size - 1]) { return target[size - 1]; }

            // Now actually interpolate
            for (int i = 0; i < size - 1; i++)
            {
                if (value <= source[i] && value >= source[i + 1])
                {
                    float ratio = (source[i] - value) / (source[i] - source[i + 1]);
                    return (float)((1 - ratio) * target[i] + (ratio * target[i + 1]));
                }
            }

            // Return the last value if interpolation is not possible
            return target[size - 1];
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
            return target[0];
        }
    }
}
