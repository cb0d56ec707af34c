package com.BrasaLin.Windows.Ensemble.Sequence;

import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.ensemble.processing.EnsembleSource;
import com.PecosCore.ensemble.worker.EnsembleWorker;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.graphics.IconFactory;
import com.BrasaLin.graphics.ToolbarIcon;
import com.BrasaLin.survey.RefractionProject;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
* This class is a split pane that contains the sequence toolbar on
* top and the component of the selected item below.
*/
public class Sequence_SplitterWidget extends JSplitPane
	implements ActionBroadcaster.ChangeListener2, 
				Sequence_SelectionButton.WorkerListener, // notified when a worker is selected
				ActionListener, ListSelectionListener
	{
	/**
	* The sequence object corresponding to this window
	*/
	protected EnsembleSource sequence;
	
	/**
	* The toolbar buttons.
	*/
	protected JButton moveUpButton, moveDownButton, toggleButton, deleteButton, deleteAllButton;
	
	/**
	* The paint composite widget left of the buttons
	*/
	protected Sequence_PaintCompositeWidget paintComposite;
	
	/**
	* The selection button for the items of the sequence
	*/
	protected Sequence_SelectionButton selectionButton;
	
	/**
	* Placeholder of empty panel
	*/
	protected JPanel placeholderPanel = new JPanel();
	
	/**
	* Construct a Sequence_SplitterWidget
	* @param sequence the sequence object that represents contents of this window
	*/
	public Sequence_SplitterWidget(EnsembleSource sequence)
		{
		// A vertical split stacks the toolbar above the editor of the selected worker.
		super(JSplitPane.VERTICAL_SPLIT);
		
		// standard try/catch block
		try
			{
			// The sequence must be stored before subscribing and before buildToolbar, which hands
			// it to the paint composite and the selection button.
			this.sequence = sequence;
			
			// subscribe to changes
			this.sequence.addListener(this); // notify me of changes
			
			// toolbar
			setTopComponent( this.buildToolbar() );
			
			// placeholder
			placeholderPanel.setMinimumSize(new Dimension(300, 300));
			// resetButtons below replaces this with an empty label, so the placeholder only
			// appears once a selected worker has no editor.
			setBottomComponent(placeholderPanel);
			
			// disable buttons
			resetButtons();
			}
			
		// standard catch block
		catch(Exception ex) { ErrorLogger.log(ex); }
		}
	
	/**
	* Refresh the sequence and the paint composite
	*/
	public void refresh()
		{
		// standard catch block
		try
			{
			// do it
			sequence.refresh();
			// paintComposite exists only after buildToolbar succeeded; otherwise the
			// NullPointerException is logged by the catch.
			paintComposite.refresh();
			}
			
		// standard catch block
		catch(Exception ex) { ErrorLogger.log(ex); }
		}
	
	/**
	* Toggle the selected item on or off
	*/
	public void toggleItem()
		{
		// standard catch block
		try
			{
			// do it
			sequence.toggleSelected();
			EnsembleWorker worker = sequence.getSelectedWorker();
			// With no selection there is no worker, and the toggle icon keeps its current face.
			if(worker != null) updateToggleState(worker);
			}
			
		// standard catch block
		catch(Exception ex) { ErrorLogger.log(ex); }
		}
	
	//----------------------------------------------------------------------------------------------
	// Build components
	//----------------------------------------------------------------------------------------------
	
	/**
	* Construct the toolbar above panel
	* @return toolbar component, or null if error
	*/ 
	protected JComponent buildToolbar()
		{
		// standard try/catch block
		try
			{
			//-- Row 0 --
			LinearLayoutWidget row0 = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Horizontal, 0, null);
			
			
			//-- Control buttons --
			
			// add the paint composite
			paintComposite = new Sequence_PaintCompositeWidget(sequence);
			row0.addComponent(paintComposite, 10); // left
			
			LinearLayoutWidget buttons = row0.addLayout(LinearLayoutWidget.Orientation.Vertical,
				0, null, 0);
			
			// the selection button knows whether interactive mode is on
			boolean interactiveMode =
				(sequence.getRunMode() == EnsembleSource.RunMode.Interactive);
			// Interactive mode is read once here, and passing this registers the widget to receive
			// onWorkerSelected.
			selectionButton = new Sequence_SelectionButton
				(sequence, interactiveMode, this);
			buttons.addComponent(selectionButton, 0);
			
			// gap
			buttons.addSpacing(10);
			
			// action buttons
			moveUpButton = IconFactory.addButton(buttons, ToolbarIcon.Up, "Move up", this);
			moveDownButton = IconFactory.addButton(buttons, ToolbarIcon.Down, "Move down", this);
			// The toggle starts with the on icon; updateToggleState swaps icon and tooltip once a
			// worker is shown.
			toggleButton = IconFactory.addButton(buttons, ToolbarIcon.Toggle_OnState, "Turn item off", this);
			
			// another gap
			buttons.addSpacing(10);
			
			deleteButton = IconFactory.addButton(buttons, ToolbarIcon.Delete, "Delete selected item", this);
			deleteAllButton = IconFactory.addButton(buttons, ToolbarIcon.DeleteAll, "Remove all items", this);
			// The buttons exist only after this returns, so the constructor must call it before
			// resetButtons. On failure null becomes the top component.
			return row0;
			
			} // end try
			
		// standard catch block
		catch(Exception ex) { ErrorLogger.log(ex); return null; }
		}
	
	/**
	* React to changes of the sequence
	*/
 	public void onChange(Object source, Object args)
		{
		// standard try/catch block
		try
			{
			// Only changes of this widget's own sequence are handled.
			if(source != sequence) return;
			
			// Both flags may be set at once; an early return in this branch also skips the
			// selection branch below.
			if(sequence.changes.listChanged)
				{
				// reset the buttons
				resetButtons();
				
				// set button enabled
				if(sequence.getWorkerCount() < 1) return;
				int index = sequence.getSelectedIndex();
				// An out-of-range index, such as -1 with no selection, leaves everything as
				// resetButtons disabled it.
				if(index < 0 || index >= sequence.getWorkerCount()) return;					
				// With 3 workers, index 0 enables only down, index 2 only up and index 1 both.
				moveUpButton.setEnabled(index >= 1);
				moveDownButton.setEnabled(index < sequence.getWorkerCount() - 1);
				deleteButton.setEnabled(true);
				toggleButton.setEnabled(true);
				
				// set graphical face
				EnsembleWorker worker = sequence.getWorker(index);
				if( worker.hasEditorComponent() )
					{
					worker.setProject(RefractionProject.getInstance());
					JComponent bottom = worker.getEditorComponent();
					// TODO IS this necessary?
					if(getBottomComponent() == bottom) return;
					// JSplitPane honours minimum sizes, so the divider cannot squeeze the editor
					// below 300 by 300.
					bottom.setMinimumSize(new Dimension(300, 300));
					setBottomComponent(bottom);
					}
				else setBottomComponent(placeholderPanel);
				// The toggle face follows the worker's enabled flag.
				updateToggleState(worker);
				}
			
			// was worker selected?
			if(sequence.changes.selectionChanged)
				{
				// index of worker that was selected
				int index = sequence.getSelectedIndex();
				// Unlike the list branch, buttons are not reset first, so an out-of-range index
				// keeps their previous state.
				if(index < 0 || index >= sequence.getWorkerCount()) return;					
			
				// set button enabled
				moveUpButton.setEnabled(index >= 1);
				moveDownButton.setEnabled(index < sequence.getWorkerCount() - 1);
				deleteButton.setEnabled(true);
				toggleButton.setEnabled(true);
				
				// set graphical face
				EnsembleWorker worker = sequence.getWorker(index);
				if( worker.hasEditorComponent() )
					{
					worker.setProject(RefractionProject.getInstance());
					JComponent bottom = worker.getEditorComponent();
					// TODO IS this necessary?
					if(getBottomComponent() == bottom) return;
					bottom.setMinimumSize(new Dimension(300, 300));
					setBottomComponent(bottom);
					}
				else setBottomComponent(placeholderPanel);
				updateToggleState(worker);					
				}
			}
			
		// standard catch block
		catch(Exception ex) { ErrorLogger.log(ex); }
		}
		
	/**
	* A worker was selected in the selection button
	*
	* @param worker the newly-selected worker
	*/
	@Override
	public void onWorkerSelected(EnsembleWorker worker)
		{
		try
			{
			// Only the sequence selection changes here; the panel and buttons are not touched
			// directly.
			sequence.selectWorker(worker);
			}
		catch(Exception ex) { ErrorLogger.log(ex); }
		
		}
		
	//----------------------------------------------------------------------------------------------
	// Receiving events
	//----------------------------------------------------------------------------------------------
	
	/**
	* The actionPerformed method corresponding to the ActionListener interface
	*
	* @param e information about the event that occured
	*/
	@Override
	public void actionPerformed(ActionEvent e)
		{
		// standard try/catch block
		try
			{
			// Only toggle and remove-all update this widget directly; the other buttons only
			// change the sequence.
			if(e.getSource() == toggleButton)
				{ sequence.toggleSelected();
				EnsembleWorker worker = sequence.getSelectedWorker();
				if(worker != null) updateToggleState(worker); }
			else if(e.getSource() == moveDownButton)
				{ sequence.moveDown(); }
			else if(e.getSource() == moveUpButton)
				{ sequence.moveUp(); }
			else if(e.getSource() == deleteButton)
				{ sequence.deleteSelected(); }
			else if(e.getSource() == deleteAllButton)
				{ sequence.removeAll();
				// After removing all items nothing is selected, so buttons are disabled and the
				// lower pane emptied.
				resetButtons(); }
			}
		
		// standard catch block
		catch(Exception ex) { ErrorLogger.log(ex); }
		}
	
	
	//----------------------------------------------------------------------------------------------
	// Buttons
	//----------------------------------------------------------------------------------------------
	
	/**
	* Reset buttons
	*/
	protected void resetButtons()
		{
		// standard try/catch block
		try
			{
			// set buttons disabled
			moveUpButton.setEnabled(false);
			// deleteAllButton is never disabled here, so remove-all stays available without a
			// selection.
			moveDownButton.setEnabled(false);
			deleteButton.setEnabled(false);
			toggleButton.setEnabled(false);
			
			// empty pane
			setBottomComponent( new JLabel() );
			}
			
		// standard catch block
		catch(Exception ex) { ErrorLogger.log(ex); }
		}
	
	
	/**
	* Update toggle button state
	*/
	protected void updateToggleState(EnsembleWorker worker)
		{
		// standard try/catch block
		try
			{
			if(worker.enabled)
				{
				toggleButton.setIcon(IconFactory.toggleOnIcon());
				// The tooltip names the action the next click performs.
				toggleButton.setToolTipText("Item on - click to turn off");
				}
			else
				{
				toggleButton.setIcon(IconFactory.toggleOffIcon());
				toggleButton.setToolTipText("Item off - click to turn on");
				}
			}
			
		// standard catch block
		catch(Exception ex) { ErrorLogger.log(ex); }
		}
	
	
	
	/**
	* The list selection changed; shows the first item of the sequence
	* @param e information about the event that occured
	*/
	@Override
	public void valueChanged(ListSelectionEvent e)
		{
		// standard try/catch block
		try
			{
			// in middle of selection temporarily
			if(e.getValueIsAdjusting()) return;
			
			System.out.println("valueChanged(ListSelectionEvent e)");
			
			// set button enabled
			resetButtons();
			if(sequence.getWorkerCount() < 1) return;
			// The first worker is always shown, whatever row the event refers to; with one worker
			// both move buttons stay off.
			int index = 0;
			if(index < 0 || index >= sequence.getWorkerCount()) return;					
			moveUpButton.setEnabled(index >= 1);
			moveDownButton.setEnabled(index < sequence.getWorkerCount() - 1);
			deleteButton.setEnabled(true);
			toggleButton.setEnabled(true);
			
			// set graphical face
			EnsembleWorker worker = sequence.getWorker(index);
			// Without an editor the empty label left by resetButtons stays; no project or minimum
			// size is set on this path.
			if( worker.hasEditorComponent() ) setBottomComponent(
				worker.getEditorComponent() );
			updateToggleState(worker);
			}
			
		// standard catch block
		catch(Exception ex) { ErrorLogger.log(ex); }
		
		}
	}
