/*
 * Builds a stack volume with a named velocity model, one inline at a time. run2 walks each inline
 * and crossline of the project grid and loads that cell's traces. accumulateTrace runs them
 * through processingSequence and optional shot plus receiver statics, stacks the whole gather with
 * GatherProcessor using the velocity function interpolated at the cell's coordinates, and adds the
 * result to a rolling window of 2*radius+1 inline rows of StackCell. After each inline, shiftCells
 * writes the oldest row to {inline}.data and {inline}.hdr, copies its counts and weights into the
 * grids, and moves the window on. The loop runs radius inlines past inlineMax so every row gets
 * written, then run2 saves the grids and params.xml.
 */
package com.BrasaLin.Action.Stack;

import com.PecosCore.Data.BufferFactory;
import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.ParamFile;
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
import com.BrasaLin.grid3.GatherProcessor;
import com.BrasaLin.grid3.VelocityField;
import com.BrasaLin.survey.RefractionProject;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

public class Action_CreateStack extends ActionBase {

    /**
     * Loop position set by run2 and read by accumulateTrace and writeInlineFiles to place stacks
     * in the window.
     */
    public int currentInline;
    public int currentCrossline;

    /**
     * Looked up by velocityModelName in run2 and configured with the output time axis before any
     * interpolate call.
     */
    public VelocityField velocityModel;
    /**
     * Stacks the whole gather of one cell with that cell's interpolated velocities.
     */
    public GatherProcessor stacker = new GatherProcessor();

    /**
     * Supplies grid limits and cell coordinates; writeInlineFiles fills one row of countGrid and
     * weightGrid for each inline it writes.
     */
    public Grid3D countGrid;
    public Grid3D weightGrid;

    /**
     * Half-width of the window in both inlines and crosslines; allocateCells clamps it to 0
     * through 5.
     */
    public int radius;

    public float digi;
    public float minTime;
    public float maxTime;
    public int samplesPerTrace;

    public double mute;
    public double minOffset;
    public double maxOffset;

    public int inlineMin;
    public int inlineMax;
    public int inlineCount;
    public int crosslineMin;
    public int crosslineMax;
    public int crosslineCount;

    /**
     * Floats per cell in each .hdr file: hit count, weight sum, then -9999 fill; the default 25
     * gives 100 bytes per cell.
     */
    public int headerCount;

    public String outputDir;
    /**
     * InlineStacks folder below outputDir that holds the per-inline files.
     */
    public String inlineDir;
    public String paramsPath;
    /**
     * Set by writeInlineFiles on any failure; run2 checks it only after the loop ends, so the loop
     * still runs to the end.
     */
    private boolean inlineWriteFailed = false;


    public DataTable shotTable = null;
    public IdFilter shotIndex = null;
    public int shotFieldIndex = 0;
    public DataTable receiverTable = null;
    public IdFilter receiverIndex = null;
    public int receiverFieldIndex = 0;
    public boolean applyStatics;
    public String volumeName;
    public String geometryName;
    public String staticsColumn;
    public ParamFile params = new ParamFile();
    public EnsembleSource processingSequence;
    public String velocityModelName;

    // summed samples, trace count and weight of one crossline cell
    public class StackCell {
        /**
         * Summed stacked samples, samplesPerTrace long.
         */
        public float[] sums;
        /**
         * Number of stacks added, written as the first header float.
         */
        public int hitCount;
        /**
         * Sum of the averageAbs amplitudes of those stacks, written as the second header float.
         */
        public float weightSum;



        public StackCell(int length) {
            sums = new float[length];
            reset();
        }


        /**
         * values must be at least sums.length long; each call adds one hit and its weight.
         */
        public void accumulate(float[] values, float weight) {
            for (int k = 0; k < sums.length; k++) {
                sums[k] = sums[k] + values[k];
            }
            hitCount++;
            weightSum = weightSum + weight;
        }


        /**
         * Copies element by element, so each row keeps its own array.
         */
        public void copyFrom(StackCell cell) {
            for (int k = 0; k < sums.length; k++) {
                sums[k] = cell.sums[k];
            }

            hitCount = cell.hitCount;
            weightSum = cell.weightSum;
        }



        /**
         * Zeroes sums, hit count and weight; the constructor calls it too.
         */
        public void reset() {
            for (int k = 0; k < sums.length; k++) {
                sums[k] = 0f;
            }

            hitCount = 0;
            weightSum = 0;
        }
    }

    /**
     * Rolling window indexed [inline offset + radius][crossline - crosslineMin]; row radius is the
     * current inline and row 0 the oldest.
     */
    public StackCell[][] cells;


    // ---------------------------------------------------------------------------
    public Action_CreateStack() {
        // Defaults for the stack settings; finished, errorText, needsTraceTable and bufferSize
        // come from ActionBase.
        try {

            radius = 1;
            digi = 4f;
            minTime = 0f;
            maxTime = 1000f;
            samplesPerTrace = 0;
            mute = 33;
            minOffset = 1200;
            maxOffset = 7000;
            headerCount = 25;

            shotTable = null;
            shotIndex = null;
            shotFieldIndex = 0;
            receiverTable = null;
            receiverIndex = null;
            receiverFieldIndex = 0;

            finished = true;
            errorText = "Create stack";
            needsTraceTable = false;
            bufferSize = 1024;
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
    // ---------------------------------------------------------------------------



    // ---------------------------------------------------------------------------
    public void allocateCells() {
        try {
            // Clamped to 0 through 5: radius 8 becomes 5 and -1 becomes 0, and the loop and
            // params.xml use the clamped value.
            radius = Math.max(radius, 0);
            radius = Math.min(radius, 5);

            // Needs samplesPerTrace and the crossline limits set first; radius 2 with 300
            // crosslines gives 5 rows of 300 cells.
            cells = new StackCell[2 * radius + 1][crosslineCount];

            for (int j = -radius; j <= radius; j++) {
                for (int k = crosslineMin; k <= crosslineMax; k++) {
                    cells[j + radius][k - crosslineMin] = new StackCell(samplesPerTrace);
                }
            }

        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
    // ---------------------------------------------------------------------------


    // ---------------------------------------------------------------------------
    // load shot and receiver tables, initialize index and field indices
    protected void loadGeometry() {
        // Must run before the loop, because applyGeometryValues reads the tables and indices set
        // here.
        try {

            // statics are applied only when asked for
            if(applyStatics == false){
                return;
            }

            // the statics column is put into the SQL text, so only plain column names are accepted
            if(staticsColumn != null && !staticsColumn.matches("[A-Za-z_][A-Za-z0-9_]*")){
                return;
            }


            // Geometry comes from geometryName, while run2 picks the velocity model by
            // velocityModelName.
            Database geometryDB = RefractionProject.getInstance().getDatabase(geometryName);
            String query = "";


            // With staticsColumn StaticMs this reads SELECT ShotID, StaticMs FROM Shot.
            query = String.format("SELECT ShotID, %s FROM Shot", staticsColumn);
            shotTable = geometryDB.queryTable("Shot", query, ColumnNames.DEFAULT);
            shotIndex = shotTable.getIdFilter();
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
        // Sums the shot and receiver statics found through the ShotID and ReceiverID headers and
        // sets that sum as each trace's sample shift; shot 3.5 and receiver -1.0 give 2.5.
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
        // Mean absolute value: {1, -3, 2} gives 2; an empty array gives NaN, which accumulateTrace
        // skips.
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
    protected void accumulateTrace(DataSet pool) {
        // Stacks the pool of the current cell once and adds that one stack to every window cell
        // within radius.
        try {
            if(pool.getEnsembleCount() < 1){
                return;
            }


            // Statics go onto the processed gather, so they shift the traces that get stacked.
            DataSet gather = processingSequence.apply(pool);
            applyGeometryValues(gather);


            // Coordinates of the current cell, used to interpolate the velocity function.
            double x = countGrid.getX(currentInline, currentCrossline);
            double y = countGrid.getY(currentInline, currentCrossline);


            // One velocity function per cell, sampled on the time axis set by configure.
            float[] velocities = velocityModel.interpolate(x, y);



            // process trace
            float[] stackedTrace = stacker.stackTraces(gather, velocities, minTime, digi, mute, minOffset, maxOffset);
            // A one-sample result is dropped as well as an empty one.
            if(stackedTrace.length < 2){
                // skip empty stacks
                return;
            }



            // ---------------------------------------------------------------------------
            // Accumulate stacked amplitudes into the adjacent cells
            //  and increment count and weight


            // calculate amp to apply to weighting fold data
            float amp = averageAbs(stackedTrace);


            // don't process traces with NaN amps
            if(Float.isNaN(amp) == true){
                return;
            }

            // don't process traces with amp < 1.e-10
            if(amp < 1.e-10f)
            {
                // Near-zero stacks add neither a hit nor weight, so cells that only see such
                // stacks keep a zero count.
                return;
            }


            // Rows are filled for every inline offset, even for inlines off the grid;
            // writeInlineFiles skips those rows when they reach row 0.
            for(int i = -radius; i <= radius; i++){
                for(int j = -radius; j <= radius; j++) {
                    // Crossline 1 with crosslineMin 1 and radius 1 gives indexes -1, 0 and 1; -1
                    // is skipped.
                    int crosslineIndex = currentCrossline + j - crosslineMin;
                    if(crosslineIndex < 0){
                        continue;
                    }
                    if(crosslineIndex >= crosslineCount){
                        continue;
                    }

                    // process cell
                    cells[i + radius][crosslineIndex].accumulate(stackedTrace, amp);
                }
            }

        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
    // ---------------------------------------------------------------------------




    // ---------------------------------------------------------------------------
    public void writeInlineFiles(int offset){

        // offset picks the window row: offset -radius is row 0, the inline radius behind
        // currentInline.
        try {
            int inlineValue = currentInline + offset;
            // Rows for inlines off the grid are not written; at the first shift with radius 2,
            // inline inlineMin - 2 is skipped.
            if(inlineValue < inlineMin){
                return;
            }
            if(inlineValue > inlineMax){
                return;
            }

            // header holds count and weight of each cell
            int inlineOffset = inlineValue - inlineMin;
            StackCell[] line = cells[offset + radius];
            // Inline 1050, for example, goes to InlineStacks/1050.data and 1050.hdr.
            String dataPath = inlineDir + "/" + Integer.toString(inlineValue) + ".data";
            String hdrPath = inlineDir + "/" + Integer.toString(inlineValue) + ".hdr";



            int index;
            // Four bytes per float sample: 300 crosslines and 250 samples give 300,000 bytes.
            int size = crosslineCount*4*samplesPerTrace;
            int incontextTraceHeaderSize = crosslineCount*4*headerCount;
            ByteBuffer holder = BufferFactory.allocate(0, size);
            ByteBuffer header = BufferFactory.allocate(1, incontextTraceHeaderSize);
            for(int i = 0; i < line.length; i++) {
                // Absolute puts place cell i at byte 4 * samplesPerTrace * i, so the buffer
                // position is never moved.
                index = i*4*samplesPerTrace;
                for (int k = 0; k < samplesPerTrace; k++) {
                    holder.putFloat(index + 4*k, line[i].sums[k]);
                }


                index = i*4*headerCount;
                // Fills every slot first, then the first two are overwritten with hit count and
                // weight.
                for(int j = 0; j < headerCount; j++){
                    header.putFloat(index + 4*j, -9999);
                }

                header.putFloat(index + 0, line[i].hitCount);
                header.putFloat(index + 4, line[i].weightSum);


                // Records the same count and weight in the grids at this inline's row.
                countGrid.getValues()[inlineOffset][i] = line[i].hitCount;
                weightGrid.getValues()[inlineOffset][i] = line[i].weightSum;
            }

            // write {inline}.data
            RandomAccessFile datafile = new RandomAccessFile(dataPath, "rw");
            // Writes the backing array as filled by the absolute puts.
            datafile.write(holder.array(), 0, size);
            datafile.close();


            // write {inline}.hdr
            datafile = new RandomAccessFile(hdrPath, "rw");
            datafile.write(header.array(), 0, incontextTraceHeaderSize);
            datafile.close();

        } catch (Exception e) {
            // Marks the run as failed while the loop goes on.
            inlineWriteFailed = true;
            ErrorLogger.log(e);
        }
    }
    // ---------------------------------------------------------------------------




    // ---------------------------------------------------------------------------
    public void shiftCells() {
        try {
            // Writes row 0 before it is overwritten.
            writeInlineFiles(-radius);

            // Ascending order moves each row down one before its source row is itself overwritten.
            for (int i = -radius; i < radius; i++) {
                for (int k = 0; k < crosslineCount; k++) {
                    cells[i + radius][k].copyFrom(cells[(i + radius) + 1][k]);
                }
            }

            for (int k = 0; k < crosslineCount; k++) {
                // The freed last row starts empty for the inline radius ahead of the next
                // currentInline.
                cells[radius + radius][k].reset();
            }

        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
    // ---------------------------------------------------------------------------



    // ---------------------------------------------------------------------------
    public void resolveOutputDirs(){
        // Resolves VolumeStacks/<volumeName>/InlineStacks; writeInlineFiles writes into the inner
        // folder and run2 writes grids and params one level up.
        try {
            String path = FileUtils.getSubdirectory(RefractionProject.getInstance().getProjectPath(), "VolumeStacks");
            outputDir = FileUtils.getSubdirectory(path, volumeName);
            inlineDir = FileUtils.getSubdirectory(outputDir, "InlineStacks");
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
    // ---------------------------------------------------------------------------


    // ---------------------------------------------------------------------------
    @Override
    public boolean run2(ProgressListener listener) {
        // Helpers log their own exceptions instead of throwing, so run2 returns false for exceptions
        // raised directly in this body, or when an inline file could not be written.
        try {

            // get grid objects from the project
            inlineWriteFailed = false;
            RefractionProject project = RefractionProject.getInstance();
            countGrid = project.newGrid3D();
            weightGrid = project.newGrid3D();




            // Rounded to the nearest sample count: 0 to 1000 at 4 gives (int)(0.5 + 250) = 250.
            samplesPerTrace = (int) (0.5 + (maxTime - minTime) / digi);


            // configure velocity model
            velocityModel = RefractionProject.getInstance().getVelocityVersions().getModel(velocityModelName);
            // Uses the stack's time axis, so velocity samples line up with output samples.
            velocityModel.configure(minTime, digi, samplesPerTrace);


            // grid limits
            inlineMin = countGrid.getMinInline();
            inlineMax = countGrid.getMaxInline();
            inlineCount = inlineMax - inlineMin + 1;
            crosslineMin = countGrid.getMinCrossline();
            crosslineMax = countGrid.getMaxCrossline();
            crosslineCount = crosslineMax - crosslineMin + 1;


            allocateCells();


            // load geometry table/indices and resolve field index
            loadGeometry();


            // resolve output folders
            resolveOutputDirs();


            // --------------------------------------------
            // loop over inlines and crosslines and accumulate traces

            DataSet pool = new DataSet();
            boolean isByInline = true;
            currentInline = inlineMin;
            // Runs radius inlines past inlineMax so the last rows reach row 0 and get written;
            // with radius 0 it stops at inlineMax.
            while (currentInline <= inlineMax + radius && !aborted) {
                // update progress listener
                listener.setProgress(100.0 * (double) (currentInline - inlineMin) / inlineCount);


                // loop per crossline
                currentCrossline = crosslineMin;
                while (currentCrossline <= crosslineMax && aborted == false) {

                    if(currentCrossline == 120){
                        int debug = 1;
                    }

                    // get an in-context collection of traces
                    pool.clear(false);
                    // Loads the traces of this inline and crossline into pool; they are stacked as
                    // one gather.
                    project.loadInlineCrossline(pool, currentInline, currentCrossline, 0, isByInline);


                    // accumulate traces in-context
                    accumulateTrace(pool);

                    // increment crossline
                    currentCrossline++;
                }

                // write the oldest inline and shift the cells
                shiftCells();

                // increment inline
                currentInline++;
            }



            // Any failed inline write stops the run before grids and params are saved.
            if (inlineWriteFailed) {
                return false;
            }

            String path = null;

            // write count, weight grid
            path = outputDir + "/count.grid3d";
            countGrid.save(path);

            path = outputDir + "/weight.grid3d";
            weightGrid.save(path);


            // save parameters file
            paramsPath = outputDir + "/params.xml";
            params.setDouble("MaxOffset", maxOffset);
            params.setDouble("MinOffset", minOffset);
            params.setDouble("Mute", mute);
            params.setDouble("MinTime", minTime);
            params.setDouble("MaxTime", maxTime);
            params.setDouble("Digi", digi);
            params.setInt("Radius", radius);
            params.setInt("SamplesPerTrace", samplesPerTrace);
            params.setInt("CrosslineCount", crosslineCount);
            params.setInt("HeaderCount", headerCount);
            params.save(paramsPath);




            // Reached when no inline write failed and grids and params were saved.
            return true;
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return false;
    }
    // ---------------------------------------------------------------------------

}
