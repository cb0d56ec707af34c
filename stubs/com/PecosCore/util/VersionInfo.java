// Stand-in for the PecosCore library's VersionInfo (the program's dotted version), written from its callers in this program.
package com.PecosCore.util;

public class VersionInfo
{
	protected static final VersionInfo current = new VersionInfo();
	protected final String version;

	protected VersionInfo()
	{
		String v = VersionInfo.class.getPackage() == null ? null : VersionInfo.class.getPackage().getImplementationVersion();
		version = (v != null && v.contains(".")) ? v : "1.0";
	}

	public static VersionInfo getCurrent() { return current; }

	public String getVersion() { return version; }
}
