/*
 * Extends the section grid with a ground profile, a water slowness and the node path of the last
 * traced ray. setSourceElevation must run first to solve times from column 0. solveReceiver then
 * walks back from the receiver node through the previous links, recording each node, the deepest
 * point below ground and the time spent in water nodes.
 */
package com.BrasaLin.survey.tomo.fill;

/**
 * The vertical section of a 3-D tomography model between one source and one receiver, source in
 * column 0. The model fills it (ModelGrid.setupGrid); first-arrival times are then solved on it.
 */
public class ModelColumn extends FillModel {

   /** Ground elevation over each column. */
   public float[] ground;
   /** Slowness of water; nodes of this slowness count as water. */
   public float waterSlowness = -1;
   /** Deepest point of the last ray below the ground, and its time in water. */
   public double maxDepth, waterTime;
   /** The line the section follows: its start and unit direction on the map. */
   public double startX, startY, directionX = 1, directionY;
   /** Nodes of the last ray, receiver end first. */
   public int[] rayColumns = new int[0], rayLevels = new int[0];
   public int rayCount;

   public ModelColumn(double spacing, double origin, int levels, int columns) {
      super(spacing, origin, levels, columns);
      ground = new float[columns];
   }

   /** Solves the times from a source at elevation z in column 0. */
   public void setSourceElevation(float z) {
      initialize(z);
   }

   /**
    * Sets travelTime to the time at the receiver at elevation z, and maxDepth and waterTime from
    * the ray that reaches it.
    */
   public void solveReceiver(double z, float pick) {
      traceRay((float)z, pick);
      int level = levelOf((float)z);
      // The target column is rounded and clamped to the grid; nodes are numbered column * levels +
      // level, so node / levels and node % levels recover them.
      int node = (int)Math.round(Math.max(0, Math.min(columns - 1, targetColumn))) * levels + level;
      maxDepth = 0;
      waterTime = 0;
      rayCount = 0;
      rayColumns = new int[columns * levels];
      rayLevels = new int[columns * levels];
      // The walk ends at the first negative previous entry.
      while (node >= 0) {
         int c = node / levels, l = node % levels;
         rayColumns[rayCount] = c;
         rayLevels[rayCount++] = l;
         maxDepth = Math.max(maxDepth, ground[c] - (origin + l * spacing));
         int next = previous[node];
         // Water time is counted only on steps whose receiver-side node has exactly the water
         // slowness; while waterSlowness is -1, no positive slowness matches.
         if (next >= 0 && slowness[c][l] == waterSlowness)
            waterTime += times[node] - times[next];
         node = next;
      }
   }
}
