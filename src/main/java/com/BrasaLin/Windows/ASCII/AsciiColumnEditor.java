/*
 * A Swing editor that pairs a table of column definitions with a scrollable preview of an ASCII
 * data file, so a user can drag over characters in the preview to set the selected row's column
 * range. Button clicks, default-layout menu picks, range drags and model change events all edit
 * the shared ColumnTableModel and then go through applyChanges. That method writes the model to
 * the definition path, repaints the preview, and tells notifier listeners when asked to. The table
 * selection is copied into dataModel.selectedRow, which the preview reads through the same model.
 * A vertical scroll bar is mapped onto preview rows through scrollScale, and the constructor must
 * build the table section before the data section.
 */
package com.BrasaLin.Windows.ASCII;

import com.PecosCore.Data.DataType;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.LayoutHelper;
import com.PecosCore.util.NumberParser;
import com.PecosCore.util.NumberFormatter;
import com.PecosCore.util.FileDialogs;
import com.BrasaLin.Windows.Shared.FileWidget;
import com.BrasaLin.Windows.Shared.PopupMenuButton;
import com.BrasaLin.graphics.IconFactory;
import com.BrasaLin.graphics.ToolbarIcon;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Acts as the listener for its own buttons, popup menu, scroll bar, table selection, preview
 * widget and model, and tells the sources apart by comparing event sources with its fields.
 */
public class AsciiColumnEditor 
	implements ActionBroadcaster.ChangeListener2, AsciiFileWidget.Listener,
	PopupMenuButton.ItemSelectionListener, ActionListener, AdjustmentListener,
	ListSelectionListener {
	
	//#region Variables
	
		protected JTable table = new JTable();
		/**
		 * Replaced in the constructor when a non-null model is passed in, and handed to the
		 * preview widget so both read the same columns and selected row.
		 */
		protected ColumnTableModel dataModel = new ColumnTableModel();
		public ColumnTableModel getDataModel() { return dataModel; }
		
		/**
		 * Fires only from applyChanges(true), which runs after Save As, New, or a first save that
		 * had to ask for a file name.
		 */
		protected ActionBroadcaster notifier = new ActionBroadcaster();
		public ActionBroadcaster getNotifier() { return notifier; }
		
		protected LinearLayoutWidget fileSelectPanel;
		public LinearLayoutWidget getFileSelectPanel() { return fileSelectPanel; }
		
		protected LinearLayoutWidget tablePanel;
		public LinearLayoutWidget getTablePanel() { return tablePanel; }
		
		// section controls
			protected JTextField fileNameField = new JTextField();
			protected JButton openButton;
			protected JButton saveButton;
			protected JButton saveAsButton;
			protected JButton newButton;
			/**
			 * Sits with the entry buttons and becomes visible only through setEditable(false), so
			 * the definition can still be saved while the file controls are hidden.
			 */
			protected JButton hiddenSaveButton;
			protected JButton addButton;
			protected JButton deleteButton;
			protected JButton deleteAllButton;
			protected PopupMenuButton defaultLayoutButton;
		
		public String getDefinitionFileName() { return fileNameField.getText(); }
		
		/**
		 * Loads without writing back, and expects asciiWidget to exist, which the constructor
		 * guarantees by calling buildDataSection first.
		 */
		public void setDefinitionFile(String value) { 
			try {
				fileNameField.setText(value);
				dataModel.loadFromFile(value);
				dataModel.fireTableDataChanged();
				asciiWidget.markDirty();
			} catch(Exception ex) { 
				ErrorLogger.log(ex);
			}
		}
		
		/**
		 * These strings are both the menu text and the keys that onItemSelected compares against,
		 * ignoring case.
		 */
		protected String shotReceiverRev0Label = "SPS shot/receiver (rev 0)";
		protected String shotReceiverRev21Label = "SPS shot/receiver (rev 2.1)";
		protected String relationalRev0Label = "SPS relational (rev 0)";
		protected String relationalRev21Label = "SPS relational (rev 2.1)";
		
		// show or hide
			public void setEditable(boolean value) {
				try {
					openButton.setVisible(value);
					saveAsButton.setVisible(value);
					newButton.setVisible(value);
					fileNameField.setEnabled(value);
					hiddenSaveButton.setVisible(!value);
				} catch(Exception ex) { 
					ErrorLogger.log(ex);
				}
			}
			/**
			 * columnPanel is created in buildFileSection, so calling this before construction
			 * finishes throws and the exception is logged.
			 */
			public void setColumnPanelVisible(boolean value) { 
				try {
					columnPanel.setVisible(value);
				} catch(Exception ex) { 
					ErrorLogger.log(ex);
				}
			}
			
			/**
			 * Items are added only when the model shows the type column, and the combo then serves
			 * as the cell editor for table column 1.
			 */
			protected JComboBox<String> dataTypeCombo = new JComboBox<>();
		
		// data file
			protected FileWidget fileWidget;
			public FileWidget getFileWidget() { return fileWidget; }
			public String getDataFileName() { return fileWidget.getPath(); }
			public void setDataFile(String value) {
				try {
					fileWidget.setPath(value);
					updateFileStatus();
				} catch(Exception ex) { 
					ErrorLogger.log(ex);
				}
			}
			
			protected JTextField firstLineField = new JTextField("1");
			/**
			 * Read by buildDataSection to decide whether the first-line label and field are added,
			 * so the constructor sets it before that call.
			 */
			protected boolean showFirstLine = true;
			public int getFirstLine() { return NumberParser.parseInt(firstLineField, 1, 1, 10000000); }
			public void setFirstLine(int value) { firstLineField.setText(Integer.toString(value)); }
			
			protected JLabel statusLabel = new JLabel("No file selected yet", SwingConstants.CENTER);
			
		// scroll bars
			protected JScrollBar scrollBar = new JScrollBar(JScrollBar.VERTICAL);
			/**
			 * Starts true so adjustment events fired by setValues are ignored, and it is cleared
			 * only when updateScrollBar enables the bar.
			 */
			protected boolean ignoreScroll = true;
			
		// ASCII file preview
			protected AsciiFileWidget asciiWidget;
			public AsciiFileWidget getAsciiWidget() { return asciiWidget; }
			
		// ASCII column layout
			protected LinearLayoutWidget columnPanel;
			
	//#endregion Variables
	
	//#region Constructor
	
		public AsciiColumnEditor(boolean showFirstLine, boolean showType, ColumnTableModel data) { 
			try {
				// set up model
					if(data != null)
						dataModel = data;
					dataModel.showType = showType;
					this.showFirstLine = showFirstLine;
				
				// build panels
					buildTableSection();
					buildDataSection();
					
				// listen to events
					dataModel.getChangeSupport().addListener(this);
			} catch(Exception ex) { 
				ErrorLogger.log(ex);
			} 
		}
	
	//#endregion Constructor

	//#region Private Methods

		protected JComponent buildFileSection(LinearLayoutWidget panel1)
		{
			try
			{
				// Kept in a field so setColumnPanelVisible can hide the file name field and its
				// file buttons together.
				columnPanel = panel1.addLayout(LinearLayoutWidget.Orientation.Vertical, 0, "Column definition file name", 0);
					fileNameField = columnPanel.addTextField("", null, 0);
					// The path can change only through the file dialogs or setDefinitionFile,
					// never by typing.
					fileNameField.setEditable(false);
					LayoutHelper.applyLayout(fileNameField, -2, null, true);
				
					LinearLayoutWidget panel = columnPanel.addLayout(LinearLayoutWidget.Orientation.Horizontal, 0, null, 0);
						openButton = IconFactory.addButton(
							panel, 
							ToolbarIcon.FileOpen, 
							"Open existing ASCII column definition file",
							this);
						saveButton = IconFactory.addButton(
							panel, 
							ToolbarIcon.FileSave, 
							"Save column definition file",
							this);
						saveAsButton = IconFactory.addButton(
							panel, 
							ToolbarIcon.FileSaveAs, 
							"Save to new file",
							this);
						newButton = IconFactory.addButton(
							panel, 
							ToolbarIcon.FileNew, 
							"New column definition file",
							this);
					panel.addSpacing(10);
				
					return columnPanel;
			} catch(Exception ex) { 
				ErrorLogger.log(ex);
				return null;
			} 
		}
		
		protected void buildTableSection() { 
			try {
				tablePanel = LinearLayoutWidget.create(3, null);
				
				// file section
					buildFileSection(tablePanel);
					
				LinearLayoutWidget panel = tablePanel.addVerticalPanel(0, null, 0);
					addButton = IconFactory.addButton(
						panel, 
						ToolbarIcon.Add, 
						"Add entry",
						this);
					deleteButton = IconFactory.addButton(
						panel, 
						ToolbarIcon.Delete, 
						"Delete selected entry",
						this);
					deleteAllButton = IconFactory.addButton(
						panel, 
						ToolbarIcon.DeleteAll, 
						"Remove all entries",
						this);
					panel.addSpacing(10);
					
					hiddenSaveButton = IconFactory.addButton(
						panel, 
						ToolbarIcon.FileSave, 
						"Save column definition file",
						this);
					hiddenSaveButton.setVisible(false);
					
					defaultLayoutButton = new PopupMenuButton(null, "Generate default layout...", this);
					panel.addComponent(defaultLayoutButton, 0);
					defaultLayoutButton.addItem(shotReceiverRev0Label);
					defaultLayoutButton.addItem(shotReceiverRev21Label);
					defaultLayoutButton.addItem(relationalRev0Label);
					defaultLayoutButton.addItem(relationalRev21Label);
				
				// table
					table.setModel(dataModel);
					table.setGridColor(Color.LIGHT_GRAY);
					table.setShowGrid(true);
					
					// Keeps a base height of at least 12 and adds 6 pixels of padding, so a
					// default of 16 becomes 22 and a default of 10 becomes 18.
					int height = table.getRowHeight();
					height = Math.max(height, 12);
					table.setRowHeight(height + 6);
					
					if(dataModel.showType) {
						dataTypeCombo.addItem(DataType.Int.Description);
						dataTypeCombo.addItem(DataType.Double.Description);
						dataTypeCombo.addItem(DataType.Text.Description);
						
						table.getColumnModel().getColumn(1).setCellEditor(
							new DefaultCellEditor(dataTypeCombo));
					}
					
					tablePanel.addComponent(new JScrollPane(table), 10);
					// Single selection keeps one row index, which valueChanged mirrors into
					// dataModel.selectedRow.
					table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
					table.getSelectionModel().addListSelectionListener(this);
			} catch(Exception ex) { 
				ErrorLogger.log(ex);
			} 
		}
		
		@Override
		public void onItemSelected(PopupMenuButton source, String selectedItem) {
			try {
				if(source == defaultLayoutButton && selectedItem.equalsIgnoreCase(this.shotReceiverRev0Label)) {
					dataModel.loadRecordColumnsB();
					dataModel.fireTableDataChanged();
					applyChanges(false);
					return;
				} else if(source == defaultLayoutButton && selectedItem.equalsIgnoreCase(this.shotReceiverRev21Label)) {
					dataModel.loadRecordColumnsA();
					dataModel.fireTableDataChanged();
					applyChanges(false);
					return;
				} else if(source == defaultLayoutButton && selectedItem.equalsIgnoreCase(this.relationalRev0Label)) {
					dataModel.loadShortFfidColumns();
					dataModel.fireTableDataChanged();
					applyChanges(false);
					return;
				} else if(source == defaultLayoutButton && selectedItem.equalsIgnoreCase(this.relationalRev21Label)) {
					dataModel.loadLongFfidColumns();
					dataModel.fireTableDataChanged();
					applyChanges(false);
					return;
				}
			} catch(Exception ex) { 
				ErrorLogger.log(ex);
			} 
		}
		
		protected void buildDataSection() { 
			try {
				fileSelectPanel = LinearLayoutWidget.create(0, null);
			
				// file layout
					fileWidget = new FileWidget(false, false, 
						0, "Select ASCII file", this);
					fileSelectPanel.addComponent(fileWidget, 0);
				
				// info bar
					LinearLayoutWidget panel = fileSelectPanel.addVerticalPanel(0, null, 0);
						if(showFirstLine) {
							panel.addComponent(new JLabel("First valid line"), 0);
							panel.addComponent(firstLineField, 1);
						}
						panel.addComponent(statusLabel, 10);
				
				// main split
					panel = fileSelectPanel.addVerticalPanel(3, null, 10);
					
					// left - ASCII preview
						asciiWidget = new AsciiFileWidget(this, dataModel);
						panel.addComponent(asciiWidget, 10);
					
					// right scroll bar
						panel.addComponent(scrollBar, 0);
						scrollBar.addAdjustmentListener(this);
			} catch(Exception ex) { 
				ErrorLogger.log(ex);
			} 
		}
		
		protected void saveDefinitionFile() {
			try {
				String path = fileNameField.getText();
				// With no definition path yet there is nothing to write to, so the save is
				// skipped.
				if(path.isEmpty())
					return;
				
				dataModel.saveToFile(path);
				asciiWidget.markDirty();
			} catch(Exception ex) { 
				ErrorLogger.log(ex);
			} 
		}

	//#endregion Private Methods
	//#region Event Handlers
	
		@Override
		public void valueChanged(ListSelectionEvent e) {
			try {
				if (e.getValueIsAdjusting())
		            return;
				
				if(e.getSource() != table.getSelectionModel())
					return;
				
				// onRangeSelected sets this flag while fireTableDataChanged clears the JTable
				// selection, so that temporary clear does not reset selectedRow to -1.
				if(updatingSelection) 
					return;
				
				if(dataModel.getRowCount() < 1) { 
					dataModel.selectedRow = -1;
					asciiWidget.markDirty();
				}
				
				int index = table.getSelectedRow();
				if(index < 0 || index >= dataModel.getRowCount()) {
					dataModel.selectedRow = -1;
					asciiWidget.markDirty();
					return;
				}
				
				dataModel.selectedRow = index;
				asciiWidget.markDirty();
			} catch(Exception ex) { 
				ErrorLogger.log(ex);
			} 
		}
		
		@Override
		public void actionPerformed(ActionEvent event) { 
			try {
				if(event.getSource() == addButton) {
					dataModel.addBlankColumn();
					dataModel.fireTableDataChanged();
					applyChanges(false);
					return;
				} 
				else if(event.getSource() == deleteButton) {
					dataModel.removeColumn(table.getSelectedRow());
					dataModel.fireTableDataChanged();
					applyChanges(false);
					return;
				}
				else if(event.getSource() == deleteAllButton) {
					// Closing the dialog or pressing Cancel returns anything other than OK_OPTION,
					// and the entries are left intact.
					if(JOptionPane.showConfirmDialog(
						null, 
						"Okay to remove all entries?", 
						"Confirm delete", 
						JOptionPane.OK_CANCEL_OPTION, 
						JOptionPane.WARNING_MESSAGE,
						null) != JOptionPane.OK_OPTION)
						return;
					
					dataModel.clearColumns();
					dataModel.fireTableDataChanged();
					applyChanges(false);
					return;
				} else if(event.getSource() == hiddenSaveButton || event.getSource() == saveButton) {
					// With no file name yet, asks for one and saves there, and listeners are
					// notified of the new file. saveDefinitionFile then writes the model again to that
					// path.
					if(fileNameField.getText().isEmpty()) {
						String path = FileDialogs.chooseSaveFile("AsciiXML");
						if(path == null)
							return;
						path = NumberFormatter.ensureExtension(path, "AsciiXML");
						fileNameField.setText(path);
						dataModel.fireTableDataChanged();
						applyChanges(true);
					}
					
					saveDefinitionFile();
					return;
				} else if(event.getSource() == saveAsButton) {
					// After the new path is set, applyChanges(true) writes the current columns
					// there and notifies listeners.
					String path = FileDialogs.chooseSaveFile("AsciiXML");
					if(path == null)
						return;
					path = NumberFormatter.ensureExtension(path, "AsciiXML");
					
					fileNameField.setText(path);
					dataModel.fireTableDataChanged();
					applyChanges(true);
					
					return;
				} else if(event.getSource() == newButton) {
					String path = FileDialogs.chooseSaveFile("AsciiXML");
					if(path == null)
						return;
					path = NumberFormatter.ensureExtension(path, "AsciiXML");
					
					// The columns are cleared before the path is set, so applyChanges writes an
					// empty definition to the new file.
					dataModel.clearColumns();
					dataModel.fireTableDataChanged();
					
					fileNameField.setText(path);
					applyChanges(true);
					
					return;
				} else if(event.getSource() == openButton) {
					String path = FileDialogs.chooseFile(
						"Select ASCII column definition file", 
						new FileNameExtensionFilter("ASCII column file", "AsciiXML"));
					if(path == null)
						return;
					
					fileNameField.setText(path);
					// After loading, applyChanges(false) writes the same columns back to the
					// chosen path.
					dataModel.loadFromFile(path);
					dataModel.fireTableDataChanged();
					applyChanges(false);
					return;
				}
			} catch(Exception ex) { 
				ErrorLogger.log(ex);
			} 
		}
		
		@Override
		public void onRangeSelected(AsciiFileWidget source, int min, int max) {
			try {
				// user error check
					if(table.getSelectedRow() < 0 || table.getSelectedRow() >= dataModel.getRowCount()) {
						JOptionPane.showMessageDialog(null, 
							"Table row not selected - select a table row by left-clicking on it", 
							"Table row not selected", 
							JOptionPane.ERROR_MESSAGE);
						return;
					}
				
				// A mismatch is only printed, and the range still goes to the table's selected
				// row.
				if(dataModel.selectedRow != table.getSelectedRow()) {
					System.out.println("m_data.SelectedColumnIndex != m_table.getSelectedRow()");
				}
					
				// update column range
					dataModel.setColumnRange(table.getSelectedRow(), min, max);
					
					updatingSelection = true;
					dataModel.fireTableDataChanged();
					// Restores the selection from dataModel.selectedRow, which valueChanged
					// ignored during the refresh while updatingSelection was true.
					table.getSelectionModel().setSelectionInterval(dataModel.selectedRow, dataModel.selectedRow);
					updatingSelection = false;
					
				applyChanges(false);
			} catch(Exception ex) { 
				ErrorLogger.log(ex);
			} 
		}
		
		boolean updatingSelection = false;
		
		@Override
		public void adjustmentValueChanged(AdjustmentEvent e) {
			try {
				if(ignoreScroll)
					return;
				if(!scrollBar.isEnabled())
					return;
				
				int top = (int)(scrollBar.getValue() / scrollScale);
				// Makes the next onPainted skip updateScrollBar, so the repaint caused by dragging
				// does not reset the bar's values.
				skipNextUpdate = true;
				asciiWidget.setFirstRow(Math.max(top, 0));
			} catch(Exception ex) { 
				ErrorLogger.log(ex);
			} 
		}
		
		protected boolean skipNextUpdate = false;
		/**
		 * Bar units per preview row, recomputed by updateScrollBar before the bar is enabled.
		 */
		protected double scrollScale = 0.001;

		/**
		 * Uses a range of 0 to 100000 with a thumb proportional to the visible share. With 1000
		 * lines and 50 visible rows the thumb is 5000, and scrollScale is (100000 - 5000) / 950 =
		 * 100, so the last first row, 950, maps to 95000.
		 */
		public void updateScrollBar() { 
			try {
				ignoreScroll = true;
				int lineCount = asciiWidget.getLines().size();
				int canvasLines = asciiWidget.visibleRows;
				// When every line fits, the bar is disabled with the thumb filling the range, and
				// ignoreScroll stays true.
				if(lineCount <= asciiWidget.visibleRows) {
					scrollBar.setEnabled(false);
					scrollBar.setValues(0, 10000, 0, 10000);
					return;
				}
				
				double thumbHeight = 100000d * (double)canvasLines / (double)lineCount;
				scrollScale = (100000d - thumbHeight) / (double)(lineCount - canvasLines);
				double top = scrollScale * (double)asciiWidget.getFirstRow();
				
				scrollBar.setValues((int)top, (int)thumbHeight, 0, 100000);
				scrollBar.setEnabled(true);
				ignoreScroll = false;
			} catch(Exception ex) { 
				ErrorLogger.log(ex);
			} 
		}

		@Override
		public void onRowClicked(AsciiFileWidget source, int index) {
			try {
				// update num field
				firstLineField.setText(Integer.toString(Math.max(index, 1)));
			} catch(Exception ex) { 
				ErrorLogger.log(ex);
			} 
		}
		
		@Override
		public void onPainted(AsciiFileWidget source) {
			try {
				// Consumes the flag set by adjustmentValueChanged, so one paint after a scroll
				// leaves the bar alone.
				if(skipNextUpdate) {
					skipNextUpdate = false;
					return;
				}
				
				updateScrollBar();
			} catch(Exception ex) { 
				ErrorLogger.log(ex);
			} 
		}
		
		/**
		 * Reloads the preview from the chosen data path, shows a red warning when no lines remain,
		 * and otherwise shows a blue count such as "250 valid lines in ASCII file".
		 */
		protected void updateFileStatus() {
			try {
				asciiWidget.loadFile(fileWidget.getPath());
				if(asciiWidget.getLines().size() < 1) {
					statusLabel.setForeground(Color.red);
					statusLabel.setText("No valid lines in ASCII file");
					
				} else {
					statusLabel.setForeground(Color.blue);
					statusLabel.setText(Integer.toString(asciiWidget.getLines().size()) + 
						" valid lines in ASCII file");
				}
				
				asciiWidget.markDirty();
			} catch(Exception ex) { 
				ErrorLogger.log(ex);
			} 
		}
		
		/**
		 * Runs after every model edit, so each change is written to the definition path at once.
		 * Only callers passing true also notify listeners, with the model as the value.
		 */
		protected void applyChanges(boolean raiseEvent) {
			try {
				dataModel.saveToFile(fileNameField.getText());
				
				asciiWidget.markDirty();
				
				if(raiseEvent) {
					notifier.notifyListeners(this, dataModel);
				}
			} catch(Exception ex) { 
				ErrorLogger.log(ex);
			} 
		}
		
		@Override
		public void onChange(Object source, Object value) {
			try {
				if(source == fileWidget) {
					updateFileStatus();
				} else if(source == dataModel) {
					applyChanges(false);
				}
			} catch(Exception ex) { 
				ErrorLogger.log(ex);
			} 
		}
		
		
	//#endregion Event Handlers
}
