// Stand-in for the PecosCore library's SeismicReader, written from its callers in this program.
package com.PecosCore.io;

public class SeismicReader {
}
