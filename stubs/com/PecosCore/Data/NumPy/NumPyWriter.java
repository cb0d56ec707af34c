// SKELETON (being written by helper H2)
package com.PecosCore.Data.NumPy;

public class NumPyWriter
{
}
