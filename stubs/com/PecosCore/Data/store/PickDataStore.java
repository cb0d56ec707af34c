// Stand-in for the PecosCore library's PickDataStore, written from its callers in this program.
package com.PecosCore.Data.store;

public class PickDataStore {

  public static class HeaderDefinitions {
  }
}
