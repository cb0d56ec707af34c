// Stand-in for the PecosCore library's PreStackImporter, written from its callers in this program.
package com.PecosCore.importer;

public class PreStackImporter {
}
