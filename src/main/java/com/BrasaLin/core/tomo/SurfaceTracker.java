/*
 * Rebuilds the model values inside a polygon from the columns around it. setup copies the model
 * arrays and marks each column inside the polygon as tracked, clearing its confidence to 0, while
 * columns outside get confidence 20. track then calls updateSurface until a pass leaves nothing
 * unset, spreading values inward from voxels with confidence 5 or more, smooths twice and copies
 * the tracked columns back. Neighbour depths are first matched at the same distance below each
 * column's limit; once filling stalls, the windows stay level and thicken by one sample per pass.
 */
package com.BrasaLin.core.tomo;

import com.BrasaLin.survey.tomo.TomoModel;

import com.BrasaLin.Windows.Java2D.Geometry.ExclusionPolygon;

public class SurfaceTracker {
   protected int sizeX = 0;
   protected int sizeY = 0;
   protected int sizeZ = 0;
   /**
    * Working copy of the model values; tracked columns are filled and smoothed here and copied
    * back by writeBack.
    */
   protected float[][][] m_fFiltered;
   /**
    * Snapshot of m_fVarianceGrid made at the start of each updateSurface pass and read as the
    * neighbour weight.
    */
   protected float[][][] m_fWeight;
   /**
    * Snapshot of m_fFiltered taken together with m_fWeight, so a pass reads only values from
    * before it.
    */
   protected float[][][] m_fPriorGrid;
   /**
    * Despite its name, the confidence of each voxel: 0 for tracked voxels still to fill, 10 once
    * filled or smoothed, and 20 outside the polygon.
    */
   protected float[][][] m_fVarianceGrid;
   protected float[][] m_fGridValues;
   protected float[][] m_fDepthLimits;
   protected int m_nCellSize;
   protected int cellsX;
   protected int cellsY;
   protected float m_fCondition = 10.0F;
   protected float m_fMaxWeight = 1.0F;
   protected float m_fMaxInput = 9.0F;
   protected int m_nWindow = 1;
   protected int m_nRadius = 1;
   /**
    * True for columns whose position lies inside the polygon; only these are filled, smoothed and
    * written back.
    */
   protected boolean[][] m_bTracked;
   /**
    * Unset count of the previous pass; the start value cannot equal a real count, so the first
    * pass always keeps surface tracking on.
    */
   protected int m_nLastTrackedNotSet = -9999;
   /**
    * While true, neighbour depths are shifted by the difference in depth limits; it turns off for
    * good once a pass leaves as many voxels unset as the pass before.
    */
   protected boolean m_bTrackSurface = true;
   /**
    * Half-height of the depth window; it grows by one each pass after surface tracking ends.
    */
   protected int m_nSurfaceThickness = 0;

   public void track(ExclusionPolygon boundsPoly, TomoModel model) {
      try {
         // Cell size 2 is raised to 3 in setup.
         this.setup(boundsPoly, model, 2, 2);
         this.m_bTrackSurface = true;
         this.m_nSurfaceThickness = 0;
         // With every column inside the polygon there are no confident sources, so nothing is
         // done.
         if (!this.hasUntrackedColumn()) {
            return;
         }

         boolean bChanging = true;

         while(bChanging) {
            // Repeats until a pass leaves no tracked voxel unset.
            bChanging = this.updateSurface(7);
         }

         this.smoothSurface(4);
         this.smoothSurface(4);
         this.writeBack(model);
         model.refresh();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   private boolean hasUntrackedColumn() {
      for(int ix = 0; ix < this.sizeX; ++ix) {
         for(int iy = 0; iy < this.sizeY; ++iy) {
            if (!this.m_bTracked[ix][iy]) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Replaces each voxel within the depth limit in tracked columns by the confidence-weighted mean
    * of neighbours within nRadius columns, using a distance weight of 1/(1+d) per axis. It reads
    * and writes m_fFiltered and m_fVarianceGrid in place, so voxels updated earlier in the scan
    * feed later ones.
    */
   public void smoothSurface(int nRadius) {
      try {
         int nMaxNotSet = 0;

         for(int ix = 0; ix < this.sizeX; ++ix) {
            for(int iy = 0; iy < this.sizeY; ++iy) {
               if (this.m_bTracked[ix][iy]) {
                  int nXX0 = Math.max(ix - nRadius, 0);
                  int nXX = Math.min(ix + nRadius, this.sizeX - 1);
                  int nYY0 = Math.max(iy - nRadius, 0);
                  int nYY = Math.min(iy + nRadius, this.sizeY - 1);

                  for(int iz = 0; iz < this.m_fDepthLimits[ix][iy]; ++iz) {
                     double fValue = 0.0;
                     double fNorm = 1.0E-5;

                     for(int ixx = nXX0; ixx <= nXX; ++ixx) {
                        double fWeightIX = 1.0F / (1.0F + Math.abs(ix - ixx));

                        for(int iyy = nYY0; iyy <= nYY; ++iyy) {
                           double fWeightIY = 1.0F / (1.0F + Math.abs(iy - iyy));
                           // follow the surface: same depth below the local surface
                           int nZZ = iz + (int)(this.m_fDepthLimits[ixx][iyy] - this.m_fDepthLimits[ix][iy]);
                           // Shifted depths below 0 or past the neighbour's limit are left out.
                           // Example: limits of 20 here and 23 there map depth 5 to depth 8.
                           if (nZZ >= 0 && nZZ <= this.m_fDepthLimits[ixx][iyy]) {
                              double fWeight = this.m_fVarianceGrid[ixx][iyy][nZZ] * fWeightIX * fWeightIY;
                              fValue += fWeight * this.m_fFiltered[ixx][iyy][nZZ];
                              fNorm += fWeight;
                           }
                        }
                     }

                     this.m_fFiltered[ix][iy][iz] = (float)(fValue / fNorm);
                     // Smoothed voxels get confidence 10, so the second call weights them like
                     // filled voxels.
                     this.m_fVarianceGrid[ix][iy][iz] = 10.0F;
                  }
               }
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Each tracked voxel within its depth limit with confidence below 5 takes the weighted mean of
    * neighbour voxels within nRadius columns whose snapshot confidence is at least 5. Returns true
    * while any such voxel stays unset, and also after an exception.
    */
   public boolean updateSurface(int nRadius) {
      try {
         boolean bChanged = false;

         for(int ix = 0; ix < this.sizeX; ++ix) {
            for(int iy = 0; iy < this.sizeY; ++iy) {
               for(int iz = 0; iz < this.sizeZ; ++iz) {
                  // Takes a snapshot so the pass reads only values from before it; voxels filled
                  // now become sources in the next pass.
                  this.m_fPriorGrid[ix][iy][iz] = this.m_fFiltered[ix][iy][iz];
                  this.m_fWeight[ix][iy][iz] = this.m_fVarianceGrid[ix][iy][iz];
               }
            }
         }

         int nNumNotSet = 0;
         System.out.println("start update m_bTrackSurface = " + this.m_bTrackSurface);
         if (!this.m_bTrackSurface) {
            ++this.m_nSurfaceThickness;
         }

         for(int ix = 0; ix < this.sizeX; ++ix) {
            for(int iy = 0; iy < this.sizeY; ++iy) {
               if (this.m_bTracked[ix][iy]) {
                  int nXX0 = Math.max(ix - nRadius, 0);
                  int nXX = Math.min(ix + nRadius, this.sizeX - 1);
                  int nYY0 = Math.max(iy - nRadius, 0);
                  int nYY = Math.min(iy + nRadius, this.sizeY - 1);

                  for(int iz = 0; iz < this.m_fDepthLimits[ix][iy]; ++iz) {
                     if (this.m_fVarianceGrid[ix][iy][iz] < 5.0F) {
                        double fValue = 0.0;
                        double fNorm = 1.0E-5;
                        if (!this.m_bTrackSurface) {
                           fValue = 1.0E-10F;
                        }

                        for(int ixx = nXX0; ixx <= nXX; ++ixx) {
                           float fWeightIX = 1.0F / (1.0F + Math.abs(ix - ixx));

                           for(int iyy = nYY0; iyy <= nYY; ++iyy) {
                              float fWeightIY = 1.0F / (1.0F + Math.abs(iy - iyy));
                              // While tracking the surface, neighbours are matched at the same
                              // depth below their own limit; afterwards the window is level and
                              // reaches m_nSurfaceThickness samples to each side.
                              float fZShift = this.m_fDepthLimits[ixx][iyy] - this.m_fDepthLimits[ix][iy];
                              if (!this.m_bTrackSurface) {
                                 fZShift = 0.0F;
                              }

                              int nZZ0 = Math.max(iz + (int)fZShift - this.m_nSurfaceThickness, 0);
                              int nZZ = Math.min(iz + (int)fZShift + this.m_nSurfaceThickness, this.sizeZ - 1);

                              for(int izz = nZZ0; izz <= nZZ; ++izz) {
                                 if (izz >= 0 && izz <= this.m_fDepthLimits[ixx][iyy] && this.m_fWeight[ixx][iyy][izz] >= 5.0F) {
                                    double fWeight = this.m_fWeight[ixx][iyy][izz] * fWeightIX * fWeightIY;
                                    fValue += fWeight * this.m_fPriorGrid[ixx][iyy][izz];
                                    fNorm += fWeight;
                                 }
                              }
                           }
                        }

                        // Needs a weight sum above 20. Example: one outside voxel with confidence
                        // 20 beside this column in x gives 20 * 0.5 = 10 and fails; two such
                        // neighbours give just over 20 and pass.
                        if (fNorm > 20.0) {
                           this.m_fFiltered[ix][iy][iz] = (float)(fValue / fNorm);
                           // Filled voxels get confidence 10, enough to serve as sources in the
                           // next pass.
                           this.m_fVarianceGrid[ix][iy][iz] = 10.0F;
                        } else {
                           ++nNumNotSet;
                           bChanged = true;
                        }
                     }
                  }
               }
            }
         }

         // stop following the surface once a pass leaves the same number of voxels unset
         if (this.m_bTrackSurface) {
            this.m_bTrackSurface = nNumNotSet != this.m_nLastTrackedNotSet;
         }

         System.out.println("end of update, numNotSet = " + nNumNotSet);
         this.m_nLastTrackedNotSet = nNumNotSet;
         return bChanged;
      } catch (Exception e) {
         e.printStackTrace();
         return true;
      }
   }

   /**
    * Must run before updateSurface and smoothSurface; it works on copies of the model arrays, so
    * the model changes only through writeBack.
    */
   public void setup(ExclusionPolygon boundsPoly, TomoModel model, int nCellSize, int nWindow) {
      try {
         this.m_nWindow = nWindow;
         this.m_nCellSize = Math.max(3, nCellSize);
         this.sizeX = model.getInlineCount();
         this.sizeY = model.getCrosslineCount();
         this.sizeZ = model.getDepthCount();
         this.m_bTracked = new boolean[this.sizeX][this.sizeY];

         for(int ix = 0; ix < this.sizeX; ++ix) {
            for(int iy = 0; iy < this.sizeY; ++iy) {
               model.setPosition(ix, iy, 0);
               // A column is tracked when its depth-0 position lies inside the polygon.
               this.m_bTracked[ix][iy] = boundsPoly.contains(model.posX, model.posY);
            }
         }

         this.m_fGridValues = model.getGridValues();
         this.m_fDepthLimits = model.getDepthLimits();
         this.m_fFiltered = this.copy3D(model.getModelData());
         this.m_fWeight = this.copy3D(model.getWeightData());
         this.m_fPriorGrid = this.copy3D(model.getOutputData());
         this.m_fVarianceGrid = this.copy3D(model.getInputData());

         for(int ix = 0; ix < this.sizeX; ++ix) {
            for(int iy = 0; iy < this.sizeY; ++iy) {
               if (this.m_bTracked[ix][iy]) {
                  // Tracked columns start with confidence 0 so they act only as targets; outside
                  // columns get 20 so they act as sources.
                  for(int iz = 0; iz < this.sizeZ; ++iz) {
                     this.m_fPriorGrid[ix][iy][iz] = 0.0F;
                     this.m_fVarianceGrid[ix][iy][iz] = 0.0F;
                     this.m_fWeight[ix][iy][iz] = 0.0F;
                  }
               } else {
                  for(int iz = 0; iz < this.sizeZ; ++iz) {
                     this.m_fPriorGrid[ix][iy][iz] = 20.0F;
                     this.m_fVarianceGrid[ix][iy][iz] = 20.0F;
                     this.m_fWeight[ix][iy][iz] = 20.0F;
                  }
               }
            }
         }

         this.cellsX = 1 + this.sizeX / this.m_nCellSize;
         this.cellsY = 1 + this.sizeY / this.m_nCellSize;
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Copies m_fFiltered into the model's data for tracked columns only, so columns outside the
    * polygon keep their model values. Sizes are read again from the model and must match the
    * arrays built in setup.
    */
   public void writeBack(TomoModel model) {
      try {
         this.sizeX = model.getInlineCount();
         this.sizeY = model.getCrosslineCount();
         this.sizeZ = model.getDepthCount();
         float[][][] rawModel = model.getModelData();

         for(int ix = 0; ix < this.sizeX; ++ix) {
            for(int iy = 0; iy < this.sizeY; ++iy) {
               if (this.m_bTracked[ix][iy]) {
                  for(int iz = 0; iz < this.sizeZ; ++iz) {
                     rawModel[ix][iy][iz] = this.m_fFiltered[ix][iy][iz];
                  }
               }
            }
         }

      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Copies a rectangular array sized by its first row; an empty source, or a later row shorter
    * than the first, makes it print the exception and return null.
    */
   protected float[][] copy2D(float[][] source2D) {
      try {
         int nxSize = source2D.length;
         int nySize = source2D[0].length;
         float[][] copy2D = new float[nxSize][nySize];

         for(int ix = 0; ix < nxSize; ++ix) {
            for(int iy = 0; iy < nySize; ++iy) {
               copy2D[ix][iy] = source2D[ix][iy];
            }
         }

         return copy2D;
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   /**
    * Copies a rectangular array sized by its first row and first column; an empty source, or a
    * later row shorter than the first, makes it print the exception and return null.
    */
   protected float[][][] copy3D(float[][][] source3d) {
      try {
         int nxSize = source3d.length;
         int nySize = source3d[0].length;
         int nzSize = source3d[0][0].length;
         float[][][] copy3D = new float[nxSize][nySize][nzSize];

         for(int ix = 0; ix < nxSize; ++ix) {
            for(int iy = 0; iy < nySize; ++iy) {
               for(int iz = 0; iz < nzSize; ++iz) {
                  copy3D[ix][iy][iz] = source3d[ix][iy][iz];
               }
            }
         }

         return copy3D;
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   /**
    * Works as copy3D does, for double arrays.
    */
   protected double[][][] copyDouble3D(double[][][] source3d) {
      try {
         int nxSize = source3d.length;
         int nySize = source3d[0].length;
         int nzSize = source3d[0][0].length;
         double[][][] copy3D = new double[nxSize][nySize][nzSize];

         for(int ix = 0; ix < nxSize; ++ix) {
            for(int iy = 0; iy < nySize; ++iy) {
               for(int iz = 0; iz < nzSize; ++iz) {
                  copy3D[ix][iy][iz] = source3d[ix][iy][iz];
               }
            }
         }

         return copy3D;
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }
}
