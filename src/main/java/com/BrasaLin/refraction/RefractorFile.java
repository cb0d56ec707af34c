/*
 * Defines a binary record layout for refractor data: each record starts with a magic int and a
 * version int, then shot and receiver ids, distance, an optional weight and a block of float
 * samples. Records are read in versions 1000, 1001 or 1002, but are always written as 1002. The
 * sample count is not stored in the record. It comes from the enclosing object's traceCount, which
 * must be set before any read. Records are kept in spatial grids and in named groups, alongside
 * velocity bounds and a data set.
 */
package com.BrasaLin.refraction;

import com.PecosCore.Data.BufferFactory;
import com.PecosCore.collections.SpatialGrid;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.util.ErrorLogger;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class RefractorFile
{
    /**
     * Inner class, so read uses the outer m_magic and traceCount. A record cannot be read without
     * an enclosing RefractorFile.
     */
    protected class RefractorRecord
    {
        public int shotId;
        public int receiverId;
        public float[] samples;
        public float fillValue = -9999.F;
		public double distance;
		public double weight = 1.0;

        public RefractorRecord()
        {
        }

        /**
         * Layout after the header is shotId, receiverId, distance, then a weight for 1001 and
         * 1002, then traceCount floats. A wrong magic or an unknown version throws before any
         * field is set.
         */
        public void read(RandomAccessFile raf) throws Exception
        {
			try
			{
				// Verify the magic
				int magic = raf.readInt();
				if (magic != m_magic)
					throw new Exception("magic != m_magic");

				int version = raf.readInt();
				// Version 1000 has no weight field, so weight keeps its current value, which is
				// 1.0 on a new record.
				if (version == 1000)
				{
					shotId = raf.readInt();
					receiverId = raf.readInt();
					distance = raf.readDouble();		
					samples = new float[traceCount];
					for (int s = 0; s < traceCount; s++)
						samples[s] = raf.readFloat();		
				}
				else if(version == 1001) {
					shotId = raf.readInt();
					receiverId = raf.readInt();
					distance = raf.readDouble();		
					weight = raf.readDouble();
					samples = new float[traceCount];
					for (int s = 0; s < traceCount; s++)
						samples[s] = raf.readFloat();					
				}
				else if(version == 1002) {
					shotId = raf.readInt();
					receiverId = raf.readInt();
					distance = raf.readDouble();		
					weight = raf.readDouble();
					// Version 1002 reads all samples as one byte block and decodes each float at
					// offset 4*s. The byte order used is the one BufferFactory gives the buffer.
					ByteBuffer traceBuffer = BufferFactory.allocate(0, 4 * traceCount);
					raf.read(traceBuffer.array(),0,4*traceCount);					
					samples = new float[traceCount];
					for (int s = 0; s < traceCount; s++)
						samples[s] = traceBuffer.getFloat(4*s);
				}
				else
				{
					throw new Exception("Unrecognized version");
				}
			}
			catch (Exception e)
			{
				ErrorLogger.log(e);
				throw e;
			}
        }

        /**
         * The version is fixed at 1002, so only the last branch runs. The sample count written is
         * samples.length, and it must equal the reader's traceCount for the file to read back in
         * step.
         */
        public void write(RandomAccessFile raf)
        {
			try
			{
				// Write the magic
				raf.writeInt(m_magic);

				int version = 1002;

				raf.writeInt(version);

				if (version == 1000)
				{
					raf.writeInt(shotId);
					raf.writeInt(receiverId);
					raf.writeDouble(distance);
					for (int s = 0; s < this.samples.length; s++)
						raf.writeFloat(samples[s]);
				}
				if(version == 1001) {
					raf.writeInt(shotId);
					raf.writeInt(receiverId);
					raf.writeDouble(distance);
					raf.writeDouble(weight);
					for (int s = 0; s < this.samples.length; s++)
						raf.writeFloat(samples[s]);
					
				}
				if(version == 1002) {
					// Writes the traces out as one binary write
					raf.writeInt(shotId);
					raf.writeInt(receiverId);
					raf.writeDouble(distance);
					raf.writeDouble(weight);
					ByteBuffer traceBuffer = BufferFactory.allocate(0, 4 * samples.length);
					for (int s = 0; s < samples.length; s++)
						traceBuffer.putFloat(s*4,samples[s]);	
					raf.write(traceBuffer.array(), 0, 4 * samples.length);
				}
			}
			catch (Exception e)
			{
				ErrorLogger.log(e);
			}
        }
    }

	protected class RefractorGroup
	{
		public String name = "";
		public ArrayList<RefractorRecord> records = new ArrayList<RefractorRecord>();
	}

    /**
     * Written at the start of every record and checked on read. Files from another magic are
     * rejected.
     */
    protected int m_magic = 2770071;
    protected double minimumVelocity, maximumVelocity, velocityStep;
    protected int traceCount;
    protected int recordCount;
    /**
     * Two grids of records, each of whose elements can be read or written with the record layout
     * above.
     */
    protected SpatialGrid<RefractorRecord> records = new SpatialGrid<RefractorRecord>();
    protected SpatialGrid<RefractorRecord> layerRecords = new SpatialGrid<RefractorRecord>();

    protected float[] velocities = new float[10];
	protected ArrayList<RefractorGroup> groups = new ArrayList<RefractorGroup>();
	protected DataSet dataSet = new DataSet();
}
