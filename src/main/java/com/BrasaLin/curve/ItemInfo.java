package com.BrasaLin.curve;

import com.PecosCore.Data.DataTable;

import java.util.ArrayList;

/**
 * Strings and tags start empty rather than null, while data starts null.
 */
public class ItemInfo {
    public String name = "";
    public String description = "";
    public ArrayList<String> tags = new ArrayList<>();
    public boolean enabled;
    public DataTable data;
}
