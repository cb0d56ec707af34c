// Stand-in for the PecosCore library's ProjectMode (whether the project's tables are shared by all lines or kept per line), written from its callers in this program.
package com.PecosCore.util;

public class ProjectMode
{
	/** The program keeps one shared project; nothing here splits it per line. */
	protected static boolean perLine = false;

	public static boolean isShared() { return !perLine; }

	public static boolean isPerLine() { return perLine; }
}
