// Stand-in for the PecosCore library's SegyProcessor, written from its callers in this program.
package com.PecosCore.segy;

public class SegyProcessor {
}
