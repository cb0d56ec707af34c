/*
 * Keeps an in-memory list of named records, each with a branch number, an anisotropy flag and an
 * array of integer bins, and stores the list in a binary file. save writes a signature, a format
 * version and the entry count, then has each entry write itself. load clears the list, checks the
 * signature and version, then rebuilds entries through the reading constructor, stopping at the
 * first record that fails to read. Name lookups ignore case.
 */
package com.BrasaLin.survey;

import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.FileUtils;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Iterator;

public class RecordStore
{
	static public class Entry
	{
		public boolean	dirty		= false;
		public int		branch		= -9999;
		
		public String	name;
		public int		kind;
		public boolean	anisotropy;
		public int[] bins	= new int[100];
		public boolean	valid		= true;
		
		/**
		 * Record layout: version 1000, branch, bin count, anisotropy, name as modified UTF-8,
		 * then each bin value. Entry(RandomAccessFile) reads in the same order, so change both
		 * together.
		 */
		public void writeTo(RandomAccessFile out)
		{
			try
			{
				int vers = 1000;
				out.writeInt(vers);
				if (vers == 1000)
				{
					out.writeInt(branch);
					out.writeInt(bins.length);
					out.writeBoolean(anisotropy);
					out.writeUTF(name);
					for (int i=0; i<bins.length; i++)
					{
						out.writeInt(bins[i]);
					}
				}
			}
			catch (Exception e)
			{
				// Wrapping the I/O error in an unchecked exception lets save close the file before
				// passing the error on to be logged.
				throw new RuntimeException(e);
			}
		}
		
		/**
		 * Never returns less than 1, even when bins is empty or holds only zeros or negatives.
		 */
		public int maxValue()
		{
			int maxVal = 1;
			for (int i=0; i<bins.length; i++)
			{
				maxVal = Math.max(maxVal, bins[i]);
			}
			return maxVal;
		}
		
		public Entry()
		{
		}
		
		public Entry(RandomAccessFile in)
		{
			try
			{
				// valid becomes true only after the version matches and every field has been read,
				// so a read error or end of file leaves it false.
				valid = false;
				int vers = in.readInt();
				if (vers == 1000)
				{
					branch = in.readInt();
					int pg = in.readInt();
					// A stored count that differs from the default 100 replaces the array, so a
					// record written with 20 bins reads back into a 20-element array.
					if (pg != bins.length)
						bins = new int[pg];
					anisotropy = in.readBoolean();
					name = in.readUTF();
					for (int i=0; i<bins.length; i++)
					{
						bins[i] = in.readInt();
					}
					valid = true;
				}
			}
			catch (Exception e)
			{
				valid = false;
			}
		}
	}
	
	public ArrayList<Entry> entries = new ArrayList<Entry>();
	
	public Entry addEntry(String name, int kind, int branch, boolean anisotropy)
	{
		try
		{
			Entry e = new Entry();
			e.name = name;
			e.branch = branch;
			e.kind = kind;
			e.anisotropy = anisotropy;
			entries.add(e);
			return e;
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
		
		return null;
	}
	
	public Entry findEntry(String name, int branch, boolean anisotropy)
	{
		try
		{
			if (name == null)
				return null;
			Iterator<Entry> i = entries.iterator();
			while (i.hasNext())
			{
				Entry d = i.next();
				// The name is compared ignoring case, while branch and anisotropy must match
				// exactly, and the first match in list order is returned.
				if (d.name.equalsIgnoreCase(name) && branch == d.branch && anisotropy == d.anisotropy)
					return d;
			}
			return null;
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
		
		return null;
	}
	
	public ArrayList<String> uniqueNames()
	{
		try
		{
			ArrayList<String> names = new ArrayList<String>();
			for (Entry e : entries)
			{
				boolean found = false;
				for (String s : names)
				{
					// The first spelling seen is kept, so "Core" followed by "core" yields only
					// "Core".
					found = found || s.equalsIgnoreCase(e.name);
				}
				if (!found)
					names.add(e.name);
			}
			return names;
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
		
		return null;
	}
	
	public void save(String fileName)
	{
		try
		{
			RandomAccessFile file = new RandomAccessFile(fileName, "rw");
			
			int vers = 1000;
			
			// file signature, then format version
			file.writeInt(466378);
			file.writeInt(vers);
			if (vers == 1000)
			{
				file.writeInt(entries.size());
				for (Entry e : entries)
				{
					try
					{
						e.writeTo(file);
					}
					catch (RuntimeException x)
					{
						file.close();
						throw x;
					}
				}
			}
			
			file.close();
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	
	public void load(String fileName)
	{
		try
		{
			// Because the list is cleared first, a missing file or a wrong signature leaves the
			// store empty.
			entries.clear();
			
			if (!FileUtils.exists(fileName))
				return; // nothing to load
				
			RandomAccessFile file = new RandomAccessFile(fileName, "rw");
			int chk = file.readInt();
			if (chk != 466378)
			{
				file.close();
				return;
			}
			
			int vers = file.readInt();
			if (vers == 1000)
			{
				
				int pg = file.readInt();
				for (int i=0; i<pg; i++)
				{
					Entry e = new Entry(file);
					if (e.valid)
						entries.add(e);
					else
						break; // EOF or bad data
				}
			}
			
			file.close();
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}	
}
