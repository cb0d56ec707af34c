// Stand-in for the PecosCore library's SegyExporter, written from its callers in this program.
package com.PecosCore.io.segy;

public class SegyExporter {
}
