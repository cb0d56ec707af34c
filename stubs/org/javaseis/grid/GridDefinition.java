// Stand-in for JavaSeis's GridDefinition (the axes of a JavaSeis data set, samples first), written from the calls of JavaSeisViewerWidget.
package org.javaseis.grid;

import org.javaseis.properties.AxisDefinition;

/**
 * Answers each query from the given axis array; the four count getters read axes 0 to 3, giving 1
 * where an axis is absent.
 */
public class GridDefinition
{
	protected AxisDefinition[] axes;

	public GridDefinition(AxisDefinition[] axes) { this.axes = axes; }

	public int getNumDimensions() { return axes.length; }
	public AxisDefinition getAxis(int index) { return axes[index]; }

	protected long length(int index) { return index < axes.length ? axes[index].getLength() : 1; }

	public long getNumSamplesPerTrace() { return length(0); }
	public long getNumTracesPerFrame() { return length(1); }
	public long getNumFramesPerVolume() { return length(2); }
	public long getNumVolumesPerHypercube() { return length(3); }

	public String getAxisLabelString(int index) { return axes[index].label(); }
	public String getAxisUnitsString(int index) { return axes[index].units(); }
	public String getAxisDomainString(int index) { return axes[index].domain(); }
	public long getAxisLength(int index) { return axes[index].getLength(); }
	public long getAxisLogicalOrigin(int index) { return axes[index].getLogicalOrigin(); }
	public long getAxisLogicalDelta(int index) { return axes[index].getLogicalDelta(); }
	public double getAxisPhysicalOrigin(int index) { return axes[index].getPhysicalOrigin(); }
	public double getAxisPhysicalDelta(int index) { return axes[index].getPhysicalDelta(); }
}
