// Stand-in for the PecosCore library's ErrorLogger (logs exceptions to stderr and an optional file, and lists them as a table), written from its callers in this program.
package com.PecosCore.util;

import com.PecosCore.common.ExceptionDetailsModel;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.table.AbstractTableModel;

public class ErrorLogger extends AbstractTableModel
{
	public enum EventType { ExceptionAdded }

	protected static final ErrorLogger instance = new ErrorLogger();
	protected final ArrayList<Throwable> exceptions = new ArrayList<Throwable>();
	protected final ArrayList<Date> times = new ArrayList<Date>();
	protected final ActionBroadcaster changeSupport = new ActionBroadcaster();
	protected String logFile = null;

	public static ErrorLogger getInstance() { return instance; }

	public ActionBroadcaster getChangeSupport() { return changeSupport; }

	public void setLogFile(String path) { logFile = path; }

	public static void log(Throwable e) { instance.add(e); }

	public static void logException(Throwable e) { log(e); }

	public static void logError(Throwable e) { log(e); }

	public static void report(Throwable e) { log(e); }

	public static void ignoreException(Throwable e) { log(e); }

	public static void Write(Throwable e) { log(e); }

	protected void add(Throwable e)
	{
		if (e == null) return;
		Date now = new Date();
		String text = stamp(now) + " " + traceOf(e);
		System.err.print(text);
		synchronized (this)
		{
			exceptions.add(e);
			times.add(now);
			if (logFile != null)
			{
				try (FileWriter out = new FileWriter(logFile, true)) { out.write(text); }
				catch (Exception ex) { ex.printStackTrace(); }
			}
		}
		changeSupport.notifyListeners(this, EventType.ExceptionAdded);
	}

	protected static String stamp(Date date) { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date); }

	protected static String traceOf(Throwable e)
	{
		StringWriter text = new StringWriter();
		e.printStackTrace(new PrintWriter(text));
		return text.toString();
	}

	public synchronized ExceptionDetailsModel getExceptionDetails(int row)
	{
		if (row < 0 || row >= exceptions.size()) return null;
		return new ExceptionDetailsModel(exceptions.get(row));
	}

	/** Writes every exception logged so far to a new file in the user's home directory and returns its path. */
	public synchronized String saveToFile() throws Exception
	{
		File file = new File(System.getProperty("user.home"), "Exceptions_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".txt");
		try (FileWriter out = new FileWriter(file))
		{
			for (int i = 0; i < exceptions.size(); i++) out.write(stamp(times.get(i)) + " " + traceOf(exceptions.get(i)));
		}
		return file.getPath();
	}

	public synchronized int getRowCount() { return exceptions.size(); }

	public int getColumnCount() { return 2; }

	public String getColumnName(int column) { return column == 0 ? "Exception" : "Time"; }

	public synchronized Object getValueAt(int row, int column)
	{
		return column == 0 ? exceptions.get(row).toString() : stamp(times.get(row));
	}
}
