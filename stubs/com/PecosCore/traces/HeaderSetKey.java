// Stand-in for the PecosCore library's HeaderSetKey, written from its callers in this program.
package com.PecosCore.traces;

public class HeaderSetKey {
}
