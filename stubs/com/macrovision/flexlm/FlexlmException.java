// Stand-in for FlexLM's Java client (proprietary, not served): the checked exception a refused checkout throws.
package com.macrovision.flexlm;

public class FlexlmException extends Exception {
	public FlexlmException(String message) {
		super(message);
	}
}
