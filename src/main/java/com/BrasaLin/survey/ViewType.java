package com.BrasaLin.survey;

/**
 * What a table view shows: geometry tables, an imported table, or a stack trace table.
 */
public enum ViewType
{
    Geometry,
    Import,
    StackTraceTable
}
