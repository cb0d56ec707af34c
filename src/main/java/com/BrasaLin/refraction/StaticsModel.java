/*
 * Computes refraction statics for each row of the project's shot and receiver tables and saves
 * them. computeStatics drives the run: it fills an intermediate datum by one of several rules,
 * times each point's vertical path from its buried depth to that datum through the layer model,
 * then adds the time to reach the final datum at the replacement velocity. It may then shift all
 * statics, and it derives an effective replacement velocity. Per-row helpers share fields:
 * findColumns caches one table's column indices, readRow loads one row, and the time methods read
 * what readRow loaded. updateSurfaceTable and updateLayerTable rebuild two summary tables of
 * per-layer ranges.
 */
package com.BrasaLin.refraction;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.Data.MemoryDataTable;
import com.PecosCore.util.ColumnNames;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.Extent;
import com.PecosCore.util.RegionType;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.SurveyTools;

/**
 * The public fields near the end are the settings that computeStatics and the describe methods
 * read. The protected fields are scratch state, rewritten for each table and each row, so calls on
 * one instance must not interleave.
 */
public class StaticsModel
{
    /**
     * Chooses which column supplies the weathering-layer velocity in findColumns. Normal keeps the
     * plain layer-0 velocity column, and each anisotropic mode switches to its own column only
     * when the table has it.
     */
    public enum AnisotropyMode
    {
        Normal,
        AnisotropicFast,
        AnisotropicSlow
    }

    /**
     * Selects how computeStatics fills Datum_Intermediate. FixedElevation is handled by that
     * method's last else branch, which writes intermediateFixedElevation into every row.
     * Description is the lead text of describeIntermediateDatum.
     */
    public enum IntermediateDatumType
    {
        FixedElevation("Intermediate datum at a constant elevation"),
        FixedDepth("Intermediate datum at a fixed depth below the surface"),
        RefractorSurface("Intermediate datum at a refractor surface"),
        Surface("Intermediate datum at surface (smoothed and shifted down!)"),
        DatabaseColumn("Use database column");

        public final String Description;

        IntermediateDatumType(String sDescription)
        {
            Description = sDescription;
        }
    }

    /**
     * Selects how computeStatics fills Datum_Final. FixedDepth is handled by that method's last
     * else branch, which may also smooth the result.
     */
    public enum FinalDatumType
    {
        FixedElevation("Final datum at a constant elevation"),
        FixedDepth("Final datum at a fixed depth below the (smoothed) surface"),
        DatabaseColumn("Use database column");

        public final String Description;

        FinalDatumType(String sDescription)
        {
            Description = sDescription;
        }
    }

    /**
     * Applied after the final statics. None leaves them as computed, and ZeroMean subtracts the
     * mean over unkilled rows. TieToAnother shifts them so that this mean matches the average of
     * the column named by tieDatumName.
     */
    public enum ShiftMode
    {
        None,
        ZeroMean,
        TieToAnother
    }

    /**
     * The column schema of both summary tables is defined before they are filled, because both
     * update methods look up these column names. A failure is only logged, so construction still
     * succeeds and the tables keep whatever was added before the error.
     */
    public StaticsModel()
    {
        try
        {
            surfaceTable.addColumn("Surface name", DataType.Text);
            surfaceTable.addColumn("Minimum elevation", DataType.Double);
            surfaceTable.addColumn("Maximum elevation", DataType.Double);
            layerTable.addColumn("Layer", DataType.Text);
            layerTable.addColumn("Minimum velocity", DataType.Double);
            layerTable.addColumn("Maximum velocity", DataType.Double);
            updateSurfaceTable();
            updateLayerTable();
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
        }
    }

    /**
     * Rebuilds layerTable with layerCount + 1 rows: row 0 is the weathering layer and row i is
     * refractor i, each holding the range of that layer's velocity column. It also refreshes
     * layerCount from the delay-time model's branch count; findColumns and readRow later use that
     * value as the last layer index.
     */
    public void updateLayerTable()
    {
        try
        {
            RefractionProject.getInstance();
            layerCount = RefractionProject.getInstance().getDelayTimeModel().getBranches().getBranchCount();
            int layerColumn = layerTable.getColumnIndex("Layer");
            int minimumVelocityColumn = layerTable.getColumnIndex("Minimum velocity");
            int maximumVelocityColumn = layerTable.getColumnIndex("Maximum velocity");
            Extent extent;
            String sLayer;
            // Clearing first keeps the rows in step with the current layer count, so 2 branches
            // always leave exactly 3 rows, whatever the table held before.
            layerTable.clear(true);
            int ii;
            int row;
            for (ii = 0; ii <= layerCount; ii++)
            {
                row = layerTable.addRow();
                extent = SurveyTools.createColumnStatistics(ColumnNames.velocityColumn(ii), true, true);
                if (ii == 0)
                {
                    sLayer = "Weathering layer";
                }
                else
                {
                    sLayer = String.format("Refractor %d", ii);
                }
                layerTable.setString(row, layerColumn, sLayer);
                // When the statistics are not valid, the row gets only its name, and its velocity
                // cells stay as addRow left them.
                if (extent.isValid())
                {
                    layerTable.setDouble(row, minimumVelocityColumn, extent.getMin());
                    layerTable.setDouble(row, maximumVelocityColumn, extent.getMax());
                }
            }
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
        }
    }

    /**
     * Works like updateLayerTable but over the elevation columns: row 0 is the ground surface and
     * row i is refractor i. It also refreshes layerCount.
     */
    public void updateSurfaceTable()
    {
        try
        {
            RefractionProject.getInstance();
            layerCount = RefractionProject.getInstance().getDelayTimeModel().getBranches().getBranchCount();
            int surfaceNameColumn = surfaceTable.getColumnIndex("Surface name");
            int minimumElevationColumn = surfaceTable.getColumnIndex("Minimum elevation");
            int maximumElevationColumn = surfaceTable.getColumnIndex("Maximum elevation");
            Extent extent;
            String sSurface;
            surfaceTable.clear(true);
            int ii;
            int row;
            for (ii = 0; ii <= layerCount; ii++)
            {
                row = surfaceTable.addRow();
                extent = SurveyTools.createColumnStatistics(ColumnNames.elevationColumn(ii), true, true);
                if (ii == 0)
                {
                    sSurface = "Surface elevation";
                }
                else
                {
                    sSurface = String.format("Refractor %d elevation", ii);
                }
                surfaceTable.setString(row, surfaceNameColumn, sSurface);
                surfaceTable.setDouble(row, minimumElevationColumn, extent.getMin());
                surfaceTable.setDouble(row, maximumElevationColumn, extent.getMax());
            }

        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
        }
    }

    /**
     * Runs the whole statics pipeline on both tables. The steps must stay in this order because
     * each one reads columns that earlier steps wrote and saved. Any exception is logged and
     * rethrown, and the tables are left as far as the run got.
     */
    public void computeStatics() throws Exception
    {
        try
        {
            RefractionProject project = RefractionProject.getInstance();

            // The per-row time methods use the water velocity to time the part of the path above
            // the water bottom.
            waterVelocity = project.getWaterVelocity();
            // Datum_Final is reset here, long before the final-datum step rewrites it. While the
            // intermediate times are computed, readRow therefore loads this filler as each row's
            // final elevation, and the time methods do not use it.
            SurveyTools.setColumnConstant("Datum_Final", -999999.0);
            //
            // =================================
            //    INTERMEDIATE DATUM ==========
            // =================================
            SurveyTools.setColumnConstant("Datum_Intermediate", -999999.0);

            // clearStatics creates the statics column in each table and zeroes it, so that
            // findColumns in the later steps can find it.
            clearStatics(project.getShotTable());
            clearStatics(project.getReceiverTable());
            // 1> Set intermediate datum at fixed depth below surface
            if (intermediateDatumType == IntermediateDatumType.FixedDepth)
            {
                setIntermediateDatumFixedDepth(project.getShotTable());
                setIntermediateDatumFixedDepth(project.getReceiverTable());
            }
            else if (intermediateDatumType == IntermediateDatumType.DatabaseColumn)
            {
                setIntermediateDatumFromColumn();
            }
            // 2> Set intermediate datum at the surface (smoothed and shifted down)
            else if (intermediateDatumType == IntermediateDatumType.Surface)
            {
                setIntermediateDatumSmoothedSurface();
            }
            // 3> Set intermediate datum at a refractor (optionally smoothed and shifted down)
            else if (intermediateDatumType == IntermediateDatumType.RefractorSurface)
            {
                // Without smoothing, the refractor elevation is copied unchanged. With smoothing,
                // it is also smoothed and then pushed down by refractorPushDown.
                if (!smoothRefractor)
                {
                    copyRefractorToIntermediateDatum(project.getShotTable());
                    copyRefractorToIntermediateDatum(project.getReceiverTable());
                }
                else
                {
                    setIntermediateDatumSmoothedRefractor();
                }
            }
            else
            {
                // The remaining type, FixedElevation, puts every row at one elevation.
                SurveyTools.setColumnConstant("Datum_Intermediate", intermediateFixedElevation);
            }
            project.getGeometryDatabase().saveColumn(project.getReceiverTable(), "Datum_Intermediate");
            project.getGeometryDatabase().saveColumn(project.getShotTable(), "Datum_Intermediate");
            // Intermediate times need Datum_Intermediate to be complete in both tables. They also
            // overwrite the zeroed statics with each row's time.
            computeIntermediateTimes(project.getReceiverTable());
            computeIntermediateTimes(project.getShotTable());
            project.getGeometryDatabase().saveColumn(project.getReceiverTable(), "Time_Intermediate");
            project.getGeometryDatabase().saveColumn(project.getShotTable(), "Time_Intermediate");
            //
            // =========================
            //    FINAL DATUM ==========
            // =========================
            residualSum = 0.0;
            // The residual totals gather unkilled rows from both tables across the two
            // computeFinalStatics calls. The count starts at 1.0e-40 rather than 0, so with no
            // unkilled rows the mean is 0/1.0e-40 = 0 instead of NaN. With real rows the offset
            // vanishes in double arithmetic: statics 10, 20 and 30 give 60 / 3 = 20.
            residualCount = 1.0e-40;
            if (finalDatumType == FinalDatumType.FixedElevation)
            {
                setFinalDatumFixedElevation(project.getShotTable());
                setFinalDatumFixedElevation(project.getReceiverTable());
            }
            else if (finalDatumType == FinalDatumType.DatabaseColumn)
            {
                setFinalDatumFromColumn();
            }
            // 2> Set final datum at fixed depth below (smoothed) surface
            else
            {
                setFinalDatumFixedDepth(project.getShotTable());
                setFinalDatumFixedDepth(project.getReceiverTable());
                // Smoothing runs only for radii above 3. At 3 or below, each row keeps its surface
                // elevation minus finalFixedDepth.
                if (finalSmoothRadius > 3.0)
                {
                    SurveyTools.smoothColumnInRadius("Datum_Final", -9.9999999e+7, finalSmoothRadius, RegionType.NotUsed);
                }
            }
            project.getGeometryDatabase().saveColumn(project.getReceiverTable(), "Datum_Final");
            project.getGeometryDatabase().saveColumn(project.getShotTable(), "Datum_Final");
            // Final statics need both datum columns filled and the intermediate times already in
            // the statics column.
            computeFinalStatics(project.getShotTable());
            computeFinalStatics(project.getReceiverTable());

            // meanResidual is in the same time units as the statics, and both shift modes below
            // use it.
            meanResidual = residualSum / residualCount;
            if (shiftMode == ShiftMode.ZeroMean)
            {
                removeMeanStatic(project.getShotTable());
                removeMeanStatic(project.getReceiverTable());
            }
            if (shiftMode == ShiftMode.TieToAnother)
            {
                // If the receiver table has no column named tieDatumName, no shift is applied and
                // the statics keep their residual mean.
                if (project.getReceiverTable().hasColumn(tieDatumName))
                {
                    // Example: a tie column averaging 12 and a meanResidual of 5 give a shift of
                    // 7, so the unkilled statics then average 12, matching the tie column.
                    double shift = SurveyTools.averageColumnInRange(tieDatumName, -1.0e+20, 1.0e+20) - meanResidual;
                    shiftStatics(project.getReceiverTable(), (float) shift);
                    shiftStatics(project.getShotTable(), (float) shift);
                }
            }
            // The static column is stored only after any shift, so the database holds the final
            // values.
            project.getGeometryDatabase().saveColumn(project.getShotTable(), staticsColumnName);
            project.getGeometryDatabase().saveColumn(project.getReceiverTable(), staticsColumnName);
            // These read Time_Intermediate and both datum columns written earlier in this method,
            // together with the saved, already shifted statics.
            computeEffectiveReplacementVelocity(project.getShotTable());
            computeEffectiveReplacementVelocity(project.getReceiverTable());
            project.getGeometryDatabase().saveColumn(project.getReceiverTable(), "EffectiveRepVel");
            project.getGeometryDatabase().saveColumn(project.getShotTable(), "EffectiveRepVel");
            project.notifyDataChanged();

        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
            throw e;
        }
    }

    /**
     * Derives, for each row, the velocity that would account for the static's remaining time over
     * the distance between the two datums. With statics in milliseconds, the result is in distance
     * per second. Exceptions are only logged, so computeStatics still saves the column and
     * notifies even if this step stopped part way.
     */
    protected void computeEffectiveReplacementVelocity(DataTable table)
    {
        try
        {
            int timeColumn = table.getColumnIndex("Time_Intermediate");
            int staticColumn = table.getColumnIndex(this.staticsColumnName);
            int datumColumn = table.getColumnIndex("Datum_Intermediate");
            int datumFinal = table.getColumnIndex("Datum_Final");
            int effectiveRepColumn = table.addColumn("EffectiveRepVel", DataType.Float);

            for (int ii = 0; ii < table.getRowCount(); ii++)
            {
                float time = table.getFloat(ii, timeColumn);
                float staticValue = table.getFloat(ii, staticColumn);
                float datum = table.getFloat(ii, datumColumn);
                float datumFin = table.getFloat(ii, datumFinal);

                // Time_Intermediate holds -T and the static holds T plus the datum-raise time plus
                // any shift, so their sum leaves only the raise time and the shift. For example,
                // datums 40 apart with a 20 ms raise and no shift give 1000*40/20 = 2000, the
                // replacement velocity again. If the datums are equal and there is no shift, this
                // is 0/0, which float division turns into NaN instead of throwing.
                float raiseTime = Math.abs(staticValue + time);
                float velocity = 1000.0f * Math.abs(datum - datumFin) / raiseTime;

                table.setFloat(ii, effectiveRepColumn, velocity);
            }
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
        }
    }

    /**
     * Caches the column indices of one table in fields used by readRow and the statics writers. It
     * must be called again whenever the caller switches tables, since the other table's indices
     * may differ. The per-layer arrays hold 20 entries, so layerCount must be at most 19.
     */
    protected void findColumns(DataTable table) throws Exception
    {
        try
        {
            this.staticIndex = table.getColumnIndex(this.staticsColumnName);
            this.intermediateIndex = table.getColumnIndex("Datum_Intermediate");
            this.finalIndex = table.getColumnIndex("Datum_Final");
            // -9999 marks an absent optional column. readRow reads such a column only when its
            // index is non-negative.
            waterDepthColumn = -9999;
            if (table.hasColumn("WaterDepth"))
            {
                waterDepthColumn = table.getColumnIndex("WaterDepth");
            }
            waterDepthColumn = -9999;
            if (table.hasColumn("WaterDepth"))
            {
                waterDepthColumn = table.getColumnIndex("WaterDepth");
            }
            pointDepthColumn = -9999;
            if (table.hasColumn("PointDepth"))
            {
                pointDepthColumn = table.getColumnIndex("PointDepth");
            }
            // Surface index 0 is the ground surface and index i is refractor i. Velocity i belongs
            // to the layer lying just below surface i.
            for (int ii = 0; ii <= this.layerCount; ii++)
            {
                this.surfaceColumns[ii] = table.getColumnIndex(ColumnNames.elevationColumn(ii));
                this.velocityColumns[ii] = table.getColumnIndex(ColumnNames.velocityColumn(ii));
            }
            // The anisotropic modes replace only the weathering velocity, and only when the
            // matching column exists. Otherwise the plain velocity column stays in use.
            if ((this.anisotropy == AnisotropyMode.AnisotropicFast) && (table.hasColumn("DTA_AnisFastV0")))
            {
                this.velocityColumns[0] = table.getColumnIndex("DTA_AnisFastV0");
            }
            if ((this.anisotropy == AnisotropyMode.AnisotropicSlow) && (table.hasColumn("DTA_AnisSlowV0")))
            {
                this.velocityColumns[0] = table.getColumnIndex("DTA_AnisSlowV0");
            }
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
            throw e;
        }
    }

    /**
     * Loads one row into the scratch fields used by the time methods. It must follow findColumns
     * for the same table. It must also run before every time call, because computeLayerTime moves
     * datumElevation.
     */
    protected void readRow(DataTable table, int row) throws Exception
    {
        try
        {
            for (int ii = 0; ii <= this.layerCount; ii++)
            {
                this.surfaceElevations[ii] = table.getDouble(row, this.surfaceColumns[ii]);
                this.layerVelocities[ii] = table.getDouble(row, this.velocityColumns[ii]);
            }
            this.intermediateElevation = table.getDouble(row, this.intermediateIndex);
            this.finalElevation = table.getDouble(row, this.finalIndex);


            // A missing or negative water depth becomes 0, which is below the 1.0 threshold at
            // which the time methods time a water leg.
            waterDepth = 0.0;
            if (waterDepthColumn >= 0)
            {
                waterDepth = table.getDouble(row, waterDepthColumn);
            }
            waterDepth = Math.max(waterDepth, 0.0);

            // Point depth is clamped the same way, so a row in a table with no PointDepth column
            // is timed from the ground surface.
            pointDepth = 0.0;
            if (this.pointDepthColumn >= 0)
            {
                this.pointDepth = table.getDouble(row, this.pointDepthColumn);
            }
            this.pointDepth = Math.max(this.pointDepth, 0.0);

            waterDepth = 0.0;
            if (waterDepthColumn >= 0)
            {
                waterDepth = table.getDouble(row, waterDepthColumn);
            }
            waterDepth = Math.max(waterDepth, 0.0);

            // The vertical path starts at the surface lowered by the point depth; for example,
            // surface 120 and point depth 15 give 105.
            this.datumElevation = (this.surfaceElevations[0] - this.pointDepth);
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
            throw e;
        }
    }

    // Index of the layer that contains the given elevation
    protected int findLayer(double Zstart) throws Exception
    {
        // Layer i lies between surface i above and surface i + 1 below, and layer layerCount is
        // open below, so surfaces must fall as the index rises. Example with surfaces 100, 80, 50,
        // 20 and layerCount 3: 90 returns 0, 60 returns 1 at index 2 since 60 >= 50, and 10
        // returns 3.
        int index = 2;
        try
        {
            if (Zstart >= this.surfaceElevations[1])
            {
                return 0;
            }
            if (Zstart <= this.surfaceElevations[this.layerCount])
            {
                return this.layerCount;
            }
            for (index = 2; index <= this.layerCount; index++)
            {
                if (Zstart >= this.surfaceElevations[index])
                {
                    return index - 1;
                }
            }
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
            throw e;
        }
        return this.layerCount;
    }

    /**
     * Gives the same result as computeDeepestRefractorTime, by the same steps. See that method for
     * the path followed and the sign of the result.
     */
    protected float computeVerticalTime(double desiredDatum) throws Exception
    {
        try
        {
            double ZH = Math.max(this.datumElevation, desiredDatum);
            double zl = Math.min(this.datumElevation, desiredDatum);
            if (this.datumElevation <= this.surfaceElevations[this.layerCount])
            {
                return (float) (1000.0 * (desiredDatum - this.datumElevation) / layerVelocities[this.layerCount]);
            }
            double tDelta = this.datumElevation;

            float Tmargin = 0.0F;
            if (this.waterDepth >= 1.0)
            {
                double aboveSurface = this.surfaceElevations[0] - this.waterDepth;
                if (tDelta > aboveSurface)
                {
                    Tmargin = (float) (1000.0 * (tDelta - aboveSurface) / this.waterVelocity);
                    tDelta = aboveSurface;
                }
            }
            double T = 0.0;
            for (int ii = 1; ii <= this.layerCount; ii++)
            {
                if (tDelta > this.surfaceElevations[ii])
                {
                    T += 1000.0 * (tDelta - this.surfaceElevations[ii]) / this.layerVelocities[(ii - 1)];
                    tDelta = this.surfaceElevations[ii];
                }
            }
            return -(float) (Tmargin + T + 1000.0 * (this.surfaceElevations[this.layerCount] - desiredDatum) / this.layerVelocities[this.layerCount]);
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
            throw e;
        }
    }

    /**
     * Times the path from the row's start point straight down to the deepest refractor, each part
     * at the velocity of the layer it crosses. It then times the path back up to desiredDatum at
     * the deepest layer's velocity and returns the negated total. Example: start 100, refractors
     * at 80 and 50, velocities 500, 1000, 2000 and desiredDatum 60. The descent takes 40 + 30 ms,
     * the 10 upward at 2000 adds -5 ms, and the result is -65.
     */
    protected float computeDeepestRefractorTime(double desiredDatum) throws Exception
    {
        try
        {
            // A start point at or below the deepest refractor is timed directly to desiredDatum at
            // that layer's velocity, and this result is not negated. Start 40, datum 60 and
            // velocity 2000 give +10.
            if (this.datumElevation <= this.surfaceElevations[this.layerCount])
            {
                return (float) (1000.0 * (desiredDatum - this.datumElevation) / layerVelocities[this.layerCount]);
            }
            double tDelta = this.datumElevation;

            float Tmargin = 0.0F;
            // Water is handled separately only when it is at least 1 deep. The part of the path
            // above the water bottom (surface minus water depth) is timed at waterVelocity, and the
            // walk then restarts from the water bottom.
            if (this.waterDepth >= 1.0)
            {
                double aboveSurface = this.surfaceElevations[0] - this.waterDepth;
                if (tDelta > aboveSurface)
                {
                    Tmargin = (float) (1000.0 * (tDelta - aboveSurface) / this.waterVelocity);
                    tDelta = aboveSurface;
                }
            }
            double T = 0.0;
            // Surfaces that lie above tDelta are skipped. A start point inside layer 2 therefore
            // begins with the part of layer 2 above refractor 3, and each crossed layer moves
            // tDelta down to its base.
            for (int ii = 1; ii <= this.layerCount; ii++)
            {
                if (tDelta > this.surfaceElevations[ii])
                {
                    double segmentVelocity = this.layerVelocities[(ii - 1)];
                    double segmentThickness = tDelta - this.surfaceElevations[ii];
                    T += 1000.0 * segmentThickness / segmentVelocity;
                    tDelta = this.surfaceElevations[ii];
                }
            }
            // The last term turns negative when desiredDatum lies above the deepest refractor,
            // which takes the upward leg at the deepest velocity off the downward time.
            return -(float) (Tmargin + T + 1000.0 * (this.surfaceElevations[this.layerCount] - desiredDatum) / this.layerVelocities[this.layerCount]);
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
            throw e;
        }
    }

    /**
     * Times the path between the start point and desiredDatum through the layers that separate
     * them, using findLayer to place both ends. When water is at least 1 deep, it overwrites
     * datumElevation with the water bottom, so readRow must reload the row before the next call.
     */
    protected float computeLayerTime(double desiredDatum)
            throws Exception
    {
        try
        {
            float Tmargin = 0.0F;
            if (this.waterDepth >= 1.0)
            {
                double aboveSurface = this.surfaceElevations[0] - this.waterDepth;
                if (this.datumElevation > aboveSurface)
                {
                    Tmargin = (float) (1000.0 * (this.datumElevation - aboveSurface) / this.waterVelocity);
                }
                else
                {
                    // When the start point is already below the water bottom, this part is timed
                    // at the weathering velocity and comes out negative.
                    Tmargin = (float) (1000.0 * (this.datumElevation - aboveSurface) / this.layerVelocities[0]);
                }
                this.datumElevation = aboveSurface;
            }
            int layerAboveDatum = findLayer(this.datumElevation);
            int layerDesiredDatum = findLayer(desiredDatum);
            // When both ends lie in one layer, the result is a single direct time, positive when
            // desiredDatum is above the start point.
            if (layerAboveDatum == layerDesiredDatum)
            {
                return (float) (1000.0 * (desiredDatum - this.datumElevation) / this.layerVelocities[layerDesiredDatum]);
            }
            // desiredDatum in a deeper layer: time from the start to the base of its layer, plus
            // the whole layers between, plus the time from the top of desiredDatum's layer down to
            // it, plus the water part, all negated. Example: surfaces 100, 80, 50, velocities 500,
            // 1000, 2000, start 90 and desiredDatum 40. That gives 20 + 30 + 5 ms, returned as
            // -55.
            if (layerAboveDatum <= layerDesiredDatum)
            {
                float tdesiredDatum = (float) (1000.0 * (this.surfaceElevations[layerDesiredDatum] - desiredDatum) / this.layerVelocities[layerDesiredDatum]);
                float tDatum = (float) (1000.0 * (this.datumElevation - this.surfaceElevations[(layerAboveDatum + 1)]) / this.layerVelocities[layerAboveDatum]);
                float tMid = 0.0F;
                for (int ii = layerAboveDatum + 1; ii < layerDesiredDatum; ii++)
                {
                    tMid += (float) (1000.0 * (this.surfaceElevations[ii] - this.surfaceElevations[(ii + 1)]) / this.layerVelocities[ii]);
                }
                return -(tMid + tDatum + tdesiredDatum + Tmargin);
            }
            // desiredDatum in a shallower layer: the sum is returned positive and without the
            // water part. With the same surfaces, a start at 40 and desiredDatum 90 give 5 ms in
            // layer 2, 30 ms in layer 1 and 20 ms in layer 0, returned as 55.
            float tdesiredDatum = (float) (1000.0 * (this.surfaceElevations[layerAboveDatum] - this.datumElevation) / this.layerVelocities[layerAboveDatum]);
            float tDatum = (float) (1000.0 * (desiredDatum - this.surfaceElevations[(layerDesiredDatum + 1)]) / this.layerVelocities[layerDesiredDatum]);
            float tMid = 0.0F;
            for (int ii = layerDesiredDatum + 1; ii < layerAboveDatum; ii++)
            {
                tMid += (float) (1000.0 * (this.surfaceElevations[ii] - this.surfaceElevations[(ii + 1)]) / this.layerVelocities[ii]);
            }
            return tMid + tdesiredDatum + tDatum;
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
            throw e;
        }
    }

    /**
     * Builds a one-line label from the type's description and its parameters. For FixedDepth, a
     * radius below 5 is labelled unsmoothed, so depth 10 with radius 2 appends ": 10.0
     * (unsmoothed)". Any exception is logged and the fixed error text is returned.
     */
    public String describeFinalDatum()
    {
        try
        {
            String ret = this.finalDatumType.Description;
            if (finalDatumType == FinalDatumType.DatabaseColumn)
            {
                ret += ": " + this.finalSourceColumnName;
            }
            else if (finalDatumType == FinalDatumType.FixedElevation)
            {
                ret += ": " + Double.toString(finalFixedElevation);
            }
            else if (finalDatumType == FinalDatumType.FixedDepth)
            {
                if (finalSmoothRadius < 5.0)
                {
                    ret += ": " + Double.toString(finalFixedDepth) + " (unsmoothed)";
                }
                else
                {
                    ret += ": " + Double.toString(finalFixedDepth) + ", smooth radius = " + Double.toString(finalSmoothRadius);
                }
            }
            return ret;
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
        }
        return "ERROR getFinalDatumDescription";
    }

    /**
     * Formats replacementVelocity as a float with six decimals, so 1800 becomes "Replacement
     * velocity 1800.000000" when the default locale uses a decimal point.
     */
    public String describeReplacementVelocity()
    {
        try
        {
            return String.format("Replacement velocity %f", (float) this.replacementVelocity);
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
        }
        return "ERROR getReplacementVelocityDescription";
    }

    /**
     * The refractor and surface branches rebuild the whole label with String.format, while the
     * other branches append to the description. The database-column branch joins with " - "
     * instead of ": ".
     */
    public String describeIntermediateDatum()
    {
        try
        {
            String ret = this.intermediateDatumType.Description;
            if (intermediateDatumType == IntermediateDatumType.FixedElevation)
            {
                ret += ": " + Double.toString(intermediateFixedElevation);
            }
            else if (intermediateDatumType == IntermediateDatumType.FixedDepth)
            {
                ret += ": " + Double.toString(intermediateFixedDepth);
            }
            else if (intermediateDatumType == IntermediateDatumType.DatabaseColumn)
            {
                ret += " - " + this.intermediateSourceColumnName;
            }
            else if (intermediateDatumType == IntermediateDatumType.RefractorSurface)
            {
                if (smoothRefractor)
                {
                    ret = String.format("%s: Refractor # %d, Smooth radius %f, Pushed down %f: ", intermediateDatumType.Description, refractorIndex, (float) refractorSmoothRadius, (float) refractorPushDown);
                }
                else
                {
                    ret = String.format("%s: Refractor # %d, refractor surface not smoothed", intermediateDatumType.Description, refractorIndex);
                }
            }
            else if (intermediateDatumType == IntermediateDatumType.Surface)
            {
                ret = String.format("%s: Smooth radius %f, Pushed down %f: ", intermediateDatumType.Description, (float) surfaceSmoothRadius, (float) surfacePushDown);
            }
            return ret;
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
        }
        return "ERROR getIntermediateDatumDescription";
    }

    /**
     * Writes finalFixedElevation into every row's final datum. findColumns supplies the column
     * index.
     */
    public void setFinalDatumFixedElevation(DataTable table) throws Exception
    {
        try
        {
            findColumns(table);
            for (int ii = 0; ii < table.getRowCount(); ii++)
            {
                table.setDouble(ii, this.finalIndex, finalFixedElevation);
            }
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
            throw e;
        }
    }

    /**
     * Sets each final datum to the row's ground surface minus finalFixedDepth, e.g. 150 - 20 =
     * 130. computeStatics may smooth the column afterwards.
     */
    public void setFinalDatumFixedDepth(DataTable table) throws Exception
    {
        try
        {
            findColumns(table);
            for (int ii = 0; ii < table.getRowCount(); ii++)
            {
                readRow(table, ii);
                this.finalElevation = (this.surfaceElevations[0] - this.finalFixedDepth);
                table.setDouble(ii, this.finalIndex, this.finalElevation);
            }
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
            throw e;
        }
    }

    /**
     * Adds to each row's static the time to move from its intermediate to its final datum at
     * replacementVelocity. It then adds each unkilled row's new static to the running residual
     * totals. The totals are not reset here, so a caller must zero them first, as computeStatics
     * does. The statics column must already hold the intermediate times.
     */
    public void computeFinalStatics(DataTable table) throws Exception
    {
        try
        {
            findColumns(table);

            float minStatPrint = -1000000.0F;
            float maxStatPrint = 1000000.0F;
            int zeroCount = 0;
            int killIndex = table.getColumnIndex("Killed");
            for (int ii = 0; ii < table.getRowCount(); ii++)
            {
                readRow(table, ii);
                // Example: final 100, intermediate 60 and replacement velocity 2000 give
                // 1000*40/2000 = 20 ms. A final datum below the intermediate gives a negative
                // raise time.
                double tRaise = 1000.0 * (this.finalElevation - this.intermediateElevation) / this.replacementVelocity;
                float orientedStatic = table.getFloat(ii, this.staticIndex) + (float) tRaise;
                boolean bKilled = table.getBoolean(ii, killIndex);
                // Killed rows still get their static updated, but they do not count toward the
                // mean used by the shift modes.
                if (!(bKilled))
                {
                    residualSum += orientedStatic;
                    residualCount += 1.0;
                }
                table.setFloat(ii, this.staticIndex, orientedStatic);
            }

            String s = String.format("computeFinalStatics_FromIntermediateDatum %f  to %f   %d", maxStatPrint, minStatPrint, zeroCount);
            System.out.println(s);
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
            throw e;
        }
    }

    /**
     * Adds delta to the static of every row, killed ones included.
     */
    public void shiftStatics(DataTable table, float delta) throws Exception
    {
        try
        {
            findColumns(table);
            for (int row = 0; row < table.getRowCount(); row++)
            {
                float transformedStatic = table.getFloat(row, this.staticIndex) + delta;
                table.setFloat(row, this.staticIndex, transformedStatic);
            }
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
            throw e;
        }
    }

    /**
     * Subtracts meanResidual from every row. Because the mean came from unkilled rows only, those
     * rows then average zero up to float rounding, while killed rows move by the same amount.
     */
    public void removeMeanStatic(DataTable table) throws Exception
    {
        try
        {
            findColumns(table);
            for (int row = 0; row < table.getRowCount(); row++)
            {
                float transformedStatic = table.getFloat(row, this.staticIndex) - (float) this.meanResidual;
                table.setFloat(row, this.staticIndex, transformedStatic);
            }
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
            throw e;
        }
    }

    /**
     * Copies refractorIndex's elevation into Datum_Intermediate in both tables, smooths that
     * column with SurveyTools, then lowers it. A radius below 1 is raised to 1 before smoothing.
     */
    public void setIntermediateDatumSmoothedRefractor() throws Exception
    {
        try
        {
            RefractionProject ip = RefractionProject.getInstance();
            copyRefractorToIntermediateDatum(ip.getShotTable());
            copyRefractorToIntermediateDatum(ip.getReceiverTable());
            //
            // Enforce desired smooth radius for refractor surface
            //
            SurveyTools.smoothColumnInRadius("Datum_Intermediate", -9.9999999e+7,
                    Math.max(this.refractorSmoothRadius, 1.0), RegionType.NotUsed);

            // The push-down is subtracted, so a smoothed value of 250 with refractorPushDown 10
            // becomes 240.
            SurveyTools.addOffsetToColumn("Datum_Intermediate", -this.refractorPushDown);
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
            throw e;
        }
    }

    /**
     * Follows the same steps as the refractor version but starts from the ground surface. It uses
     * surfaceSmoothRadius, raised to at least 1, and surfacePushDown, which defaults to 1000.
     */
    public void setIntermediateDatumSmoothedSurface() throws Exception
    {
        try
        {
            RefractionProject ip = RefractionProject.getInstance();
            copySurfaceToIntermediateDatum(ip.getShotTable());
            copySurfaceToIntermediateDatum(ip.getReceiverTable());
            //
            // Enforce desired smooth radius for desired surface
            //
            SurveyTools.smoothColumnInRadius("Datum_Intermediate", -9.9999999e+7,
                    Math.max(this.surfaceSmoothRadius, 1.0), RegionType.NotUsed);

            SurveyTools.addOffsetToColumn("Datum_Intermediate", -this.surfacePushDown);
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
            throw e;
        }
    }

    public void copySurfaceToIntermediateDatum(DataTable table) throws Exception
    {
        try
        {
            int ddIndex = table.getColumnIndex("Datum_Intermediate");
            // The surface elevation, the same column as ColumnNames.elevationColumn(0).
            int eIndex = table.getColumnIndex("Elevation");
            for (int ii = 0; ii < table.getRowCount(); ii++)
            {
                table.setDouble(ii, ddIndex, table.getDouble(ii, eIndex));
            }
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
            throw e;
        }
    }

    /**
     * A refractorIndex of 0 copies the ground surface elevation column.
     */
    public void copyRefractorToIntermediateDatum(DataTable table) throws Exception
    {
        try
        {
            int ddIndex = table.getColumnIndex("Datum_Intermediate");
            int eIndex = table.getColumnIndex(ColumnNames.elevationColumn(refractorIndex));
            for (int ii = 0; ii < table.getRowCount(); ii++)
            {
                table.setDouble(ii, ddIndex, table.getDouble(ii, eIndex));
            }
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
            throw e;
        }
    }

    /**
     * Times each row from its start point to its intermediate datum, using the method picked by
     * refractorChoice. The time goes into the statics column and its negation into
     * Time_Intermediate. readRow reloads each row first, which also undoes computeLayerTime's
     * change to datumElevation.
     */
    public void computeIntermediateTimes(DataTable table) throws Exception
    {
        try
        {
            findColumns(table);
            // The Time_Intermediate index comes from addColumn, while the statics index comes from
            // findColumns above.
            int tIntermediateIndex = table.addColumn("Time_Intermediate", DataType.Float);

            for (int ii = 0; ii < table.getRowCount(); ii++)
            {
                readRow(table, ii);
                float T = 0.0f;
                if (this.refractorChoice == RefractorChoice.AlwaysUseDeepestRefractor)
                {
                    T = computeDeepestRefractorTime(this.intermediateElevation);
                }
                if (this.refractorChoice == RefractorChoice.JustUseIntermediateDatum)
                {
                    T = computeLayerTime(this.intermediateElevation);
                }
                table.setFloat(ii, this.staticIndex, T);
                table.setFloat(ii, tIntermediateIndex, -T);
            }
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
            throw e;
        }
    }

    /**
     * Pass 0 handles the shot table and pass 1 the receiver table, copying finalSourceColumnName
     * into Datum_Final row by row. Both tables need that source column.
     */
    public void setFinalDatumFromColumn() throws Exception
    {
        try
        {
            RefractionProject ip = RefractionProject.getInstance();
            for (int isr = 0; isr <= 1; isr++)
            {
                DataTable table = ip.getReceiverTable();
                if (isr == 0)
                {
                    table = ip.getShotTable();
                }
                int datumFinalIndex = table.getColumnIndex("Datum_Final");
                int sIndex = table.getColumnIndex(this.finalSourceColumnName);
                for (int ii = 0; ii < table.getRowCount(); ii++)
                {
                    table.setDouble(ii, datumFinalIndex, table.getDouble(ii, sIndex));
                }
            }
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
            throw e;
        }
    }

    /**
     * Pass 0 handles the shot table and pass 1 the receiver table, copying
     * intermediateSourceColumnName into Datum_Intermediate row by row. Both tables need that
     * source column.
     */
    public void setIntermediateDatumFromColumn() throws Exception
    {
        try
        {
            RefractionProject ip = RefractionProject.getInstance();
            for (int isr = 0; isr <= 1; isr++)
            {
                DataTable table = ip.getReceiverTable();
                if (isr == 0)
                {
                    table = ip.getShotTable();
                }
                int intermediateIndex = table.getColumnIndex("Datum_Intermediate");
                int sIndex = table.getColumnIndex(this.intermediateSourceColumnName);
                for (int ii = 0; ii < table.getRowCount(); ii++)
                {
                    table.setDouble(ii, intermediateIndex, table.getDouble(ii, sIndex));
                }
            }
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
            throw e;
        }
    }

    /**
     * Sets each intermediate datum to the ground surface minus intermediateFixedDepth; for
     * example, surface 150 and depth 20 give 130.
     */
    public void setIntermediateDatumFixedDepth(DataTable table) throws Exception
    {
        try
        {
            findColumns(table);
            int datumIntermediateIndex = table.getColumnIndex("Datum_Intermediate");
            int sIndex = table.getColumnIndex(ColumnNames.elevationColumn(0));
            for (int ii = 0; ii < table.getRowCount(); ii++)
            {
                table.setDouble(ii, datumIntermediateIndex, table.getDouble(ii, sIndex) - this.intermediateFixedDepth);
            }
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
            throw e;
        }
    }

    /**
     * Adds the statics column named staticsColumnName as Float and sets every row to 0.
     * computeStatics runs this on both tables before any other statics step.
     */
    protected void clearStatics(DataTable table)
            throws Exception
    {
        try
        {
            int fIndex = table.addColumn(this.staticsColumnName, DataType.Float);
            for (int ii = 0; ii < table.getRowCount(); ii++)
            {
                table.setFloat(ii, fIndex, 0.0F);
            }
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
            throw e;
        }
    }

    /**
     * The per-layer indices and values are sized 20, so surfaces 0 through 19 fit and layerCount
     * must stay at or below 19.
     */
    protected int[] surfaceColumns = new int[20];
    protected int[] velocityColumns = new int[20];
    protected int pointDepthColumn;
    protected int waterDepthColumn;
    /**
     * Indices of the statics column and the two datum columns in the table last passed to
     * findColumns.
     */
    protected int staticIndex;
    protected int intermediateIndex;
    protected int finalIndex;
    /**
     * surfaceElevations[0] is the ground surface and [i] is refractor i, while layerVelocities[i]
     * is the velocity just below surface i. readRow fills indices 0 to layerCount.
     */
    protected double[] surfaceElevations = new double[20];
    protected double[] layerVelocities = new double[20];
    protected double pointDepth;
    protected double waterDepth;
    protected double waterVelocity;
    /**
     * Start point of the vertical path, the ground surface minus the point depth. readRow sets it
     * for each row.
     */
    protected double datumElevation;
    protected double intermediateElevation;
    protected double finalElevation;
    protected int lineIndex;
    protected int interpIndex;
    /**
     * Last layer index, set from the delay-time model's branch count by the two update methods.
     * Index 0 is the weathering layer.
     */
    public int layerCount;
    /**
     * Column that receives the statics in both tables, and the one computeStatics saves.
     */
    public String staticsColumnName = "";
    public AnisotropyMode anisotropy = AnisotropyMode.Normal;
    public DataTable surfaceTable = new MemoryDataTable();
    public DataTable layerTable = new MemoryDataTable();
    public IntermediateDatumType intermediateDatumType = IntermediateDatumType.FixedElevation;
    public String intermediateSourceColumnName = "Elevation";
    public double intermediateFixedElevation = 0.0;
    public double intermediateFixedDepth = 0.0;
    public int refractorIndex = 0;
    public boolean smoothRefractor = false;
    public double refractorSmoothRadius = 2000.0;
    public double refractorPushDown = 0.0;
    public double surfaceSmoothRadius = 2000.0;
    public double surfacePushDown = 1000.0;
    public FinalDatumType finalDatumType = FinalDatumType.FixedElevation;
    public String finalSourceColumnName = "Elevation";
    public double finalFixedElevation = 0.0;
    public double finalFixedDepth = 0.0;
    public double finalSmoothRadius = 0.0;
    /**
     * Used to time the move from the intermediate to the final datum. Times are 1000 * distance /
     * velocity, which is milliseconds when velocity is in distance per second.
     */
    public double replacementVelocity = 1000.0;
    public ShiftMode shiftMode = ShiftMode.None;
    public String tieDatumName = "";
    /**
     * Totals gathered by computeFinalStatics over unkilled rows. computeStatics resets them and
     * divides them to get meanResidual.
     */
    public double residualSum = 0.0;
    public double residualCount = 1.0e-20;
    public double meanResidual = 0.0;

    /**
     * Picks the time method that computeIntermediateTimes uses: the path via the deepest
     * refractor, or the layer-by-layer path between the start point and the intermediate datum.
     */
    public static enum RefractorChoice
    {
        AlwaysUseDeepestRefractor,
        JustUseIntermediateDatum
    }

    public RefractorChoice refractorChoice = RefractorChoice.AlwaysUseDeepestRefractor;
}
