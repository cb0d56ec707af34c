// Stand-in for FlexLM's Java client (proprietary, not served): the constants interface the licence classes implement.
package com.macrovision.flexlm;

public interface FlexlmConstants {
}
