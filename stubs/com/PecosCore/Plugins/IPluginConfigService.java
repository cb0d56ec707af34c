// Stand-in for the PecosCore library's IPluginConfigService (a configuration service registered in the plug-in context), written from its callers in this program.
package com.PecosCore.Plugins;

public interface IPluginConfigService
{
}
