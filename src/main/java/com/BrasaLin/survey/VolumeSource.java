/*
 * Four named volume sources; the constants carry no data or behavior.
 */
package com.BrasaLin.survey;

public enum VolumeSource
{
  Geometry,

  Import,

  StackTraceTable,

  Uphole;
}
