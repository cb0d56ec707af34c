// Stand-in for the PecosCore library's Item (marks an action the program lists and runs), written from its callers in this program.
package com.PecosCore.common.items;

public interface Item
{
}
