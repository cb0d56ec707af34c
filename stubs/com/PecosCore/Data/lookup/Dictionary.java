// Stand-in for the PecosCore library's Dictionary (the header dictionary an ensemble file writer holds; the writer only creates it), written from its callers in this program.
package com.PecosCore.Data.lookup;

public class Dictionary
{
}
