/*
 * Fills every voxel of the model with 1000 divided by a layer speed, choosing the layer by
 * comparing the voxel's posZ with per-channel time values. Time and velocity grids are
 * interpolated for each branch of the project's delay-time model at the model's cell size, then
 * sampled once per column at depth 0.
 */
package com.BrasaLin.core.tomo;

import com.BrasaLin.survey.tomo.TomoModel;

import com.PecosCore.util.ColumnNames;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.SurveyTools;
import com.BrasaLin.grid2.Grid3D;

public class LookupMapper {
   public static void applyLookup(TomoModel model) {
      try {
         double modelPixel = model.getCellSize();
         int lastChannel = RefractionProject.getInstance().getDelayTimeModel().getBranches().getBranchCount() - 1;
         int numLookups = lastChannel + 1;
         Grid3D[] timeGrids = new Grid3D[numLookups];
         Grid3D[] speedGrids = new Grid3D[numLookups];
         // Holds up to 20 channels; a larger branch count throws at the first column before any
         // voxel is written, and the exception is only printed.
         double[] timeValues = new double[20];
         double[] speedValues = new double[20];

         for(int channel = 0; channel <= lastChannel; ++channel) {
            timeGrids[channel] = SurveyTools.createInterpolatedGrid(modelPixel, modelPixel, ColumnNames.timeColumn(channel), false);
            speedGrids[channel] = SurveyTools.createInterpolatedGrid(modelPixel, modelPixel, ColumnNames.velocityColumn(channel), false);
         }

         int columnsX = model.getInlineCount();
         int columnsY = model.getCrosslineCount();
         int zPlanes = model.getDepthCount();
         float[][][] destinationModel = model.getModelData();

         for(int col = 0; col < columnsX; ++col) {
            for(int currentRow = 0; currentRow < columnsY; ++currentRow) {
               model.setPosition(col, currentRow, 0);

               int channelIndex;
               for(channelIndex = 0; channelIndex < numLookups; ++channelIndex) {
                  speedValues[channelIndex] = speedGrids[channelIndex].valueAt(model.posX, model.posY);
               }

               for(channelIndex = 0; channelIndex < numLookups; ++channelIndex) {
                  timeValues[channelIndex] = timeGrids[channelIndex].valueAt(model.posX, model.posY);
               }

               // store 1000 / speed of the layer the voxel falls into
               for(int iz = 0; iz < zPlanes; ++iz) {
                  model.setPosition(col, currentRow, iz);
                  boolean bFilled = false;
                  // At or below the last channel's time the last speed is used; at or above the
                  // first channel's time the first speed, scaled by 0.9, is used, and it wins if
                  // both hold. Example: speed 2500 gives 0.4, which is stored as 0.36.
                  if (model.posZ <= timeValues[numLookups - 1]) {
                     destinationModel[col][currentRow][iz] = (float)(1000.0 / speedValues[numLookups - 1]);
                     bFilled = true;
                  }

                  if (model.posZ >= timeValues[0]) {
                     destinationModel[col][currentRow][iz] = 0.9F * (float)(1000.0 / speedValues[0]);
                     bFilled = true;
                  }

                  if (!bFilled) {
                     // Otherwise the channel ix whose range from time[ix+1] to time[ix] holds posZ
                     // is used, which assumes times fall with channel index. If several ranges
                     // match, the highest ix wins; if none does, for example with NaN times, the
                     // last channel is used.
                     for(int ix = 0; ix < numLookups - 1; ++ix) {
                        if (model.posZ >= timeValues[ix + 1] && model.posZ <= timeValues[ix]) {
                           destinationModel[col][currentRow][iz] = (float)(1000.0 / speedValues[ix]);
                           bFilled = true;
                        }
                     }
                  }

                  if (!bFilled) {
                     destinationModel[col][currentRow][iz] = (float)(1000.0 / speedValues[numLookups - 1]);
                  }
               }
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }
}
