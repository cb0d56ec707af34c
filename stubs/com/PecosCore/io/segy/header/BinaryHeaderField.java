// Stand-in for the PecosCore library's BinaryHeaderField, written from its callers in this program.
package com.PecosCore.io.segy.header;

public class BinaryHeaderField {
}
