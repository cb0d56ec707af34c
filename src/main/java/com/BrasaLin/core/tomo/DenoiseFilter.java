/*
 * Smooths a 3D voxel model at two scales: voxels are grouped into square lateral cells at each
 * depth sample, and the per-cell averages are weighted by the input volume. Low-confidence cells
 * are filled from trusted ones, the cell estimates are smoothed, and the result is blended back
 * into each voxel and smoothed laterally. initialize must run first, because it holds the model's
 * arrays and allocates the cell grids. Each call of iterate then runs computeWeights, refine and
 * filterEstimate in that order before the voxel blend. The cell grids work in pairs: post and
 * confidence hold the current estimates, while prior and variance hold snapshots or new estimates,
 * so a sweep never reads what it writes.
 */
package com.BrasaLin.core.tomo;

import com.BrasaLin.survey.tomo.TomoModel;

public class DenoiseFilter {
   /**
    * Voxel counts along inline, crossline and depth, taken from the model in initialize; every
    * voxel loop below is bounded by them.
    */
   protected int sizeX = 0;
   protected int sizeY = 0;
   protected int sizeZ = 0;
   /**
    * Voxel values being smoothed: computeWeights averages them into cells and the lateral pass of
    * iterate overwrites them, so they carry over from one iteration to the next.
    */
   protected float[][][] m_fFiltered;
   /**
    * Per-voxel blend weight written by iterate, then used as the weight of each neighbour in the
    * lateral smoothing.
    */
   protected float[][][] m_fWeight;
   /**
    * Per-voxel blended value written by iterate; the lateral pass reads it rather than
    * m_fFiltered, so its result does not depend on scan order.
    */
   protected float[][][] m_fOutput;
   /**
    * Per-voxel weight volume: it weights each voxel in the cell averages of computeWeights and the
    * current value in the blend, and its mean sets m_fMaxInput.
    */
   protected float[][][] m_fInput;
   protected float[][] m_fGridValues;
   /**
    * Depth limit per column, compared as a float with the integer depth index; only depth indices
    * not greater than the limit are read or written.
    */
   protected float[][] m_fDepthLimits;
   /**
    * Despite its name, a snapshot of m_fConfidenceGrid made by copyEstimates; refine and
    * updateVoxel test and weight by it, so cells filled in a round act as sources only from the
    * next round.
    */
   protected float[][][] m_fVarianceGrid;
   /**
    * Weight of each cell estimate: the sum of input weights from computeWeights, or 1.01 *
    * m_fCondition for a cell filled by refine; values above m_fCondition mark a trusted cell.
    */
   protected float[][][] m_fConfidenceGrid;
   /**
    * Working grid: a snapshot of m_fPostGrid from copyEstimates, or the smoothed estimates of
    * filterEstimate before they are copied back.
    */
   protected float[][][] m_fPriorGrid;
   /**
    * Current estimate per cell column and depth sample; iterate blends it into each voxel of the
    * cell.
    */
   protected float[][][] m_fPostGrid;
   /**
    * True for a cell with no voxel within its depth limit at that depth; the cell smoothing and
    * fill skip fixed cells as targets and as sources.
    */
   protected boolean[][][] m_bFixed;
   /**
    * Lateral cell edge in voxels, at least 3; cell cx covers voxels cx*m_nCellSize to
    * cx*m_nCellSize + m_nCellSize - 1.
    */
   protected int m_nCellSize;
   /**
    * Computed as 1 + size / cellSize, so a trailing partial cell always exists; when the size
    * divides exactly, that last cell holds no voxels and becomes fixed.
    */
   protected int m_nCellsX;
   protected int m_nCellsY;
   /**
    * Confidence threshold: cells above it are trusted sources, and updateVoxel needs a weight sum
    * above it to fill a cell.
    */
   protected float m_fCondition = 10.0F;
   /**
    * Mean open-cell confidence from the last filterEstimate; together with m_fMaxInput it rescales
    * cell confidence to the scale of the input weights.
    */
   protected float m_fMaxWeight = 1.0F;
   protected float m_fMaxInput = 9.0F;
   /**
    * m_nPasses is only printed; m_nCurrentPass picks the decay of the upward extension in refine.
    */
   protected int m_nPasses = 1;
   protected int m_nCurrentPass = 1;
   /**
    * Distance weight tables indexed by distance: 0.5/(0.5+d) laterally in cells and 0.1/(0.1+d) in
    * depth samples.
    */
   protected float[] m_fWeightXY;
   protected float[] m_fWeightZ;

   /**
    * Must run before iterate: stores the model's sizes and arrays and allocates the cell grids; an
    * exception is only printed and leaves the filter partly set up.
    */
   public void initialize(TomoModel model, int minCellSize, int passes) {
      try {
         this.m_nPasses = passes;
         // Cells smaller than 3 voxels are raised to 3. Example: sizeX 10 with cell size 3 gives 1
         // + 10/3 = 4 cells, the last covering only voxel 9.
         this.m_nCellSize = Math.max(3, minCellSize);
         this.sizeX = model.getInlineCount();
         this.sizeY = model.getCrosslineCount();
         this.sizeZ = model.getDepthCount();
         this.m_fGridValues = model.getGridValues();
         this.m_fDepthLimits = model.getDepthLimits();
         this.m_fFiltered = model.getModelData();
         this.m_fWeight = model.getWeightData();
         this.m_fOutput = model.getOutputData();
         this.m_fInput = model.getInputData();
         this.m_nCellsX = 1 + this.sizeX / this.m_nCellSize;
         this.m_nCellsY = 1 + this.sizeY / this.m_nCellSize;
         this.m_fPostGrid = new float[this.m_nCellsX][this.m_nCellsY][this.sizeZ];
         this.m_fConfidenceGrid = new float[this.m_nCellsX][this.m_nCellsY][this.sizeZ];
         this.m_fPriorGrid = new float[this.m_nCellsX][this.m_nCellsY][this.sizeZ];
         this.m_fVarianceGrid = new float[this.m_nCellsX][this.m_nCellsY][this.sizeZ];
         this.m_bFixed = new boolean[this.m_nCellsX][this.m_nCellsY][this.sizeZ];
         // One entry longer than the larger cell count, so any lateral cell distance, which is at
         // most the cell count minus 1, indexes inside the table.
         int nSize = Math.max(1 + this.m_nCellsX, 1 + this.m_nCellsY);
         this.m_fWeightXY = new float[nSize];
         this.m_fWeightZ = new float[this.sizeZ];
         float k = 0.1F;

         // Depth weights fall fast: 1 at distance 0, 0.1/1.1 ≈ 0.091 at distance 1 and ≈ 0.048 at
         // distance 2.
         for(int i = 0; i < this.sizeZ; ++i) {
            this.m_fWeightZ[i] = k / (k + (float)i);
         }

         k = 0.5F;

         // Lateral weights fall more slowly: 1, 0.5/1.5 ≈ 0.333, 0.2 and ≈ 0.143 for distances 0
         // to 3.
         for(int i = 0; i < nSize; ++i) {
            this.m_fWeightXY[i] = k / (k + (float)i);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Runs one pass and leaves the result in m_fFiltered for the next pass. nDepthRadius only
    * reaches filterEstimate; the voxel smoothing below stays at one depth sample.
    */
   public void iterate(int nSpatialRadius, int nDepthRadius, float fPostPositionFilterWeight, int iter) {
      try {
         System.out.println("iter " + iter + " of " + this.m_nPasses);
         this.m_nCurrentPass = iter;
         // This order is required: refine reads the confidences computeWeights just made, and
         // filterEstimate sets m_fMaxWeight, which is used below.
         this.computeWeights();
         this.refine();
         this.filterEstimate(nSpatialRadius, nDepthRadius);
         double fInputTotal = 0.0;

         for(int ix = 0; ix < this.sizeX; ++ix) {
            for(int iy = 0; iy < this.sizeY; ++iy) {
               for(int iz = 0; iz < this.sizeZ; ++iz) {
                  fInputTotal += this.m_fInput[ix][iy][iz];
               }
            }
         }

         // Mean input weight over all voxels, including those past the depth limits.
         this.m_fMaxInput = (float)(fInputTotal / (this.sizeX * this.sizeY * this.sizeZ));
         // Scales cell confidence, whose mean is m_fMaxWeight, to the mean voxel input weight so
         // that the two weights in the blend are comparable.
         float fInputWeightScaler = this.m_fMaxInput / this.m_fMaxWeight;
         // counts vanishing or non-finite values; the count is not used further
         int nBadValues = 0;

         // blend the coarse cell estimate with the current value of each voxel
         for(int ix = 0; ix < this.sizeX; ++ix) {
            for(int iy = 0; iy < this.sizeY; ++iy) {
               for(int iz = 0; iz < this.sizeZ; ++iz) {
                  // Voxels with a depth index past the column's limit keep their earlier output
                  // and weight.
                  if (iz <= this.m_fDepthLimits[ix][iy]) {
                     int ixx = ix / this.m_nCellSize;
                     int iyy = iy / this.m_nCellSize;
                     float fPostPositionWeight = fInputWeightScaler * this.m_fConfidenceGrid[ixx][iyy][iz];
                     float fPostPositionPrior = this.m_fPostGrid[ixx][iyy][iz];
                     float fPostPositionInput = this.m_fInput[ix][iy][iz];
                     float fCurrent = this.m_fFiltered[ix][iy][iz];
                     // fPostPositionFilterWeight is the share given to the cell estimate. Example:
                     // share 0.5, scaled confidence 2, input 2, cell value 3 and current value 1
                     // give both weights 1 and a blend of (3 + 1) / 2 = 2; a zero total weight
                     // gives NaN.
                     float fPriorWeight = fPostPositionFilterWeight * fPostPositionWeight;
                     float fCurrentWeight = (1.0F - fPostPositionFilterWeight) * fPostPositionInput;
                     float fBlended = (fPriorWeight * fPostPositionPrior + fCurrentWeight * fCurrent) / (fPriorWeight + fCurrentWeight);
                     if (Math.abs(fBlended) < 1.0E-5F) {
                        ++nBadValues;
                     }

                     if (Float.isNaN(fBlended) || Float.isInfinite(fBlended)) {
                        ++nBadValues;
                     }

                     this.m_fOutput[ix][iy][iz] = fBlended;
                     // The sum of the two weights becomes this voxel's neighbour weight in the
                     // lateral pass below.
                     this.m_fWeight[ix][iy][iz] = fPriorWeight + fCurrentWeight;
                  }
               }
            }
         }

         // smooth the blended values laterally
         for(int ix = 0; ix < this.sizeX; ++ix) {
            for(int iy = 0; iy < this.sizeY; ++iy) {
               for(int iz = 0; iz < this.sizeZ; ++iz) {
                  if (iz <= this.m_fDepthLimits[ix][iy]) {
                     float fFilterTotal = 0.0F;
                     // Starting just above zero avoids dividing by zero when no neighbour lies
                     // within its depth limit.
                     float fWeightTotal = 1.0E-20F;
                     int nXX0 = Math.max(ix - nSpatialRadius, 0);
                     int nXX = Math.min(ix + nSpatialRadius, this.sizeX - 1);
                     int nYY0 = Math.max(iy - nSpatialRadius, 0);
                     int nYY = Math.min(iy + nSpatialRadius, this.sizeY - 1);
                     // The depth radius is 0 here, so only the same depth sample is averaged, with
                     // depth weight 0.5/0.5 = 1.
                     int nZZ0 = Math.max(iz - 0, 0);
                     int nZZ = Math.min(iz + 0, this.sizeZ - 1);

                     for(int ixx = nXX0; ixx <= nXX; ++ixx) {
                        // Neighbour weight per axis is 0.5/(0.5+d): 1 at the voxel itself and 1/3
                        // one voxel away.
                        float fWeightIX = 0.5F / (0.5F + Math.abs(ixx - ix));

                        for(int iyy = nYY0; iyy <= nYY; ++iyy) {
                           float fWeightIY = 0.5F / (0.5F + Math.abs(iyy - iy));

                           for(int izz = nZZ0; izz <= nZZ; ++izz) {
                              if (izz <= this.m_fDepthLimits[ixx][iyy]) {
                                 float fWeight = fWeightIX * fWeightIY * (0.5F / (0.5F + Math.abs(izz - iz))) * this.m_fWeight[ixx][iyy][izz];
                                 fFilterTotal += this.m_fOutput[ixx][iyy][izz] * fWeight;
                                 fWeightTotal += fWeight;
                              }
                           }
                        }
                     }

                     // The voxel is replaced only when the summed weight exceeds 1; otherwise it
                     // keeps its current value.
                     if (fWeightTotal > 1.0F) {
                        this.m_fFiltered[ix][iy][iz] = fFilterTotal / fWeightTotal;
                     }

                     if (Math.abs(this.m_fFiltered[ix][iy][iz]) < 1.0E-5F) {
                        ++nBadValues;
                     }

                     if (Float.isNaN(this.m_fFiltered[ix][iy][iz]) || Float.isInfinite(this.m_fFiltered[ix][iy][iz])) {
                        ++nBadValues;
                     }
                  }
               }
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Each open cell becomes the confidence- and distance-weighted mean of the open cells within
    * nSpatialRadius cells and nDepthRadius samples, itself included. New values go to m_fPriorGrid
    * first and are copied into m_fPostGrid only after the sweep, so every mean uses unsmoothed
    * neighbours.
    */
   public void filterEstimate(int nSpatialRadius, int nDepthRadius) {
      try {
         for(int iz = 0; iz < this.sizeZ; ++iz) {
            for(int ix = 0; ix < this.m_nCellsX; ++ix) {
               for(int iy = 0; iy < this.m_nCellsY; ++iy) {
                  if (!this.m_bFixed[ix][iy][iz]) {
                     int nXX0 = Math.max(ix - nSpatialRadius, 0);
                     int nXX = Math.min(ix + nSpatialRadius, this.m_nCellsX - 1);
                     int nYY0 = Math.max(iy - nSpatialRadius, 0);
                     int nYY = Math.min(iy + nSpatialRadius, this.m_nCellsY - 1);
                     int nZZ0 = Math.max(iz - nDepthRadius, 0);
                     int nZZ = Math.min(iz + nDepthRadius, this.sizeZ - 1);
                     float fNorm = 1.0E-20F;
                     float fEstimateValue = 0.0F;

                     for(int ixx = nXX0; ixx <= nXX; ++ixx) {
                        // Cell distances never exceed the cell count minus 1, which fits in
                        // m_fWeightXY; depth distances stay below sizeZ.
                        float fWeightIX = this.m_fWeightXY[Math.abs(ixx - ix)];

                        for(int iyy = nYY0; iyy <= nYY; ++iyy) {
                           float fWeightIY = this.m_fWeightXY[Math.abs(iyy - iy)];

                           for(int izz = nZZ0; izz <= nZZ; ++izz) {
                              float fWeightIZ = this.m_fWeightZ[Math.abs(izz - iz)];
                              if (!this.m_bFixed[ixx][iyy][izz]) {
                                 float fWeight = fWeightIX * fWeightIY * fWeightIZ * this.m_fConfidenceGrid[ixx][iyy][izz];
                                 fEstimateValue += fWeight * this.m_fPostGrid[ixx][iyy][izz];
                                 fNorm += fWeight;
                              }
                           }
                        }
                     }

                     // If every neighbour has zero confidence, the sum is 0 and the tiny starting
                     // norm makes the estimate 0.
                     this.m_fPriorGrid[ix][iy][iz] = fEstimateValue / fNorm;
                  }
               }
            }
         }

         double fTotalConfidence = 0.0;

         for(int iz = 0; iz < this.sizeZ; ++iz) {
            for(int ix = 0; ix < this.m_nCellsX; ++ix) {
               for(int iy = 0; iy < this.m_nCellsY; ++iy) {
                  if (!this.m_bFixed[ix][iy][iz]) {
                     this.m_fPostGrid[ix][iy][iz] = this.m_fPriorGrid[ix][iy][iz];
                     fTotalConfidence += this.m_fConfidenceGrid[ix][iy][iz];
                  }
               }
            }
         }

         // The sum over open cells is divided by the count of all cells, fixed ones included.
         // Example: 4 cells, one of them fixed, with open confidences 10, 20 and 30 give 60 / 4 =
         // 15.
         this.m_fMaxWeight = (float)(fTotalConfidence / (this.sizeZ * this.m_nCellsX * this.m_nCellsY));
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * From the closest confident depth downwards, open cells with confidence below m_fCondition are
    * re-estimated from confident neighbours. The window grows until every such cell succeeds, or
    * until a round over the whole grid fills none.
    * Cells above that depth then take the value found at that depth.
    */
   protected void refine() {
      try {
         // The result is sizeZ when no cell exceeds m_fCondition, and then the fill loop below
         // sets no cell.
         int nClosestDepth = this.findMinDepth();
         boolean bRepeat = true;
         // Windows start at 25 cells laterally and 0 depth samples, and grow by 42 cells and 1
         // sample each round.
         int nSpatialRadius = 25;
         int nDepthRadius = 0;
         int nMaxRadius = Math.min(this.m_nCellsX, this.m_nCellsY) / 3;

         // widen the search until every open cell below the closest depth is set, or no more can be
         while(bRepeat) {
            bRepeat = false;
            boolean bFilled = false;
            // Takes a snapshot so this round reads only values from before it; cells filled now
            // become sources in the next round.
            this.copyEstimates();

            for(int iz = nClosestDepth; iz < this.sizeZ; ++iz) {
               for(int ix = 0; ix < this.m_nCellsX; ++ix) {
                  for(int iy = 0; iy < this.m_nCellsY; ++iy) {
                     if (!this.m_bFixed[ix][iy][iz] && this.m_fVarianceGrid[ix][iy][iz] < this.m_fCondition) {
                        // A cell that fails asks for another, wider round; a fill in this round
                        // keeps the loop going even at full window size.
                        if (this.updateVoxel(ix, iy, iz, nSpatialRadius, nDepthRadius)) {
                           bFilled = true;
                        } else {
                           bRepeat = true;
                        }
                     }
                  }
               }
            }

            // Once the window spans the whole grid, a round that fills nothing cannot be followed
            // by one that does.
            if (!bFilled && nSpatialRadius >= Math.max(this.m_nCellsX, this.m_nCellsY) - 1 && nDepthRadius >= this.sizeZ - 1) {
               bRepeat = false;
            }

            nSpatialRadius += 42;
            ++nDepthRadius;
         }

         // Makes m_fPriorGrid equal the final post values read by the extension below.
         this.copyEstimates();

         // extend the value at the closest depth upwards with a decay
         for(int iy = 0; iy < this.m_nCellsY; ++iy) {
            for(int ix = 0; ix < this.m_nCellsX; ++ix) {
               float fValueToExtend = this.m_fPriorGrid[ix][iy][nClosestDepth];
               // Example on the first pass: 100 becomes 98, 96.04, 94.12 and 92.24 over the first
               // four depths above, then stays at 92.24 because the decay drops to 1 after four
               // steps.
               float fDecay = 0.995F;
               if (this.m_nCurrentPass == 1) {
                  fDecay = 0.98F;
               }

               int nZCounter = 0;

               for(int iz = nClosestDepth - 1; iz >= 0; --iz) {
                  if (nZCounter >= 4) {
                     fDecay = 1.0F;
                  }

                  fValueToExtend *= fDecay;
                  this.m_fPostGrid[ix][iy][iz] = fValueToExtend;
                  // Extended cells, fixed ones included, are marked just above the threshold, so
                  // later steps treat them as trusted.
                  this.m_fConfidenceGrid[ix][iy][iz] = 1.01F * this.m_fCondition;
                  ++nZCounter;
               }
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Reads the snapshot grids (m_fPriorGrid, m_fVarianceGrid) and writes m_fPostGrid and
    * m_fConfidenceGrid. Returns true when there is nothing to do or the cell was set, and false
    * when the weight sum is too small or an exception occurs.
    */
   protected boolean updateVoxel(int ix, int iy, int iz, int nSpatialRadius, int nDepthRadius) {
      try {
         if (this.m_bFixed[ix][iy][iz] || this.m_fVarianceGrid[ix][iy][iz] >= this.m_fCondition) {
            return true;
         }

         float fNorm = 1.0E-10F;
         float fEstimateValue = 0.0F;
         int nXX0 = Math.max(ix - nSpatialRadius, 0);
         int nXX = Math.min(ix + nSpatialRadius, this.m_nCellsX - 1);
         int nYY0 = Math.max(iy - nSpatialRadius, 0);
         int nYY = Math.min(iy + nSpatialRadius, this.m_nCellsY - 1);
         int nZZ0 = Math.max(iz - nDepthRadius, 0);
         int nZZ = Math.min(iz + nDepthRadius, this.sizeZ - 1);

         for(int ixx = nXX0; ixx <= nXX; ++ixx) {
            float fWeightIX = this.m_fWeightXY[Math.abs(ixx - ix)];

            for(int iyy = nYY0; iyy <= nYY; ++iyy) {
               float fWeightIY = this.m_fWeightXY[Math.abs(iyy - iy)];

               for(int izz = nZZ0; izz <= nZZ; ++izz) {
                  // Only open cells whose snapshot confidence reaches m_fCondition count; the
                  // target itself never does, since its own confidence is below the threshold.
                  if (!this.m_bFixed[ixx][iyy][izz] && this.m_fVarianceGrid[ixx][iyy][izz] >= this.m_fCondition) {
                     float fWeight = fWeightIX * fWeightIY * this.m_fWeightZ[Math.abs(izz - iz)] * this.m_fVarianceGrid[ixx][iyy][izz];
                     fEstimateValue += fWeight * this.m_fPriorGrid[ixx][iyy][izz];
                     fNorm += fWeight;
                  }
               }
            }
         }

         // Confidence enters each weight, so a fill needs enough confident weight nearby. Example:
         // one neighbour one cell away laterally with confidence 40 gives 40/3 ≈ 13.3 > 10 and
         // fills; with confidence 20 it gives ≈ 6.7 and fails.
         if (fNorm <= this.m_fCondition) {
            return false;
         }

         this.m_fPostGrid[ix][iy][iz] = fEstimateValue / fNorm;
         // Filled cells get a confidence just above m_fCondition, enough to be trusted from the
         // next round on.
         this.m_fConfidenceGrid[ix][iy][iz] = 1.01F * this.m_fCondition;
         return true;
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      }
   }

   protected void computeNeighborhood() {
      try {
         this.copyEstimates();

         for(int ix = 0; ix < this.m_nCellsX; ++ix) {
            for(int iy = 0; iy < this.m_nCellsY; ++iy) {
               for(int iz = 0; iz < this.sizeZ; ++iz) {
                  if (!this.m_bFixed[ix][iy][iz] && this.m_fVarianceGrid[ix][iy][iz] < this.m_fCondition) {
                     float fNorm = 1.0E-10F;
                     float fEstimateValue = 0.0F;
                     int nXX0 = Math.max(ix - 2, 0);
                     int nXX = Math.min(ix + 2, this.m_nCellsX - 1);
                     int nYY0 = Math.max(iy - 2, 0);
                     int nYY = Math.min(iy + 2, this.m_nCellsY - 1);

                     for(int ixx = nXX0; ixx <= nXX; ++ixx) {
                        float fWeightIX = 0.5F / (0.5F + Math.abs(ixx - ix));

                        for(int iyy = nYY0; iyy <= nYY; ++iyy) {
                           float fWeightIY = 0.5F / (0.5F + Math.abs(iyy - iy));

                           for(int izz = 0; izz < this.sizeZ; ++izz) {
                              if (!this.m_bFixed[ixx][iyy][izz] && this.m_fVarianceGrid[ixx][iyy][izz] > this.m_fCondition) {
                                 float fWeightIZ = 0.5F / (0.5F + Math.abs(izz - iz));
                              }
                           }
                        }
                     }
                  }
               }
            }
         }

      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Returns the shallowest depth at which any cell's confidence exceeds m_fCondition, or sizeZ if
    * none does. It returns 0 at once when that depth is 0, and also when an exception occurs.
    */
   protected int findMinDepth() {
      try {
         int nClosestDepth = this.sizeZ;

         for(int ix = 0; ix < this.m_nCellsX; ++ix) {
            for(int iy = 0; iy < this.m_nCellsY; ++iy) {
               for(int iz = 0; iz < this.sizeZ; ++iz) {
                  if (this.m_fConfidenceGrid[ix][iy][iz] > this.m_fCondition) {
                     nClosestDepth = Math.min(nClosestDepth, iz);
                     // leave the depth loop for this column
                     iz = 10000;
                     if (nClosestDepth == 0) {
                        return 0;
                     }
                  }
               }
            }
         }

         return nClosestDepth;
      } catch (Exception e) {
         e.printStackTrace();
         return 0;
      }
   }

   /**
    * Copies m_fPostGrid into m_fPriorGrid and m_fConfidenceGrid into m_fVarianceGrid for every
    * cell, fixed ones included.
    */
   protected void copyEstimates() {
      try {
         for(int ix = 0; ix < this.m_nCellsX; ++ix) {
            for(int iy = 0; iy < this.m_nCellsY; ++iy) {
               for(int iz = 0; iz < this.sizeZ; ++iz) {
                  this.m_fPriorGrid[ix][iy][iz] = this.m_fPostGrid[ix][iy][iz];
                  this.m_fVarianceGrid[ix][iy][iz] = this.m_fConfidenceGrid[ix][iy][iz];
               }
            }
         }

      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Largest cell confidence seen by the last computeWeights run.
    */
   protected double m_dMaxConfidence = 0.0;

   /**
    * For each cell and depth, fEstimatedValue sums input-weighted voxel values and fConfidence
    * sums the input weights. Their ratio is the cell value and the weight sum is its confidence. A
    * cell with no voxel above the depth limit is fixed.
    */
   protected void computeWeights() {
      try {
         this.m_dMaxConfidence = 0.0;

         for(int ix = 0; ix < this.m_nCellsX; ++ix) {
            for(int iy = 0; iy < this.m_nCellsY; ++iy) {
               for(int iz = 0; iz < this.sizeZ; ++iz) {
                  float fConfidence = 1.0E-20F;
                  float fEstimatedValue = 0.0F;
                  int nNumPoints = 0;
                  this.m_fPostGrid[ix][iy][iz] = 0.0F;
                  this.m_fConfidenceGrid[ix][iy][iz] = 1.0E-20F;
                  // Cell (ix, iy) spans voxels from ix*cellSize to the cell's end, clipped to the
                  // volume; the depth window is just iz.
                  int fIX0 = ix * this.m_nCellSize;
                  int nXX = Math.min(fIX0 + this.m_nCellSize - 1, this.sizeX - 1);
                  int fIY0 = iy * this.m_nCellSize;
                  int nYY = Math.min(fIY0 + this.m_nCellSize - 1, this.sizeY - 1);
                  int fIZ0 = Math.max(iz - 0, 0);
                  int nZZ = Math.min(iz + 0, this.sizeZ - 1);

                  for(int ixx = fIX0; ixx <= nXX; ++ixx) {
                     for(int iyy = fIY0; iyy <= nYY; ++iyy) {
                        for(int izz = fIZ0; izz <= nZZ; ++izz) {
                           if (izz <= this.m_fDepthLimits[ixx][iyy]) {
                              ++nNumPoints;
                              // Evaluates as input * 0.5 / 0.5, so at zero depth offset the weight
                              // is the voxel's input value. Example: two voxels with inputs 1 and
                              // 3 and values 10 and 20 give a cell value of (10 + 60) / 4 = 17.5
                              // and a confidence of 4.
                              float fWeight = this.m_fInput[ixx][iyy][izz] * 0.5F / (0.5F + Math.abs(izz - iz));
                              fEstimatedValue += this.m_fFiltered[ixx][iyy][izz] * fWeight;
                              fConfidence += fWeight;
                           }
                        }
                     }
                  }

                  // A cell with voxels but zero input is still open, with value 0 and confidence
                  // 1e-20; an empty cell gets the same values and is fixed.
                  this.m_bFixed[ix][iy][iz] = nNumPoints == 0;
                  this.m_fPostGrid[ix][iy][iz] = fEstimatedValue / fConfidence;
                  this.m_fConfidenceGrid[ix][iy][iz] = fConfidence;
                  this.m_dMaxConfidence = Math.max(this.m_dMaxConfidence, fConfidence);
               }
            }
         }

      } catch (Exception e) {
         e.printStackTrace();
      }
   }
}
