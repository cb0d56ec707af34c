package com.BrasaLin.grid;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.ParamFile;
import com.PecosCore.util.FileUtils;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Windows.ASCII.ColumnTableModel;

import java.util.HashMap;

/**
 * Stores per-table file locations in a ParamFile, under keys made of the id plus a suffix, for
 * example "Shot_AsciiFile".
 */
public class SurveyDataset
{
    public static String shotName = "Shot";
    public static String receiverName = "Receiver";
    public static String relationName = "Relation";
    public static String columnDefinitionSuffix = "_ColumnDefinition";
    public static String asciiFileSuffix = "_AsciiFile";

    
    //data members
    protected boolean loaded = false;
    protected String name, basePath, outputPath;
    
    
    /*
     * Getters, Setters
     */
    
    public boolean isLoaded()
    {
        return loaded;
    }
    
    public String getName()
    {
        return name;
    }
    
    public String getBasePath()
    {
        return basePath;
    }
    
    
    /*
     * Data Members
     */
    protected ParamFile properties = new ParamFile();
    
    
    /**
     * @return the properties that describe the dataset object, for example
     * the ascii file and column definition locations
     */
    public ParamFile getProperties()
    {
        return properties;
    }
    
    /**
     * Writes the properties to outputPath; both setters call this after every change.
     */
    public void save()
    {
        properties.save(outputPath);
    }
    
    /**
     * Reads the properties back from outputPath.
     */
    public void reload()
    {
        properties.load(outputPath);
    }
    
    /**
     * Stores the location on disk of the ascii file used for a table
     * @param id should be Shot, or Receiver
     * @param filename the file that was used to initialize the relation, or data table
     */
    public void setAsciiFile(String id, String filename)
    {
        try
        {
            String keyName = id + asciiFileSuffix;
            
            properties.setString(keyName, filename);
            save();
        }
        catch(Exception ex)
        {
            ErrorLogger.log(ex);
        }
    }
    
    /**
     * Gets the ascii file associated with the requested table
     * @param id should be Shot, or Receiver
     * @return a string path to the ascii file
     */
    public String getAsciiFile(String id)
    {
        try
        {
            String keyName = id + asciiFileSuffix;
            
            // "Error" is returned both for a missing key and for a failure, so callers test for
            // that string.
            return properties.getString(keyName, "Error");
        }
        catch(Exception ex)
        {
            //log it
            ErrorLogger.log(ex);
        }
        
        return "Error";
    }
    
    /**
     * Sets the column definition for the selected table
     * @param id the table id
     * @param file is the location of the xml file that holds the table definition
     */
    public void setColumnDefinition(String id, String file)
    {
        try
        {
            String keyName = id + columnDefinitionSuffix;
            
            properties.setString(keyName, file);
            save();
        }
        catch(Exception ex)
        {
            //log it
            ErrorLogger.log(ex);
        }
    }
    
    /**
     * Gets the xml column definition for the selected table
     * @param id the table id
     */
    public String getColumnDefinition(String id)
    {
        try
        {
            String keyName = id + columnDefinitionSuffix;
            
            // When no definition is stored, this defaults to basePath/<id>ColumnDef.xml, for
            // example basePath/ShotColumnDef.xml, and records it without saving.
            if(!properties.contains(keyName))
            {
                String filename = basePath + "/" + id + "ColumnDef.xml";
                    
                properties.setString(keyName, filename);
            }

            return properties.getString(keyName, "Error");
        }
        catch(Exception ex)
        {
            //log it
            ErrorLogger.log(ex);
        }
        
        return "Error";
    }
    
    
    /**
     * Opened data tables by name
     */
    public HashMap<String,DataTable> tables = new HashMap<String,DataTable>();
    
    /**
     * Interface to imported tables
     */
    protected HashMap<String, ColumnTableModel> asciiTables = new HashMap<String,ColumnTableModel>();
    
    
    /**
     * @param table the table data type
     * @return the column table model for the selected table
     */
    public ColumnTableModel getAsciiTable(String table)
    {
        try
        {
            // Models are cached per table name. A model is cached even when its definition file
            // does not exist, so it starts empty. Null is returned only on an exception.
            if(!this.asciiTables.containsKey(table))
            {
                ColumnTableModel model = new ColumnTableModel();
                
                String xmlFile = getColumnDefinition(table);
                
                if(FileUtils.exists(xmlFile))
                {
                    model.loadFromFile(xmlFile);

                }
                
                model.showType = false;
                
                this.asciiTables.put(table, model);
            }
            
            return this.asciiTables.get(table);
        }
        catch(Exception ex)
        {
            //log it
            ErrorLogger.log(ex);
            
            return null;
        }
    }
    
    
    /**
     * Saves all initialized ascii table definitions to disk
     */
    public void saveAsciiTables()
    {
        try
        {
            // Every key is already cached, so getAsciiTable only reads and the map is not changed
            // during iteration. Models never loaded from disk are written too, to their default
            // paths.
            for(String key: asciiTables.keySet())
            {
                ColumnTableModel model = this.getAsciiTable(key);
                
                String xmlFile = this.getColumnDefinition(key);
                
                model.saveToFile(xmlFile);
            }
        }
        catch(Exception ex)
        {
            //log it
            ErrorLogger.log(ex);
        }
    }
}
