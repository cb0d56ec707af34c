// Stand-in for the PecosCore library's AppArguments (the command-line arguments the launcher applies), written from its callers in this program.
package com.PecosCore.Application;

import java.util.ArrayList;
import java.util.Arrays;

public class AppArguments
{
	protected static final ArrayList<String> arguments = new ArrayList<String>();

	public static void apply(String[] args)
	{
		arguments.clear();
		if (args != null) arguments.addAll(Arrays.asList(args));
	}

	public static boolean isSet(String flag)
	{
		for (String argument : arguments) if (argument.equalsIgnoreCase(flag)) return true;
		return false;
	}
}
