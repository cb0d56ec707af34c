// SKELETON (being written by helper H2)
package com.PecosCore.Filters;

public class AzimuthFilter
{
}
