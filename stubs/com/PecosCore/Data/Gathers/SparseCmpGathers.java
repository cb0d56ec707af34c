// SKELETON (being written by helper H2)
package com.PecosCore.Data.Gathers;

public class SparseCmpGathers
{
}
