// Stand-in for FlexLM's Java client (proprietary, not served): names the licensed feature and version.
package com.macrovision.flexlm;

public class FeatureSpecifier {
	final String feature;
	private final String version;

	public FeatureSpecifier(String feature, String version) {
		this.feature = feature;
		this.version = version;
	}

	public String getVersion() {
		return version;
	}
}
