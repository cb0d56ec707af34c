/*
 * Builds the Picking menu and its two submenus ("Pick import/export" and "Pick manipulation") on
 * the menu bar it is given. It sends every item click to one actionPerformed, which compares the
 * event source with the stored item fields in a chain of if tests. The 2D-profile and
 * inline/crossline picker items exist only in 3D projects, and the SeisUP items only when the
 * project's Origin setting is SEGY; otherwise those fields stay null and never match an event
 * source. Each branch opens a dialog, runs an action through the project singleton, or opens a
 * widget on the window host. Several branches then broadcast PicksChanged or PickColumnAdded so
 * that other views refresh. Dialogs are either built once with the menu or created on first use
 * and kept.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.PecosCore.Data.DataType;
import com.PecosCore.Data.store.PickDataStore;
import com.PecosCore.Windows.Shared.WindowHost;
import com.PecosCore.util.FileDialogs;
import com.PecosCore.util.AppContext;
import com.PecosCore.util.Broadcaster;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Action.Export.Action_ExportBinaryGLI;
import com.BrasaLin.Action.Export.Action_ExportBinaryGLI_All;
import com.BrasaLin.Action.Export.Action_ExportGLI;
import com.BrasaLin.Action.Export.Action_ExportGLI_LPI;
import com.BrasaLin.Action.Export.Action_ExportSeisupMatrix;
import com.BrasaLin.Action.Export.Action_ExportSyntheticBinaryGLI;
import com.BrasaLin.Action.Import.Action_ImportSeisupMatrix;
import com.BrasaLin.Action.QC.Action_UnkillTraces;
import com.BrasaLin.Action.Picking.Action_InteractiveTrend;
import com.BrasaLin.Action.Picking.Action_PickCount;
import com.BrasaLin.Data.export.FbpVelocityCalc;
import com.BrasaLin.Data.export.LogTimeCalc;
import com.BrasaLin.Windows.Refraction.LinearMoveoutTrendPicksDialog;
import com.BrasaLin.Windows.Refraction.LinearMoveoutTrendTracesDialog;
import com.BrasaLin.Windows.Segy.NumpyExportDialog;
import com.BrasaLin.Windows.Shared.ModelCreationDialog;
import com.BrasaLin.Windows.Synthetic.GliParameterDialog;
import com.BrasaLin.survey.RefractionProject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

// The picking menu
public class PickingMenu implements ActionListener
{
	// Define the menu
	protected JMenu pickingMenu = new JMenu("Picking");

	// Define the menu items
	protected JMenuItem selectOffsetBinSizeItem;

	protected JMenuItem newShotReceiverPickerItem;
	protected JMenuItem newOffsetPickerItem;
	/**
	 * Built only when the project is 3D. Otherwise these stay null, and the identity tests in
	 * actionPerformed can never select them.
	 */
	protected JMenuItem newProfilePickerItem;
	protected JMenuItem newInlineCrosslinePickerItem;
	/**
	 * The multi-panel items always use their own widget classes and never set
	 * AppContext.pickerMode, unlike the single-panel picker items.
	 */
	protected JMenuItem newMultiPanelItem;
	protected JMenuItem newMultiProfilePanelItem;

	/**
	 * Opens Offset2DPickWidget. Like the multi-panel items, it leaves pickerMode unchanged.
	 */
	protected JMenuItem offset2DPickerItem;

	protected JMenuItem generalStacksItem;

	/**
	 * The two linear moveout items each create a fresh dialog object on every click. No reference
	 * to it is kept.
	 */
	protected JMenuItem defineMoveoutTracesItem;
	protected JMenuItem defineMoveoutPicksItem;

	/**
	 * Opens the reusable EnergyPickDialog. When the user confirms, the dialog builds and runs the
	 * energy pipeline itself.
	 */
	protected JMenuItem energyItem;
	protected JMenuItem computeNoiseItem;
	/**
	 * Runs Action_UnkillTraces straight away. No confirmation is asked first.
	 */
	protected JMenuItem unkillAllItem;
	protected JMenuItem prepareMoveoutItem;

	protected JMenuItem computeFoldItem;

	/**
	 * The three single-project GLI exports ask whether to apply the polygon limit, but only when
	 * the project polygon is valid.
	 */
	protected JMenuItem exportGliItem;
	protected JMenuItem exportGliLinePointItem;
	protected JMenuItem exportGliBinaryItem;
	protected JMenuItem exportGliBinaryAllItem;
	protected JMenuItem exportSyntheticGliItem;

	/**
	 * Created only for projects whose Origin setting equals SEGY, ignoring case. Otherwise both
	 * stay null.
	 */
	protected JMenuItem exportSeisupItem;
	protected JMenuItem importSeisupItem;

	// Import/export pick file submenu
	protected JMenu pickImportExportMenu = new JMenu("Pick import/export");

	/**
	 * Items in the import/export submenu are created in display order. Separators group them by
	 * the key used to match picks to traces.
	 */
	protected JMenuItem importGli3dItem;

	protected JMenuItem importAsciiItem;
	protected JMenuItem exportAsciiItem;

	protected JMenuItem exportBinaryCoordsItem;

	protected JMenuItem importFfidItem;
	protected JMenuItem exportFfidItem;

	protected JMenuItem importFfidReceiverItem;
	protected JMenuItem exportFfidReceiverItem;

	protected JMenuItem importCombinedLinePointItem;
	protected JMenuItem exportCombinedLinePointItem;

	protected JMenuItem importLinePointItem;
	protected JMenuItem exportLinePointItem;

	// Pick manipulation submenu
	protected JMenu pickManipulationMenu = new JMenu("Pick manipulation");

	// Add the version
	protected JMenuItem addPickVersionItem;

	/**
	 * Uses the PickCopyDialog singleton rather than a field of this class. That dialog's copied
	 * flag decides whether PicksChanged is broadcast.
	 */
	protected JMenuItem copyPicksItem;

	/**
	 * Uses the PickMathDialog singleton. Its modified flag decides whether PicksChanged is
	 * broadcast.
	 */
	protected JMenuItem pickMathItem;

	// Simple column math items
	protected JMenuItem exportPicksItem;
	/**
	 * Both kill items share one dialog class but use separate instances. Each broadcast depends on
	 * that instance's own killed flag.
	 */
	protected JMenuItem killPicksItem;
	protected JMenuItem killOffsetItem;
	/**
	 * Doubles every non-negative value in the FBP_User column. The work runs directly on the event
	 * thread rather than through runAction.
	 */
	protected JMenuItem doublePicksItem;

	// Synthetic option items
	protected JMenuItem syntheticV0Item;
	/**
	 * Both synthetic items ask before overwriting user picks. Each then runs a calculator on a new
	 * pick store session.
	 */
	protected JMenuItem syntheticFlatItem;

	// The dialogs to manipulate picks
	protected AddPickColumnDialog pickVersionDialog = new AddPickColumnDialog();
	/**
	 * Built once when the menu is constructed, so every click reuses the same dialog instance.
	 */
	protected ExportColumnDialog exportPicksDialog = new ExportColumnDialog();

	// The dialogs to kill picks
    protected KillPicksDialog killPicksDialog = new KillPicksDialog(false);
    /**
     * Built with true, unlike killPicksDialog, which is built with false. Both are created once
     * with the menu.
     */
    protected KillPicksDialog killOffsetDialog = new KillPicksDialog(true);

	/**
	 * Created on the first synthetic GLI export and reused afterwards. Its home directory and
	 * parameter store supply the action's inputs.
	 */
	protected GliParameterDialog syntheticWindow;

	// The numPy export panel
	protected NumpyExportDialog numpyWindow;

	/**
	 * Created on the first energy click and reused. Its text fields are not reset by showDialog,
	 * so they keep the last values typed.
	 */
	protected EnergyPickDialog energyDialog;

	/**
	 * Package-private, and created lazily by runV0Synthetic and runFlatSynthetic. The flat
	 * dialog's fields are reset on every use; the V0 dialog's are not.
	 */
	ModelCreationDialog v0Dialog;
	ModelCreationDialog flatLayersDialog;

	/**
	 * Created lazily on the first noise click. computeNoise runs only when the dialog reports
	 * accepted.
	 */
	protected NoiseLevelDialog noiseDialog;


	// Create the menu
	public PickingMenu(JMenuBar menuBar)
	{
		// Any exception here is logged, and the menu keeps whatever items were added before the
		// failure.
		try
		{
			// Get a handle to the project
			RefractionProject project = RefractionProject.getInstance();

			// A missing Origin setting defaults to "Error", which never equals SEGY. The result
			// only decides whether the SeisUP items are built; actionPerformed computes the flag
			// again on each click.
			boolean segyProject = project.getProjectSettings().getString("Origin", "Error").equalsIgnoreCase("SEGY");

			// Show 3D picker menu items
			boolean make3DMenu = project.is3D();

			// Set up the menu
			menuBar.add(pickingMenu);

			// createMenuItem adds each item to the menu in call order, so the order of these calls
			// is the on-screen order.
			selectOffsetBinSizeItem = createMenuItem(pickingMenu, "Select offset bin size for all offset-plane picker windows");
			pickingMenu.addSeparator();

			newShotReceiverPickerItem = createMenuItem(pickingMenu, "New picker window - shot/receiver/bin plane");
			newOffsetPickerItem = createMenuItem(pickingMenu, "New picker window - offset plane (works best with 2D)");

			// Only 3D projects get the profile and inline/crossline picker variants. Both open
			// BasicPickWidget_V2 with different pickerMode values.
			if (make3DMenu)
			{
				newProfilePickerItem = createMenuItem(pickingMenu, "New picker window - offset plane using 2D profiles");
				newInlineCrosslinePickerItem = createMenuItem(pickingMenu,
						"New picker window - offset plane using inlines/crosslines");
			}

			pickingMenu.addSeparator();
			newMultiPanelItem = createMenuItem(pickingMenu,
					"New picker window - Multi-panel display (shot plane only!)");

			newMultiProfilePanelItem = createMenuItem(pickingMenu,
											"New picker window - Multi-panel profile display (offset plane) ");
			offset2DPickerItem = createMenuItem(pickingMenu, "New picker window - 2D Offset Picker");

			pickingMenu.addSeparator();
			prepareMoveoutItem = createMenuItem(pickingMenu, "Prepare interactive moveout trend data");

			pickingMenu.addSeparator();

			defineMoveoutTracesItem = createMenuItem(pickingMenu, "Define linear moveout trend using traces");
			defineMoveoutPicksItem = createMenuItem(pickingMenu, "Define linear moveout trend using picks");

			pickingMenu.addSeparator();
			generalStacksItem = createMenuItem(pickingMenu, "General shot/receiver stacks");

			pickingMenu.addSeparator();

			// Populate the import/export menu
			pickingMenu.add(pickImportExportMenu);

			// From here on, items go into the import/export submenu, which was itself added to
			// pickingMenu just above.
			importGli3dItem = createMenuItem(pickImportExportMenu, "Import picks using coordinates - GLI3D file");

			importAsciiItem = createMenuItem(pickImportExportMenu, "Import picks using coordinates - ASCII format");
			exportAsciiItem = createMenuItem(pickImportExportMenu, "Export picks using coordinates - ASCII format");

			exportBinaryCoordsItem = createMenuItem(pickImportExportMenu, "Export picks using coordinates - Binary format");

			pickImportExportMenu.addSeparator();

			importFfidItem = createMenuItem(pickImportExportMenu, "Import picks using FFID/Channel");
			exportFfidItem = createMenuItem(pickImportExportMenu, "Export picks using FFID/Channel");

			pickImportExportMenu.addSeparator();

			importFfidReceiverItem = createMenuItem(pickImportExportMenu,
					"Import picks using FFID/Receiver PointNumber");
			exportFfidReceiverItem = createMenuItem(pickImportExportMenu,
					"Export picks using FFID/Receiver PointNumber");

			pickImportExportMenu.addSeparator();

			importCombinedLinePointItem = createMenuItem(pickImportExportMenu,
					"Import picks using combined LineNumber/PointNumber");
			exportCombinedLinePointItem = createMenuItem(pickImportExportMenu,
					"Export picks using combined LineNumber/PointNumber");

			pickImportExportMenu.addSeparator();

			importLinePointItem = createMenuItem(pickImportExportMenu,
					"Import picks using separate LineNumber/PointNumber");
			exportLinePointItem = createMenuItem(pickImportExportMenu,
					"Export picks using separate LineNumber/PointNumber");

			// Populate the pick manipulation menu
			pickingMenu.add(pickManipulationMenu);

			// Pick manipulation items. The two synthetic items below the separator overwrite user
			// picks after asking for confirmation.
			addPickVersionItem = createMenuItem(pickManipulationMenu, "Add first break pick version");
			copyPicksItem =  createMenuItem(pickManipulationMenu, "Copy first break picks");
			pickMathItem =  createMenuItem(pickManipulationMenu, "Simple first break pick math");

			exportPicksItem = createMenuItem(pickManipulationMenu, "Export first break picks");

			killPicksItem = createMenuItem(pickManipulationMenu, "Kill first break picks");
			killOffsetItem = createMenuItem(pickManipulationMenu, "Kill first break picks inside offset range");
			doublePicksItem = createMenuItem(pickManipulationMenu, "Double the first break picks");

			pickManipulationMenu.addSeparator();

			syntheticV0Item = createMenuItem(pickManipulationMenu, "Synthetic first break picks - V0 + K Z");
			syntheticFlatItem = createMenuItem(pickManipulationMenu, "Synthetic first break picks - Flat refractors");

			pickingMenu.addSeparator();
			computeFoldItem = createMenuItem(pickingMenu,
					"Compute fold, pick counts, offset ranges for the shots and receivers");

			// Compute trace noise level and set up killing bad traces
			computeNoiseItem = createMenuItem(pickingMenu, "Compute shot/receiver noise levels, kill noisy traces");
			// The energy item sits with the noise item because both analyse trace amplitudes
			// rather than edit picks.
			energyItem = createMenuItem(pickingMenu, "Compute the energy in a time window");

			unkillAllItem = createMenuItem(pickingMenu, "Un-kill all traces");

			exportGliItem = createMenuItem(pickingMenu, "Export GLI");

			exportGliLinePointItem = createMenuItem(pickingMenu, "Export GLI - use Line/Point/Index");

			exportGliBinaryItem = createMenuItem(pickingMenu, "Export GLI - use custom binary format");
			exportGliBinaryAllItem = createMenuItem(pickingMenu, "Export GLI - use custom binary format - ALL PROJECTS");

			exportSyntheticGliItem = createMenuItem(pickingMenu, "Export synthetic GLI - use custom binary format");

			pickingMenu.addSeparator();

			// SeisUP import and export are offered only for SEG-Y origin projects. Both also check
			// for the shot table's SSPN column when clicked.
			if (segyProject)
			{
				pickingMenu.addSeparator();

				exportSeisupItem = createMenuItem(pickingMenu, "Export SeisUP pick file");
				importSeisupItem = createMenuItem(pickingMenu, "Import SeisUP pick file");
			}
		}
		catch (Exception ex)
		{
			// A failure in project lookup or menu building is logged rather than thrown, so the
			// rest of the application can still start.
			ErrorLogger.logException(ex);
		}
	}

	// Create a menu
	protected JMenuItem createMenuItem(JMenu menu, String menuText)
	{
		// Registers this object as the listener, so every item routes to actionPerformed. On an
		// exception it logs and returns null, leaving that field null.
		try
		{
			// Add an item
			JMenuItem item = new JMenuItem(menuText);

			menu.add(item);
			item.addActionListener(this);

			return item;
		}
		catch (Exception ex)
		{
			ErrorLogger.logException(ex);
		}

		return null;
	}

	// Double the first break picks
	protected void doubleFirstBreakPicks()
	{
		try
		{
			// Opens a new session on the pick store and returns without changes if the FBP_User
			// column is absent.
			PickDataStore.PickDataSession session = RefractionProject.getInstance().getPickStore().openSession();

			if (!session.hasColumn("FBP_User")) return;

			int index = session.getColumnIndex("FBP_User");

			for (long row = 0; row < session.getRowCount(); row++)
			{
				// Negative times are skipped, so a value below zero is left unchanged, while 12.5
				// becomes 25.0. A value of 0 is doubled to 0.
				float time = session.getFloat(row, index);

				if (time >= 0)
				{
					session.setFloat(row, index, 2 * time);
				}

				// Prints progress at row 0 and every 200000 rows after that.
				if (row % 200000 == 0)
				{
					System.out.println("n = " + row);
				}
			}

			// Reached only after the loop finishes. An exception inside the loop skips this commit
			// and goes straight to the log.
			session.commit();
		}
		catch (Exception ex)
		{
			ErrorLogger.logException(ex);
		}
	}

	// Run the V0 + kZ synthetic option
	protected void runV0Synthetic()
	{
		try
		{
			// Only an explicit OK continues. Cancel or closing the box returns before any dialog
			// or worker is created.
			if (JOptionPane.showConfirmDialog(null, "This will overwrite user picks with synthetics!!!", "Confirm overwrite", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null) != JOptionPane.OK_OPTION) return;

			// Allocate the dialog
			if (v0Dialog == null)
			{
				// Created once and then reused. Its fields are not preset here, so they show
				// whatever was entered last time.
				v0Dialog = new ModelCreationDialog(null, "V0 + kz", "V0", "Depth", "Vel at depth");
			}

			// Display the dialog
			v0Dialog.showDialog();

			// The calculation runs only when the user confirmed the dialog.
			if (!v0Dialog.confirmed) return;

			double v0 = v0Dialog.getFieldDouble(0, 3000, 500, 10000);
			double z = v0Dialog.getFieldDouble(1, 500, 100, 2000);
			// The values passed for Vel at depth are derived from the V0 just read (v0 + 100 and
			// v0 + 50). They therefore follow the entered V0.
			double vz = v0Dialog.getFieldDouble(2, v0 + 100, v0 + 50, 30000);

			// Gradient per unit depth. For example, V0 3000 with a velocity of 4000 at depth 500
			// gives (4000 - 3000) / 500 = 2.
			double decayFactor = (vz - v0) / z;

			// Create the worker to do a calculation
			LogTimeCalc worker = new LogTimeCalc();

			// Pass in the calculation parameters
			worker.decayFactor = decayFactor;
			worker.baseVelocity = v0;

			// Run the worker
			worker.process(RefractionProject.getInstance().getPickStore().openSession(), null);

			// Shown once process returns without throwing. An exception skips this message and is
			// logged instead.
			JOptionPane.showMessageDialog(null,"Finished", "Finished", JOptionPane.INFORMATION_MESSAGE);
		}
		catch (Exception ex)
		{
			ErrorLogger.logException(ex);
		}
	}

	// Run the flat synthetic option
	protected void runFlatSynthetic()
	{
		try
		{
			// Same overwrite confirmation as the V0 option. Anything but OK returns.
			if (JOptionPane.showConfirmDialog(null, "This will overwrite user picks with synthetics!!!", "Confirm overwrite", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null) != JOptionPane.OK_OPTION) return;

			// Allocate the dialog
			if (flatLayersDialog == null)
			{
				flatLayersDialog = new ModelCreationDialog(null, "Flat layers", "V0",
						"Z1", "V1",
						"Z2", "V2");
			}

			// The fields are reset to these preset texts on every run, so earlier entries are not
			// kept: V0 3000, Z1 600, V1 6000.
			flatLayersDialog.setFieldText(0, "3000");
			flatLayersDialog.setFieldText(1, "600");
			flatLayersDialog.setFieldText(2, "6000");

			// Z2 is preset to 0 and V2 to 9000.
			flatLayersDialog.setFieldText(3, "0");
			flatLayersDialog.setFieldText(4, "9000");

			// Display the dialog
			flatLayersDialog.showDialog();

			if (!flatLayersDialog.confirmed) return;

			double v0 = flatLayersDialog.getFieldDouble(0, 3000, 500, 10000);
			// Z1 is read with the values 100, -100 and 100000.
			double z1 = flatLayersDialog.getFieldDouble(1, 100, -100, 100000);
			double v1 = flatLayersDialog.getFieldDouble(2, v0 + 100, v0 + 50, 30000);

			// Z2's values are derived from Z1 and all lie below it. With Z1 = 600 they are 200,
			// -4400 and 550.
			double z2 = flatLayersDialog.getFieldDouble(3, z1 - 400, z1 - 5000, z1 - 50);
			// V2's values are derived from V1 in the same way that V1's are derived from V0.
			double v2 = flatLayersDialog.getFieldDouble(4, v1 + 100, v1 + 50, 30000);

			// Create the worker to do a calculation
			FbpVelocityCalc worker = new FbpVelocityCalc();

			// Pass in the calculation parameters
			worker.velocities[0] = v0;

			// Index 0 of the velocity array holds V0; indices 1 and 2 pair with the elevations set
			// below. elevations[0] is not assigned here.
			worker.velocities[1] = v1;
			worker.velocities[2] = v2;

			worker.elevations[1] = z1;
			worker.elevations[2] = z2;

			// Run the worker
			worker.process(RefractionProject.getInstance().getPickStore().openSession(), null);

			JOptionPane.showMessageDialog(null,"Finished", "Finished", JOptionPane.INFORMATION_MESSAGE);
		}
		catch (Exception ex)
		{
			ErrorLogger.logException(ex);
		}
	}

	// Handle the menu selection
	@Override
	public void actionPerformed(ActionEvent ae)
	{
		// Each branch tests the event source by identity. Most return when done. The noise and
		// both binary export branches do not return, but the later tests then fail because the
		// source is a single item.
		try
		{
			RefractionProject project = RefractionProject.getInstance();

			// Computed again on each click. Only the export-picks branch uses it.
			boolean segyProject = project.getProjectSettings().getString("Origin", "Error").equalsIgnoreCase("SEGY");
			// The window host opens the picker and stack widgets by class name.
			WindowHost desktop = AppContext.getInstance().getWindowHost();

			if (ae.getSource() == prepareMoveoutItem)
			{
				// A new dialog is built on each click and preset to 5000, 1000 and 30000. Values
				// from earlier runs are not kept here.
				ModelCreationDialog trendDialog = new ModelCreationDialog(null, "Interactive trend parameters",
						"Spatial binning size (ft/m)", "Offset binning size (ft/m)", "Maximum allowed offset");

				trendDialog.setFieldText(0, "5000");
				trendDialog.setFieldText(1, "1000");
				trendDialog.setFieldText(2, "30000");

				trendDialog.showWithButtonText("Apply");

				if (!trendDialog.confirmed) return;

				double spatialBinSize = trendDialog.getFieldDouble(0, 5000, 500, 20000);
				double offsetBinSize = trendDialog.getFieldDouble(1, 1000, 100, 10000);
				double maxOffset = trendDialog.getFieldDouble(2, 30000, 2000, 100000);

				// The argument order is spatial bin, maximum offset, then offset bin. This differs
				// from the dialog's field order, where offset bin comes second.
				project.setInteractiveTrendParameters(spatialBinSize, maxOffset, offsetBinSize);

				// The trend parameters are stored on the project before this action is created and
				// run.
				project.runAction(new Action_InteractiveTrend());

				return;
			}

			if (ae.getSource() == syntheticFlatItem)
			{
				runFlatSynthetic();

				return;
			}

			if (ae.getSource() == syntheticV0Item)
			{
				runV0Synthetic();

				return;
			}

			if (ae.getSource() == selectOffsetBinSizeItem)
			{
				project.selectOffsetBinSize();

				return;
			}

			if (ae.getSource() == importFfidReceiverItem)
			{
				// In every import branch the first argument is false; the export branches pass
				// true. The mode selects which key matches picks to traces.
				PickImportDialog dialog = new PickImportDialog(false, PickImportDialog.PickMode.FFIDPointNumber, true);
				dialog.showDialog();

				return;
			}

			if (ae.getSource() == importFfidItem)
			{
				PickImportDialog dialog = new PickImportDialog(false, PickImportDialog.PickMode.FFID, true);
				dialog.showDialog();

				return;
			}

			if (ae.getSource() == importGli3dItem)
			{
				PickImportDialog dialog = new PickImportDialog(false, PickImportDialog.PickMode.GLI3D, true);
				dialog.showDialog();

				return;
			}

			if (ae.getSource() == importAsciiItem)
			{
				PickImportDialog dialog = new PickImportDialog(false, PickImportDialog.PickMode.Coords, true);
				dialog.showDialog();

				return;
			}

			if (ae.getSource() == importCombinedLinePointItem)
			{
				PickImportDialog dialog = new PickImportDialog(false, PickImportDialog.PickMode.CombinedLinePoint, true);
				dialog.showDialog();

				return;
			}

			if (ae.getSource() == importLinePointItem)
			{
				PickImportDialog dialog = new PickImportDialog(false, PickImportDialog.PickMode.LinePoint, true);
				dialog.showDialog();

				return;
			}

			// The import requires an SSPN column in the shot table and a Channel column in the
			// pick store. A missing column shows an error and stops.
			if (ae.getSource() == importSeisupItem)
			{
				// Check for the existence of the SSPN column
				if (!project.getShotTable().hasColumn("SSPN"))
				{
					JOptionPane.showMessageDialog(null, "Shot table must have SSPN column", "Cannot import picks", JOptionPane.ERROR_MESSAGE);

					return;
				}

				if (!project.getPickStore().openSession().hasColumn("Channel"))
				{
					JOptionPane.showMessageDialog(null, "Trace table must have Channel column", "Cannot import picks", JOptionPane.ERROR_MESSAGE);

					return;
				}

				// Import a SeisUP matrix pick file
				String fileName = FileDialogs.chooseFile();
				// Cancelling the file chooser returns null and ends the import.
				if (fileName == null) return;

				// Get the static shift, in milliseconds
				ModelCreationDialog shiftDialog = new ModelCreationDialog(null, "Pick shift", "Pick shift in milliseconds");
				shiftDialog.setFieldText(0, "0");

				// Cancelling the shift dialog ends the import after the file was chosen, and
				// nothing is run.
				shiftDialog.showWithButtonText("OK");

				if (!shiftDialog.confirmed) return;

				// Create the action
				Action_ImportSeisupMatrix action = new Action_ImportSeisupMatrix();

				action.inputFile = fileName;
				// The shift is read with the values 0, -10000 and 10000.
				action.staticShift = shiftDialog.getFieldDouble(0, 0, -10000, 10000);

				project.runAction(action);

				return;
			}

			if (ae.getSource() == exportSeisupItem)
			{
				// Check for the existence of the SSPN column
				if (!project.getShotTable().hasColumn("SSPN"))
				{
					JOptionPane.showMessageDialog(null, "Shot table must have SSPN column", "Cannot export picks", JOptionPane.ERROR_MESSAGE);

					return;
				}

				// Get the file to export picks to
				String fileName = FileDialogs.chooseSaveFile("txt");
				if (fileName == null) return;

				// Create the export action
				Action_ExportSeisupMatrix action = new Action_ExportSeisupMatrix();

				action.outputPath = fileName;
				// The SeisUP export always writes the FBP_User column. No column choice is
				// offered.
				action.pickColumnName = "FBP_User";

				project.runAction(action);

				return;
			}

			if (ae.getSource() == exportBinaryCoordsItem)
			{
				// The binary coordinate export passes false as the third argument. The ASCII
				// coordinate export below passes true.
				PickImportDialog dialog = new PickImportDialog(true, PickImportDialog.PickMode.Coords, false);
				dialog.showDialog();

				return;
			}

			if (ae.getSource() == exportAsciiItem)
			{
				PickImportDialog dialog = new PickImportDialog(true, PickImportDialog.PickMode.Coords, true);
				dialog.showDialog();

				return;
			}

			// The FFID/receiver export checks only the shot table's FFID column. The FFID/channel
			// export also requires a Channel column in the pick store.
			if (ae.getSource() == exportFfidReceiverItem)
			{
				// Check for the existence of the FFID number column
				if (!project.getShotTable().hasColumn("FFID"))
				{
					JOptionPane.showMessageDialog(null, "Shot table must have FFID column", "Cannot export picks", JOptionPane.ERROR_MESSAGE);

					return;
				}

				PickImportDialog dialog = new PickImportDialog(true, PickImportDialog.PickMode.FFIDPointNumber, true);
				dialog.showDialog();

				return;
			}

			if (ae.getSource() == exportFfidItem)
			{
				// Check for the existence of the FFID number column
				if (!project.getShotTable().hasColumn("FFID"))
				{
					JOptionPane.showMessageDialog(null, "Shot table must have FFID column", "Cannot export picks", JOptionPane.ERROR_MESSAGE);

					return;
				}

				if (!project.getPickStore().openSession().hasColumn("Channel"))
				{
					JOptionPane.showMessageDialog(null, "Trace table must have Channel column", "Cannot export picks", JOptionPane.ERROR_MESSAGE);

					return;
				}

				PickImportDialog dialog = new PickImportDialog(true, PickImportDialog.PickMode.FFID, true);
				dialog.showDialog();

				return;
			}

			if (ae.getSource() == exportCombinedLinePointItem)
			{
				PickImportDialog dialog = new PickImportDialog(true, PickImportDialog.PickMode.CombinedLinePoint, true);
				dialog.showDialog();

				return;
			}

			if (ae.getSource() == exportLinePointItem)
			{
				PickImportDialog dialog = new PickImportDialog(true, PickImportDialog.PickMode.LinePoint, true);
				dialog.showDialog();

				return;
			}

			if (ae.getSource() == doublePicksItem)
			{
				doubleFirstBreakPicks();

				return;
			}

			// The dialog is application-modal, so showDialog blocks until it closes. confirmed is
			// reset on each show and set only by the create button, so Cancel or closing the
			// window skips the worker.
			if (ae.getSource() == energyItem)
			{
			    // Display the dialog
			    if (energyDialog == null) energyDialog = new EnergyPickDialog();
			    energyDialog.showDialog();

			    if (energyDialog.confirmed) energyDialog.runEnergyWorker();

				return;
			}

			if (ae.getSource() == defineMoveoutPicksItem)
			{
				// The dialog object is not stored, so each click creates a fresh one.
				new LinearMoveoutTrendPicksDialog();

				return;
			}

			if (ae.getSource() == defineMoveoutTracesItem)
			{
				new LinearMoveoutTrendTracesDialog(false);

				return;
			}

			if (ae.getSource() == generalStacksItem)
			{
				// The last argument is true only for the stacks widget; every picker widget is
				// opened with false.
				desktop.openWidget(SolutionsStackWidget_General.class.getName(),
						"General shot/receiver stacks", "General shot/receiver stacks",
						true);

				return;
			}

			if (ae.getSource() == offset2DPickerItem)
			{
				desktop.openWidget(Offset2DPickWidget.class.getName(), "2D Offset Picker",
						"2D Offset Picker", false);

				return;
			}

			if (ae.getSource() == newInlineCrosslinePickerItem)
			{
				// The shared AppContext.pickerMode is set before openWidget. Four items open the
				// same BasicPickWidget_V2 class and differ only in this string and the titles.
				AppContext.getInstance().pickerMode = "OffsetInlineCrossline";

				desktop.openWidget(BasicPickWidget_V2.class.getName(),
						"I/C Picker", "Offset plane picker using inlines/crosslines",
						false);

				return;
			}

			if (ae.getSource() == newProfilePickerItem)
			{
				AppContext.getInstance().pickerMode = "OffsetProfile";

				desktop.openWidget(BasicPickWidget_V2.class.getName(), "Profile Picker",
						"Offset plane picker using 2D profiles", false);

				return;
			}

			if (ae.getSource() == newOffsetPickerItem)
			{
				AppContext.getInstance().pickerMode = "Offset";

				desktop.openWidget(BasicPickWidget_V2.class.getName(), "Offset Picker", "Offset Picker",
						false);

				return;
			}

			if (ae.getSource() == newShotReceiverPickerItem)
			{
				AppContext.getInstance().pickerMode = "Standard";

				desktop.openWidget(BasicPickWidget_V2.class.getName(), "Picker", "Picker", false);

				return;
			}

			if (ae.getSource() == newMultiPanelItem)
			{
				desktop.openWidget(BasicPickWidget_MultiplePanel.class.getName(),
						"MultiPicker", "MultiPicker",
						false);

				return;
			}

			if (ae.getSource() == newMultiProfilePanelItem)
			{
				desktop.openWidget(BasicPickWidget_MultipleProfilePanel.class.getName(),
						"MultiProfilePicker", "MultiProfilePicker",
						false);

				return;
			}

			if (ae.getSource() == addPickVersionItem)
			{
			    // Show an error message if no column can be added to the trace table
			    if (project.getPickStore().openSession().isAtColumnLimit(DataType.Float))
			    {
			    	JOptionPane.showMessageDialog(null,  "Unable to add column to trace table",
			    			"Cannot add pick version", JOptionPane.ERROR_MESSAGE);

			    	return;
			    }

				pickVersionDialog.showDialog();

				// PickColumnAdded is broadcast only when the user confirmed the dialog.
				if (pickVersionDialog.confirmed) Broadcaster.broadcast(Broadcaster.BroadcastEvent.PickColumnAdded, null, null);

				return;
			}

			if (ae.getSource() == killOffsetItem)
			{
				killOffsetDialog.showDialog();

				// killOffsetDialog and killPicksDialog are separate instances built with true and
				// false. Each reports through its own `killed` flag.
				if (killOffsetDialog.killed) Broadcaster.broadcast(Broadcaster.BroadcastEvent.PicksChanged, null, null);

				return;
			}

			if (ae.getSource() == killPicksItem)
			{
				killPicksDialog.showDialog();

				if (killPicksDialog.killed) Broadcaster.broadcast(Broadcaster.BroadcastEvent.PicksChanged, null, null);

				return;
			}

			if (ae.getSource() == copyPicksItem)
			{
				// The singleton is shown with a null column. Its copied flag, read after the
				// dialog closes, decides the broadcast.
				PickCopyDialog.getInstance().showWithColumn(null);

				if(PickCopyDialog.getInstance().copied) Broadcaster.broadcast(Broadcaster.BroadcastEvent.PicksChanged, null, null);

				return;
			}

			if (ae.getSource() == pickMathItem)
			{
				PickMathDialog.getInstance().showDialog(null);

				// Tell the world the picks changed
				if (PickMathDialog.getInstance().modified) Broadcaster.broadcast(Broadcaster.BroadcastEvent.PicksChanged, null, null);

				return;
			}

			if (ae.getSource() == exportPicksItem)
			{
			    // Show a warning message if this is not the segy project
			    if (!segyProject)
			    {
			    	// Exporting picks is refused for projects whose Origin is not SEGY. A warning
			    	// is shown instead.
			    	JOptionPane.showMessageDialog(null,  "Only works for SEG-Y projects",
			    			"Cannot export", JOptionPane.WARNING_MESSAGE);

			    	return;
			    }

                // The same dialog instance, built with the menu, is reopened on each use.
                exportPicksDialog.open();

                return;
			}


			if (ae.getSource() == computeFoldItem)
			{
				// Fold and pick counts run as a project action with no parameters.
				project.runAction(new Action_PickCount());

                return;
			}

			if (ae.getSource() == unkillAllItem)
			{
				project.runAction(new Action_UnkillTraces());

                return;
			}

			if (ae.getSource() == computeNoiseItem)
			{
				// The noise dialog is created once. computeNoise runs only when accepted is set
				// after the dialog closes.
				if (noiseDialog == null) noiseDialog = new NoiseLevelDialog();

				noiseDialog.showDialog();

				if (noiseDialog.accepted) noiseDialog.computeNoise();
			}

			if (ae.getSource() == exportGliBinaryAllItem)
			{
				// Select the top level folder
				String topLevelDirectory = FileDialogs.chooseDirectory("Top level directory for export");
				// Cancelling the directory chooser returns null and ends the branch.
				if (topLevelDirectory == null) return;

				Action_ExportBinaryGLI_All action = new Action_ExportBinaryGLI_All();
				// The chosen top-level directory is the action's only input set here.
				action.outputFolder = topLevelDirectory;

				project.runAction(action);
			}

			if (ae.getSource() == exportGliBinaryItem)
			{
				// Get a directory to export GLI in the binary format
				String directoryName = FileDialogs.chooseDirectory("Binary pick files  export");
				// Cancelling the directory chooser returns before any action is created.
				if (directoryName == null) return;

				// Export using the binary format
				Action_ExportBinaryGLI action = new Action_ExportBinaryGLI();

				// The polygon question is asked only when the project has a polygon. Otherwise
				// filterEnabled and filter keep the values the action was created with. Closing
				// the question box counts as No.
				if (project.getPolygon().isValid())
				{
					action.filterEnabled = JOptionPane.showConfirmDialog(null, "Apply polygon limit",
							"", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;

					action.filter = project.getPolygon();
				}

				action.outputFolder = directoryName;

				project.runAction(action);
			}

			if (ae.getSource() == exportSyntheticGliItem)
			{
				// Display the Synthetic export window
				if (syntheticWindow == null) syntheticWindow = new GliParameterDialog();

				syntheticWindow.showDialog();

				// Without confirmation nothing is exported. The window keeps its values for the
				// next time it is opened.
				if (!syntheticWindow.confirmed) return;

				// Export synthetics to the target folder
				Action_ExportSyntheticBinaryGLI action = new Action_ExportSyntheticBinaryGLI();

				// The output directory and parameters both come from the synthetic dialog, not
				// from a file chooser.
				action.outputDir = syntheticWindow.getHomeDirectory();
				action.params = syntheticWindow.getParameterStore();

				project.runAction(action);

				return;
			}

			if (ae.getSource() == exportGliLinePointItem)
			{
				// Get the file to export picks to
				String fileName = FileDialogs.chooseSaveFile("txt");
				// Cancelling the save dialog returns before the polygon question is asked.
				if (fileName == null) return;

				// Create the export action
				Action_ExportGLI_LPI action = new Action_ExportGLI_LPI();

				// This action takes the polygon through useExclusion and exclusionPolygon instead
				// of filterEnabled and filter. When the polygon is invalid they keep the action's
				// initial values.
				if (project.getPolygon().isValid())
				{
					action.useExclusion = JOptionPane.showConfirmDialog(null, "Apply polygon limit",
							"", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;

					action.exclusionPolygon = project.getPolygon();
				}

				action.outputPath = fileName;

				project.runAction(action);

				return;
			}

			if (ae.getSource() == exportGliItem)
			{
				// Get the file to export picks to
				String fileName = FileDialogs.chooseSaveFile("gli");
				if (fileName == null) return;

				// Create the export action
				Action_ExportGLI action = new Action_ExportGLI();

				// The same polygon question as the binary export, using the filterEnabled and
				// filter fields.
				if (project.getPolygon().isValid())
				{
					action.filterEnabled = JOptionPane.showConfirmDialog(null, "Apply polygon limit",
							"", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;

					action.filter = project.getPolygon();
				}

				// The file path comes from a chooser filtered to the gli extension.
				action.outputFile = fileName;

				project.runAction(action);

				return;
			}
		}
		catch (Exception ex)
		{
			// An exception in any branch is logged here, and the menu stays usable for later
			// clicks.
			ErrorLogger.logException(ex);
		}
	}
}
