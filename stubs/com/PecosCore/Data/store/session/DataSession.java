// Stand-in for the PecosCore library's DataSession, written from its callers in this program.
package com.PecosCore.Data.store.session;

public class DataSession {
}
