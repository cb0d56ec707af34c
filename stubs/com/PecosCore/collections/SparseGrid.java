// SKELETON (being written by helper H2)
package com.PecosCore.collections;

public class SparseGrid<T>
{
}
