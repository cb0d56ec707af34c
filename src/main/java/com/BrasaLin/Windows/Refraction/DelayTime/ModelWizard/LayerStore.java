/*
 * Plain holder of one layer's source settings. Every string defaults to empty, sourceType to null
 * and the flags to false.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

/**
 * The source settings of one model layer, as the import panels fill them in and read them back.
 */
public class LayerStore {
    public boolean filled = false;
    public ModelSourceType sourceType;
    public String name = "";
    public String tableName = "";
    public String xColumn = "";
    public String yColumn = "";
    public String valueColumn = "";
    public String value = "";
    public boolean addUpperLayer = false;
    public String surveyName = "";
}
