/*
 * Reads a velocity section from text into the parent grid's fields and answers travel-time queries
 * along it. Positions are projected onto the profile line to a column and clamped to the grid.
 * computeTravelTimes must run before getTravelTime: it sets the source and stores datumTime, which
 * every later reading subtracts. Any failure while reading is logged and leaves valid false.
 */
package com.BrasaLin.survey.eikonal;

import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.core.tomo.TomoGrid;
import com.BrasaLin.survey.RefractionProject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/**
 * A 2-D eikonal velocity section stored under the project's Eikonal2D model folder. The file is
 * text: the first line holds the profile start easting and northing, its azimuth in degrees
 * (clockwise from north), the node spacing, the elevation of the lowest level, the column count
 * and the level count; then one line per column with the velocities of its levels, lowest first.
 * Travel times are first-arrival shortest paths through the section.
 */
public class EikonalModel extends TomoGrid {

   protected double startX, startY, azimuth;
   protected boolean valid = false;

   public EikonalModel(String name) {
      super(1, 0, 1, 1);
      try {
         File file = new File(RefractionProject.getInstance().getModelFolder("Eikonal2D"), name);
         try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            // The header needs at least seven fields; a missing or short line throws, is caught
            // below, and the model stays invalid.
            String[] head = reader.readLine().trim().split("\\s+");
            startX = Double.parseDouble(head[0]);
            startY = Double.parseDouble(head[1]);
            // Kept in radians for the sin and cos in columnOf.
            azimuth = Math.toRadians(Double.parseDouble(head[2]));
            spacing = Double.parseDouble(head[3]);
            origin = Double.parseDouble(head[4]);
            columns = Integer.parseInt(head[5]);
            levels = Integer.parseInt(head[6]);
            slowness = new float[columns][levels];
            for (int c = 0; c < columns; c++) {
               String[] values = reader.readLine().trim().split("\\s+");
               // Velocities are stored as slowness 1000 / v, so e.g. 2000 becomes 0.5.
               for (int l = 0; l < levels; l++)
                  slowness[c][l] = (float)(1000.0 / Double.parseDouble(values[l]));
            }
         }
         lastColumn = columns - 1;
         // Set only after every line has parsed; a header with zero columns or zero levels reads
         // but stays invalid.
         valid = columns > 0 && levels > 0;
      } catch (Exception e) { ErrorLogger.log(e); }
   }

   public boolean isValid() {
      return valid;
   }

   /** Distance of (x, y) along the profile, in columns. */
   protected double columnOf(double x, double y) {
      // Projects onto the azimuth direction: sin weights the east offset and cos the north; e.g.
      // azimuth 90 degrees, 100 east of the start and spacing 25 give 4 columns.
      return ((x - startX) * Math.sin(azimuth) + (y - startY) * Math.cos(azimuth)) / spacing;
   }

   /**
    * Computes the travel times (ms) from a source at (x, y) buried pointDepth below the surface
    * elevation z. Times are counted from the datum: the vertical time from the source level to
    * datumElevation is taken off, so a receiver on the datum above the source reads zero.
    */
   public void computeTravelTimes(int line, double x, double y, double z, double pointDepth, double datumElevation) {
      // Rounded to the nearest column and clamped to 0..columns-1.
      sourceRow = (int)Math.max(0, Math.min(columns - 1, Math.round(columnOf(x, y))));
      initialize((float)(z - pointDepth));
      targetColumn = sourceRow;
      // A trace to the datum elevation in the source's own column gives the vertical time that is
      // taken off every later reading.
      traceRay((float)datumElevation, 0);
      datumTime = travelTime;
   }

   protected double datumTime;

   /** The travel time (ms) from the last source to (x, y, z). */
   public float getTravelTime(int line, double x, double y, double z) {
      // Left fractional here, unlike the source column, and clamped to the ends of the section.
      targetColumn = Math.max(0, Math.min(columns - 1, columnOf(x, y)));
      traceRay((float)z, 0);
      return (float)(travelTime - datumTime);
   }
}
