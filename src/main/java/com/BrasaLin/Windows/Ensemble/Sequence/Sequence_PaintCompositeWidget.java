/*
 * Puts a Sequence_PaintWidget beside a vertical scroll bar and keeps the two in step both ways.
 * After each paint the widget calls onPainted, which copies its scroll offset, view height and
 * content height into the bar. When the user moves the bar, adjustmentValueChanged writes the bar
 * value back as the offset and repaints.
 */
package com.BrasaLin.Windows.Ensemble.Sequence;

import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.ensemble.processing.EnsembleSource;
import com.PecosCore.util.ErrorLogger;

import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import javax.swing.JScrollBar;

/*----------------------------  
		  Sequence_PaintCompositeWidget.java
		  ---------------------------- 
Combines the paint widget with a scroll bar.

 */

public class Sequence_PaintCompositeWidget
	extends LinearLayoutWidget
	implements Sequence_PaintWidget.PaintObserver, AdjustmentListener
{
	
/* ****************************************
 *             Members
 **************************************** */

protected Sequence_PaintWidget paintWidget;
protected JScrollBar scrollBar;
/**
 * Starts true, so bar events before the first paint are ignored. onPainted also sets it while
 * updating the bar, because setValues fires adjustment events that would otherwise write the
 * offset back and trigger another repaint.
 */
protected boolean suppressEvents = true;

/* ****************************************
 *             Methods
 **************************************** */

public Sequence_PaintCompositeWidget( EnsembleSource sequence )
{
super( LinearLayoutWidget.Orientation.Horizontal,0,null );
try {

	paintWidget = new Sequence_PaintWidget( sequence );
	scrollBar = new JScrollBar( JScrollBar.VERTICAL );

	addComponent( paintWidget, 10 );
	addComponent( scrollBar, 0 );

	paintWidget.addObserver( this );
	scrollBar.addAdjustmentListener(this);

} catch(Exception ex) { ErrorLogger.log(ex); }
} // constructor

void refresh()
{
try {

	paintWidget.repaint();
	
} catch(Exception ex) { ErrorLogger.log(ex); }
}

/* ****************************************
 *             Events
 **************************************** */

public void onPainted(Sequence_PaintWidget widget)
{
try {

	suppressEvents = true;
	// When the content fits, for example 4 rows of 20 pixels in a 100-pixel view, the bar is
	// disabled and suppressEvents stays true.
	if( paintWidget.contentHeight - paintWidget.viewHeight <= 0 ) {
		scrollBar.setEnabled(false);
		return;
		}
	else { 
		if( !scrollBar.isEnabled() ) scrollBar.setEnabled(true);
		// With contentHeight 300 and viewHeight 200, the bar spans 0 to 300 with an extent of 200,
		// so its value runs from 0 to 100. That is the same limit the paint widget clamps
		// scrollOffset to.
		scrollBar.setValues( paintWidget.scrollOffset,  paintWidget.viewHeight, 0, paintWidget.contentHeight );
		}
	suppressEvents = false;
	
} catch(Exception ex) { ErrorLogger.log(ex); }
}

public void adjustmentValueChanged(AdjustmentEvent e)
{
try {
	
	if( suppressEvents ) return;

	paintWidget.scrollOffset = scrollBar.getValue();
	paintWidget.repaint();
		
} catch(Exception ex) { ErrorLogger.log(ex); }
} // for the scroll bar

} // EOF
