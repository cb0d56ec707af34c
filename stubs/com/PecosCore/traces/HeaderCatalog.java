// Stand-in for the PecosCore library's HeaderCatalog, written from its callers in this program.
package com.PecosCore.traces;

public class HeaderCatalog {
}
