/*
 * Declares an empty public class with no fields or methods.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

public class DelayTimeHelper 
{
}
