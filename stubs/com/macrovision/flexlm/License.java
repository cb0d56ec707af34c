// Stand-in for FlexLM's Java client (proprietary, not served). There is no licence server here:
// every checkout is refused with a FlexlmException, so the program's licence check stays in force.
package com.macrovision.flexlm;

public class License {
	private final FeatureSpecifier featureSpecifier;
	private final LicenseSource licenseSource;

	public License(FeatureSpecifier featureSpecifier, String licenseSpec, VendorInfo vendorInfo, Object options) {
		this.featureSpecifier = featureSpecifier;
		this.licenseSource = new LicenseSource(licenseSpec);
	}

	public boolean checkout(int count) throws FlexlmException {
		throw new FlexlmException("Checkout of " + featureSpecifier.feature + " " + featureSpecifier.getVersion()
				+ " refused by " + licenseSource.getName() + ": no licence server is available");
	}

	public FeatureSpecifier getFeatureSpecifier() {
		return featureSpecifier;
	}

	public LicenseSource getLicenseSource() {
		return licenseSource;
	}

	public static class LicenseSource {
		private final String name;

		LicenseSource(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}
}
