/*
 * Declares an empty public class in this package, with no fields or methods.
 */
package com.BrasaLin.Windows.Refraction.Menu;

public class MenuRoot {
    
}
