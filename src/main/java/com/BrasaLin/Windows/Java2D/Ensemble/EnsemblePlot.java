/*
 * Holds one plot canvas whose view transform is sized at construction and refit on demand. The
 * constructor clamps each side into 300..2000 pixels, so 100 gives 300 and 5000 gives 2000.
 * refresh reads the canvas's x and y ranges after resetRanges, expands them, sets them on the
 * transform with the inverted layer type and then requests a repaint. If construction fails,
 * widget stays null and refresh only logs the resulting exception.
 */
package com.BrasaLin.Windows.Java2D.Ensemble;

import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.Extent;
import com.BrasaLin.Windows.Java2D.ColorScale;
import com.BrasaLin.Windows.Java2D.PaintContext;
import com.BrasaLin.Windows.Java2D.PlotCanvas;
import com.BrasaLin.Windows.Java2D.ViewTransform;

public class EnsemblePlot {

	public PlotCanvas widget;
	public ViewTransform axis = new ViewTransform();
	public PaintContext paintContext = new PaintContext();
	public ColorScale palette = new ColorScale(30);
	
	public EnsemblePlot(int minX, int minY)
	{
		try
		{
		    int w = Math.max(300, Math.min(minX, 2000));
		    int h = Math.max(300, Math.min(minY, 2000));
		    
		    axis.setScreenSize(w, h);
		    widget = new PlotCanvas(axis, palette);
		}
	    catch(Exception ex)
	    { 
	    	ErrorLogger.logException(ex); 
	    }
	}
	
	public void refresh()
	{
		try
		{
			widget.multiPass = true;
			widget.resetRanges();
			
			Extent xRange = widget.getXRange();
			Extent yRange = widget.getYRange();
			
			xRange.expand(1.0);
			yRange.expand(2.0);
			
			axis.setLayerType(ViewTransform.LayerType.Inverted);
			axis.setXRange(xRange.getMin(), xRange.getMax());
			axis.setYRange(yRange.getMin(), yRange.getMax());
			axis.update();
			widget.requestRepaint();
		}
		catch(Exception ex)
		{ 
			ErrorLogger.logException(ex); 
		}
	}
}
