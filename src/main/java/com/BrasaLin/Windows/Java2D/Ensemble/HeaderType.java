/*
 * Two spacing modes, passed by the ensemble panel to each slot's wiggle layer.
 */
package com.BrasaLin.Windows.Java2D.Ensemble;

public enum HeaderType {
	TraceHeader,
	UniformSpacing
}
