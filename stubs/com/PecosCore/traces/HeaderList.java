// Stand-in for the PecosCore library's HeaderList, written from its callers in this program.
package com.PecosCore.traces;

public class HeaderList {
}
