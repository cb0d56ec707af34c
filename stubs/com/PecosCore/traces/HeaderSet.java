// Stand-in for the PecosCore library's HeaderSet, written from its callers in this program.
package com.PecosCore.traces;

public class HeaderSet {
}
