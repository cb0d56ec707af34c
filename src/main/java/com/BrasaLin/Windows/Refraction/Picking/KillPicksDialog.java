/*
 * Builds a modal dialog that overwrites a chosen pick column of the current pick session by
 * running a kill filter over it. The constructor lays out one of two forms, chosen by
 * offsetRangeMode: an offset-range form, or a form with column-list options, a branch-only check,
 * a polygon widget and four column filter rows. showDialog refreshes the version list, the polygon
 * state and the filter column lists before showing the dialog. Pressing Kill picks rejects
 * protected columns, asks for confirmation, copies every control into a FilterOutput and runs it
 * on the session, with this dialog as the progress listener. The public killed flag tells the
 * caller, once the modal dialog returns, whether a kill ran.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.PecosCore.Windows.Shared.ProgressListener;
import com.PecosCore.Data.picks.session.PickDataSession;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.NumberParser;
import com.PecosCore.Windows.Shared.ComboStringListWrapper;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.export.FilterOutput;
import com.BrasaLin.database.Database;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.Windows.Shared.PolygonUsageWidget;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

// this class defines the dialog that kills picks 
public class KillPicksDialog 
extends JDialog 
implements ProgressListener, ActionListener, ItemListener {

	// this class stores the items for one filter row
	protected class KillFilterRow {
		/**
		 * When this box is unchecked, actionPerformed skips the row entirely, so its table, column
		 * and range are never read.
		 */
		public JCheckBox apply = new JCheckBox("Apply");
		/**
		 * Holds three items in the fixed order Shot, Receiver, Trace; getTable and
		 * refreshColumnLists both rely on that index order, so adding or reordering items means
		 * updating both.
		 */
		public JComboBox<String> table = new JComboBox<String>();
		public ComboStringListWrapper column = new ComboStringListWrapper();
		public JTextField minimum = new JTextField("0");
		public JTextField maximum = new JTextField("1000");
		public KillFilterRow() {
			this.table.addItem("Shot");
			this.table.addItem("Receiver");
			this.table.addItem("Trace");
			this.table.setSelectedIndex(0);
		}
		public double getMinimum() {
			return NumberParser.parseDouble(this.minimum, 0.0, -1.0e30, +1.0e30);
		}
		public double getMaximum() {
			return NumberParser.parseDouble(this.maximum, 0.0, -1.0e30, +1.0e30);
		}
		public String getColumn() {
			// Returns null instead of throwing when the selection cannot be read, and
			// actionPerformed passes that value to addCriterion unchanged.
			try {
				return this.column.getSelectedString();
			}
			catch (Exception e) {
				ErrorLogger.logError(e);
				return null;
			}
		}
		public String getTable() {
			// Maps the combo index to a table name; any index other than 0 or 1, including -1 for
			// no selection, falls through to Trace.
			if (this.table.getSelectedIndex() == 0) {
				return "Shot";
			}
			if (this.table.getSelectedIndex() == 1) {
				return "Receiver";
			}
			return "Trace";
		}
	}
	/**
	 * Filled with four rows in the column-filter form and left empty in offset-range mode, so in
	 * that mode the kill loop adds no criteria and refreshColumnLists does nothing.
	 */
	protected ArrayList<KillFilterRow> rows = new ArrayList<KillFilterRow>();
	
	protected JButton killButton = new JButton("Kill picks");
	protected JButton closeButton = new JButton("Close");
	protected JRadioButton showAllColumnsButton = new JRadioButton("Show all columns");
	protected JRadioButton fbpOnlyButton = new JRadioButton("Just show FBP columns");
	protected ButtonGroup columnModeGroup = new ButtonGroup();
	/**
	 * Its selected entry names the pick column that a kill overwrites; its items come from
	 * populateColumns, which runs on every showDialog and on each column-mode button press.
	 */
	protected ComboStringListWrapper versionCombo = new ComboStringListWrapper();
	protected PolygonUsageWidget polygonWidget = new PolygonUsageWidget();
	protected JCheckBox branchOnlyCheck = new JCheckBox("Only kill picks not assigned to a branch");
	protected JTextField minOffsetField = new JTextField("0");
	protected JTextField maxOffsetField = new JTextField("100000");
	protected JProgressBar progressBar = new JProgressBar();
	/**
	 * Reset to false by showDialog and set true only after filter.process returns without an
	 * exception, so a cancelled prompt, a refused column or a failure all leave it false.
	 */
	public boolean killed = false;

	/**
	 * Fixed at construction: true builds only the version, offset range and progress controls,
	 * while false builds the column mode, branch, polygon and filter row controls instead.
	 */
	protected boolean offsetRangeMode;
	
	// the constructor initializes the dialog
	public KillPicksDialog(boolean offsetRangeMode) {
		try {
			this.offsetRangeMode = offsetRangeMode;
			this.getContentPane().setLayout(new BorderLayout());
			// create the version selector panel
			LinearLayoutWidget controlPanel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 3, null);
			GridLayoutWidget versionPanel = controlPanel.addGrid(3, "Select pick version", 0);
			versionPanel.addRow(0, new JLabel("Version"), this.versionCombo);
			this.versionCombo.selectItem("FBP_User");
			
			// create the column options panel
			if (this.offsetRangeMode == false) {
				LinearLayoutWidget columnOptionPanel = controlPanel.addVerticalPanel(3, "Column options", 0);
				this.columnModeGroup.add(this.fbpOnlyButton);
				this.columnModeGroup.add(this.showAllColumnsButton);
				this.fbpOnlyButton.addActionListener(this);
				this.showAllColumnsButton.addActionListener(this);
				columnOptionPanel.addComponent(this.fbpOnlyButton, 0);
				columnOptionPanel.addComponent(this.showAllColumnsButton, 0);
				// Selecting the button from code does not fire its action listener, so the version
				// list is first filled by populateColumns in showDialog.
				this.fbpOnlyButton.setSelected(true);
			}
			
			// create the offset range options panel
			if (this.offsetRangeMode == true) {
				GridLayoutWidget offsetRangePanel = controlPanel.addGrid(3, "Offset range options", 0);
				offsetRangePanel.addRow(0, new JLabel("Minimum offset"), this.minOffsetField);
				offsetRangePanel.addRow(1, new JLabel("Maximum offset"), this.maxOffsetField);
			}
			
			// create the branch options panel
			if (this.offsetRangeMode == false) {
				LinearLayoutWidget branchOptionsPanel = controlPanel.addVerticalPanel(3, "Branch options", 0);
				branchOptionsPanel.addComponent(this.branchOnlyCheck, 0);
				
				// add the polygon widget
				controlPanel.addComponent(this.polygonWidget, 0);
			}
			
			// create the filter rows
			if (this.offsetRangeMode == false) {
				GridLayoutWidget rowPanel = controlPanel.addGrid(2, "Column filter options", 0);
				int grow = 0;
				JLabel noteLabel = new JLabel("Note: all selected filters must be valid before the pick is killed");
				noteLabel.setForeground(Color.blue);
				rowPanel.addCell(noteLabel, grow, 0, 1.0, 1.0, 1, 5);
				grow++;
				int cApply = 0;
				int cTable = 1;
				int cColumn = 2;
				int cMin = 3;
				int cMax = 4;
				rowPanel.addCell(new JLabel("On?"), grow, cApply, 1.0, 1.0);
				rowPanel.addCell(new JLabel("Table"), grow, cTable, 1.0, 1.0);
				rowPanel.addCell(new JLabel("Column"), grow, cColumn, 1.0, 21.0);
				rowPanel.addCell(new JLabel("Minimum"), grow, cMin, 1.0, 1.0);
				rowPanel.addCell(new JLabel("Maximum"), grow, cMax, 1.0, 1.0);
				grow++;
				// Builds four identical rows; each table combo reports to itemStateChanged, so
				// changing one row's table reloads the column lists of every row.
				for (int i = 0; i < 4; i++) {
					KillFilterRow newRow = new KillFilterRow();
					rowPanel.addCell(newRow.apply, grow, cApply, 1.0, 1.0);
					rowPanel.addCell(newRow.table, grow, cTable, 1.0, 1.0);
					rowPanel.addCell(newRow.column, grow, cColumn, 1.0, 21.0);
					rowPanel.addCell(newRow.minimum, grow, cMin, 1.0, 1.0);
					rowPanel.addCell(newRow.maximum, grow, cMax, 1.0, 1.0);
					newRow.table.addItemListener(this);
					this.rows.add(newRow);
					grow++;
				}
			}
			
			// create the progress bar
			this.progressBar.setMaximum(1000);
			controlPanel.addComponent(this.progressBar, 0);
			controlPanel.setPadding(10);
			
			// create the button panel
			LinearLayoutWidget buttonPanel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Horizontal, 3, null);
			buttonPanel.addComponent(this.killButton, 0);
			buttonPanel.addComponent(this.closeButton, 0);
			this.killButton.addActionListener(this);
			this.closeButton.addActionListener(this);
			buttonPanel.setPadding(10);
			
			// add everything to the window
			this.getContentPane().add(controlPanel, BorderLayout.CENTER);
			this.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
			// Application modal, so setVisible(true) in showDialog blocks until the dialog is
			// hidden or disposed.
			this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			// Closing the window only hides it, so a later showDialog can reuse the same instance.
			this.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
			this.pack();
			// Widens the packed size by 300 pixels and keeps the packed height.
			this.setSize(this.getSize().width+300, this.getSize().height);
			this.setTitle("Kill picks");
			this.setLocationRelativeTo(null);
		}
		catch (Exception e) {
			ErrorLogger.logError(e);
		}
	}
	
	// this method updates the progress bar percent complete
	@Override
	public void setProgress(double value) {
		try {
			// Clamps to 0 to 99.99 and scales by ten, so 42.5 becomes 425 and 150 becomes 999; the
			// bar never reaches its 1000 maximum.
			double clipValue = Math.min(Math.max(value, 0.0), 99.99);
			this.progressBar.setValue((int)(10.0*clipValue));
			// Repaints at once because filter.process calls this synchronously from
			// actionPerformed on the event thread, where a normal repaint request would wait until
			// the kill had finished.
			this.progressBar.paintImmediately(0,0,500,30);
		}
		catch (Exception e) {
			ErrorLogger.logError(e);
		}
	}
	
	// this method ignores messages
	public void setMessage(String label) 
	{
	}
	
	// this method returns a reference to the current geometry database
	protected Database getDataSource() {
		try {
			// Logs the failure and returns null when the project lookup throws.
			return RefractionProject.getInstance().getGeometryDatabase();
		}
		catch (Exception e) {
			ErrorLogger.logError(e);
			return null;
		}
	}
	
	// this method populates the filter column lists so they can be used
	protected void refreshColumnLists() {
		try {
			// Fetches each geometry column list once and shares it among the rows; rows set to
			// Trace get a list holding only Offset.
			ArrayList<String> receiverColumnList = this.getDataSource().getColumnNames("Receiver");
			ArrayList<String> shotColumnList = this.getDataSource().getColumnNames("Shot"); 
			ArrayList<String> offsetColumnList = new ArrayList<String>();
			offsetColumnList.add("Offset");
			// Reloads every row, not only the row whose table changed.
			for (KillFilterRow row: this.rows) {
				if (row.table.getSelectedIndex() == 0) {
					row.column.setItems(shotColumnList);
				}
				else if (row.table.getSelectedIndex() == 1) {
					row.column.setItems(receiverColumnList);
				}
				else {
					row.column.setItems(offsetColumnList);
				}
			}
		}
		catch (Exception e) {
			ErrorLogger.logError(e);
		}
	}
	
	// this method handles any item events
	@Override
	public void itemStateChanged(ItemEvent e) {
		try {
			// Runs for every item event from any table combo, including the deselect event of the
			// old item, so a single table change reloads the lists more than once.
			this.refreshColumnLists();
		}
		catch (Exception ex) {
			ErrorLogger.logError(ex);
		}
	}
	
	// this method refreshes the version combo with the valid column names
	protected void populateColumns() {
		try {
			PickDataSession dataSession = RefractionProject.getInstance().getPickStore().getSession();
			ArrayList<String> columnList = null;
			// In offset-range mode this button is never added or selected, so there the list
			// always holds every session column, including the protected ID columns that
			// actionPerformed refuses to overwrite.
			if (this.fbpOnlyButton.isSelected() == true) {
				columnList = dataSession.getColumnsWithPrefix("FBP_");
			}
			else {
				columnList = dataSession.getColumnNames();
			}
			this.versionCombo.setItems(columnList);
		}
		catch (Exception e) {
			ErrorLogger.logError(e);
		}
	}
	
	// this method shows the dialog
	public void showDialog() {
		try {
			// Each step refreshes state that may have changed since the dialog was last shown; the
			// modal setVisible call returns only after the dialog closes, so the caller can read
			// killed as soon as this method returns.
			this.killed = false;
			this.populateColumns();
			this.polygonWidget.updatePolygonState();
			this.refreshColumnLists();
			this.progressBar.setValue(0);
			this.setVisible(true);
			this.requestFocus();
		}
		catch (Exception e) {
			ErrorLogger.logError(e);
		}
	}
	
	protected boolean allowsKill() 
	{
		return true;
	}
	
	// this method handles any action events
	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			// this block handles the show all / fbp columns only
			if (e.getSource() == this.showAllColumnsButton || e.getSource() == this.fbpOnlyButton) {
				this.populateColumns();
				return;
			}
			// this block kills the picks
			if (e.getSource() == this.killButton) {
				PickDataSession analysis = RefractionProject.getInstance().getPickStore().getSession();
				String versionName = this.versionCombo.getSelectedString();
				// Rejects the six identifying columns by case-insensitive name before any
				// confirmation, so FileID and fileid are both refused.
				boolean isRequired = 
					versionName.equalsIgnoreCase("ShotID") ||
					versionName.equalsIgnoreCase("ReceiverID") ||
					versionName.equalsIgnoreCase("Inline") ||
					versionName.equalsIgnoreCase("Crossline") ||
					versionName.equalsIgnoreCase("FileID") ||
					versionName.equalsIgnoreCase("IndexInFile");
				if (isRequired == true) {
					JOptionPane.showMessageDialog(null, "Cannot modify a required column", "Cannot copy column", JOptionPane.ERROR_MESSAGE);
					return;
				}
				
				String message = "Okay to overwrite contents of " + versionName + "?";
				// Any answer other than OK, including closing the prompt, returns with nothing
				// changed.
				if (JOptionPane.showConfirmDialog(this, message, "Confirm pick kill", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null) != JOptionPane.OK_OPTION) {
					return;
				}
				// The wait cursor is reset both after processing and in the catch block, so a
				// failed kill does not leave it showing.
				this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				FilterOutput filter = new FilterOutput(); 
				filter.value = -9999.0f;
				// The column is looked up by name in the same session that is then processed.
				filter.index = analysis.getColumnIndex(versionName);
				// The offset limits are copied in both modes, but useRange is true only in
				// offset-range mode.
				filter.useRange = this.offsetRangeMode;
				filter.minRange = NumberParser.parseDouble(this.minOffsetField, 0.0, 0.0, +40000.0);
				filter.maxRange = NumberParser.parseDouble(this.maxOffsetField, +20000.0, 0.0, +40000.0);
				// Polygon and branch settings come from widgets that exist in both modes but are
				// shown only in the column-filter form.
				filter.checkSource = this.polygonWidget.isShotRequired();
				filter.checkReceiver = this.polygonWidget.isReceiverRequired();
				filter.checkMidpoint = this.polygonWidget.isMidpointRequired();
				filter.limitEnabled = this.branchOnlyCheck.isSelected();

				// Each checked row adds one criterion, in row order; with no rows checked, the
				// filter carries only the version, range, polygon and branch settings.
				for (KillFilterRow row: this.rows) {
					if (row.apply.isSelected() == false) continue;
					filter.addCriterion(row.getTable(), row.getColumn(), row.getMinimum(), row.getMaximum());
				}
				// Runs synchronously on the event thread and reports progress through setProgress.
				filter.process(analysis, this);
				this.setCursor(Cursor.getDefaultCursor());
				// Clears the bar so a second kill from the same open dialog starts from zero.
				this.progressBar.setValue(0);
				this.killed = true;
				return;
			}
			if (e.getSource() == this.closeButton) {
				// Close disposes the dialog rather than hiding it, unlike the window's close
				// button; killed keeps its last value.
				this.dispose();
				return;
			}
		}
		catch (Exception ex) {
			this.setCursor(Cursor.getDefaultCursor());
			ErrorLogger.logError(ex);
		}
	}
}
