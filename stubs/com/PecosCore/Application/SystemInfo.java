// Stand-in for the PecosCore library's SystemInfo (the operating system the program runs on), written from its callers in this program.
package com.PecosCore.Application;

public class SystemInfo
{
	public enum OperatingSystem { OS_WINDOWS, OS_MAC, OS_LINUX, OS_OTHER }

	public static final OperatingSystem currentOS = detect(System.getProperty("os.name", ""));

	protected static OperatingSystem detect(String name)
	{
		String os = name.toLowerCase();
		if (os.startsWith("windows")) return OperatingSystem.OS_WINDOWS;
		if (os.startsWith("mac")) return OperatingSystem.OS_MAC;
		if (os.contains("linux")) return OperatingSystem.OS_LINUX;
		return OperatingSystem.OS_OTHER;
	}
}
