// Stand-in for the PecosCore library's JavaSeisFrameReader (reads the trace headers of one frame of a JavaSeis data set into a table), written from its callers in this program.
package com.PecosCore.Readers.JavaSeis;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.Data.MemoryDataTable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.javaseis.io.Seisio;
import org.javaseis.properties.PropertyDescription;

/**
 * Opens a JavaSeis data set for reading through Seisio. After a successful open, readFrame finds
 * the frame's global number from its hypercube, volume and frame indexes. It decodes each trace's
 * properties at their byte offsets into a fresh table, one row a trace, which getFrameTable
 * returns.
 */
public class JavaSeisFrameReader
{
	protected Seisio seisio = null;
	protected MemoryDataTable frame = new MemoryDataTable();

	public void open(String path)
	{
		seisio = null;
		try {
			if (!Seisio.isJavaSeis(path)) return;
			Seisio s = new Seisio(path);
			s.open("r");
			seisio = s;
		} catch (Exception e) { seisio = null; }
	}

	public boolean isOpen() { return seisio != null; }

	public int getNumDimensions() { return seisio == null ? 0 : seisio.getGridDefinition().getNumDimensions(); }

	// Reads the headers of the frame (axis indexes from 0): one row a trace, one column a property.
	public void readFrame(int hypercube, int volume, int frameIndex) throws Exception
	{
		long frames = seisio.getGridDefinition().getNumFramesPerVolume(), volumes = seisio.getGridDefinition().getNumVolumesPerHypercube();
		ByteBuffer b = ByteBuffer.wrap(seisio.readFrameHeaders((hypercube * volumes + volume) * frames + frameIndex));
		b.order(seisio.getDataDefinition().getByteOrderString().startsWith("BIG") ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
		PropertyDescription[] props = seisio.getTraceProperties().getTraceProperties();
		frame = new MemoryDataTable();
		for (PropertyDescription p : props)
			frame.addColumn(p.getLabel(), p.getFormatString().startsWith("INT") ? DataType.Int : p.getFormatString().startsWith("LONG") ? DataType.Long : DataType.Double);
		int length = seisio.getHeaderLength();
		for (int t = 0; t < seisio.getGridDefinition().getNumTracesPerFrame(); t++)
		{
			int row = frame.addRow(), base = t * length;
			for (int c = 0; c < props.length; c++)
			{
				int at = base + props[c].getOffset();
				String f = props[c].getFormatString();
				if (f.startsWith("INT")) frame.setInt(row, c, b.getInt(at));
				else if (f.startsWith("LONG")) frame.setLong(row, c, b.getLong(at));
				else if (f.startsWith("FLOAT")) frame.setDouble(row, c, b.getFloat(at));
				else if (f.startsWith("DOUBLE")) frame.setDouble(row, c, b.getDouble(at));
			}
		}
	}

	public DataTable getFrameTable() { return frame; }
}
