/*
 * Hosts an EnsembleSource sequence, a read-only path field with open, save, save-as and new
 * buttons, and a splitter built over the same sequence. The path field holds the file every save
 * writes to, so the buttons change the target by rewriting that field and then saving or loading.
 * A repeating two-second Swing timer calls actionPerformed, which saves only while the sequence is
 * dirty. All saves go through saveSequence, which does nothing while autoSave is false.
 * getSequence saves before returning the sequence, so callers get it after the file is brought up
 * to date.
 */
package com.BrasaLin.Windows.Ensemble.Sequence;

import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.ensemble.processing.EnsembleSource;
import com.PecosCore.ensemble.worker.EnsembleWorker;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.AppContext;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.FileDialogs;
import com.PecosCore.util.LayoutHelper;
import com.PecosCore.util.NumberFormatter;
import com.BrasaLin.Ensemble.Worker.EnsembleWorkerSequenceIO;
import com.BrasaLin.graphics.IconFactory;
import com.BrasaLin.graphics.ToolbarIcon;
import com.BrasaLin.survey.RefractionProject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.filechooser.FileNameExtensionFilter;

/*----------------------------  
		  Sequence_MainWidget.java
		  ----------------------------------- 
Contains the read-only path field and the open/save/save as/new buttons.
Contains the sequence splitter.
A timer saves the sequence when it is dirty.
 
 */

public class Sequence_MainWidget
	extends LinearLayoutWidget 
	implements ActionBroadcaster.ChangeListener2, ActionListener
{

/* ****************************************
 *             Members
 **************************************** */
 
protected EnsembleSource sequence = null;

/**
 * False while the loaded file could not be read: every save is skipped, so the file is not
 * overwritten, until Save As, New or Open chooses a file.
 */
protected boolean autoSave = true;

protected JTextField pathField = new JTextField();

protected JButton openButton;
protected JButton saveButton;
protected JButton saveAsButton;
protected JButton newButton;

protected Sequence_SplitterWidget splitter;

/**
 * Repeats every 2000 ms once started and reports to actionPerformed on the Swing event thread, so
 * ticks never interleave with button handling.
 */
protected Timer autoSaveTimer = new Timer( 2000, this );
	
/* ****************************************
 *             Methods
 **************************************** */

public Sequence_MainWidget( String name, EnsembleSource.RunMode mode )
{
super( LinearLayoutWidget.Orientation.Vertical, 0, null );
try {

	// The sequence must exist before the splitter, which is built over this same object.
	sequence = new EnsembleSource( mode );
	JComponent controls = buildControls();
	
	splitter = new Sequence_SplitterWidget( sequence );
	addComponent( splitter, 10 );
	
	// A null or empty name falls back to Default, giving Default.SequenceXML in the Sequences
	// folder.
	if( name == null ) name = "Default"; if( name.length() < 1 ) name = "Default";
	loadSequence( AppContext.getInstance().getFolder("Sequences") + "/" + name + ".SequenceXML" );

	// Started only after the first load, so the first tick sees the loaded sequence and its
	// autoSave state; if an earlier step throws, the timer never starts.
	autoSaveTimer.start();
 
} catch(Exception ex) { ErrorLogger.log(ex); }
}

public void pauseSplitter()
{
try {

	splitter.toggleItem();
	
} catch(Exception ex) { ErrorLogger.log(ex); }
}

public void resumeSplitter()
{
try {

	splitter.refresh();
	
} catch(Exception ex) { ErrorLogger.log(ex); }
}

public String getPath()
{
try {
	// Returns "Error" instead of throwing if reading the field fails.
	return pathField.getText();
} catch(Exception ex) { ErrorLogger.log(ex); return "Error"; }
}

public void loadSequence( String path )
{
try {

	// The path is stored before loading, so it becomes the save target even when the load fails.
	pathField.setText( path );
	EnsembleWorkerSequenceIO.loadSequence( sequence, path );
	// The project is attached again after every load.
	sequence.setProject( RefractionProject.getInstance() );
	// A file that is there but could not be read leaves the cleared sequence modified.
	autoSave = !( sequence.isDirty() && new File( path ).exists() );
	
} catch(Exception ex) { ErrorLogger.log(ex); }
}

protected void layoutModificationRow()
{
try {
	
	LinearLayoutWidget row = addLayout( LinearLayoutWidget.Orientation.Horizontal, 0, "Sequence modification", 0 );
	
 } catch(Exception ex) { ErrorLogger.log(ex); }
}

protected JComponent buildControls()
{
try {

	LinearLayoutWidget controls = addLayout( LinearLayoutWidget.Orientation.Vertical, 0, "", 0 );

	pathField = controls.addTextField( "", null, 0 );
	pathField.setEditable( false );
	LayoutHelper.adjustFont(pathField, -2);
	
	// Row
	LinearLayoutWidget buttonRow = controls.addLayout( LinearLayoutWidget.Orientation.Horizontal,0,null,0);
	openButton = IconFactory.addButton( buttonRow, ToolbarIcon.FileOpen, "Open existing sequence", this );
	saveButton = IconFactory.addButton( buttonRow, ToolbarIcon.FileSave, "Save sequence", this );
	saveAsButton = IconFactory.addButton( buttonRow, ToolbarIcon.FileSaveAs, "Save to new file", this );	
	newButton = IconFactory.addButton( buttonRow, ToolbarIcon.FileNew, "New sequence", this );
	buttonRow.addSpacing( 10 );	
	
	return controls;
 
} catch(Exception ex) { ErrorLogger.log(ex); return null; }
}

public EnsembleSource getSequence()
{
try {

	saveSequence();
	return sequence;
	
} catch(Exception ex) { ErrorLogger.log(ex); return null; }
}

/* ****************************************
 *             Events
 **************************************** */


public void onChange( Object model, Object tag )
{
try {
	
	if( model instanceof EnsembleWorker ) {		
		if( tag != null && tag instanceof String ) {
			String s = (String) tag;
			}
		}
 
} catch(Exception ex) { ErrorLogger.log(ex); }
}

public void saveSequence()
{
try {

	if( !autoSave ) return;
	
	// On each save, including timer saves, the project is set and prepareForSave is called before
	// the file is written.
	sequence.setProject( RefractionProject.getInstance() );
	sequence.prepareForSave();
	EnsembleWorkerSequenceIO.saveSequence( sequence, pathField.getText() );
	
} catch(Exception ex) { ErrorLogger.log(ex); }
}

public void actionPerformed( ActionEvent e ) 
{
try {

	if( e.getSource() == autoSaveTimer ) {
		// A clean sequence is not rewritten, so an idle widget leaves the file alone between
		// ticks.
		if( sequence.isDirty() ) {
			saveSequence();
			}
		}
	else if( e.getSource() == saveButton ) {
		saveSequence();
		}
	else if( e.getSource() == saveAsButton ) {
		String path = FileDialogs.chooseSaveFile("SequenceXML");
		// A cancelled dialog returns null and leaves the path, autoSave and the sequence
		// untouched.
		if( path == null ) return;
		String nf = NumberFormatter.ensureExtension( path, "SequenceXML" );
		pathField.setText( nf );
		// A file the user picks re-enables saving, even after an unreadable load had turned it
		// off.
		autoSave = true;
		saveSequence();	
		}
	else if( e.getSource() == newButton ) {
		String path = FileDialogs.chooseSaveFile("SequenceXML");
		if( path == null ) return;
		String nf = NumberFormatter.ensureExtension( path, "SequenceXML" );
		// Clearing comes before the path change and the save, so the empty sequence is written to
		// the new file and the old file keeps its contents.
		sequence.clear();
		pathField.setText( nf );
		autoSave = true;
		saveSequence();
		}
	else if( e.getSource() == openButton ) {
		String path = FileDialogs.chooseFile("Select sequence", new FileNameExtensionFilter("Sequence","SequenceXML") );
		if( path == null ) return;
		// loadSequence recomputes autoSave for the newly opened file.
		loadSequence( path );
		}
	
} catch(Exception ex) { ErrorLogger.log(ex); }
}

} // EOF
