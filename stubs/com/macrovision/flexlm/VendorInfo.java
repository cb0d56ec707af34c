// Stand-in for FlexLM's Java client (proprietary, not served): the vendor description a licence checkout is built with.
package com.macrovision.flexlm;

import java.security.PublicKey;

public abstract class VendorInfo {
	public VendorInfo() throws FlexlmException {
	}

	public abstract String getVendorName();

	public abstract PublicKey getPublicKey(int index);

	public abstract int[] getEncryptionSeeds();

	public abstract int[] getVendorKeys();

	public abstract int[] getCroKeys();

	public abstract int getDefaultStrength();
}
