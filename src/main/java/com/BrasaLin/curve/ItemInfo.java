package com.BrasaLin.curve;

import com.PecosCore.Data.DataTable;

import java.util.ArrayList;

/**
 * Strings and column names start empty rather than null, while data starts null.
 */
public class ItemInfo {
    public String name = "";
    public String tableName = "";
    public ArrayList<String> columnNames = new ArrayList<>();
    public boolean enabled;
    public String modelName = "";
    public boolean firstUnitSelected;
    public DataTable data;
}
