// Stand-in for JavaSeis's PropertyDescription (one trace-header property: label, format, count, byte offset), written from the calls of JavaSeisViewerWidget.
package org.javaseis.properties;

public class PropertyDescription
{
	protected String label, description, format;
	protected int count, offset;

	public PropertyDescription(String label, String description, String format, int count, int offset)
	{
		this.label = label;
		this.description = description;
		this.format = format;
		this.count = count;
		this.offset = offset;
	}

	public String getLabel() { return label; }
	public String getDescription() { return description; }
	public String getFormatString() { return format; }
	public int getCount() { return count; }
	public int getOffset() { return offset; }
}
