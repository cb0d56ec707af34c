/*
 * Builds a Sort menu on the given menu bar and dispatches its clicks in actionPerformed by
 * comparing the event source with the stored items. Bin sort and sparse CMP items are created only
 * when the project reports 3D, while the receiver sort items are always created. Creating a sort
 * runs an external merge sort action on the project and then refreshes all data; removing one
 * calls the project's matching remove method.
 */
package com.BrasaLin.Windows.Refraction.Database;

import com.PecosCore.util.AppContext;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.Windows.Shared.WindowHost;
import com.BrasaLin.Action.Sort.Action_CreateSparseCmpGathers;
import com.BrasaLin.Action.Sort.Action_ExternalMergeSort;
import com.BrasaLin.Windows.Shared.ModelCreationDialog;
import com.BrasaLin.survey.RefractionProject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

public class SortMenu implements ActionListener
{
	protected JMenu sortMenu = new JMenu( "Sort" );
	protected JMenuItem sparseCmpItem;
	protected JMenuItem binSortItem;
	protected JMenuItem removeBinSortItem;
	protected JMenuItem receiverSortItem;
	protected JMenuItem removeReceiverSortItem;

	public SortMenu( final JMenuBar menuBar )
	{
		try
		{
			menuBar.add( sortMenu );

			// In a project that is not 3D these three fields stay null, so their branches in
			// actionPerformed never run.
			if ( RefractionProject.getInstance().is3D() )
			{
				binSortItem = createMenuItem( sortMenu, "Create bin sort" );
				removeBinSortItem = createMenuItem( sortMenu, "Remove bin sort" );

				sortMenu.addSeparator();

				sparseCmpItem = createMenuItem( sortMenu, "Create sparse CMP gathers" );

				sortMenu.addSeparator();
			}

			receiverSortItem = createMenuItem( sortMenu, "Create receiver sort" );
			removeReceiverSortItem = createMenuItem( sortMenu, "Remove receiver sort" );

			sortMenu.addSeparator();
		}
		catch ( final Exception exception )
		{
			ErrorLogger.log( exception );
		}
	}

	/**
	 * Appends the item, registers this object as its listener, and returns null after logging any
	 * failure.
	 */
	protected JMenuItem createMenuItem( final JMenu menu, final String menuItemText )
	{
		try
		{
			final JMenuItem menuItem = new JMenuItem( menuItemText );
			menu.add( menuItem );
			menuItem.addActionListener( this );
			return menuItem;
		}
		catch ( final Exception exception )
		{
			ErrorLogger.log( exception );
		}

		return null;
	}

	@Override // ActionListener
	public void actionPerformed( final ActionEvent actionEvent )
	{
	    try
		{
			@SuppressWarnings( "unused" )
			WindowHost windowHost = AppContext.getInstance().getWindowHost();

			// Four doubles from fields 0 to 3 are copied onto the action before it runs; this
			// branch does not return, but no later test matches the same source.
			if ( actionEvent.getSource() == sparseCmpItem )
			{
				// create the sparse gathers
				ModelCreationDialog dialog = new ModelCreationDialog(
					null,
					"Create sparse CMP gathers",
					"CMP spacing (ft/m)",
					"Bin radius (ft/m)",
					"Minimum offset",
					"Maximum offset" );

				dialog.showWithButtonText( "Create CMP gathers" );

				if ( ! dialog.confirmed )
					return;

				Action_CreateSparseCmpGathers createCmpGathers = new Action_CreateSparseCmpGathers();
				createCmpGathers.gatherSpacing = dialog.getFieldDouble( 0, 2000, 200, 12000 );
				createCmpGathers.gatherWidth = dialog.getFieldDouble( 1, 100, 25, 2000 );
				createCmpGathers.minOffset = dialog.getFieldDouble( 2, 0, 0, 50000 );
				createCmpGathers.maxOffset = dialog.getFieldDouble( 3, 20000, 0, 50000 );
				RefractionProject.getInstance().runAction( createCmpGathers );
			}

			// bin sorts
			{
				if ( actionEvent.getSource() == removeBinSortItem )
				{
					RefractionProject.getInstance().removeBinSort();
					return;
				}
			}

			// receiver sorts
			{
				if ( actionEvent.getSource() == removeReceiverSortItem )
				{
					RefractionProject.getInstance().removeReceiverSort();
					return;
				}

				if ( actionEvent.getSource() == receiverSortItem )
				{
					// The sort key is ReceiverID alone with null as the second key, while the bin
					// sort passes Inline and Crossline; refreshAll runs after runAction returns.
					Action_ExternalMergeSort sort = new Action_ExternalMergeSort( "ReceiverID", null );
					RefractionProject.getInstance().runAction( sort );
					RefractionProject.getInstance().refreshAll();
					return;
				}
			}


			if ( actionEvent.getSource() == binSortItem )
			{
				Action_ExternalMergeSort sort = new Action_ExternalMergeSort( "Inline", "Crossline" );
				RefractionProject.getInstance().runAction( sort );
				RefractionProject.getInstance().refreshAll();
				return;
			}
		}
		catch ( final Exception exception )
		{
			ErrorLogger.log( exception );
		}
	}
}
