// Stand-in for the PecosCore library's EnsembleCollection (the traces of a DataSet split into groups by a header or by count), written from its callers in this program.
package com.PecosCore.Seismic;

import com.PecosCore.ensemble.DataSet;

import java.util.ArrayList;
import java.util.TreeMap;

public class EnsembleCollection
{
	// One group: its traces (the set's own Trace objects), its header value and the values it was grouped on.
	public static class Entry
	{
		public DataSet dataSet = new DataSet();
		public DataSet ensemble = dataSet;
		public DataSet data = dataSet;
		public int key = 0;
		public int[] values = new int[0];
	}

	// The other names callers cast a group to; every group is made as the last, so each cast holds.
	public static class EnsembleEntry extends Entry { }
	public static class EntryClass extends EnsembleEntry { }
	public static class Ensemble extends EntryClass { }

	public ArrayList<Entry> entries = new ArrayList<>();
	public ArrayList<Entry> ensembles = entries;
	public String title = "";
	public String defaultLabel = "Group";
	protected DataSet source = new DataSet();
	protected String groupName = "";

	public void setDataSet(DataSet set) { source = set; ungroup(); }
	public void setData(DataSet set) { setDataSet(set); }
	public void setEnsemble(DataSet set) { setDataSet(set); }
	public void load(DataSet set) { setDataSet(set); }

	// One group a value of the header, in increasing order of value.
	public void groupBy(String group, String name)
	{
		entries.clear();
		title = name;
		groupName = name;
		int c = source.getHeader().getColumnIndex(group, name);
		if (c < 0) { ungroup(); return; }
		TreeMap<Integer, Ensemble> groups = new TreeMap<>();
		for (int i = 0; i < source.getTraceCount(); i++)
		{
			int v = source.getTrace(i).getHeader().getInt(c);
			Ensemble e = groups.get(v);
			if (e == null)
			{
				e = newEntry(v);
				e.values = new int[] { v };
				groups.put(v, e);
			}
			e.dataSet.getTraces().add(source.getTrace(i));
		}
		entries.addAll(groups.values());
	}

	public void group(String group, String name) { groupBy(group, name); }
	public void groupByHeader(String group, String name) { groupBy(group, name); }
	public void splitBy(String group, String name) { groupBy(group, name); }

	// Consecutive groups of count traces.
	public void groupByCount(int count)
	{
		entries.clear();
		title = "Traces";
		groupName = "";
		for (int i = 0; i < source.getTraceCount(); i += Math.max(1, count))
		{
			Ensemble e = newEntry(entries.size());
			for (int k = i; k < Math.min(source.getTraceCount(), i + Math.max(1, count)); k++) e.dataSet.getTraces().add(source.getTrace(k));
			e.values = new int[] { e.dataSet.getTraceCount() };
			entries.add(e);
		}
	}

	// A single group of all the traces.
	public void ungroup()
	{
		entries.clear();
		groupName = "";
		Ensemble e = newEntry(0);
		e.dataSet.getTraces().addAll(source.getTraces());
		e.values = new int[] { source.getTraceCount() };
		entries.add(e);
	}

	// The groups share the source's header columns.
	protected Ensemble newEntry(int key)
	{
		Ensemble e = new Ensemble();
		e.dataSet = source.subset();
		e.ensemble = e.data = e.dataSet;
		e.key = key;
		return e;
	}

	public String getLabel(int index)
	{
		Entry e = entries.get(index);
		return groupName.isEmpty() ? defaultLabel + " " + (index + 1) : groupName + " " + e.key;
	}
}
