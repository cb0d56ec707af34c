// Stand-in for the PecosCore library's HeaderSetter (header fills over the traces of a DataSet, as EnsembleUtil does them), written from its callers in this program.
package com.PecosCore.ensemble;

public class HeaderSetter
{
	public static void setInt(DataSet set, String group, String name, int first, int start, int step) { EnsembleUtil.fillInt(set, group, name, first, start, step); }

	public static void setLong(DataSet set, String group, String name, int first, long start, long step) { EnsembleUtil.fillLong(set, group, name, first, start, step); }

	public static void setFloat(DataSet set, String group, String name, float value) { EnsembleUtil.setFloatHeader(set, group, name, value); }

	/** Sets Trace.TraceNumber of each trace to the next number of its shot (Trace.ShotID) in the dictionary. */
	public static void applyTraceNumbers(DataSet set, com.PecosCore.dictionary.TraceNumberDictionary dictionary)
	{
		int shot = set.getHeader().getColumnIndex("Trace", "ShotID");
		int number = set.getHeader().addColumn("Trace", "TraceNumber", com.PecosCore.Data.DataType.Int);
		for (int i = 0; shot >= 0 && i < set.getTraceCount(); i++)
			set.getTrace(i).getHeader().setValue(number, dictionary.next(set.getTrace(i).getHeader().getInt(shot)));
	}
}
