// Stand-in for the PecosCore library's PluginRegistry (the launcher's view of the plug-ins that PluginManager holds), written from its callers in this program.
package com.PecosCore.Plugins;

public class PluginRegistry
{
	protected static final PluginRegistry instance = new PluginRegistry();

	public static PluginRegistry getInstance() { return instance; }

	/** No master override: releases are built for use under a licence. */
	public boolean isMasterOverride() { return false; }

	public void loadPlugins() { PluginManager.getInstance().findPlugins(); }

	public void initPlugin() { PluginManager.getInstance().loadPlugin(); }

	public IPlugin getActivePlugin() { return PluginManager.getInstance().getActivePlugin(); }
}
