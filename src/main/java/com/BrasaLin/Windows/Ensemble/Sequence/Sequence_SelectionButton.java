package com.BrasaLin.Windows.Ensemble.Sequence;

import com.PecosCore.ensemble.processing.EnsembleSource;
import com.PecosCore.ensemble.worker.EnsembleWorker;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Ensemble.Worker.EnsembleWorkerRegistry;
import com.BrasaLin.graphics.IconFactory;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/*----------------------------  
		  Sequence_SelectionButton.java
		  ---------------------------- 
This button shows a popup menu of workers, one submenu per category.
When a worker is selected, a new instance of it is passed to the listener.

 */

public class Sequence_SelectionButton
	extends JButton
	implements ActionListener, MouseListener
{

/**
 * Held weakly by the button. The caller must keep its own reference, or a selection is silently
 * dropped.
 */
public interface WorkerListener { void onWorkerSelected( EnsembleWorker worker ); }

protected EnsembleSource sequence;

protected WeakReference<WorkerListener> listenerRef;

/**
 * Holds a registry worker only to get its class and title. That worker is never handed out itself.
 */
protected static class WorkerMenuItem extends JMenuItem {
	public EnsembleWorker worker;
	public WorkerMenuItem( EnsembleWorker worker ) {
		setText(worker.getTitle());
		this.worker = worker;
		}
	} // inner menu class
	
protected JPopupMenu popupMenu = null;
protected boolean onlyEnabledWorkers = true;

public Sequence_SelectionButton( EnsembleSource sequence, boolean onlyEnabledWorkers, WorkerListener listener )
{
try {

	this.sequence = sequence;
	this.onlyEnabledWorkers = onlyEnabledWorkers;
	listenerRef = new WeakReference<WorkerListener>(listener);
	URL url = IconFactory.getBitmapUrl("Add.png");
	
	setToolTipText("Add"); 
	
	if( url != null ) {
		// If Add.png cannot be found, the button shows the text "Add" instead of an icon.
		setIcon(new ImageIcon( url, "Add" ) );
		}
	else {
		setText( "Add" );
		}

	addMouseListener( this );

} catch(Exception ex) { ErrorLogger.log(ex); }
}

public void actionPerformed( ActionEvent e ) 
{
try {
	
	if( e.getSource() instanceof WorkerMenuItem ) {

		WorkerMenuItem mi = (WorkerMenuItem) e.getSource();
		Class cls = mi.worker.getClass();
		getClass().getClassLoader();
					
		// Pass a new instance of the selected worker class to the listener.
		WorkerListener listener = listenerRef.get();
		// Needs a public no-argument constructor. If creation fails, the exception is logged and
		// the listener is not called.
		if( listener != null ) listener.onWorkerSelected( (EnsembleWorker) cls.newInstance() );
		
		}
	
} catch(Exception ex) { ErrorLogger.log(ex); }
}

public void mouseClicked(MouseEvent arg0) { ; }

public void mouseEntered(MouseEvent arg0) { ; }

public void mouseExited(MouseEvent arg0) { ; }

/* ****************************************
 *             Methods
 **************************************** */
protected void showWorkerMenu( MouseEvent e )
{
try {

	// Spawns a popup menu of choices, built once on first use.
	// If the user selects an item, actionPerformed passes it to the listener.
	
	
	if( popupMenu == null ) {
	
		EnsembleWorkerRegistry registry = EnsembleWorkerRegistry.getInstance();
		
		// Only categories for the sequence's run mode are listed, leaving out disabled workers when
		// onlyEnabledWorkers is set.
		ArrayList<String> category_names = registry.listWorkerNames( 
			onlyEnabledWorkers, sequence.getRunMode()
			);
		
		popupMenu = new JPopupMenu();
		
		// One menu for each category.
		for( String name : category_names ) {
			
			// New category
			JMenu menu = new JMenu(name);
			popupMenu.add( menu );		
			
			// Create worker menu items
			for( EnsembleWorker worker : registry.getWorkersInCategory(name) ) {
				
				WorkerMenuItem userMenuItem = new WorkerMenuItem( worker );
				userMenuItem.addActionListener( this );
				menu.add( userMenuItem );
				
				} // for the workers	
			}	// for the categories
	
		}
		
	// Shown at the press point, relative to the button that received it.
	popupMenu.show( e.getComponent(), e.getX(), e.getY() );
	popupMenu.setVisible(true);
	
} catch(Exception ex) { ErrorLogger.log(ex); }
}

public void mousePressed(MouseEvent e) 
{
try {
	
	// Opens on a mouse press rather than on the button action, so any mouse button opens the menu.
	showWorkerMenu(e);

} catch(Exception ex) { ErrorLogger.log(ex); }
}

public void mouseReleased(MouseEvent arg0) { ; }

} // EOF
