/*
 * Loads the rows of a sample-point data table into parallel per-row arrays (position, elevation,
 * water depth, uphole time, point depth, live flag) and into per-row, per-layer float grids for
 * delay time, anisotropy angle and amplitude, and velocity. The constructor adds the per-layer
 * output columns to the table and reads their current values. The public accumulator arrays
 * (weights, weightedSums, weightSumsDenominator, errorSums and momentA to momentE) are seeded by
 * resetAccumulators, and the relax, update and curvature methods read them to move delay times and
 * velocities toward weighted targets. Grid3D objects either supply values sampled at each row's
 * easting and northing or receive samples from rows that pass a weight or convergence test.
 * Results go back to the table through writeResults, gated by the write flags, and then to the
 * geometry database through saveToTable.
 */
package com.BrasaLin.Action;

import com.PecosCore.Data.DataType;
import com.PecosCore.index.IdFilter;
import com.PecosCore.util.ColumnNames;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.database.Database;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.refraction.UpholeCorrector;
import com.BrasaLin.refraction.WaterBottomCorrection;

import java.util.Set;

/**
 * Holds per-point refraction values as arrays indexed [row][layer], with one row per data table
 * row. Layers run from 1 to layerCount. Slot 0 of each layer array is read only by velocities, where
 * it holds the layer-0 velocity.
 */
public class RefractionGrid
{
    /**
     * Number of refractor layers. Every per-layer array has layerCount + 1 slots, so layer numbers
     * 1 to layerCount index it directly.
     */
    public int layerCount;
    public IdFilter idFilter;
    public com.PecosCore.Data.DataTable dataTable;
    /**
     * Starts as a 10-slot placeholder and is replaced in the constructor by one id per table row,
     * read from the table-name-plus-"ID" column.
     */
    public int[] pointIds = new int[10];
    /**
     * Table column indices per layer, filled from addColumn in the constructor. The 10-slot arrays
     * are replaced there by arrays of layerCount + 1 entries.
     */
    protected int[] delayTimeColumn = new int[10];
    protected int[] angleColumn = new int[10];
    protected int[] amplitudeColumn = new int[10];
    /**
     * Slot 0 holds the optional layer-0 velocity column index, or -9999 when the table has no such
     * column.
     */
    protected int[] velocityColumn = new int[10];
    public int[] extraColumn = new int[10];
    public int[] flagColumn = new int[10];
    /**
     * lastIndex and mode are only declared here; no method in this class reads or writes them.
     */
    public int lastIndex;
    public int mode;
    /**
     * -9999 marks an optional column as absent. The constructor tests these indices with >= 0
     * before reading, so absent columns give 0.
     */
    public int upholeColumn = -9999;
    public int pointDepthColumn = -9999;
    public int waterDepthColumn = -9999;
    /**
     * live[n] is the negation of this column's value, and killed rows are skipped by most
     * weighting and grid-output methods.
     */
    public int killedColumn;
    public int idColumn;
    public int eastingColumn;
    public int northingColumn;
    public int elevationColumn;
    /**
     * Per-row arrays, one entry per table row, in table row order.
     */
    public double[] eastings;
    public double[] northings;
    public double[] elevations;
    public double[] waterDepths;
    public double[] upholeTimes;
    public double[] pointDepths;
    public boolean[] live;
    protected float[][] velocities;
    protected float[][] delayTimes;
    protected float[][] angles;
    protected float[][] amplitudes;
    /**
     * Filled by computeUpholeValues, which stores one value per row in layer 1 and copies it to
     * every higher layer.
     */
    public float[][] upholeCorrections;
    /**
     * Water-bottom corrections from computeModelValues or computeModelValuesAt, written to the
     * model columns only by writeResults(true).
     */
    public float[][] modelValues;
    /**
     * Summed error per row and layer; writeResults divides it by the weight to produce the extra
     * column.
     */
    public float[][] errorSums;
    /**
     * The relax and update methods divide weightedSums by this array to get each row's target
     * value. resetAccumulators seeds it at 1e-40 so the division does not start as 0/0.
     */
    public float[][] weightSumsDenominator;
    public float[][] weightedSums;
    public float[][] weights;
    /**
     * Moment sums read by applyCurvatureCorrection as the symmetric 2x2 system [a b; b c]. momentA
     * is also the sample weight passed by writeVelocityGrid.
     */
    public float[][] momentA;
    public float[][] momentB;
    public float[][] momentC;
    public float[][] momentD;
    public float[][] momentE;
    /**
     * True only where the last applyCurvatureCorrection updated the velocity; resetAccumulators
     * clears it, and writeVelocityGrid outputs only rows where it is true.
     */
    public boolean[][] converged;
    /**
     * Output switches read by writeResults and saveToTable; a group of columns is written only
     * when its flag is set. The enforce methods set writeVelocities and writeDelayTimes
     * themselves.
     */
    public boolean writeAngles = false;
    public boolean writeDelayTimes = false;
    public boolean writeVelocities = false;
    public boolean writeFlags = false;
    public boolean writeExtras = false;
    
    public RefractionGrid(final com.PecosCore.Data.DataTable samplePoints, final IdFilter idFilter, final int layerCount) throws Exception {
        try {
            this.idFilter = idFilter;

            this.dataTable = samplePoints;
            this.layerCount = layerCount;

            // The id column name is the table's own name followed by "ID". This and the position,
            // elevation and killed columns are looked up without a hasColumn check.
            this.idColumn = this.dataTable.getColumnIndex(samplePoints.getName() + "ID");
            this.eastingColumn = this.dataTable.getColumnIndex("Easting");
            this.northingColumn = this.dataTable.getColumnIndex("Northing");
            this.elevationColumn = this.dataTable.getColumnIndex("Elevation");

            // Each optional column is reset to -9999 before the check, so its index is set only
            // when the table has that column.
            this.waterDepthColumn = -9999;
            if (this.dataTable.hasColumn("WaterDepth")) this.waterDepthColumn = this.dataTable.getColumnIndex("WaterDepth");

            this.upholeColumn = -9999;
            if (this.dataTable.hasColumn("UpholeTime")) this.upholeColumn = this.dataTable.getColumnIndex("UpholeTime");

            this.pointDepthColumn = -9999;
            if (this.dataTable.hasColumn("PointDepth")) this.pointDepthColumn = this.dataTable.getColumnIndex("PointDepth");

            this.killedColumn = this.dataTable.getColumnIndex("Killed");

            // All per-layer arrays are allocated with layerCount + 1 columns; slot 0 stays at its
            // default except in velocities.
            this.momentA = new float[this.dataTable.getRowCount()][this.layerCount + 1];
            this.momentB = new float[this.dataTable.getRowCount()][this.layerCount + 1];
            this.momentC = new float[this.dataTable.getRowCount()][this.layerCount + 1];
            this.momentD = new float[this.dataTable.getRowCount()][this.layerCount + 1];
            this.momentE = new float[this.dataTable.getRowCount()][this.layerCount + 1];
            this.converged = new boolean[this.dataTable.getRowCount()][this.layerCount + 1];
            this.weights = new float[this.dataTable.getRowCount()][this.layerCount + 1];
            this.errorSums = new float[this.dataTable.getRowCount()][this.layerCount + 1];
            this.weightSumsDenominator = new float[this.dataTable.getRowCount()][this.layerCount + 1];
            this.delayTimes = new float[this.dataTable.getRowCount()][this.layerCount + 1];
            this.angles = new float[this.dataTable.getRowCount()][this.layerCount + 1];
            this.amplitudes = new float[this.dataTable.getRowCount()][this.layerCount + 1];
            this.velocities = new float[this.dataTable.getRowCount()][this.layerCount + 1];
            this.weightedSums = new float[this.dataTable.getRowCount()][this.layerCount + 1];
            this.upholeCorrections = new float[this.dataTable.getRowCount()][this.layerCount + 1];
            this.modelValues = new float[this.dataTable.getRowCount()][this.layerCount + 1];

            this.pointIds = new int[this.dataTable.getRowCount()];
            this.eastings = new double[this.dataTable.getRowCount()];
            this.northings = new double[this.dataTable.getRowCount()];
            this.elevations = new double[this.dataTable.getRowCount()];
            this.waterDepths = new double[this.dataTable.getRowCount()];
            this.pointDepths = new double[this.dataTable.getRowCount()];
            this.upholeTimes = new double[this.dataTable.getRowCount()];
            this.live = new boolean[this.dataTable.getRowCount()];

            // Copies each row's fixed attributes once; later methods use these arrays, not the
            // table.
            for (int n = 0; n < this.dataTable.getRowCount(); ++n) {
                this.pointIds[n] = this.dataTable.getInt(n, this.idColumn);
                this.eastings[n] = this.dataTable.getDouble(n, this.eastingColumn);
                this.northings[n] = this.dataTable.getDouble(n, this.northingColumn);
                this.elevations[n] = this.dataTable.getDouble(n, this.elevationColumn);
                this.live[n] = !this.dataTable.getBoolean(n, this.killedColumn);
                // Water depth, uphole time and point depth each default to 0 when their column is
                // absent and are clamped to >= 0. For example, a water depth of -3 is stored as 0.
                this.waterDepths[n] = 0.0;
                if (this.waterDepthColumn >= 0) this.waterDepths[n] = this.dataTable.getDouble(n, this.waterDepthColumn);
                this.waterDepths[n] = Math.max(this.waterDepths[n], 0.0);
                this.upholeTimes[n] = 0.0;
                if (this.upholeColumn >= 0) this.upholeTimes[n] = this.dataTable.getDouble(n, this.upholeColumn);
                this.upholeTimes[n] = Math.max(this.upholeTimes[n], 0.0);
                this.pointDepths[n] = 0.0;
                if (this.pointDepthColumn >= 0) this.pointDepths[n] = this.dataTable.getDouble(n, this.pointDepthColumn);
                this.pointDepths[n] = Math.max(this.pointDepths[n], 0.0);
            }

            this.delayTimeColumn = new int[this.layerCount + 1];
            this.angleColumn = new int[this.layerCount + 1];
            this.amplitudeColumn = new int[this.layerCount + 1];
            this.velocityColumn = new int[this.layerCount + 1];
            this.flagColumn = new int[this.layerCount + 1];
            this.extraColumn = new int[this.layerCount + 1];
            // Adds six columns per layer; the indices returned by addColumn are the ones the read
            // loop below and writeResults use.
            for (int layerIndex = 1; layerIndex <= this.layerCount; ++layerIndex) {
                final String delayTimeColumn = ColumnNames.delayTimeColumn(layerIndex);
                final String angleColumn = ColumnNames.anisotropyAngleColumn(layerIndex);
                final String amplitudeColumn = ColumnNames.anisotropyAmplitudeColumn(layerIndex);
                final String velocityColumn = ColumnNames.velocityColumn(layerIndex);
                final String extraColumn = ColumnNames.getName(layerIndex);
                final String flagColumn = ColumnNames.flagName(layerIndex);

                this.flagColumn[layerIndex] = this.dataTable.addColumn(flagColumn, DataType.Int);
                this.extraColumn[layerIndex] = this.dataTable.addColumn(extraColumn, DataType.Double);
                this.delayTimeColumn[layerIndex] = this.dataTable.addColumn(delayTimeColumn, DataType.Double);
                this.angleColumn[layerIndex] = this.dataTable.addColumn(angleColumn, DataType.Double);
                this.amplitudeColumn[layerIndex] = this.dataTable.addColumn(amplitudeColumn, DataType.Double);
                this.velocityColumn[layerIndex] = this.dataTable.addColumn(velocityColumn, DataType.Double);

                // Clears the model, uphole and delay-time slots of this layer for every row before
                // the table values are read.
                for (int p = 0; p < this.dataTable.getRowCount(); ++p)
                    this.modelValues[p][layerIndex] = 0.0f;
                for (int p = 0; p < this.dataTable.getRowCount(); ++p)
                    this.upholeCorrections[p][layerIndex] = 0.0f;

                for (int p = 0; p < this.dataTable.getRowCount(); ++p)
                    this.delayTimes[p][layerIndex] = 0.0f;
            } /* layerIndex */

            // The layer-0 velocity column is optional and is only looked up, never added.
            this.velocityColumn[0] = -9999;
            if (samplePoints.hasColumn(ColumnNames.velocityColumn(0))) {
                this.velocityColumn[0] = samplePoints.getColumnIndex(ColumnNames.velocityColumn(0));
            }

            // Reads every row's layer values from the columns added above, so values already in
            // the table become the starting model.
            for (int n = 0; n < this.dataTable.getRowCount(); ++n) {
                for (int layer = 1; layer <= this.layerCount; ++layer) {
                    // Delay time and amplitude are clamped to >= 0 and the angle is kept as read.
                    // Velocity has a floor of 500, so an empty or zero cell becomes 500.
                    double v = Math.max(0.0, this.dataTable.getDouble(n, this.delayTimeColumn[layer]));
                    this.delayTimes[n][layer] = (float)v;

                    double p = this.dataTable.getDouble(n, this.angleColumn[layer]);
                    this.angles[n][layer] = (float)p;

                    double a = Math.max(0.0, this.dataTable.getDouble(n, this.amplitudeColumn[layer]));
                    this.amplitudes[n][layer] = (float)a;

                    double h = Math.max(500.0, this.dataTable.getDouble(n, this.velocityColumn[layer]));
                    this.velocities[n][layer] = (float)h;
                }

                // A layer-0 velocity column, when present, gets the same floor of 500 as the other
                // layers. With no such column and layerCount of 0, slot 0 stays 0.
                if (this.velocityColumn[0] >= 0) {
                    double h = Math.max(500.0, this.dataTable.getDouble(n, this.velocityColumn[0]));
                    this.velocities[n][0] = (float)h;
                } else if (this.layerCount > 0) {
                    // With no layer-0 column, the layer-0 velocity is 40% of layer 1. Because layer 1
                    // is at least 500, this gives at least 200; for example, 500 gives 200.
                    this.velocities[n][0] = 0.4f * this.velocities[n][1];
                }
            }
        } catch (Exception ex) {
            // The exception is logged and rethrown, so a failed construction never yields an
            // object.
            ErrorLogger.log(ex);
            throw ex;
        }
    }

    /**
     * Arguments come as (layer, row), but the array is indexed [row][layer].
     */
    public void setDelayTime(final int layerIndex, final int sampleIndex, final float delayTime) throws Exception {
        try {
            // The delay time is held at 0.1 or more, so later divisions by it cannot hit zero.
            this.delayTimes[sampleIndex][layerIndex] = Math.max(delayTime, 0.1f);
        } catch (Exception ex) {
            // Setters and getters log and rethrow, so a bad row or layer index reaches the caller
            // as an ArrayIndexOutOfBoundsException.
            ErrorLogger.log(ex);
            throw ex;
        }
    }

    /**
     * The angle is stored as given, with no range check; getAdjustedDelayTime uses it in radians.
     */
    public void setAngle(final int layerIndex, final int sampleIndex, final float angle) throws Exception {
        try {
            this.angles[sampleIndex][layerIndex] = angle;
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            throw ex;
        }
    }

    /**
     * Negative amplitudes are stored as 0, which turns off the azimuth term for that row and
     * layer.
     */
    public void setAmplitude(final int layerIndex, final int sampleIndex, final float amplitude) throws Exception {
        try {
            this.amplitudes[sampleIndex][layerIndex] = Math.max(amplitude, 0.0f);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            throw ex;
        }
    }

    /**
     * A layerIndex of 0 returns the layer-0 velocity set by the constructor.
     */
    public float getVelocity(final int layerIndex, final int sampleIndex) throws Exception {
        try {
            return this.velocities[sampleIndex][layerIndex];
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            throw ex;
        }
    }

    public float getDelayTime(final int layerIndex, final int sampleIndex) throws Exception {
        try {
            return this.delayTimes[sampleIndex][layerIndex];
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            throw ex;
        }
    }

    /**
     * Returns delayTime + amplitude * cos(2 * (azimuth - angle)), with both angles in radians. For
     * example, d = 2000 and amplitude = 100 give 2100 along the angle and 1900 at 90 degrees to
     * it. Azimuths 180 degrees apart give the same value.
     */
    public float getAdjustedDelayTime(final int layerIndex, final int sampleIndex, final double azimuth, final boolean includeAngle, boolean limitToZMax) throws Exception {
        try {
            // With includeAngle false the azimuth is ignored and the stored delay time is returned
            // as is.
            if (!includeAngle) return this.delayTimes[sampleIndex][layerIndex];

            final float delayTime = this.delayTimes[sampleIndex][layerIndex];
            final float angle = this.angles[sampleIndex][layerIndex];
            // The cos term is computed in double and cast to float before the float add.
            final float adjustedDelayTime = delayTime + (float)(this.amplitudes[sampleIndex][layerIndex] * Math.cos(2.0 * (azimuth - angle)));

            return adjustedDelayTime;
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            throw ex;
        }
    }

    /**
     * Replaces this layer's delay time at every row, live or killed, with the grid value at the
     * row's easting and northing. No floor is applied. A failure is logged and not rethrown, so
     * rows before it keep their new values.
     */
    public void interpolateDelayTime(final com.BrasaLin.grid2.Grid3D sourceGrid, final int layerIndex) {
        try {
            for (int i = 0; i < this.dataTable.getRowCount(); ++i) {
                this.delayTimes[i][layerIndex] = sourceGrid.valueAt(this.eastings[i], this.northings[i]);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Adds one sample per row with layer weight above 0.5, each with sample weight 1. The live
     * flag is not checked here. Because the test is negated, a NaN weight is skipped. Failures are
     * logged and not rethrown.
     */
    public void writeDelayTimeGrid(final com.BrasaLin.grid2.Grid3D targetGrid, final int layerIndex) {
        try {
        	for (int i = 0; i < this.dataTable.getRowCount(); ++i) {
        		if (!(this.weights[i][layerIndex] > 0.5f)) {
        			continue;
        		}
        		targetGrid.addSample(this.eastings[i], this.northings[i], this.delayTimes[i][layerIndex], 1.0f);
        	}
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Makes each layer at least 10 faster than the layer above it, working top down so that a moved
     * layer carries the next one with it. For example, 600, 605, 607 becomes 600, 610, 620. Sets
     * writeVelocities so that writeResults stores the result.
     */
    public void enforceMinimumVelocitySpacing() {
        try {
        	for (int sample = 0; sample < this.dataTable.getRowCount(); ++sample) {
        		// Starts at layer 2 because layer 1 has no layer above it; layer 0 is never
        		// changed.
        		for (int layer = 2; layer <= this.layerCount; ++layer) {
        			final double upperVelocity = this.velocities[sample][layer - 1];
        			final double minimumVelocity = upperVelocity + 10.0;
        			if (this.velocities[sample][layer] < minimumVelocity) {
        				// The raised value is the float velocity above plus 10, so the next layer
        				// is compared against this new value.
        				this.velocities[sample][layer] = this.velocities[sample][layer - 1] + 10.0f;
        				this.writeVelocities = true;
        			}
        		}
        	}
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Adds the same shift to this layer at every row, live or killed. No clamp follows, so a
     * negative shift can make delay times negative.
     */
    public void shiftDelayTime(final int layerIndex, final double deltaDelayTime) {
        try {
        	for (int n = 0; n < this.dataTable.getRowCount(); ++n) {
        		this.delayTimes[n][layerIndex] += (float)deltaDelayTime;
        	}
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Weighted mean of this layer's delay time over all rows, live or killed. For example, delay
     * times 100 and 200 with weights 1 and 3 give (100 + 600) / 4 = 175.
     */
    public double weightedAverageDelayTime(final int layerIndex) {
    	double sumDelayTimeWeight = 0.0;
    	// The 1e-20 seed keeps the division finite, so all-zero weights or an empty table return 0
    	// instead of NaN.
    	double sumWeight = 1.0E-20;
        try {
        	for (int n = 0; n < this.dataTable.getRowCount(); ++n) {
        		final double delayTime = this.delayTimes[n][layerIndex];
        		final double weight = this.weights[n][layerIndex];
        		sumDelayTimeWeight += delayTime * weight;
        		sumWeight += weight;
        	}
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            // On failure the average is reported as 0.0 rather than thrown.
            return 0.0;
        }
    	return sumDelayTimeWeight / sumWeight;
    }

    /**
     * Makes each layer's delay time at least 1 more than the layer above's, top down. For example, 1500, 1400
     * becomes 1500, 1501. Sets writeDelayTimes.
     */
    public void enforceMinimumDelayTimeStep() {
        try {
        	for (int sample = 0; sample < this.dataTable.getRowCount(); ++sample) {
        		for (int layer = 2; layer <= this.layerCount; ++layer) {
        			final double upperDelayTime = this.delayTimes[sample][layer - 1];
        			final double minimumDelayTime = upperDelayTime + 1.0;
        			if (this.delayTimes[sample][layer] < minimumDelayTime) {
        				// The raised value is one more than the layer above, which may itself have
        				// just been raised, so the step carries down the layers.
        				this.delayTimes[sample][layer] = this.delayTimes[sample][layer - 1] + 1.0f;
        				this.writeDelayTimes = true;
        			}
        		}
        	}
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Results of computeWeightRange, kept as fields for the caller to read.
     */
    public float minWeight = 0.0f;
    public float maxWeight = 0.0f;
    
    /**
     * Scans one layer's weights. Live rows update both bounds, and any killed row forces minWeight
     * to 0. For example, live weights 2 and 7 plus one killed row give min 0 and max 7. With no
     * rows at all, minWeight stays at Float.MAX_VALUE.
     */
    public void computeWeightRange(final int layerIndex) {
        try {
            this.minWeight = Float.MAX_VALUE;
            this.maxWeight = 0.0f;
            for (int i = 0; i < this.dataTable.getRowCount(); ++i) {
            	if(this.live[i]) {
                    final float w = this.weights[i][layerIndex];
                    this.minWeight = Math.min(this.minWeight, w);
                    this.maxWeight = Math.max(this.maxWeight, w);
            	} else this.minWeight = 0.0f;

            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }
    
    /**
     * Outputs of accumulateInverseDistance; the caller divides weightedSum by weightTotal to get
     * the interpolated delay time.
     */
    public double weightedSum = 0.0;
    public double weightTotal = 0.0;
    /**
     * Used as a squared distance in the weight formula, so it is in squared position units.
     */
    public double influenceRadius = 250000.0;

    /**
     * Sums this layer's delay times over live rows whose weight is at least minimumWeight, each
     * weighted by (R / (R + d^2))^2, where R is influenceRadius. For example, with R = 250000 a
     * row 500 away has d^2 = 250000, so wi = 0.5 and w = 0.25, while a row at the point itself
     * gets w = 1.
     */
    public void accumulateInverseDistance(final double x, final double y, final float minimumWeight, final int layerIndex) {
        try {
            // weightTotal is seeded at 1e-60, so dividing by it with no qualifying rows gives 0
            // rather than NaN.
            this.weightTotal = 1.0E-60;
            this.weightedSum = 0.0;
            final double rSq = this.influenceRadius;
            for (int sample = 0; sample < this.dataTable.getRowCount(); ++sample) {
                // The negated test also skips rows whose weight is NaN.
                if (!(this.weights[sample][layerIndex] >= minimumWeight) || !this.live[sample]) {
                    continue;
                }
                final double dx = x - this.eastings[sample];
                final double dy = y - this.northings[sample];
                final double wi = this.influenceRadius / (this.influenceRadius + (dx * dx + dy * dy));
                final double w = wi * wi;
                final double v = this.delayTimes[sample][layerIndex];
                this.weightedSum += w * v;
                this.weightTotal += w;
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Moves only layer 1 toward weightedSums / weightSumsDenominator. damping is 0.5 only when
     * adjusting and m == 1. For example, d = 2000 with a target of 2200 gives 2100 at damping 0.5
     * and 2200 at damping 1.
     */
    public void updateDelayTimes(final boolean adjusting, final int m) throws Exception {
        try {
        	float damping = 1.0f;
        	// Any other combination of adjusting and m keeps the full step of 1.
        	if (adjusting && m == 1) {
        		damping = 0.5f;
        	}
            // Every row is updated, live or killed. Right after resetAccumulators, weightedSums is
            // 0, so the target is 0 and the delay time moves to 0 or halves.
            for (int n = 0; n < this.dataTable.getRowCount(); ++n) {
                final float f = this.weights[n][1];
                final float dv = damping * (this.weightedSums[n][1] / this.weightSumsDenominator[n][1] - this.delayTimes[n][1]);
                final float with = this.delayTimes[n][1] + dv;
                this.delayTimes[n][1] = with;
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            throw ex;
        }
    }

    /**
     * Moves every layer 70% of the way toward its weighted target, then clamps to >= 0. Targets
     * that are infinite or NaN leave the delay time unchanged. A nonzero sum over the 1e-40 seed
     * denominator can overflow to infinity and land there.
     */
    public void relaxDelayTimes(final int layerIndex) throws Exception {
        try {
            final float damping = 0.7f;
            int errorCount = 0;
            // Every layer is relaxed regardless of the layerIndex argument. For example, a delay
            // time of 100 with a target of 200 becomes 170, and one of 100 with a target of 0
            // becomes 30.
            for (int n = 0; n < this.dataTable.getRowCount(); ++n) {
                for (int layer = 1; layer <= this.layerCount; ++layer) {
                    final float f = this.weights[n][layer];
                    final float tv = this.weightedSums[n][layer] / this.weightSumsDenominator[n][layer];
                    final boolean avgV = Float.isInfinite(tv) || Float.isNaN(tv);
                    if (!avgV) {
                        final float dv = damping * (tv - this.delayTimes[n][layer]);
                        final float with = this.delayTimes[n][layer] += dv;
                        // The clamp only matters when the target is negative, since a 70% step
                        // toward a non-negative target from a non-negative value stays
                        // non-negative.
                        this.delayTimes[n][layer] = Math.max(this.delayTimes[n][layer], 0.0f);
                    }
                    else {
                        ++errorCount;
                    }
                }
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            throw ex;
        }
    }

    /**
     * Overwrites the velocity of the given layer at every row, whether live or killed.
     */
    public void interpolateVelocity(final com.BrasaLin.grid2.Grid3D sourceGrid, final int layerIndex) throws Exception {
        try {
            for (int i = 0; i < this.dataTable.getRowCount(); ++i) {
                // No velocity floor is applied here, unlike the 500 floor in the constructor.
                this.velocities[i][layerIndex] = sourceGrid.valueAt(this.eastings[i], this.northings[i]);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            throw ex;
        }
    }

    /**
     * Adds one sample per live row whose converged flag is set for this layer, weighted by
     * momentA. The flag is set only by applyCurvatureCorrection and cleared by resetAccumulators,
     * so the curvature step must run after the last reset for any sample to be written.
     */
    public void writeVelocityGrid(final com.BrasaLin.grid2.Grid3D targetGrid, final int layerIndex) throws Exception {
        try {
            for (int i = 0; i < this.dataTable.getRowCount(); ++i) {
                if (!this.live[i] || !this.converged[i][layerIndex]) {
                    continue;
                }
                targetGrid.addSample(this.eastings[i], this.northings[i], this.velocities[i][layerIndex], this.momentA[i][layerIndex]);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            throw ex;
        }
    }

    /**
     * Adds velocities only from live rows whose layer weight exceeds a threshold taken from the
     * average live weight, using weightSumsDenominator as the sample weight.
     */
    public void writeHighWeightVelocities(final com.BrasaLin.grid2.Grid3D targetGrid, final int layerIndex) throws Exception {
        try {
        	double avgWT = 0.0;
        	// Counting from 1e-20 keeps the average at 0 when no row is live, which gives the
        	// fixed threshold of 4.
        	double numT = 1.0E-20;
        	for (int i = 0; i < this.dataTable.getRowCount(); ++i) {
        		if(!live[i]) continue;
        		++numT;
        		avgWT += weights[i][layerIndex];
        	}
        	avgWT /= numT;
        	// The threshold is 4 or a tenth of the average, whichever is larger. For example, an
        	// average of 100 gives 10, while an average of 20 gives 4.
        	final double weightThreshold = Math.max(4.0, avgWT / 10.0);
            for (int i = 0; i < this.dataTable.getRowCount(); ++i) {
                if (!this.live[i]) {
                    continue;
                }
                if (!(this.weights[i][layerIndex] > weightThreshold)) {
                    continue;
                }
                targetGrid.addSample(this.eastings[i], this.northings[i], this.velocities[i][layerIndex], this.weightSumsDenominator[i][layerIndex]);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            throw ex;
        }
    }

    /**
     * Rows with weight < 0.5 keep their velocity. The others move 70% of the way toward weightedSums
     * / weightSumsDenominator, with a floor of 200.
     */
    public void relaxVelocities(final int t) throws Exception {
        try {
            final float f = 0.7f;
            int j = 0;
            // Every row is relaxed, live or killed, and the t argument does not change the result.
            for (int i = 0; i < this.dataTable.getRowCount(); ++i) {
                for (int m = 1; m <= this.layerCount; ++m) {
                    if (this.weights[i][m] < 0.5f) {
                        ++j;
                    }
                    else {
                        // For example, 1000 with a target of 1200 becomes 1140. From 250 with a
                        // target of 0 the step gives 75, and the floor lifts it to 200.
                        final float dz = f * (this.weightedSums[i][m] / this.weightSumsDenominator[i][m] - this.velocities[i][m]);
                        final float with = this.velocities[i][m] += dz;
                        this.velocities[i][m] = Math.max(this.velocities[i][m], 200.0f);
                    }
                }
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            throw ex;
        }
    }

    /**
     * converged is cleared first, so rows skipped below end up false and writeVelocityGrid ignores
     * them. Only live rows with weight > 5.5 and a determinant above 1e-5 are updated.
     */
    public void applyCurvatureCorrection() {
        try {
        	int counter = 0;
            for (int n = 0; n < this.dataTable.getRowCount(); ++n) {
            	for (int layerIndex = 1; layerIndex <= this.layerCount; ++layerIndex) {
                    this.converged[n][layerIndex] = false;

                    if(!live[n]) continue;
                    if (!(this.weights[n][layerIndex] > 5.5f)) continue; // too little weight for this layer

                    if (n == 25) {
                        int marker = 1;
                    }
    				final double a = this.momentA[n][layerIndex];
    				final double b = this.momentB[n][layerIndex];
    				final double c = this.momentC[n][layerIndex];
    				final double d = this.momentD[n][layerIndex];
    				final double e = this.momentE[n][layerIndex];
    				final double determinant;

    				// Determinant of the symmetric matrix [a b; b c] built from the moments.
    				determinant = a * c - b * b;
    				if (!(Math.abs(determinant) > 1.0E-5)) continue;
    				
    				// Cramer's rule for a*x + b*y = e and b*x + c*y = d; only betaFactor is used
    				// to update the velocity.
    				final double curvatureFactor = (e * c - b * d) / determinant;
    				final float betaFactor = (float) ((a * d - b * e) / determinant);
    				final float previousVelocity = this.velocities[n][layerIndex];
    				// Velocity moves 75% of the way toward h / (1 - beta*h). For example, h = 1000
    				// and beta = 1e-4 give a target of 1111.1, and the new velocity is 1083.3.
    				this.velocities[n][layerIndex] = previousVelocity + 0.75f * (previousVelocity / (1.0f - betaFactor * previousVelocity) - previousVelocity);
    				this.converged[n][layerIndex] = true;
    			} /* layerIndex */
    		} /* n */
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
	}

    /**
     * Zeroing the amplitude makes getAdjustedDelayTime return the plain delay time for every
     * azimuth. Layer 0 is not touched.
     */
    public void clearAngles() throws Exception {
        try {
            for (int n = 0; n < this.dataTable.getRowCount(); ++n) {
                for (int layerIndex = 1; layerIndex <= this.layerCount; ++layerIndex) {
                	this.angles[n][layerIndex] = 0.0f;
                	this.amplitudes[n][layerIndex] = 0.0f;
                }
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            throw ex;
        }
    }

    /**
     * Seeds weights, momentA and the denominator with tiny nonzero values so that later divisions
     * stay finite. Layer 0 is not touched. Delay times are reset only on request, to 1e-10.
     */
    public void resetAccumulators(final boolean resetDelayTime) throws Exception {
        try {
            // Because weights start at 1e-20, no row passes the weight > 0.5 tests used by
            // writeDelayTimeGrid, relaxVelocities and writeResults until new weight is added.
            for (int n = 0; n < this.dataTable.getRowCount(); ++n) {
                for (int layer = 1; layer <= this.layerCount; ++layer) {
                    this.weights[n][layer] = 1.0E-20f;
                    this.weightedSums[n][layer] = 0.0f;
                    this.weightSumsDenominator[n][layer] = 1.0E-40f;
                    this.errorSums[n][layer] = 0.0f;
                    this.momentA[n][layer] = 1.0E-20f;
                    this.momentB[n][layer] = 0.0f;
                    this.momentE[n][layer] = 0.0f;
                    this.momentC[n][layer] = 0.0f;
                    this.momentD[n][layer] = 0.0f;
                    this.converged[n][layer] = false;
                    if (resetDelayTime) {
                        this.delayTimes[n][layer] = 1.0E-10f;
                    }
                }
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            throw ex;
        }
    }

    /**
     * Clears layer 0 as well as layers 1 to layerCount. Failures are logged and not rethrown.
     */
    public void clearModelValues() {
        try {
            for (int l = 0; l <= this.layerCount; ++l) {
                for (int n = 0; n < this.dataTable.getRowCount(); ++n) {
                    this.modelValues[n][l] = 0.0f;
                }
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }
    
    /**
     * Computes one water-bottom correction per row from the layer-1 velocity and copies it to every
     * layer. The water velocity comes from the project instance.
     */
    public void computeModelValues(final WaterBottomCorrection.CorrectionType correctionType) {
        try {
            this.clearModelValues();
            // Both the corrector and the water velocity come from shared instances, so this result
            // depends on project settings that this class does not hold.
            final WaterBottomCorrection waterCorrector = WaterBottomCorrection.getInstance();
            final double waterVelocity = RefractionProject.getInstance().getWaterVelocity();
            for (int n = 0; n < this.dataTable.getRowCount(); ++n) {
                final double waterDepth = this.waterDepths[n];
                final double pointDepth = this.pointDepths[n];
                final double firstLayerVelocity = this.velocities[n][1];
                // Layer 1 velocity is used even for deeper layers; the same correction is then
                // copied down.
                this.modelValues[n][1] = waterCorrector.computeCorrection(correctionType, waterDepth, pointDepth, waterVelocity, firstLayerVelocity);
                for (int l = 2; l <= this.layerCount; ++l) {
                    this.modelValues[n][l] = this.modelValues[n][1];
                }
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }
    
	/**
	 * Same as computeModelValues, except that the caller supplies the water velocity instead of
	 * reading it from the project.
	 */
	public void computeModelValuesAt(final WaterBottomCorrection.CorrectionType correctionType, final double waterVelocity) {
		try {
			this.clearModelValues();
			final WaterBottomCorrection waterCorrector = WaterBottomCorrection.getInstance();
			for (int n = 0; n < this.dataTable.getRowCount(); ++n) {
				final double waterDepth = this.waterDepths[n];
				final double pointDepth = this.pointDepths[n];
				final double firstLayerVelocity = this.velocities[n][1];
				this.modelValues[n][1] = waterCorrector.computeCorrection(correctionType, waterDepth, pointDepth, waterVelocity, firstLayerVelocity);
				for (int l = 2; l <= this.layerCount; ++l) {
					this.modelValues[n][l] = this.modelValues[n][1];
				}
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

    /**
     * Clears every layer including 0 for each row; computeUpholeValues calls this first.
     */
    public void clearUpholeCorrections() {
        try {
            for (int l = 0; l <= this.layerCount; ++l) {
                for (int n = 0; n < this.dataTable.getRowCount(); ++n) {
                    this.upholeCorrections[n][l] = 0.0f;
                }
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }
    
    /**
     * Writes one uphole correction per row into layer 1 and copies it to every higher layer. The
     * corrector is a shared instance that holds its inputs in fields, so upholeTime, pointDepth
     * and both layer-1 arrays are set for each row before computeUpholeCorrection is called.
     */
    public void computeUpholeValues(final UpholeCorrector.UpholeMode mode) {
        try {
            this.clearUpholeCorrections();
            final UpholeCorrector upholeCorrector = UpholeCorrector.getInstance();
            for (int n = 0; n < this.dataTable.getRowCount(); ++n) {
                upholeCorrector.upholeTime = this.upholeTimes[n];
                upholeCorrector.pointDepth = this.pointDepths[n];
                // The layer-1 delay time is placed in nearSurfaceVelocity[1], and the layer-1
                // velocity in refractorVelocity[1].
                upholeCorrector.nearSurfaceVelocity[1] = this.delayTimes[n][1];
                upholeCorrector.refractorVelocity[1] = this.velocities[n][1];
                this.upholeCorrections[n][1] = upholeCorrector.computeUpholeCorrection(1, mode);
                for (int l = 2; l <= this.layerCount; ++l) {
                    this.upholeCorrections[n][l] = this.upholeCorrections[n][1];
                }
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Adds the same six per-layer names the constructor adds to the table, plus the model name
     * when getExtras is set. Because names is a Set, names already present are not duplicated.
     */
    public void collectColumnNames(final Set<String> names, final boolean getExtras) throws Exception {
        try {
            for (int l = 1; l <= this.layerCount; ++l) {
                final String delayTimeColumn = ColumnNames.delayTimeColumn(l);
                final String angleColumn = ColumnNames.anisotropyAngleColumn(l);
                final String amplitudeColumn = ColumnNames.anisotropyAmplitudeColumn(l);
                final String velocityColumn = ColumnNames.velocityColumn(l);
                final String extraColumn = ColumnNames.getName(l);
                final String flagColumn = ColumnNames.flagName(l);
                names.add(delayTimeColumn);
                names.add(angleColumn);
                names.add(amplitudeColumn);
                names.add(velocityColumn);
                names.add(extraColumn);
                names.add(flagColumn);
                if (getExtras) {
                    final String modelColumn = ColumnNames.modelName(l);
                    names.add(modelColumn);
                }
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            throw ex;
        }
    }

    /**
     * Writes every layer's velocities into the table without checking writeVelocities.
     */
    public void writeVelocityColumn() throws Exception {
        try {
            for (int layerIndex = 1; layerIndex <= this.layerCount; ++layerIndex) {
                for (int n = 0; n < this.dataTable.getRowCount(); ++n) {
                    // The velocity column for each layer is the one found or added by the
                    // constructor.
                    this.dataTable.setDouble(n, this.velocityColumn[layerIndex], this.velocities[n][layerIndex]);
                }
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            throw ex;
        }
    }

    /**
     * With modelValuesOnly set, this adds a model column per layer and writes only model values.
     * Otherwise it writes each group whose flag is set into the columns found by the constructor.
     */
    public void writeResults(final boolean modelValuesOnly) throws Exception {
        try {
            for (int layerIndex = 1; layerIndex <= this.layerCount; ++layerIndex) {
                // -9999 is only a placeholder; the model column index is read only when
                // modelValuesOnly is set, after addColumn has replaced it.
                int modelColumn = -9999;
                if (modelValuesOnly) {
                    final String modelColumnName = ColumnNames.modelName(layerIndex);
                    modelColumn = this.dataTable.addColumn(modelColumnName, DataType.Double);
                }
                for (int n = 0; n < this.dataTable.getRowCount(); ++n) {
                    if (modelValuesOnly) {
                        this.dataTable.setDouble(n, modelColumn, this.modelValues[n][layerIndex]);
                    }
                    if (!modelValuesOnly) {
                        if (this.writeAngles) {
                            this.dataTable.setDouble(n, this.angleColumn[layerIndex], this.angles[n][layerIndex]);
                            this.dataTable.setDouble(n, this.amplitudeColumn[layerIndex], this.amplitudes[n][layerIndex]);
                        }
                        if (this.writeDelayTimes) {
                            this.dataTable.setDouble(n, this.delayTimeColumn[layerIndex], this.delayTimes[n][layerIndex]);
                        }
                        if (this.writeVelocities) {
                            this.dataTable.setDouble(n, this.velocityColumn[layerIndex], this.velocities[n][layerIndex]);
                        }
                        if (this.writeFlags) {
                            // The flag column, created as Int, receives the layer weight through
                            // setDouble.
                            this.dataTable.setDouble(n, this.flagColumn[layerIndex], this.weights[n][layerIndex]);
                        }
                        if (this.writeExtras) {
                            double meanValue = 0.0;
                            // The extra value is errorSums / weight only when weight >
                            // 0.5. Otherwise it is written as 0, which avoids dividing by the
                            // 1e-20 seed.
                            if (this.weights[n][layerIndex] > 0.5f) {
                                meanValue = this.errorSums[n][layerIndex] / this.weights[n][layerIndex];
                            }
                            this.dataTable.setDouble(n, this.extraColumn[layerIndex], meanValue);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            throw ex;
        }
    }
    
    /**
     * Every column is added to the geometry database before any save. When forProcessing is set,
     * only the model and delay-time columns are saved. Other columns are saved only when their write
     * flag is set and forProcessing is off.
     */
    public void saveToTable(final boolean alsoZ, final boolean forProcessing) throws Exception {
        try {
        	final Database db = RefractionProject.getInstance().getGeometryDatabase();
        	// alsoZ saves the layer-0 velocity column; this class never adds that column to the
        	// data table, it only reads it when it exists.
        	if(alsoZ) {
        		final String velocityCol = ColumnNames.velocityColumn(0);
        		db.addColumn(dataTable.getName(), velocityCol, DataType.Double);
        		db.saveColumn(dataTable, velocityCol);
        	}
            for (int layer = 1; layer <= this.layerCount; ++layer) {
                final String delayTimeCol = ColumnNames.delayTimeColumn(layer);
                final String modelCol = ColumnNames.modelName(layer);
                final String angleCol = ColumnNames.anisotropyAngleColumn(layer);
                final String modCol = ColumnNames.anisotropyAmplitudeColumn(layer);
                final String velocityCol = ColumnNames.velocityColumn(layer);
                final String extraCol = ColumnNames.getName(layer);
                final String flagCol = ColumnNames.flagName(layer);

                db.addColumn(dataTable.getName(), delayTimeCol, DataType.Double);
                db.addColumn(dataTable.getName(), angleCol, DataType.Double);
                db.addColumn(dataTable.getName(), modCol, DataType.Double);
                db.addColumn(dataTable.getName(), velocityCol, DataType.Double);
                db.addColumn(dataTable.getName(), extraCol, DataType.Double);
                db.addColumn(dataTable.getName(), flagCol, DataType.Int);
                // The model columns exist in the data table only after writeResults(true) has
                // added them.
                if(forProcessing) db.addColumn(dataTable.getName(), modelCol, DataType.Double);
                if (writeAngles && !forProcessing) {
                	db.saveColumn(dataTable, angleCol);
                	db.saveColumn(dataTable, modCol);
                }
                if(forProcessing) db.saveColumn(dataTable, modelCol);
                // Delay times are saved whenever writeDelayTimes is set, with or without
                // forProcessing.
                if (writeDelayTimes) db.saveColumn(dataTable, delayTimeCol);
                if (writeVelocities && !forProcessing) db.saveColumn(dataTable, velocityCol);
                if (writeFlags && !forProcessing) db.saveColumn(dataTable, flagCol);
                if (writeExtras && !forProcessing) db.saveColumn(dataTable, extraCol);
            } /* layer */
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            throw ex;
        }
    }
    
    /**
     * These getters return the internal arrays rather than copies, so writes through them change
     * the grid directly and bypass the setters' clamps.
     */
    public float[][] getVelocities() {
        return this.velocities;
    }
    
    public float[][] getDelayTimes() {
        return this.delayTimes;
    }
    
    public float[][] getAngles() {
        return this.angles;
    }
    
    public float[][] getAmplitudes() {
        return this.amplitudes;
    }

}
