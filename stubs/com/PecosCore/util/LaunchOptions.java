// Stand-in for the PecosCore library's LaunchOptions (what a licence service hands to createContext), written from its callers in this program.
package com.PecosCore.util;

public class LaunchOptions
{
}
