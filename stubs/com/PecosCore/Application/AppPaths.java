// Stand-in for the PecosCore library's AppPaths (where the running program lives), written from its callers in this program.
package com.PecosCore.Application;

import java.io.File;

public class AppPaths
{
	/** The folder of the jar the program runs from (or its classes folder); null when it can't be told. */
	public static String executableDirectory()
	{
		try
		{
			File code = new File(AppPaths.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			return (code.isFile() ? code.getParentFile() : code).getAbsolutePath();
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
