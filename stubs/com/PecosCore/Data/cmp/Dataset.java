// SKELETON (being written by helper H2)
package com.PecosCore.Data.cmp;

public class Dataset
{
}
