// Stand-in for the PecosCore library's HeaderSetter (header fills over the traces of a DataSet, as EnsembleUtil does them), written from its callers in this program.
package com.PecosCore.ensemble;

public class HeaderSetter
{
	public static void setInt(DataSet set, String group, String name, int first, int start, int step) { EnsembleUtil.fillInt(set, group, name, first, start, step); }

	public static void setLong(DataSet set, String group, String name, int first, long start, long step) { EnsembleUtil.fillLong(set, group, name, first, start, step); }

	public static void setFloat(DataSet set, String group, String name, float value) { EnsembleUtil.setFloatHeader(set, group, name, value); }
}
