// Stand-in for the PecosCore library's PluginHost (the wizard pages' view of the plug-in that PluginManager holds), written from its callers in this program.
package com.PecosCore.Plugins;

public class PluginHost
{
	protected static final PluginHost instance = new PluginHost();

	public static PluginHost getInstance() { return instance; }

	public IPlugin getPlugin() { return PluginManager.getInstance().getPlugin(); }
}
