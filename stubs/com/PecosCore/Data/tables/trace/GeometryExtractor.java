// Stand-in for the PecosCore library's GeometryExtractor, written from its callers in this program.
package com.PecosCore.Data.tables.trace;

public class GeometryExtractor {
}
