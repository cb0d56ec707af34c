package com.BrasaLin.Windows.Ensemble.Sequence;

import com.PecosCore.ensemble.processing.EnsembleSource;
import com.PecosCore.ensemble.worker.EnsembleWorker;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.graphics.IconFactory;
import com.BrasaLin.graphics.StrokePalette;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import javax.swing.JPanel;

/*----------------------------  
		  Sequence_PaintWidget.java
		  ---------------------------- 
	
Shows the content of a sequence as scrollable rows.
Each row has a flag, the worker name and a detail line:
- Yellow flag and "Turned off" if the worker is disabled.
- Green flag and the execution time if it is okay.
- Red flag and the error text otherwise.
An icon on the right marks workers that are not skipped.
Clicking a row selects it, any key toggles the skipped state of the row under the mouse.

 */

public class Sequence_PaintWidget
	extends JPanel 
	implements ActionBroadcaster.ChangeListener2, ComponentListener, KeyListener, MouseListener, MouseMotionListener, MouseWheelListener
{

	
/**
 * Called at the end of every paintComponent, after the scroll offset has been clamped.
 */
public interface PaintObserver {
	void onPainted( Sequence_PaintWidget source );
	}

/* ****************************************
 *             Members
 **************************************** */

protected ArrayList< WeakReference<PaintObserver> > observers = new ArrayList< WeakReference<PaintObserver> >();

/**
 * Observers are held weakly, so one that nothing else references can be collected. Cleared entries
 * are skipped but stay in the list.
 */
public void addObserver( PaintObserver o )
{
try {
	observers.add( new WeakReference<PaintObserver>(o) );
} catch(Exception ex) { ErrorLogger.log(ex); }
}

protected EnsembleSource sequence;

protected Image errorImage;
protected Image okImage;
protected Image offImage;
protected Image skipImage;
protected Image enabledImage;

// Layout
protected Color highlightColor = new Color(192,255,255);
protected int rowHeight;
/**
 * Pixels scrolled from the top. paintComponent clamps it to the range 0 to contentHeight minus
 * viewHeight.
 */
public int scrollOffset = 0;
public int contentHeight;
public int viewHeight;

// Painting
protected int mouseY=0; // remembered mouse position
protected int textX = 24; 
protected Font labelFont;
protected Font detailFont;

/* ****************************************
 *             Methods
 **************************************** */

public Sequence_PaintWidget( EnsembleSource sequence )
{
try {
	
	this.sequence = sequence;
	this.sequence.addChangeListener(this);

	addComponentListener(this);
	addMouseMotionListener(this);
	addMouseWheelListener(this);
	addMouseListener(this);
	addKeyListener(this);
	
	// Row height and text indent follow the flag icon size.
	rowHeight = IconFactory.flagRedIcon().getIconHeight();
	// Text starts 5 px to the right of the flag icon drawn at x = 0.
	textX = IconFactory.flagRedIcon().getIconWidth() + 5;
	
	skipImage = IconFactory.unlockIcon().getImage();
	enabledImage = IconFactory.lockIcon().getImage();

	errorImage = IconFactory.flagRedIcon().getImage();
	okImage = IconFactory.flagGreenIcon().getImage();
	offImage = IconFactory.flagYellowIcon().getImage();

	labelFont = new Font( "Monospaced", Font.PLAIN,12);
	detailFont = new Font( "Monospaced", Font.PLAIN, 10 );
	
} catch(Exception ex) { ErrorLogger.log(ex); }
} // constructor

@Override
public void paintComponent(Graphics g)
{
try {

	// These sizes are published for the scroll bar composite on each paint.
	viewHeight = getSize().height;
	int viewWidth = getSize().width;
	
	Graphics2D g2 = (Graphics2D) g;
	g2.setColor(Color.WHITE);
	g2.setStroke( StrokePalette.thinStroke );
	
	// Clear background
	g.fillRect(0, 0, viewWidth, viewHeight );
	
	// How many rows?
	contentHeight = rowHeight * sequence.getWorkerCount();
	if( contentHeight <= viewHeight ) {
		// View is at least big as content
		scrollOffset = 0;	// Suppress scrolling
		}
	else {
		int deltaHeight = contentHeight - viewHeight;	// +ve number
		// For example, 10 rows of 20 px give 200 px of content. In a 150 px view the offset is
		// capped at 50, so the last row ends at the bottom edge.
		scrollOffset = Math.min( scrollOffset, deltaHeight ); // Can't scroll beyond the end
		}
	
	// Paint content		
	int rowTop = -scrollOffset;
	for( int i=0; i<sequence.getWorkerCount(); i++ ) {
		
		EnsembleWorker worker = sequence.getWorker(i);
		
		// The selected row is filled before its text and icons, so they are drawn on top of the
		// highlight.
		if( i==sequence.getSelectedIndex() ) {
			// This box is highlighted, but may be off-screen.
			g2.setColor(highlightColor);
			g2.fillRect(0, rowTop, viewWidth, rowHeight );
			} // hightlighted or not 
					
		// Draw bumper bar:
		g2.setColor( Color.LIGHT_GRAY );
		g2.drawLine(0, rowTop + rowHeight, viewWidth, rowTop + rowHeight );
		
		// Paint worker name
		g2.setColor( Color.BLACK );
		g2.setFont( labelFont );
		int th = g2.getFontMetrics().getHeight();
		int textY = rowTop + th;
		g2.drawString( worker.getTitle(), textX, textY );

		// Detail line slightly smaller, at the bottom of the row.
		g2.setFont( detailFont );
		textY = rowTop + rowHeight - 2;
		g2.setColor( Color.red );
		th = g2.getFontMetrics().getHeight();
		// The disabled check comes first, so a disabled worker shows the yellow flag whatever its
		// ok state.
		if( !worker.enabled ) {
			g2.drawImage( offImage, 0, rowTop, null );
			g2.setColor( Color.red );
			g2.drawString( "Turned off", textX, textY );	
			}
		else if( worker.ok ) {
			g2.drawImage( okImage, 0, rowTop, null );
			g2.setColor( Color.BLUE );
			g2.drawString( String.format("Okay, time = %f ms",(float) worker.timeMs), textX, textY );			
			}
		else {
			g2.drawImage( errorImage, 0, rowTop, null );			
			g2.setColor( Color.red );
			g2.drawString( worker.errorText, textX, textY );
			}
			
		// Icon on the right for workers that are not skipped.
		if( !worker.skipped ) {
			g2.drawImage( skipImage, viewWidth - rowHeight, rowTop, null );
			}
		
		rowTop += rowHeight;
		} // For the rows
	
	// Tell the observers, e.g. the scroll bar composite widget, that the list was painted.
	for( WeakReference<PaintObserver> ref : observers ) {
		PaintObserver observer = ref.get();
		if( observer != null ) observer.onPainted(this);
		}
	
} catch(Exception ex) { ErrorLogger.log(ex); }
}

/* ****************************************
 *             Events
 **************************************** */

public void onChange( Object model, Object tag )
{
try {

	// The sequence manages the change notifications. 
	if( model == sequence && sequence.state.changed ) {
		this.repaint();
		}

} catch(Exception ex) { ErrorLogger.log(ex); }
}

public void componentHidden(ComponentEvent e) {}

public void componentMoved(ComponentEvent e) {}

public void componentResized(ComponentEvent e) {}

public void componentShown(ComponentEvent e) {}

public void mouseClicked(MouseEvent e) {} 

public void mouseEntered(MouseEvent e) { 
try {
	// Requests keyboard access when the mouse enters.
	requestFocus();
} catch(Exception ex) { ErrorLogger.log(ex); }
} 

public void mouseExited(MouseEvent e) { }

public void mousePressed(MouseEvent e) { 
try {
	// Converts a view y to a row. For example, with 20 px rows, offset 30 and y 50, the row is
	// 80/20 = 4.
	int idx = (scrollOffset + e.getY())/rowHeight;
	sequence.setSelectedIndex( idx );
	repaint();
} catch(Exception ex) { ErrorLogger.log(ex); }
}

public void mouseReleased(MouseEvent e) { }

public void keyPressed(KeyEvent e) { 
try {

	// Any key toggles the skipped state of the row under the mouse.
	if( sequence.getWorkerCount() < 1 ) return;
	// Uses the last mouseMoved position, not the selection. Key events arrive only because
	// mouseEntered takes focus.
	int idx = (scrollOffset + mouseY)/rowHeight;
	// Stops a point below the last row from indexing past the end of the list.
	if( idx < 0 || idx >= sequence.getWorkerCount() ) return;
	sequence.getWorker(idx).skipped = !sequence.getWorker(idx).skipped;
	repaint();
	
} catch(Exception ex) { ErrorLogger.log(ex); }
}

public void keyReleased(KeyEvent e) {}

public void keyTyped(KeyEvent e) {}

public void mouseDragged(MouseEvent e) { }

public void mouseMoved(MouseEvent e) { 
try {
	mouseY = e.getY();
} catch(Exception ex) { ErrorLogger.log(ex); }
}

public void mouseWheelMoved(MouseWheelEvent e) { }

}
