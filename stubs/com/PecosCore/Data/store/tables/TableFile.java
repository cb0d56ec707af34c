// Stand-in for the PecosCore library's TableFile, written from its callers in this program.
package com.PecosCore.Data.store.tables;

public class TableFile {
}
