// Stand-in for the PecosCore library's DescriptorSet (the header columns of a DataSet described by column index, name and label), written from its callers in this program.
package com.PecosCore.ensemble;

import com.PecosCore.dataset.TraceHeader;

import java.util.ArrayList;

public class DescriptorSet
{
	public static class Descriptor
	{
		// The column's index in the header, its name, and Group.Name as its label.
		public int id;
		public String name;
		public String label;
		public String group;
	}

	protected ArrayList<Descriptor> descriptors = new ArrayList<>();

	public DescriptorSet(TraceHeader header)
	{
		for (int i = 0; i < header.getColumnCount(); i++)
		{
			Descriptor d = new Descriptor();
			d.id = i;
			d.group = header.getColumn(i).group;
			d.name = header.getColumn(i).name;
			d.label = d.group + "." + d.name;
			descriptors.add(d);
		}
	}

	public int size() { return descriptors.size(); }

	public Descriptor get(int index) { return descriptors.get(index); }

	public int indexOf(String group, String name)
	{
		for (int i = 0; i < descriptors.size(); i++)
			if (descriptors.get(i).group.equalsIgnoreCase(group) && descriptors.get(i).name.equalsIgnoreCase(name)) return i;
		return -1;
	}

	public boolean contains(String group, String name) { return indexOf(group, name) >= 0; }

	// The header still has these columns, in this order.
	public boolean matches(TraceHeader header)
	{
		if (header.getColumnCount() != descriptors.size()) return false;
		for (int i = 0; i < descriptors.size(); i++)
			if (!header.getColumn(i).group.equals(descriptors.get(i).group) || !header.getColumn(i).name.equals(descriptors.get(i).name)) return false;
		return true;
	}
}
