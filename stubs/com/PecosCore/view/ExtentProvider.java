// Stand-in for the PecosCore library's ExtentProvider (marks a plot element that reports the extent of its data), written from its callers in this program.
package com.PecosCore.view;

public interface ExtentProvider
{
}
