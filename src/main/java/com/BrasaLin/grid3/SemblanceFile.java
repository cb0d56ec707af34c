/*
 * Reads and writes a big-endian binary grid of float traces as a DataSet. The header holds the tag
 * 1000 at byte 0, then at bytes 4, 8, 12, 16 and 20 a velocity increment, a time increment, the
 * number of traces, the samples per trace and the byte offset of the data. Traces follow one after
 * another, each samples*4 bytes long. read checks the tag and passes the whole buffer to parse,
 * and write builds the same layout with its data starting at byte 1000.
 */
package com.BrasaLin.grid3;

import com.PecosCore.Data.BufferFactory;
import com.PecosCore.Data.TraceData;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.util.ErrorLogger;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SemblanceFile {

	public DataSet read(String path) throws Exception {
		try {
			RandomAccessFile file = new RandomAccessFile(path, "r");
			long len = file.length();
			ByteBuffer buf = BufferFactory.allocate(0, (int)len);
			buf.order(ByteOrder.BIG_ENDIAN);
			// The whole file is loaded into one buffer, so its length must fit in an int.
			file.read(buf.array(), 0, (int)len);
			file.close();
			if (buf.getInt(0) != 1000)
				throw new Exception("Unrecognized version");
			return parse(buf);
		}
		catch (Exception ex) {
			ErrorLogger.logException(ex);
			throw ex;
		}
	}
	
	protected DataSet parse (ByteBuffer buf) throws Exception {
		try {
			DataSet ds = new DataSet();
			
			int ver = 0; // version of file 
			int pos = 4; // velocity increment
			int pos2 = 8; // increment between time samples
			int pos3 = 12; // number of velocity samples
			int pos4 = 16; // number of time samples in grid
			int pos5 = 20; // location of data
			
			ver = buf.getInt(0);
			float vel = buf.getFloat(pos);
			float inc = buf.getFloat(pos2);
			int vels = buf.getInt(pos3);
			int samples = buf.getInt(pos4);
			int loc = buf.getInt(pos5);
			float data[] = new float[samples];
			
			for (int i=0; i<vels; i++) {
				TraceData tmp = ds.addEntry().getTrace();
				// Trace i starts at loc + i*4*samples; with samples = 100 and loc = 1000, trace 2
				// starts at byte 1800.
				int pos6 = loc + i*4*samples;
				for (int j=0; j<samples; j++) {
					data[j] = buf.getFloat(pos6);
					pos6 += 4;
				}
				// The same data array is refilled for every trace and passed to setSamples along
				// with the sample count.
				tmp.setSamples(data, samples);
				tmp.setSampleInterval(inc);
				tmp.setVelocityIncrement(vel);
			}
			return ds;
		}
		catch (Exception ex) {
			ErrorLogger.logException(ex);
			throw ex;
		}		
	}
	
	public void write(String path, DataSet ds, float timeInc, float velInc, int velCount) throws Exception {
		try {
			int num = ds.getEntryCount();
			int loc = 1000;
			// The size covers the 1000 bytes before the data plus 4 bytes per value, so 3 entries
			// of 100 values give 1000 + 1200 = 2200 bytes.
			int size = loc + 4*num*velCount;
			ByteBuffer buf = BufferFactory.allocate(0, size);
			buf.order(ByteOrder.BIG_ENDIAN);
			int ver = 0; // version of file 
			int pos = 4; // velocity increment
			int pos2 = 8; // increment between time samples
			int pos3 = 12; // number of velocity samples
			int pos4 = 16; // number of time samples in grid
			int pos5 = 20; // location of data
			
			// ver is the byte offset 0, where the tag that read checks is stored.
			buf.putInt(ver, 1000);
			buf.putFloat(pos, velInc);
			buf.putFloat(pos2, timeInc);
			buf.putInt(pos3, num);
			buf.putInt(pos4, velCount);
			buf.putInt(pos5, loc);
			
			TraceData tmp = null;
			float data[] = new float[velCount];
			
			for (int i=0; i<num; i++) {
				tmp = ds.getEntry(i).getTrace();
				if (tmp.getSampleCount() > 0) {
					tmp.getSamples(data);
				}
				else {
					// An entry with no samples is written as velCount zeros, so every entry keeps
					// the same stride.
					for (int j=0; j<velCount; j++)
						data[j] = 0.0f;
				}
				int pos6 = loc + i*4*velCount;
				for (int j=0; j<velCount; j++) {
					buf.putFloat(pos6, data[j]);
					pos6 += 4;
				}
			}

			RandomAccessFile file = new RandomAccessFile(path, "rw");
			file.write(buf.array(), 0, size);
			file.close();
		}
		catch (Exception ex) {
			ErrorLogger.logException(ex);
			throw ex;
		}
	}
	
}
