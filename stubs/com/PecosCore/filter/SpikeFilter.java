// Stand-in for the PecosCore library's SpikeFilter, written from its callers in this program.
package com.PecosCore.filter;

public class SpikeFilter {
}
