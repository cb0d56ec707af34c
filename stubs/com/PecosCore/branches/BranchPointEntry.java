// SKELETON (being written by helper H2)
package com.PecosCore.branches;

public class BranchPointEntry
{
}
