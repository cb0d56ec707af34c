/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.BrasaLin.Windows.Segy;

public class SegyPlaceholder {
}
