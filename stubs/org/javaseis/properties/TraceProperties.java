// Stand-in for JavaSeis's TraceProperties (the trace-header properties of a JavaSeis data set), written from the calls of JavaSeisViewerWidget.
package org.javaseis.properties;

public class TraceProperties
{
	protected PropertyDescription[] properties;

	public TraceProperties(PropertyDescription[] properties) { this.properties = properties; }

	public PropertyDescription[] getTraceProperties() { return properties; }
}
