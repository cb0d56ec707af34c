// Stand-in for the PecosCore library's DescriptorSet, written from its callers in this program.
package com.PecosCore.ensemble;

public class DescriptorSet {
}
