/*
 * Builds a stack volume at one constant velocity. run2 sizes per-cell arrays from the project
 * grid, then reads every project trace in blocks of 1000. accumulateTrace runs each block through
 * processingSequence and, when asked, shifts traces by shot plus receiver statics loaded by
 * loadGeometry. It then stacks each trace in the offset window with the RangeGrid stacker and adds
 * the result, with its mean absolute amplitude, to every in-grid cell within radius of the trace's
 * CDP. After the loop, writeStackFiles scales each cell's summed trace to 16-bit samples in
 * stack.data, with weight and scale in stack.hdr, and run2 saves the count and weight grids and
 * params.xml in the volume's folder.
 */
package com.BrasaLin.Action.Stack;

import com.PecosCore.Data.BufferFactory;
import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.ParamFile;
import com.PecosCore.Data.picks.session.PickDataSession;
import com.PecosCore.Windows.Shared.ProgressListener;
import com.PecosCore.util.FileUtils;
import com.PecosCore.index.IdFilter;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.ensemble.processing.EnsembleSource;
import com.PecosCore.util.ColumnNames;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.database.Database;
import com.BrasaLin.grid2.Grid3D;
import com.BrasaLin.grid3.RangeGrid;
import com.BrasaLin.survey.RefractionProject;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

public class Action_ConstantVelocityStack extends ActionBase {

    /**
     * Configured once in run2 with samplesPerTrace, minTime and digi; accumulateTrace calls
     * computeAmplitudes for each trace and reads the stacked samples back through getValues right
     * after.
     */
    public RangeGrid stacker = new RangeGrid();

    /**
     * Supplies the inline and crossline limits that size the arrays, and maps CdpX/CdpY to a cell
     * through locate; run2 takes a new grid from the project on each run.
     */
    public Grid3D countGrid;
    public Grid3D weightGrid;

    /**
     * Half-width of the square of cells each trace feeds: radius 1 reaches a 3 by 3 block of up to
     * 9 cells, fewer at the grid edge. This class places no bounds on it.
     */
    public int radius;

    /**
     * Output sample interval, in the same time unit as minTime and maxTime; with the defaults 0,
     * 1000 and 4, run2 gets 250 samples per trace.
     */
    public float digi;
    public float minTime;
    public float maxTime;
    public int samplesPerTrace;
    /**
     * Stacking velocity, passed to computeAmplitudes as a float and recorded in params.xml.
     */
    public double velocity;
    public double mute;
    /**
     * minOffset and maxOffset bound the trace Offset header at both ends inclusively; traces
     * outside them are not stacked.
     */
    public double minOffset;
    public double maxOffset;

    /**
     * Copies of the grid limits; the arrays below are indexed by inline minus inlineMin and
     * crossline minus crosslineMin, so inline inlineMin is row 0.
     */
    public int inlineMin;
    public int inlineMax;
    public int inlineCount;
    public int crosslineMin;
    public int crosslineMax;
    public int crosslineCount;

    /**
     * Summed stacked trace of each cell, samplesPerTrace long, in [inline][crossline][sample]
     * order.
     */
    public float[][][] stackData;
    /**
     * Sum of the averageAbs amplitude of every trace added to each cell, written as the first
     * stack.hdr value of that cell.
     */
    public float[][] weightData;
    /**
     * writeStackFiles fills this with the normalization scale of each cell.
     */
    public float[][] scaleData;

    /**
     * Floats per cell in stack.hdr: weight, scale, then headerCount minus 2 fill values of -9999;
     * the default 5 gives 20 bytes per cell.
     */
    public int headerCount;

    public String outputDir;
    public String paramsPath;
    /**
     * Set by writeStackFiles when writing fails, so run2 can stop before saving grids and
     * parameters.
     */
    private boolean stackFilesFailed;


    /**
     * Filled by loadGeometry only when applyStatics is true; applyGeometryValues finds rows by ID
     * through the IdFilter fields and reads values at the column index fields.
     */
    public DataTable shotTable = null;
    public IdFilter shotIndex = null;
    public int shotFieldIndex = 0;
    public DataTable receiverTable = null;
    public IdFilter receiverIndex = null;
    public int receiverFieldIndex = 0;
    public boolean applyStatics;
    public String volumeName;
    public String databaseName;
    /**
     * Column read from both the Shot and Receiver tables; its two values are summed per trace into
     * the time shift.
     */
    public String staticsColumn;
    public ParamFile params = new ParamFile();
    /**
     * Applied to each block of traces before statics and stacking; accumulateTrace works on its
     * output, not on the raw pool.
     */
    public EnsembleSource processingSequence;


    // ---------------------------------------------------------------------------
    public Action_ConstantVelocityStack() {
        // Sets defaults for the stacking parameters; finished, errorText, needsTraceTable and
        // bufferSize are inherited from ActionBase.
        try {

            radius = 1;
            digi = 4f;
            minTime = 0f;
            maxTime = 1000f;
            samplesPerTrace = 0;
            velocity = 12000;
            mute = 33;
            minOffset = 1200;
            maxOffset = 7000;
            headerCount = 5;

            shotTable = null;
            shotIndex = null;
            shotFieldIndex = 0;
            receiverTable = null;
            receiverIndex = null;
            receiverFieldIndex = 0;

            finished = true;
            errorText = "Create const vel stack";
            needsTraceTable = false;
            bufferSize = 1024;
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
    // ---------------------------------------------------------------------------


    // ---------------------------------------------------------------------------
    // load shot and receiver tables, initialize index and field indices
    protected void loadGeometry() {
        // Must run before the first accumulateTrace, because applyGeometryValues looks up rows in
        // the tables and indices set here.
        try {

            // check for existence of source/fold weighting
            if(applyStatics == false){
                return;
            }

            // the header field is put into the SQL text, so only plain column names are accepted
            if(staticsColumn != null && !staticsColumn.matches("[A-Za-z_][A-Za-z0-9_]*")){
                return;
            }


            Database geometryDB = RefractionProject.getInstance().getDatabase(databaseName);
            String query = "";


            // With staticsColumn StaticMs this reads SELECT ShotID, StaticMs FROM Shot.
            query = String.format("SELECT ShotID, %s FROM Shot", staticsColumn);
            shotTable = geometryDB.queryTable("Shot", query, ColumnNames.DEFAULT);
            shotIndex = shotTable.getIdFilter();
            // Position of the statics column in the returned table, used by applyGeometryValues in
            // getFloat.
            shotFieldIndex = shotTable.getColumnIndex(staticsColumn);


            query = String.format("SELECT ReceiverID, %s FROM Receiver", staticsColumn);
            receiverTable = geometryDB.queryTable("Receiver", query, ColumnNames.DEFAULT);
            receiverIndex = receiverTable.getIdFilter();
            receiverFieldIndex = receiverTable.getColumnIndex(staticsColumn);

        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
    // ---------------------------------------------------------------------------


    // ---------------------------------------------------------------------------
    // add the shot and receiver field values to each trace
    protected void applyGeometryValues(DataSet pool) {
        // For each trace, the ShotID and ReceiverID headers pick rows through the IdFilters, and
        // the two statics values are summed into the sample shift: shot 3.5 and receiver -1.0 give
        // 2.5. An exception ends the loop, so later traces in the pool get no new shift.
        try {
            if(applyStatics == false){
                return;
            }

            float headerValue;
            int ID;
            int rowIndex;
            int shotIDIndex = pool.getHeaderDefinition().findColumn("Trace", "ShotID");
            int receiverIDIndex = pool.getHeaderDefinition().findColumn("Trace", "ReceiverID");

            for (int i = 0; i < pool.getTraceCount(); i++) {
                // Reset per trace so one trace's statics never carry into the next.
                headerValue = 0f;

                Trace trace = pool.getTrace(i);

                ID = trace.getHeaders().getInt(shotIDIndex);
                rowIndex = shotIndex.getRow(ID);
                headerValue = headerValue + shotTable.getFloat(rowIndex, shotFieldIndex);

                ID = trace.getHeaders().getInt(receiverIDIndex);
                rowIndex = receiverIndex.getRow(ID);
                headerValue = headerValue + receiverTable.getFloat(rowIndex, receiverFieldIndex);

                trace.getSamples().setShift(headerValue);
            }

        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
    // ---------------------------------------------------------------------------



    // ---------------------------------------------------------------------------
    public float averageAbs(float[] x)
    {
        // Mean of absolute values: {1, -3, 2} gives 2. An empty array gives 0/0 in float, which is
        // NaN rather than an exception, and accumulateTrace skips NaN amplitudes.
        try {
            float avg = 0.0f;
            for(int i = 0; i < x.length; i++){
                avg = avg + Math.abs(x[i]);
            }
            avg = avg/x.length;

            return(avg);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return 0f;
    }
    // ---------------------------------------------------------------------------



    // ---------------------------------------------------------------------------
    // uses traces in pool, not the whole volume.
    //  each trace in the offset range is stacked at the constant velocity and added
    //  to the cells within radius of its CDP.
    protected void accumulateTrace(DataSet pool) {
        // Called once per block from run2; stackData and weightData must already be allocated and
        // the stacker configured.
        try {

            // An empty block adds nothing.
            if(pool.getEnsembleCount() < 1){
                return;
            }


            // Statics are set on the processed gather, after processingSequence, so they shift the
            // traces that get stacked.
            DataSet gather = processingSequence.apply(pool);
            applyGeometryValues(gather);


            int cdpXIndex = gather.getHeaderDefinition().findColumn("Trace", "CdpX");
            int cdpYIndex = gather.getHeaderDefinition().findColumn("Trace", "CdpY");

            int offsetIndex = gather.getHeaderDefinition().findColumn("Trace", "Offset");

            gather.getHeaderDefinition().findColumn("Trace", "Azimuth");


            double x;
            double y;

            double offset;
            boolean inOffsetRange;


            int i_ctr_center;
            int j_ctr_center;
            int i_ctr_min;
            int i_ctr_max;
            int j_ctr_min;
            int j_ctr_max;


            // Reused buffer, reallocated only when a trace's sample count differs from the
            // previous one.
            float[] values = new float[10];
            for (int i = 0; i < gather.getTraceCount(); i++) {

                Trace trace = gather.getTrace(i);


                // offsets
                offset = trace.getHeaders().getDouble(offsetIndex);
                // Both ends inclusive: with the defaults, offsets 1200 and 7000 pass while 7000.5
                // is skipped.
                inOffsetRange = (offset >= minOffset) && (offset <= maxOffset);
                if(inOffsetRange == false){
                    continue;
                }


                // skip traces failing either flag
                if(trace.isLive() == false)
                {
                    continue;
                }
                if(trace.isEnabled() == false)
                {
                    continue;
                }


                if(values.length != trace.getSamples().getLength()){
                    values = new float[trace.getSamples().getLength()];
                }


                // copy samples into the reused array
                trace.getSamples().copyTo(values);



                float timeMin = trace.getSamples().getStartTime();
                float timeMax = trace.getSamples().getEndTime();


                // process trace
                stacker.computeAmplitudes((float)velocity, values, timeMin, trace.getSamples().getSampleInterval(), (float)offset, (float)mute);


                // ---------------------------------------------------------------------------
                // Accumulate stacked amplitudes into cells adjacent to CdpX, CdpY
                //  and increment weight data
                float[] stackedTrace = stacker.getValues();


                // calculate amp to apply to weighting fold data
                float amp = averageAbs(stackedTrace);


                // don't process traces with NaN amps
                if(Float.isNaN(amp) == true){
                    continue;
                }



                // locate the trace's CDP in the grid
                x = trace.getHeaders().getDouble(cdpXIndex);
                y = trace.getHeaders().getDouble(cdpYIndex);
                // locate leaves its result in inlineIndex and crosslineIndex, so those must be
                // read right after this call.
                countGrid.locate(x, y);
                i_ctr_center = countGrid.inlineIndex;
                j_ctr_center = countGrid.crosslineIndex;
                // A trace at cell (10, 20) with radius 1 feeds inlines 9 to 11 and crosslines 19
                // to 21.
                i_ctr_min = i_ctr_center - radius;
                i_ctr_max = i_ctr_center + radius;
                j_ctr_min = j_ctr_center - radius;
                j_ctr_max = j_ctr_center + radius;



                // look up cell and accumulate weight, stackData
                for(int cellI = i_ctr_min; cellI <= i_ctr_max; cellI++){
                    for(int cellJ = j_ctr_min; cellJ <= j_ctr_max; cellJ++){
                        // Cells outside the grid are dropped, so traces near the edge feed fewer
                        // cells.
                        if(cellI < inlineMin) continue;
                        if(cellI > inlineMax) continue;
                        if(cellJ < crosslineMin) continue;
                        if(cellJ > crosslineMax) continue;
                        // The weight grows by the trace amplitude, not by 1, so it is an
                        // amplitude-weighted fold.
                        weightData[cellI - inlineMin][cellJ - crosslineMin] = weightData[cellI - inlineMin][cellJ - crosslineMin] + amp;


                        // trace data
                        float[] sum = stackData[cellI - inlineMin][cellJ - crosslineMin];
                        // sum has samplesPerTrace entries, so stackedTrace must be at least that
                        // long.
                        for(int s = 0; s < sum.length; s++){
                            sum[s] = sum[s] + stackedTrace[s];
                        }
                    }
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
    // ---------------------------------------------------------------------------




    // ---------------------------------------------------------------------------
    public void resolveOutputDir(){
        // Builds VolumeStacks/<volumeName> below the project path through
        // FileUtils.getSubdirectory; writeStackFiles and run2 put every output file there.
        try {
            String path = FileUtils.getSubdirectory(RefractionProject.getInstance().getProjectPath(), "VolumeStacks");
            outputDir = FileUtils.getSubdirectory(path, volumeName);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
    // ---------------------------------------------------------------------------


    // ---------------------------------------------------------------------------
    // normalize each stacked trace to 16-bit samples in stack.data,
    // with weight and scale of each trace in stack.hdr
    protected void writeStackFiles(){
        // Cleared first, so a failure from an earlier run does not stop this one.
        stackFilesFailed = false;
        try {
            // Two bytes per sample: 100 inlines, 200 crosslines and 250 samples give 10,000,000
            // bytes, computed in int.
            int size = 2 * crosslineCount * inlineCount * samplesPerTrace;
            // Four bytes per header float; the same grid with headerCount 5 gives 400,000 bytes.
            int incontextTraceHeaderSize = crosslineCount*4*inlineCount*headerCount;
            ByteBuffer holder = BufferFactory.allocate(0, size);
            ByteBuffer header = BufferFactory.allocate(1, incontextTraceHeaderSize);
            holder.rewind();
            header.rewind();

            short outVal;
            float absVal;
            float maxVal;

            float scale = 0.0f;
            // Cells are written inline by inline, with crosslines within each, so cell (i, j)
            // starts at byte 2 * samplesPerTrace * (i * crosslineCount + j) of stack.data.
            for (int i = 0; i < inlineCount; i++) {
                for (int j = 0; j < crosslineCount; j++) {
                    float[] sum = stackData[i][j];


                    // get ampMax for normalization
                    maxVal = 1.e-30f;
                    for (int s = 0; s < samplesPerTrace; s++) {
                        absVal = Math.abs(sum[s]);
                        maxVal = Math.max(maxVal, absVal);
                    }
                    // The cell's peak maps to 30000, inside the short range of plus or minus
                    // 32767; a peak of 1.5 gives scale 20000.
                    scale = 30000.0f/maxVal;


                    // write normalized amps to holder
                    for (int s = 0; s < samplesPerTrace; s++) {
                        // truncate
                        outVal = (short) (scale*sum[s]);
                        // Relative puts advance the buffer position, so each cell's samples follow
                        // the previous cell's samples.
                        holder.putShort(outVal);
                    }


                    // keep the scale of each cell
                    scaleData[i][j] = scale;

                    // write weight and scale
                    header.putFloat(weightData[i][j]);
                    header.putFloat(scaleData[i][j]);
                    // Fills the remaining headerCount slots with -9999.
                    for(int k = 2; k < headerCount; k++){
                        header.putFloat(-9999);
                    }
                }
            }

            // Both paths depend on resolveOutputDir having set outputDir.
            String dataPath = outputDir + "/stack.data";
            String hdrPath = outputDir + "/stack.hdr";

            // stack.data file will only contain data
            RandomAccessFile datafile = new RandomAccessFile(dataPath, "rw");
            byte[] bytes = holder.array();
            // Writes the first size bytes of the buffer's backing array, in the order the samples
            // were put.
            datafile.write(bytes, 0, size);
            datafile.close();

            // stack.hdr file will contain weight, scale header info
            datafile = new RandomAccessFile(hdrPath, "rw");
            bytes = header.array();
            datafile.write(bytes, 0, incontextTraceHeaderSize);
            datafile.close();



        } catch (Exception e) {
            ErrorLogger.log(e);
            // Lets run2 return false before saving grids and params.
            stackFilesFailed = true;
        }
    }
    // ---------------------------------------------------------------------------




    // ---------------------------------------------------------------------------
    @Override
    public boolean run2(ProgressListener listener) {
        // Helpers log their own exceptions instead of throwing, so run2 returns false for exceptions
        // raised directly in this body, or when the stack files could not be written.
        try {


            // get grid objects from the project
            RefractionProject project = RefractionProject.getInstance();
            // New grids per run; countGrid also supplies the array sizes below.
            countGrid = project.newGrid3D();
            weightGrid = project.newGrid3D();


            // Rounded to the nearest sample count: 0 to 1000 at 4 gives (int)(0.5 + 250) = 250.
            samplesPerTrace = (int) (0.5 + (maxTime - minTime) / digi);


            // configure stacker and initialize arrays
            stacker.configure(samplesPerTrace, minTime, digi);



            // allocate stackData
            inlineMin = countGrid.getMinInline();
            inlineMax = countGrid.getMaxInline();
            inlineCount = inlineMax - inlineMin + 1;
            crosslineMin = countGrid.getMinCrossline();
            crosslineMax = countGrid.getMaxCrossline();
            crosslineCount = crosslineMax - crosslineMin + 1;
            // Sized from the grid limits; inlines 1 to 100 give inlineCount 100.
            stackData = new float[inlineCount][crosslineCount][samplesPerTrace];
            weightData = new float[inlineCount][crosslineCount];
            scaleData = new float[inlineCount][crosslineCount];


            // zero the weight and stack arrays
            for(int i = inlineMin; i <= inlineMax; i++) {
                for(int j = crosslineMin; j <= crosslineMax; j++) {
                    weightData[i-inlineMin][j-crosslineMin] = 0;
                    float[] sum = stackData[i - inlineMin][j - crosslineMin];
                    for (int s = 0; s < samplesPerTrace; s++) {
                        sum[s] = 0;
                    }
                }
            }


            // load geometry table/indices and resolve field index
            loadGeometry();

            int count = 0;

            // get the trace session for the total trace count
            DataSet pool = new DataSet();
            PickDataSession s = project.getPickStore().getSession();
            s.getTotalTraces();

            // loop to process each trace from database
            //  for each trace, accumulate
            boolean isByInline = true;
            // Block size; traceIndex steps by this amount.
            int traceLimit = 1000;
            // Traces are read in blocks of traceLimit. Setting aborted stops the loop after the
            // current block.
            for (long traceIndex = 0; !aborted && traceIndex < s.getTotalTraces(); traceIndex = traceIndex + traceLimit) {

                // update progress listener
                listener.setProgress(100.0 * (double) traceIndex / s.getTotalTraces());
                pool.clear(false);
                // Requests garbage collection between blocks, after the pool is cleared.
                Runtime.getRuntime().gc();
                Runtime.getRuntime().gc();

                // get an in-context collection of traces
                project.readTraces(pool, traceIndex, traceLimit, isByInline);


                // accumulate traces in-context
                accumulateTrace(pool);
            }


            // write if not cancelled
            if(aborted){
                return false;
            }



            // write stack files
            resolveOutputDir();
            writeStackFiles();
            if(stackFilesFailed){
                return false;
            }


            // write count, weight grid
            String path = null;

            path = outputDir + "/count.grid3d";
            countGrid.save(path);

            path = outputDir + "/weight.grid3d";
            weightGrid.save(path);


            // save parameters file
            paramsPath = outputDir + "/params.xml";
            params.setDouble("Velocity", velocity);
            params.setDouble("MaxOffset", maxOffset);
            params.setDouble("MinOffset", minOffset);
            params.setDouble("Mute", mute);
            params.setDouble("MinTime", minTime);
            params.setDouble("MaxTime", maxTime);
            params.setDouble("Digi", digi);
            params.setInt("Radius", radius);
            params.setInt("SamplesPerTrace", samplesPerTrace);
            params.setInt("InlineCount", inlineCount);
            params.setInt("CrosslineCount", crosslineCount);
            params.setInt("HeaderCount", headerCount);
            params.save(paramsPath);




            // Reached only when the loop ran without abort and the stack files were written.
            return true;
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return false;
    }
    // ---------------------------------------------------------------------------

}
