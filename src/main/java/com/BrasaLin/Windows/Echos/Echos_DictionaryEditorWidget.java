/*
 * Builds a Swing editor for an Echos header dictionary with three rows: trace navigation, a file
 * row, and a table bound to an EchosDictTableModel that uses combo-box cell editors. Every button
 * click arrives at actionPerformed. It either moves between traces or passes the edit, sort or
 * file operation to the model, and file operations then refresh enabled states through
 * updateButtons. Trace header values are read on demand by readTrace into the shared headerValues
 * map. Those keys fill the valid-headers combo in loadSurvey, and the map is handed to the model
 * together with the trace index. A trace can be read only after loadSurvey has supplied a survey
 * and file indices; before that, navigation clamps to the first trace and reads nothing.
 */
package com.BrasaLin.Windows.Echos;

import com.PecosCore.Data.DataType;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.FileDialogs;
import com.PecosCore.util.LayoutHelper;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Echos.FloatArrays;
import com.BrasaLin.Echos.XtParadigmFileRec;
import com.BrasaLin.Echos.XtParadigmSurvey;
import com.BrasaLin.Echos.XtParadigmTraceFile;
import com.BrasaLin.Echos.XtTraceHeader;
import com.BrasaLin.definition.EchosDictTableModel;
import com.BrasaLin.graphics.IconFactory;
import com.BrasaLin.graphics.ToolbarIcon;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.TableColumn;

/**
 * The widget is the ActionListener for every button and text field it creates, so actionPerformed
 * tells them apart only by event source.
 */
public class Echos_DictionaryEditorWidget extends LinearLayoutWidget implements ActionListener {

	// file section
	protected JTextField fileField = new JTextField();
	protected JButton openButton;
	protected JButton saveButton;
	protected JButton saveAsButton;
	protected JButton newButton;

	protected JLabel validHeadersLabel;
	protected JComboBox headerComboBox;

	protected JLabel statusLabel = new JLabel("", JLabel.RIGHT);

	// table section
	protected JTable dataTable = new JTable();
	protected JComboBox<String> headerNameEditor = new JComboBox<String>();
	protected JComboBox<String> columnTypeEditor = new JComboBox<String>();
	protected JComboBox<String> formatEditor = new JComboBox<String>();
	protected JComboBox<String> valueTypeEditor = new JComboBox<String>();
	protected JComboBox<String> scalarEditor = new JComboBox<String>();
	protected JCheckBox fixedCheckBox = new JCheckBox();

	protected JButton  sortByHeaderButton;
	protected JButton  sortByColumnButton;
	protected JButton  removeAllButton;
	protected JButton  removeSelectedButton;
	protected JButton  addButton;

	// trace navigation
	protected JButton nextButton;
	protected JButton previousButton;
	protected JButton gotoButton;
	protected JLabel traceNumberLabel;
	protected JTextField traceNumberField;
	protected JLabel numTracesLabel;
	protected JTextField numTracesField;

	// model
	protected EchosDictTableModel dictionary;
	/**
	 * Maps key name to the boxed value (Double, Float, Integer or Long) of the most recently read
	 * trace; readTrace clears it before each read, so a failed read leaves it empty.
	 */
	HashMap<String, Object> headerValues = new HashMap<String, Object>();

	// survey
	XtParadigmSurvey survey;
	/**
	 * Only element 0 is used, as an index into the survey's file record list.
	 */
	int[] traceIndices;
	/**
	 * Trace count of the file last opened by readTrace; it stays 0 until a file opens, and
	 * moveToTrace clamps against it.
	 */
	long numTraces = 0;

	// options
	boolean autoCreate = true;

	// misc
	String dictionaryName;

	/**
	 * Created at the end of the constructor; until then, listener registration and FileName events
	 * are skipped by the null checks.
	 */
	private PropertyChangeSupport propertySupport = null;

	/**
	 * A null model is replaced by one built from dictionaryName and the autoCreate field, which
	 * still holds its initial true at this point. The build steps add rows top to bottom in call
	 * order, and updateButtons must come after them because it touches the buttons they create.
	 * Any exception is logged and leaves a partly built widget.
	 */
	public Echos_DictionaryEditorWidget(EchosDictTableModel model, boolean autocreate, String dictionaryName) {
		super(Orientation.Vertical, 0, null);

		try {
			this.dictionaryName = dictionaryName;

			// inialize model
			this.dictionary = model;
			if (dictionary == null) {
				this.dictionary = new EchosDictTableModel(dictionaryName, autoCreate);
			}

			// build ui
			buildTraceNavigation();
			buildFileSection(autocreate);
			buildTable();
			updateButtons();
			propertySupport = new PropertyChangeSupport(this);

		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	public EchosDictTableModel getDictionary() {
		return this.dictionary;
	}

	public boolean isAutoCreate() {
		return this.autoCreate;
	}
	public void setAutoCreate(boolean autoCreate) {
		this.autoCreate = autoCreate;
	}

	@Override
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		// Field initializers run after the superclass constructor, so listeners offered before
		// propertySupport exists are dropped rather than queued.
		if (propertySupport != null) {
			propertySupport.addPropertyChangeListener(listener);
		}
	}

	@Override
	public void removePropertyChangeListener (PropertyChangeListener listener) {
		if (propertySupport != null) {
			propertySupport.removePropertyChangeListener(listener);
		}
	}

	protected void buildTraceNavigation() {
		try {
			LinearLayoutWidget hor = addLayout(Orientation.Horizontal, 0, null,0);

			traceNumberLabel = new JLabel("Trace Number: ");
			hor.addComponent(traceNumberLabel,1);
			// The field starts at 1 because it shows a one-based trace number; every method that
			// reads it subtracts one.
			traceNumberField = hor.addTextField("1", this, 10);
			gotoButton =     IconFactory.addButton(hor, ToolbarIcon.MoveToLocation, "Go to trace", this);
			previousButton = IconFactory.addButton(hor, ToolbarIcon.MoveLeft,  "Previous Trace",this);
			nextButton =     IconFactory.addButton(hor, ToolbarIcon.MoveRight, "Next Trace", this);
			numTracesLabel = new JLabel("Num Traces");
			hor.addComponent(numTracesLabel, 1);
			numTracesField = hor.addTextField("0", this, 10);
			// Display only; the count used for clamping is the numTraces field, which readTrace
			// sets together with this text.
			numTracesField.setEditable(false);

		} catch (Exception  e) {
			ErrorLogger.log(e);
		}
	}

	protected void buildTable() {
		try {
			LinearLayoutWidget hor = addLayout(Orientation.Horizontal, 0, null,10);

			// buttons
			LinearLayoutWidget vert = hor.addLayout( Orientation.Vertical, 0, null, 0);

			sortByColumnButton = IconFactory.addButton(vert, ToolbarIcon.Down, "Sort using table/column", this);
			sortByHeaderButton = IconFactory.addButton(vert, ToolbarIcon.Down, "Sort using Echos header", this);
			vert.addSpacing(20);

			addButton =         IconFactory.addButton(vert, ToolbarIcon.Add, "Add entry",this);
			vert.addSpacing(20);
			this.removeAllButton = IconFactory.addButton(vert, ToolbarIcon.DeleteAll, "Remove all entries", this);
			this.removeSelectedButton = IconFactory.addButton(vert, ToolbarIcon.Delete, "Remove selected", this);
			vert.addSpacing(10);


			JScrollPane scrollPane = new JScrollPane(this.dataTable);

			dataTable.setGridColor(Color.LIGHT_GRAY);
			dataTable.setShowGrid(true);
			// The model must be set before the column lookups below, because JTable creates its
			// columns from the model; the column indices come from
			// EchosDictTableModel.ColumnIndex.
			dataTable.setModel(this.dictionary);
			dataTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);  // Turn off JTable's auto resize so that JScrollPane will show the horizontal scrollbar.
			hor.addComponent(scrollPane, 10);


			// At least 12 pixels plus 6 of padding, so a default height of 16 gives 22 and leaves
			// room for the combo editors.
			int rowHeight = Math.max(dataTable.getRowHeight(), 12);
			dataTable.setRowHeight(rowHeight + 6);


			// put a combo box in the header name column for easy editing
			this.headerNameEditor.addItem("Easting");
			this.headerNameEditor.addItem("Northing");
			this.headerNameEditor.addItem("Elevation");
			this.headerNameEditor.addItem("WaterDepth");
			this.headerNameEditor.addItem("PointDepth");
			this.headerNameEditor.addItem("UpholeTime");
			this.headerNameEditor.addItem("LineNumber");
			this.headerNameEditor.addItem("PointNumber");
			this.headerNameEditor.addItem("FFID");
			this.headerNameEditor.addItem("FBP_User");
			this.headerNameEditor.addItem("Azimuth");
			this.headerNameEditor.addItem("Offset");
			this.headerNameEditor.addItem("CdpX");
			this.headerNameEditor.addItem("CdpY");
			this.headerNameEditor.addItem("Inline");
			this.headerNameEditor.addItem("Crossline");
			// Editable, so a header name missing from the list can still be typed in.
			this.headerNameEditor.setEditable(true);

			TableColumn headerNameColumn = dataTable.getColumnModel().getColumn(EchosDictTableModel.ColumnIndex.colColumn);
			headerNameColumn.setCellEditor(new DefaultCellEditor(this.headerNameEditor));

			// put the column type combo in its own column, to make it easier to choose
			this.columnTypeEditor.addItem("Receiver");
			this.columnTypeEditor.addItem("Shot");
			this.columnTypeEditor.addItem("Trace");
			this.columnTypeEditor.addItem("CDP");
			this.columnTypeEditor.addItem("None");

			TableColumn columnTypeColumn = dataTable.getColumnModel().getColumn(EchosDictTableModel.ColumnIndex.colTable);
			columnTypeColumn.setCellEditor(new DefaultCellEditor(this.columnTypeEditor));


			// put the scalar combo in its own column, to make it easier to choose
			this.scalarEditor.addItem(EchosDictTableModel.ModMethod.None.Description);
			this.scalarEditor.addItem(EchosDictTableModel.ModMethod.FactorDivide.Description);
			this.scalarEditor.addItem(EchosDictTableModel.ModMethod.FactorRemainder.Description);
			this.scalarEditor.addItem(EchosDictTableModel.ModMethod.ElevationScalar.Description);
			this.scalarEditor.addItem(EchosDictTableModel.ModMethod.CoordScalar.Description);
			this.scalarEditor.addItem(EchosDictTableModel.ModMethod.TimeScalar.Description);

			TableColumn modMethodColumn = dataTable.getColumnModel().getColumn(EchosDictTableModel.ColumnIndex.colModMethod);
			modMethodColumn.setCellEditor(new DefaultCellEditor(this.scalarEditor));

			// add a cell editer for the dataType
			this.valueTypeEditor.addItem(DataType.Double.Description);
			this.valueTypeEditor.addItem(DataType.Int.Description);
			this.valueTypeEditor.addItem(DataType.Float.Description);

			TableColumn valueTypeColumn = dataTable.getColumnModel().getColumn(EchosDictTableModel.ColumnIndex.colDbType);
			valueTypeColumn.setCellEditor(new DefaultCellEditor(this.valueTypeEditor));

			this.formatEditor.addItem(DataType.Short.Description);
			this.formatEditor.addItem(DataType.Int.Description);
			this.formatEditor.addItem(DataType.Float.Description);
			this.formatEditor.addItem(DataType.FloatIBM.Description);


			// update column widths.
			// looks like preferred/max/min widths default to 75/unlimited/15.
			dataTable.getColumnModel().getColumn(EchosDictTableModel.ColumnIndex.colTable).setMinWidth(80); // column type
			dataTable.getColumnModel().getColumn(EchosDictTableModel.ColumnIndex.colColumn).setMinWidth(140); // header name
			dataTable.getColumnModel().getColumn(EchosDictTableModel.ColumnIndex.colHeader).setMinWidth(100);
			dataTable.getColumnModel().getColumn(EchosDictTableModel.ColumnIndex.colDbType).setMinWidth(90); // value type
			dataTable.getColumnModel().getColumn(EchosDictTableModel.ColumnIndex.colModMethod).setMinWidth(220);  // ModMethod
			dataTable.getColumnModel().getColumn(EchosDictTableModel.ColumnIndex.colFactor).setMinWidth(60);

			// The two test columns exist only when the model has extendedColumns; looking them up
			// otherwise would fail with an out-of-range column index.
			if (dictionary.extendedColumns) {
				dataTable.getColumnModel().getColumn(EchosDictTableModel.ColumnIndex.colDbTest).setMinWidth(140);
				dataTable.getColumnModel().getColumn(EchosDictTableModel.ColumnIndex.colHeaderTest).setMinWidth(140);
			}

		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	protected void buildFileSection(boolean autoCreate) {
		LinearLayoutWidget hor;

		try {
			hor = addLayout(Orientation.Horizontal, 0, null, 0);
			hor.addSpacing(28);

			hor.addComponent(this.fileField, 10);
			LayoutHelper.applyLayout(fileField, -2, null, true);

			openButton = IconFactory.addButton(hor, ToolbarIcon.FileOpen, "Open existing dictionary", this);
			saveButton = IconFactory.addButton(hor, ToolbarIcon.FileSave,"Save dictionary", this);
			saveAsButton = IconFactory.addButton(hor, ToolbarIcon.FileSaveAs,"Save to new file", this);
			newButton = IconFactory.addButton(hor, ToolbarIcon.FileNew, "New dictionary", this );


			this.validHeadersLabel = new JLabel("Valid Headers:");

			// Starts empty and is filled by loadSurvey with the sorted key names of the current
			// trace.
			this.headerComboBox = new JComboBox();
			headerComboBox.setMinimumSize(new Dimension(20,300));
			hor.addComponent(validHeadersLabel, 0);
			hor.addComponent(headerComboBox, 0);
			hor.addSpacing(10);
		} catch (Exception e) {
			ErrorLogger.log(e);
		}

	}


	/**
	 * Clamps a zero-based index into 0..numTraces-1, shows it one-based, reads that trace and
	 * passes the values to the model. With numTraces 10, index 15 becomes 9 and the field shows
	 * 10; while numTraces is still 0, every index becomes 0. The clamp uses the count from the
	 * previous read, because readTrace updates numTraces only afterwards.
	 */
	public void moveToTrace(int indexzero) {

		try {
			if (indexzero < 0) {
				indexzero = 0;
			}
			if (indexzero >= this.numTraces) {
				indexzero = (int)Math.max(this.numTraces - 1, 0);
			}
			String number = Integer.toString(indexzero+1);
			traceNumberField.setText(number);
			readTrace((long)indexzero);
			dictionary.loadHeaderValues(headerValues, indexzero);

		}catch (Exception e) {
			ErrorLogger.log(e);
		}
	}
	/**
	 * The field holds a one-based number: from 5, item becomes 4 and moveToTrace(3) shows 4. The
	 * text is parsed as a double and truncated, so 5.7 counts as 5; unparsable text is logged and
	 * nothing moves.
	 */
	public void movePrevious() {

		try {
			int item = (int)Double.parseDouble(traceNumberField.getText());
			item--;
			moveToTrace(item-1);
		}catch (Exception e) {
			ErrorLogger.log(e);
		}
	}
	/**
	 * From 5, item becomes 6 and moveToTrace(5) shows 6; at the last trace the clamp keeps it
	 * there.
	 */
	public void moveNext() {
		try {
			int item = (int)Double.parseDouble(traceNumberField.getText());
			item++;
			moveToTrace(item-1);
		}catch (Exception e) {
			ErrorLogger.log(e);
		}
	}
	/**
	 * Converts the typed one-based number to zero-based; 0 or a negative number clamps to the
	 * first trace.
	 */
	public void goToTrace() {

		try {
			int item = (int)Double.parseDouble(traceNumberField.getText());
			moveToTrace(item-1);
		}catch (Exception e) {
			ErrorLogger.log(e);
		}
	}
	/**
	 * Navigation, sort, add and remove sources return early; the four file buttons share one
	 * else-if chain.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {


		try {
			if(e.getSource() == this.previousButton) {
				movePrevious();
				return;
			}
			if(e.getSource() == this.nextButton) {
				moveNext();
				return;
			}
			if(e.getSource() == this.gotoButton) {
				goToTrace();
				return;
			}



			if (e.getSource() == sortByColumnButton) {
				dictionary.sortByTableColumn();
				return;
			}

			if (e.getSource() == sortByHeaderButton) {
				dictionary.sortByHeader();
				return;
			}

			if (e.getSource() == addButton) {

				// New rows start from fixed placeholder values, which the user then edits in the
				// table.
				dictionary.addEntry("None", "NotSet", "", DataType.Int, DataType.Double, EchosDictTableModel.ModMethod.None, 0);
				return;
			}
			if (e.getSource() == this.removeAllButton) {
				// Any answer but OK, including closing the dialog, leaves the entries untouched.
				int answer = JOptionPane.showConfirmDialog(this, "Okay to remove all entries?",
						"Confirm delete",
						JOptionPane.OK_CANCEL_OPTION,
						JOptionPane.WARNING_MESSAGE,
						null);
				if(answer != JOptionPane.OK_OPTION) {
					return;
				}

				dictionary.clearEntries();
				return;
			}
			/// DOC ME: allow multiple selections  ??
			if (e.getSource() == this.removeSelectedButton) {
				// Only one row is removed: getSelectedRow gives the first selected row, or -1 when
				// nothing is selected, and the range check rejects -1.
				int selectedRow = this.dataTable.getSelectedRow();
				if(selectedRow < 0 || selectedRow >= dictionary.getRowCount()) {
					return;
				}
				dictionary.removeEntry(selectedRow);
				return;
			}

			if (e.getSource() == saveButton) {
				// Saving needs a loaded dictionary; otherwise the prompt is written into the file
				// field instead.
				if(!dictionary.isLoaded()) {
					fileField.setText("Open or create a new dictionary");
					return;
				}
				dictionary.saveXml();

			} else if (e.getSource()  == saveAsButton) {
				// A cancelled dialog returns null and changes nothing; otherwise only the model's
				// file path changes here, and the file row is refreshed to show it.
				String fileName = FileDialogs.chooseSaveFile(EchosDictTableModel.extension);
				if (fileName == null) {
					return;
				}
				dictionary.setFilePath(fileName);
				updateButtons();
			} else if (e.getSource() == newButton) {
				String fileName = FileDialogs.chooseSaveFile(EchosDictTableModel.extension);
				if (fileName == null) {
					return;
				}
				// Entries are cleared, the profile named by dictionaryName is applied with the
				// current autoCreate option, and the chosen path is attached before the buttons
				// refresh.
				dictionary.clearEntries();
				dictionary.applyProfile(this.dictionaryName, this.autoCreate);
				dictionary.setFilePath(fileName);
				updateButtons();
			} else if (e.getSource() == openButton) {
				String fileName = FileDialogs.chooseFile("Select Echos dictionary file",
						new FileNameExtensionFilter(" Echos dictionary", EchosDictTableModel.extension));
				if (fileName != null) {
					dictionary.loadFile(fileName);
					updateButtons();
				}
			}

		} catch (Exception  exception) {
			ErrorLogger.log(exception);
		}

	}
	/**
	 * Derives the enabled state of every save, sort, add and remove button from whether the model
	 * is loaded, while New and Open are left alone so a dictionary can still be obtained. The file
	 * field is forced read-only and shows either the path or a prompt.
	 */
	public void updateButtons() {
		boolean enable = true;

		try {
			fileField.setEditable(false);
			if(!dictionary.isLoaded()) {
				fileField.setText("Open or create a new dictionary");
				enable = false;
			} else {
				fileField.setText(dictionary.getFilePath());
			}


			saveAsButton.setEnabled(enable);
			saveButton.setEnabled(enable);
			this.sortByColumnButton.setEnabled(enable);
			this.sortByHeaderButton.setEnabled(enable);
			this.addButton.setEnabled(enable);
			this.removeAllButton.setEnabled(enable);
			this.removeSelectedButton.setEnabled(enable);


			if (this.propertySupport != null) {

				// The old value is fixed at an empty string, so PropertyChangeSupport fires on
				// each refresh whenever the shown text is non-empty, letting listeners follow the
				// displayed file name.
				this.propertySupport.firePropertyChange("FileName", "", this.fileField.getText());
			}


		} catch (Exception  exception) {
			ErrorLogger.log(exception);
		}

	}

	/**
	 * Turns the one-based field text into a zero-based index. Unlike the navigation methods it
	 * uses Integer.parseInt, so text such as 5.0 fails, is logged, and yields 0.
	 */
	public int getTraceIndex() {
		int index = 0;
		try{
			index = Integer.parseInt(traceNumberField.getText());
			index--;
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
		return index;
	}


	/**
	 * Stores the survey and file indices, rereads the trace shown in the field, and rebuilds the
	 * valid-headers combo from that read's keys in alphabetical order. The read must come first
	 * because the keys come from headerValues. The previous selection is restored when its key is
	 * still present; otherwise the first key stays selected, since JComboBox selects the first
	 * item added to an empty list.
	 */
	public void loadSurvey(XtParadigmSurvey survey, int[] traceIndices) {

		try {
			this.survey = survey;
			this.traceIndices = traceIndices;
			if(this.traceIndices.length > 0) {

			}

			long index = getTraceIndex();
			this.readTrace(index);

			Set<String> keys = headerValues.keySet();
			List<String> items = new ArrayList<String>();
			for(String key : keys) {
				items.add(key);
			}
			Collections.sort(items);

			if(this.headerComboBox != null) {
				Object selected = this.headerComboBox.getSelectedItem();
				this.headerComboBox.removeAllItems();
				for(String item : items) {
					this.headerComboBox.addItem(item);
				}
				if(selected != null) {
					for(int i=0; i< this.headerComboBox.getItemCount(); i++) {
						Object next = this.headerComboBox.getItemAt(i);
						if(next.equals(selected)) {
							this.headerComboBox.setSelectedItem(next);
							break;
						}
					}
				}

			}
			// load values for the current trace
			dictionary.loadHeaderValues(headerValues, index);

		} catch (Exception e) {
			ErrorLogger.log(e);
		}

	}


	// reads the header values of the given trace into headerValues
	void readTrace(long traceNumber) {
		// The map is cleared first, so any early return or failure leaves it empty. The file is
		// the survey record at traceIndices[0]. A failed open or a non-zero read result is thrown,
		// logged, and the file is still closed in the finally block.
		XtParadigmTraceFile traceFile = null;
		try {
			headerValues.clear();
			if(survey == null || this.traceIndices == null) {
				return;
			}
			if(this.traceIndices.length <= 0) {
				return;
			}
			int fileNumber = this.traceIndices[0];
			XtParadigmFileRec file = survey.getFileRecList().get(fileNumber);

			traceFile = new XtParadigmTraceFile(file);
			if(!traceFile.open()) {
				throw new Exception("unable to open Echos file: " + file.getPath());
			}

			// The count and its field are updated as soon as the file opens and before the trace
			// read, so they stay current even if that read fails.
			long numTraces = traceFile.getTraceCount();
			this.numTraces = numTraces;
			this.numTracesField.setText(Long.toString(numTraces));
			int numSamples = traceFile.getSampleCount();


			int numEntries = traceFile.getKeyCount();
			for(int i=0; i< numEntries; i++) {
				String name = traceFile.getKeyName(i);
			}

			XtTraceHeader traceHeader = new XtTraceHeader(traceFile);

			com.BrasaLin.Echos.NativeHandleF samples = FloatArrays.create(numSamples);
			int result = traceFile.readTrace(samples, numSamples, 0, traceHeader, traceNumber);
			if (result != 0) {
				throw new Exception("unable to read trace: " + traceNumber + " from echos file : " + file.getPath());
			}

			int numHeaders = traceHeader.getCount();
			// Header slot i is named by the file's key name i. Each value is boxed as its own
			// type, unknown types are read as Integer, and any other type is left out of the map.
			for(int i=0; i< numHeaders; i++) {
				com.BrasaLin.Echos.DataType type = traceHeader.getType(i);

				if(traceHeader.getFlag(i) == 0) {
					int cnt = 0;
					cnt++;
				}
				String name = traceFile.getKeyName(i);
				if(type == com.BrasaLin.Echos.DataType.XtTypeDouble) {
					Double num = traceHeader.getDouble(i);
					this.headerValues.put(name, num);
				} else if(type == com.BrasaLin.Echos.DataType.XtTypeFloat) {
					Float num = traceHeader.getFloat(i);
					this.headerValues.put(name, num);
				} else if(type == com.BrasaLin.Echos.DataType.XtTypeInt) {
					Integer num = traceHeader.getInt(i);
					this.headerValues.put(name, num);
				} else if(type == com.BrasaLin.Echos.DataType.XtTypeLong) {
					Long num = traceHeader.getLong(i);
					this.headerValues.put(name, num);
				} else if(type == com.BrasaLin.Echos.DataType.XtTypeUnknown) {
					Integer num = traceHeader.getInt(i);
					this.headerValues.put(name, num);
				}

			}

		} catch (Exception e) {
			ErrorLogger.log(e);
		} finally {
			try {
				if (traceFile != null) {
					traceFile.close();
				}
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}
	}
}
