// Stand-in for the PecosCore library's PluginDataFile, written from its callers in this program.
package com.PecosCore.io;

public class PluginDataFile {
}
