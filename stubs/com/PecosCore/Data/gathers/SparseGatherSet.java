// SKELETON (being written by helper H2)
package com.PecosCore.Data.gathers;

public class SparseGatherSet
{
}
