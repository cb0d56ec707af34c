/*
 * Holds a 2D velocity section on a Grid3D whose rows are x nodes and whose columns are depth
 * nodes, SPACING metres apart, so node (row, col) sits at x = row*SPACING, z = col*SPACING.
 * createInitial sizes the grid and fills a linear gradient; setLayer, setVelocityInside and the
 * smoothing methods then edit it, each calling refresh after its change. shoot runs travelTimes, a
 * shortest-path search over the grid from each shot's surface node, puts a Ricker wavelet at every
 * receiver's first arrival and writes the shots to SEG-Y.
 */
package com.BrasaLin.Windows.Synthetic;

import com.PecosCore.Data.DataType;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.io.segy.PreStackDictionary;
import com.PecosCore.io.segy.SegyWriter;
import com.BrasaLin.Windows.Java2D.Geometry.ExclusionPolygon;
import com.BrasaLin.grid2.Grid3D;

import java.util.Arrays;
import java.util.PriorityQueue;

/**
 * A 2D velocity section drawn by Synthetic2DWidget: rows run along x (distance), columns down in
 * depth, one velocity per node SPACING apart. shoot writes synthetic shot records whose first
 * arrivals are the travel times through the section.
 */
public class VelocityModel2D extends Grid3D {

  /**
   * Node spacing in metres along both x and depth; every change between node index and distance
   * multiplies or divides by it.
   */
  public static final double SPACING = 10.0;

  /** Sample interval (ms) of the shot records. */
  public static final float SAMPLE_INTERVAL = 2.0f;

  /** Starts a model of width by height with the velocity going linearly from v0 at the top to v1 at the bottom. */
  public void createInitial(double width, double height, double v0, double v1) throws Exception {
    // An unrotated grid at the origin with square cells; the maxima are node counts from distance,
    // so a width of 1000 gives inlineMax 100 and a height of 255 rounds to crosslineMax 26.
    originX = 0;
    originY = 0;
    angle = 0;
    cellWidth = SPACING;
    cellHeight = SPACING;
    inlineMin = 0;
    crosslineMin = 0;
    inlineMax = (int) Math.round(width / SPACING);
    crosslineMax = (int) Math.round(height / SPACING);
    recompute(false);
    initGrid();
    for (int row = 0; row < inlineCount; ++row) {
      for (int col = 0; col < crosslineCount; ++col) {
        // Column 0 gets v0 and the last column v1: with v0 1500, v1 3000 and 11 columns, column 5
        // gets 1500 + 1500*5/10 = 2250. Math.max(1, ...) keeps a one-column grid from dividing by
        // zero.
        grid[row][col] = (float) (v0 + (v1 - v0) * col / Math.max(1, crosslineCount - 1));
      }
    }
    refresh();
  }

  /** Sets the velocity of the nodes from top to bottom in depth and from left to right in x. */
  public void setLayer(double top, double bottom, double left, double right, double velocity) {
    for (int row = 0; row < inlineCount; ++row) {
      for (int col = 0; col < crosslineCount; ++col) {
        // Node positions in metres; all four bounds are inclusive, so a node lying exactly on an
        // edge is set.
        double x = row * SPACING, z = col * SPACING;
        if (x >= left && x <= right && z >= top && z <= bottom)
          grid[row][col] = (float) velocity;
      }
    }
    refresh();
  }

  public void setVelocityInside(ExclusionPolygon polygon, double velocity) {
    for (int row = 0; row < inlineCount; ++row) {
      for (int col = 0; col < crosslineCount; ++col) {
        // Only the node position is tested against the polygon, not the area of its cell.
        if (polygon.contains(row * SPACING, col * SPACING))
          grid[row][col] = (float) velocity;
      }
    }
    refresh();
  }

  /** Smooths the whole model over a radius (m). */
  public void smooth(double distance) throws Exception {
    // The distance becomes a node radius of at least one; 25 m at 10 m spacing is 2.5, which
    // rounds to 3 nodes, and 4 m still gives 1.
    smooth(Math.max(1, (int) Math.round(distance / SPACING)));
    refresh();
  }

  /** Smooths over a radius (m) the nodes inside the polygon; the others keep their velocity. */
  public void smoothInside(ExclusionPolygon polygon, double distance) throws Exception {
    // Mask handed to smoothGrid: true for nodes outside the polygon, the ones the method comment
    // says keep their velocity.
    boolean[][] outside = new boolean[inlineCount][crosslineCount];
    for (int row = 0; row < inlineCount; ++row) {
      for (int col = 0; col < crosslineCount; ++col) {
        outside[row][col] = !polygon.contains(row * SPACING, col * SPACING);
      }
    }
    int radius = Math.max(1, (int) Math.round(distance / SPACING));
    smoothGrid(outside, grid, null, new float[inlineCount][crosslineCount], radius, inlineCount, crosslineCount);
    refresh();
  }

  /** First-arrival times (ms) from a source at the surface node sourceRow to every node (shortest paths on the grid). */
  protected double[][] travelTimes(int sourceRow) {
    // Every node starts unreached at Double.MAX_VALUE; the source is node (sourceRow, 0), on the
    // surface.
    double[][] times = new double[inlineCount][crosslineCount];
    for (double[] t : times)
      Arrays.fill(t, Double.MAX_VALUE);
    times[sourceRow][0] = 0;
    // Entries are {time, row, col}, ordered by time, so nodes are settled in order of arrival as
    // in Dijkstra's method.
    PriorityQueue<double[]> queue = new PriorityQueue<double[]>((a, b) -> Double.compare(a[0], b[0]));
    queue.add(new double[] {0, sourceRow, 0});
    while (!queue.isEmpty()) {
      double[] node = queue.poll();
      int row = (int) node[1], col = (int) node[2];
      // A stale entry: the node was reached faster after this entry was queued, so it is skipped
      // rather than expanded again.
      if (node[0] > times[row][col])
        continue;
      // Steps to the nodes within two rows and columns, so paths may run at many angles.
      for (int dr = -2; dr <= 2; ++dr) {
        for (int dc = -2; dc <= 2; ++dc) {
          int r = row + dr, c = col + dc;
          if ((dr == 0 && dc == 0) || r < 0 || c < 0 || r >= inlineCount || c >= crosslineCount)
            continue;
          // slowness is averaged over the two ends of the step
          double length = SPACING * Math.hypot(dr, dc);
          // Metres times seconds per metre, times 1000, gives ms: a (1,1) step is 14.14 m, and
          // through 2000 m/s at both ends it costs 1000*14.14*0.5*(0.0005 + 0.0005) = 7.07 ms.
          double t = node[0] + 1000.0 * length * 0.5 * (1.0 / grid[row][col] + 1.0 / grid[r][c]);
          // Only an improvement is queued; any older entry for the same node is then dropped by
          // the stale check.
          if (t < times[r][c]) {
            times[r][c] = t;
            queue.add(new double[] {t, r, c});
          }
        }
      }
    }
    return times;
  }

  /**
   * Writes a SEG-Y file of shots every shotSpacing along the surface, numbered from firstShot, each
   * recorded by receivers every receiverSpacing out to maxOffset on both sides. Each trace holds a
   * Ricker wavelet at the first-arrival time, recordLength seconds long.
   */
  public void shoot(String fileName, double maxOffset, double recordLength, double receiverSpacing, double shotSpacing, int firstShot) throws Exception {
    // One more sample than intervals: a 1 s record at 2 ms gives 1 + 500 = 501 samples.
    int samples = 1 + (int) (1000.0 * recordLength / SAMPLE_INTERVAL);
    SegyWriter writer = new SegyWriter();
    writer.fileName = fileName;
    writer.sampleInterval = SAMPLE_INTERVAL;
    writer.sampleCount = samples;
    writer.dictionary = new PreStackDictionary();
    // Each key is written as an integer at its byte position in the trace header: shot id,
    // channel, offset, and the shot and receiver eastings.
    writer.dictionary.addEntry("Trace", "ShotID", DataType.Int, DataType.Int, 8, PreStackDictionary.Modification.None, 1);
    writer.dictionary.addEntry("Trace", "Channel", DataType.Int, DataType.Int, 12, PreStackDictionary.Modification.None, 1);
    writer.dictionary.addEntry("Trace", "Offset", DataType.Int, DataType.Int, 36, PreStackDictionary.Modification.None, 1);
    writer.dictionary.addEntry("Shot", "Easting", DataType.Int, DataType.Int, 72, PreStackDictionary.Modification.None, 1);
    writer.dictionary.addEntry("Receiver", "Easting", DataType.Int, DataType.Int, 80, PreStackDictionary.Modification.None, 1);
    writer.open();
    // Surface length in metres from the first to the last x node; shots and receivers are kept
    // within it.
    double width = (inlineCount - 1) * SPACING;
    int shotId = firstShot;
    // Shots start at x = 0 and step by shotSpacing while shotId counts up with them, so shot n is
    // at n*shotSpacing.
    for (double sx = 0; sx <= width; sx += shotSpacing, ++shotId) {
      // The shot sits at its nearest x node, and the travel times are computed again for every
      // shot.
      double[][] times = travelTimes((int) Math.round(sx / SPACING));
      DataSet shot = new DataSet();
      // Indexes into the shot's own header dictionary, fetched once per shot and used for every
      // trace.
      int idKey = shot.getHeaderDictionary().getIndex("Trace", "ShotID", DataType.Int);
      int channelKey = shot.getHeaderDictionary().getIndex("Trace", "Channel", DataType.Int);
      int offsetKey = shot.getHeaderDictionary().getIndex("Trace", "Offset", DataType.Int);
      int shotXKey = shot.getHeaderDictionary().getIndex("Shot", "Easting", DataType.Int);
      int receiverXKey = shot.getHeaderDictionary().getIndex("Receiver", "Easting", DataType.Int);
      int channel = 1;
      // Receivers run from sx - maxOffset to sx + maxOffset, clipped to the surface, with channels
      // from 1: sx 100, maxOffset 300 and spacing 50 give receivers at 0 to 400 on channels 1 to
      // 9.
      for (double rx = Math.max(0, sx - maxOffset); rx <= Math.min(width, sx + maxOffset); rx += receiverSpacing, ++channel) {
        // The arrival is read at the surface node nearest the receiver, in ms.
        double time = times[(int) Math.round(rx / SPACING)][0];
        float[] values = new float[samples];
        for (int k = 0; k < samples; ++k) {
          // 30 Hz Ricker wavelet
          double a = Math.PI * 30.0 * (k * SAMPLE_INTERVAL - time) * 0.001;
          // a is pi times 30 Hz times the sample's distance from the arrival in seconds, so a
          // sample exactly at the arrival time has a = 0 and the value 1, the wavelet's peak.
          values[k] = (float) ((1 - 2 * a * a) * Math.exp(-a * a));
        }
        Trace trace = shot.addTrace();
        trace.setSamples(values, samples);
        trace.setSampleInterval(SAMPLE_INTERVAL);
        trace.getHeader().setValue(idKey, shotId);
        trace.getHeader().setValue(channelKey, channel);
        // Offset is signed: receivers before the shot get negative values.
        trace.getHeader().setValue(offsetKey, (int) Math.round(rx - sx));
        trace.getHeader().setValue(shotXKey, (int) Math.round(sx));
        trace.getHeader().setValue(receiverXKey, (int) Math.round(rx));
      }
      // Each shot is written as soon as it is built, so only one shot's traces are held at a time.
      writer.writeTraces(shot, false);
    }
  }

  /** Always drawn, also after the first paint. */
  @Override
  public boolean isVisible(int pass) {
    return true;
  }
}
