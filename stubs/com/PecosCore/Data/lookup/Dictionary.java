// SKELETON (being written by helper H2)
package com.PecosCore.Data.lookup;

public class Dictionary
{
}
