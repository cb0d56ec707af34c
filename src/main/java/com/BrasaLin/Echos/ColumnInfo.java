/*
 * Holds one column mapping: a display name, the table and column it reads from, an enabled flag, a
 * position index and a fallback value. SurveyLayout builds lists of these.
 */
package com.BrasaLin.Echos;

public class ColumnInfo {
	String name;
	String table;
	String column;
	/**
	 * Starts at -999 until setDefaultValue replaces it.
	 */
	float defaultValue = -999f;
	boolean enabled = false;
	/**
	 * Starts at -1 until setIndex is called.
	 */
	int index = -1;

	public ColumnInfo(String name, String table, String column)
	{
		this.name = name;
		this.table = table;
		this.column = column;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public float getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(float defaultValue) {
		this.defaultValue = defaultValue;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTable() {
		return table;
	}

	public String getColumn() {
		return column;
	}
	
	public void setTableAndColumn(String table, String column) {
		this.table = table;
		this.column = column;
	}

}
