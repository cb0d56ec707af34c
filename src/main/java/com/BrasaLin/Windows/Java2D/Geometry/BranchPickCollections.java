/*
 * Keeps pick records (shot ID, receiver ID, FBP_User value and offset) in a grid of map nodes,
 * stores them in a binary file and paints the nodes that hold records. buildGrid lays out empty
 * nodes over the combined shot and receiver coordinate extent. assignNearby then appends each
 * record to every node within the search radius, and unpackAll moves each node's table rows into
 * plain arrays. save, paint and selectNearestPick read those arrays. buildGrid and load both start
 * by discarding the current nodes, and paint caches each node's screen position for
 * selectNearestPick.
 */
package com.BrasaLin.Windows.Java2D.Geometry;

import com.PecosCore.Data.BufferFactory;
import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.Data.MemoryDataTable;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.Extent;
import com.PecosCore.util.FileUtils;
import com.BrasaLin.Windows.Java2D.ColorScale;
import com.BrasaLin.Windows.Java2D.Layer;
import com.BrasaLin.Windows.Java2D.PaintContext;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.survey.RefractionProject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;

public class BranchPickCollections implements Layer
{


  /**
   * One grid node: its map position, its screen position from the last paint, and its records.
   * Records are held as table rows while they are appended, then as four parallel arrays of length
   * count once unpacked. The table is null after unpacking or after reading a version 1001 block,
   * so records can only be appended before that.
   */
  protected class BranchPick
  {

    public double x;
    public double y;
    public int screenX;
    public int screenY;
    protected DataTable table = new MemoryDataTable();
    protected int shotIdColumn;
    protected int receiverIdColumn;
    protected int fbpUserColumn;
    protected int offsetColumn;

    /**
     * Set only by unpackArrays and the stream constructor here, so a node filled through its table
     * reports zero until it is unpacked.
     */
    public int count = 0;
    public int[] shotIds;
    public int[] receiverIds;
    public float[] fbpUsers;
    public float[] offsets;


    public BranchPick(double x, double y)
    {
      try
      {
        table = new MemoryDataTable();
        this.x = x;
        this.y = y;
        this.shotIdColumn = this.table.addColumn("ShotID", DataType.Int);
        this.receiverIdColumn = this.table.addColumn("ReceiverID", DataType.Int);
        this.fbpUserColumn = this.table.addColumn("FBP_User", DataType.Float);
        this.offsetColumn = this.table.addColumn("Offset", DataType.Float);
      }
      catch (Exception e)
      {
        ErrorLogger.log(e);
      }
    }

    /**
     * Reads one node block: an int marker, an int version, x and y as doubles, an int record
     * count, then the records. Version 1000 reads each field separately into the table and then
     * unpacks it. Version 1001 reads all records as one run of bytes straight into the arrays.
     */
    public BranchPick(java.io.RandomAccessFile inputStream)
      throws Exception
    {
      try
      {
        int magic = inputStream.readInt();
        if (magic != 876332)
        {
          throw new Exception("magic != 876332");
        }
        int version = inputStream.readInt();

        this.shotIdColumn = this.table.addColumn("ShotID", DataType.Int);
        this.receiverIdColumn = this.table.addColumn("ReceiverID", DataType.Int);
        this.fbpUserColumn = this.table.addColumn("FBP_User", DataType.Float);
        this.offsetColumn = this.table.addColumn("Offset", DataType.Float);

        if (version == 1000)
        {
          this.x = inputStream.readDouble();
          this.y = inputStream.readDouble();

          this.count = inputStream.readInt();

          for (int a = 0; a < this.count; a++)
          {
            int row = this.table.addRow();
            this.table.setInt(row, this.shotIdColumn, inputStream.readInt());
            this.table.setInt(row, this.receiverIdColumn, inputStream.readInt());
            this.table.setFloat(row, this.fbpUserColumn, inputStream.readFloat());
            this.table.setFloat(row, this.offsetColumn, inputStream.readFloat());
          }

          this.unpackArrays();
        }
        else
        {
          if (version == 1001)
          {
            this.table = null;

            this.x = inputStream.readDouble();
            this.y = inputStream.readDouble();

            this.count = inputStream.readInt();
            this.shotIds = new int[this.count];
            this.receiverIds = new int[this.count];
            this.fbpUsers = new float[this.count];
            this.offsets = new float[this.count];

            // Each record is four 4-byte fields, so 3 records take 48 bytes.
            int size = this.count * 16;
            java.nio.ByteBuffer buffer = BufferFactory.allocate(0,size);
            inputStream.read(buffer.array(), 0, size);

            for (int a = 0; a < this.count; a++)
            {
              this.shotIds[a] = buffer.getInt();
              this.receiverIds[a] = buffer.getInt();
              this.fbpUsers[a] = buffer.getFloat();
              this.offsets[a] = buffer.getFloat();
            }

          }
          else
          {
            throw new Exception("bad version");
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
     * Copies every row into the arrays, sets count to the row count and drops the table. A node
     * that is already unpacked keeps its arrays, because the null check returns first.
     */
    public void unpackArrays()
    {
      try
      {
        if (this.table == null) return;
        this.count = this.table.getRowCount();
        if (this.count < 0) return;
        this.shotIds = new int[this.count];
        this.receiverIds = new int[this.count];
        this.fbpUsers = new float[this.count];
        this.offsets = new float[this.count];
        for (int a = 0; a < this.count; a++)
        {
          this.shotIds[a] = this.table.getInt(a, this.shotIdColumn);
          this.receiverIds[a] = this.table.getInt(a, this.receiverIdColumn);
          this.fbpUsers[a] = this.table.getFloat(a, this.fbpUserColumn);
          this.offsets[a] = this.table.getFloat(a, this.offsetColumn);
        }
        this.table = null;
      }
      catch(Exception e)
      {
        ErrorLogger.log(e);
      }
    }

    /**
     * Writes the node in the version 1001 layout read by the stream constructor. A node with no
     * records writes nothing, not even the marker, so a caller that stores a node count must leave
     * such nodes out.
     */
    public void writeTo(java.io.RandomAccessFile outputStream)
    {
      try
      {
        if (this.count < 1)
        {
          return;
        }
        int magic = 876332;
        int version = 1001;

        outputStream.writeInt(magic);
        outputStream.writeInt(version);

        if (version == 1001)
        {

          outputStream.writeDouble(this.x);
          outputStream.writeDouble(this.y);

          int size = this.count * 16;
          java.nio.ByteBuffer buffer = BufferFactory.allocate(0,size);

          outputStream.writeInt(this.count);
          for (int a = 0; a < count; a++)
          {
            buffer.putInt(this.shotIds[a]);
            buffer.putInt(this.receiverIds[a]);
            buffer.putFloat(this.fbpUsers[a]);
            buffer.putFloat(this.offsets[a]);
          }

          outputStream.write(buffer.array(), 0, size);
        }

      }
      catch (Exception e)
      {
        ErrorLogger.log(e);
      }
    }


  }


  protected ArrayList<BranchPick> picks = new ArrayList<BranchPick>();

  protected String filePath;

  public double selectedX;
  public double selectedY;

  public int selectedScreenX;
  public int selectedScreenY;

  public BranchPickCollections(String filePath)
  {
    try
    {
      this.filePath = filePath;
    }
    catch (Exception e)
    {
      ErrorLogger.log(e);
    }
  }


  /**
   * Must run after all assignNearby calls and before save or selectNearestPick, since those read
   * count and the arrays rather than the table.
   */
  public void unpackAll()
  {
    try
    {
      for (BranchPick p : this.picks)
      {
        p.unpackArrays();
      }
      System.gc();
    }
    catch (Exception e)
    {
      ErrorLogger.log(e);
    }
  }

  /**
   * Writes an int marker 34553, int version 1000 and int node count, then each node's block,
   * starting at the beginning of the file.
   */
  public void save()
  {
    try
    {
      java.io.RandomAccessFile outputStream = new java.io.RandomAccessFile(this.filePath, "rw");

      // Empty nodes are removed first so that the stored count equals the number of blocks writeTo
      // emits. The loop runs backwards so that removals don't shift indices not yet visited.
      for (int a = this.picks.size() - 1; a >= 0; a--)
      {
        if (this.picks.get(a).count < 1)
        {
          this.picks.remove(a);
        }
      }

      int magic = 34553;
      int version = 1000;
      outputStream.writeInt(magic);
      outputStream.writeInt(version);

      if (version == 1000)
      {
        outputStream.writeInt(this.getPickCount());
        for (BranchPick p : this.picks)
        {
          p.writeTo(outputStream);
        }
      }

      outputStream.close();

    }
    catch (Exception e)
    {
      ErrorLogger.log(e);
    }
  }

  /**
   * Clears the current nodes, then reads the header and one block per stored node. A missing file
   * leaves the list empty, and a version other than 1000 reads no nodes. If a block fails, the
   * error is logged and nodes read before it stay in the list.
   */
  public void load()
  {
    try
    {
      this.freeMemory();
      if (!(FileUtils.exists(this.filePath)))
      {
        return;
      }
      java.io.RandomAccessFile inputStream = new java.io.RandomAccessFile(this.filePath, "rw");

      int magic = inputStream.readInt();
      if (magic != 34553)
      {
        throw new Exception("magic != 34553");
      }
      int version = inputStream.readInt();

      if (version == 1000)
      {
        int count = inputStream.readInt();
        for (int a = 0; a < count; a++)
        {
          this.picks.add(new BranchPick(inputStream));
        }

      }

      inputStream.close();

    }
    catch (Exception e)
    {
      ErrorLogger.log(e);
    }
  }

  public boolean hasPicks()
  {
    return this.picks.size() > 0;
  }

  public int getPickCount()
  {
    return this.picks.size();
  }


  public void flush()
  {
    try
    {
      this.freeMemory();
      this.save();
    }
    catch (Exception e)
    {
      ErrorLogger.log(e);
    }
  }

  public void freeMemory()
  {
    try
    {
      System.out.println("Java2D_Paintable_BranchPickCollections freeMemory");
      this.picks.clear();
      System.gc();
      System.gc();
      System.gc();

    }
    catch (Exception e)
    {
      ErrorLogger.log(e);
    }
  }


  /**
   * Picks the node whose cached screen position is nearest to (x, y) by city-block distance; a
   * click at (100, 100) and a node at (103, 96) give 3 + 4 = 7. Only nodes with more than one
   * record qualify, and the positions are those from the last paint. The ensemble is cleared and
   * gets one trace per record, with the four values set as trace headers. Returns false when no
   * node qualifies.
   */
  public boolean selectNearestPick(DataSet ensemble, int x, int y)
  {
    try
    {
      ensemble.clear(false);
      BranchPick nearest = null;
      int shortestDistance = 1000000;
      for (BranchPick pick : picks)
      {
        if (pick.count > 1)
        {
          int distance = Math.abs(x - pick.screenX) + Math.abs(y - pick.screenY);
          if (distance < shortestDistance)
          {
            shortestDistance = distance;
            nearest = pick;
          }
        }
      }
      if (nearest == null) return false;
      this.selectedX = nearest.x;
      this.selectedY = nearest.y;

      this.selectedScreenX = nearest.screenX;
      this.selectedScreenY = nearest.screenY;

      int shotIDColumn = ensemble.getHeaderTable().addHeader("Trace", "ShotID", DataType.Int);
      int receiverIDColumn = ensemble.getHeaderTable().addHeader("Trace", "ReceiverID", DataType.Int);
      int fbpUserColumn = ensemble.getHeaderTable().addHeader("Trace", "FBP_User", DataType.Float);
      int offsetColumn = ensemble.getHeaderTable().addHeader("Trace", "Offset", DataType.Float);


      for (int p = 0; p < nearest.count; p++)
      {
        Trace trace = ensemble.addTrace();
        trace.getRow().setValue(shotIDColumn, nearest.shotIds[p]);
        trace.getRow().setValue(receiverIDColumn, nearest.receiverIds[p]);
        trace.getRow().setFloat(fbpUserColumn, nearest.fbpUsers[p]);
        trace.getRow().setFloat(offsetColumn, nearest.offsets[p]);

      }

      RefractionProject.getInstance().attachHeaders(ensemble, true, true);

      return true;
    }
    catch (Exception e)
    {
      ErrorLogger.log(e);
    }
    return false;
  }


  /**
   * Set by buildGrid. assignNearby compares squared distances with searchRadiusSquared, so no
   * square root is needed.
   */
  protected double gridSpacing;
  protected double searchRadius;
  protected double searchRadiusSquared;

  /**
   * Replaces all nodes with a regular grid over the union of the shot and receiver
   * Easting/Northing extents. Nodes sit at cell centres, starting half a spacing in from the
   * minimum and stopping before the maximum: an extent of 0 to 100 with spacing 20 gives nodes at
   * 10, 30, 50, 70 and 90 on that axis.
   */
  public void buildGrid(double spacing, double radius)
  {
    try
    {
      this.searchRadius = radius;
      this.searchRadiusSquared = radius * radius;

      this.gridSpacing = spacing;
      this.picks.clear();
      Extent sourceExtentX = new Extent();
      Extent sourceExtentY = new Extent();

      RefractionProject.getInstance().getShotTable().expandExtent("Easting", sourceExtentX);
      RefractionProject.getInstance().getShotTable().expandExtent("Northing", sourceExtentY);
      RefractionProject.getInstance().getReceiverTable().expandExtent("Easting", sourceExtentX);
      RefractionProject.getInstance().getReceiverTable().expandExtent("Northing", sourceExtentY);

      for (double x = sourceExtentX.getMin() + 0.5 * this.gridSpacing; x < sourceExtentX.getMax(); x += this.gridSpacing)
      {
        for (double y = sourceExtentY.getMin() + 0.5 * this.gridSpacing; y < sourceExtentY.getMax(); y += this.gridSpacing)
        {
          BranchPick bp = new BranchPick(x, y);
          this.picks.add(bp);
        }
      }

    }
    catch (Exception e)
    {
      ErrorLogger.log(e);
    }
  }

  /**
   * Appends the record to every node strictly inside the search radius, so one record can land in
   * several nodes. With radius 50 (squared 2500), a node 30 east and 40 north of the point has a
   * squared distance of exactly 2500 and is skipped.
   */
  public void assignNearby(double x, double y, int shotID, int receiverID, float fbpUser, float offset)
  {

    try
    {
      for (BranchPick pick : this.picks)
      {
        double dx = x - pick.x;
        double dy = y - pick.y;
        double distanceSquared = dx * dx + dy * dy;
        if (distanceSquared < this.searchRadiusSquared)
        {
          int row = pick.table.addRow();
          pick.table.setInt(row, pick.shotIdColumn, shotID);
          pick.table.setInt(row, pick.receiverIdColumn, receiverID);
          pick.table.setFloat(row, pick.fbpUserColumn, fbpUser);
          pick.table.setFloat(row, pick.offsetColumn, offset);
        }
      }
    }
    catch (Exception e)
    {
      ErrorLogger.log(e);
    }
  }

  @Override
  public boolean isVisible(int pass)
  {

    return false;
  }

  @Override
  public int getLayer(int pass)
  {
    return 0;
  }


  /**
   * On pass 0 only, draws a 13-pixel magenta circle around each node that holds records. The
   * node's screen position is computed from the view transform and cached here. halfSize is 6, so
   * each circle's box starts 6 pixels up and left of the centre.
   */
  @Override
  public void paint(PaintContext paintContext, int pass)
  {
    try
    {
      if (paintContext.pass != 0)
      {
        return;
      }
      ColorScale colorScale = paintContext.colorScale;
      ViewTransform transform = paintContext.transform;
      Graphics2D graphics2D = paintContext.graphics;
      double toPixelX = transform.getXScale();
      double anchorX = transform.getXOffset();
      double toPixelY = transform.getYScale();
      double anchorY = transform.getYOffset();

      int pickSize = 13;
      int halfSize = pickSize / 2;
      graphics2D.setColor(Color.magenta);
      for (BranchPick pick : this.picks)
      {
        if (pick.count > 0)
        {
          pick.screenX = (int) (pick.x * toPixelX + anchorX);
          pick.screenY = (int) (pick.y * toPixelY + anchorY);
          graphics2D.drawOval(pick.screenX - halfSize, pick.screenY - halfSize, pickSize, pickSize);
        }
      }

    }
    catch (Exception e)
    {
      ErrorLogger.log(e);
    }

  }

  /**
   * Only nodes holding records widen the extents, matching what paint draws.
   */
  @Override
  public void writeCoordinates(Extent extentX, Extent extentY, int pass)
  {
    try
    {

      for (BranchPick pick : this.picks)
      {
        if (pick.count > 0)
        {
          extentX.include(pick.x);
          extentY.include(pick.y);
        }
      }

    }
    catch (Exception e)
    {
      ErrorLogger.log(e);
    }
  }

  public boolean visible = false;

  @Override
  public void writeValues(Extent extent, int pass)
  {

  }

  @Override
  public void preparePaint(PaintContext paintContext)
  {

  }


}
