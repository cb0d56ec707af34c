// Stand-in for the PecosCore library's JavaSeisFrameReader, written from its callers in this program.
package com.PecosCore.Readers.JavaSeis;

public class JavaSeisFrameReader {
}
