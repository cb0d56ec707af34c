// SKELETON (being written by helper H2)
package com.PecosCore.data;

public class ValueRange
{
}
