/*
 * Declares a callback that receives a source object and a string value.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

public interface ValueAcceptor {
	void acceptValue(Object that,String value);
}
