/*
 * Holds a variable's name, description, unit and data type, built either from a DataType directly
 * or from text fields whose type label is mapped to a DataType.
 */
package com.BrasaLin.definition;

import com.PecosCore.Data.DataType;

public class VariableDefinition {
    public String name = "";
    public DataType type = DataType.Int;
    public String description = "";
    public String unit = "";
    /**
     * Stores the arguments as given, without trimming, and leaves unit empty.
     */
    public VariableDefinition(String _name,String _description,DataType _type){
        this.name = _name;
        this.description = _description;
        this.type = _type;
    }
    /**
     * Every argument must be non-null, since trim is called on each.
     */
    public VariableDefinition(String _name, String _type, String _unit, String _description) {
        this.name = _name.trim();
        this.description = _description.trim();
        this.unit = _unit.trim();
        String fixedType = _type.trim();
        this.type = DataType.Int;
        // map the type label to a data type, falling back to Int
        if(fixedType.equals("Integer"))
        {
            this.type = DataType.Int;
        }
        else if(fixedType.equals("Floating point"))
        {
            this.type = DataType.Float;
        }
        else if(fixedType.equals("Double precision"))
        {
            this.type = DataType.Double;
        }
        else
        {
            // Labels must match exactly and are case-sensitive after trimming, so "integer" lands
            // here.
            System.out.println("invalid type : "+fixedType);
        }
    }
}
