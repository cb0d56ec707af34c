// Stand-in for the PecosCore library's SegyDictionary, written from its callers in this program.
package com.PecosCore.files.segy;

public class SegyDictionary {
}
