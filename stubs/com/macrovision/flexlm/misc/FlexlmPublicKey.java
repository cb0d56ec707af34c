// Stand-in for FlexLM's Java client (proprietary, not served): a vendor public key given as hex text.
package com.macrovision.flexlm.misc;

import java.math.BigInteger;
import java.security.PublicKey;

public class FlexlmPublicKey implements PublicKey {
	private final String vendor;
	private final String hex;

	public FlexlmPublicKey(String vendor, String hex) {
		this.vendor = vendor;
		this.hex = hex;
	}

	public String getAlgorithm() {
		return "FLEXlm:" + vendor;
	}

	public String getFormat() {
		return "hex";
	}

	public byte[] getEncoded() {
		return new BigInteger(hex, 16).toByteArray();
	}
}
