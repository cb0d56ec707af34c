// Stand-in for the PecosCore library's DataType (the value types of table columns and header fields), written from its callers in this program.
package com.PecosCore.Data;

public enum DataType
{
	// The SEG-Y wizards map combo indexes to ordinals: Short, Int, Float, FloatIBM, Byte come first.
	Short("Short"), Int("Int"), Float("Float"), FloatIBM("IBM Float"), Byte("Byte"), Double("Double"), Long("Long"), Bool("Bool"), Text("Text");

	public final String Description;

	DataType(String description)
	{
		this.Description = description;
	}

	public static DataType typeFromDescription(String description)
	{
		for (DataType t : values())
			if (t.Description.equalsIgnoreCase(description.trim()) || t.name().equalsIgnoreCase(description.trim()))
				return t;
		return null;
	}
}
