// Stand-in for JavaSeis's AxisDefinition (one axis of a JavaSeis data set), written from the calls of JavaSeisViewerWidget.
package org.javaseis.properties;

/**
 * Stores the eight axis values given to its constructor and hands each back unchanged through its
 * own getter.
 */
public class AxisDefinition
{
	protected String label, units, domain;
	protected long length, logicalOrigin, logicalDelta;
	protected double physicalOrigin, physicalDelta;

	public AxisDefinition(String label, String units, String domain, long length, long logicalOrigin, long logicalDelta, double physicalOrigin, double physicalDelta)
	{
		this.label = label;
		this.units = units;
		this.domain = domain;
		this.length = length;
		this.logicalOrigin = logicalOrigin;
		this.logicalDelta = logicalDelta;
		this.physicalOrigin = physicalOrigin;
		this.physicalDelta = physicalDelta;
	}

	public String label() { return label; }
	public String units() { return units; }
	public String domain() { return domain; }
	public long getLength() { return length; }
	public long getLogicalOrigin() { return logicalOrigin; }
	public long getLogicalDelta() { return logicalDelta; }
	public double getPhysicalOrigin() { return physicalOrigin; }
	public double getPhysicalDelta() { return physicalDelta; }
}
