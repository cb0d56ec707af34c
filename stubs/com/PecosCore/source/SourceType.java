// Stand-in for the PecosCore library's SourceType, written from its callers in this program.
package com.PecosCore.source;

public enum SourceType {
}
