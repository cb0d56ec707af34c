package com.BrasaLin.Data.export;

import com.PecosCore.Data.store.PickDataStore;
import com.PecosCore.util.ErrorLogger;

import javax.swing.table.AbstractTableModel;

/**
 * A TableModel over a PickDataStore session, with a leading row-number column
 */
public class ResultTableModel extends AbstractTableModel {

	protected PickDataStore.PickDataSession data;

	public ResultTableModel(PickDataStore.PickDataSession data_) {
		super();
		data = data_;
	}

	@Override
	public String getColumnName(int c) {
		try {
			// Column 0 is the row number, so data columns are shifted by one.
			if (c < 1) {
				return "Row";
			}
			return data.getColumnName(c - 1);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
			return "Error";
		}
	}
	
	/** This method counts the number of rows in the result set */
	@Override
	public int getRowCount() {
		try {
			if (data == null) {
				return 0;
			}
			// Rows are capped so rows times (columns + 1) stays under 2e9, and at 126,000,000.
			// With 19 data columns the cap is 100,000,000 rows.
			double maxArraySize = 2.0E9 / (1 + data.getColumnCount());
			return Math.min(Math.min(data.getRowCount(), (int) maxArraySize), 126000000);
		} catch (Exception ex) {
			// Any failure reports an empty table without logging.
			return 0;
		}
	}
	
	/** This method counts the number of columns, including the row-number column */
	@Override
	public int getColumnCount() {
		if (data == null) {
			return 0;
		}
		return 1 + data.getColumnCount();
	}

	
	/** This method gets the value of each cell in the table plus the row number */
	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		try {
			if (columnIndex >= 1) {
				return data.getValue(rowIndex, columnIndex - 1);
			}
			// The row number is zero-based and returned as a string.
			return Integer.toString(rowIndex);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
			return "Error";
		}
	}







}
