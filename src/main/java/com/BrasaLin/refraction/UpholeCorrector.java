package com.BrasaLin.refraction;

import com.PecosCore.Data.DataType;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.util.ColumnNames;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.survey.RefractionProject;

/**
 * UpholeCorrector singleton for calculating uphole corrections used for static replacement.
 */
public class UpholeCorrector {

    /**
     * There are three options for computing upholes.  None ... don't use uphole
     * times in the model.  JustUseUpholeTime ... self explanatory, use them for everything.
     * SoftwareDeterminesBest ... raypath correction computed from the point depth,
     * the uphole time and the layer velocities.
     */

    public enum UpholeMode {
        /**
         * The ordinal is the int used by modeToInt and modeFromInt: 0 None, 1 JustUseUpholeTime, 2
         * SoftwareDeterminesBest. Reordering the constants changes what stored ints mean.
         */
        None("Do not apply an uphole correction"),
        JustUseUpholeTime("Use the uphole time"),
        SoftwareDeterminesBest("Raypath correction (computed using delay time solution)");

        /**
         * Description of this mode.
         */

        public final String Description;

        /**
         * UpholeMode constructor
         * @param desc Description of this mode.
         */

        UpholeMode(String desc) {
            Description = desc;
        }
    }

    /**
     * Convert an uphole mode to and integer.
     * @param m the uphole mode to convert to an int.
     * @return int representation of the uphole model.
     */

    public static int modeToInt(UpholeMode m) {
        try {
            // A null mode throws, which is caught here, and 2 is returned.
            return m.ordinal();
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
            return 2;
        }
    }

    /**
     * Convert from an int to uphole mode enumeration.
     * @param n Index of the model mode to use.
     * @return The model mode from the passed in index.
     */

    public static UpholeMode modeFromInt(int n) {
        try {
            // A negative or too-large n throws, and SoftwareDeterminesBest is returned.
            return UpholeMode.values()[n];
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
            return UpholeMode.SoftwareDeterminesBest;
        }
    }

    /**
     * UpholeCorrector is a singleton
     */

    protected static UpholeCorrector instance = null;

    /**
     * @return the single instance of the UpholeCorrector
     */

    public static UpholeCorrector getInstance() {
        try {
            // Created on the first call. Its public fields are working state, overwritten for
            // every trace.
            if (instance == null) instance = new UpholeCorrector();
            return instance;
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
            return null;
        }
    }

    /**
     * UpholeCorrector constructor is not public because of singleton implementation.
     */

    protected UpholeCorrector() {
    }


    /**
     * Set for each trace by applyUpholeMode before computeUpholeCorrection runs. Only index 1 of
     * each velocity array is read.
     */
    public double upholeTime = 0.0;
    public double pointDepth = 0.0;
    public double[] nearSurfaceVelocity = new double[10];
    public double[] refractorVelocity = new double[10];

    /**
     * raypathOffset and criticalDepth keep the values from the last best-determination call.
     */
    public double raypathOffset = 0.0;
    public double criticalDepth = 0.0;

    /**
     * Compute the uphole correction from the current uphole time, point depth
     * and layer 1 velocities.
     * @param layer Not used; layer 1 is always used.
     * @param computeMode Mode used to determine the uphole correction.
     * @return The uphole correction.
     */

    public float computeUpholeCorrection(int layer, UpholeMode computeMode) {
        try {
            // A near-surface velocity below 1, a refractor velocity below 100 or a depth below 1
            // means no usable layer. Only JustUseUpholeTime still returns something then: the raw
            // uphole time, unclamped.
            if (nearSurfaceVelocity[1] < 1.0 || refractorVelocity[1] < 100.0 || pointDepth < 1.0) {
                if (computeMode == UpholeMode.JustUseUpholeTime) {
                    return (float) upholeTime;
                }
                return 0.0f;
            }

            //  If the mode is no upholes at all, just return a zero correction.

            if (computeMode == UpholeMode.None) {
                return 0.0f;
            }

            //  A simple assignment of delta time as the uphole time.

            if (computeMode == UpholeMode.JustUseUpholeTime) {
                // Uphole times above 0.2 are used as they are.
                if (upholeTime > 0.2) return (float) Math.max(upholeTime, 0.0);
                if (refractorVelocity[1] < 100.0) return 0.0f;
                // Otherwise the depth is divided by half the refractor velocity, in ms, and
                // clamped to 0..50. For example, depth 10 at 2000 gives 10, and depth 40 at 1000
                // gives 80, clamped to 50.
                double von = 0.5 * refractorVelocity[1];

                double delta = Math.max(pointDepth, 0.0);
                delta = 1000.0 * delta / von;

                delta = Math.max(0.0, delta);
                delta = Math.min(50.0, delta);

                return (float) delta;
            }

            //  Velocities and depths are all zero.
            if (nearSurfaceVelocity[1] < 1.0 || refractorVelocity[1] < 100.0 || pointDepth < 1.0)
                return 0.0f;

            //  Or make the best determination we can based on knowledge of
            //  the uphole time and the point depth.

            if (upholeTime > 2.0) {
                // Depth over uphole time, scaled by 1000, serves as the offset velocity. An uphole
                // time of 2 or less falls back to half the refractor velocity.
                raypathOffset = 1000.0 * pointDepth / upholeTime;
            }
            else {
                raypathOffset = 0.5 * refractorVelocity[1];
            }

            // Clamping to 35 to 65 percent of the refractor velocity keeps tcra real and the asin
            // argument between 0.35 and 0.65. For example, 2000 allows 700 to 1300.
            raypathOffset = Math.min(raypathOffset, 0.65 * refractorVelocity[1]);
            raypathOffset = Math.max(raypathOffset, 0.35 * refractorVelocity[1]);

            // With an offset of 1250 and a refractor velocity of 2000, tcra is about 1561.2 and
            // pathlength about 1601.3.
            double tcra = Math.sqrt(refractorVelocity[1] * refractorVelocity[1] -
                    raypathOffset * raypathOffset);
            double pathlength = refractorVelocity[1] * raypathOffset / tcra;

            criticalDepth = 0.001 * nearSurfaceVelocity[1] * pathlength;

            if (pointDepth < criticalDepth) {
                // With depth 10, offset 1250 and refractor 2000, the angle is about 0.675 rad and
                // ppdel about 0.00625, or 6.25 after scaling.
                double raypathAngle = Math.asin(raypathOffset / refractorVelocity[1]);
                double ppdel = pointDepth / (raypathOffset * Math.cos(raypathAngle))
                        - pointDepth * Math.tan(raypathAngle) / refractorVelocity[1];
                ppdel = 1000.0 * ppdel;

                // Negative delays are clamped to zero.
                ppdel = Math.max(0.0, ppdel);

                return (float) ppdel;
            }
            else {
                return (float) nearSurfaceVelocity[1];
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            return 0.0f;
        }
    }


    /**
     * Uphole correction computed from arrays of values, using layer 1.
     * @param layer Not used; layer 1 is always used.
     * @param index Index of the entry to use in the arrays.
     * @param upholeCorrectionMode Mode to use when computing upholes.
     * @param vList Array holding near-surface velocities.
     * @param refractorVelocities Array holding refractor velocities.
     * @param upList Array holding point depths.
     * @param timeFromStaticsTable Array holding uphole times.
     * @return The computed uphole time.
     * @throws Exception if the computation fails.
     */

    public static float upholeCorrectionAt(int layer, int index, UpholeMode upholeCorrectionMode,
                                           float[][] vList, float[][] refractorVelocities, float[] upList, float[] timeFromStaticsTable) throws Exception {
        // The same rules as computeUpholeCorrection, reading entry index and column 1 of the 2-D
        // arrays. The instance fields are left untouched.
        try {
            //  Velocities and depths are all zero.

            if (vList[index][1] < 1.0f || refractorVelocities[index][1] < 100.0f || upList[index] < 1.0f) {
                if (upholeCorrectionMode == UpholeMode.JustUseUpholeTime) {
                    return timeFromStaticsTable[index];
                }
                return 0.0f;
            }

            //  If the mode is no upholes at all, just return a zero correction.

            if (upholeCorrectionMode == UpholeMode.None) {
                return 0.0f;
            }

            //  A simple assignment of delta time as the uphole time.

            if (upholeCorrectionMode == UpholeMode.JustUseUpholeTime) {
                if (timeFromStaticsTable[index] > 0.2) {
                    return Math.max(timeFromStaticsTable[index], 0.0f);
                }
                if (refractorVelocities[index][1] < 100.0f) return 0.0f;
                double von = 0.5 * refractorVelocities[index][1];

                double delta = Math.max(upList[index], 0.0f);
                delta = 1000.0 * delta / von;

                delta = Math.max(0.0, delta);
                delta = Math.min(50.0, delta);

                return (float) delta;
            }

            //  Velocities and depths are all zero.
            if (vList[index][1] < 1.0f || refractorVelocities[index][1] < 100.0f || upList[index] < 1.0f)
                return 0.0f;

            //  Or make the best determination we can based on knowledge of
            //  the uphole time and the point depth.

            double raypathOffset;

            if (timeFromStaticsTable[index] > 2.0f) {
                raypathOffset = 1000.0f * upList[index] / timeFromStaticsTable[index];
            }
            else {
                raypathOffset = 0.5 * refractorVelocities[index][1];
            }
            raypathOffset = Math.min(raypathOffset, 0.65 * refractorVelocities[index][1]);
            raypathOffset = Math.max(raypathOffset, 0.35 * refractorVelocities[index][1]);

            double tcra = Math.sqrt(refractorVelocities[index][1] * refractorVelocities[index][1] -
                    raypathOffset * raypathOffset);
            double pathlength = refractorVelocities[index][1] * raypathOffset / tcra;

            double criticalDepth = 0.001 * vList[index][1] * pathlength;

            if (upList[index] < criticalDepth) {
                double raypathAngle = Math.asin(raypathOffset / refractorVelocities[index][1]);
                double ppdel = upList[index] / (raypathOffset * Math.cos(raypathAngle))
                        - upList[index] * Math.tan(raypathAngle) / refractorVelocities[index][1];
                ppdel = 1000.0 * ppdel;

                ppdel = Math.max(0.0, ppdel);

                return (float) ppdel;
            }
            else {
                return vList[index][1];
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            // Unlike the other methods here, this logs and then rethrows, so a bad index reaches
            // the caller.
            throw ex;
        }
    }


    /**
     * Apply the uphole correction controlled by the current active project mode.
     * @param ens Input ensemble
     */

    public void applyUpholeCorrection(DataSet ens) {
        try {
            RefractionProject proj = RefractionProject.getInstance();
            // The mode comes from the active project.
            applyUpholeMode(ens, proj.getUpholeMethod());
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Apply an uphole correction on the ensemble
     * @param ens Ensemble to apply uphole correction to
     * @param computeMode Mode used to determine uphole correction
     */

    private void applyUpholeMode(DataSet ens, UpholeMode computeMode) {
        try {
            // The column is created and zeroed on every trace first. StaticCorrector then finds
            // UpholeCorrection even when the mode is None or there is no UpholeTime column.
            int uphleColumn = ens.getHeaders().addColumn("Shot", "UpholeCorrection", DataType.Double);
            for (int i = 0; i < ens.size(); i++) {
                ens.getTrace(i).getRow().setDouble(uphleColumn, 0.0);
            }

            //  If the mode is no upholes at all, just return a zero correction.

            if (computeMode == UpholeMode.None) {
                return;
            }

            //  Nothing more to do without uphole times.


            if (!ens.getHeaders().hasColumn("Shot", "UpholeTime")) {
                return;
            }

            int upholeTimeCol = ens.getHeaders().findColumn("Shot", "UpholeTime");
            int pointDepthCol = ens.getHeaders().findColumn("Shot", "PointDepth");
            // As in RefractionGrid.computeUpholeValues, the near-surface term is the layer-1 delay time.
            int nearSurfaceVelCol = ens.getHeaders().findColumn("Shot", ColumnNames.delayTimeColumn(1));
            int refractorVelCol = ens.getHeaders().findColumn("Shot", ColumnNames.velocityColumn(1));
            int waterDepthCol = ens.getHeaders().findColumn("Shot", "WaterDepth");

            // Reset to values that fail the guard. When an optional column is absent, every trace
            // then gets 0, or the raw uphole time under JustUseUpholeTime.
            pointDepth = 0.0;

            nearSurfaceVelocity[1] = -9999.0;
            refractorVelocity[1] = -9999.0;

            //  If there is a water depth, don't apply an uphole correction
            //  to these traces.

            for (int i = 0; i < ens.size(); i++) {

                boolean isWaterShot = false;
                double waterDepth = 0;

                if (waterDepthCol >= 0) {

                    waterDepth = ens.getTrace(i).getRow().getDouble(waterDepthCol);
                    // A water depth above 0 marks a water shot, whose correction is forced to zero
                    // below.
                    isWaterShot = (waterDepth > 0.0);
                }

                // After the loop these fields hold the last trace's values.
                upholeTime = ens.getTrace(i).getRow().getDouble(upholeTimeCol);
                if (pointDepthCol >= 0)
                    pointDepth = ens.getTrace(i).getRow().getDouble(pointDepthCol);
                if (nearSurfaceVelCol >= 0)
                    nearSurfaceVelocity[1] = ens.getTrace(i).getRow().getDouble(nearSurfaceVelCol);
                if (refractorVelCol >= 0)
                    refractorVelocity[1] = ens.getTrace(i).getRow().getDouble(refractorVelCol);

                double upholeCorrection = computeUpholeCorrection(1, computeMode);

                if (isWaterShot) {
                    upholeCorrection = 0.0;
                }

                ens.getTrace(i).getRow().setDouble(uphleColumn, upholeCorrection);
            }
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

}
