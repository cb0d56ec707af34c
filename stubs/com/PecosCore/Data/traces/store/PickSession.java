// Stand-in for the PecosCore library's PickSession, written from its callers in this program.
package com.PecosCore.Data.traces.store;

public class PickSession {
}
