// Stand-in for the PecosCore library's PluginManager (finds IPlugin implementations with ServiceLoader and holds the selected one), written from its callers in this program.
package com.PecosCore.Plugins;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.ServiceLoader;

public class PluginManager
{
	public static class PluginContext
	{
		protected IPluginConfigService configService;

		public void setConfigService(IPluginConfigService service) { configService = service; }
	}

	protected static final PluginManager instance = new PluginManager();
	protected final LinkedHashMap<String, IPlugin> plugins = new LinkedHashMap<String, IPlugin>();
	protected final PluginContext context = new PluginContext();
	protected String selectedName = null;
	protected IPlugin activePlugin = null;

	public static PluginManager getInstance() { return instance; }

	/** The licence is FlexLM's: configuration licensing stays off. */
	public boolean isConfigLicensing() { return false; }

	public boolean isFlexlmLicensing() { return true; }

	public PluginContext getPluginContext() { return context; }

	/** Adds every IPlugin that the class path declares as a service, under its class's simple name. */
	public synchronized void findPlugins()
	{
		for (IPlugin plugin : ServiceLoader.load(IPlugin.class))
		{
			plugins.putIfAbsent(plugin.getClass().getSimpleName(), plugin);
		}
	}

	public synchronized ArrayList<String> getPluginNames() { return new ArrayList<String>(plugins.keySet()); }

	public synchronized void selectPlugin(String name) { selectedName = name; }

	/** Makes the selected plug-in the active one (none when the name was not found). */
	public synchronized void loadPlugin() { activePlugin = selectedName == null ? null : plugins.get(selectedName); }

	public synchronized IPlugin getPlugin() { return activePlugin; }

	public synchronized IPlugin getActivePlugin() { return activePlugin; }
}
