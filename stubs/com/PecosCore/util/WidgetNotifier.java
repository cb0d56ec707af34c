// Stand-in for the PecosCore library's WidgetNotifier (an ActionBroadcaster under the name its callers use), written from its callers in this program.
package com.PecosCore.util;

public class WidgetNotifier extends ActionBroadcaster
{
}
