/*
 * Wraps a seis-data attribute descriptor and copies its names, category, subcategory, index range,
 * column index, row count and width into fields once, at construction. The getters return those
 * copies, while toString reads the wrapped descriptor each time.
 */
package com.BrasaLin.Windows.Echos;

import com.BrasaLin.Echos.XtParadigmSeisDataAttributeInfo;

public class EchosAttributeInfo
{
	XtParadigmSeisDataAttributeInfo attributeInfo;
	
	String shortName;
	String longName;
	String category;
	String subCategory;
	int startIndex;
	int endIndex;
	int columnIndex;
	int rowCount;
	int width;

	/**
	 * A null descriptor throws NullPointerException on the first getter call. Each value is read
	 * here once and is not re-read by the getters.
	 */
	public EchosAttributeInfo(XtParadigmSeisDataAttributeInfo attributeInfo)
	{
		this.attributeInfo = attributeInfo;
		this.shortName = this.attributeInfo.getShortName();
		this.longName = this.attributeInfo.getLongName();
		this.startIndex = this.attributeInfo.getStartIndex();
		this.endIndex = this.attributeInfo.getEndIndex();
		
		this.category = this.attributeInfo.getCategory();
		this.subCategory = this.attributeInfo.getSubCategory();
		this.columnIndex = this.attributeInfo.getColumnIndex();
		this.rowCount = this.attributeInfo.getRowCount();
		this.width = this.attributeInfo.getWidth();

		if(this.category.equals("RECEIVER") && this.subCategory.equals("STATION"))
		{
			int brek = 0;
			brek++;
		}
	}

	public XtParadigmSeisDataAttributeInfo getAttributeInfo()
	{
		return attributeInfo;
	}

	public String getShortName()
	{
		return shortName;
	}

	public String getLongName()
	{
		return longName;
	}

	public int getStartIndex()
	{
		return startIndex;
	}

	public int getEndIndex()
	{
		return endIndex;
	}

	public String getCategory()
	{
		return category;
	}

	public String getSubCategory()
	{
		return subCategory;
	}

	public int getColumnIndex()
	{
		return columnIndex;
	}

	public int getRowCount()
	{
		return rowCount;
	}

	public int getWidth()
	{
		return width;
	}

	/**
	 * Uses the wrapped descriptor rather than the copied fields, joining category and subcategory
	 * with one space, e.g. "RECEIVER STATION".
	 */
	public String toString()
	{
		return attributeInfo.getCategory() + " " + attributeInfo.getSubCategory();
	}
}
