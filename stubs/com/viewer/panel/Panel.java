// Stand-in for the outside panel viewer's Panel (one panel a PanelSource hands the viewer), written from its one user in this
// program, survey.PanelProvider, which only names the type. No registry serves the viewer.
package com.viewer.panel;

public class Panel
{
}
