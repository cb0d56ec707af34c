// Stand-in for the outside panel viewer's PanelSource (the viewer asks a source for its panels by index), written from its one
// implementer in this program, survey.PanelProvider. No registry serves the viewer.
package com.viewer.panel;

public interface PanelSource
{
	public int getPanelCount();

	public Panel getPanel(int index);
}
