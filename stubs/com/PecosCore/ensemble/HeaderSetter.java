// Stand-in for the PecosCore library's HeaderSetter, written from its callers in this program.
package com.PecosCore.ensemble;

public class HeaderSetter {
}
