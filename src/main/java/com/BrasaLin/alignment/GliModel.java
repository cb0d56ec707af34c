package com.BrasaLin.alignment;

import com.PecosCore.Data.DataRow;
import com.PecosCore.Data.DataType;
import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.MemoryDataTable;
import com.PecosCore.Data.store.PickDataStore.HeaderDefinitions;
import com.PecosCore.Data.picks.session.PickDataSession;
import com.PecosCore.Data.tables.traces.TraceTable;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.index.IdFilter;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.Extent;
import com.PecosCore.util.FileUtils;
import com.PecosCore.util.NumberFormatter;
import com.BrasaLin.grid2.Grid3D;
import com.BrasaLin.survey.RefractionProject;

import java.util.ArrayList;
import java.util.logging.Logger;

/**
 * Layered refraction model holding one elevation grid and one velocity grid per layer, with index
 * 0 the top surface layer and index layerCount the deepest. State for the trace in hand (shotX,
 * shotGridRow, shotId and others) lives in fields that the per-trace methods overwrite, so those
 * methods must not run concurrently.
 */
public class GliModel
{
    private boolean initialized = false;                          //  Flag for whether model is initialized
    private int layerCount;                                       //  The number of model layers, above infinite base layer
    private int gridRows;                                         //  The number of grid rows
    private int gridCols;                                         //  The number of grid columns
    private int elevationSmoothing = 1;                           //  Filter count for smoothing elevation grid
    private int velocitySmoothing = 16;                           //  Filter count for smoothing velocity grid
    private double totalAbsTraceError;                            //  Sum of trace traveltime error
    private double layerErrorSum;                                 //  Sum of the time error for a particular layer
    private long traceErrorCount;                                 //  Count of traces used to compute total trace error
    private long layerTraceCount;                                 //  Count of traces used to compute error for a particular layer
    
    private String modelName;                                     //  Name of the model
    private String scratchLabel;
    private RefractionProject project = RefractionProject.getInstance();  //  Reference to current project
    private DataTable shotTable = RefractionProject.getInstance().getShotTable();
    private DataTable receiverTable = RefractionProject.getInstance().getReceiverTable();
    private IdFilter shotIndex = RefractionProject.getInstance().getShotFilter();
    private IdFilter receiverIndex = RefractionProject.getInstance().getReceiverFilter();
    private TraceTable traceTable;                                //  Trace table to store temporary update of change factors
    private HeaderDefinitions traceQuery;                         //  Query definition for selecting traces
    private String workDir;                                       //  Job directory for GLI (Project/GLI)
    private String traceDir;                                      //  Trace table directory (Project/GLI/Temp/Trace)

    private DataSet shotRecords = new DataSet(); 

    private ArrayList<Grid3D> elevationLayers;                    //  Elevation grids, level 0 is the top layer
    private ArrayList<Grid3D> velocityLayers;                     //  Velocity grids, level 0 is the top layer
    
    private Grid3D elevationStep;                                 //  Negative update of layer elevation
    private Grid3D elevationCorrection;                           //  Accumulated relative time error per grid cell
    private Grid3D stepNumerator;
    private Grid3D stepDenominator;
    private int [][] hitCount;                                    //  Trace count per grid cell
    
    /**
     * Partial arrays are [table row count][layerCount + 1], indexed by ID minus 1000 and by layer;
     * column 0 always stays zero.
     */
    private float [][] shotPartialA;                              //  Partial time component of shot position
    private float [][] receiverPartialA;                          //  Partial time component of receiver position
    private float [][] shotPartialB;                              //  Partial time component of shot position
    private float [][] receiverPartialB;                          //  Partial time component of receiver position
    private int shotRowIndex;
    private int shotIdColumn;
    private int shotEastingColumn;
    private int shotNorthingColumn;
    private int receiverRowColumn;
    private int receiverIdColumn;
    private int receiverEastingColumn;
    private int receiverNorthingColumn;
    private int shotKilledColumn;
    private int receiverKilledColumn;
    private int shotElevationColumn;
    private int receiverElevationColumn;
    private int traceIndexColumn;
    private int killedColumn;
    private int cdpXColumn;
    private int cdpYColumn;
    private int shotRowColumn;
    private int receiverRowTraceColumn;
    private int fbpUserColumn;
    private int offsetColumn;
    private int azimuthColumn;
    private int shotChangeFactorColumn;
    private int receiverChangeFactorColumn;
    private int residualColumn;
    private int productColumn;
    private int errorColumn;
    
    private int shotId;
    private double shotX;
    private double shotY;
    private int shotGridRow;
    private int shotGridCol;
    private int receiverId;
    private double receiverX;
    private double receiverY;
    private int receiverGridRow;
    private int receiverGridCol;
    private double offsetDistance;
    
    private float observedTime;                  //  Observed first break time
    private double gradientNormSq;               //  Squared norm of the gradient
    private double directionNormSq;              //  Squared norm of the predicted trace change
    private double stepSize;                     //  Step size
    private double conjugateBeta;
    private double [][] searchDirection;
    private double [][] gradient; 
    private double [][] newGradient;
    /**
     * Filled per table by prepareColumns and shared by the shot and receiver joins; 50 is only the
     * starting size.
     */
    private int [] columnIndices = new int [50];                //  Indices of selected data columns
    private DataType [] columnTypes = new DataType[50];         //  Types of selected data columns
    private boolean [] columnIsFloat = new boolean [50];        //  Flag for floating point columns
    
    private double errorSum;
    private long   errorCount;    
    private int [] elevationTraceCounts;
    private int [] velocityTraceCounts;
    int pendingCount;

    /**
     *  Class constructor
     */
    public GliModel()
    {
        // workDir becomes the project path plus GLI, and buildTraceTable creates Temp/Trace under
        // it. A failure is only logged, leaving workDir null.
        try
        {
            workDir = FileUtils.combine(RefractionProject.getInstance().getProjectPath(), "GLI");
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
        }
    }

    /**
     *  Build the trace table with the results of GLI from the pick session.
     */
    public void buildTraceTable()
    {
        // Copies every pick-session row into a temporary on-disk trace table under
        // workDir/Temp/Trace. Each trace records a kill count, midpoint, offset, azimuth, pick
        // time, and its shot and receiver table rows. Relies on shotKilledColumn,
        // receiverKilledColumn and the easting and northing column fields already being set, as
        // initializeWaterLayer does.
        try
        {
            //  Dump traces to a table with appropriate columns
            DataTable traces = new MemoryDataTable();
            PickDataSession session = RefractionProject.getInstance().getPickStore().openSession();

            //  Prepare the temporary trace directory
            String tempDir = FileUtils.combine(workDir, "Temp");
            // Any trace table left by an earlier run is wiped before the new one is created.
            FileUtils.resetDirectory(tempDir + "/Trace");
            traceDir = FileUtils.combine(tempDir, "Trace");
                        
            //  Add columns for trace indices and values of shots and receivers
            traceIndexColumn = traces.addColumn("TraceTableIndex", DataType.Int);
            killedColumn = traces.addColumn("Killed", DataType.Int);
            cdpXColumn = traces.addColumn("CdpX", DataType.Int);
            cdpYColumn = traces.addColumn("CdpY", DataType.Int);
            shotRowColumn = traces.addColumn("ShotRow", DataType.Int);
            receiverRowTraceColumn = traces.addColumn("ReceiverRow", DataType.Int);
            fbpUserColumn = traces.addColumn("FBP_User", DataType.Float);
            offsetColumn = traces.addColumn("Offset", DataType.Float);
            azimuthColumn = traces.addColumn("Azimuth", DataType.Float);
            shotChangeFactorColumn = traces.addColumn("GliChangeFactorShot", DataType.Float);
            receiverChangeFactorColumn = traces.addColumn("GliChangeFactorReceiver", DataType.Float);
            productColumn = traces.addColumn("GliProduct", DataType.Float);
            residualColumn = traces.addColumn("GliResidual", DataType.Float);
            errorColumn = traces.addColumn("Error", DataType.Float);
            
            //  Create an empty trace table
            traceTable = new TraceTable(traceDir, "Trace", traces, 4);

            //  Move trace data from the pick session to the GLI temporary table
            int killedIndex = -9999;
            // Killed is optional in the session; when it is absent, only the shot and receiver
            // kill flags count.
            if (session.hasColumn("Killed"))
                killedIndex = session.getColumnIndex("Killed");

            int fbpColumnIndex = -9999;
            if (session.hasColumn("FBP_User"))
                fbpColumnIndex = session.getColumnIndex("FBP_User");

            int shotIdIndex = session.getColumnIndex("ShotID");
            int receiverIdIndex = session.getColumnIndex("ReceiverID");

            //  Dump contents of pick session to new trace table
            for (long i=0; i<session.rowCount(); i++)
            {
                int shotId = session.getInt(i, shotIdIndex);
                int receiverId = session.getInt(i, receiverIdIndex);
                // The trace stores table row numbers, not IDs. Every later pass indexes shotTable
                // and receiverTable with them directly.
                int shotRow = shotIndex.getRow(shotId);
                int receiverRow = receiverIndex.getRow(receiverId);
                boolean shotKilled = shotTable.getBoolean(shotRow, shotKilledColumn);
                boolean recKilled = receiverTable.getBoolean(receiverRow, receiverKilledColumn);
                int session_killed = 0;
                if (killedIndex >= 0)
                    session_killed = session.getInt(i, killedIndex) != 0 ? 1 : 0;
                int killCount = 0;
                if (shotKilled) killCount++;
                if (recKilled) killCount++;
                // killCount counts the kill flags from shot, receiver and session (0 .. 3); later passes
                // treat any value above 0 as killed.
                if (session_killed != 0) killCount++;

                //  Midpoint, offset and azimuth of the trace
                double shotX = shotTable.getDouble(shotRow, shotEastingColumn);
                double shotY = shotTable.getDouble(shotRow, shotNorthingColumn);
                double recX = receiverTable.getDouble(receiverRow, receiverEastingColumn);
                double recY = receiverTable.getDouble(receiverRow, receiverNorthingColumn);
                double midX = 0.5*(shotX + recX);
                double midY = 0.5*(shotY + recY);
                double offsetX = recX - shotX;
                double offsetY = recY - shotY;
                // The 1e-24 keeps the square-root argument positive; a shot and receiver at the
                // same position get an offset of 1e-12.
                double offset  = Math.sqrt(offsetX*offsetX + offsetY*offsetY + 1.0e-24);
                double azimuth = 0.0;
                // atan2(dx, dy) measures azimuth in radians from the northing axis toward easting:
                // dx = 100, dy = 0 gives pi / 2. Offsets up to 1e-5 keep azimuth 0.
                if (offset > 0.00001)
                    azimuth = Math.atan2(offsetX, offsetY);
                float fb_value = session.getFloat(i, fbpColumnIndex);
                // Negative picks become -9999, so every later pass can skip them with a single
                // observedTime < 0 test.
                if (fb_value < 0)
                    fb_value = -9999.0f;

                //  Add a new row to the trace table
                if (true)
                {
                    int row = traces.addRow();
                    traces.setLong(row, traceIndexColumn, i);
                    traces.setInt(row, killedColumn, killCount);
                    // Midpoints are truncated toward zero: 1234.9 becomes 1234 and -5.5 becomes
                    // -5.
                    traces.setInt(row, cdpXColumn, (int)midX);
                    traces.setInt(row, cdpYColumn, (int)midY);
                    traces.setInt(row, shotRowColumn, shotRow);
                    traces.setInt(row, receiverRowTraceColumn, receiverRow);
                    traces.setFloat(row, offsetColumn, (float)offset);
                    traces.setFloat(row, azimuthColumn, (float)azimuth);
                    traces.setFloat(row, fbpUserColumn, fb_value);
                    // The buffer is flushed once it holds more than 50000 rows, so each full batch
                    // holds 50001 rows. The remainder is flushed after the loop.
                    if (traces.getRowCount() > 50000)   //  Add rows in groups of 50000
                    {
                        traceTable.append(traces);
                        traces.clear(false);
                    }                        
                }
            }
            if (traces.getRowCount() > 0)
            {
                traceTable.append(traces);
                traces.clear(false);
            }

            //  Close the existing trace table
            traceTable.close((Logger)null);
            // The table is closed and reopened so later passes work on the stored table; column
            // indices are therefore looked up again from it.
            traceTable = null;

            //  Open the new trace table            
            traceTable = new TraceTable(traceDir, "Trace");  
            traceIndexColumn = traceTable.getColumnIndex("TraceTableIndex");
            cdpXColumn = traceTable.getColumnIndex("CdpX");
            cdpYColumn = traceTable.getColumnIndex("CdpY");
            shotRowColumn = traceTable.getColumnIndex("ShotRow");
            receiverRowTraceColumn = traceTable.getColumnIndex("ReceiverRow");
            offsetColumn = traceTable.getColumnIndex("Offset");
            azimuthColumn = traceTable.getColumnIndex("Azimuth");
            shotChangeFactorColumn = traceTable.getColumnIndex("GliChangeFactorShot");
            receiverChangeFactorColumn = traceTable.getColumnIndex("GliChangeFactorReceiver");
            productColumn = traceTable.getColumnIndex("GliProduct");
            residualColumn = traceTable.getColumnIndex("GliResidual");
            fbpUserColumn = traceTable.getColumnIndex("FBP_User");
            errorColumn = traceTable.getColumnIndex("Error");
            
            //  Header definitions for trace queries are kept in the trace directory
            traceQuery = new HeaderDefinitions(traceDir);
            traceTable.rowCount();
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
        }
    }

    /**
     *  Initialize the model with elevation and velocity grids
     *
     * @param n              The number of layers below the top layer (that is, velocity values is n + 1)
     * @param velocityStack  The velocity stack
     * @param layerThickness Initial layer thickness
     */
    public void initializeModel(int n, float[] velocityStack, float[] layerThickness)
    {
        // Builds layerCount + 1 elevation and velocity grids, sets one constant velocity per
        // layer, and hangs each layer below the one above by its thickness. initializeWaterLayer
        // runs after the grids exist because it writes grid 0 and sets the column fields
        // buildTraceTable needs. Example: n = 2 needs 2 thicknesses and 3 velocities. With a top
        // at 100 and thicknesses {250, 400}, layer 1 sits at -150 and layer 2 at -550.
        try
        {
            //  Save layer count parameter... this does not include the top layer
            layerCount = n;
            // On a length mismatch the method returns with layerCount already set to n and no grid
            // changed.
            if (layerThickness.length != layerCount)
                return;
            if (velocityStack.length != layerCount + 1)
                return;
            
            //  Make the grids of all layers
            elevationLayers = new ArrayList<Grid3D>();
            velocityLayers = new ArrayList<Grid3D>();
            for (int i=0; i<=layerCount; i++)  // Note <= to include top layer
            {
                elevationLayers.add(RefractionProject.getInstance().newGrid3D());
                velocityLayers.add(RefractionProject.getInstance().newGrid3D());
            }

            //  Make elevation step
            elevationStep = RefractionProject.getInstance().newGrid3D();
            elevationCorrection = RefractionProject.getInstance().newGrid3D();

            //  Make partial time arrays
            shotPartialA = new float[shotTable.getRowCount()][layerCount + 1];   //  Added additional layer for base
            shotPartialB = new float[shotTable.getRowCount()][layerCount + 1];
            receiverPartialA = new float[receiverTable.getRowCount()][layerCount + 1];
            receiverPartialB = new float[receiverTable.getRowCount()][layerCount + 1];            

            //  Make grids for averaging elevation step
            gridRows = elevationLayers.get(0).getRowCount();
            gridCols = elevationLayers.get(0).getColumnCount();
            stepNumerator = RefractionProject.getInstance().newGrid3D();
            stepDenominator = RefractionProject.getInstance().newGrid3D();
            hitCount = new int[gridRows][gridCols];
            searchDirection = new double[gridRows][gridCols];
            gradient = new double [gridRows][gridCols];
            newGradient = new double [gridRows][gridCols];
            elevationTraceCounts = new int[layerCount + 1];
            velocityTraceCounts = new int[layerCount + 1];
            
            //  Initialize top layer elevation
            initializeWaterLayer();
            
            //  Initialize velocity of all layers
            for (int layerIndex=0; layerIndex<velocityStack.length; layerIndex++)
            {
                for (int i=0; i<gridRows; i++)
                {
                    for (int j=0; j<gridCols; j++)
                    {
                        velocityLayers.get(layerIndex).getValues()[i][j] = velocityStack[layerIndex];
                    }
                }
            }
            
            //  Initialize intermediate layer elevation
            for (int layerIndex=0; layerIndex<layerThickness.length; layerIndex++)
            {
                for (int i=0; i<gridRows; i++)
                {
                    for (int j=0; j<gridCols; j++)
                    {
                        // Each layer is measured from the one above, so the thicknesses accumulate
                        // downward.
                        elevationLayers.get(layerIndex + 1).getValues()[i][j] = (elevationLayers.get(layerIndex)).getValues()[i][j] - layerThickness[layerIndex];
                    }
                }
            }
            //  Set initialized condition
            initialized = true;
            // save writes nothing unless modelName was set earlier; this method does not set it.
            save();
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
        }        
    }
    
    /**
     *  Initialize the model with elevations and velocities from survey database
     */
    public void initializeFromSurvey(String newName)
    {
        // Builds the top surface from live shots and receivers, then each deeper layer and every
        // velocity from the survey points. initializeWaterLayer must come after the grids are
        // created. Each point's elevations array is read at 1 .. layerCount and its velocities
        // array at 0 .. layerCount, so both need at least layerCount + 1 entries.
        try
        {
            modelName = newName;
            //  Get layer count
            layerCount = RefractionProject.getInstance().getRefractorCount();

            //  Make the grids
            elevationLayers = new ArrayList<Grid3D>();
            velocityLayers = new ArrayList<Grid3D>();
            for (int i=0; i<=layerCount; i++)  // Note <= to include top layer
            {
                elevationLayers.add(RefractionProject.getInstance().newGrid3D());
                velocityLayers.add(RefractionProject.getInstance().newGrid3D());
            }

            //  Make elevation step
            elevationStep = RefractionProject.getInstance().newGrid3D();
            elevationCorrection = RefractionProject.getInstance().newGrid3D();

            //  Make partial time arrays
            shotPartialA = new float[shotTable.getRowCount()][layerCount + 1];  //  Partial time for intermediate layers plus infinite base layer
            shotPartialB = new float[shotTable.getRowCount()][layerCount + 1];
            receiverPartialA = new float[receiverTable.getRowCount()][layerCount + 1];
            receiverPartialB = new float[receiverTable.getRowCount()][layerCount + 1];            

            //  Make grids for averaging elevation step
            gridRows = elevationLayers.get(0).getRowCount();
            gridCols = elevationLayers.get(0).getColumnCount();
            stepNumerator = RefractionProject.getInstance().newGrid3D();
            stepDenominator = RefractionProject.getInstance().newGrid3D();
            hitCount = new int[gridRows][gridCols];
            searchDirection = new double[gridRows][gridCols];
            gradient = new double [gridRows][gridCols];
            newGradient = new double [gridRows][gridCols];

            //  Initialize top layer elevation
            initializeWaterLayer();
            
            //  Initialize layer counts
            elevationTraceCounts = new int[layerCount + 1];
            velocityTraceCounts = new int[layerCount + 1];
  
            //  Loop over layers
            for (int layerIndex=1; layerIndex<=layerCount; layerIndex++)
            {
                //  Clear the elevation grid
                (elevationLayers.get(layerIndex)).clear();

                //
                //  Add survey data as discrete points to the grid
                //
                for (SurveyPoint pt : RefractionProject.getInstance().getGliLocations().points)
                {
                    pt.setUsed(false);
                    double x = pt.x;
                    double y = pt.y;
                    double e = pt.depths[layerIndex];
                    // Layer grids here receive the top surface value at the point minus
                    // pt.depths[layerIndex], not the survey value itself.
                    double layerElevation = (elevationLayers.get(0)).valueAt(x, y) - e;
                    (elevationLayers.get(layerIndex)).addSample(x, y, (float)layerElevation, 1.0f);
                }
                //  Smooth the elevation values
                (elevationLayers.get(layerIndex)).smooth(elevationSmoothing);
                (elevationLayers.get(layerIndex)).computeGrid(0);
            }
           
            //  Loop over velocity layers
            for (int layerIndex=0; layerIndex<=layerCount; layerIndex++)
            {
                //  Clear the velocity grid
                (velocityLayers.get(layerIndex)).clear();

                //
                //  Add survey data as discrete points to the grid
                //
                for (SurveyPoint pt : RefractionProject.getInstance().getGliLocations().points)
                {
                    pt.setUsed(false);
                    double x = pt.x;
                    double y = pt.y;
                    double v = pt.velocities[layerIndex];
                    (velocityLayers.get(layerIndex)).addSample(x, y, (float)v, 1.0f);
                }
                //  Smooth the velocity values
                (velocityLayers.get(layerIndex)).smooth(velocitySmoothing);
                (velocityLayers.get(layerIndex)).computeGrid(0);
            }

            //  Set initialized condition
            initialized = true;
            save();
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
        }
    }

    /**
     *  Return the maximum value in arrays a and b.
     */
    public double maximum(double [] a, double [] b)
    {
        try
        {
            // Empty inputs return this start value.
            double maxTime = -1e24;
            for (int i=0; i<a.length; i++)
            {
                if (a[i] > maxTime)
                    maxTime = a[i];
            }
            for (int i=0; i<b.length; i++)
            {
                if (b[i] > maxTime)
                    maxTime = b[i];
            }
            return maxTime;
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
        }
        return 0;
    }

    /**
     *  Return the minimum value in arrays a and b.
     */
    public double minimum(double [] a, double [] b)
    {
        try
        {
            // Empty inputs return this start value.
            double minTime = 1.0e24;
            for (int i=0; i<a.length; i++)
            {
                if (a[i] < minTime)
                    minTime = a[i];
            }
            for (int i=0; i<b.length; i++)
            {
                if (b[i] < minTime)
                    minTime = b[i];
            }
            return minTime;
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
        }
        return 0;
    }

    /**
     * Find the surface elevations from source and receiver elevations
     * over the grid. This initializes the first layer in the model.
     */
    public void initializeWaterLayer()
    {
        // Builds the top surface from live shots and receivers only. Also caches the Killed,
        // Easting, Northing and Elevation column indices of both tables. buildTraceTable, the
        // per-trace passes and computeStatics read those fields.
        try
        {
            // Find the columns to use
            shotKilledColumn = shotTable.getColumnIndex("Killed");
            receiverKilledColumn = receiverTable.getColumnIndex("Killed");
            shotEastingColumn = shotTable.getColumnIndex("Easting");
            shotNorthingColumn = shotTable.getColumnIndex("Northing");
            receiverEastingColumn = receiverTable.getColumnIndex("Easting");
            receiverNorthingColumn = receiverTable.getColumnIndex("Northing");
            shotElevationColumn = shotTable.getColumnIndex("Elevation");
            receiverElevationColumn = receiverTable.getColumnIndex("Elevation");
             
            elevationLayers.get(0).clear();
            
            for (int s=0; s<shotTable.getRowCount(); s++)
            {
                if (!shotTable.getBoolean(s, shotKilledColumn))
                {
                    double x = shotTable.getDouble(s, shotEastingColumn);
                    double y = shotTable.getDouble(s, shotNorthingColumn);
                    double z = shotTable.getDouble(s, shotElevationColumn);
                    elevationLayers.get(0).addSample(x, y, (float)z, 1.0f);
                }
            }
            for (int r=0; r<receiverTable.getRowCount(); r++)
            {
                if (!receiverTable.getBoolean(r, receiverKilledColumn))
                {
                    double x = receiverTable.getDouble(r, receiverEastingColumn);
                    double y = receiverTable.getDouble(r, receiverNorthingColumn);
                    double z = receiverTable.getDouble(r, receiverElevationColumn);
                    elevationLayers.get(0).addSample(x, y, (float)z, 1.0f);
                }
            }
            // Smooth the top layer
            elevationLayers.get(0).smooth(elevationSmoothing);
            elevationLayers.get(0).computeGrid(0);
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
        }
    }

    /**
     * Computes partial times given the current velocity model
     * 
     * @param n Layer count
     */
    public void computePartialTimes(int n)
    {
        try
        {
            //  Find relevant columns
            shotIdColumn = shotTable.getColumnIndex("ShotID");
            shotEastingColumn = shotTable.getColumnIndex("Easting");
            shotNorthingColumn = shotTable.getColumnIndex("Northing");
            receiverIdColumn = receiverTable.getColumnIndex("ReceiverID");
            receiverEastingColumn = receiverTable.getColumnIndex("Easting");
            receiverNorthingColumn = receiverTable.getColumnIndex("Northing");
            
            //  Set partial time arrays to zero
            fill(shotPartialA, 0.0f);
            fill(shotPartialB, 0.0f);
            fill(receiverPartialA, 0.0f);
            fill(receiverPartialB, 0.0f);

            //  Compute partial time from shot to each layer
            for (int ir=0; ir<shotTable.getRowCount(); ir++)
            {
                //  Row number of shot point
                int shotIndex = shotTable.getInt(ir, shotIdColumn) - 1000;

                //  Coordinates of current shot
                shotX = shotTable.getDouble(ir, shotEastingColumn);
                shotY = shotTable.getDouble(ir, shotNorthingColumn);

                //  Process each layer, starting at layer 1
                for (int k=1; k<=n; k++)
                {
                    //  Initialize partial time
                    shotPartialA[shotIndex][k] = 0.0f;
                    //  Velocity of current layer
                    double v = (velocityLayers.get(k)).valueAt(shotX, shotY);

                    //  Loop over all layers down to current interval
                    for (int kk=1; kk<=k; kk++)
                    {
                        // Interval thickness and velocity
                        double e1 = (elevationLayers.get(kk - 1)).valueAt(shotX, shotY);
                        double e2 = (elevationLayers.get(kk)).valueAt(shotX, shotY);
                        double v1 = (velocityLayers.get(kk - 1)).valueAt(shotX, shotY);
                        double v2 = (velocityLayers.get(kk)).valueAt(shotX, shotY);
                    
                        //  Angle of refraction
                        double inc = Math.asin(v1 / v);

                        //  Add terms to vertical and horizontal times to the interval
                        shotPartialA[shotIndex][k] += (float)(((e1 - e2) / (v1 * Math.cos(inc))));
                        shotPartialB[shotIndex][k] += (float)(((e1 - e2) * Math.tan(inc)));
                    }
                }
            }

            //  Loop over all receivers and compute components
            for (int ir=0; ir<receiverTable.getRowCount(); ir++)
            {
                //  Row number of current receiver
                int rcvIndex = receiverTable.getInt(ir, receiverIdColumn) - 1000;

                //  Coordinates of current receiver
                receiverX = receiverTable.getDouble(ir, receiverEastingColumn);
                receiverY = receiverTable.getDouble(ir, receiverNorthingColumn);
                
                //  Process each layer, starting at layer 1
                for (int k=1; k<=n; k++)
                {
                    //  Initialize partial time
                    receiverPartialA[rcvIndex][k] = 0.0f;
                    //  Velocity of current layer
                    double v = (velocityLayers.get(k)).valueAt(receiverX, receiverY);

                    //  Loop over all layers down to current interval
                    for (int kk=1; kk<=k; kk++)
                    {
                        // Interval thickness and velocity
                        double e1 = (elevationLayers.get(kk - 1)).valueAt(receiverX, receiverY);
                        double e2 = (elevationLayers.get(kk)).valueAt(receiverX, receiverY);
                        double v1 = (velocityLayers.get(kk - 1)).valueAt(receiverX, receiverY);
                        double v2 = (velocityLayers.get(kk)).valueAt(receiverX, receiverY);
                    
                        //  Angle of refraction
                        double inc = Math.asin(v1 / v);

                        //  Add terms to vertical and horizontal times to the interval
                        receiverPartialA[rcvIndex][k] += (float)(((e1 - e2) / (v1 * Math.cos(inc))));
                        receiverPartialB[rcvIndex][k] += (float)(((e1 - e2) * Math.tan(inc)));
                    }
                }
            }
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
        }        
    }
    
    /**
     * Compute the time through the model for the current shot and receiver.
     * 
     * @param n Layer whose refracted time is expected to be the fastest
     * @return Total time through model, or -100 if another layer is as fast
     */
    public double computeModelTime(int n)
    {
        // Times of every layer for the trace described by the shotX, shotY, receiverX, receiverY,
        // shotId, receiverId and offsetDistance fields, which the caller must set first. The
        // partial arrays are indexed by ID minus 1000: shot 1000 is partial row 0. IDs must
        // therefore lie in 1000 .. 1000 + rowCount - 1 of their table. Layers above the last value
        // passed to computePartialTimes see zero partials here.
        try
        {
            double[] ta = new double[layerCount + 1];              // Travel time along distance A
            double [] tvn = new double[layerCount + 1];            // Partial velocity contribution to time
            
            //  Row numbers of current shot and receiver
            int shotIndex = shotId - 1000;
            int receiverIndex = receiverId - 1000;

            //  Compute times of refraction along each layer
            for (int k=1; k<=layerCount; k++)
            {
                double ssv = (elevationLayers.get(k - 1)).valueAt(shotX, shotY);
                double srv = (elevationLayers.get(k - 1)).valueAt(receiverX, receiverY);
                double vs = (velocityLayers.get(k)).valueAt(shotX, shotY);
                double vr = (velocityLayers.get(k)).valueAt(receiverX, receiverY);

                // Refractor leg. Its horizontal length is the offset minus the horizontal spans of
                // the shot-side and receiver-side slanted legs, combined with the change in
                // elevation of the overlying surface between shot and receiver. It is travelled at
                // 2 / (vs + vr), the slowness of the mean of the two refractor velocities.
                // Example: offset 1000, both B = 133.6, equal elevations and vs = vr = 7000 give
                // 732.8 / 7000 = 0.1047 s. Adding both A terms of 0.0859 s gives ta[1] = 0.2765 s.
                tvn[k] = 2.0 * (Math.sqrt((offsetDistance - shotPartialB[shotIndex][k] - receiverPartialB[receiverIndex][k]) * (offsetDistance - shotPartialB[shotIndex][k] - receiverPartialB[receiverIndex][k]) + (ssv - srv) * (ssv - srv)) / (vs + vr));
                ta[k] = shotPartialA[shotIndex][k] + receiverPartialA[receiverIndex][k] + tvn[k];
            }
            //  Add time through the top layer
            double zs = (elevationLayers.get(0)).valueAt(shotX, shotY);
            double zr = (elevationLayers.get(0)).valueAt(receiverX, receiverY);
            double vs = (velocityLayers.get(0)).valueAt(shotX, shotY);
            double vr = (velocityLayers.get(0)).valueAt(receiverX, receiverY);
            // Direct arrival through the top layer, along the straight line between shot and
            // receiver. Example: offset 1000 at 3300 on both ends with no elevation change gives
            // 0.3030 s. That is slower than the 0.2765 s refracted time, so layer 1 is the fastest
            // path.
            ta[0] = 2.0 * (Math.sqrt(offsetDistance * offsetDistance + (zs - zr) * (zs - zr)) / (vs + vr));
            // A negative result means the trace is not used for layer n: -100 from the selection
            // here, -9999 from the catch below. Every caller returns early on a negative model
            // time.
            return selectRefractedTime(n, ta);
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
        }
        return -9999.0;
    }

    /** 
     *  Computes the minimum time through the model for a shot and receiver pair.
     * 
     * @param shotId Shot ID number
     * @param recvId Receiver ID number
     * @return Total model traveltime
     */
    public double computeTraceTime(int shotId, int recvId)
    {
        // Same layer times as computeModelTime, but returns the fastest path with no layer or 5%
        // test. Returns 0.0 only when every time is NaN or at least 1e24.
        try
        {
            double[] ta = new double[layerCount + 1];              // Travel time along distance A
            double [] tvn = new double[layerCount + 1];            // Partial velocity contribution to time
            
            //  Partial time rows of current shot and receiver
            int shotPartialRow = shotId - 1000;
            int receiverPartialRow = recvId - 1000;

            //  Find the columns to use
            int sxColumn = shotTable.getColumnIndex("Easting");
            int syColumn = shotTable.getColumnIndex("Northing");
            int szColumn = shotTable.getColumnIndex("Elevation");
            int rxColumn = receiverTable.getColumnIndex("Easting");
            int ryColumn = receiverTable.getColumnIndex("Northing");
            int rzColumn = receiverTable.getColumnIndex("Elevation");
             
            //  Table rows of current shot and receiver
            int sRowIndex = shotIndex.getRow(shotId);
            int rRowIndex = receiverIndex.getRow(recvId);

            //  Coordinates of current shot and receiver (for horizontal distance)
            double sX = shotTable.getDouble(sRowIndex, sxColumn);
            double sY = shotTable.getDouble(sRowIndex, syColumn);
            double sElev = shotTable.getDouble(sRowIndex, szColumn);
            
            double rX = receiverTable.getDouble(rRowIndex, rxColumn);
            double rY = receiverTable.getDouble(rRowIndex, ryColumn);
            double rElev = receiverTable.getDouble(rRowIndex, rzColumn);
            
            //  Offset distance between shot and receiver
            double distance = Math.sqrt((rX - sX) * (rX - sX) + (rY - sY) * (rY - sY));

            //  Compute times of refraction along each layer
            for (int k=1; k<=layerCount; k++)
            {
                double ssv = (elevationLayers.get(k - 1)).valueAt(sX, sY);
                double srv = (elevationLayers.get(k - 1)).valueAt(rX, rY);
                double vs = (velocityLayers.get(k)).valueAt(sX, sY);
                double vr = (velocityLayers.get(k)).valueAt(rX, rY);

                tvn[k] = 2.0 * (Math.sqrt((distance - shotPartialB[shotPartialRow][k] - receiverPartialB[receiverPartialRow][k]) * (distance - shotPartialB[shotPartialRow][k] - receiverPartialB[receiverPartialRow][k]) + (ssv - srv) * (ssv - srv)) / (vs + vr));
                ta[k] = shotPartialA[shotPartialRow][k] + receiverPartialA[receiverPartialRow][k] + tvn[k];
                int a = 0;
            }
            
            //  Add time through the top layer
            double zs = (elevationLayers.get(0)).valueAt(sX, sY);
            double zr = (elevationLayers.get(0)).valueAt(rX, rY);
            double vs = (velocityLayers.get(0)).valueAt(sX, sY);
            double vr = (velocityLayers.get(0)).valueAt(rX, rY);
            ta[0] = 2.0 * (Math.sqrt(distance * distance + (zs - zr) * (zs - zr)) / (vs + vr));

            //  Find the minimum predicted traveltime
            double minimumTime = 1.0e24;
            for (int i=0; i<ta.length; i++)
            {
                if (ta[i] < minimumTime)
                    minimumTime = ta[i];
            }
            if (minimumTime < 1.0e24)
                return minimumTime;
            return 0.0;
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
        }
        return -9999.0;
    }

    /**
     * Return the minimum time if it belongs to the given layer and no other
     * time is within 5% of it; otherwise return -100.
     * 
     * @param n The layer expected to have the minimum time
     * @param tn Row vector of times along paths above each velocity
     * @return The minimum time, or -100
     */
    public double selectRefractedTime(int n, double[] tn)
    {
        // Callers treat -100 as a skipped trace. When every time is NaN or at least 1e24, ng stays
        // -1, so the result is also -100 for any n other than -1.
        try
        {
            double minTime = 1e24;
            int ng = -1;
            //  Find the minimum time
            for (int i=0; i<tn.length; i++)
            {
                if (tn[i] < minTime)
                {
                    minTime = tn[i];
                    ng = i;
                }
            }
            //  If index of minimum time is not the requested layer, return a -100.
            if (ng != n)
                return -100;
            
            //  If there is more than one time within 5% of the minimum
            //  time, send back a -100.
            for (int i=0; i<tn.length; i++)
            {
                // The trace is rejected when any other path arrives within 5% of the fastest, so a
                // pick that two paths could explain is not used. Example: with minTime 0.2765 the
                // window is 0.2627 .. 0.2903. A direct time of 0.3030 passes; 0.2800 would give
                // -100.
                if ((i != ng) && (tn[i] > 0.95*minTime) && (tn[i] < 1.05*minTime))
                    return -100;
            }
            //  Send back the minimum time
            return minTime;
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
        }
        return 0;
    }

    /**
     * Hermite basis functions for model update
     * @param n Basis function number
     * @param z Vertical coordinate
     * @return Value of basis function number n
     */
    public float hermiteBasis(int n, double z)
    {
        // Cubic Hermite basis on z in 0 .. 1. At z = 0, h1 = 1 and the others are 0; at z = 1, h2
        // = 1 and the others are 0; h3 and h4 carry the end slopes. Example z = 0.5: h1 = h2 =
        // 0.5, h3 = 0.125, h4 = -0.125. Any n outside 1 .. 4 gives 0.
        try
        {
            float h = 0;
            float zf = (float)z;
            if (n == 1) h = 2.0f * zf * zf * zf - 3.0f * zf * zf + 1.0f;
            else if (n == 2) h = -2.0f * zf * zf * zf + 3.0f * zf * zf;
            else if (n == 3) h = zf * zf * zf - 2.0f * zf * zf + zf;
            else if (n == 4) h = zf * zf * zf - zf * zf;
            else    h = 0.0f;
            return h;
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
        }
        return 0.0f;
    }

    /** 
     * Compute elevation updates, given current model elevation and velocity model
     * 
     * @param n Layer number
     */
    public void updateElevationCg(int n)
    {
        // One elevation update of layer n: recompute partials, stack the per-trace change factors,
        // solve a per-cell step, refine it by conjugate gradients, then subtract it.
        try
        {
            //  Zero the stacking arrays
            fill(hitCount, 0);
            fill(gradient, 0.0);
            fill(searchDirection, 0.0);
            elevationStep.fill(0.0f);
            stepNumerator.fill(0.0f);
            stepDenominator.fill(0.0f);
            // Change factors and residuals must be zeroed first. Traces that
            // accumulateChangeFactors skips then keep zero factors and zero error. They add
            // nothing to the CG gradient and product sums, which loop over every unkilled trace.
            clearChangeFactors();
            clearResiduals();
            // startConjugateGradient adds to these norms rather than assigning them, so they must
            // be zero before it runs.
            gradientNormSq = 0.0;
            directionNormSq = 0.0;
            stepSize = 0.0;

            long start = System.currentTimeMillis();
            //  Recompute time components for shots and receivers
            computePartialTimes(n);
            stepNumerator.clear();
            stepDenominator.clear();
            totalAbsTraceError = 0;
            traceErrorCount = 0;
            //  Process all traces in the table
            for (long t=0; t<traceTable.rowCount(); t++)
            {
                accumulateChangeFactors(t, n);
            }            
            // Both stacks are smoothed with the same count before the division, so the step is a
            // ratio of smoothed sums, not a smoothed ratio.
            stepNumerator.smooth(elevationSmoothing);
            stepDenominator.smooth(elevationSmoothing);
            long elapsedTime = (System.currentTimeMillis() - start) / 1000;
            double meanTraceError = totalAbsTraceError / traceErrorCount;
            int numberShots = 0;           
            for (int i=0; i<gridRows; i++)
            {
                for (int j=0; j<gridCols; j++)
                {
                    // A cell whose smoothed denominator is zero keeps the 0 written by the fill
                    // above, so it takes no step.
                    if(stepDenominator.getValues()[i][j] != 0)
                        elevationStep.getValues()[i][j] = stepNumerator.getValues()[i][j]/stepDenominator.getValues()[i][j];
                }
            }
          
            double t2sumi = 0, t2sum = 0;
            int linear = 0;
            
            // The per-cell step is refined by conjugate gradients on the linearised trace
            // equations: one start pass, then ten iterations. All of them continue from the
            // elevationStep computed above.
            startConjugateGradient();                          //  First CG iteration

            //  Apply 10 more CG iterations
            for(int u=0; u<10; u++)
            {
                conjugateGradientStep();
            }
            
            for (int i=0; i<gridRows; i++)
            {
                for (int j=0; j<gridCols; j++)
                {
                    t2sumi += Math.abs(elevationStep.getValues()[i][j]);
                    if(elevationStep.getValues()[i][j] != 0)
                        t2sum = t2sum + 1;
                }
            }

            //  Subtract the step, keeping the layer below the layer above
            for (int i=0; i<gridRows; i++)
            {
                for (int j=0; j<gridCols; j++)
                {
                    // A positive step lowers layer n and thickens the interval above it. The check
                    // after the subtraction keeps layer n at least one unit below layer n - 1 in
                    // every cell.
                    elevationLayers.get(n).getValues()[i][j] = elevationLayers.get(n).getValues()[i][j] - elevationStep.getValues()[i][j];
                    if(elevationLayers.get(n).getValues()[i][j] > elevationLayers.get(n - 1).getValues()[i][j])
                        elevationLayers.get(n).getValues()[i][j] = elevationLayers.get(n - 1).getValues()[i][j] - 1;
                }
            }

            elevationLayers.get(n).smooth(2);
            meanElevation(n);
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
        }
    }

    /**
     * First iteration of the conjugate gradient solution for the elevation step.
     */
    public void startConjugateGradient()
    {
        try
        {
            // Start of the CG solve for the per-trace system error = scf * step(shot cell) + rcf *
            // step(receiver cell). This pass forms the residual r = e - A step and the gradient g
            // = A^T r. The first search direction d is g.
            for (long t=0; t<traceTable.rowCount(); t++)
            {
                //  Skip killed shots, receivers and traces
                int rowIndex1 = traceTable.getInt(t, shotRowColumn);
                int rowIndex2 = traceTable.getInt(t, receiverRowTraceColumn);
                boolean rowKill1 = shotTable.getBoolean(rowIndex1, shotKilledColumn);
                boolean rowKill2 = receiverTable.getBoolean(rowIndex2, receiverKilledColumn);
                boolean rowKill3 = traceTable.getInt(t, killedColumn) > 0;
                if (rowKill1 || rowKill2 || rowKill3)
                    continue;
                // All of these shot and receiver values are class variables
                shotX = shotTable.getDouble(rowIndex1, shotEastingColumn);
                shotY = shotTable.getDouble(rowIndex1, shotNorthingColumn);
                //  Get the row and column number of the current shot
                (elevationLayers.get(0)).locateCell(shotX, shotY);
                shotGridRow = (elevationLayers.get(0)).cellRow;
                shotGridCol = (elevationLayers.get(0)).cellColumn;
                receiverX = receiverTable.getDouble(rowIndex2, receiverEastingColumn);
                receiverY = receiverTable.getDouble(rowIndex2, receiverNorthingColumn);
                //  Get the row and column number of the current receiver
                (elevationLayers.get(0)).locateCell(receiverX, receiverY);
                receiverGridRow = (elevationLayers.get(0)).cellRow;
                receiverGridCol = (elevationLayers.get(0)).cellColumn;

                //  Compute the residual trace time using the scaled time step
                double e = traceTable.getFloat(t, errorColumn);
                double scf = traceTable.getFloat(t, shotChangeFactorColumn);
                double rcf = traceTable.getFloat(t, receiverChangeFactorColumn);
                scf = scf / 1.0e8;  //  Scale change factors back from computational format
                rcf = rcf / 1.0e8;  //  Scale change factors back from computational format
                // Residual left by the direct step. Example: e = 0.01 s, scf = rcf = 2.672e-4 and
                // a step of 18.7 in both cells give r = 0.01 - 0.009993, about 7e-6 s.
                double traceStep = e - (scf*elevationStep.getValues()[shotGridRow][shotGridCol] + rcf*elevationStep.getValues()[receiverGridRow][receiverGridCol]);
                //   Store the residual trace time in the trace table
                traceTable.setFloat(t, residualColumn, (float)traceStep);

                //  Add the residual time term to the gradient and the search direction
                gradient[shotGridRow][shotGridCol] += traceStep*scf;
                gradient[receiverGridRow][receiverGridCol] += traceStep*rcf;
                // The search direction receives exactly the sums added to the gradient, so d
                // starts equal to g.
                searchDirection[shotGridRow][shotGridCol] += traceStep*scf;
                searchDirection[receiverGridRow][receiverGridCol] += traceStep*rcf;
            }
            
            for (long t=0; t<traceTable.rowCount(); t++)
            {
                //  Skip killed shots, receivers and traces
                int rowIndex1 = traceTable.getInt(t, shotRowColumn);
                int rowIndex2 = traceTable.getInt(t, receiverRowTraceColumn);
                boolean rowKill1 = shotTable.getBoolean(rowIndex1, shotKilledColumn);
                boolean rowKill2 = receiverTable.getBoolean(rowIndex2, receiverKilledColumn);
                boolean rowKill3 = traceTable.getInt(t, killedColumn) > 0;
                
                if (rowKill1 || rowKill2 || rowKill3)
                    continue;
                // All of these shot and receiver values are class variables
                shotX = shotTable.getDouble(rowIndex1, shotEastingColumn);
                shotY = shotTable.getDouble(rowIndex1, shotNorthingColumn);
                //  Get the row and column number of the current shot
                (elevationLayers.get(0)).locateCell(shotX, shotY);
                shotGridRow = (elevationLayers.get(0)).cellRow;
                shotGridCol = (elevationLayers.get(0)).cellColumn;
                receiverX = receiverTable.getDouble(rowIndex2, receiverEastingColumn);
                receiverY = receiverTable.getDouble(rowIndex2, receiverNorthingColumn);
                //  Get the row and column number of the current receiver
                (elevationLayers.get(0)).locateCell(receiverX, receiverY);
                receiverGridRow = (elevationLayers.get(0)).cellRow;
                receiverGridCol = (elevationLayers.get(0)).cellColumn;

                //  Compute the product of change factor and search direction
                double scf = traceTable.getFloat(t, shotChangeFactorColumn);
                double rcf = traceTable.getFloat(t, receiverChangeFactorColumn);
                // Product q = A d for this trace; the sum of its squares is |A d|^2, the
                // denominator of the step length.
                double product = scf / 1.0e8 * searchDirection[shotGridRow][shotGridCol] + rcf / 1.0e8 * searchDirection[receiverGridRow][receiverGridCol];
                //   Product is stored scaled by 1e12
                traceTable.setFloat(t, productColumn, (float)(product*1.0e12));

                directionNormSq += product*product;
            }
             
            //  Compute norm squared of the gradient
            for (int i=0; i<gridRows; i++)
            {
                for (int j=0; j<gridCols; j++)
                {
                    gradientNormSq += gradient[i][j]*gradient[i][j];
                }
            }

            // Step length alpha = |g|^2 / |A d|^2. When no trace contributed, directionNormSq is 0
            // and the division gives Infinity or NaN, which the next step adds into elevationStep.
            stepSize = gradientNormSq / directionNormSq;
            int s = 0;
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
        }
    }

    /**
     * One further iteration of the conjugate gradient solution for the layer elevation.
     * 
     * @return Total trace time error relative to the squared elevation step
     */
    public double conjugateGradientStep()
    {
        try
        {
            int rowIndex1, rowIndex2;
            int alpha = 0;
            double totalTraceError = 0, totalModelError = 0;
            // Column indices are looked up again on every call, so the loop does not depend on
            // initializeWaterLayer having set them.
            shotEastingColumn = shotTable.getColumnIndex("Easting");
            shotNorthingColumn = shotTable.getColumnIndex("Northing");
            shotKilledColumn = shotTable.getColumnIndex("Killed");
            receiverEastingColumn = receiverTable.getColumnIndex("Easting");
            receiverNorthingColumn = receiverTable.getColumnIndex("Northing");
            receiverKilledColumn = receiverTable.getColumnIndex("Killed");

            //  Complete the step
            int changed = 0;
            for (int i=0; i<gridRows; i++)
            {
                for (int j=0; j<gridCols; j++)
                {
                    // Applies x += alpha d with the stepSize left by the previous call or by
                    // startConjugateGradient, so one of them must have run first.
                    elevationStep.getValues()[i][j] += stepSize * searchDirection[i][j];
                    totalModelError += elevationStep.getValues()[i][j] * elevationStep.getValues()[i][j];
                }
            }

            //  Update the residuals and accumulate the new gradient
            int processed = 0;
            for(long i=0; i<traceTable.rowCount(); i++)
            {
                rowIndex1 = traceTable.getInt(i, shotRowColumn);
                rowIndex2 = traceTable.getInt(i, receiverRowTraceColumn);
                if (shotTable.getBoolean(rowIndex1, shotKilledColumn) || receiverTable.getBoolean(rowIndex2, receiverKilledColumn) || traceTable.getInt(i, killedColumn) > 0)
                    continue;

                //  Shot position and grid coordinates
                shotX = shotTable.getDouble(rowIndex1, shotEastingColumn);
                shotY = shotTable.getDouble(rowIndex1, shotNorthingColumn);
                (elevationLayers.get(0)).locateCell(shotX, shotY);
                shotGridRow = (elevationLayers.get(0)).cellRow;
                shotGridCol = (elevationLayers.get(0)).cellColumn;
                //  Receiver position and grid coordinates
                receiverX = receiverTable.getDouble(rowIndex2, receiverEastingColumn);
                receiverY = receiverTable.getDouble(rowIndex2, receiverNorthingColumn);
                (elevationLayers.get(0)).locateCell(receiverX, receiverY);
                receiverGridRow = (elevationLayers.get(0)).cellRow;
                receiverGridCol = (elevationLayers.get(0)).cellColumn;

                //  Compute new residual trace time
                double r = traceTable.getFloat(i, residualColumn);
                double r1 = traceTable.getFloat(i, shotChangeFactorColumn);
                double r2 = traceTable.getFloat(i, receiverChangeFactorColumn);
                double rr = traceTable.getFloat(i, productColumn);
                //  rr is scaled by 1e12, and change factors by 1e8
                r1 = r1 / 1.0e8;
                r2 = r2 / 1.0e8;
                // Applies r -= alpha q, with q read back from GliProduct (scaled by 1e12) as
                // written by the previous pass.
                double cha = r - stepSize * (rr / 1.0e12);
                traceTable.setFloat(i, residualColumn, (float)cha);
                totalTraceError = totalTraceError + cha*cha;
                if (cha != 0)
                {
                    int nonZero = 0;
                }
                //  Add the residual time term to the new gradient
                newGradient[shotGridRow][shotGridCol] += r1 * cha;
                newGradient[receiverGridRow][receiverGridCol] += r2 * cha;
            }

            // newGradient now holds A^T r from the updated residuals. This relies on it starting
            // at zero, which holds from allocation and from the fill below after each copy.
            double Norm_Vec_sq_grad_new = 0;

            for (int i=0; i<gridRows; i++)
            {
                for (int j=0; j<gridCols; j++)
                {
                    Norm_Vec_sq_grad_new += newGradient[i][j] * newGradient[i][j];
                    gradient[i][j] = newGradient[i][j];
                }
            }
            fill(newGradient, 0.0);
            // Ratio |g_new|^2 / |g_old|^2. gradientNormSq still holds the previous norm here and
            // is recomputed only further down, so this line must stay before that recomputation.
            conjugateBeta = Norm_Vec_sq_grad_new / gradientNormSq;

            //  Compute new conjugate direction
            int updated = 0;
            for (int i=0; i<gridRows; i++)
            {
                for (int j=0; j<gridCols; j++)
                {
                    double scdir = searchDirection[i][j];
                    // The cast to float means directions keep only float precision, although the
                    // array is double.
                    searchDirection[i][j] = (float)(gradient[i][j] + conjugateBeta * scdir);
                }
            }
            // Reset because the loop below adds to it.
            directionNormSq = 0;
            for(long i=0; i<traceTable.rowCount(); i++)
            {
                rowIndex1 = traceTable.getInt(i, shotRowColumn);  //  Shot row index
                rowIndex2 = traceTable.getInt(i, receiverRowTraceColumn);  //  Receiver row index
                if (shotTable.getBoolean(rowIndex1, shotKilledColumn) || receiverTable.getBoolean(rowIndex2, receiverKilledColumn) || traceTable.getInt(i, killedColumn) > 0)
                    continue;

                //  Shot position and grid coordinates
                shotX = shotTable.getDouble(rowIndex1, shotEastingColumn);
                shotY = shotTable.getDouble(rowIndex1, shotNorthingColumn);
                (elevationLayers.get(0)).locateCell(shotX, shotY);
                shotGridRow = (elevationLayers.get(0)).cellRow;
                shotGridCol = (elevationLayers.get(0)).cellColumn;
                //  Receiver position and grid coordinates
                receiverX = receiverTable.getDouble(rowIndex2, receiverEastingColumn);
                receiverY = receiverTable.getDouble(rowIndex2, receiverNorthingColumn);
                (elevationLayers.get(0)).locateCell(receiverX, receiverY);
                receiverGridRow = (elevationLayers.get(0)).cellRow;
                receiverGridCol = (elevationLayers.get(0)).cellColumn;
                double r1 = traceTable.getFloat(i, shotChangeFactorColumn);
                double r2 = traceTable.getFloat(i, receiverChangeFactorColumn);
                r1 = r1 / 1.0e8;
                //  Compute new product for the step on next iteration
                double product = r1 * searchDirection[shotGridRow][shotGridCol] + r2 / 1.0e8 * searchDirection[receiverGridRow][receiverGridCol];
                traceTable.setFloat(i, productColumn, (float)(product*1.0e12));
                directionNormSq += product*product;
                if (r1 > 0)
                {
                    int positive = 0;
                }
            }
            gradientNormSq = 0;
            for (int i=0; i<gridRows; i++)
            {
                for (int j=0; j<gridCols; j++)
                {
                    gradientNormSq += gradient[i][j] * gradient[i][j];
                }
            }
            // Step length for the next call, from the gradient and products just computed.
            stepSize = gradientNormSq / directionNormSq;
            
            // Ratio of the residual sum of squares to the squared step norm. updateElevationCg
            // ignores it; an all-zero step makes it Infinity or NaN.
            return totalTraceError / totalModelError;
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
        }
        return -1;
    }

    /**
     * Update elevation and velocity of every layer.
     */
    public void updateAllLayers()
    {
        try
        {
            long start = System.currentTimeMillis();
            errorSum = 0;
            errorCount = 0;
            // Layers are updated top-down, since each layer's partial times use the elevations and
            // velocities above it. The stacks are cleared before each layer.
            for (int L=1; L<=layerCount; L++)
            {
                clearStacks();
                updateElevationCg(L);
                updateVelocity(L);
            }
            long elapsedTime = (System.currentTimeMillis() - start) / 1000;
            // errorSum and errorCount are filled by accumulateChangeFactors during each
            // updateElevationCg; 0 / 0 gives NaN when no trace was usable.
            double meanError = errorSum / errorCount;
            System.out.println("Total model update time: " + elapsedTime + " seconds");
            System.out.println("Average trace error: " + meanError);
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
        }
    }

    /**
     * Compute the change factors of one trace and stack them for the elevation step.
     * 
     * @param t Trace row in the trace table
     * @param n Layer number
     */
    public void accumulateChangeFactors(long t, int n)
    {
        // For one live trace whose model time selects layer n: stores its scaled change factors
        // and time error in the trace table, and adds its least-squares terms at the shot and
        // receiver positions. A skipped trace keeps the zeros written by the clear methods.
        try
        {
            int rowIndex1 = traceTable.getInt(t, shotRowColumn);
            int rowIndex2 = traceTable.getInt(t, receiverRowTraceColumn);
            if (shotTable.getBoolean(rowIndex1, shotKilledColumn))
                return;
            if (receiverTable.getBoolean(rowIndex2, receiverKilledColumn))
                return;
            if (traceTable.getInt(t, killedColumn) > 0)
                return;
            observedTime = traceTable.getFloat(t, fbpUserColumn);
            if (observedTime < 0.0f)
                return;
            shotX = shotTable.getDouble(rowIndex1, shotEastingColumn);
            shotY = shotTable.getDouble(rowIndex1, shotNorthingColumn);
            (elevationLayers.get(0)).locateCell(shotX, shotY);
            shotGridRow = (elevationLayers.get(0)).cellRow;
            shotGridCol = (elevationLayers.get(0)).cellColumn;
            receiverX = receiverTable.getDouble(rowIndex2, receiverEastingColumn);
            receiverY = receiverTable.getDouble(rowIndex2, receiverNorthingColumn);
            (elevationLayers.get(0)).locateCell(receiverX, receiverY);
            receiverGridRow = (elevationLayers.get(0)).cellRow;
            receiverGridCol = (elevationLayers.get(0)).cellColumn;
            // shotId and receiverId are the fields computeModelTime reads, so they must be set
            // before the call below.
            shotId = shotTable.getInt(rowIndex1, shotIdColumn);
            receiverId = receiverTable.getInt(rowIndex2, receiverIdColumn);
            offsetDistance = Math.sqrt((shotX - receiverX) * (shotX - receiverX) + (shotY - receiverY) * (shotY - receiverY));
            double modelTime = computeModelTime(n);
            if (modelTime < 0.0)
                return;
            elevationTraceCounts[n]++;
            // Picks are stored in milliseconds and model times in seconds: a 300 ms pick is 0.300
            // s. The error is positive when the pick is later than the model time.
            float timeError = (float)(observedTime / 1000.0f - modelTime);
            errorSum += Math.abs(timeError);
            errorCount++;
            double vs1 = (velocityLayers.get(n - 1)).valueAt(shotX, shotY);
            double vs2 = (velocityLayers.get(n)).valueAt(shotX, shotY);
            double vr1 = (velocityLayers.get(n - 1)).valueAt(receiverX, receiverY);
            double vr2 = (velocityLayers.get(n)).valueAt(receiverX, receiverY);
            // The factors below are the change of trace time per unit increase in layer n
            // thickness at each end. The slanted-leg term 1 / (v1 cos inc) is reduced by 2
            // tan(inc) / (vs2 + vr2), because the refractor leg shortens as the layer thickens.
            // Example: v1 = 3300 and v2 = 7000 at both ends give 3.436e-4 - 7.636e-5 = 2.672e-4 s
            // per unit. Here too v1 must be below v2, or asin gives NaN.
            double shotAngle = Math.asin(vs1 / vs2);
            double receiverAngle = Math.asin(vr1 / vr2);
            //  Change of time per unit change of layer elevation
            float shotFactor = (float)(1.0 / (vs1 * Math.cos(shotAngle)) - 2.0 * Math.tan(shotAngle) / (vs2 + vr2));
            float receiverFactor = (float)(1.0 / (vr1 * Math.cos(receiverAngle)) - 2.0 * Math.tan(receiverAngle) / (vs2 + vr2));
            if (shotFactor > 0.0f)
            {
                int positive = 0;
            }
            if (receiverFactor > 0.0f)
            {
                int positive = 0;
            }
            //  Change factors are stored scaled by 1e8
            float shotChange = shotFactor * 1E08F;
            float receiverChange = receiverFactor * 1E08F;
            totalAbsTraceError += Math.abs(timeError);
            traceErrorCount++;
            // Factors go to the table multiplied by 1e8, so 2.672e-4 is stored as 26720, and every
            // reader divides by 1e8. The GliProduct column is scaled by 1e12 the same way. Every
            // reader and writer of these columns must use the same factor.
            traceTable.setFloat(t, shotChangeFactorColumn, shotChange);
            traceTable.setFloat(t, receiverChangeFactorColumn, receiverChange);
            traceTable.setFloat(t, errorColumn, timeError);
            // Per-cell least-squares stacking. The numerator sums factor * error / 2 and the
            // denominator sums factor^2 at both ends, so a cell's step becomes sum(f e / 2) /
            // sum(f^2); the half splits each trace error between shot and receiver. Example: one
            // trace with f = 2.672e-4 and error 0.01 s gives 1.336e-6 / 7.14e-8 = 18.7 units.
            double shotNumerator = shotFactor * (timeError / 2.0f);
            double shotDenominator = shotFactor * shotFactor;
            double receiverNumerator = receiverFactor * (timeError / 2.0f);
            double receiverDenominator = receiverFactor * receiverFactor;
            if (shotGridRow >= gridRows)
            {
                int outside = 0;
            }
            if (shotGridCol >= gridCols)
            {
                int outside = 0;
            }
            stepNumerator.addSample(shotX, shotY, (float)shotNumerator, 1.0f);
            stepNumerator.addSample(receiverX, receiverY, (float)receiverNumerator, 1.0f);
            stepDenominator.addSample(shotX, shotY, (float)shotDenominator, 1.0f);
            stepDenominator.addSample(receiverX, receiverY, (float)receiverDenominator, 1.0f);
            hitCount[shotGridRow][shotGridCol]++;
            hitCount[receiverGridRow][receiverGridCol]++;
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
        }
    }

    /**
     * Update the layer elevation at the shot and receiver cells of one trace.
     * 
     * @param t Trace row in the trace table
     * @param n Layer number
     */
    public void updateTraceElevation(long t, int n)
    {
        // Per-trace elevation update of layer n: both end cells receive a thickness scaled by the
        // relative time error.
        try
        {
            int rowIndex1 = traceTable.getInt(t, shotRowColumn);
            int rowIndex2 = traceTable.getInt(t, receiverRowTraceColumn);
            if (shotTable.getBoolean(rowIndex1, shotKilledColumn))
                return;
            if (receiverTable.getBoolean(rowIndex2, receiverKilledColumn))
                return;
            if (traceTable.getInt(t, killedColumn) > 0)
                return;
            observedTime = traceTable.getFloat(t, fbpUserColumn);
            if (observedTime < 0.0f)
                return;
            shotX = shotTable.getDouble(rowIndex1, shotEastingColumn);
            shotY = shotTable.getDouble(rowIndex1, shotNorthingColumn);
            (elevationLayers.get(0)).locateCell(shotX, shotY);
            shotGridRow = (elevationLayers.get(0)).cellRow;
            shotGridCol = (elevationLayers.get(0)).cellColumn;
            receiverX = receiverTable.getDouble(rowIndex2, receiverEastingColumn);
            receiverY = receiverTable.getDouble(rowIndex2, receiverNorthingColumn);
            (elevationLayers.get(0)).locateCell(receiverX, receiverY);
            receiverGridRow = (elevationLayers.get(0)).cellRow;
            receiverGridCol = (elevationLayers.get(0)).cellColumn;
            shotId = shotTable.getInt(rowIndex1, shotIdColumn);
            receiverId = receiverTable.getInt(rowIndex2, receiverIdColumn);
            offsetDistance = Math.sqrt((shotX - receiverX) * (shotX - receiverX) + (shotY - receiverY) * (shotY - receiverY));
            //  Grid cell of the midpoint
            double midX = (shotX + receiverX) / 2.0;
            double midY = (shotY + receiverY) / 2.0;
            (velocityLayers.get(0)).locateCell(midX, midY);
            int midRow = (velocityLayers.get(0)).cellRow;
            int midCol = (velocityLayers.get(0)).cellColumn;
            double modelTime = computeModelTime(n);
            if (modelTime < 0.0)
                return;
            elevationTraceCounts[n]++;
            if (n == 2)
            {
                int layerTwo = 0;
            }
            float observed = observedTime / 1000.0f;
            float timeError = (float)(observed - modelTime);
            errorSum += Math.abs(timeError);
            errorCount++;
            // The relative error scales the thickness change. Example: observed 0.300 s against
            // model 0.2765 s is an error of 0.0235 s, relative error 0.0783. A 250-unit thickness
            // then grows by 0.0783 * 250 * 0.5 = 9.8, to 259.8. A pick of exactly 0 passes the < 0
            // test above and makes this ratio infinite.
            double relativeError = timeError / observed;
            //  Current layer thickness at shot, receiver and midpoint
            double shotThickness = elevationLayers.get(n - 1).getValues()[shotGridRow][shotGridCol] - elevationLayers.get(n).getValues()[shotGridRow][shotGridCol];
            double receiverThickness = elevationLayers.get(n - 1).getValues()[receiverGridRow][receiverGridCol] - elevationLayers.get(n).getValues()[receiverGridRow][receiverGridCol];
            double midThickness = elevationLayers.get(n - 1).getValues()[midRow][midCol] - elevationLayers.get(n).getValues()[midRow][midCol];
            double shotChange = relativeError * shotThickness * 0.5;
            double receiverChange = relativeError * receiverThickness * 0.5;
            double midChange = relativeError * midThickness * 0.2;
            double newShotThickness = shotThickness + shotChange;
            double newReceiverThickness = receiverThickness + receiverChange;
            double newMidThickness = midThickness + midChange;
            //  Keep a minimum thickness of one unit
            if (newShotThickness < 1.0)
                newShotThickness = 1.0;
            if (newReceiverThickness < 1.0)
                newReceiverThickness = 1.0;
            if (newMidThickness < 1.0)
                newMidThickness = 1.0;
            // New elevations hang from layer n - 1, which this pass does not change. The minimum
            // of one unit keeps layer n below it at these cells.
            double shotElevation = elevationLayers.get(n - 1).getValues()[shotGridRow][shotGridCol] - newShotThickness;
            double receiverElevation = elevationLayers.get(n - 1).getValues()[receiverGridRow][receiverGridCol] - newReceiverThickness;
            double midElevation = elevationLayers.get(n - 1).getValues()[midRow][midCol] - newMidThickness;
            if (n == 2)
            {
                int layerTwo = 0;
            }
            elevationLayers.get(n).addWeightedSample(shotGridRow, shotGridCol, 0, (float)shotElevation, 1.0f);
            elevationLayers.get(n).addWeightedSample(receiverGridRow, receiverGridCol, 0, (float)receiverElevation, 1.0f);
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
        }
    }

    /**
     * Update the layer velocity at the shot and receiver positions of one trace.
     * 
     * @param t Trace row in the trace table
     * @param n Layer number
     */
    public void updateTraceVelocity(long t, int n)
    {
        // Per-trace velocity update of layer n, done in slowness and driven by the relative time
        // error. Also adds that error at both end cells of elevationCorrection.
        try
        {
            int rowIndex1 = traceTable.getInt(t, shotRowColumn);
            int rowIndex2 = traceTable.getInt(t, receiverRowTraceColumn);
            if (shotTable.getBoolean(rowIndex1, shotKilledColumn))
                return;
            if (receiverTable.getBoolean(rowIndex2, receiverKilledColumn))
                return;
            if (traceTable.getInt(t, killedColumn) > 0)
                return;
            observedTime = traceTable.getFloat(t, fbpUserColumn);
            if (observedTime < 0.0f)
                return;
            velocityTraceCounts[n]++;
            shotX = shotTable.getDouble(rowIndex1, shotEastingColumn);
            shotY = shotTable.getDouble(rowIndex1, shotNorthingColumn);
            (elevationLayers.get(0)).locateCell(shotX, shotY);
            shotGridRow = (elevationLayers.get(0)).cellRow;
            shotGridCol = (elevationLayers.get(0)).cellColumn;
            receiverX = receiverTable.getDouble(rowIndex2, receiverEastingColumn);
            receiverY = receiverTable.getDouble(rowIndex2, receiverNorthingColumn);
            (elevationLayers.get(0)).locateCell(receiverX, receiverY);
            receiverGridRow = (elevationLayers.get(0)).cellRow;
            receiverGridCol = (elevationLayers.get(0)).cellColumn;
            shotId = shotTable.getInt(rowIndex1, shotIdColumn);
            receiverId = receiverTable.getInt(rowIndex2, receiverIdColumn);
            offsetDistance = Math.sqrt((shotX - receiverX) * (shotX - receiverX) + (shotY - receiverY) * (shotY - receiverY));
            double modelTime = computeModelTime(n);
            if (modelTime < 0.0)
                return;
            float observed = observedTime / 1000.0f;
            float timeError = (float)(observed - modelTime);
            int traceRow = (int)t;
            layerErrorSum += Math.abs(timeError);
            layerTraceCount++;
            //  Grid cell of the midpoint
            double midX = (shotX + receiverX) / 2.0;
            double midY = (shotY + receiverY) / 2.0;
            (velocityLayers.get(0)).locateCell(midX, midY);
            int midRow = (velocityLayers.get(0)).cellRow;
            int midCol = (velocityLayers.get(0)).cellColumn;
            double relativeError = timeError / observed;
            //  Current slowness at shot, receiver and midpoint
            double shotSlowness = 1.0 / velocityLayers.get(n).getValues()[shotGridRow][shotGridCol];
            double receiverSlowness = 1.0 / velocityLayers.get(n).getValues()[receiverGridRow][receiverGridCol];
            double midSlowness = 1.0 / velocityLayers.get(n).getValues()[midRow][midCol];
            // Example: v = 7000 (slowness 1.4286e-4) with relative error 0.0783 adds 5.59e-6 to
            // the slowness, giving 1 / 1.4845e-4 = 6736. A late pick lowers the velocity.
            double shotChange = relativeError * shotSlowness * 0.5;
            double receiverChange = relativeError * receiverSlowness * 0.5;
            double midChange = relativeError * midSlowness * 0.2;
            double shotVelocity = 1.0 / (shotSlowness + shotChange);
            double receiverVelocity = 1.0 / (receiverSlowness + receiverChange);
            double midVelocity = 1.0 / (midSlowness + midChange);
            //  New velocities must lie between the mean velocities of the neighbouring layers
            double lowerLimit = 0.0;
            double upperLimit = 0.0;
            // Limits are exclusive. They are the grid means of the layers above and below; for the
            // deepest layer the upper limit is 28000. For n above layerCount both stay 0 and no
            // point is added. Each meanVelocity call scans the whole grid, so this costs two grid
            // scans per trace.
            if (n < layerCount)
            {
                lowerLimit = meanVelocity(n - 1);
                upperLimit = meanVelocity(n + 1);
            }
            if (n == layerCount)
            {
                lowerLimit = meanVelocity(n - 1);
                upperLimit = 28000.0;
            }
            if (shotVelocity > lowerLimit && shotVelocity < upperLimit)
                velocityLayers.get(n).addSample(shotX, shotY, (float)shotVelocity, 1.0f);
            if (receiverVelocity > lowerLimit && receiverVelocity < upperLimit)
                velocityLayers.get(n).addSample(receiverX, receiverY, (float)receiverVelocity, 1.0f);
            elevationCorrection.getValues()[shotGridRow][shotGridCol] += relativeError;
            elevationCorrection.getValues()[receiverGridRow][receiverGridCol] += relativeError;
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
        }
    }

    /**
     * Add the offset and observed time of one trace at its midpoint to the velocity grid.
     * 
     * @param t Trace row in the trace table
     * @param n Layer number
     */
    public void addTracePick(long t, int n)
    {
        // Adds offset and pick time (in ms) at the trace midpoint for the slope fit of layer n.
        // Only traces whose model time selects layer n are added.
        try
        {
            int rowIndex1 = traceTable.getInt(t, shotRowColumn);
            int rowIndex2 = traceTable.getInt(t, receiverRowTraceColumn);
            if (shotTable.getBoolean(rowIndex1, shotKilledColumn))
                return;
            if (receiverTable.getBoolean(rowIndex2, receiverKilledColumn))
                return;
            if (traceTable.getInt(t, killedColumn) > 0)
                return;
            observedTime = traceTable.getFloat(t, fbpUserColumn);
            if (observedTime < 0.0f)
                return;
            shotX = shotTable.getDouble(rowIndex1, shotEastingColumn);
            shotY = shotTable.getDouble(rowIndex1, shotNorthingColumn);
            (elevationLayers.get(0)).locateCell(shotX, shotY);
            shotGridRow = (elevationLayers.get(0)).cellRow;
            shotGridCol = (elevationLayers.get(0)).cellColumn;
            receiverX = receiverTable.getDouble(rowIndex2, receiverEastingColumn);
            receiverY = receiverTable.getDouble(rowIndex2, receiverNorthingColumn);
            (elevationLayers.get(0)).locateCell(receiverX, receiverY);
            receiverGridRow = (elevationLayers.get(0)).cellRow;
            receiverGridCol = (elevationLayers.get(0)).cellColumn;
            shotId = shotTable.getInt(rowIndex1, shotIdColumn);
            receiverId = receiverTable.getInt(rowIndex2, receiverIdColumn);
            offsetDistance = Math.sqrt((shotX - receiverX) * (shotX - receiverX) + (shotY - receiverY) * (shotY - receiverY));
            if (computeModelTime(n) < 0.0)
                return;
            double midX = (shotX + receiverX) / 2.0;
            double midY = (shotY + receiverY) / 2.0;
            velocityLayers.get(n).addRegressionSampleAt(midX, midY, (float)offsetDistance, observedTime, 1.0f);
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
        }
    }

    /**
     * Fit the velocity of a layer from the offsets and observed times of all traces.
     * 
     * @param n Layer number
     */
    public void fitVelocityFromPicks(int n)
    {
        try
        {
            long start = System.currentTimeMillis();
            // Partials are recomputed first because addTracePick uses computeModelTime to decide
            // which traces belong to layer n.
            computePartialTimes(n);
            layerErrorSum = 0.0;
            layerTraceCount = 0;
            velocityLayers.get(n).allocateRegressionArrays();
            for (long t = 0; t < traceTable.rowCount(); t++)
            {
                addTracePick(t, n);
            }
            velocityLayers.get(n).fitPlanes(1.0, false);
            //  Velocity is the inverse of the fitted slope (time in ms)
            for (int i = 0; i < gridRows; i++)
            {
                for (int j = 0; j < gridCols; j++)
                {
                    // With pick times in ms against offset, 1000 / slope is distance per second: a
                    // slope of 0.142857 gives 7000. A zero slope gives an infinite float velocity.
                    velocityLayers.get(n).getValues()[i][j] = 1000.0f / velocityLayers.get(n).slopeX[i][j];
                }
            }
            velocityLayers.get(n).refresh();
            long elapsedTime = (System.currentTimeMillis() - start) / 1000;
            meanVelocity(n);
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
        }
    }

    /**
     * Smooth an array with a moving average box of the given size.
     * 
     * @param values    Array to smooth
     * @param rowWindow Box size along the first index
     * @param colWindow Box size along the second index
     * @return Smoothed array
     */
    public double[][] boxSmooth(double[][] values, int rowWindow, int colWindow)
    {
        // Separable moving average using prefix sums: rows first, then columns. Each window is
        // clipped at the edges and divided by the cells it actually covers. A window w spans w / 2
        // cells on each side (integer division), so w = 4 and w = 5 both cover 5 cells. Example:
        // cols = 10, w = 5, j = 0 covers columns 0 .. 2 and divides by 3. An empty input throws at
        // values[0], is logged, and returns null.
        try
        {
            int rows = values.length;
            int cols = values[0].length;
            int[] rowHigh = new int[rows];
            int[] rowLow = new int[rows];
            int[] colHigh = new int[cols];
            int[] colLow = new int[cols];
            double[][] columnPrefix = new double[rows][cols];
            double[][] rowPrefix = new double[rows][cols];
            double[][] rowAverage = new double[rows][cols];
            double[][] smoothed = new double[rows][cols];
            //  Running sums along each row
            for (int i = 0; i < rows; i++)
            {
                rowPrefix[i][0] = values[i][0];
            }
            for (int j = 1; j < cols; j++)
            {
                for (int i = 0; i < rows; i++)
                {
                    rowPrefix[i][j] = values[i][j] + rowPrefix[i][j - 1];
                }
            }
            //  Window limits along each row
            for (int j = 0; j < cols; j++)
            {
                colHigh[j] = j + colWindow / 2;
                if (colHigh[j] > cols - 1)
                    colHigh[j] = cols - 1;
                // colLow is one cell before the window, so high - low is the window sum and
                // colHigh - colLow its cell count. -1 means the window starts at column 0.
                colLow[j] = j - colWindow / 2 - 1;
                if (colLow[j] < 0)
                    colLow[j] = -1;
            }
            //  Window limits along each column
            for (int i = 0; i < rows; i++)
            {
                rowHigh[i] = i + rowWindow / 2;
                if (rowHigh[i] > rows - 1)
                    rowHigh[i] = rows - 1;
                rowLow[i] = i - rowWindow / 2 - 1;
                if (rowLow[i] < 0)
                    rowLow[i] = -1;
            }
            //  Average along each row
            for (int i = 0; i < rows; i++)
            {
                for (int j = 0; j < cols; j++)
                {
                    double low;
                    if (colLow[j] == -1)
                        low = 0.0;
                    else
                        low = rowPrefix[i][colLow[j]];
                    double high = rowPrefix[i][colHigh[j]];
                    rowAverage[i][j] = (high - low) / (colHigh[j] - colLow[j]);
                }
            }
            //  Running sums along each column
            for (int j = 0; j < cols; j++)
            {
                columnPrefix[0][j] = rowAverage[0][j];
            }
            for (int i = 1; i < rows; i++)
            {
                for (int j = 0; j < cols; j++)
                {
                    columnPrefix[i][j] = rowAverage[i][j] + columnPrefix[i - 1][j];
                }
            }
            //  Average along each column
            for (int j = 0; j < cols; j++)
            {
                for (int i = 0; i < rows; i++)
                {
                    double low;
                    if (rowLow[i] == -1)
                        low = 0.0;
                    else
                        low = columnPrefix[rowLow[i]][j];
                    double high = columnPrefix[rowHigh[i]][j];
                    smoothed[i][j] = (high - low) / (rowHigh[i] - rowLow[i]);
                }
            }
            return smoothed;
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
        }
        return null;
    }

    /**
     * Update the velocity grid of a layer from all traces.
     *
     * @param L Layer number
     */
    public void updateVelocity(int L)
    {
        // Rebuilds the velocity grid of layer L from the per-trace updates, then smooths and
        // completes it. elevationCorrection is zeroed first because updateTraceVelocity adds to
        // it.
        try
        {
            elevationCorrection.fill(0.0f);
            long start = System.currentTimeMillis();
            computePartialTimes(L);
            layerErrorSum = 0;
            layerTraceCount = 0;
            velocityLayers.get(L).clear();
            for (long i = 0; i < traceTable.rowCount(); i++)
            {
                updateTraceVelocity(i, L);
            }
            if (L == 2)
            {
                int a = 0;
            }
            velocityLayers.get(L).smooth(velocitySmoothing);
            velocityLayers.get(L).computeGrid(0);
            long elapsedTime = (System.currentTimeMillis() - start) / 1000;
            meanVelocity(L);
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
        }
    }

    /**
     * Update the elevation grid of a layer from all traces.
     *
     * @param L Layer number
     */
    public void updateElevation(int L)
    {
        try
        {
            // Partials are computed from the current grid before it is cleared, and the per-trace
            // passes read them.
            computePartialTimes(L);
            elevationLayers.get(L).clear();
            for (long i = 0; i < traceTable.rowCount(); i++)
            {
                updateTraceElevation(i, L);
            }
            if (L == 1)
            {
                int a = 0;
            }
            if (L == 2)
            {
                int b = 0;
            }
            elevationLayers.get(L).smooth(elevationSmoothing);
            elevationLayers.get(L).computeGrid(0);
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
        }
    }

    /**
     * Sample the elevation and velocity of every layer into a section.
     */
    public void sampleSection(SectionAligner section)
    {
        // A null section is ignored. Layer elevations go to coordinates and layer velocities to
        // weights, both indexed [layer][column], so each needs layerCount + 1 rows and columnCount
        // columns.
        try
        {
            if (section == null)
                return;
            int cols = section.columnCount;
            double dist = section.segmentLength;
            double az = section.bearing;
            double X = section.firstEasting;
            double Y = section.firstNorthing;
            for (int k=0; k<cols; k++)
            {
                double x = X + k*dist*Math.cos(az);
                double y = Y + k*dist*Math.sin(az);
                for (int layer=0; layer<=layerCount; layer++)
                {
                    double z = elevationLayers.get(layer).valueAt(x, y);
                    double vel = velocityLayers.get(layer).valueAt(x, y);
                    
                    section.coordinates[layer][k] = z;
                    section.weights[layer][k] = vel;
                }
            }
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
        }
    }

    /**
     *  Fetch the trace records of a shot.
     * 
     *  @param shotId ID number of selected shot record
     */
    public void fetchShot(int shotId)
    {
        // Selects the records whose ShotID lies in shotId .. shotId, then joins the shot and
        // receiver table values onto them.
        try
        {
            shotRecords.reset(false);
            traceQuery.filter(shotRecords, "ShotID", shotId, shotId);
            //  Find associated values of shots and receivers
            associateValues();
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
        }
    }

    /**
     *  Associate values from shot and receiver tables with the selected records.
     */
    public void associateValues()
    {
        // With no records, nothing is reset or joined.
        try
        {
            //  Check if traces have been selected
            if (shotRecords.getRecordCount() < 1)
                return;
            //  Reset the flags of each trace
            for (int i=0; i<shotRecords.getRecordCount(); i++)
            {
                shotRecords.getRecord(i).selected = false;
                shotRecords.getRecord(i).visible = false;
                shotRecords.getRecord(i).updated = false;
                shotRecords.getRecord(i).tagged = false;
                shotRecords.getRecord(i).locked = false;
            }
            addShotValues(shotRecords);
            addReceiverValues(shotRecords);
        }          
        catch (Exception e)
        {
            ErrorLogger.log(e);
        }
    }    

    /**
     *  Add columns from the shot table to each selected record.
     */
    public void addShotValues(DataSet records)
    {
        // prepareColumns refills the shared columnIndices and columnIsFloat arrays for shotTable.
        // addReceiverValues overwrites them for receiverTable, so each join must refill them right
        // before its loop.
        try
        {
            //  Decide whether the active trace header set includes ShotID
            if (!records.getHeaders().hasColumn("Trace", "ShotID"))
                return;
            int shotColumnIndex = records.getHeaders().getColumnIndex("Trace", "ShotID");
            //  Column for shot row number into the shot table
            int shotRowColumnIndex = records.getHeaders().addColumn("Shot", "ShotRow", DataType.Int);
            int sc = 0;
            prepareColumns(records, shotTable);
            for (int i=0; i<records.getRecordCount(); i++)
            {
                //  Expand the trace row with associated shot values
                DataRow shot = records.getRecord(i).getRow();
                int shotId = shot.getInt(shotColumnIndex);
                boolean valid = shotIndex.contains(shotId);
                if (!valid)
                {
                    boolean b = true;
                }
                int rowNumber = shotIndex.getRow(shotId);
                //  Add the shot row index
                shot.setValue(shotRowColumnIndex, rowNumber);
                //  Add columns from the shot table to the trace
                for (int j = 0; j < shotTable.getColumnCount(); j++)
                {
                    if (columnIsFloat[j])
                        shot.setDouble(columnIndices[j], shotTable.getDouble(rowNumber, j));
                    else
                        shot.setValue(columnIndices[j], shotTable.getInt(rowNumber, j));
                }
            }
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
        }
    }
    
    /**
     *  Add columns from the receiver table to each selected record.
     */
    public void addReceiverValues(DataSet records)
    {
        try
        {
            //  Decide whether the active trace header set includes ReceiverID
            if (!records.getHeaders().hasColumn("Trace", "ReceiverID"))
                return;
            int receiverColumnIndex = records.getHeaders().getColumnIndex("Trace", "ReceiverID");
            //  Column for receiver row number into the receiver table
            int receiverRowColumnIndex = records.getHeaders().addColumn("Receiver", "ReceiverRow", DataType.Int);
            prepareColumns(records, receiverTable);
            for (int i=0; i<records.getRecordCount(); i++)
            {
                //  Expand the trace row with associated receiver values
                DataRow receiver = records.getRecord(i).getRow();
                int receiverId = receiver.getInt(receiverColumnIndex);
                int rowNumber = receiverIndex.getRow(receiverId);
                //  Add the receiver row index
                receiver.setValue(receiverRowColumnIndex, rowNumber);
                //  Add columns from the receiver table to the trace
                for (int j = 0; j < receiverTable.getColumnCount(); j++)
                {
                    if (columnIsFloat[j])
                        receiver.setDouble(columnIndices[j], receiverTable.getDouble(rowNumber, j));
                    else
                        receiver.setValue(columnIndices[j], receiverTable.getInt(rowNumber, j));
                }
            }
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
        }
    }
    
    /**
     *  Add the columns of a shot or receiver table to the records.
     * 
     *  @param records Selected records
     *  @param table Table whose columns will be added
     */
    protected void prepareColumns(DataSet records, DataTable table)
    {
        // An array is replaced by one of column count + 20 slots whenever it holds no more slots
        // than the table has columns. Example: 50 columns against the initial 50 slots reallocates
        // to 70. Old contents are dropped; every slot in use is rewritten below.
        try
        {
            //  Make sure index and type arrays are long enough
            if (columnIndices.length <= table.getColumnCount())
                columnIndices = new int[20 + table.getColumnCount()];
            if (columnTypes.length <= table.getColumnCount())
                columnTypes = new DataType[20 + table.getColumnCount()];
            if (columnIsFloat.length <= table.getColumnCount())
                columnIsFloat = new boolean[20 + table.getColumnCount()];
 
            String tableName = table.getName();
            //  Transfer each column to indices and type
            for (int i = 0; i < table.getColumnCount(); i++)
            {
                String columnName = table.getColumnName(i);
                columnTypes[i] = table.getColumnType(i);
                //  Add new column to records if it does not already exist
                columnIndices[i] = records.getHeaders().addColumn(tableName, columnName, columnTypes[i]);
                columnIsFloat[i] = columnTypes[i] == DataType.Double || columnTypes[i] == DataType.Float;
            }
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
        }
    }

    /**
     *  Zero the residual, product and error columns of all traces.
     */
    public void clearResiduals()
    {
        // Zeroes the residual, product and error columns so traces skipped in the next pass
        // contribute nothing.
        try
        {
            for (long i=0; i<traceTable.rowCount(); i++)
            {
                traceTable.setFloat(i, residualColumn, 0.0f);
                traceTable.setFloat(i, productColumn, 0.0f);
                traceTable.setFloat(i, errorColumn, 0.0f);
            }
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
        }
    }
    
    /**
     *  Zero the change factor columns of all traces.
     */
    public void clearChangeFactors()
    {
        try
        {
            for (long i=0; i<traceTable.rowCount(); i++)
            {
                traceTable.setFloat(i, shotChangeFactorColumn, 0.0f);
                traceTable.setFloat(i, receiverChangeFactorColumn, 0.0f);
            }
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
        }
    }

    /**
     *  Zero all stacking grids and partial time arrays.
     */
    public void clearStacks()
    {
        try
        {
            elevationStep.fill(0.0f);
            elevationCorrection.fill(0.0f);
            stepNumerator.fill(0.0f);
            stepDenominator.fill(0.0f);
            fill(shotPartialA, 0.0f);
            fill(shotPartialB, 0.0f);
            fill(receiverPartialA, 0.0f);
            fill(receiverPartialB, 0.0f);
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
        }
    }

    /**
     * Set every element of the array to a value.
     * @param array
     * @param value
     */
    public void fill(float[][][] array, float value)
    {
        try
        {
            // Sizes come from the first row, so every row must be at least that long. An empty
            // outer array throws at array[0] and is only logged.
            int dim1 = array.length;
            int dim2 = array[0].length;
            int dim3 = array[0][0].length;
            for (int i = 0; i < dim1; i++)
            {
                for (int j = 0; j < dim2; j++)
                {
                    for (int k = 0; k < dim3; k++)
                    {
                        array[i][j][k] = value;
                    }
                }
            }
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
        }
    }

    /**
     * Set every element of the array to a value.
     * @param array
     * @param value
     */
    public void fill(float[][] array, float value)
    {
        try
        {
            int dim1 = array.length;
            int dim2 = array[0].length;
            for (int i = 0; i < dim1; i++)
            {
                for (int j = 0; j < dim2; j++)
                {
                    array[i][j] = value;
                }
            }
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
        }
    }

    /**
     * Set every element of the array to a value.
     * @param array
     * @param value
     */
    public void fill(double[][] array, double value)
    {
        try
        {
            int dim1 = array.length;
            int dim2 = array[0].length;
            for (int i = 0; i < dim1; i++)
            {
                for (int j = 0; j < dim2; j++)
                {
                    array[i][j] = value;
                }
            }
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
        }
    }

    /**
     * Set every element of the array to a value.
     * @param array
     * @param value
     */
    public void fill(int[][] array, int value)
    {
        try
        {
            int dim1 = array.length;
            int dim2 = array[0].length;
            for (int i = 0; i < dim1; i++)
            {
                for (int j = 0; j < dim2; j++)
                {
                    array[i][j] = value;
                }
            }
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
        }
    }

    /**
     * Set every element of the array to a value.
     * @param array
     * @param value
     */
    public void fill(float[] array, float value)
    {
        try
        {
            int dim = array.length;

            for (int i = 0; i < dim; i++)
            {
                array[i] = value;
            }
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
        }
    }

    /**
     * Set every element of the array to a value.
     * @param array
     * @param value
     */
    public void fill(double[] array, double value)
    {
        try
        {
            int dim = array.length;

            for (int i = 0; i < dim; i++)
            {
                array[i] = value;
            }
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
        }
    }

    /**
     * Return the number of non-surface layers in the model
     * @return The count of model layers, excluding top layer
     */
    public int getLayerCount()
    {
        return layerCount;
    }

    /**
     * Compute the model one layer at a time.
     * This routine assumes we have already established an initial model.
     */
    public void computeModel()
    {
        // Full run: builds the trace table and fits layer 1 velocity from picks. Then, for each
        // layer, runs 10 rounds of elevation update followed by velocity update. Requires an
        // initialized model and the column fields set by initializeWaterLayer.
        try
        {
            long start = System.currentTimeMillis();
            for (int i=0; i<=layerCount; i++)
            {
                System.out.println("Layer " + i + " Initial Elevation: " + meanElevation(i));
                System.out.println("Layer " + i + " Initial Velocity: " + meanVelocity(i));
            }
            buildTraceTable();
            fitVelocityFromPicks(1);
          
            for (int i=1; i<=layerCount; i++)
            {
                System.out.println("Updating layer " + i);             
                for (int l=0; l<10; l++)
                {
                    errorSum = 0;
                    errorCount = 0;
                    elevationTraceCounts[i] = 0;
                    velocityTraceCounts[i] = 0;
                    updateElevation(i);
                    updateVelocity(i);
                    // errorSum and errorCount come only from the traces of updateElevation,
                    // because updateVelocity adds to layerErrorSum instead. 0 / 0 prints NaN when
                    // no trace was usable.
                    double temp = errorSum / errorCount;
                    System.out.println("     Iteration " + (l + 1) + ": error = " + temp);
                }
            }

            long elapsedTime = (System.currentTimeMillis() - start) / 1000;
            System.out.println("Total model update time: " + elapsedTime + " seconds");
            for (int i=0; i<=layerCount; i++)
            {
                System.out.println("Layer " + i + " Elevation: " + meanElevation(i));
                System.out.println("Layer " + i + " Velocity: " + meanVelocity(i));
            }
            // The trace directory is wiped here, so buildTraceTable must run again before any
            // further trace pass.
            FileUtils.resetDirectory(traceDir);
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
        }
    }

    /**
     * Each of the n passes rebuilds the trace table, updates layer 1 once, and wipes the trace
     * directory again.
     */
    public void runSingleLayer(int n)
    {
        try
        {
            for (int i = 0; i < n; i++)
            {
                buildTraceTable();
                updateElevation(1);
                updateVelocity(1);
                meanElevation(1);
                meanVelocity(1);
                FileUtils.resetDirectory(traceDir);
            }  
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
        }
    }

    /**
     * Sets layers 0 and 1 only, so it needs at least two layers in each list. Any exception is
     * swallowed without logging.
     */
    public void setTestModel()
    {
        try
        {
            velocityLayers.get(0).fill(4000.0f);
            velocityLayers.get(1).fill(8000.0f);
            elevationLayers.get(1).fill(4500.0f);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * One layer 250 units below the top surface, 3300 over 7000. Since 3300 < 7000, the refraction
     * angle stays defined (asin(0.4714)).
     */
    public void initializeTestModel()
    {
        try
        {
            float[] velocities = new float[2];
            float[] thicknesses = new float[1];
            velocities[0] = 3300.0f;
            velocities[1] = 7000.0f;
            thicknesses[0] = 250.0f;
            initializeModel(1, velocities, thicknesses);
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
        }
    }

    public void scaleShotStatics()
    {
        try
        {
            DataSet session = new DataSet();
            for (int i=0; i< shotTable.getRowCount(); i++)
            {
                //  Fetch all the traces for each shot
                shotId = i + 1000;
                shotRowIndex = shotIndex.getRow(shotId);
                RefractionProject.getInstance().loadShot(session, shotId, false);
                int count = session.getRecordCount();
                session.getHeaders().getColumnIndex("Trace", "GliChangeFactorShot");
                int traceIndexColumn = session.getHeaders().getColumnIndex("Trace", "TraceIndex");
                for (int j=0; j<count; j++)
                {
                    session.getRecord(j).getRow().getDouble(traceIndexColumn);
                }
            }
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
        }
    }

    public void listTraceEntries()
    {
        try
        {
            for (String entry : (ArrayList<String>) (ArrayList) traceTable.getColumnNames())
            {
            }
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
        }
    }

    /**
     * Mean elevation of a layer over the grid.
     * @param n Layer number
     * @return Mean elevation
     */
    public double meanElevation(int n)
    {
        try
        {
            // The grid product is computed in int before widening; an empty grid gives 0 / 0 =
            // NaN.
            double count = gridRows * gridCols;
            double mean = 0.0;
            for (int i = 0; i < gridRows; i++)
            {
                for (int j = 0; j < gridCols; j++)
                {
                    mean = mean + elevationLayers.get(n).getValues()[i][j];
                }
            }
            return mean/count;
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
        }
        return 0;
    }

    /**
     * Mean velocity of a layer over the grid.
     * @param n Layer number
     * @return Mean velocity
     */
    public double meanVelocity(int n)
    {
        try
        {
            double count = gridRows * gridCols;
            double mean = 0.0;
            for (int i = 0; i < gridRows; i++)
            {
                for (int j = 0; j < gridCols; j++)
                {
                    mean = mean + velocityLayers.get(n).getValues()[i][j];
                }
            }
            return mean / count;
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
        }
        return 0;
    }

    /*
     *  Compute static corrections and store them in shot and receiver tables
     */
    public void computeStatics()
    {
        // Adds STATICS_GLI to both tables when absent, reuses it otherwise, and saves that column.
        // Relies on the easting and northing column fields set by initializeWaterLayer or
        // computePartialTimes.
        try
        {
            //  Find weathering layer and compute statics from one-way travel times
            double greenVelocity = 4800;
            String staticColumnName = "STATICS_GLI";
            //  Add static term to shot and receiver tables
            int shotStaticColumn, receiverStaticColumn;
            if (shotTable.hasColumn(staticColumnName))
                shotStaticColumn = shotTable.getColumnIndex(staticColumnName);
            else
                shotStaticColumn = shotTable.addColumn(staticColumnName, DataType.Float);
            if (receiverTable.hasColumn(staticColumnName))
                receiverStaticColumn = receiverTable.getColumnIndex(staticColumnName);
            else
                receiverStaticColumn = receiverTable.addColumn(staticColumnName, DataType.Float);
            //  Find layer below top layer to be interpreted as refracting layer
            Extent zBounds = new Extent();
            (elevationLayers.get(1)).computeRange(zBounds);
            // The reference level is 10 units below the lowest point of layer 1, truncated toward
            // zero by the int cast: a minimum of -160.7 gives -170.7, kept as -170.
            double refractingLayer = (int)(zBounds.getMin() - 10.0);
            //  Compute the static for each shot and receiver
            for (int i=0; i<shotTable.getRowCount(); i++)
            {
                double sX = shotTable.getDouble(i, shotEastingColumn);
                double sY = shotTable.getDouble(i, shotNorthingColumn);
                double z0 = (elevationLayers.get(0)).valueAt(sX, sY);
                double z1 = (elevationLayers.get(1)).valueAt(sX, sY);
                // Static in ms. Example: z0 = 100, z1 = -150, reference -170, velocities 3300 and
                // 7000 give (290 / 4800 - (250 / 3300 + 20 / 7000)) * 1000 = (0.06042 - 0.07862) *
                // 1000 = -18.2 ms.
                double staticShift = ((120.0 - refractingLayer)/greenVelocity - ((z0 - z1)/(velocityLayers.get(0)).valueAt(sX, sY) + (z1 - refractingLayer)/(velocityLayers.get(1)).valueAt(sX, sY))) * 1000.0;
                //  Add static to the table in correct column and row
                shotTable.setFloat(i, shotStaticColumn, (float)staticShift);
            }
            for (int i=0; i<receiverTable.getRowCount(); i++)
            {
                double rX = receiverTable.getDouble(i, receiverEastingColumn);
                double rY = receiverTable.getDouble(i, receiverNorthingColumn);
                double z0 = (elevationLayers.get(0)).valueAt(rX, rY);
                double z1 = (elevationLayers.get(1)).valueAt(rX, rY);
                double staticShift = ((120.0 - refractingLayer)/greenVelocity - ((z0 - z1)/(velocityLayers.get(0)).valueAt(rX, rY) + (z1 - refractingLayer)/(velocityLayers.get(1)).valueAt(rX, rY))) * 1000.0;
                //  Add static to the table in correct column and row
                receiverTable.setFloat(i, receiverStaticColumn, (float)staticShift);
            }
            //  Update the geometry database to store results
            RefractionProject.getInstance().getGeometryDatabase().saveColumn(shotTable, staticColumnName);
            RefractionProject.getInstance().getGeometryDatabase().saveColumn(receiverTable, staticColumnName);
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
        }
    }

    /**
     * Save the elevation and velocity layers of the model.
     */
    public void save()
    {
        try
        {
            // Writes nothing unless the model is initialized and its name has at least 2
            // characters.
            if (!initialized)
            {
                System.out.println("Model not initialized; not saving");
                return;
            }
            if (modelName == null)
            {
                System.out.println("Model does not have a name; not saving");
                return;
            }
            
            if (modelName.length() < 2)
            {
                System.out.println("Model name is too short; not saving");
                return;
            }
            String modelsPath = RefractionProject.getInstance().getModelRootPath();
            // The model directory is reset before writing. Otherwise files from an earlier save
            // with more layers would remain and raise the layer count that load derives from the
            // file count.
            FileUtils.resetDirectory(modelsPath + "/" + modelName);
            String modelPath = FileUtils.combine(modelsPath, modelName);
            if (1000 == 1000)
            {
                //  Save the elevation and velocity grids
                for (int i=0; i<=layerCount; i++)
                {
                    Grid3D elevation = elevationLayers.get(i);
                    // load parses the names model.elevationN and model.velocityN, with N counted
                    // from 0.
                    String elevationName = "model.elevation" + i;
                    elevation.save(modelPath + "/" + elevationName);
                    Grid3D velocity = velocityLayers.get(i);
                    String velocityName = "model.velocity" + i;
                    velocity.save(modelPath + "/" + velocityName);
                }
            }
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
        }
    }

    /**
     * Load a model with the given name.
     * 
     * @param newName New model name
     */
    public void load(String newName)
    {
        try
        {
            modelName = newName;
            // Starts at -1 and rises by one per elevation file, so files elevation0 .. elevation2
            // give layerCount 2.
            layerCount = -1;
            elevationLayers = new ArrayList<Grid3D>();
            velocityLayers = new ArrayList<Grid3D>();
            String modelPath = RefractionProject.getInstance().getModelRootPath() + "/" + newName;
            if (FileUtils.exists(modelPath))
            {
                //  Create the grids
                ArrayList<String> directoryList = FileUtils.listFiles(modelPath, false);
                if (!modelPath.endsWith("/"))
                    modelPath += "/";
                for (String fileName : directoryList)
                {
                    //  Check whether this is an elevation or velocity file
                    String name = fileName.substring(6);
                    // name is the file name without its 6-character prefix "model.". A name
                    // shorter than 6 characters throws, which stops the load before initialized is
                    // set below.
                    if (name.startsWith("elevation"))
                    {
                        elevationLayers.add(RefractionProject.getInstance().newGrid3D());  //  Use project dimensions
                        layerCount++;
                    }
                    if (name.startsWith("velocity"))
                    {
                        velocityLayers.add(RefractionProject.getInstance().newGrid3D());
                    }
                }
                //  Read the elevation and velocity files
                for (String fileName : directoryList)
                {
                    String fullName = modelPath + fileName;
                    String name = fileName.substring(6);
                    if (name.startsWith("elevation"))
                    {
                        int i = 0;
                        // "elevation" has 9 characters and "velocity" 8, so the rest is the layer
                        // number. It indexes lists sized by the file count, so layer numbers must
                        // run from 0 without gaps.
                        int index = NumberFormatter.parseInt(name.substring(9), i);
                        elevationLayers.get(index).load(fullName);
                    }
                    else if (name.startsWith("velocity"))
                    {
                        int i = 0;
                        int index = NumberFormatter.parseInt(name.substring(8), i);
                        velocityLayers.get(index).load(fullName);
                    }
                }

                // With no elevation file, elevationLayers.get(0) below throws and the load stops
                // before initialized is set.
                elevationStep = RefractionProject.getInstance().newGrid3D();
                elevationCorrection = RefractionProject.getInstance().newGrid3D();
                //  Make partial time arrays
                shotPartialA = new float[shotTable.getRowCount()][layerCount + 1];
                shotPartialB = new float[shotTable.getRowCount()][layerCount + 1];
                receiverPartialA = new float[receiverTable.getRowCount()][layerCount + 1];
                receiverPartialB = new float[receiverTable.getRowCount()][layerCount + 1];            

                //  Make grids for averaging elevation step
                gridRows = elevationLayers.get(0).getRowCount();
                gridCols = elevationLayers.get(0).getColumnCount();
                stepNumerator = RefractionProject.getInstance().newGrid3D();
                stepDenominator = RefractionProject.getInstance().newGrid3D();
                hitCount = new int[gridRows][gridCols];
                searchDirection = new double[gridRows][gridCols];
                gradient = new double [gridRows][gridCols];
                newGradient = new double [gridRows][gridCols];
                elevationTraceCounts = new int[layerCount + 1];
                velocityTraceCounts = new int[layerCount + 1];
               
                // load does not call initializeWaterLayer, so the shot and receiver column fields
                // keep whatever values they had.
                initialized = true;
            }
            else
            {
                System.out.println("Model does not exist");
            }
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
        }
    }

    /**
     *  Return name of the current model
     */
    public String getModelName()
    {
        return modelName;
    }
    
    public boolean isInitialized()
    {
        return initialized;
    }

    /**
     *  Drop the layers, so the model must be initialized again (e.g. for a new refractor count)
     */
    public void clear()
    {
        elevationLayers = new ArrayList<Grid3D>();
        velocityLayers = new ArrayList<Grid3D>();
        layerCount = 0;
        initialized = false;
    }
    
    public ArrayList<Grid3D> getElevationLayers()
    {
        return elevationLayers;
    }
    
    public ArrayList<Grid3D> getVelocityLayers()
    {
        return velocityLayers;
    }
    
}
