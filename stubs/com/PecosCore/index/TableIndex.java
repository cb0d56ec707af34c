// SKELETON (being written by helper H2)
package com.PecosCore.index;

public class TableIndex
{
}
