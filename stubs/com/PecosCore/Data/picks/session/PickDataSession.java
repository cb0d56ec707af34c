// Stand-in for the PecosCore library's PickDataSession, written from its callers in this program.
package com.PecosCore.Data.picks.session;

public class PickDataSession {
}
