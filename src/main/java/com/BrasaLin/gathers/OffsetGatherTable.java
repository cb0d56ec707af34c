package com.BrasaLin.gathers;

import com.PecosCore.Data.BufferFactory;
import com.PecosCore.Data.DataType;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.EnsembleUtil;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * The traces of a profile sorted into offset bins of a fixed width. Each trace keeps the raw
 * record the profile stores (header, then samples as shorts over a scale factor), and the bins
 * are written to one file in the profile's OffsetGathers folder.
 */
public class OffsetGatherTable
{
	protected static final int MAGIC = 0x4F474154;
	protected String path;
	protected double binWidth = 0.0;
	protected int headerSize, recordSize, sampleCount;
	protected float sampleInterval;
	protected ArrayList<ByteArrayOutputStream> bins = new ArrayList<ByteArrayOutputStream>();
	protected boolean ready = false;

	public OffsetGatherTable(String path)
	{
		this.path = path;
		load();
	}

	protected String fileName()
	{
		return path + "/OffsetGathers.bin";
	}

	/** True once bins have been built or read back. */
	public boolean isReady()
	{
		return ready;
	}

	public boolean isBinned()
	{
		return ready;
	}

	public double getBinWidth()
	{
		return binWidth;
	}

	public int getGatherCount()
	{
		return bins.size();
	}

	/** Empties the table for a new binning with this offset width and record layout. */
	public void reset(double offsetWidth, int headerSize, int recordSize, float sampleInterval, int sampleCount)
	{
		this.binWidth = offsetWidth;
		this.headerSize = headerSize;
		this.recordSize = recordSize;
		this.sampleInterval = sampleInterval;
		this.sampleCount = sampleCount;
		bins.clear();
		ready = true;
	}

	/** Adds each trace's raw record to the bin of its offset; traces without a record are skipped. */
	public void appendTraces(DataSet gather) throws Exception
	{
		try
		{
			int offsetColumn = gather.getHeaders().getColumnIndex("Trace", "Offset");
			for (int i = 0; i < gather.getTraceCount(); i++)
			{
				Trace trace = gather.getTrace(i);
				if (trace.rawRecord == null) continue;
				int bin = (int) (Math.abs(trace.getHeader().getDouble(offsetColumn)) / binWidth);
				while (bins.size() <= bin) bins.add(new ByteArrayOutputStream());
				bins.get(bin).write(trace.rawRecord.array(), 0, recordSize);
			}
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
			throw e;
		}
	}

	public void save()
	{
		try
		{
			FileUtils.createDirectory(path);
			RandomAccessFile file = new RandomAccessFile(fileName(), "rw");
			file.setLength(0);
			file.writeInt(MAGIC);
			file.writeDouble(binWidth);
			file.writeInt(headerSize);
			file.writeInt(recordSize);
			file.writeInt(sampleCount);
			file.writeFloat(sampleInterval);
			file.writeInt(bins.size());
			for (ByteArrayOutputStream bin : bins)
			{
				file.writeInt(bin.size() / recordSize);
				file.write(bin.toByteArray());
			}
			file.close();
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}

	/** Reads the saved bins; a missing or foreign file leaves the table not ready. */
	protected void load()
	{
		try
		{
			bins.clear();
			ready = false;
			if (!FileUtils.exists(fileName())) return;
			RandomAccessFile file = new RandomAccessFile(fileName(), "r");
			if (file.readInt() != MAGIC)
			{
				file.close();
				return;
			}
			binWidth = file.readDouble();
			headerSize = file.readInt();
			recordSize = file.readInt();
			sampleCount = file.readInt();
			sampleInterval = file.readFloat();
			int count = file.readInt();
			for (int b = 0; b < count; b++)
			{
				byte[] records = new byte[file.readInt() * recordSize];
				file.readFully(records);
				ByteArrayOutputStream bin = new ByteArrayOutputStream();
				bin.write(records, 0, records.length);
				bins.add(bin);
			}
			file.close();
			ready = true;
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}

	/** Replaces the gather's traces with those of one bin. */
	public void loadGather(int bin, DataSet gather, boolean record) throws Exception
	{
		extractBin(bin, gather, record, true);
	}

	/**
	 * Adds the traces of one bin to the set, with ShotID, ReceiverID and TraceIndex headers and
	 * the samples rescaled as the profile stores them. With clear the set is emptied first; with
	 * record each trace keeps its raw record.
	 */
	public void extractBin(int bin, DataSet gather, boolean record, boolean clear) throws Exception
	{
		try
		{
			if (clear) gather.clear(false);
			if (bin < 0 || bin >= bins.size()) return;
			ByteBuffer buf = BufferFactory.allocate(0, bins.get(bin).size());
			buf.put(0, bins.get(bin).toByteArray());
			int c1 = gather.getHeaders().addColumn("Trace", "ShotID", DataType.Int);
			int c2 = gather.getHeaders().addColumn("Trace", "ReceiverID", DataType.Int);
			int c4 = gather.getHeaders().addColumn("Trace", "TraceIndex", DataType.Long);
			float[] samples = new float[sampleCount];
			for (int base = 0; base + recordSize <= buf.capacity(); base += recordSize)
			{
				Trace h = gather.addTrace();
				h.getHeader().setValue(c1, buf.getInt(base + 8));
				h.getHeader().setValue(c2, buf.getInt(base + 4));
				h.getHeader().setValue(c4, (long) buf.getInt(base + 16));
				float scale = buf.getFloat(base + 12);
				for (int j = 0; j < sampleCount; j++)
					samples[j] = ((float) buf.getShort(base + headerSize + 2 * j)) / scale;
				h.getData().setSamples(samples, samples.length);
				h.getData().setSampleInterval(sampleInterval);
				if (record)
				{
					h.rawRecord = ByteBuffer.allocate(recordSize);
					System.arraycopy(buf.array(), base, h.rawRecord.array(), 0, recordSize);
				}
			}
			EnsembleUtil.refresh(gather);
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
			throw e;
		}
	}
}
