/*
 * Presents a RefractionModel's layers as rows of a seven-column Swing table and writes edits back
 * to the layers. Rows come from the model's size and getLayerAt. The constructor registers this
 * table model with the model, and acceptValue turns each notification from that model into table
 * events for every registered table listener. Boolean columns 2 and 3 are derived from the layer
 * type for non-refracting layers and can be edited only on refracting ones, where the layer above
 * decides which new values are kept.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import java.util.ArrayList;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import com.PecosCore.util.ErrorLogger;

public class ModelTableModel implements ValueAcceptor,TableModel 
{
  /**
   * Shared header text for column 6, returned as-is by getColumnName.
   */
  public static String loadDataLabel = "Load Data          ";
  
  ArrayList<TableModelListener>listeners = new ArrayList<TableModelListener>();
  RefractionModel model;

  public ModelTableModel(RefractionModel model) 
  {
    this.model = model;
    this.model.addModelListener(this);
  }

  
  
  @Override
  public int getRowCount() 
  {
    return model.getSize();
  }

  @Override
  public int getColumnCount() 
  {
    // getColumnName and getColumnClass answer for indices 0 to 6, giving an empty name or a null
    // class outside that range.
    return 7;
  }

  @Override
  public String getColumnName(int columnIndex)
  {
    if(columnIndex == 0)
      return "Name";
  
    if(columnIndex == 1)
      return "Type";
    
    if(columnIndex == 2)
      return "Load Elev";
    
    if(columnIndex == 3)
      return "Load Vel";
    
    if(columnIndex == 4)
      return "Load DT";
    
    if(columnIndex == 5)
      return "Filled";
    
    if(columnIndex == 6)
      return loadDataLabel;
    
    return "";
  }

  @Override
  public Class<?> getColumnClass(int columnIndex)
  {
    if(columnIndex == 0)
      return String.class;
  
    if(columnIndex == 1)
      return LayerType.class;

    if(columnIndex == 2)
      return Boolean.class;

    if(columnIndex == 3)
      return Boolean.class;
  
    if(columnIndex == 4)
      return Boolean.class;
    
    if(columnIndex == 5)
      return Boolean.class;
    
    if(columnIndex == 6)
      return Layer.class;
    
    return null;
  }

  @Override
  public boolean isCellEditable(int rowIndex, int columnIndex) 
  {
    
    if(columnIndex == 1)
      return true;
  
    if(columnIndex == 6)
      return true;
    
    // The two load flags can be edited only on refracting layers; for any other type getValueAt
    // derives them from the type.
    if(columnIndex == 2 || columnIndex == 3)
    {
      if(this.model.getLayer(rowIndex).getLayerType() == LayerType.Refracting )
        return true;
      else
        return false;
      
    }
    return false;
  }

  @Override
  public Object getValueAt(int rowIndex, int colIndex)
  {
    Layer layer = this.model.getLayerAt(rowIndex); 
    if(colIndex == 0)
      return layer.getLayerName();
  
     if(colIndex == 1)
       return layer.getLayerType();

     else if(colIndex == 2) // dataloss flag
     {
       // For non-refracting layers Load Elev is false for Base and true for Free and UpholeSurvey;
       // a type not listed falls through to null.
       LayerType lt = layer.getLayerType();
       if(lt == LayerType.Refracting)
         return layer.getLayerFlag();
       else if(lt == LayerType.Base)
         return false;
       else if(lt == LayerType.Free)         
         return true;
       else if(lt == LayerType.UpholeSurvey)         
         return true;
     }  
     else if(colIndex == 3)  // inverse flag
     {
       LayerType lt = layer.getLayerType();
       if(lt == LayerType.Refracting)
         return layer.getInverseFlag();
       else if(lt == LayerType.Base)
         return true;
       else if(lt == LayerType.Free)         
         return true;
       else if(lt == LayerType.UpholeSurvey)         
         return true;
     }  
     else if(colIndex == 4)
     {
       // Load DT is true exactly when the layer is refracting and cannot be changed from the
       // table.
       if(layer.getLayerType() == LayerType.Refracting)
         return true;
       else
         return false;
     }
     else if(colIndex == 5)  // determined flag
     {
       return layer.isDetermined();
     }
     else if(colIndex == 6)
     {
       // Column 6 hands back the layer object itself, matching its Layer column class.
       return layer;
       
     }
      
    return null;
  }

  @Override
  public void setValueAt(Object aValue, int rowIndex, int columnIndex)
  {
    Layer layer = this.model.getLayerAt(rowIndex); 

    if(columnIndex == 0)
    {
      // names are not changed here
    }
    else if(columnIndex == 1)
     {
       LayerType layerType = (LayerType)  aValue;
       
       // An UpholeSurvey type is ignored on any row but the first, so that layer keeps its old
       // type.
       if(rowIndex > 0 && layerType == LayerType.UpholeSurvey)
       {
         //allow UpholeSurvey only at top of model
       }
       else
         layer.setLayerType(layerType);  
    }
     else if(columnIndex == 2) // dataloss flag
     {
       if(layer.getLayerType() == LayerType.Refracting)
       {
          boolean previousIsRefracting = false;
          
          // Looks at the layer directly above in model order; the first layer has none, so its
          // flag is always stored as given.
          int index = layer.getModelIndex() -1;
          
          if(index >= 0)
            if(layer.getModel().getLayer(index).getLayerType() == LayerType.Refracting)
              previousIsRefracting = true;
          
          Boolean dataLossInput = (Boolean) aValue;
       
          // Under a refracting layer the dataloss flag can only be cleared: false is stored, true
          // is dropped.
          if(previousIsRefracting)
          {
            if(!dataLossInput)
              layer.setLayerFlag(dataLossInput);
            
          }
          else
            layer.setLayerFlag(dataLossInput);
          
       } 
     }  
     else if(columnIndex == 3)  // inverse flag
     {
       if(layer.getLayerType() == LayerType.Refracting)
       {
          boolean previousIsRefracting = false;
          
          int index = layer.getModelIndex() -1;
          
          if(index >= 0)
            if(layer.getModel().getLayer(index).getLayerType() == LayerType.Refracting)
              previousIsRefracting = true;
          
          Boolean inverseInput = (Boolean) aValue;
       
          // Under a refracting layer the inverse flag can only be set: true is stored, false is
          // dropped.
          if(previousIsRefracting)
          {
            if(inverseInput)
              layer.setInverseFlag(inverseInput);
            
          }
          else
            layer.setInverseFlag(inverseInput);
          
       } 
     }  
     else if(columnIndex == 4)
     {
       if(layer.getLayerType() == LayerType.Refracting)
       {
         
         
       }
     }  
     else if(columnIndex == 5)  // determined flag
     {
       Boolean mode = (Boolean) aValue;
       
     }
  }
      
  

 

  @Override
  public void addTableModelListener(TableModelListener l)
  {
    listeners.add(l);
  }

  @Override
  public void removeTableModelListener(TableModelListener l)
  {
    listeners.remove(l);
  }

  @Override
  public void acceptValue(Object source, String value)
  {
    try
    {


      // Only notifications from this model are forwarded. Three events go out in turn: a change to
      // all data, an update of row getSize(), and an insert of rows getSize()-1 through getSize().
      if(source == this.model)
      {
        TableModelEvent event;

        event = new TableModelEvent(this);
        for(int li = 0;li < listeners.size();li++)
          listeners.get(li).tableChanged(event);


        event = new TableModelEvent(this,this.model.getSize());
        for(int li = 0;li < listeners.size();li++)
          listeners.get(li).tableChanged(event);


        event = new TableModelEvent(this,this.model.getSize() -1,this.model.getSize(),TableModelEvent.ALL_COLUMNS, TableModelEvent.INSERT);

        for(int li = 0;li < listeners.size();li++)
          listeners.get(li).tableChanged(event);

      }

    }
    catch(Exception ex)
    {
      ErrorLogger.log(ex);
    }
  }


}
