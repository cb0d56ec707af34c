/*
 * Describes how the shot and receiver tables are laid out: a label, a code, the columns that
 * identify a point, and a separate list of static columns. Each column names a table and a field.
 * The two factory methods build fixed layouts. The getters return the live lists, so a caller that
 * changes a list changes the layout.
 */
package com.BrasaLin.Echos;

import java.util.ArrayList;
import java.util.List;

public class SurveyLayout {
	String label;
	String code;
	List<ColumnInfo> columns = new ArrayList<ColumnInfo>();
	List<ColumnInfo> staticColumns = new ArrayList<ColumnInfo>();
	
	/**
	 * Does the same as setCodeValue.
	 */
	public void setCode(String code) {
		this.code = code;
	}


	public List<ColumnInfo> getColumns() {
		return columns;
	}

	public List<ColumnInfo> getStaticColumns() {
		return staticColumns;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getCode() {
		return code;
	}

	public void setCodeValue(String code) {
		this.code = code;
	}
	
	/**
	 * Builds the shot layout: three identifying columns starting with a point index, plus one
	 * static column read from SHOT.
	 */
	public static SurveyLayout createShotLayout()
	{
		SurveyLayout layout = new SurveyLayout();
		layout.setLabel("Shot");
		layout.setCodeValue("SHOT");
		
		ColumnInfo c;
	    c = new ColumnInfo("PointIndex", "Model", "Model");
	    layout.columns.add(c);
	    
	    c = new ColumnInfo("LineNumber", "SHOT", "LINE");
	    layout.columns.add(c);
	    
	    c = new ColumnInfo("PointNumber", "SHOT", "STATION");
	    layout.columns.add(c);

	    c = new ColumnInfo("Static", "SHOT", "SSTAT");
	    layout.staticColumns.add(c);
		return layout;		
	}
	/**
	 * Builds the receiver layout. It has no point-index column, so its columns list has two
	 * entries, and its static column reads table REC rather than RECEIVER.
	 */
	public static SurveyLayout createReceiverLayout()
	{
			
		SurveyLayout layout = new SurveyLayout();
		layout.setLabel("Receiver");
		layout.setCodeValue("STATION");
		
		ColumnInfo c;

	    c = new ColumnInfo("LineNumber", "RECEIVER", "LINE");
	    layout.columns.add(c);
	    
	    c = new ColumnInfo("PointNumber", "RECEIVER", "STATION");
	    layout.columns.add(c);

	    c = new ColumnInfo("Static", "REC", "SSTAT");
	    layout.staticColumns.add(c);
		
		return layout;
		
	}
}
