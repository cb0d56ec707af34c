/*
 * Exports the project's tomography model to a SEG-Y file of vertical traces, sampled on an
 * elevation axis that runs from datum down to bottomDatum in steps of sampleInterval. run2 is the
 * entry point. It either walks the model's own inline and crossline cells, or, when
 * useInlineCrossline is set, hands over to exportInlineCrossline, which walks the project's 3D
 * survey grid and locates each node in the model. Both paths build a header dictionary on the
 * writer, open it, and then write one DataSet per inline. Each trace carries position, surface
 * elevation and datum headers, plus model values and/or 1000 divided by the velocity-grid values,
 * resampled onto the output axis.
 */
package com.BrasaLin.Action.Tomography;

import com.PecosCore.Data.DataType;
import com.PecosCore.Data.TraceData;
import com.PecosCore.Windows.Shared.ProgressListener;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.io.segy.PreStackDictionary;
import com.PecosCore.io.segy.SegyWriter;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.survey.tomo.TomoModel;
import com.BrasaLin.grid2.Grid3D;
import com.BrasaLin.survey.RefractionProject;

public class Action_Eikonal3D_ExportSegy extends ActionBase {

    /**
     * Sets the inherited action flags; needsTraceTable is false because both export paths build
     * their traces from the project's model and never read input traces.
     */
    public Action_Eikonal3D_ExportSegy() {
        finished = true;
        errorText = "Export tomo model";
        needsTraceTable = false;
        bufferSize = 512;
    }

    /**
     * Left empty; every export setting is read straight from the public fields below when run2
     * starts.
     */
    @Override
    protected void onAfterLoad() {

    }

    /**
     * Elevation of the first output sample; each trace runs downward from here, and the value is
     * also written into every trace's Datum header.
     */
    public double datum = 0;
    /**
     * Elevation of the last output sample; with datum and sampleInterval it fixes the sample
     * count, and if it lies far enough above datum the count goes negative, creating the sample
     * array throws, and the run ends in the logged false return.
     */
    public double bottomDatum = 0;
    /**
     * Vertical step between output samples in elevation units; it is truncated to an int for the
     * SampleInterval header, so a step of 2.5 is written there as 2.
     */
    public double sampleInterval = 0;
    public String outputFileName = "";
    /**
     * When set, each trace gets 1000 divided by the interpolated velocity-grid value; this block
     * runs after the model block, so with both flags on it is the last data set on the trace.
     */
    public boolean writeVelocityTraces = false;
    /**
     * When set, each trace gets model values interpolated along the vertical axis; with neither
     * flag set, no samples are assigned to the traces here.
     */
    public boolean writeModelTraces = false;
    /**
     * Chooses the survey-grid path, which numbers traces by grid inline and crossline and adds
     * Inline, Crossline and CDP headers, instead of using the model's own cell indices.
     */
    public boolean useInlineCrossline = false;

    /**
     * Exports along the model's own cells; any exception, including one thrown while opening or
     * writing, is logged and reported as false rather than propagated.
     */
    @Override
    public boolean run2(ProgressListener listener) {

        try {

            if(useInlineCrossline)
                return exportInlineCrossline(listener);

            RefractionProject project = RefractionProject.getInstance();
            TomoModel model = project.getTomoModel();

            // The axis includes both ends, and the 0.5 absorbs rounding. Example: datum 100,
            // bottomDatum 0, interval 2 gives (int)(1.5 + 50) = 51 samples, from 100 down to 0.
            int numSamples = (int)(1.5 + (datum - bottomDatum)/sampleInterval);

            SegyWriter writer = new SegyWriter();
            writer.setSurvey(project.getProjectSettings());
            writer.fileName = outputFileName;
            writer.sampleInterval = (float)sampleInterval;
            writer.numSamples = numSamples;
            writer.scale = 1.0f;
            // One sample buffer is refilled for every trace of the file.
            float[] samples = new float[numSamples];

            // Each field names a trace header, its type in memory and on disk, and the byte
            // position it is written at; the slot lookups in the loop use the same names and
            // types.
            writer.dictionary = new PreStackDictionary();
            writer.dictionary.addField("Trace", "CdpX", DataType.Int, DataType.Int, 200, PreStackDictionary.Modification.None, 1);
            writer.dictionary.addField("Trace", "CdpY", DataType.Int, DataType.Int, 204, PreStackDictionary.Modification.None, 1);
            writer.dictionary.addField("Trace", "Datum", DataType.Float, DataType.Float, 228, PreStackDictionary.Modification.None, 1);
            writer.dictionary.addField("Trace", "Elevation", DataType.Float, DataType.Float, 216, PreStackDictionary.Modification.None, 1);
            writer.dictionary.addField("Trace", "SampleInterval", DataType.Short, DataType.Short, 116, PreStackDictionary.Modification.None, 1);
            writer.dictionary.addField("Trace", "SamplesPerTrace", DataType.Short, DataType.Short, 114, PreStackDictionary.Modification.None, 1);

            writer.open();

            // Per-cell vertical profiles indexed [inline][crossline][node], with node 0 at the
            // model's minimum elevation and each later node sampleSpacing higher; surface holds
            // each cell's ground elevation.
            float[][][] velocityTraces = model.getVelocityTraces();
            float[][][] modelTraces = model.getModelTraces();
            float[][] surface = model.getGridValues();
            double sampleSpacing = model.getVerticalSpacing();
            double axisStart = model.getMinElevation();

            for(int inline=0; inline < model.getInlineCount(); inline++){

                // Progress percentage from the inline just started; inline 5 of 20 reports 25.
                duration = 100.0 * inline / model.getInlineCount();

                // A fresh DataSet per inline collects that inline's traces for a single write;
                // slots are looked up per DataSet because they index its own header dictionary.
                DataSet dataSet = new DataSet();
                int headerSlotCdpX = dataSet.getHeaderDictionary().indexOf("Trace", "CdpX", DataType.Int);
                int headerSlotCdpY = dataSet.getHeaderDictionary().indexOf("Trace", "CdpY", DataType.Int);
                int headerSlotElevation = dataSet.getHeaderDictionary().indexOf("Trace", "Elevation", DataType.Float);
                int headerSlotDatum = dataSet.getHeaderDictionary().indexOf("Trace", "Datum", DataType.Float);
                int headerSlotSampleInterval = dataSet.getHeaderDictionary().indexOf("Trace", "SampleInterval", DataType.Short);
                int headerSlotSamplesPerTrace = dataSet.getHeaderDictionary().indexOf("Trace", "SamplesPerTrace", DataType.Short);

                for (int crossline = 0; crossline < model.getCrosslineCount(); crossline++) {

                    Trace trace = dataSet.createTrace();
                    // the centre trace of the model is printed for inspection
                    boolean debug = (inline == model.getInlineCount()/2 && crossline == model.getCrosslineCount()/2);
                    // Sets the model's cdpX and cdpY, which the headers below read.
                    model.selectTrace(inline, crossline);
                    float groundElevation = surface[inline][crossline];

                    trace.getHeaders().setValue(headerSlotCdpX, model.cdpX);
                    trace.getHeaders().setValue(headerSlotCdpY, model.cdpY);
                    trace.getHeaders().setDouble(headerSlotElevation, (double) groundElevation);
                    trace.getHeaders().setDouble(headerSlotDatum, datum);
                    // The interval is truncated here, and both values go into fields declared
                    // Short in the dictionary.
                    trace.getHeaders().setValue(headerSlotSampleInterval, (int)sampleInterval);
                    trace.getHeaders().setValue(headerSlotSamplesPerTrace, numSamples);

                    if(writeModelTraces) {

                        float[] modelTrace = modelTraces[inline][crossline];

                        // Output sample i2 sits at elevation datum - i2 * sampleInterval, so the
                        // output runs top to bottom while the model profile runs bottom to top.
                        for (int i2 = 0; i2 < numSamples; i2++) {
                            float z = (float) datum - i2 * (float) sampleInterval;
                            boolean ok = false;
                            // At or above the ground the topmost node is repeated, and at or below
                            // the minimum elevation node 0 is repeated; both tests run, so when
                            // the ground lies at or below the minimum elevation the second
                            // assignment wins.
                            if (z >= groundElevation) {
                                samples[i2] = modelTrace[modelTrace.length - 1];
                                ok = true;
                            }
                            if (z <= model.getMinElevation()) {
                                samples[i2] = modelTrace[0];
                                ok = true;
                            }
                            if (!ok) {
                                // linear interpolation between model nodes
                                float f = Math.min((float) ((z - axisStart) / sampleSpacing), modelTrace.length - 1);
                                int k = Math.min((int) f, modelTrace.length - 2);
                                float w1 = f - k;
                                samples[i2] = (1f - w1) * modelTrace[k] + w1 * modelTrace[k + 1];
                            }
                            if (debug) {
                                String s = String.format("%d  %f  %f", i2, z, samples[i2]);
                                System.out.println(s);
                            }
                        }

                        TraceData iTrace = trace.getData();
                        iTrace.setSampleInterval((float)sampleInterval);
                        iTrace.setSamples(samples, numSamples);

                    }

                    // Prints the centre trace's velocity-grid nodes with their elevations and the
                    // 1000-scaled reciprocal that the velocity export writes.
                    if(debug){
                        float[] velocityTrace = velocityTraces[inline][crossline];
                        for(int j=0; j<velocityTrace.length; j++){
                            double s = 1000.0f / velocityTrace[j];
                            String temp = String.format("TOMO %d  %f  %f", j, (float)(axisStart + j*sampleSpacing), (float)s);
                            System.out.println(temp);
                        }
                    }

                    if(writeVelocityTraces){

                        float[] velocityTrace = velocityTraces[inline][crossline];
                        // endIndex is the node at or just below the ground, with 0.1 node of
                        // rounding tolerance; ground 47, axisStart 0 and spacing 5 give (int)(0.1
                        // + 9.4) = 9. It is capped at the top node, and Math.max holds it at 0
                        // when the ground lies below axisStart.
                        int endIndex = (int)(0.1 + (groundElevation - axisStart)/sampleSpacing);
                        if(endIndex >= model.getVerticalCount()){
                            endIndex = model.getVerticalCount() - 1;
                        }
                        // samples above the surface take the velocity at the surface
                        double velocity0 = 1000.0f/velocityTrace[Math.max(endIndex,0)];

                        for (int i2 = 0; i2 < numSamples; i2++) {
                            float z = (float) datum - i2 * (float) sampleInterval;
                            boolean ok = false;
                            // Branch order matches the model block: the surface value at or above
                            // ground, 1000 over node 0 at or below the minimum elevation, and in
                            // between the grid value is interpolated first and its reciprocal
                            // taken afterwards.
                            if (z >= groundElevation) {
                                samples[i2] = (float)(velocity0);
                                ok = true;
                            }
                            if (z <= model.getMinElevation()) {
                                samples[i2] = 1000.0f/velocityTrace[0];
                                ok = true;
                            }
                            if (!ok) {
                                // With axisStart 0 and spacing 5, z 12 gives k 2 and w1 0.4, so
                                // the sample is 1000 / (0.6*node2 + 0.4*node3).
                                float f = (float) ((z - axisStart) / sampleSpacing);
                                int k = (int) f;
                                float w1 = f - k;
                                samples[i2] = (float)(1000.0 / ((1f - w1) * velocityTrace[k] + w1 * velocityTrace[k + 1]));

                                if(debug){
                                    String s = String.format("%d  %f  %d  %f  %f  %f", i2, f, k, w1, z, samples[i2]);
                                    System.out.println(s);
                                }
                            }
                        }

                        TraceData iTrace = trace.getData();
                        iTrace.setSampleInterval((float)sampleInterval);
                        iTrace.setSamples(samples, numSamples);

                    }


                }

                // All traces of this inline go to the writer in one call after the crossline loop.
                writer.writeTraces(dataSet, false);
            }

            return true;
        }
        catch (Exception ex) {
            ErrorLogger.logError(ex);
            return false;
        }
    }

    /**
     * Exports along the project's 3D survey grid: each grid node's map coordinates are located in
     * the model and the profiles read there are resampled onto the same output axis as run2, with
     * the same writer setup and failure handling plus Inline, Crossline and CDP headers.
     */
    public boolean exportInlineCrossline(ProgressListener listener){
        try {
            RefractionProject project = RefractionProject.getInstance();
            // A new grid from the project supplies the inline and crossline ranges and the map
            // position of each node.
            Grid3D grid = project.newGrid3D();
            // gridCrosslineCount serves as the row stride of the CDP numbering.
            int gridInlineDelta = 1;
            int gridCrosslineDelta = 1;
            int gridMinInline = grid.getMinInline();
            int gridMinCrossline = grid.getMinCrossline();
            int gridCrosslineCount = grid.getCrosslineCount();

            TomoModel model = project.getTomoModel();

            // Same inclusive sample count as in run2, from datum down to bottomDatum.
            int numSamples = (int)(1.5 + (datum - bottomDatum)/sampleInterval);

            SegyWriter writer = new SegyWriter();
            writer.setSurvey(project.getProjectSettings());
            writer.fileName = outputFileName;
            writer.sampleInterval = (float)sampleInterval;
            writer.numSamples = numSamples;
            writer.scale = 1.0f;
            float[] samples = new float[numSamples];

            // Adds Inline, Crossline and CDP at bytes 208, 212 and 20 to the six fields that run2
            // also writes.
            writer.dictionary = new PreStackDictionary();
            writer.dictionary.addField("Trace", "Inline", DataType.Int, DataType.Int, 208, PreStackDictionary.Modification.None, 1);
            writer.dictionary.addField("Trace", "Crossline", DataType.Int, DataType.Int, 212, PreStackDictionary.Modification.None, 1);
            writer.dictionary.addField("Trace", "CDP", DataType.Int, DataType.Int, 20, PreStackDictionary.Modification.None, 1);
            writer.dictionary.addField("Trace", "CdpX", DataType.Int, DataType.Int, 200, PreStackDictionary.Modification.None, 1);
            writer.dictionary.addField("Trace", "CdpY", DataType.Int, DataType.Int, 204, PreStackDictionary.Modification.None, 1);
            writer.dictionary.addField("Trace", "Datum", DataType.Float, DataType.Float, 228, PreStackDictionary.Modification.None, 1);
            writer.dictionary.addField("Trace", "Elevation", DataType.Float, DataType.Float, 216, PreStackDictionary.Modification.None, 1);
            writer.dictionary.addField("Trace", "SampleInterval", DataType.Short, DataType.Short, 116, PreStackDictionary.Modification.None, 1);
            writer.dictionary.addField("Trace", "SamplesPerTrace", DataType.Short, DataType.Short, 114, PreStackDictionary.Modification.None, 1);

            writer.open();

            float[][] surface = model.getGridValues();
            double sampleSpacing = model.getVerticalSpacing();
            double axisStart = model.getMinElevation();

            // Both bounds are inclusive, so the maximum inline and crossline are exported too.
            for(int inline = grid.getMinInline(); inline <= grid.getMaxInline(); inline++){

                // Progress counts from the first grid inline; inline 15 in a range that starts at
                // 10 and has 20 inlines reports 25.
                duration = 100.0 * ((double)(inline-grid.getMinInline())) / grid.getInlineCount();

                DataSet dataSet = new DataSet();
                int headerSlotInline = dataSet.getHeaderDictionary().indexOf("Trace", "Inline", DataType.Int);
                int headerSlotCrossline = dataSet.getHeaderDictionary().indexOf("Trace", "Crossline", DataType.Int);
                int headerSlotCDP = dataSet.getHeaderDictionary().indexOf("Trace", "CDP", DataType.Int);

                int headerSlotCdpX = dataSet.getHeaderDictionary().indexOf("Trace", "CdpX", DataType.Int);
                int headerSlotCdpY = dataSet.getHeaderDictionary().indexOf("Trace", "CdpY", DataType.Int);
                int headerSlotElevation = dataSet.getHeaderDictionary().indexOf("Trace", "Elevation", DataType.Float);
                int headerSlotDatum = dataSet.getHeaderDictionary().indexOf("Trace", "Datum", DataType.Float);
                int headerSlotSampleInterval = dataSet.getHeaderDictionary().indexOf("Trace", "SampleInterval", DataType.Short);
                int headerSlotSamplesPerTrace = dataSet.getHeaderDictionary().indexOf("Trace", "SamplesPerTrace", DataType.Short);

                for (int crossline = grid.getMinCrossline(); crossline <= grid.getMaxCrossline(); crossline++) {

                    Trace trace = dataSet.createTrace();
                    // CDP numbers run row by row from 1; with minimum inline 10, minimum crossline
                    // 100 and 50 crosslines, inline 12 and crossline 103 give 1 + 2*50 + 3 = 104.
                    int cdpN = 1 + (inline -gridMinInline)/gridInlineDelta*gridCrosslineCount + (crossline-gridMinCrossline)/gridCrosslineDelta;
                    double cdpX = grid.getX(inline, crossline);
                    double cdpY = grid.getY(inline, crossline);

                    // The row and column indices and the two profiles used below are public model
                    // fields read after this call for the located point, so locate must come first
                    // for every trace.
                    model.locate(cdpX, cdpY, true, true);
                    float groundElevation = surface[model.rowIndex][model.colIndex];

                    trace.getHeaders().setValue(headerSlotInline, inline);
                    trace.getHeaders().setValue(headerSlotCrossline, crossline);
                    trace.getHeaders().setValue(headerSlotCDP, cdpN);

                    // The grid gives doubles, which are passed through setDouble into slots
                    // declared Int.
                    trace.getHeaders().setDouble(headerSlotCdpX, cdpX);
                    trace.getHeaders().setDouble(headerSlotCdpY, cdpY);
                    trace.getHeaders().setDouble(headerSlotElevation, (double) groundElevation);
                    trace.getHeaders().setDouble(headerSlotDatum, datum);
                    trace.getHeaders().setValue(headerSlotSampleInterval, (int)sampleInterval);
                    trace.getHeaders().setValue(headerSlotSamplesPerTrace, numSamples);

                    if(writeModelTraces) {

                        float[] modelProfile = model.modelProfile;

                        for (int i2 = 0; i2 < numSamples; i2++) {
                            float z = (float) datum - i2 * (float) sampleInterval;
                            boolean ok = false;
                            // Here samples at or above the ground, or at or below the minimum
                            // elevation, are set to zero instead of repeating the end nodes as
                            // run2 does.
                            if (z >= groundElevation) {
                                samples[i2] = 0;
                                ok = true;
                            }
                            if (z <= model.getMinElevation()) {
                                samples[i2] = 0;
                                ok = true;
                            }
                            if (!ok) {
                                // Between those limits the located profile is interpolated
                                // linearly between nodes k and k + 1.
                                float f = (float) ((z - axisStart) / sampleSpacing);
                                int k = (int) f;
                                float w1 = f - k;
                                samples[i2] = (1f - w1) * modelProfile[k] + w1 * modelProfile[k + 1];
                            }
                        }

                        TraceData iTrace = trace.getData();
                        iTrace.setSampleInterval((float)sampleInterval);
                        iTrace.setSamples(samples, numSamples);

                    }


                    if(writeVelocityTraces){

                        float[] velocityProfile = model.velocityProfile;
                        // The surface node, the clamping and the reciprocal after interpolation
                        // follow run2, using the located velocity profile instead of a per-cell
                        // trace.
                        int endIndex = (int)(0.1 + (groundElevation - axisStart)/sampleSpacing);
                        if(endIndex >= model.getVerticalCount()){
                            endIndex = model.getVerticalCount() - 1;
                        }
                        double velocity0 = 1000.0f/velocityProfile[Math.max(endIndex,0)];

                        for (int i2 = 0; i2 < numSamples; i2++) {
                            float z = (float) datum - i2 * (float) sampleInterval;
                            boolean ok = false;
                            if (z >= groundElevation) {
                                samples[i2] = (float)(velocity0);
                                ok = true;
                            }
                            if (z <= model.getMinElevation()) {
                                samples[i2] = 1000.0f/velocityProfile[0];
                                ok = true;
                            }
                            if (!ok) {
                                float f = (float) ((z - axisStart) / sampleSpacing);
                                int k = (int) f;
                                float w1 = f - k;
                                samples[i2] = (float)(1000.0 / ((1f - w1) * velocityProfile[k] + w1 * velocityProfile[k + 1]));

                            }
                        }

                        TraceData iTrace = trace.getData();
                        iTrace.setSampleInterval((float)sampleInterval);
                        iTrace.setSamples(samples, numSamples);

                    }


                }

                // One write per grid inline, holding every crossline of that inline.
                writer.writeTraces(dataSet, false);
            }

            return true;
        }
        catch (Exception ex){
            ErrorLogger.logError(ex);
            return false;
        }

    }
}
