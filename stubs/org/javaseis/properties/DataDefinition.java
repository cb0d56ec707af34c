// Stand-in for JavaSeis's DataDefinition (data type, trace format and byte order of a JavaSeis data set), written from the calls of JavaSeisViewerWidget.
package org.javaseis.properties;

public class DataDefinition
{
	protected String dataType, traceFormat, byteOrder;

	public DataDefinition(String dataType, String traceFormat, String byteOrder)
	{
		this.dataType = dataType;
		this.traceFormat = traceFormat;
		this.byteOrder = byteOrder;
	}

	public String getDataTypeString() { return dataType; }
	public String getTraceFormatString() { return traceFormat; }
	public String getByteOrderString() { return byteOrder; }
}
