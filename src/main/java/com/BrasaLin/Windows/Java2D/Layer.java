/*
 * Lets a view ask each drawable item for its visibility, pass, drawing, preparation and
 * contribution to the coordinate and value ranges, each keyed by an element id.
 */
package com.BrasaLin.Windows.Java2D;

import com.PecosCore.util.Extent;

public interface Layer
{
	public boolean isVisible(int id);
	public int getLayer(int id);
	public void paint(PaintContext paintContext, int id);
	public void preparePaint(PaintContext paintContext);
	public void writeCoordinates(Extent extentX, Extent extentY, int id);
	public void writeValues(Extent extentV, int id);
}
