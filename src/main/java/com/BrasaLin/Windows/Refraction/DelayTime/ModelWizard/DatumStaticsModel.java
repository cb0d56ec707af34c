package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.PecosCore.Data.DataType;
import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.MemoryDataTable;
import com.PecosCore.util.ColumnNames;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.Extent;
import com.PecosCore.util.RegionType;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.refraction.StaticsModel;
import com.BrasaLin.curve.UpholeModel;

/**
 * Compute datum statics from the layers of a weathering model.
 *
 */
public class DatumStaticsModel {
    // name of column that statics are computed in
    public String staticsColumnName = "";

    public enum AnisotropyMode {
        Normal, AnisotropicFast, AnisotropicSlow
    }

    // anisotropy mode;
    // normal = zero anisotropy; ignore any anisotropic layers
    // AnisotropicFast = model fastest velocity
    // AnisotropicSlow = model slowest velocity
    public StaticsModel.AnisotropyMode anisotropy = StaticsModel.AnisotropyMode.Normal;

    // surface name-elevation table
    // has 3 columns;
    public DataTable intermediateTable = new MemoryDataTable();
    /**
     * Layer name with its minimum and maximum velocity, one row per model layer; rebuilt by
     * loadVelocityTable.
     */
    public DataTable layerTable = new MemoryDataTable();

    // type of intermediate datum
    public enum IntermediateDatumType {
        FixedElevation("Intermediate datum at a constant elevation"),
        FixedDepth("Intermediate datum at a fixed depth below the surface"),
        LayerSurface("Intermediate datum at a layer surface"),
        Surface("Intermediate datum at surface (smoothed and shifted down!)");

        public final String Description;
        IntermediateDatumType(String pm_Description){Description = pm_Description;}
    }

    /**
     * Picks the branch computeStatics uses to fill Datum_Intermediate; FixedElevation is handled
     * by its final else branch.
     */
    public IntermediateDatumType intermediateDatumType = IntermediateDatumType.FixedElevation;

    public double intermediateDatumElevation = 0.;
    public double intermediateDepth = 0.;

    // layer number associated with layer surface
    // top layer = 1
    public int refractorNumber = 0;

    // parameters for smoothing layer surface
    public boolean smoothLayerSurface = false;
    /**
     * Used only when smoothLayerSurface is set; applyLayerSurfaceDatum raises any value below 1 to
     * 1.
     */
    public double layerSmoothRadius = 2000.;
    /**
     * Subtracted after smoothing, so a positive value lowers the intermediate datum.
     */
    public double layerPushDown = 0.;

    // parameters for smoothing surface
    public double surfaceSmoothRadius = 2000.;
    /**
     * Surface-type counterpart of layerPushDown; the default lowers the smoothed surface by 1000.
     */
    public double surfacePushDown = 1000.;

    /**
     * One-line summary of the intermediate datum settings. Any exception is reported and an error
     * string is returned instead of being thrown.
     */
    public String getIntermediateDatumDescription() {
        try {
            String ret = intermediateDatumType.Description;
            if (intermediateDatumType == IntermediateDatumType.FixedElevation) {
                return ret + ": " + Double.toString(intermediateDatumElevation);
            } else if (intermediateDatumType == IntermediateDatumType.FixedDepth) {
                return ret + ": " + Double.toString(intermediateDepth);
            } else if (intermediateDatumType == IntermediateDatumType.LayerSurface) {
                if (smoothLayerSurface) {
                    // The float cast with %f prints six decimals, e.g. 2000 becomes 2000.000000.
                    return String.format("%s: Refractor # %d, Smooth radius %f, Pushed down %f: ", intermediateDatumType.Description, refractorNumber, (float) layerSmoothRadius, (float) layerPushDown);
                } else {
                    return String.format("%s: Refractor # %d, refractor surface not smoothed", intermediateDatumType.Description, refractorNumber);
                }
            } else if (intermediateDatumType == IntermediateDatumType.Surface) {
                return String.format("%s: Smooth radius %f, Pushed down %f: ", intermediateDatumType.Description, (float) surfaceSmoothRadius, (float) surfacePushDown);
            } else {
                return ret;
            }
        } catch (Exception e) {
            ErrorLogger.report(e);
        }
        return "ERROR getIntermediateDatumDescription";
    }

    // type of final datum
    public enum FinalDatumType {
        FixedElevation("Final datum at a constant elevation"),
        FixedDepth("Final datum at a fixed depth below the (smoothed) surface");

        public final String Description;

        FinalDatumType(String pm_Description) {
            Description = pm_Description;
        }
    }

    public FinalDatumType finalDatumType = FinalDatumType.FixedElevation;

    // constant datum elevation
    public double finalElevation = 0.;

    // parameter for fixed depth datum
    public double finalDepth = 0.;
    /**
     * computeStatics smooths Datum_Final only when this exceeds 3.
     */
    public double finalSmoothRadius = 0;

    // replacement velocity for final datum shift
    public double replacementVelocity = 1000.0;

    public String getReplacementVelocityDescription() {
        try {
            return String.format("Replacement velocity %f", (float) replacementVelocity);
        } catch (Exception e) {
            ErrorLogger.report(e);
        }
        return "ERROR getReplacementVelocityDescription";
    }

    /**
     * Only FixedDepth reaches the depth text below; any other non-elevation type returns the bare
     * description.
     */
    public String getFinalDatumDescription() {
        try {
            String ret = finalDatumType.Description;
            if (finalDatumType == FinalDatumType.FixedElevation) {
                return ret + ": " + Double.toString(finalElevation);
            } else if (finalDatumType != FinalDatumType.FixedDepth) {
                return ret;
            }

            // final datum is at fixed depth below surface
            if (finalSmoothRadius < 5) {
                // no smoothing
                return ret + ": " + Double.toString(finalDepth) + " (unsmoothed)";
            } else {
                // final datum is smoothed
                return ret + ": " + Double.toString(finalDepth) + ", smooth radius = " + Double.toString(finalSmoothRadius);
            }
        } catch (Exception e) {
            ErrorLogger.report(e);
        }
        return "ERROR getFinalDatumDescription";
    }

    // shift mode
    //   normal = no static shift
    //   remove mean
    //   datum is tied to tie datum name
    public enum ShiftMode {None, ZeroMean, TieToAnother}

    // mode for shifting statics
    public StaticsModel.ShiftMode shiftMode = StaticsModel.ShiftMode.None;

    // name of the column to tie statics to
    public String tieDatumName = "";

    // statics residual sum and count
    public double residualSum = 0.;
    /**
     * Starts just above zero so meanShift = residualSum / residualCount never divides by zero. If
     * every point is killed, 0 / 1e-20 gives a mean of 0.
     */
    public double residualCount = 1.e-20;

    // mean shift
    public double meanShift = 0.;

    // column numbers
    protected int eastingColumn;
    protected int northingColumn;
    /**
     * Fixed capacity of 20: a model with more layers overflows these arrays in resolveColumns and
     * loadPointValues.
     */
    protected int[] elevationColumns = new int[20];
    protected int[] velocityColumns = new int[20];
    protected int pointDepthColumn;
    protected int waterDepthColumn;
    protected int staticsColumn;
    protected int intermediateDatumColumn;
    protected int finalDatumColumn;

    // variables per data point
    protected double pointEasting;
    protected double pointNorthing;

    /**
     * Index 0 is the ground elevation and index i > 0 is the top of layer i. Elevations decrease
     * downward, and velocity i belongs to the span from top i down to top i+1.
     */
    protected double[] layerElevations = new double[20];
    protected double[] layerVelocities = new double[20];

    // uphole abstraction; depth to element n is upholeStep * n
    protected float[] upholeDistances;
    /**
     * Refilled for every point by computeVelocities; same length as upholeDistances.
     */
    protected float[] upholeVelocities;

    // point attributes
    protected double pointDepth;
    protected double waterDepth;
    protected double nearSurfaceVelocity;

    // derived quantitites
    protected double weatheringBase;
    protected double intermediateDatumValue;
    protected double finalDatumValue;

    // spare indices
    protected int spareIndexS;
    protected int spareIndexT;

    // layered model
    RefractionModel model;

    // uphole model
    UpholeModel upholeModel;
    /**
     * Depth spacing of uphole samples; a max depth of 10 gives (int)(10 / 0.5) + 1 = 21 samples at
     * 0, 0.5, ..., 10.
     */
    float upholeStep = 0.5f;

    /**
     * Builds both summary tables from the model. Errors are reported and swallowed, so the
     * constructor never throws.
     */
    public DatumStaticsModel(RefractionModel pm_model) {
        try {
            model = pm_model;
            intermediateTable.addColumn("Surface name", DataType.Text);
            intermediateTable.addColumn("Minimum elevation", DataType.Double);
            intermediateTable.addColumn("Maximum elevation", DataType.Double);

            layerTable.addColumn("Layer", DataType.Text);
            layerTable.addColumn("Minimum velocity", DataType.Double);
            layerTable.addColumn("Maximum velocity", DataType.Double);
            loadElevationTable();
            loadVelocityTable();
        } catch (Exception ex) {
            ErrorLogger.report(ex);
        }
    }

    public RefractionModel getModel() {
        return model;
    }

    /**
     * One row per layer; min and max stay unset when the layer's velocity extent is not valid.
     */
    public void loadVelocityTable() {
        try {
            int numLayers = model.getLayerCount();

            // set columns
            int nameColumn = layerTable.getColumnIndex("Layer");
            int minColumn = layerTable.getColumnIndex("Minimum velocity");
            int maxColumn = layerTable.getColumnIndex("Maximum velocity");

            // clear the layer / velocity table
            layerTable.clear(true);
            int row;

            for (int i = 0; i < numLayers; ++i) {
                row = layerTable.addRow();
                Layer layer = model.getLayer(i);
                String layerName = layer.getLayerName();
                layerTable.setString(row, nameColumn, layerName);

                // set minimum and maximum values
                Extent ext = layer.getParameter(LayerAttribute.Velocity).getAllValues();
                if (ext.isValid()) {
                    layerTable.setDouble(row, minColumn, ext.getMin());
                    layerTable.setDouble(row, maxColumn, ext.getMax());
                }
            }
        } catch (Exception ex) {
            ErrorLogger.report(ex);
        }

    }

    /**
     * Row 0 is the surface, using the extent from getSurfaceElevationRange, then one row per layer except the
     * last, so getLayerCount() rows in all.
     */
    public void loadElevationTable() {
        try {
            // get layers
            int numSurfaces = model.getLayerCount();

            // set columns
            int nameColumn = intermediateTable.getColumnIndex("Surface name");
            int minColumn = intermediateTable.getColumnIndex("Minimum elevation");
            int maxColumn = intermediateTable.getColumnIndex("Maximum elevation");

            // clear the name / elevation table
            intermediateTable.clear(true);
            int row;

            for (int i = -1; i < numSurfaces - 1; ++i) {
                row = intermediateTable.addRow();

                // for tops
                Extent ext = null;
                if (i == -1) {
                    intermediateTable.setString(row, nameColumn, "Surface elevation");
                    ext = model.getSurfaceElevationRange();
                } else {
                    Layer layer = model.getLayer(i);
                    String layerName = layer.getLayerName();
                    intermediateTable.setString(row, nameColumn, layerName);
                    ext = layer.getParameter(LayerAttribute.Elevation).getAllValues();
                }
                intermediateTable.setDouble(row, minColumn, ext.getMin());
                intermediateTable.setDouble(row, maxColumn, ext.getMax());
            }
        } catch (Exception ex) {
            ErrorLogger.report(ex);
        }
    }

    /**
     * Caches column indices for pm_Table and prepares uphole sampling. Shot and receiver tables
     * have different indices, so this must run on a table before loadPointValues reads it.
     */
    protected void resolveColumns(DataTable pm_Table) throws Exception {
        try {

            // resolve uphole model
            int nl = model.getLayerCount();
            if (nl > 0) {
                Layer layer = model.getLayer(0);
                // Only an UpholeSurvey first layer sets upholeModel; otherwise any earlier value
                // is left as it was.
                if (layer.getLayerType() == LayerType.UpholeSurvey) {
                    upholeModel = layer.getUpholeModel();
                    if (upholeModel == null) {
                        throw new Exception("null uphole model");
                    }
                    double maxDepth = upholeModel.getMaxDepth();
                    // A non-positive base depth triggers interpolation at 0.5 spacing down to the
                    // maximum depth before sampling.
                    if (upholeModel.getBaseDepth() <= 0.) {
                        upholeModel.interpolateVelocities(.5, maxDepth);
                    }
                    int nz = (int) (maxDepth / upholeStep) + 1;
                    if (upholeDistances == null || upholeVelocities == null) {
                        upholeDistances = new float[nz];
                        upholeVelocities = new float[nz];
                    }
                    // Buffers are reallocated only when the sample count changes, so repeated
                    // calls reuse them.
                    if (upholeDistances.length != nz || upholeVelocities.length != nz) {
                        upholeDistances = new float[nz];
                        upholeVelocities = new float[nz];
                    }
                    // Distances are depths below the ground: 0, 0.5, 1.0, ...
                    float za = 0f;
                    for (int i = 0; i < nz; ++i) {
                        upholeDistances[i] = za;
                        za += upholeStep;
                    }
                }
            }

            eastingColumn = pm_Table.getColumnIndex("Easting");
            northingColumn = pm_Table.getColumnIndex("Northing");
            staticsColumn = pm_Table.getColumnIndex(staticsColumnName);
            intermediateDatumColumn = pm_Table.getColumnIndex("Datum_Intermediate");
            finalDatumColumn = pm_Table.getColumnIndex("Datum_Final");

            if (pm_Table.hasColumn("WaterDepth")) {
                waterDepthColumn = pm_Table.getColumnIndex("WaterDepth");
            } else {
                // -9999 marks an absent optional column; loadPointValues then uses a depth of 0.
                waterDepthColumn = -9999;
            }
            if (pm_Table.hasColumn("WaterDepth")) {
                waterDepthColumn = pm_Table.getColumnIndex("WaterDepth");
            } else {
                waterDepthColumn = -9999;
            }

            if (pm_Table.hasColumn("PointDepth")) {
                pointDepthColumn = pm_Table.getColumnIndex("PointDepth");
            } else {
                pointDepthColumn = -9999;
            }

            String sourceName;
            // Elevation column i is the top of layer i: "Elevation" for the ground, otherwise
            // layer i-1's elevation surface. Velocity column i is layer i's own.
            for (int i = 0; i < nl; ++i) {
                if (i == 0) {
                    sourceName = "Elevation";
                } else {
                    sourceName = model.columnName(i - 1, LayerAttribute.Elevation);
                }
                String velocityName = model.columnName(i, LayerAttribute.Velocity);
                elevationColumns[i] = pm_Table.getColumnIndex(sourceName);
                velocityColumns[i] = pm_Table.getColumnIndex(velocityName);
            }

            // resolve different mode columns
            if (anisotropy == StaticsModel.AnisotropyMode.AnisotropicFast
                    && pm_Table.hasColumn("DTA_AnisFastV0")) {
                // Anisotropic modes replace only the top-layer velocity, and only when the
                // matching column exists; otherwise the normal velocity stays.
                velocityColumns[0] = pm_Table.getColumnIndex("DTA_AnisFastV0");
            }
            if (anisotropy == StaticsModel.AnisotropyMode.AnisotropicSlow
                    && pm_Table.hasColumn("DTA_AnisSlowV0")) {
                velocityColumns[0] = pm_Table.getColumnIndex("DTA_AnisSlowV0");
            }
        } catch (Exception ex) {
            ErrorLogger.report(ex);
            throw ex;
        }
    }

    // get values of layered model at this surface point
    protected void loadPointValues(DataTable pm_Table, int pm_Row) throws Exception {
        try {
            int nl = model.getLayerCount();

            // load basic variables
            pointEasting = pm_Table.getDouble(pm_Row, eastingColumn);
            pointNorthing = pm_Table.getDouble(pm_Row, northingColumn);

            // load layer elevations and velocity
            for (int i = 0; i < nl; ++i) {
                layerElevations[i] = pm_Table.getDouble(pm_Row, elevationColumns[i]);
                layerVelocities[i] = pm_Table.getDouble(pm_Row, velocityColumns[i]);
            }

            // computed intermediate datum and final datum
            intermediateDatumValue = pm_Table.getDouble(pm_Row, intermediateDatumColumn);
            finalDatumValue = pm_Table.getDouble(pm_Row, finalDatumColumn);

            // load water depth
            waterDepth = 0;
            if (waterDepthColumn >= 0) {
                waterDepth = pm_Table.getDouble(pm_Row, waterDepthColumn);
            }
            // Negative or missing depths become 0, so they add no water delay or weathering depth.
            waterDepth = Math.max(waterDepth, 0.0);
            pointDepth = 0;
            if (pointDepthColumn >= 0) {
                pointDepth = pm_Table.getDouble(pm_Row, pointDepthColumn);
            }
            pointDepth = Math.max(pointDepth, 0.0);

            // load water depth
            waterDepth = 0;
            if (waterDepthColumn >= 0) {
                waterDepth = pm_Table.getDouble(pm_Row, waterDepthColumn);
            }
            waterDepth = Math.max(waterDepth, 0.0);

            // calc weathering base
            weatheringBase = layerElevations[0] - pointDepth;

            // evaluate uphole model if present
            if (upholeModel != null) {
                // Uphole velocities are resampled for each point at its own easting, northing and
                // ground elevation.
                upholeModel.computeVelocities(pointEasting, pointNorthing, layerElevations[0], upholeDistances, upholeVelocities);
            }

        } catch (Exception ex) {
            ErrorLogger.report(ex);
            throw ex;
        }
    }

    // find index of layer that contains a particular depth
    // cannot differentiate between velocities so just find elevation
    protected int findLayerIndex(double pm_Elevation) throws Exception {
        // pm_Elevation is compared against layer tops. With tops 100, 80, 50: 90 returns 0, 60
        // returns 1, 40 returns 2.
        try {
            int nl = model.getLayerCount();
            int layerIndex = nl - 1;
            if (pm_Elevation >= layerElevations[1]) return 0;
            if (pm_Elevation <= layerElevations[layerIndex]) return layerIndex;

            // layer range from top to nl-1
            for (int i = 1; i < nl; ++i) {
                if (pm_Elevation >= layerElevations[i]) {
                    return i - 1;
                }
            }
            return layerIndex;
        } catch (Exception ex) {
            ErrorLogger.report(ex);
            throw ex;
        }
    }

    // find delay from layer surface to final static depth
    // returns a negative static if data from intermediate datum
    protected float computeLayeredDelay(double pm_FinalElevation) throws Exception {
        // Returns milliseconds as 1000 × vertical distance / velocity.
        try {
            double distance;
            int fl = model.getLayerCount() - 1; // final layer for (tm - 1) surfaces

            // easy case where both in same layer
            if (weatheringBase <= layerElevations[fl]) {
                // Weathering base at or below the deepest layer top: only the bottom layer
                // contributes, positive when pm_FinalElevation lies above the base.
                double gg = 1000. * (pm_FinalElevation - weatheringBase) / layerVelocities[fl];
                return (float) gg;
            }

            // in general there are three parts to this computation
            // first in the weathering (near surface) below the water bottom
            // middle, depends on velocity model
            // and last depth in top layer

            // here are the known quantities
            double d1 = weatheringBase;
            double d2 = pm_FinalElevation;

            // compute water layer, if any
            double delay0 = 0;
            // Water counts only when at least 1 deep. A weathering base above the water bottom is
            // timed down to it at nearSurfaceVelocity.
            if (waterDepth >= 1.) {
                double d0 = layerElevations[0] - waterDepth;
                if (d1 > d0) {
                    // weathering base is in the water layer
                    // compute adjustement
                    delay0 = (float) (1000. * (d1 - d0) / nearSurfaceVelocity);
                    // Continue from the water bottom so the water column is not timed again by the
                    // layers.
                    d1 = d0;
                }
            }

            // compute height of top layers
            // two cases are handled:
            //   1. uphole layer is present and this is the first ground layer
            //   2. normal layer
            int indexR = -1;
            // Delay accumulated while d1 steps down through layer tops 1..fl; tops above d1 add
            // nothing.
            double dda = 0.;
            for (int i = 1; i < fl + 1; ++i) {

                // if uphole layer present and i = 1 = first ground layer
                // slightly diffrent logic is used
                if (upholeModel != null && i == 1) {

                    indexR = -1;
                    // get height associated with first ground layer
                    if (d1 > layerElevations[i]) {
                        // cycle through uphole layers
                        for (int j = 0; j < upholeDistances.length; ++j) {
                            // Uphole samples strictly between the current d1 and the first ground
                            // layer top each add the time from d1 down to that sample, at the
                            // sample's velocity.
                            double ey = layerElevations[0] - upholeDistances[j];
                            double velocity = upholeVelocities[j];
                            if (d1 > ey && ey > layerElevations[i]) {

                                // within upholes in range
                                distance = 1000. * (d1 - ey) / velocity;
                                dda = dda + distance;
                                d1 = ey;
                                indexR = j;
                            }
                        }
                    }

                    // if we are below the ground layer there is a finer adjustment
                    if (d1 > layerElevations[i] && indexR >= 0) {
                        // The gap from the last sample used down to the layer top uses that
                        // sample's velocity; with no sample in range, indexR is -1 and this step
                        // does not run.
                        double velocity = upholeVelocities[indexR];
                        distance = 1000. * (d1 - layerElevations[i]) / velocity;
                        dda = dda + distance;
                        d1 = layerElevations[i];
                    }

                } else {

                    // 'normal' layer case
                    if (d1 > layerElevations[i]) {
                        // The span above top i belongs to layer i-1, so its velocity times the
                        // crossing.
                        distance = 1000. * (d1 - layerElevations[i]) / layerVelocities[i - 1];
                        dda = dda + distance;
                        d1 = layerElevations[i];
                    }
                }
            }

            // compute remaining part in the underlying layer
            distance = 1000. * (layerElevations[fl] - d2) / layerVelocities[fl];

            // compute sum, add adjustment for water layer and negate result
            double totalDelay = delay0 + dda + distance;
            // Negated so the delay from the point down to the datum becomes a negative static,
            // e.g. 20 ms returns -20.
            return -(float) totalDelay;

        } catch (Exception ex) {
            ErrorLogger.report(ex);
            throw ex;
        }
    }

    // compute static shift for layered velocity model
    protected float computeDatumShift(double pm_FinalElevation) throws Exception {
        // Static via findLayerIndex. Unlike computeLayeredDelay, it overwrites weatheringBase when
        // water is present.
        try {
            int i;
            float delay0 = 0f;

            // compute water depth
            if (waterDepth >= 1.) {
                double water = layerElevations[0] - waterDepth;
                if (weatheringBase > water) {
                    // two layer datum
                    delay0 = (float) (1000. * (weatheringBase - water) / nearSurfaceVelocity);
                } else {
                    // drop point into base layer
                    delay0 = (float) (1000. * (weatheringBase - water) / layerVelocities[0]);
                }
                // A later call for the same point must reload point values first, or it starts
                // from the water bottom.
                weatheringBase = water;
            }

            int base = findLayerIndex(weatheringBase);
            int fina = findLayerIndex(pm_FinalElevation);

            // result if final depth in base layer associated with source
            if (base == fina) {
                // Both elevations in one layer: a single segment at that layer's velocity.
                double gg = 1000. * (pm_FinalElevation - weatheringBase) / layerVelocities[fina];
                return (float) gg;
            }

            // Base layer shallower than the final layer: partial base layer, each full layer
            // between, and partial final layer.
            if (base <= fina) {
                // normal case
                float ret1 = (float) (1000. * (layerElevations[fina] - pm_FinalElevation) / layerVelocities[fina]);
                float ret2 = (float) (1000. * (weatheringBase - layerElevations[base + 1]) / layerVelocities[base]);

                float ret3 = 0;
                for (i = base + 1; i < fina; ++i) {
                    ret3 += (float) (1000. * (layerElevations[i] - layerElevations[i + 1]) / layerVelocities[i]);
                }

                float ret = ret3 + ret2 + ret1 + delay0;
                return -ret;
            }

            // final depth is above weathering base
            // uncommon but can happen when floating datum is used
            float ret1 = (float) (1000. * (layerElevations[base] - weatheringBase) / layerVelocities[base]);
            // Final elevation above the weathering base: segments are summed upward and returned
            // positive.
            float ret2 = (float) (1000. * (pm_FinalElevation - layerElevations[fina + 1]) / layerVelocities[fina]);

            float ret3 = 0;
            for (i = fina + 1; i < base; ++i) {
                ret3 += (float) (1000. * (layerElevations[i] - layerElevations[i + 1]) / layerVelocities[i]);
            }

            return ret3 + ret1 + ret2;
        } catch (Exception ex) {
            ErrorLogger.report(ex);
            throw ex;
        }
    }

    // compute static to intermediate surface and then static
    public void computeStatics() throws Exception {
        // Order matters. Statics are zeroed and the intermediate datum is set and sent to the
        // geometry before delays are computed from it. Datum_Final is set before the final statics
        // read both datums.
        try {
            // load water velocity
            RefractionProject pp = RefractionProject.getInstance();
            // Used as the water velocity wherever the delay code times a water layer.
            nearSurfaceVelocity = pp.getWaterVelocity();

            // reset inermediate and refraction datums
            model.setColumnValue("Datum_Final", -999999.);
            model.setColumnValue("Datum_Intermediate", -999999.);

            // zero statics on each table
            zeroStatics(model.getReceiverTable());
            zeroStatics(model.getShotTable());

            // case 1: intermediate datum is at the fixed depth below the surface
            if (intermediateDatumType == IntermediateDatumType.FixedDepth) {
                applyIntermediateDepth(model.getReceiverTable());
                applyIntermediateDepth(model.getShotTable());

            } else if (intermediateDatumType == IntermediateDatumType.Surface) {
                applySurfaceDatum();

            } else if (intermediateDatumType == IntermediateDatumType.LayerSurface) {
                // case 2: intermediate datum is at a layer surface
                if (!smoothLayerSurface) {
                    setIntermediateToLayer(model.getReceiverTable());
                    setIntermediateToLayer(model.getShotTable());
                } else {
                    applyLayerSurfaceDatum();
                }
            } else {
                // case 3: floating datum at elevation
                model.setColumnValue("Datum_Intermediate", intermediateDatumElevation);
            }

            // compute geometry for new datum
            model.getGeometry().saveColumn(model.getShotTable(), "Datum_Intermediate");
            model.getGeometry().saveColumn(model.getReceiverTable(), "Datum_Intermediate");

            // compute DS and DR from (smoothed) intermediate surface
            computeDelayFromSurface(model.getShotTable());
            computeDelayFromSurface(model.getReceiverTable());

            // compute final datuym and geometry
            residualSum = 0.0;
            // Both tables accumulate into these sums, so the mean covers shots and receivers
            // together.
            residualCount = 1.e-40;
            if (finalDatumType == FinalDatumType.FixedElevation) {
                applyFinalElevation(model.getReceiverTable());
                applyFinalElevation(model.getShotTable());
            } else {
                applyFinalDepth(model.getReceiverTable());
                applyFinalDepth(model.getShotTable());
                // next command does the smoothing
                if (finalSmoothRadius > 3) {
                    model.interpolateColumn("Datum_Final", -99999999., finalSmoothRadius, RegionType.NotUsed);
                }
            }
            model.getGeometry().saveColumn(model.getShotTable(), "Datum_Final");
            model.getGeometry().saveColumn(model.getReceiverTable(), "Datum_Final");

            // compute final static
            computeFinalStatics(model.getReceiverTable());
            computeFinalStatics(model.getShotTable());
            // Mean raw static over non-killed points of both tables.
            meanShift = residualSum / residualCount;

            // recompute if requested
            if (shiftMode == StaticsModel.ShiftMode.ZeroMean) {
                removeMeanStatic(model.getReceiverTable());
                removeMeanStatic(model.getShotTable());
            }
            if (shiftMode == StaticsModel.ShiftMode.TieToAnother) {
                if (model.getShotTable().hasColumn(tieDatumName)) {
                    // Moves the mean static onto the tie column's average, e.g. tie 12 and mean 5
                    // add 7 to every static. Skipped when the shot table lacks the column.
                    double gg = model.averageColumnInRange(tieDatumName, -1.e20, 1.e20) - meanShift;
                    shiftStatics(model.getShotTable(), (float) gg);
                    shiftStatics(model.getReceiverTable(), (float) gg);
                }
            }

            // send raw statics to geometry tables
            model.getGeometry().saveColumn(model.getReceiverTable(), staticsColumnName);
            model.getGeometry().saveColumn(model.getShotTable(), staticsColumnName);

        } catch (Exception ex) {
            ErrorLogger.report(ex);
            throw ex;
        }
    }

    // compute effective velocity to float to datum
    protected void computeEffectiveVelocity(DataTable pm_SideTable) {
        // EffectiveRepVel = 1000 × |E1 - E2| / |S + T|; datums 20 apart with S + T = 10 give 2000.
        // A zero time sum yields an infinite float.
        try {
            int timeColumn = pm_SideTable.getColumnIndex("Time_Intermediate");
            int staticsColumn = pm_SideTable.getColumnIndex(staticsColumnName);
            int intermediateColumn = pm_SideTable.getColumnIndex("Datum_Intermediate");
            int finalColumn = pm_SideTable.getColumnIndex("Datum_Final");
            int effColumn = pm_SideTable.addColumn("EffectiveRepVel", DataType.Float);
            for (int row = 0; row < pm_SideTable.getRowCount(); ++row) {
                float T = pm_SideTable.getFloat(row, timeColumn);
                float S = pm_SideTable.getFloat(row, staticsColumn);
                float E1 = pm_SideTable.getFloat(row, intermediateColumn);
                float E2 = pm_SideTable.getFloat(row, finalColumn);
                float delT = Math.abs(S + T);
                float eff = 1000f * Math.abs(E1 - E2) / delT;
                pm_SideTable.setFloat(row, effColumn, eff);
            }
        } catch (Exception pm_Exception) {
            ErrorLogger.report(pm_Exception);
        }
    }


    // set final elevation for each point
    public void applyFinalElevation(DataTable pm_SideTable) throws Exception {
        try {
            // Sets finalDatumColumn for this table before it is written.
            resolveColumns(pm_SideTable);
            for (int i = 0; i < pm_SideTable.getRowCount(); ++i) {
                pm_SideTable.setDouble(i, finalDatumColumn, finalElevation);
            }
        } catch (Exception ex) {
            ErrorLogger.report(ex);
            throw ex;
        }
    }

    // compute final datum at a uniform depth below surface
    public void applyFinalDepth(DataTable pm_SideTable) throws Exception {
        try {
            resolveColumns(pm_SideTable);
            for (int i = 0; i < pm_SideTable.getRowCount(); ++i) {
                loadPointValues(pm_SideTable, i);
                // Taken from the ground elevation column, e.g. ground 250 with finalDepth 20 gives
                // 230.
                finalDatumValue = pm_SideTable.getDouble(i, elevationColumns[0]) - finalDepth;
                pm_SideTable.setDouble(i, finalDatumColumn, finalDatumValue);
            }
        } catch (Exception ex) {
            ErrorLogger.report(ex);
            throw ex;
        }
    }

    // compute raw static to final datum in replacement velocity
    public void computeFinalStatics(DataTable pm_SideTable) throws Exception {
        // Adds the intermediate-to-final shift at replacement velocity to the delay already in the
        // statics column. Must follow computeDelayFromSurface and the Datum_Final fill.
        try {
            resolveColumns(pm_SideTable);
            int rawCount = 0;
            float minRaw = 1.e6f;
            float maxRaw = -1.e6f;
            float rawStatic;
            int killedColumn = pm_SideTable.getColumnIndex("Killed");
            for (int i = 0; i < pm_SideTable.getRowCount(); ++i) {
                loadPointValues(pm_SideTable, i);

                // compute shift to replacement datum
                double m = 1000. * (finalDatumValue - intermediateDatumValue) / replacementVelocity;
                // Final 200, intermediate 230, velocity 1000 gives 1000 × (200 - 230) / 1000 = -30
                // ms.
                float shift = (float) m;

                // compute statics
                float staticFloat = pm_SideTable.getFloat(i, staticsColumn);
                rawStatic = staticFloat + shift;

                // accumulate statistics for points that are not killed
                if (!pm_SideTable.getBoolean(i, killedColumn)) {
                    // Killed points still get a static but are left out of the mean.
                    residualSum += rawStatic;
                    residualCount += 1.;
                }

                // store the static
                pm_SideTable.setFloat(i, staticsColumn, rawStatic);
            }

            String message = String.format("computeFinalStatics_FromIntermediateDatum %f  to %f   %d", minRaw, maxRaw,
                    rawCount);
            System.out.println(message);
        } catch (Exception ex) {
            ErrorLogger.report(ex);
            throw ex;
        }
    }

    // shift statics to a new value
    public void shiftStatics(DataTable pm_SideTable, float pm_Shift) throws Exception {
        // Applies pm_Shift to every row, killed points included.
        try {
            resolveColumns(pm_SideTable);
            for (int i = 0; i < pm_SideTable.getRowCount(); ++i) {
                float sour = pm_SideTable.getFloat(i, staticsColumn);
                float dest = sour + pm_Shift;
                pm_SideTable.setFloat(i, staticsColumn, dest);
            }
        } catch (Exception ex) {
            ErrorLogger.report(ex);
            throw ex;
        }
    }

    // remove mean static
    public void removeMeanStatic(DataTable pm_SideTable) throws Exception {
        // Every row, killed included, is reduced by meanShift, so the non-killed mean becomes
        // about zero.
        try {
            resolveColumns(pm_SideTable);
            for (int i = 0; i < pm_SideTable.getRowCount(); ++i) {
                float staticValue = pm_SideTable.getFloat(i, staticsColumn);
                staticValue = staticValue - (float) meanShift;
                pm_SideTable.setFloat(i, staticsColumn, staticValue);
            }
        } catch (Exception ex) {
            ErrorLogger.report(ex);
            throw ex;
        }
    }

    // create intermediate datum elevations computed from a layer surfaces
    public void applyLayerSurfaceDatum() throws Exception {
        try {
            RefractionProject pp = RefractionProject.getInstance();
            setIntermediateToLayer(model.getReceiverTable());
            setIntermediateToLayer(model.getShotTable());
            // Copy the refractor surface, smooth it with a radius of at least 1, then shift it.
            double smoothRadius = Math.max(layerSmoothRadius, 1.);
            model.interpolateColumn("Datum_Intermediate", -99999999., smoothRadius, RegionType.NotUsed);
            // Negated so a positive push-down lowers the datum.
            model.shiftColumn("Datum_Intermediate", -layerPushDown);
        } catch (Exception ex) {
            ErrorLogger.report(ex);
            throw ex;
        }

    }

    public void applySurfaceDatum() throws Exception {
        try {
            RefractionProject pp = RefractionProject.getInstance();
            setIntermediateToSurface(model.getReceiverTable());
            setIntermediateToSurface(model.getShotTable());
            // Same sequence as applyLayerSurfaceDatum, starting from the ground elevation.
            double smoothRadius = Math.max(surfaceSmoothRadius, 1.);
            model.interpolateColumn("Datum_Intermediate", -99999999., smoothRadius, RegionType.NotUsed);
            model.shiftColumn("Datum_Intermediate", -surfacePushDown);
        } catch (Exception ex) {
            ErrorLogger.report(ex);
            throw ex;
        }

    }

    public void setIntermediateToSurface(DataTable pm_SideTable) throws Exception {
        try {
            int intermediateColumn = pm_SideTable.getColumnIndex("Datum_Intermediate");
            int surfaceColumn = pm_SideTable.getColumnIndex("Elevation");
            for (int i = 0; i < pm_SideTable.getRowCount(); ++i) {
                pm_SideTable.setDouble(i, intermediateColumn, pm_SideTable.getDouble(i, surfaceColumn));
            }
        } catch (Exception ex) {
            ErrorLogger.report(ex);
            throw ex;
        }
    }


    public void setIntermediateToLayer(DataTable pm_SideTable) throws Exception {
        try {

            int intermediateColumn = pm_SideTable.getColumnIndex("Datum_Intermediate");
            // refractorNumber is 1-based: 1 reads columnName(0, Elevation), which resolveColumns
            // loads as layerElevations[1].
            int refIndex = refractorNumber - 1;
            int refColumn = pm_SideTable.getColumnIndex(model.columnName(refIndex, LayerAttribute.Elevation));
            for (int i = 0; i < pm_SideTable.getRowCount(); ++i) {
                pm_SideTable.setDouble(i, intermediateColumn, pm_SideTable.getDouble(i, refColumn));
            }
        } catch (Exception ex) {
            ErrorLogger.report(ex);
            throw ex;
        }
    }


    // compute time in delay layers form surface
    public void computeDelayFromSurface(DataTable pm_SideTable) throws Exception {
        try {

            // load columns, etc
            resolveColumns(pm_SideTable);

            // load the delay to the intermediate datum into the statics column
            for (int i = 0; i < pm_SideTable.getRowCount(); ++i) {
                loadPointValues(pm_SideTable, i);
                // This is the delay from the point to the intermediate datum.
                float intermediateDelay = computeLayeredDelay(intermediateDatumValue);
                pm_SideTable.setFloat(i, staticsColumn, intermediateDelay);
            }
        } catch (Exception ex) {
            ErrorLogger.report(ex);
            throw ex;
        }
    }

    // set intermediate datum at a fixed depth below surface
    public void applyIntermediateDepth(DataTable pm_SideTable) throws Exception {
        try {
            resolveColumns(pm_SideTable);
            int intermediateColumn = pm_SideTable.getColumnIndex("Datum_Intermediate");
            // Datum is the column named by ColumnNames.elevationColumn(0) minus intermediateDepth.
            int surfaceColumn = pm_SideTable.getColumnIndex(ColumnNames.elevationColumn(0));
            for (int i = 0; i < pm_SideTable.getRowCount(); ++i) {
                pm_SideTable.setDouble(i, intermediateColumn, pm_SideTable.getDouble(i, surfaceColumn) - intermediateDepth);
            }
        } catch (Exception ex) {
            ErrorLogger.report(ex);
            throw ex;
        }
    }

    // zero static column
    protected void zeroStatics(DataTable pm_Table) throws Exception {
        try {
            // addColumn returns the index written below.
            int staticsColumn = pm_Table.addColumn(staticsColumnName, DataType.Float);
            for (int i = 0; i < pm_Table.getRowCount(); ++i) {
                pm_Table.setFloat(i, staticsColumn, 0f);
            }
        } catch (Exception ex) {
            ErrorLogger.report(ex);
            throw ex;
        }
    }

}
