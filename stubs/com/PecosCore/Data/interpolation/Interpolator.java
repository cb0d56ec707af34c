// SKELETON (being written by helper H2)
package com.PecosCore.Data.interpolation;

public class Interpolator
{
}
