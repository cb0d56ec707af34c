package com.BrasaLin.refraction;

import com.PecosCore.Data.DataType;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.util.ColumnNames;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.survey.RefractionProject;

/**
 * WaterBottomCorrection computes a traveltime correction for the water layer above each shot and receiver.
 * <p>
 * There are three methods for dealing with this correction:</p>
 * <ol>
 * <li>Do nothing.</li>
 * <li>Use travel time through the water layer.</li>
 * <li>Do the raypath correction using the refractor velocity.</li>
 * </ol>
 * <p>
 * The shot and receiver corrections are stored in their WaterBottomCorrection columns, and the trace
 * WaterBottomCorrection column is set to the sum of the two. With D = WaterDepth - PointDepth:</p>
 * <ul>
 * <li>VerticalTime: -1000 * D / Velocity</li>
 * <li>RaypathCorrection: -1000 * D * SquareRoot(V(1) * V(1) - Velocity * Velocity) / (Velocity * V(1)), with V(1) at least 1.2 * Velocity</li>
 * <li>None: 0.0</li>
 * </ul>
 * <p>
 * No correction is applied where the water depth is below 1 or the point lies at or below the water bottom.</p>
 * This class is a singleton. Access it by calling<br>
 * <code>WaterBottomCorrection.getInstance().apply(dataset);</code>
 *
 */
public class WaterBottomCorrection {

    /**
     * Define the types of corrections being applied.
     */
    public enum CorrectionType {

        None("Do not apply a correction"),
        VerticalTime("Use travel time from shot (or receiver) to water bottom"),
        RaypathCorrection("Raypath correction (computed using refractor velocity)");

        CorrectionType(String hint) {
            this.Description = hint;
        }
        public final String Description;
    }

    /**
     * Convert a water bottom correction type to its index.
     */
    public static int toIndex(CorrectionType corrType) {
        // Starts at the RaypathCorrection index, so a null type (whose ordinal() throws) is logged
        // and maps to RaypathCorrection.
        int index = CorrectionType.RaypathCorrection.ordinal();
        try {
            index = corrType.ordinal();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
        return (index);
    }

    /**
     * Maps an ordinal back to its type. An out-of-range index is logged and yields VerticalTime.
     */
    public static CorrectionType fromIndex(int index) {
        CorrectionType types[] = CorrectionType.values();
        CorrectionType type = CorrectionType.VerticalTime;
        try {
            type = types[index];
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
        return type;
    }
// ===========================================================================================================
// Singleton instance

    protected static WaterBottomCorrection instance = null;

    protected WaterBottomCorrection() {
    }


    /**
     * The instance is created on the first call, and every later call returns that same object.
     */
    public static WaterBottomCorrection getInstance() {
        try {
            if (instance == null) {
                instance = new WaterBottomCorrection();
            }
            return instance;
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            return null;
        }
    }

    /**
     * Compute the traveltime of a point based on user-specified water velocity and a refractor velocity. See description header for sign convention.
     */
    public static float computeFloatCorrection(CorrectionType corrType,
            float waterDepth,
            float pointDepth,
            double waterVelocity,
            double refractVelocity) throws Exception {
        // Rules: None, a water depth below 1, or a point depth at or past the water depth all give 0. A
        // negative point depth is treated as 0. Results are negative milliseconds when velocities are per
        // second.
        try {
            if (corrType == CorrectionType.None) {
                return (0.0f);
            }

            // if you are beyond the edge of the water body, return 0
            if (waterDepth < 1.0f) {
                return (0.0f);
            }

            // no neg point depths
            pointDepth = Math.max(0.0f, pointDepth);

            // for deep points, return 0
            if (pointDepth >= waterDepth) {
                return (0.0f);
            }

            // if not vertical time, use the raypath
            if (corrType != CorrectionType.VerticalTime) {
                // incidence correction with refractorVelocity
                refractVelocity = Math.max(refractVelocity, 1.2 * waterVelocity);

                // Example: waterDepth 10, pointDepth 0, water velocity 1500, refractor velocity 3000
                // gives 10000 * sqrt(9e6 - 2.25e6) / 4.5e6 = 5.77, returned as -5.77.
                double wcc = (float) (1000.0 * (waterDepth - pointDepth) * Math.sqrt(refractVelocity * refractVelocity - waterVelocity * waterVelocity) / (waterVelocity * refractVelocity));
                return (0f - (float) wcc);
            }

            // Example: waterDepth 10, pointDepth 0, velocity 1500 gives -1000 * 10 / 1500 = -6.67.
            return (0f - (float) (1000.0 * (waterDepth - pointDepth) / waterVelocity));
        } catch (Exception ex) {
            // Unlike computeCorrection, a failure is logged and then rethrown to the caller.
            ErrorLogger.log(ex);
            throw ex;
        }
    }

    /**
     * Uses the same rules as computeFloatCorrection but in double precision. Here any exception is
     * logged and yields 0 instead of propagating.
     */
    public float computeCorrection(CorrectionType corrType,
            double waterDepth,
            double pointDepth,
            double waterVelocity,
            double refractVelocity) {
        try {
            if (corrType == CorrectionType.None) {
                return (0.0f);
            }

            // if you are beyond the edge of the water body, return 0
            if (waterDepth < 1.0) {
                return (0.0f);
            }

            // no neg point depths
            pointDepth = Math.max(0.0, pointDepth);

            // for deep points, return 0
            if (pointDepth >= waterDepth) {
                return (0.0f);
            }

            // if not vertical time, use the raypath
            if (corrType != CorrectionType.VerticalTime) {
                // incidence correction with refractorVelocity
                refractVelocity = Math.max(refractVelocity, 1.2 * waterVelocity);

                // The 1.2 floor keeps the square-root argument positive. At the floor the result
                // is sqrt(0.44) / 1.2 = 0.553 times the vertical time.
                return (0f - (float) (1000.0 * (waterDepth - pointDepth) * Math.sqrt(refractVelocity * refractVelocity - waterVelocity * waterVelocity) / (waterVelocity * refractVelocity)));
            }

            return (0f - (float) (1000.0 * (waterDepth - pointDepth) / waterVelocity));
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
        return (0.0f);

    }

    /**
     * Compute the corrections for a dataset using the project's water bottom method.
     */
    public void apply(DataSet ds) {
        try {
            applyCorrection(ds, RefractionProject.getInstance().getWaterBottomMethod());

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Recompute the shot, receiver and trace corrections for a dataset.
     */
    private void applyCorrection(DataSet ds, CorrectionType corrType) {
        try {
            // Shots and receivers are recomputed before the trace loop, so the sum below uses this
            // run's values.
            applyToSource("Shot", ds, corrType);
            applyToSource("Receiver", ds, corrType);

            // Recompute all traces
            int sourceCol = ds.getSchema().addColumn("Shot", "WaterBottomCorrection", DataType.Double);
            int recCol = ds.getSchema().addColumn("Receiver", "WaterBottomCorrection", DataType.Double);
            int traceCol = ds.getSchema().addColumn("Trace", "WaterBottomCorrection", DataType.Double);

            for (int i = 0; i < ds.getTraceCount(); i++) {
                // The trace value is shot plus receiver, e.g. -6.67 + -5.77 = -12.44.
                double cor = ds.getTrace(i).getValues().getDouble(recCol) + ds.getTrace(i).getValues().getDouble(sourceCol);
                ds.getTrace(i).getValues().setDouble(traceCol, cor);
            }

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Set the WaterBottomCorrection for a source according to the correction type.
     */
    private void applyToSource(String section, DataSet ds, CorrectionType corrType) {
        try {
            int sourceCol = ds.getSchema().addColumn(section, "WaterBottomCorrection", DataType.Double);

            // always reset
            for (int i = 0; i < ds.getTraceCount(); i++) {
                // Zeroing first means None, a missing depth column or a failure partway leaves 0
                // in every row not yet reached, never values from an earlier method.
                ds.getTrace(i).getValues().setDouble(sourceCol, 0.0);
            }
            // if none, then return
            if (corrType == CorrectionType.None) {
                return;
            }

            if (!ds.getSchema().hasColumn(section, "WaterDepth")) {
                return;
            }
            if (!ds.getSchema().hasColumn(section, "PointDepth")) {
                return;
            }
            // without a refractor velocity only the vertical time can be used
            if (!ds.getSchema().hasColumn(section, ColumnNames.velocityColumn(1))) {
                corrType = CorrectionType.VerticalTime;
            }

            int waterDepthCol = ds.getSchema().getColumnIndex(section, "WaterDepth");
            int pointDepthCol = ds.getSchema().getColumnIndex(section, "PointDepth");
            // This index is read only under RaypathCorrection, which is reached only when the
            // velocity column exists.
            int velocityCol = ds.getSchema().getColumnIndex(section, ColumnNames.velocityColumn(1));

            double waterVelocity = RefractionProject.getInstance().getWaterVelocity();


            for (int i = 0; i < ds.getTraceCount(); i++) {
                double wdep = ds.getTrace(i).getValues().getDouble(waterDepthCol);
                double pdep = ds.getTrace(i).getValues().getDouble(pointDepthCol);
                double wbc = 0.0;
                if (corrType == CorrectionType.VerticalTime) {
                    // For VerticalTime, computeCorrection ignores the last argument.
                    wbc = computeCorrection(corrType, wdep, pdep, waterVelocity, 2 * waterVelocity);
                }
                if (corrType == CorrectionType.RaypathCorrection) {
                    double refractVelocity = ds.getTrace(i).getValues().getDouble(velocityCol);
                    // The refractor velocity is read per trace. A value below 1.2 times the water
                    // velocity is raised to that floor inside computeCorrection.
                    wbc = computeCorrection(corrType, wdep, pdep, waterVelocity, refractVelocity);
                }

                ds.getTrace(i).getValues().setDouble(sourceCol, wbc);
            }

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }
}
