// Stand-in for the PecosCore library's MessageLog (a history file that entries are appended to, e.g. History.txt), written from its callers in this program.
package com.PecosCore.Data;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.DefaultListModel;

public class MessageLog
{
	protected String path;
	protected ArrayList<String> pending = new ArrayList<>();

	public MessageLog(String path)
	{
		this.path = path;
	}

	/** Starts an entry: a heading line with the title and the time. */
	public void begin(String title) { addHeading(title); }

	/** Ends the entry begun by begin: its lines are written. */
	public void end() throws Exception { commit(); }

	public void addHeading(String heading)
	{
		pending.add("");
		pending.add(heading + "  (" + new Date() + ")");
	}

	public void addLine(String line) { pending.add("    " + line); }

	/** Appends the lines added since the last commit to the file. */
	public void commit() throws Exception
	{
		try (PrintWriter w = new PrintWriter(new FileWriter(path, true)))
		{
			for (String line : pending) w.println(line);
		}
		pending.clear();
	}

	/** The lines of the file (none when it doesn't exist yet). */
	protected List<String> lines() throws Exception
	{
		Path p = Path.of(path);
		return Files.exists(p) ? Files.readAllLines(p) : new ArrayList<>();
	}

	public void fillListModel(DefaultListModel<String> model) throws Exception
	{
		for (String line : lines()) model.addElement(line);
	}

	public String getText() throws Exception
	{
		return String.join("\n", lines());
	}
}
