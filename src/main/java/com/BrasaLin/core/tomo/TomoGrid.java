/*
 * Computes first-arrival times on a vertical grid of slowness nodes and traces rays back through
 * it. initialize must run first: a Dijkstra search from the source node fills times and previous.
 * setOffset then picks a target column, and traceRay interpolates the time there and walks
 * previous back to the source, recording the levels in nodeZ and counting every node passed in
 * hits. velocityAt and countAt map a position to its nearest node for display.
 */
package com.BrasaLin.core.tomo;

import java.util.PriorityQueue;

/**
 * A vertical 2-D slowness grid (ms per metre) for first-arrival ray tracing. slowness[column][level]:
 * columns are spaced horizontally from the source column, levels sit at origin + level*spacing.
 * Travel times from the source are found as shortest paths between grid nodes, and a ray is the
 * chain of nodes that the fastest path to a target passes through.
 */
public class TomoGrid {
   public double spacing;
   public double origin;
   /**
    * Units are ms per metre, so velocityAt turns a slowness of 0.5 into 1000/0.5 = 2000 m/s.
    */
   public float[][] slowness;
   /** Column of the source. */
   public int sourceRow = 0;
   /** Last column that travel times are computed for. */
   public int lastColumn;
   public double travelTime;
   /** Levels of the nodes along the last traced ray, receiver end first. */
   public int[] nodeZ;
   public int nodeCount;

   /**
    * Node n of times and previous is column n / levels and level n % levels.
    */
   protected int columns, levels;
   protected double targetColumn = 0;
   protected double[] times;
   /**
    * The node each node was last reached from on its fastest path; -1 for the source and for nodes
    * never reached.
    */
   protected int[] previous;
   /** How many traced rays passed through each node. */
   protected int[][] hits;

   /** Neighbour steps: all moves within two nodes whose column and level steps share no factor. */
   protected static final int[][] STEPS = {{1,0},{-1,0},{0,1},{0,-1},{1,1},{1,-1},{-1,1},{-1,-1},
      {1,2},{1,-2},{-1,2},{-1,-2},{2,1},{2,-1},{-2,1},{-2,-1}};
   /** The steps in use; setAccuracy widens them. */
   protected int[][] steps = STEPS;

   public TomoGrid(double spacing, double origin, int levels, int columns) {
      this.spacing = spacing;
      this.origin = origin;
      this.levels = levels;
      this.columns = columns;
      // Every slowness starts at 0 until the caller fills it.
      this.slowness = new float[columns][levels];
      this.lastColumn = columns - 1;
   }

   protected int levelOf(float z) {
      // The nearest level, clamped so elevations above or below the grid use the top or bottom
      // level.
      int level = (int)Math.round((z - origin) / spacing);
      return Math.max(0, Math.min(levels - 1, level));
   }

   /**
    * Computes travel times from the source at elevation sourceZ in column sourceRow to every node
    * of columns 0..lastColumn.
    */
   public void initialize(float sourceZ) {
      int n = columns * levels;
      times = new double[n];
      previous = new int[n];
      java.util.Arrays.fill(times, Double.MAX_VALUE);
      java.util.Arrays.fill(previous, -1);
      // Start node index: with 50 levels, sourceRow 3 and level 10 it is 3*50 + 10 = 160.
      int start = sourceRow * levels + levelOf(sourceZ);
      times[start] = 0;
      PriorityQueue<double[]> queue = new PriorityQueue<>((a, b) -> Double.compare(a[0], b[0]));
      queue.add(new double[] {0, start});
      while (!queue.isEmpty()) {
         double[] head = queue.poll();
         int node = (int)head[1];
         // A node may sit in the queue more than once; only the entry matching its current time is
         // expanded.
         if (head[0] > times[node]) continue;
         int c = node / levels, l = node % levels;
         for (int[] step : steps) {
            int c2 = c + step[0], l2 = l + step[1];
            // Columns past lastColumn are never entered, so lowering it limits the search and
            // leaves later columns at MAX_VALUE.
            if (c2 < 0 || c2 > lastColumn || c2 >= columns || l2 < 0 || l2 >= levels) continue;
            double length = spacing * Math.sqrt(step[0] * step[0] + step[1] * step[1]);
            // Step time is its length times the mean slowness of its two ends: a (1,2) step at 10
            // m spacing is 22.36 m, and with 0.5 and 0.4 ms/m it costs 22.36*0.45 = 10.06 ms.
            double t = times[node] + length * 0.5 * (slowness[c][l] + slowness[c2][l2]);
            int next = c2 * levels + l2;
            if (t < times[next]) {
               times[next] = t;
               previous[next] = node;
               queue.add(new double[] {t, next});
            }
         }
      }
   }

   /**
    * Uses the moves within accuracy nodes whose column and level steps share no factor; 2 gives
    * STEPS. Wider moves follow slanted rays more closely.
    */
   public void setAccuracy(int accuracy) {
      java.util.ArrayList<int[]> list = new java.util.ArrayList<>();
      // Only steps whose gcd is 1 are kept: gcd(0,0) is 0, so the null move drops out, gcd(0,1) is
      // 1, so straight moves stay, and (2,2) drops because it repeats (1,1); accuracy 2 gives the
      // 16 moves of STEPS.
      for (int c = -accuracy; c <= accuracy; c++)
         for (int l = -accuracy; l <= accuracy; l++)
            if (java.math.BigInteger.valueOf(Math.abs(c)).gcd(java.math.BigInteger.valueOf(Math.abs(l))).intValue() == 1)
               list.add(new int[] {c, l});
      steps = list.toArray(new int[0][]);
   }

   /** Places the target at the given horizontal distance from the source column. */
   public void setOffset(float offset) {
      // Target column: with sourceRow 40, 10 m spacing and offset 250 it is 40 + 25 = 65; past the
      // last usable column of a 50-column grid, the target is taken on the other side at 40 - 25 =
      // 15.
      double c = sourceRow + offset / spacing;
      if (c > Math.min(lastColumn, columns - 1)) c = sourceRow - offset / spacing;
      targetColumn = c;
   }

   /**
    * Sets travelTime to the time at the target at elevation z, interpolated between the two
    * nearest columns, and records the ray from the nearer column back to the source.
    */
   public void traceRay(float z, float pickTime) {
      int level = levelOf(z);
      // c0 and c1 bracket the target and are clamped into the grid; f is the fraction towards c1,
      // so a target of 12.3 gives c0 12, c1 13 and f 0.3.
      int c0 = Math.max(0, Math.min(columns - 1, (int)Math.floor(targetColumn)));
      int c1 = Math.min(columns - 1, c0 + 1);
      double f = Math.max(0, Math.min(1, targetColumn - c0));
      // Linear interpolation at one level: with f 0.3 it is 0.7 of column 12's time plus 0.3 of
      // column 13's.
      travelTime = (1 - f) * times[c0 * levels + level] + f * times[c1 * levels + level];
      // The ray starts from whichever column is nearer: f below 0.5 picks c0.
      int node = (f < 0.5 ? c0 : c1) * levels + level;
      nodeCount = 0;
      // Sized for every node, the longest chain previous can hold; nodeCount says how much is
      // filled.
      nodeZ = new int[columns * levels];
      // Made on the first trace and kept after that, so counts add up over all traced rays, also
      // across new initialize calls.
      if (hits == null) hits = new int[columns][levels];
      // Walks previous until it reaches -1, which only the source and unreached nodes hold, so the
      // source's level is stored last.
      while (node >= 0) {
         nodeZ[nodeCount++] = node % levels;
         hits[node / levels][node % levels]++;
         node = previous[node];
      }
   }

   /** Velocity of the node nearest (x, z), x measured from column 0; -1 off the grid. */
   public double velocityAt(double x, double z) {
      // x is in metres from column 0 and z is an elevation measured from origin; a node whose
      // slowness isn't positive counts as off the grid.
      int c = (int)Math.round(x / spacing), l = (int)Math.round((z - origin) / spacing);
      if (c < 0 || c >= columns || l < 0 || l >= levels || slowness[c][l] <= 0) return -1;
      return 1000.0 / slowness[c][l];
   }

   /** Number of traced rays through the node nearest (x, z); -1 off the grid. */
   public int countAt(double x, double z) {
      int c = (int)Math.round(x / spacing), l = (int)Math.round((z - origin) / spacing);
      if (c < 0 || c >= columns || l < 0 || l >= levels) return -1;
      // Before the first traceRay no counts exist, so every node inside the grid gives 0.
      return hits == null ? 0 : hits[c][l];
   }
}
