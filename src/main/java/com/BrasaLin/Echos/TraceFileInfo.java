/*
 * Mutable holder whose unset values are empty strings, zero, and -1 for lineId.
 */
package com.BrasaLin.Echos;

/**
 * The attributes of an Echos trace file xml, as TraceFileXml.parseHeader reads them.
 */
public class TraceFileInfo {
  public String survey = "";
  public String host = "";
  public String lname = "";
  public int surveyType = 0;
  public long fileId = 0;
  public int lineId = -1;
}
