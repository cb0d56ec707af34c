// Stand-in for the PecosCore library's PickSessionReader, written from its callers in this program.
package com.PecosCore.Data.store.tables;

public class PickSessionReader {
}
