// SKELETON (being written by helper H2)
package com.PecosCore.database;

public class TableSchema
{
}
