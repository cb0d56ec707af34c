/*
 * Maintains a per-branch refraction delay-time model for a survey project and applies it to trace
 * gathers. The constructor fixes the grid geometry from ProjectDescription.xml, building that file
 * from the survey extent when it is absent, loads the branch model from Branch.xml and opens the
 * history log. Later methods share that branch model, the project description, the grid cache and
 * one working grid whose transect each time computation rebuilds. smoothVelocityGrid reads the
 * accumulators that updateVelocitySums adds to and resetVelocitySums zeroes. Table methods derive,
 * clamp and clear per-branch columns in memory and in the geometry database, while gather methods
 * compute travel times, shift trace samples by the enabled statics and record pick errors.
 */
package com.BrasaLin.refraction;

import com.PecosCore.Data.DataRow;
import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.Data.MessageLog;
import com.PecosCore.Data.ParamFile;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.EnsembleUtil;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.util.ColumnNames;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.FileUtils;
import com.BrasaLin.database.Database;
import com.BrasaLin.grid2.SurfaceGrid;
import com.BrasaLin.grid2.TransectPoint;
import com.BrasaLin.survey.RefractionProject;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class DelayTimeAnalysis
{
    /**
     * Role prefixes that gridName joins with a branch number to name each grid and its file;
     * VELOCITY, MAGNITUDE and AZIMUTH are the three grids read by computeAnisotropicTime.
     */
    private static final String VELOCITY = "Velocity";
    private static final String MAGNITUDE = "Magnitude";
    private static final String AZIMUTH = "Azimuth";
    /**
     * Names of the accumulator layers kept inside each velocity grid: updateVelocitySums adds to
     * them, resetVelocitySums zeroes them and smoothVelocityGrid reads SumW and SumWF to move the
     * velocities.
     */
    private static final String WEIGHTED_SUM = "SumW";
    private static final String WEIGHTED_VALUE_SUM = "SumWF";
    private static final String ERROR_SUM = "SumError";
    private static final String COUNT_SUM = "Count";
    
    /**
     * Returns true when the standard-analysis flag is set, when any branch from 1 to the highest
     * refractor has neither a cached nor a saved velocity grid, or when the check throws. With no
     * branches and the flag clear it returns false. hasGrid never creates a grid, so asking does
     * not change the answer, but a later getGrid call writes a file and can turn a true into a
     * false.
     */
    public boolean needsVelocityRebuild()
    {
        try {
            if (standardVelocityAnalysis)
                return true;
            
            int nBranches = getBranches().getMaxRefractor();
            for (int branch = 1; branch <= nBranches; branch++) {
                if (!hasGrid(branch, VELOCITY))
                    return true;
            }
            return false;
        }
        catch(Exception e) 
        {
            ErrorLogger.log(e);
            return true;
        }        
    }
    
    /**
     * Plain negation of needsVelocityRebuild; computeTravelTimes uses it to choose grid-based
     * times over offset-based ones.
     */
    public boolean hasVelocityGrids()
    {
        return !needsVelocityRebuild();
    }

    /**
     * Stores the negation of state in the field and in the project description under
     * StandardVelocityAnalysis, then writes the description file, so passing true clears the flag
     * and lets needsVelocityRebuild depend on the grids alone. Failures are logged, not thrown.
     */
    public void setStandardVelocityAnalysis(boolean state)
    {
        try {
            standardVelocityAnalysis = !state;
            projectDescription.setBoolean("StandardVelocityAnalysis", standardVelocityAnalysis);
            saveProjectDescription();
        }
        catch(Exception e) 
        {
            ErrorLogger.log(e);
        }        
    }
    
    /**
     * Read back from the project description in the constructor with a default of true; while
     * true, needsVelocityRebuild and hasVelocityGrids ignore the saved grids.
     */
    protected boolean standardVelocityAnalysis = true;
    
    /**
     * Cell size shared by the working grid and each new branch grid; the constructor replaces this
     * value with 100, or 300 for large-scale projects, and then with any size stored in the
     * project description.
     */
    protected double analysisGridSize = 300;
    
    /**
     * Geometry for new grids; these defaults survive only when the project description lacks the
     * matching keys, since the constructor reads all four from it.
     */
    protected double gridOriginX = 0.0;
    protected double gridOriginY = 0.0;
    protected int gridCountX = 10;
    protected int gridCountY = 10;
    
    protected String projectPath;
    
    /**
     * Working grid with the project geometry whose transect is rebuilt by computeIsotropicTime and
     * computeAnisotropicTime; updateVelocitySums walks the transect the isotropic call leaves
     * behind, so no other time computation may run between those two steps.
     */
    protected SurfaceGrid grid;
    
    /**
     * Joins role and branch, so branch 2 of VELOCITY gives Velocity_2; the same string serves as
     * the cache key and as the file name.
     */
    public String gridName(int branch, String gridType)
    {
        return gridType + "_" + String.valueOf(branch);
    }

    /**
     * Builds the file path inside gridsPath, for example gridsPath/Velocity_2.
     */
    public String gridPath(int branch, String gridType)
    {
        return gridsPath + "/" + gridName(branch, gridType);
    }
    
    /**
     * Grids already loaded or created, keyed by gridName; getGrid fills it, so each branch and
     * role is read from disk once and later edits through the returned object act on the cached
     * instance.
     */
    protected HashMap<String, SurfaceGrid>  gridCache = new HashMap<String, SurfaceGrid>();
    
    /**
     * Writes each branch's velocity grid into that branch's velocity column of the shot and
     * receiver tables, then saves the grid. For a branch with no grid, getGrid first creates and
     * saves one with the project geometry. An error is logged and stops the remaining branches.
     */
    public void loadVelocityValues()
    {
        try {
            int nBranches = getBranches().getMaxRefractor();
            for (int branch = 1; branch <= nBranches; branch++) 
            {
                String velocityCol = ColumnNames.velocityColumn(branch);
                
                String gName = gridName(branch, VELOCITY);
                
                getGrid(branch, VELOCITY).surfaceToTable(projectRef.get().getShotTable(), velocityCol);
                getGrid(branch, VELOCITY).surfaceToTable(projectRef.get().getReceiverTable(), velocityCol);
                saveGrid(branch, VELOCITY);
            }
        }
        catch(Exception e) 
        {
            ErrorLogger.log(e);
        }
    }

    /**
     * Reverse direction of loadVelocityValues: adds points from both tables' velocity column for
     * each branch into that branch's velocity grid, then saves it.
     */
    public void fillVelocityGrids()
    {
        try {
            int nBranches = getBranches().getMaxRefractor();
            for (int branch = 1; branch <= nBranches; branch++) 
            {
                String velocityCol = ColumnNames.velocityColumn(branch);
                
                String gName = gridName(branch, VELOCITY);
                
                getGrid(branch, VELOCITY).addPointsFromTables(projectRef.get().getShotTable(), projectRef.get().getReceiverTable(), velocityCol);
                saveGrid(branch, VELOCITY);
            }
        }
        catch(Exception e) 
        {
            ErrorLogger.log(e);
        }
    }
    
    /**
     * Moves each well-sampled cell of a branch's velocity grid against its averaged time ratio,
     * then fills poorly sampled cells outward from good ones. percentSwingAllowed bounds the ratio
     * and percentWeightRequired sets the minimum weight as a percentage of the mean weight.
     * Nothing here saves the grid. Exceptions are logged and rethrown.
     */
    public void smoothVelocityGrid(int branch, float percentSwingAllowed, float percentWeightRequired) throws Exception
    {
        try {
            float [][]velocity = getGrid(branch, VELOCITY).getValues();
            float [][]sumW = getGrid(branch, VELOCITY).namedGrid(WEIGHTED_SUM);
            float [][]sumWF = getGrid(branch, VELOCITY).namedGrid(WEIGHTED_VALUE_SUM);
            float [][]sumError = getGrid(branch, VELOCITY).namedGrid(ERROR_SUM);
            float [][]sumCount = getGrid(branch, VELOCITY).namedGrid(COUNT_SUM);
            
            int nRows = getGrid(branch, VELOCITY).getRowCount();
            int nCols = getGrid(branch, VELOCITY).getColCount();
            
            // determine the average of the sumW values above 0.25:
            
            double sumAll = 0.0;
            // Starting the count at 0.01 keeps the division defined when no cell exceeds 0.25,
            // giving aveW 0. Example: weights 1, 2 and 0.1 give sumAll 3 over 2.01, so aveW is
            // about 1.49.
            double nOfAll = 0.01;
            for (int row = 0; row < nRows; row++)
            {
                for (int col = 0; col < nCols; col++)
                {
                    if (sumW[row][col] > 0.25) {
                        sumAll += sumW[row][col];
                        nOfAll++;
                    }
                }
            }
            
            double aveW = sumAll / nOfAll;
    
            // Example: percentWeightRequired 50 with aveW 1.49 needs a cell weight above about
            // 0.75. When aveW is 0, minWeight is 0 and any cell with positive weight passes.
            float minWeight = (float)(0.01 * percentWeightRequired * aveW);
            
            // cells with enough weight are moved toward their weighted average ratio;
            // the others are marked unused:
            
            boolean [][]useCell = new boolean[nRows][nCols];
            boolean [][]nextUseCell = new boolean[nRows][nCols];
            
            // Bounds are reciprocal: a 20 percent swing gives a maximum ratio of 1.2 and a minimum
            // of 1/1.2, about 0.833.
            float maxVelocityMult = 1.0f + 0.01f*percentSwingAllowed;
            float minVelocityMult = 1.0f / maxVelocityMult;
            // Fraction of the clamped correction applied in one call, so repeated rounds approach
            // the target gradually rather than jumping to it.
            float smoothFactor = 0.6f;
            
            for (int row = 0; row < nRows; row++)
            {
                for (int col = 0; col < nCols; col++)
                {
                    useCell[row][col] = false;
                    float avgVel = velocity[row][col];
                    float wgtSum = sumW[row][col];
                    float wgtAvg = sumWF[row][col];
                    
                    // Cells at or below minWeight are left for the fill stage.
                    if (wgtSum > minWeight)  {
                        useCell[row][col] = true;
                        
                        // SumWF over SumW is the weight-averaged ratio of picked to modelled time.
                        // A ratio above one means slow arrivals, so subtracting the correction
                        // lowers the velocity: velocity 2000 with ratio 1.1 gives correction 200
                        // and new velocity 2000 - 0.6*200 = 1880.
                        float avgRatio = wgtAvg / wgtSum;
                        avgRatio = Math.max(Math.min(avgRatio, maxVelocityMult), minVelocityMult);
                        
                        float correction = (avgVel * avgRatio) - avgVel;
                        
                        float newVelocity = avgVel - smoothFactor * correction;
                        
                        velocity[row][col] = newVelocity;
                    }
                    else {
                        useCell[row][col] = false;
                        // Unused cells get a token weight of one percent of the mean; their
                        // velocity is replaced in the fill stage once a used cell lies next to
                        // them.
                        sumW[row][col] = 0.01f * (float)aveW;
                    }
                }
            }
            
            // an unused cell touching a used cell gets the inverse-distance average of the
            // used cells within four cells of it.  repeat until a pass fills no cell:
            
            boolean foundUsedTile = true;
            // Each pass reads only cells used at its start; nextUseCell collects the cells it
            // fills, so a filled cell feeds its neighbours only from the next pass and the filled
            // region grows one ring per pass. If no cell passed the weight test, the first pass
            // fills nothing and the loop ends at once.
            while (foundUsedTile) {
                foundUsedTile = false;
                for (int row = 0; row < nRows; row++)
                {
                    for (int col = 0; col < nCols; col++)
                    {
                        nextUseCell[row][col] = useCell[row][col];
                        if (!useCell[row][col]) {
                            
                            int nBeside = 0;

                            // The averaging window reaches four cells each way, clipped at the
                            // grid edges, while only the 3x3 block around the cell decides whether
                            // it is filled in this pass.
                            int r1 = Math.max(row-4, 0);
                            int r2 = Math.min(row+4, nRows-1);
                            int c1 = Math.max(col-4, 0);
                            int c2 = Math.min(col+4, nCols-1);
                            
                            double numerator = 0.0f;
                            double denominator = 1e-10;
                            
                            for (int r = r1; r <= r2; r++) {
                                for (int c = c1; c <= c2; c++) {
                                    if (useCell[r][c]) {
                                        int blocksAway = Math.abs(row - r);
                                        int blocksTall = Math.abs(col - c);
                                        if ((blocksAway <= 1) && (blocksTall <= 1))
                                            nBeside++;
                                        
                                        // Weight is the inverse of one plus the row and column
                                        // distances: a neighbour beside the cell weighs 0.5, a
                                        // diagonal one 1/3, one two rows and two columns away 0.2.
                                        // The tiny starting denominator only guards the division
                                        // and is negligible once nBeside is at least one.
                                        double weight = 1.0 / (1.0 + blocksAway + blocksTall);
                                        numerator += velocity[r][c] * weight;
                                        denominator += weight;
                                    }
                                }
                            }
                            
                            if (nBeside >= 1) {
                                foundUsedTile = true;
                                nextUseCell[row][col] = true;
                                float average = (float)(numerator / denominator);
                                velocity[row][col] = average;
                            }
                        }
                    }
                }
                
                for (int row = 0; row < nRows; row++)
                    for (int col = 0; col < nCols; col++)
                        useCell[row][col] = nextUseCell[row][col];
            }
            
            
            
        }
        catch(Exception e) 
        {
            ErrorLogger.log(e); throw e;
        }
    }
    
    /**
     * Adds one shot-to-receiver path to the accumulators of each cell it crosses and returns the
     * absolute difference between the modelled isotropic time and refractorTime. penaltyP sets how
     * fast the path's weight falls as that error grows. Exceptions are logged and rethrown.
     */
    public float updateVelocitySums(int branch, double x0, double y0, double x1, double y1, 
                                    float refractorTime, float penaltyP) throws Exception
    {
        try {
            
            // Builds the transect on the shared grid that the cell loop below walks, so this call
            // must come before the loop.
            float iTime = computeIsotropicTime(branch, x0, y0, x1, y1);
            
            float errorEstimate = Math.abs(iTime - refractorTime);
            // Weight is 1 for a perfect fit and halves when the error equals penaltyP. Example:
            // modelled 100 ms, picked 110 ms and penaltyP 10 give error 10, weight 0.5 and time
            // ratio 1.1.
            float weightFactor = penaltyP / (errorEstimate + penaltyP);
            
            // adjust velocity using the isotropic model:
            
            float timeRatio = refractorTime / iTime;  // velocity ratio is the reciprocal of time ratio
            
            float [][]sumW = getGrid(branch, VELOCITY).namedGrid(WEIGHTED_SUM);
            float [][]sumWF = getGrid(branch, VELOCITY).namedGrid(WEIGHTED_VALUE_SUM);
            float [][]sumError = getGrid(branch, VELOCITY).namedGrid(ERROR_SUM);
            float [][]sumCount = getGrid(branch, VELOCITY).namedGrid(COUNT_SUM);
            
            // each cell along the transect is updated by the weighted sum technique:
            
            for (int iCell = 0; iCell < grid.sampleCount; iCell++) {
                
                TransectPoint tCell = grid.transectPoints.get(iCell);
                
                // cellX indexes rows and cellY columns, matching the getValue(cellX, cellY) calls
                // in the time methods; a cell gets one addition per transect sample that falls in
                // it.
                int gRow = tCell.cellX;
                
                int gCol = tCell.cellY;
                
                sumW[gRow][gCol] += weightFactor;
                sumWF[gRow][gCol] += weightFactor * timeRatio;
                sumError[gRow][gCol] += errorEstimate;
                sumCount[gRow][gCol] += 1.0f;
            }
            
            // now, return the delay time error for the isotropic estimate vs. actual
            
            return Math.abs(iTime - refractorTime);
        }
        catch(Exception e) 
        {
            ErrorLogger.log(e); throw e;
        }
    }
    
    /**
     * Zeroes the four accumulator layers of a branch's velocity grid so the following
     * updateVelocitySums calls start from empty sums for smoothVelocityGrid to read.
     */
    public void resetVelocitySums(int branch) throws Exception 
    {
        try {
            getGrid(branch, VELOCITY).fillNamedGrid(WEIGHTED_SUM, 0.0f);
            getGrid(branch, VELOCITY).fillNamedGrid(WEIGHTED_VALUE_SUM, 0.0f);
            getGrid(branch, VELOCITY).fillNamedGrid(ERROR_SUM, 0.0f);
            getGrid(branch, VELOCITY).fillNamedGrid(COUNT_SUM, 0.0f);
        }
        catch(Exception e) 
        {
            ErrorLogger.log(e); throw e;
        }        
    }
    
    /**
     * Integrates travel time in milliseconds along the straight line from (x0,y0) to (x1,y1),
     * taking velocity from the velocity grid and scaling it per sample by the magnitude and
     * azimuth grids. Each sample adds 1000 times step over velocity, halved at the two end samples
     * as in the trapezoid rule. Overwrites the shared grid's transect. Exceptions are logged and
     * rethrown.
     */
    public float computeAnisotropicTime(int branch, double x0, double y0, double x1, double y1) throws Exception
    {
        try {
            grid.buildTransect(x0, y0, x1, y1);
            
            SurfaceGrid velocityGrid = getGrid(branch, VELOCITY);
            SurfaceGrid magnitudeGrid = getGrid(branch, MAGNITUDE);
            SurfaceGrid azimuthGrid = getGrid(branch, AZIMUTH);
            
            float sum = 0.0f;
            
            for (int iPoint = 0; iPoint < grid.sampleCount; iPoint++) {
                
                TransectPoint transectPoint = grid.transectPoints.get(iPoint);
                
                float nVelocity = velocityGrid.getValue(transectPoint.cellX, transectPoint.cellY);
                
                float nAzimuth = azimuthGrid.getValue(transectPoint.cellX, transectPoint.cellY);
                
                // Magnitude is a percentage, and the cosine of twice the angle difference, taken
                // in radians, repeats every half turn. Example: magnitude 10 gives a factor of 1.1
                // along the azimuth and 0.9 at a right angle to it.
                float velocity = nVelocity * (1.0f + 0.01f * magnitudeGrid.getValue(transectPoint.cellX, transectPoint.cellY) * (float)Math.cos(2.0 * (nAzimuth - grid.angle))); 
                
                // step length over velocity, converted to milliseconds
                
                float delaySeconds = (float)(grid.step / velocity);
                
                float delay = 1000.0f * delaySeconds;
                
                if ((iPoint == 0) || (iPoint == (grid.sampleCount-1)))
                    delay *= 0.5f;
                sum += delay;
            }
            
            return sum;
        }
        catch(Exception e) 
        {
            ErrorLogger.log(e); throw e;
        }        
    }
    
    /**
     * Same integration as computeAnisotropicTime using the velocity grid alone; updateVelocitySums
     * relies on the transect this call leaves on the shared grid.
     */
    public float computeIsotropicTime(int branch, double x0, double y0, double x1, double y1) throws Exception
    {
        try {
            
            grid.buildTransect(x0, y0, x1, y1);
            
            SurfaceGrid velocityGrid = getGrid(branch, VELOCITY);
            
            float sum = 0.0f;
            
            for (int iPoint = 0; iPoint < grid.sampleCount; iPoint++) {
                
                TransectPoint transectPoint = grid.transectPoints.get(iPoint);
                
                float nVelocity = velocityGrid.getValue(transectPoint.cellX, transectPoint.cellY);
                
                // step length over velocity, converted to milliseconds
                
                float delaySeconds = (float)(grid.step / nVelocity);
                float delay = 1000.0f * delaySeconds;
                
                if ((iPoint == 0) || (iPoint == (grid.sampleCount-1)))
                    delay *= 0.5f;
                sum += delay;
            }
            
            return sum;
        }
        catch(Exception e) 
        {
            ErrorLogger.log(e); throw e;
        }        
    }    
    
    /**
     * Writes the branch's grid for this role to its file, loading or creating it first through
     * getGrid when it is not yet cached.
     */
    public void saveGrid(int branch,  String gridId) throws Exception 
    {
        try {
            getGrid(branch, gridId).saveToFile(gridPath(branch, gridId));
        }
        catch(Exception e) 
        {
            ErrorLogger.log(e); throw e;
        }        
    }
    
    /**
     * True when the grid is cached or its file exists; unlike getGrid it never creates anything.
     */
    public boolean hasGrid(int branch, String cRole) throws Exception
    {
        try {
            String gName = gridName(branch, cRole);
            if (gridCache.containsKey(gName))
                return true;
            
            return FileUtils.fileExists(gridPath(branch, cRole));
        }
        catch(Exception e)  {ErrorLogger.log(e); throw e;}        
    }
    
    /**
     * Returns the cached grid, else loads it from its file, else builds one with the project
     * origin, cell size and counts and saves it at once so later hasGrid calls see it. Because of
     * that save, calling getGrid for a missing velocity grid changes what needsVelocityRebuild
     * reports.
     */
    public SurfaceGrid getGrid(int branch, String cRole) throws Exception
    {
        try {
            String gName = gridName(branch, cRole);
            
            if (!gridCache.containsKey(gName)) {
                String gPath = gridPath(branch, cRole);
                
                if (FileUtils.fileExists(gPath)) {
                    SurfaceGrid grid = new SurfaceGrid(gPath);
                    gridCache.put(gName, grid);
                }
                else {
                    SurfaceGrid grid = new SurfaceGrid(gridOriginX, gridOriginY,
                                                       analysisGridSize, analysisGridSize, 
                                                       gridCountX, gridCountY);
                    
                    grid.saveToFile(gPath);
                    
                    gridCache.put(gName, grid);
                }
            }
            
            grid.matchesGeometryOf(gridCache.get(gName));;
            
            return gridCache.get(gName);
        }
        catch(Exception e)  {ErrorLogger.log(e); throw e;}        
    }
    
    
    protected String gridsPath;
    
    /**
     * Per-branch scratch for updateTraceAverages, indexed by branch number, so the highest
     * refractor must stay below 20.
     */
    protected double[]traceSums = new double[20];
    protected double[]traceCounts = new double[20];
    
    public ParamFile getProjectDescription()
    {
        return projectDescription;
    }
    
    /**
     * Writes the parameters to ProjectDescription.xml under the project path; failures are only
     * logged.
     */
    public void saveProjectDescription()
    {
        try {
            projectDescription.save(projectDescriptionPath);
        }
        catch(Exception e) 
        {
            ErrorLogger.log(e);
        }
    }
    
    /**
     * Binds the analysis to a project folder that must already exist, loading or creating
     * ProjectDescription.xml, then setting up the working grid, the Grids folder, the branch model
     * from Branch.xml and the History.txt log. Exceptions are logged and rethrown.
     */
    public DelayTimeAnalysis(String path, RefractionProject project) throws Exception
    {
        try {
            // Held weakly so this object does not keep the project alive.
            projectRef = new WeakReference<RefractionProject>(project);
            
            if (!FileUtils.directoryExists(path))
                throw new Exception("Path does not exist");
            
            analysisGridSize = 100.0;
            
            if (projectRef.get().isLargeScale())
                analysisGridSize = 300.0;
            
            projectPath = path;
            
            projectDescriptionPath = projectPath + "/ProjectDescription.xml";
            
            projectDescription = new ParamFile();
            if (FileUtils.fileExists(projectDescriptionPath)) {
                projectDescription.load(projectDescriptionPath);
            }
            else {
                // New projects cover the survey with a margin of two cells on each side. Example:
                // cell 100 and eastings 1000 to 5000 give origin 800 and 1 + (5200 - 800)/100 = 45
                // columns, the last at 5200.
                projectDescription.setDouble("AnalysisGridSize", analysisGridSize);

                project.getEastingRange().include("DelayTimeData consructor");
                double gridX0 = project.getEastingRange().getMin() - 2.0* analysisGridSize;
                int numberOfGridsNeededToCover = 1+(int)((project.getEastingRange().getMax() + 2.0*analysisGridSize - gridX0) / analysisGridSize);

                double gridY0 = project.getNorthingRange().getMin() - 2.0* analysisGridSize;            
                int numberOfGridsNeededToCover2 = 1+(int)((project.getNorthingRange().getMax() + 2.0*analysisGridSize - gridY0) / analysisGridSize);
                
                projectDescription.setDouble("GridOriginX", gridX0);
                projectDescription.setDouble("GridOriginY", gridY0);
                projectDescription.setInt("GridCountX", numberOfGridsNeededToCover);
                projectDescription.setInt("GridCountY", numberOfGridsNeededToCover2);
                
                saveProjectDescription();
            }
            
            // Values stored in the description win over the ones just computed, so an existing
            // project keeps its saved geometry even if the survey extent or scale has changed.
            analysisGridSize = projectDescription.getDouble("AnalysisGridSize", analysisGridSize);
            
            gridOriginX = projectDescription.getDouble("GridOriginX", gridOriginX);
            gridOriginY = projectDescription.getDouble("GridOriginY", gridOriginY);
            gridCountX = projectDescription.getInt("GridCountX", gridCountX);
            gridCountY = projectDescription.getInt("GridCountY", gridCountY);
            
            grid = new SurfaceGrid(gridOriginX, gridOriginY, 
                                   analysisGridSize, analysisGridSize, gridCountX, gridCountY);     

            gridsPath = projectPath + "/Grids";
            
            FileUtils.getSubdirectory(path, "Grids");
            
            standardVelocityAnalysis = projectDescription.getBoolean("StandardVelocityAnalysis", true);
            
            branches = new RefractorBranch();
            branchFilePath = projectPath + "/Branch.xml";
            branches.loadXmlFile(branchFilePath);
            
            // Outside batch mode, each opening drops the columns of branches above the current
            // highest refractor and sets every branch's correction and residual values to zero.
            if (!project.isBatchMode())  {
                resetFromNextBranch();
                resetGridTables();
            }
            
            historyPath = projectPath + "/History.txt";
            history = new MessageLog(historyPath);
            
        }
        catch(Exception e) 
        {
            ErrorLogger.log(e); throw e;
        }
    }    
    public MessageLog getHistory()
    {
        return history;
    }
    protected String historyPath;
    protected MessageLog history;
    
    // limits the branch 0 values to 80% of the branch 1 values and makes each
    // higher branch exceed the one below it by at least 1.0:
    
    public boolean clamped = false;
    /**
     * Clamps the shot table then the receiver table; both calls run even when the first changes
     * something, and true means either table was changed and needs saving. clamped reports only
     * branch 0 changes made during this call.
     */
    public boolean clampAllVelocities()
    {
        try {
            clamped = false;
            DataTable shotTable = RefractionProject.getInstance().getShotTable();
            DataTable receiverTable = RefractionProject.getInstance().getReceiverTable();
            
            boolean cS = clampVelocities(shotTable);
            boolean cR = clampVelocities(receiverTable);
            
            return cS || cR;
        }
        catch(Exception e) 
        {
            ErrorLogger.log(e);
            return false;
        }
    }
    
    /**
     * Works on the in-memory table only and returns whether any value changed, leaving any save to
     * the caller. With no branches nothing changes, and the branch 0 step runs only when both the
     * branch 0 and branch 1 velocity columns exist.
     */
    public boolean clampVelocities(DataTable dTable)
    {
        try {
            boolean needSave = false;
            double enforcedIncrease = 1.0;
            
            int nBranches = branches.getMaxRefractor();
            if (nBranches < 1)
                return needSave;
            
            // if there is a Y0 column, then compare Y0 to 0.80 * Y1:
            
            String y0ColName = ColumnNames.velocityColumn(0);
            String y1ColName = ColumnNames.velocityColumn(1);
            
            if (dTable.hasColumn(y1ColName) && dTable.hasColumn(y0ColName)) {
                int y0 = dTable.getColumnIndex(y0ColName);
                int y1 = dTable.getColumnIndex(y1ColName);
                
                for (int i = 0; i < dTable.getRowCount(); i++) {
                    
                    double velocity0 = dTable.getDouble(i, y0);
                    double velocity1 = dTable.getDouble(i, y1);
                    
                    // Example: branch 1 velocity 2000 and branch 0 velocity 1800 exceed the 1600
                    // limit, so branch 0 becomes 1600 and clamped is set.
                    if (velocity0 > (0.80 * velocity1)) {
                        
                        clamped = true;
                        needSave = true;
                        
                        dTable.setDouble(i, y0, 0.80*velocity1);
                    }
                }
            }
            
            // Branches are raised in ascending order, so a raised value carries into the next
            // comparison: velocities 2000, 1990 and 1995 for branches 1 to 3 become 2000, 2001 and
            // 2002. Pairs with a missing column are skipped.
            for (int refractor = 2; refractor <= nBranches; refractor++) {
                String y2ColName = ColumnNames.velocityColumn(refractor-1);
                String y3ColName = ColumnNames.velocityColumn(refractor);
                
                if (dTable.hasColumn(y3ColName) && dTable.hasColumn(y2ColName)) {
                    
                    int y2 = dTable.getColumnIndex(y2ColName);
                    int y3 = dTable.getColumnIndex(y3ColName);
                    
                    for (int row = 0; row < dTable.getRowCount(); row++) {
                        
                        double velocity2 = dTable.getDouble(row, y2);
                        
                        double velocity3 = dTable.getDouble(row, y3);
                        
                        if (velocity3 < (velocity2 + enforcedIncrease)) {
                            
                            needSave = true;
                            
                            dTable.setDouble(row, y3, velocity2 + enforcedIncrease);
                        }
                    }
                }
                
            }
            
            return needSave;
        }
        catch(Exception e) 
        {
            ErrorLogger.log(e); return false;
        }
    }
    
    protected String projectDescriptionPath;
    protected ParamFile projectDescription;
    
    protected WeakReference<RefractionProject> projectRef;

    
    /**
     * Same pattern as clampAllVelocities for the intercept columns; true means either table
     * changed.
     */
    public boolean enforceAllIncreasingTimes()
    {
        try {
            DataTable shotTable = RefractionProject.getInstance().getShotTable();
            DataTable receiverTable = RefractionProject.getInstance().getReceiverTable();
            
            boolean cS = enforceIncreasingTimes(shotTable);
            boolean cR = enforceIncreasingTimes(receiverTable);
            
            return cS || cR;
        }
        catch(Exception e) 
        {
            ErrorLogger.log(e);
            return false;
        }
    }
    
    /**
     * Raises each branch's intercept to at least the one below plus 0.1 ms, from branch 2 upward,
     * so a raise carries up: intercepts 20, 19 and 19 become 20, 20.1 and 20.2. Changes stay in
     * memory; with fewer than two branches nothing changes.
     */
    public boolean enforceIncreasingTimes(DataTable dTable)
    {
        try {
            boolean needSave = false;
            double enforcedLatency_ms = 0.1;
            
            int nBranches = branches.getMaxRefractor();
            
            for (int refractor = 2; refractor <= nBranches; refractor++) {
                String hName = ColumnNames.interceptColumn(refractor-1);
                String kName = ColumnNames.interceptColumn(refractor);
                
                if (dTable.hasColumn(kName) && dTable.hasColumn(hName)) {
                    int h = dTable.getColumnIndex(hName);
                    int k = dTable.getColumnIndex(kName);
                    
                    for (int row = 0; row < dTable.getRowCount(); row++) {
                        
                        double hStatic = dTable.getDouble(row, h);
                        
                        double kStatic = dTable.getDouble(row, k);
                        
                        if (kStatic < (hStatic + enforcedLatency_ms)) {
                            
                            needSave = true;
                            
                            dTable.setDouble(row, k, hStatic + enforcedLatency_ms);
                        }
                    }
                }
            }
            
            return needSave;
        }
        catch(Exception e) 
        {
            ErrorLogger.log(e); return false;
        }
    }
    
    /**
     * Fills one branch's intercept and velocity columns of a shot or receiver table from the
     * branch model evaluated at each row's Easting and Northing, zeroes its two adjustment
     * columns, and mirrors all four into the geometry database. If the model cannot be solved at
     * the origin, nothing is changed. Errors are logged only.
     */
    public void updateGridTables(DataTable dTable, int refractor)
    {
        try {
            if (!branches.solveAt(refractor, 0, 0))
                return;
            
            String dNameUX = ColumnNames.interceptAdjustColumn(refractor);
            String dNameUY = ColumnNames.velocityAdjustColumn(refractor);
            
            String dNameX = ColumnNames.interceptColumn(refractor);
            String dNameY = ColumnNames.velocityColumn(refractor);
            
            int x = dTable.addColumn(dNameX, DataType.Double);
            int y = dTable.addColumn(dNameY, DataType.Double);
            
            int dy = dTable.addColumn(dNameUY, DataType.Double);
            int dx = dTable.addColumn(dNameUX, DataType.Double);                        
            
            int east= dTable.getColumnIndex("Easting");
            int north = dTable.getColumnIndex("Northing");
            
            for (int row = 0; row < dTable.getRowCount(); row++) {
                
                double easting = dTable.getDouble(row, east);
                
                double northing = dTable.getDouble(row, north);
                
                boolean goodSpot = branches.solveAt(refractor, easting, northing);
                
                // Values come from the fields solveAt leaves on the branch model after solving at
                // this row.
                dTable.setDouble(row, x, 2.0 * branches.weightedDelayTime);
                dTable.setDouble(row, y, branches.weightedVelocity);
                
                dTable.setDouble(row, dy, 0.0);
                dTable.setDouble(row, dx, 0.0);
            }
            
            Database database = projectRef.get().getGeometryDatabase();
            
            // Columns are created in the database table of the same name before values are copied,
            // and the adjustment columns are zeroed there with SQL rather than copied from the
            // table.
            database.addColumnIfMissing(dTable.getName(), dNameX, DataType.Double);
            database.addColumnIfMissing(dTable.getName(), dNameY, DataType.Double);
            database.addColumnIfMissing(dTable.getName(), dNameUX, DataType.Double);
            database.addColumnIfMissing(dTable.getName(), dNameUY, DataType.Double);
            
            database.updateColumnValues(dTable, dNameX);
            database.updateColumnValues(dTable, dNameY);
            database.executeUpdate(String.format("UPDATE %s SET %s = 0.0", dTable.getName(), dNameUX));
            database.executeUpdate(String.format("UPDATE %s SET %s = 0.0", dTable.getName(), dNameUY));
        }
        catch(Exception e) 
        {
            ErrorLogger.log(e); 
        }        
    }
    
    /**
     * Recomputes a branch only when its intercept or velocity column is missing from either table,
     * rebuilding it in both so they stay matched, then reloads the tables from the project.
     * Branches whose columns are all present keep their values.
     */
    public void refreshGridTables()
    {
        try {
            int nBranches = branches.getMaxRefractor();
            
            DataTable receiverTable = projectRef.get().getReceiverTable();
            DataTable cTable = projectRef.get().getShotTable();
            
            
            for (int refractor = 1; refractor <= nBranches; refractor++) {
                
                String kName = ColumnNames.interceptColumn(refractor);
                String yName = ColumnNames.velocityColumn(refractor);
                
                if (!receiverTable.hasColumn(kName) || 
                    !receiverTable.hasColumn(yName) ||
                    !cTable.hasColumn(kName) || 
                    !cTable.hasColumn(yName))  {
                    updateGridTables(receiverTable, refractor);
                    updateGridTables(cTable, refractor);
                }
            }
            
            projectRef.get().reloadTables();

            return;
        }
        catch(Exception e) 
        {
            ErrorLogger.log(e);
        }
    }
    
    /**
     * Drops every branch's columns first, so all branches are recomputed from the model for both
     * tables before the reload.
     */
    public void rebuildGridTables()
    {
        try {
            resetFromFirstBranch();
            
            int nBranches = branches.getMaxRefractor();
            
            DataTable receiverTable = projectRef.get().getReceiverTable();
            DataTable cTable = projectRef.get().getShotTable();
            
            for (int refractor = 1; refractor <= nBranches; refractor++) {
                
                updateGridTables(receiverTable, refractor);
                updateGridTables(cTable, refractor);
            }
            
            projectRef.get().reloadTables();

            return;
        }
        catch(Exception e) 
        {
            ErrorLogger.log(e);
        }
    }
    
    /**
     * Sets each branch's correction and residual values to zero through the project's receiver and
     * shot setters.
     */
    public void resetGridTables()
    {
        try {
            
            int nBranches = branches.getMaxRefractor();
            
            Database database = projectRef.get().getGeometryDatabase();

            for (int refractor = 1; refractor <= nBranches; refractor++) 
            {
                String kName =ColumnNames.correctionColumn(refractor);
                String hName = ColumnNames.residualColumn(refractor);
                
                 projectRef.get().setReceiverColumnValue(hName, 0.0);
                 projectRef.get().setReceiverColumnValue(kName, 0.0);
                 projectRef.get().setShotColumnValue(hName, 0.0);
                 projectRef.get().setShotColumnValue(kName, 0.0);
            }
        }
        catch(Exception e) 
        {
            ErrorLogger.log(e);
        }
    }
    
    /**
     * Zeroes correction and residual values through resetGridTables, then again in the in-memory
     * shot and receiver tables, and writes those columns to the geometry database.
     */
    public void clearAndRecalculate()
    {
        try {
            
            this.resetGridTables();
            
            int nBranches = branches.getMaxRefractor();
            
            Database database = projectRef.get().getGeometryDatabase();

            DataTable cTable = projectRef.get().getShotTable();
            DataTable hTable = projectRef.get().getReceiverTable();
            
            for (int refractor = 1; refractor <= nBranches; refractor++) 
            {
                String kName =ColumnNames.correctionColumn(refractor);
                String hName = ColumnNames.residualColumn(refractor);
                
                cTable.fillColumn(cTable.getColumnIndex(hName), 0.0);
                cTable.fillColumn(cTable.getColumnIndex(kName), 0.0);
                
                hTable.fillColumn(hTable.getColumnIndex(hName), 0.0);
                hTable.fillColumn(hTable.getColumnIndex(kName), 0.0);
                
                database.updateColumnValues(hTable, kName);
                database.updateColumnValues(hTable, hName);
                database.updateColumnValues(cTable, kName);
                database.updateColumnValues(cTable, hName);
            }
        }
        catch(Exception e) 
        {
            ErrorLogger.log(e);
        }
    }
    /**
     * Drops all branch columns from branch 1 up, plus the power columns from index 0 up.
     */
    public void resetFromFirstBranch()
    {
        try {
            
            clearColumnsFrom(1);
        }
        catch(Exception e) 
        {
            ErrorLogger.log(e);
        }        
    }
    
    /**
     * Drops the columns of branches above the highest refractor; because power columns start one
     * index lower, the power column of the highest refractor is dropped as well.
     */
    public void resetFromNextBranch()
    {
        try {
            clearColumnsFrom(branches.getMaxRefractor()+1);
        }
        catch(Exception e) 
        {
            ErrorLogger.log(e);
        }        
    }
    
    /**
     * Drops from both the Shot and Receiver database tables the intercept, velocity, adjustment,
     * weight, correction and residual columns of branches refractor to 6, and the power columns
     * from refractor - 1 to 6 skipping negative indexes, then reloads the tables. Example:
     * refractor 3 drops branch columns 3 to 6 and power columns 2 to 6. The upper bound 6 does not
     * depend on the branch count.
     */
    public void clearColumnsFrom(int refractor)
    {
        try {
            
            int nBranches = branches.getMaxRefractor();
            
            Database database = projectRef.get().getGeometryDatabase();
            
            for (int branch = refractor; branch <= 6; branch++) {
                
                String ax = ColumnNames.interceptColumn(branch);
                String ay = ColumnNames.velocityColumn(branch);
                String dx = ColumnNames.interceptAdjustColumn(branch);
                String dy = ColumnNames.velocityAdjustColumn(branch);
                String bx = ColumnNames.weightColumn(branch);
                
                String mName = ColumnNames.correctionColumn(branch);
                String hName = ColumnNames.residualColumn(branch);
                
                database.dropColumn("Shot", mName);
                database.dropColumn("Receiver", mName);
                database.dropColumn("Shot", hName);
                database.dropColumn("Receiver", hName);
                
                database.dropColumn("Shot", bx);
                database.dropColumn("Receiver", bx);
                
                database.dropColumn("Shot", dy);
                database.dropColumn("Receiver", dy);
                
                database.dropColumn("Shot", dx);
                database.dropColumn("Receiver", dx);
                
                database.dropColumn("Shot", ax);
                database.dropColumn("Receiver", ax);
                
                database.dropColumn("Shot", ay);
                database.dropColumn("Receiver", ay);
            }
            
            for (int branch = refractor-1; branch <= 6; branch++) {
                if (branch < 0)
                    continue;
                
                String aPowName = ColumnNames.powerColumn(branch);
                
                database.dropColumn("Shot", aPowName);
                database.dropColumn("Receiver", aPowName);
            }
            
            
            projectRef.get().reloadTables();
        }
        catch(Exception e) 
        {
            ErrorLogger.log(e);
        }        
    }
    
    /**
     * Sets the anisotropy angle and amplitude of every branch to zero in the Shot and Receiver
     * tables and saves those columns. Columns that are not there are left alone.
     */
    public void clearAnisotropy()
    {
        try {
            Database database = projectRef.get().getGeometryDatabase();
            DataTable[] tables = { projectRef.get().getShotTable(), projectRef.get().getReceiverTable() };
            
            for (int branch = 1; branch <= branches.getMaxRefractor(); branch++) {
                String[] names = { ColumnNames.anisotropyAngleColumn(branch), ColumnNames.anisotropyAmplitudeColumn(branch) };
                for (DataTable table : tables) {
                    for (String name : names) {
                        if (!table.hasColumn(name))
                            continue;
                        int column = table.getColumnIndex(name);
                        for (int row = 0; row < table.getRowCount(); row++)
                            table.setDouble(row, column, 0.0);
                        database.saveColumn(table, name);
                    }
                }
            }
            
            // Recorded in the project history only after every column has been saved.
            history.addLine("Delay time anisotropy cleared");
            history.commit();
        }
        catch(Exception e) 
        {
            ErrorLogger.log(e);
        }        
    }
    
    public String getBranchFilePath() 
    {
        return branchFilePath;
    }    
    
    public RefractorBranch getBranches()
    {
        return branches;
    }
    
    /**
     * Replaces the branch model, writes it to Branch.xml and reports it to the history; null is
     * ignored. Columns already built from the previous model are left as they are.
     */
    public void setBranches(RefractorBranch nBranches) throws Exception
    {
        try {
            if (nBranches == null)
                return;
            
            branches = nBranches;
            
            saveBranches();
            
            branches.reportBranches(history);
        }
        catch(Exception e) 
        {
            ErrorLogger.log(e); throw e;
        }
    }
    
    public void saveBranches() throws Exception
    {
        try {
            
            branches.saveXmlFile(branchFilePath);
        }
        catch(Exception e) 
        {
            ErrorLogger.log(e); throw e;
        }
    }
    
    protected RefractorBranch branches;
    
    protected String branchFilePath;
    
    /**
     * Estimates one receiver delay per branch for a gather as the mean clipped residual of its
     * picks, and writes that mean into the receiver delay column of every trace. Gathers without
     * FBP_User are left alone. Uphole and water-bottom corrections are applied to the gather
     * first, and their columns are then read for each trace.
     */
    public void updateTraceAverages(DataSet gather)
    {
        try {
            if (!gather.getColumns().hasColumn("Trace", "FBP_User")) {
                return;
            }
            
            int userCol = gather.getColumns().getColumnIndex("Trace", "FBP_User");
            
            UpholeCorrector.getInstance().applyUpholeCorrection(gather);
            int upholeCol = gather.getColumns().getColumnIndex("Shot", "UpholeCorrection");
            
            WaterBottomCorrection.getInstance().apply(gather);
            int wbCol = gather.getColumns().getColumnIndex("Trace", "WaterBottomCorrection");
            
            int maxRefractor = branches.getMaxRefractor();
            
            // reset the per-branch sums so that averages can be accumulated:
            
            for (int refractor = 1; refractor <= maxRefractor; refractor++) {
                traceSums[refractor] = 0.0;
                // The tiny count keeps the division defined, so a branch with no traces averages
                // to 0.
                traceCounts[refractor] = 1e-50;
            }
            
            // first compute the sums, then find all the averages:
            
            branches.assignTraceRefractors(gather, "Branch_DelayTime");
            gather.updateHeaders();
            
            int iColBranch = gather.getColumns().getColumnIndex("Trace", "Branch_DelayTime");
            
            int iColOffset = gather.getColumns().getColumnIndex("Trace", "Offset");
            
            for (int iTrace = 0; iTrace < gather.getTraceCount(); iTrace++) {
                DataRow iRow = gather.getTrace(iTrace).getHeader();
                
                int branch = iRow.getInt(iColBranch);
                
                if (branch < 1)
                    continue;
                
                float offset = (float)iRow.getDouble(iColOffset);
                // Straight-line model: offset over the mean of shot and receiver velocities,
                // converted to milliseconds.
                float velocity = 0.5f * ((float)iRow.getDouble(gather.shotVelocityColumns[branch]) + (float)iRow.getDouble(gather.receiverVelocityColumns[branch]));
                
                float predicted = 1000.0f * offset / velocity;
                
                double shotStatic = iRow.getDouble(gather.shotDelayColumns[branch]);
                double upholeStatic = iRow.getDouble(upholeCol);
                double wbStatic = iRow.getDouble(wbCol);
                
                double traceTravelTime = iRow.getDouble(userCol) + upholeStatic + wbStatic;
                
                // Example: offset 1000 and velocities of 2000 predict 500 ms; a pick of 540 with
                // uphole 5, water bottom 0 and shot delay 20 leaves 25 ms. Negative leftovers add
                // 0 but still count in the mean.
                double xStatic = traceTravelTime - predicted - shotStatic;
                
                traceSums[branch] += Math.max(xStatic, 0.0);
                traceCounts[branch] += 1.0;
            }
            
            // now compute all the averages and store them in the trace header
            
            for (int refractor = 1; refractor <= maxRefractor; refractor++) {
                // Every trace gets each branch's mean, whatever branch the trace was assigned.
                double xStatic = traceSums[refractor] / traceCounts[refractor];
                
                int icolBr = gather.receiverDelayColumns[refractor];
                
                for (int iTrace = 0; iTrace < gather.getTraceCount(); iTrace++) {
                    DataRow iRow = gather.getTrace(iTrace).getHeader();
                    iRow.getDouble(icolBr);
                    iRow.setDouble(icolBr, xStatic);
                }
            }
            
            return;
        }
        catch(Exception e) 
        {
            ErrorLogger.log(e);
        }
    }

    public double getAnalysisGridSize()
    {
        return analysisGridSize;
    }
    
    /**
     * Adds a TravelTime column per branch to each trace header. With velocity grids present, the
     * time comes from the project's delay-time model along the shot-to-receiver line including
     * anisotropy; otherwise it is offset over the mean of shot and receiver velocities, in
     * milliseconds. Failures are logged only.
     */
    public void computeTravelTimes(DataSet gather)
    {
        try {
            gather.updateHeaders();
            
            // The grid test and the time computations use the model held by the project instance,
            // while the branch count comes from this object.
            DelayTimeAnalysis analysis = RefractionProject.getInstance().getDelayTimeModel();
            
            if (analysis.hasVelocityGrids()) {
                for (int branch = 1; branch <= getBranches().getMaxRefractor(); branch++) {
                    String colName = "TravelTime" + Integer.toString(branch);
                    int iColTime = gather.getColumns().addColumn("Trace", colName, DataType.Double);
                    
                    for (int iTrace = 0; iTrace < gather.getTraceCount(); iTrace++) {
                        DataRow iRow = gather.getTrace(iTrace).getHeader();
                        iRow.setFloat(iColTime, analysis.computeAnisotropicTime(branch,
                                 iRow.getDouble(gather.shotXCol), iRow.getDouble(gather.shotYCol),
                                 iRow.getDouble(gather.receiverXCol), iRow.getDouble(gather.receiverYCol)));
                    }
                }
            }
            else {
                int iColOffset = gather.getColumns().getColumnIndex("Trace", "Offset");
                
                for (int branch = 1; branch <= getBranches().getMaxRefractor(); branch++) {
                    String colName = "TravelTime" + Integer.toString(branch);
                    int iColTime = gather.getColumns().addColumn("Trace", colName, DataType.Double);
                    
                    for (int iTrace = 0; iTrace < gather.getTraceCount(); iTrace++) {
                        DataRow iRow = gather.getTrace(iTrace).getHeader();
                        iRow.setFloat(iColTime, 1000.0f * iRow.getFloat(iColOffset) /
                                 (0.5f * (iRow.getFloat(gather.shotVelocityColumns[branch]) + iRow.getFloat(gather.receiverVelocityColumns[branch]))));
                    }
                }
            }
        }
        catch(Exception e) 
        {
            ErrorLogger.log(e);
        }
    }
    
    
    /**
     * Single-branch form of distributeResiduals: every trace counts as branch 1 whatever branch it
     * was assigned, so each trace is shifted and no gap filling is needed. Returns early, after
     * the uphole and water-bottom steps, when refractor 1 is missing or branch assignment leaves
     * no Branch_DelayTime column.
     */
    protected void applySingleBranchCorrections(
        DataSet gather,
        boolean useReceiverStatic, 
        boolean useRefractorStatic, 
        boolean useUpholeStatic,
        boolean withAnisotropy,
        boolean useWaterBottom)  throws Exception
    {
        try {
            int maxRefractor = 1;
            
            // -9999 stands for a column that was not fetched; the uphole value is read only when
            // the index is non-negative, so with the flag off it stays 0.
            int upholeCol = -9999;
            
            if (useUpholeStatic) {
                UpholeCorrector.getInstance().applyUpholeCorrection(gather);
                upholeCol = gather.getColumns().getColumnIndex("Shot", "UpholeCorrection");
            }
            
            int wbStaticCol = -9999;
            
            if (useWaterBottom) {
                WaterBottomCorrection.getInstance().apply(gather);
                wbStaticCol = gather.getColumns().getColumnIndex("Trace", "WaterBottomCorrection");
            }
            
            if (!branches.hasRefractor(1))
                return;
            
            // assign the branch of each trace
            
            branches.assignTraceRefractors(gather, "Branch_DelayTime"); 
            
            if (!gather.getColumns().hasColumn("Trace", "Branch_DelayTime")) 
                return;
            
            gather.getColumns().getColumnIndex("Trace", "Branch_DelayTime");
            
            int iColOffset = gather.getColumns().getColumnIndex("Trace", "Offset");
            int iColAzimuth = gather.getColumns().getColumnIndex("Trace", "Azimuth");
            int iColUser = gather.getColumns().getColumnIndex("Trace", "FBP_User");
            int iColError = gather.getColumns().addColumn("Trace", "DelayTimeError", DataType.Float);
                        
            computeTravelTimes(gather);
            
            int firstOnBranch = Integer.MAX_VALUE;
            int lastOnBranch = 0;
            
            for (int iTrace = 0; iTrace < gather.getTraceCount(); iTrace++) {
                
                Trace kTrace = gather.getTrace(iTrace);
                
                kTrace.onBranch = false;
                
                DataRow iRow = kTrace.getHeader();
                
                iRow.setFloat(iColError, 0.0f);
                
                // with a single branch every trace belongs to branch 1
                int branch = 1;
                
                float offset = iRow.getFloat(iColOffset);
                float azimuth = iRow.getFloat(iColAzimuth);
                
                if (branch >= 1) {
                    kTrace.onBranch = true;
                    firstOnBranch = Math.min(iTrace, firstOnBranch);
                    int latestOnBranch = iTrace;
                    
                    float userTime = iRow.getFloat(iColUser);
                    
                    float uphole = 0.0f;
                    if (upholeCol >= 0) 
                        uphole = iRow.getFloat(upholeCol);
                    
                    // The refractor time, delay and anisotropy column arrays of the gather are
                    // indexed by branch, here always 1.
                    float refractor = iRow.getFloat(gather.refractorTimeCols[branch]);
                    
                    float bStatic = iRow.getFloat(gather.receiverDelayColumns[branch]);
                    float aStatic = iRow.getFloat(gather.shotDelayColumns[branch]);
                    
                    float pAnisotropy = iRow.getFloat(gather.shotAnisotropyAzimuthCols[branch]);
                    float shotAnisotropyTerm = Math.max(0.0f, iRow.getFloat(gather.shotAnisotropyMagnitudeCols[branch]));
                    // Negative magnitudes count as zero; the term then ranges from minus to plus
                    // the magnitude, with a half-turn period in the azimuth difference taken in
                    // radians.
                    shotAnisotropyTerm *= (float)Math.cos(2*(azimuth - pAnisotropy));
                    
                    float qAnisotropy = iRow.getFloat(gather.receiverAnisotropyAzimuthCols[branch]);
                    float receiverAnisotropyTerm = Math.max(0.0f, iRow.getFloat(gather.receiverAnisotropyMagnitudeCols[branch]));
                    receiverAnisotropyTerm *= (float)Math.cos(2*(azimuth - qAnisotropy));
                    
                    // predicted includes every term except water bottom whatever the flags, which
                    // only choose the shifts applied to the samples, so the error written below
                    // does not depend on the flags.
                    float predicted = refractor + aStatic + bStatic + receiverAnisotropyTerm + shotAnisotropyTerm - uphole;
                    
                    if (useWaterBottom) {
                        float wbStaticValue = iRow.getFloat(wbStaticCol);
                        // Water-bottom and uphole values shift the samples forward; the refractor,
                        // delay and anisotropy terms shift them back.
                        kTrace.getData().shift(wbStaticValue);
                    }
                    
                    if (useUpholeStatic) {
                        kTrace.upholeDelay = uphole;
                        kTrace.getData().shift(kTrace.upholeDelay);
                    }
                    
                    if (useRefractorStatic) {
                        kTrace.refractorDelay = refractor;
                        kTrace.getData().shift(-kTrace.refractorDelay);
                        // Apparent velocity from offset and refractor time, kept on the trace for
                        // use by the gap-filling steps in distributeResiduals.
                        kTrace.refractorVelocity = 1000.0f * offset / kTrace.refractorDelay;
                    }
                    
                    if (useReceiverStatic) {
                        kTrace.receiverDelay = bStatic + aStatic;
                        kTrace.getData().shift(-kTrace.receiverDelay);
                    }
                    
                    if (withAnisotropy) {
                        kTrace.getData().shift(-shotAnisotropyTerm);
                        kTrace.getData().shift(-receiverAnisotropyTerm);
                    }
                    
                    float delta = userTime - predicted;
                    
                    // Errors of 400 ms or more leave the column at the 0 written earlier for this
                    // trace.
                    if (Math.abs(delta) < 400)
                        iRow.setFloat(iColError, delta);
                }
            }
        }
        catch(Exception e)  {ErrorLogger.log(e); throw e;}                    
    }
    
    /**
     * Instead of shifting samples, writes into FBP_PredDelayTime the total shift the enabled
     * corrections stand for, and -9999 for traces with no branch. Water bottom and uphole enter
     * with a minus sign and the other terms with a plus, opposite to the shift directions used in
     * distributeResiduals.
     */
    public void applyCorrections(
        DataSet gather,
        boolean useReceiverStatic, 
        boolean useRefractorStatic, 
        boolean useUpholeStatic,
        boolean withAnisotropy,
        boolean useWaterBottom)  throws Exception
    {
        try {
            
            // if there are no branches, then return without doing anything
            
            int nBranches = branches.getMaxRefractor();
            
            if (nBranches < 1)
                return;
            
            int upholeCol = -9999;
            
            if (useUpholeStatic) {
                UpholeCorrector.getInstance().applyUpholeCorrection(gather);
                upholeCol = gather.getColumns().getColumnIndex("Shot", "UpholeCorrection");
            }
            
            int wbStaticCol = -9999;
            
            if (useWaterBottom) {
                WaterBottomCorrection.getInstance().apply(gather);
                wbStaticCol = gather.getColumns().getColumnIndex("Trace", "WaterBottomCorrection");
            }
            
            if (!branches.hasRefractor(1))
                return;
            
            // assign the branch of each trace
            
            branches.assignTraceRefractors(gather, "Branch_DelayTime"); 
            
            if (!gather.getColumns().hasColumn("Trace", "Branch_DelayTime")) 
                return;
            
            int iColBranch = gather.getColumns().getColumnIndex("Trace", "Branch_DelayTime");
            
            int iColOffset = gather.getColumns().getColumnIndex("Trace", "Offset");
            int iColAzimuth = gather.getColumns().getColumnIndex("Trace", "Azimuth");
            int iColPred = gather.getColumns().addColumn("Trace", "FBP_PredDelayTime", DataType.Float);
                        
            computeTravelTimes(gather);
            
            for (int iTrace = 0; iTrace < gather.getTraceCount(); iTrace++) {
                
                Trace kTrace = gather.getTrace(iTrace);
                
                kTrace.onBranch = false;
                
                DataRow iRow = kTrace.getHeader();
                
                iRow.setFloat(iColPred, -9999.0f);
                
                int branch = iRow.getInt(iColBranch);
                
                int setBlock = 1;
                
                float offset = iRow.getFloat(iColOffset);
                float azimuth = iRow.getFloat(iColAzimuth);
                
                if (branch >= setBlock) {
                    
                    float uphole = 0.0f;
                    if (upholeCol >= 0) 
                        uphole = iRow.getFloat(upholeCol);
                    
                    float refractor = iRow.getFloat(gather.refractorTimeCols[branch]);
                    
                    float bStatic = iRow.getFloat(gather.receiverDelayColumns[branch]);
                    float aStatic = iRow.getFloat(gather.shotDelayColumns[branch]);
                    
                    float pAnisotropy = iRow.getFloat(gather.shotAnisotropyAzimuthCols[branch]);
                    float shotAnisotropyTerm = Math.max(0.0f, iRow.getFloat(gather.shotAnisotropyMagnitudeCols[branch]));
                    shotAnisotropyTerm *= (float)Math.cos(2*(azimuth - pAnisotropy));
                    
                    float qAnisotropy = iRow.getFloat(gather.receiverAnisotropyAzimuthCols[branch]);
                    float receiverAnisotropyTerm = Math.max(0.0f, iRow.getFloat(gather.receiverAnisotropyMagnitudeCols[branch]));
                    receiverAnisotropyTerm *= (float)Math.cos(2*(azimuth - qAnisotropy));
                    
                    // Example with all flags on, no water bottom and no anisotropy: refractor 300,
                    // shot 10, receiver 15 and uphole 5 give 320.
                    float predicted = 0.0f;
                    
                    if (useWaterBottom)
                        predicted -= iRow.getFloat(wbStaticCol);
                    
                    if (useUpholeStatic)
                        predicted -= uphole;
                    
                    if (useRefractorStatic)
                        predicted += refractor;
                    
                    if (useReceiverStatic)
                        predicted += bStatic + aStatic;
                    
                    if (withAnisotropy) 
                        predicted += shotAnisotropyTerm + receiverAnisotropyTerm;
                    
                    iRow.setFloat(iColPred, predicted);
                }
            }
        }
        catch(Exception e)  {ErrorLogger.log(e); throw e;}                    
    }
    
    /**
     * distributeResiduals with the water-bottom correction always on.
     */
    public void applyAllCorrections(
        DataSet gather, 
        boolean useReceiverStatic, 
        boolean useRefractorStatic, 
        boolean useUpholeStatic,
        boolean withAnisotropy)  throws Exception
    {
        distributeResiduals(gather, useReceiverStatic, useRefractorStatic, 
                            useUpholeStatic, withAnisotropy, true);
    }
    
    /**
     * Shifts each trace of a gather by the enabled corrections for its assigned branch and stores
     * the pick error in DelayTimeError; traces without a branch get corrections copied or
     * interpolated from the branch traces around them. One branch is handed to
     * applySingleBranchCorrections and no branches means no change. Exceptions are logged and
     * rethrown.
     */
    public void distributeResiduals(
        DataSet gather, 
        boolean useReceiverStatic, 
        boolean useRefractorStatic, 
        boolean useUpholeStatic,
        boolean withAnisotropy,
        boolean useWaterBottom)  throws Exception
    {
        try {
            // if there are no branches, then return without doing anything
            
            int nBranches = branches.getMaxRefractor();
            
            if (nBranches < 1)
                return;
            
            if (nBranches == 1) {
                applySingleBranchCorrections(
                    gather, useReceiverStatic, useRefractorStatic, useUpholeStatic, 
                    withAnisotropy, useWaterBottom);
                
                return;
            }
            
            // Column indexes stay at -9999 unless their correction is enabled; water bottom is
            // read only under its flag and uphole only for a non-negative index.
            int upholeCol = -9999;
            
            if (useUpholeStatic) {
                UpholeCorrector.getInstance().applyUpholeCorrection(gather);
                upholeCol = gather.getColumns().getColumnIndex("Shot", "UpholeCorrection");
            }
            
            int wbStaticCol = -9999;
            
            if (useWaterBottom) {
                WaterBottomCorrection.getInstance().apply(gather);
                wbStaticCol = gather.getColumns().getColumnIndex("Trace", "WaterBottomCorrection");
            }
            
            if (!branches.hasRefractor(1))
                return;
            
            // assign the branch of each trace
            
            branches.assignTraceRefractors(gather, "Branch_DelayTime"); 
            
            
            if (!gather.getColumns().hasColumn("Trace", "Branch_DelayTime")) 
                return;
            
            int iColBranch = gather.getColumns().getColumnIndex("Trace", "Branch_DelayTime");
            
            int iColOffset = gather.getColumns().getColumnIndex("Trace", "Offset");
            int iColAzimuth = gather.getColumns().getColumnIndex("Trace", "Azimuth");
            int iColUser = gather.getColumns().getColumnIndex("Trace", "FBP_User");
            int iColError = gather.getColumns().addColumn("Trace", "DelayTimeError", DataType.Float);
            
            computeTravelTimes(gather);
            
            int firstOnBranch = Integer.MAX_VALUE;
            int lastOnBranch = 0;
            
            for (int iTrace = 0; iTrace < gather.getTraceCount(); iTrace++) {
                
                Trace kTrace = gather.getTrace(iTrace);
                
                kTrace.onBranch = false;
                
                DataRow iRow = kTrace.getHeader();
                
                iRow.setFloat(iColError, 0.0f);
                
                // Branch values below 1 mark traces off every branch; they keep onBranch false and
                // an error of 0 for the gap-filling steps.
                int branch = iRow.getInt(iColBranch);
                
                int setBlock = 1;
                
                float offset = iRow.getFloat(iColOffset);
                float azimuth = iRow.getFloat(iColAzimuth);
                
                if (branch >= setBlock) {
                    kTrace.onBranch = true;
                    firstOnBranch = Math.min(iTrace, firstOnBranch);
                    // The first and last on-branch indexes bound the interpolation range; traces
                    // outside it are handled by the copy loops below.
                    lastOnBranch = iTrace;
                    
                    float userTime = iRow.getFloat(iColUser);
                    
                    float uphole = 0.0f;
                    if (upholeCol >= 0) 
                        uphole = iRow.getFloat(upholeCol);
                    
                    float refractor = iRow.getFloat(gather.refractorTimeCols[branch]);
                    
                    float bStatic = iRow.getFloat(gather.receiverDelayColumns[branch]);
                    float aStatic = iRow.getFloat(gather.shotDelayColumns[branch]);
                    
                    float pAnisotropy = iRow.getFloat(gather.shotAnisotropyAzimuthCols[branch]);
                    float shotAnisotropyTerm = Math.max(0.0f, iRow.getFloat(gather.shotAnisotropyMagnitudeCols[branch]));
                    shotAnisotropyTerm *= (float)Math.cos(2*(azimuth - pAnisotropy));
                    
                    float qAnisotropy = iRow.getFloat(gather.receiverAnisotropyAzimuthCols[branch]);
                    float receiverAnisotropyTerm = Math.max(0.0f, iRow.getFloat(gather.receiverAnisotropyMagnitudeCols[branch]));
                    receiverAnisotropyTerm *= (float)Math.cos(2*(azimuth - qAnisotropy));
                    
                    float predicted = refractor + aStatic + bStatic + receiverAnisotropyTerm + shotAnisotropyTerm - uphole;
                    
                    if (useWaterBottom) {
                        float wbStaticValue = iRow.getFloat(wbStaticCol);
                        kTrace.getData().shift(wbStaticValue);
                    }
                    
                    if (useUpholeStatic) {
                        kTrace.upholeDelay = uphole;
                        kTrace.getData().shift(kTrace.upholeDelay);
                    }
                    
                    if (useRefractorStatic) {
                        kTrace.refractorDelay = refractor;
                        kTrace.getData().shift(-kTrace.refractorDelay);
                        kTrace.refractorVelocity = 1000.0f * offset / kTrace.refractorDelay;
                    }
                    
                    if (useReceiverStatic) {
                        kTrace.receiverDelay = bStatic + aStatic;
                        kTrace.getData().shift(-kTrace.receiverDelay);
                    }
                    
                    if (withAnisotropy) {
                        kTrace.getData().shift(-shotAnisotropyTerm);
                        kTrace.getData().shift(-receiverAnisotropyTerm);
                    }
                    
                    float delta = userTime - predicted;
                    
                    if (Math.abs(delta) < 400)
                        iRow.setFloat(iColError, delta);
                }
            }
            
            // firstOnBranch still holds Integer.MAX_VALUE when no trace is on a branch. In that case the
            // fill steps are skipped.
            if (firstOnBranch > lastOnBranch)
                return;
            
            Trace firstReg = gather.getTrace(firstOnBranch);
            
            // Leading traces take the first branch trace's uphole and delay, and its velocity for
            // a refractor time scaled by offset. Example: a first branch trace at offset 500 with
            // 250 ms gives 2000; a trace at offset 300 is shifted back 150 ms. Water-bottom and
            // anisotropy shifts are not applied to these traces.
            for (int iTrace = 0; iTrace < firstOnBranch; iTrace++) {
                
                Trace kTrace = gather.getTrace(iTrace);
                
                if (useUpholeStatic) {
                    kTrace.getData().shift(firstReg.upholeDelay);
                }
                
                if (useRefractorStatic) {
                    float refractor = 1000.0f * kTrace.getHeader().getFloat(iColOffset) / firstReg.refractorVelocity;
                    kTrace.getData().shift(-refractor);
                }
                
                if (useReceiverStatic) {
                    kTrace.getData().shift(-firstReg.receiverDelay);
                }
            }
            
            Trace lastReg = gather.getTrace(lastOnBranch);
            
            // Trailing traces use the last branch trace in the same way as the leading traces use
            // the first.
            for (int iTrace = lastOnBranch+1; iTrace < gather.getTraceCount(); iTrace++) {
                
                Trace kTrace = gather.getTrace(iTrace);
                
                if (useUpholeStatic) {
                    kTrace.getData().shift(lastReg.upholeDelay);
                }
                
                if (useRefractorStatic) {
                    float refractor = 1000.0f * kTrace.getHeader().getFloat(iColOffset) / lastReg.refractorVelocity;
                    kTrace.getData().shift(-refractor);
                }
                
                if (useReceiverStatic) {
                    kTrace.getData().shift(-lastReg.receiverDelay);
                }
            }
            
            // traces between the first and last branch traces that have no branch get
            // values interpolated from the nearest branch traces on either side:
            
            for (int iTrace = firstOnBranch+1; iTrace < lastOnBranch; iTrace++) {
                
                Trace kTrace = gather.getTrace(iTrace);
                
                if (kTrace.onBranch)
                    continue;
                
                // Both searches stop inside the range, because the traces at firstOnBranch and lastOnBranch
                // are on a branch.
                int iStart = iTrace - 1;
                Trace startTrace;
                for (startTrace = gather.getTrace(iStart); !startTrace.onBranch; startTrace = gather.getTrace(iStart))
                    iStart--;
                
                int iEnd = iTrace + 1;
                Trace endTrace;
                for (endTrace = gather.getTrace(iEnd); !endTrace.onBranch; endTrace = gather.getTrace(iEnd))
                    iEnd++;
                
                // Linear weights by trace index. Example: branch traces at 4 and 8 and a gap trace
                // at 5 give xN 0.25, so the start trace weighs 0.75. For the refractor shift the
                // velocity is interpolated, not the time.
                float xN = (float)(iTrace - iStart) / (iEnd - iStart);
                float wT = 1.0f - xN;
                
                // Each fill reads a trace field only under the same flag that set it in the main
                // loop, so fields of disabled corrections are never used.
                if (useRefractorStatic) {
                    float velocity = wT * startTrace.refractorVelocity + xN * endTrace.refractorVelocity;
                    float delay = 1000.0f * kTrace.getHeader().getFloat(iColOffset) / velocity;
                    kTrace.getData().shift(-delay);
                }
                
                if (useUpholeStatic) {
                    float traceDelay = wT * startTrace.upholeDelay + xN * endTrace.upholeDelay;
                    kTrace.getData().shift(traceDelay);
                }
                
                if (useReceiverStatic) {
                    float traceStat = wT * startTrace.receiverDelay + xN * endTrace.receiverDelay;
                    kTrace.getData().shift(-traceStat);
                }
            }
        }
        catch(Exception e)  {ErrorLogger.log(e); throw e;}                    
    }
    
    public String getProjectPath()
    {
        return projectPath;
    }
}
