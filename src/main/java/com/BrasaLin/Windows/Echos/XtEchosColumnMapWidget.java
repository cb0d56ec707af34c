/*
 * Builds a panel that maps geometry table columns to database event attributes for one model, SHOT
 * or STATION, and checks that mapping. setSurveyLine opens the database for a survey and line and
 * fills the attribute combos. reloadGeometryColumns and refreshEventCombo fill the column combos
 * from tables that EchosDataSource supplies. validateInput reads the selected key attributes and
 * compares them row by row with the geometry table, and getSettings and applyLayout move the
 * widget state into and out of a SurveyLayout. staticMode chooses between a static-value row and
 * an event row, and geometryMode swaps the event row for fixed labels.
 */
package com.BrasaLin.Windows.Echos;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.collections.SpatialGrid;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Echos.ColumnInfo;
import com.BrasaLin.Echos.EchosLoader;
import com.BrasaLin.Echos.FloatArrays;
import com.BrasaLin.Echos.NativeHandleF;
import com.BrasaLin.Echos.Result;
import com.BrasaLin.Echos.SeisDataDB;
import com.BrasaLin.Echos.SurveyLayout;
import com.BrasaLin.Echos.XtParadigmSeisDataAttributeInfo;
import com.BrasaLin.Echos.XtParadigmSeisDataAttributeInfoList;
import com.BrasaLin.Echos.XtParadigmSeisDataModelInfo;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

//--------------------------------------------------------------------------
public class XtEchosColumnMapWidget extends LinearLayoutWidget
  implements ActionBroadcaster.ChangeListener2, ActionListener, ItemListener
{  
  JLabel modelLabel, surveyLabel, lineLabel, useKeysLabel, columnLabel, eventAttributeLabel;
  JCheckBox useKey1Check,useKey2Check, useKey3Check;  
  JComboBox key1ColumnCombo, key1AttributeCombo;
  JComboBox key2ColumnCombo, key2AttributeCombo;
  JComboBox key3ColumnCombo, key3AttributeCombo;  
  /**
   * modelName holds the category passed to the constructor, and every SHOT/STATION branch in this
   * class tests it; any other value skips those branches. survey, line and key keep the values
   * last passed to setSurveyLine.
   */
  String modelName, survey="", line="", key="";
  JLabel statusLabel;
  //- non-static only
  JLabel eventColumnLabel; JComboBox eventCombo;
  JLabel echosEventLabel; JTextField eventFirstField;
  JLabel echosAttributeLabel; JTextField  eventSecondField;
  //-  static only 
  JLabel staticColumnLabel; JTextField staticField;
  JLabel echosEventAttributeLabel; JComboBox echosEventAttributeCombo;
  JCheckBox writeDefaultCheck; JLabel defaultValueLabel; JTextField defaultValueField;  
  /**
   * Only solutionName is read from this, in validateInput.
   */
  EchosSelection selection; 
  XtParadigmSeisDataAttributeInfoList attributeInfoList;
  /**
   * Attributes for the current line and model in the order buildCandidates gives them; rebuilt on
   * each setSurveyLine call.
   */
  List<EchosAttributeInfo> candidates;
  EchosDataSource dataSource;
  /**
   * Fixed at construction. True creates only the static-value controls and false only the event
   * controls, so the other set of fields stays null.
   */
  boolean staticMode;
  /**
   * Used only when staticMode is false: it replaces the event row with fixed labels and disables
   * the default value field.
   */
  boolean geometryMode=false;
  //--------------------------------------------------------------------------
  public XtEchosColumnMapWidget(boolean staticMode_, String keysLabel,
                                String msplCategory, EchosSelection selection_,
                                EchosDataSource dataSource_, boolean geometryMode_)
  {
    // Every control is created before it is placed in a panel. The key column combos are filled
    // last, so the data source must already be able to supply the geometry tables.
    super(LinearLayoutWidget.Orientation.Vertical, 4, null);
    try
    {
      geometryMode=geometryMode_;
      staticMode=staticMode_;
      dataSource=dataSource_;
      selection=selection_;
      int padding=10;
      // The panels are added to this widget in this order, which is their order on screen from top
      // to bottom.
      LinearLayoutWidget topPanel=addLayout(LinearLayoutWidget.Orientation.Vertical,0,"",10); 
      GridLayoutWidget keysPanel=addGrid(0,"Keys",padding);
      GridLayoutWidget EventAttributesPanel=addGrid(0,"Value",padding); 
      GridLayoutWidget defaultPanel=addGrid(0,"Error Handling",padding);     
      LinearLayoutWidget statusPanel=addLayout(LinearLayoutWidget.Orientation.Horizontal,0,"",padding); 

      
      modelName=msplCategory;
      modelLabel=new JLabel("Echos Model : "+msplCategory);
      surveyLabel=new JLabel("Survey : ");
      lineLabel=new JLabel("Line : ");
      useKeysLabel=new JLabel("Use Keys");
      columnLabel=new JLabel("Column");
      eventAttributeLabel=new JLabel("Event Attribute");
      useKey1Check=new JCheckBox("Use Key1");
      useKey2Check=new JCheckBox("Use Key2");
      useKey3Check=new JCheckBox("Use Key3");
      key1ColumnCombo=new JComboBox();
      key1AttributeCombo=new JComboBox();
      key2ColumnCombo=new JComboBox();
      key2AttributeCombo=new JComboBox();
      key3ColumnCombo=new JComboBox();
      key3AttributeCombo=new JComboBox();
      statusLabel=new JLabel("STATUS:");
      statusLabel.setForeground(Color.red);
      if(staticMode==false)
      {
        eventColumnLabel=new JLabel("Column");
        eventCombo=new JComboBox();
        echosEventLabel=new JLabel("Echos Event");
        eventFirstField=new JTextField("");
        echosAttributeLabel=new JLabel("Echos Attribute");
        eventSecondField=new JTextField("");
      }
      else
      {
        staticColumnLabel=new JLabel("Column");
        staticField=new JTextField("Static");
        echosEventAttributeLabel=new JLabel("Echos Event Attribute");
        echosEventAttributeCombo=new JComboBox();
      }
      
      writeDefaultCheck=new JCheckBox("Write default value if keys don't match");
      defaultValueLabel=new JLabel("Default Value:");
      // In geometry mode the default value is not used, so the field shows a fixed label and is
      // disabled; getDefaultValue then returns -9999 without reading it.
      if((staticMode==false) && (geometryMode==true))
      {
        defaultValueField=new JTextField("Echos Geometry");
        defaultValueField.setEnabled(false);
      }
      else
        defaultValueField=new JTextField("-9999");
            
            
    
      
      topPanel.addComponent(modelLabel, padding);
      topPanel.addComponent(surveyLabel, padding);
      topPanel.addComponent(lineLabel, padding);      
      
      keysPanel.addCell(useKeysLabel,0,0);keysPanel.addCell(columnLabel,0,1);keysPanel.addCell(eventAttributeLabel,0,2);
      keysPanel.addCell(useKey1Check,1,0);keysPanel.addCell(key1ColumnCombo,1,1);keysPanel.addCell(key1AttributeCombo,1,2);
      keysPanel.addCell(useKey2Check,2,0);keysPanel.addCell(key2ColumnCombo,2,1);keysPanel.addCell(key2AttributeCombo,2,2);
      keysPanel.addCell(useKey3Check,3,0);keysPanel.addCell(key3ColumnCombo,3,1);keysPanel.addCell(key3AttributeCombo,3,2);
      
      if(staticMode==false)
      {        
        if(geometryMode==false)
        {
          EventAttributesPanel.addCell(eventColumnLabel,0,0);EventAttributesPanel.addCell(eventCombo,0,1);
          EventAttributesPanel.addCell(echosEventLabel,0,2);EventAttributesPanel.addCell(eventFirstField,0,3);
          EventAttributesPanel.addCell(echosAttributeLabel,0,4);EventAttributesPanel.addCell(eventSecondField,0,5);
        }
        else
        {
          // The labels use SHOT for the SHOT model and REC for STATION; any other model name keeps
          // SHOT.
          String nameSuffix="SHOT";
          if(msplCategory.equals("SHOT"))
            nameSuffix="SHOT";
          else if(msplCategory.equals("STATION"))
            nameSuffix="REC";
          JLabel geoLabel=new JLabel("Flatirons Geometry will be exported to Echos Event Attributes:");
          JLabel xLabel=new JLabel(nameSuffix+" XFL");
          JLabel yLabel=new JLabel(nameSuffix+" YFL");
          JLabel movedLabel=new JLabel(nameSuffix+" MOVEDFL");          
          
          EventAttributesPanel.addCell(geoLabel,0,0);
          EventAttributesPanel.addCell(xLabel,1,0);
          EventAttributesPanel.addCell(yLabel,2,0);
          EventAttributesPanel.addCell(movedLabel,3,0);
        }
      }
      else
      {
        EventAttributesPanel.addCell(staticColumnLabel,0,0);EventAttributesPanel.addCell(staticField,0,1);
        EventAttributesPanel.addCell(echosEventAttributeLabel,0,2);EventAttributesPanel.addCell(echosEventAttributeCombo,0,3);
      }
      
      defaultPanel.addCell(writeDefaultCheck,0,0);
      defaultPanel.addCell(defaultValueLabel,1,0);defaultPanel.addCell(defaultValueField,1,1);
      
      statusPanel.addComponent(statusLabel, padding);
      // Fills the three key column combos from the geometry table that matches the model name.
      reloadGeometryColumns(); 
    }
    catch(Exception ex){ErrorLogger.log(ex);}
  }
  //--------------------------------------------------------------------------
  public void reloadGeometryColumns()
  {
    try
    {
      // Only SHOT and STATION fill the combos; any other model name leaves them unchanged.
      if(modelName.equals("SHOT"))
        fillKeyColumnCombos(dataSource.getShotDatabase());
      else if(modelName.equals("STATION"))
        fillKeyColumnCombos(dataSource.getStationDatabase());
    }
    catch(Exception ex){ErrorLogger.log(ex);}
  }
  //--------------------------------------------------------------------------
  public float getDefaultValue()
  {
    // -9999 comes back in geometry mode and when the text can't be parsed. For example, text "abc"
    // throws NumberFormatException, which is logged, and -9999 is returned.
    float fvalue=-9999.0f;
    try
    {
      if(geometryMode==false)
        fvalue=Float.parseFloat(defaultValueField.getText());
    }
    catch(Exception ex){ErrorLogger.log(ex);}
    return fvalue;
  }
  //--------------------------------------------------------------------------
  public void setDefaultValue(float fvalue)
  {try{if(geometryMode==false)defaultValueField.setText(Float.toString(fvalue));}catch(Exception ex){ErrorLogger.log(ex);}};
  public boolean isWriteDefault()
  {
    boolean write=false;
    try
    {write=writeDefaultCheck.isSelected();}
    catch(Exception ex){ErrorLogger.log(ex);}
    return write;
  }
  //--------------------------------------------------------------------------
  public void setWriteDefault(boolean write)
  {try{writeDefaultCheck.setSelected(write);}catch(Exception ex){ErrorLogger.log(ex);}}
  //--------------------------------------------------------------------------
  public void fillKeyColumnCombos(DataTable geometryTable)
  {
    try
    {
      // All three key combos get the same column list, and each keeps its own earlier selection if
      // that column name still exists.
      fillComboFromGeometry(key1ColumnCombo,geometryTable);
      fillComboFromGeometry(key2ColumnCombo,geometryTable);
      fillComboFromGeometry(key3ColumnCombo,geometryTable);
    }
    catch(Exception ex){ErrorLogger.log(ex);}
  }
  //------------------------------------------------------------------------
  public void fillEventCombo(DataTable modelTable)
  {
    // eventCombo is null in static mode, so fillComboFromGeometry returns at once there.
    try
    {fillComboFromGeometry(eventCombo,modelTable);}
    catch(Exception ex){ErrorLogger.log(ex);}
  }
  //--------------------------------------------------------------------------
  public void setSurveyLine(String survey_,String line_, String key_)
  {
    try
    {
      surveyLabel.setText("Survey : "+survey_);
      lineLabel.setText("Line : "+line_);
      survey=survey_;
      line=line_;
      key=key_;
      
      // The database is opened before the attribute list is built, because the list is read for
      // this line and model.
      EchosLoader.openDatabase(survey,line,key);
      attributeInfoList=EchosLoader.buildAttributeInfoList(modelName,line);
      candidates=buildCandidates();
      // The key attribute combos get no preferred item, so each keeps its earlier selection or
      // falls back to the first candidate.
      fillComboFromCandidates(key1AttributeCombo,candidates,"");
      fillComboFromCandidates(key2AttributeCombo,candidates,"");
      fillComboFromCandidates(key3AttributeCombo,candidates,"");
      String selectedString="";
      // In static mode the value attribute combo is preselected to the model's SSTAT attribute
      // when it had no earlier selection. In event mode that combo is null and the call returns at
      // once.
      if(modelName.equals("SHOT"))
        selectedString="SHOT SSTAT";
      else if(modelName.equals("STATION"))
        selectedString="REC SSTAT";
      fillComboFromCandidates(echosEventAttributeCombo,candidates,selectedString);    
    }
    catch(Exception ex)
    {ErrorLogger.log(ex);statusLabel.setText("ERROR : "+ex.getMessage());}
  }
  //--------------------------------------------------------------------------
  List<EchosAttributeInfo> buildCandidates()
  {
    // Keeps only attributes of the current line and model with attribute type 1. The Model/Model
    // attribute goes first, then a STATION RECEIVER or STATION SHOT attribute, then all others in
    // list order. If several attributes fit one of the first two rules, only the last one seen is
    // kept.
    List<EchosAttributeInfo> candidates=new ArrayList<EchosAttributeInfo>();
    
    try
    {
      int num=attributeInfoList.size();
      EchosAttributeInfo modelAttribute=null, geometryAttribute=null;
      List<EchosAttributeInfo> others=new ArrayList<EchosAttributeInfo>();
      
      for(int i=0;i<num;i++)
      {
        XtParadigmSeisDataAttributeInfo a=attributeInfoList.get(i);
        String aCategory=a.getCategory();
        String aSubcategory=a.getSubCategory();
        String aLine=a.getLineName();
        String aModel=a.getModelName();
        a.getNumRows();
        int aAttributeInfoType=a.getAttributeType();
        
        if(aLine.equals(line)&&aModel.equals(modelName)&&
           (aAttributeInfoType==1))
        {
          EchosAttributeInfo attribute=new EchosAttributeInfo(a);
          if(aCategory.equals("Model")&&aSubcategory.equals("Model"))
            modelAttribute=attribute;
          else if((aCategory.equals("STATION")&&aSubcategory.equals("RECEIVER"))||
                  (aCategory.equals("STATION")&&aSubcategory.equals("SHOT")))
            geometryAttribute=attribute;
          else
            others.add(attribute);
        }
      }
      // Items are added only after the loop, so an exception part way through returns an empty
      // list.
      if(modelAttribute!=null)
        candidates.add(modelAttribute);
      if(geometryAttribute!=null)
        candidates.add(geometryAttribute);
      for(EchosAttributeInfo attribute:others)
        candidates.add(attribute);
    }
    catch(Exception ex)
    {ErrorLogger.log(ex);}
    
    return candidates;
  }
  //------------------------------------------------------------------------
  public boolean isKeySelected(int i)
  {
    // Indices 0 to 2 stand for keys 1 to 3; any other index returns false.
    boolean selected=false;
    try
    {
      if(i==0)
        selected=useKey1Check.isSelected();
      if(i==1)
        selected=useKey2Check.isSelected();
      if(i==2)
        selected=useKey3Check.isSelected();
    }
    catch(Exception ex){ErrorLogger.log(ex);}
    return selected;
  }  
  //------------------------------------------------------------------------
  public String getKeyColumn(int i)
  {
    // Returns null for an index outside 0 to 2, or when the combo holds no String selection, as
    // with an empty combo.
    String selectedString=null;
    
    if(i<0||i>2) return null;
    
    try
    {
      if(i==0)
      {
        Object s=key1ColumnCombo.getSelectedItem();
        if(s instanceof String)
          selectedString=(String) s;
        else
          return selectedString;
      }
      if(i==1)
      {
        Object s=key2ColumnCombo.getSelectedItem();
        if(s instanceof String)
          selectedString=(String) s;
        else
          return selectedString;
      }
      if(i==2)
      {
        Object s=key3ColumnCombo.getSelectedItem();
        if(s instanceof String)
          selectedString=(String) s;
        else
          return selectedString;
      }
    }
    catch(Exception ex){ErrorLogger.log(ex);}
    return selectedString;
  }
  //------------------------------------------------------------------------
  public EchosAttributeInfo getKeyAttribute(int i)
  {
    // Returns null for an index outside 0 to 2, or when the selected item is not an
    // EchosAttributeInfo.
    EchosAttributeInfo selectedAttribute=null;
    
    if(i<0||i>2) return null;
    
    try
    {
      if(i==0)
      {
        Object s=key1AttributeCombo.getSelectedItem();
        if(s instanceof EchosAttributeInfo)
          selectedAttribute=(EchosAttributeInfo) s;
        else
          return selectedAttribute;
      }
      if(i==1)
      {
        Object s=key2AttributeCombo.getSelectedItem();
        if(s instanceof EchosAttributeInfo)
          selectedAttribute=(EchosAttributeInfo) s;
        else
          return selectedAttribute;
      }
      if(i==2)
      {
        Object s=key3AttributeCombo.getSelectedItem();
        if(s instanceof EchosAttributeInfo)
          selectedAttribute=(EchosAttributeInfo) s;
        else
          return selectedAttribute;
      }
    }
    catch(Exception ex){ErrorLogger.log(ex);}
    return selectedAttribute;
  } 
  //------------------------------------------------------------------------
  void fillComboFromGeometry(JComboBox combo,DataTable geometryTable)
  {
    try
    {
      if(combo==null)
        return;
                
      // The old selection is read before the items are cleared, so it can be restored by name
      // after the refill.
      Object selectedObject=combo.getSelectedItem();
      
      combo.removeAllItems();
      
      // Adding to an emptied Swing combo selects its first item, so when the old name is gone the
      // selection falls to the first column.
      for(int i=0,num=geometryTable.getColumnCount();i<num;i++)
      {
        String columnName=geometryTable.getColumnName(i);
        combo.addItem(columnName);
      }
      if(selectedObject instanceof String)
      {
        String selectedString=(String) selectedObject;
        int newIndex=-1;
        // If a name appears more than once, the last match is selected.
        for(int i=0,num=combo.getItemCount();i<num;i++)
          if(combo.getItemAt(i).toString().equals(selectedString))
            newIndex=i;
        if(newIndex>=0)
          combo.setSelectedIndex(newIndex);
      }
    }
    catch(Exception ex)
    {ErrorLogger.log(ex);}
  }
  //------------------------------------------------------------------------
  void fillComboFromCandidates(JComboBox combo,List<EchosAttributeInfo> candidates,String selectedString)
  {
    try
    {
      if(combo==null)
        return;
                
      Object selectedObject=combo.getSelectedItem();
      
      combo.removeAllItems();
      
      for(int i=0;i<candidates.size();i++)
      {
        EchosAttributeInfo a=candidates.get(i);
        combo.addItem(a);        
      }
      // An earlier selection takes priority over selectedString. It is matched by display text
      // because buildCandidates creates new objects each time.
      if(selectedObject instanceof EchosAttributeInfo)
      {
        EchosAttributeInfo a=(EchosAttributeInfo) selectedObject;
        a.getAttributeInfo();
        String missingAvoidingText=a.toString();
        
        int newIndex=-1;
        for(int i=0,num=combo.getItemCount();i<num;i++)
          if(combo.getItemAt(i).toString().equals(missingAvoidingText))
            newIndex=i;
        if(newIndex>=0)
          combo.setSelectedIndex(newIndex);
      }
      else if(selectedString.length()>0)
      {
        // selectedString is used only when nothing was selected before, as on the first fill after
        // construction.
        int newIndex=-1;
        for(int i=0,num=combo.getItemCount();i<num;i++)
          if(combo.getItemAt(i).toString().equals(selectedString))
            newIndex=i;
        if(newIndex>=0)
          combo.setSelectedIndex(newIndex);
      }
    }
    catch(Exception ex)
    {ErrorLogger.log(ex);}
  }
  //------------------------------------------------------------------------
  public boolean validateInput()
  {
    try
    {
      // Clears the status so only this run's error is shown. Each failed check throws, and the
      // catch puts its message in the status label and returns false.
      statusLabel.setText("");
      int numKeys=0;
      for(int i=0;i<3;i++)
        if(isKeySelected(i))
          numKeys++;
      if(numKeys==0)
        throw new Exception("Please check at least one key");

      if(selection.solutionName.length()<=0)
        throw new Exception("Invalid solution ");

      int solutionIndex=-1;
      // Static mode needs no solution table, so the index stays -1 and modelTable stays null.
      if(staticMode==false)
      {
        solutionIndex=dataSource.findSolutionIndex(selection.solutionName);
        if(solutionIndex<0)
          throw new Exception("Solution not found : "+selection.solutionName);
      }
      
      DataTable modelTable=null; String field=null;
      DataTable geometryTable=null;
      
      if(modelName.equals("SHOT"))
      {
        if(staticMode==false)
          modelTable=dataSource.getShotTable(solutionIndex); 
        geometryTable=dataSource.getShotDatabase();
      }
      else if(modelName.equals("STATION"))
      {
        if(staticMode==false)
          modelTable=dataSource.getStationTable(solutionIndex);
        geometryTable=dataSource.getStationDatabase();
      }
      else
      {
        throw new Exception("Invalid echos model name "+modelName);
      }
      
      if((staticMode==false) && (modelTable==null))
        throw new Exception("null model table");
      
      if(geometryTable==null)
        throw new Exception("null geometry table");

      List<EchosAttributeInfo> candidates=new ArrayList<EchosAttributeInfo>();
      List<NativeHandleF> echosValues=new ArrayList<NativeHandleF>();
      List<String> geometryColumns=new ArrayList<String>();
      
      // The model must exist for this line and report error code 0 before any attribute is read.
      XtParadigmSeisDataModelInfo modelInfo=SeisDataDB.getModelInfo(line,modelName);
      if(modelInfo==null)
        throw new Exception("Invalid model : "+modelName+" Line: "+line);
      else
      {
        if(modelInfo.getErrorCode()!=0)
          throw new Exception("sdb_mdlget error: "+SeisDataDB.getErrorMessage(modelInfo.getErrorCode())+
                              " Model : "+modelName+" Line "+line);
      }
      
      // -999 means no key has been read yet. The first selected key sets the row count, and every
      // later key must have the same count or validation fails.
      int echosNumRows=-999;      
      for(int i=0;i<3;i++)
      {
        if(isKeySelected(i))
        {
          EchosAttributeInfo a=getKeyAttribute(i);
          String geomColumn=getKeyColumn(i);
          
          XtParadigmSeisDataAttributeInfo ai=a.getAttributeInfo();  
          int num=ai.getNumRows();
          String aCategory=ai.getCategory();
          String aSubcategory=ai.getSubCategory();
          String aLine=ai.getLineName();
          String aModel=ai.getModelName();
          
          if(echosNumRows==-999)
            echosNumRows=num;
          else if(echosNumRows!=num)
          {
            com.BrasaLin.Echos.XtParadigmSeisDataDbAtr testAi=SeisDataDB.getAttributeInfo(aLine,aModel,aSubcategory,aCategory,
                                                                               "USE",modelInfo.getModelId());
            int testEchosNumRows=testAi.getNumRows3();
            
            if(testEchosNumRows!=ai.getNumRows())
            {
              int debug=0;
              debug+=1;
            }
            
            throw new Exception("inconsistent row count for model : "+modelName+" : "
                                +Integer.toString(echosNumRows)+" : "+Integer.toString(num));
          }
          // The buffer holds 2 floats per row, so 500 rows gives 1000 floats; only the first num
          // values are read below.
          int howManyFloats=2*num;        
          NativeHandleF buffer=FloatArrays.create(howManyFloats);
          Result result=new Result();
          SeisDataDB.getFloatAttribute(ai,
                             buffer,
                             howManyFloats,
                             result);
          // A nonzero status stops validation with the database's message. The column check comes
          // after the read, so a missing column is reported only once its attribute has been read.
          if(result.getStatus() != 0)
            throw new Exception("Error getting event attribute : "+ai.getSubCategory()+" "+ai.getCategory()+" : "+result.getMessage());
          if(geomColumn==null)
            throw new Exception("Invalid column for key "+Integer.toString(i));
          // The three lists grow together, one entry per selected key in key order, so entry k in
          // each belongs to the k-th selected key.
          echosValues.add(buffer);
          geometryColumns.add(geomColumn);          
          candidates.add(a);
        }
      }
      
      int geometryNumRows=geometryTable.getRowCount();      
      SpatialGrid geometryGrid=new SpatialGrid();
      // Slots are filled with column indices in the order keys were selected. With keys 1 and 3
      // checked, they take slots 0 and 1 and slot 2 stays -1. An unused slot puts 0 into the grid
      // key.
      int [] geometryColumnNums=new int[3];
      for(int i=0;i<3;i++)
        geometryColumnNums[i]=-1;
      for(int i=0;i<numKeys;i++)
        geometryColumnNums[i]=geometryTable.getColumnIndex(geometryColumns.get(i));
      
      // Indexes each geometry row by its (trace, line, point) key values; when two rows share a
      // key, the first row keeps it.
      for(int j=0;j<geometryNumRows;j++)
      {
        // This local line hides the line field for the rest of the loop.
        int trace=0,line=0,point=0;
        if(geometryColumnNums[0]>=0)
          trace=geometryTable.getInt(j,geometryColumnNums[0]);
        if(geometryColumnNums[1]>=0)
          line=geometryTable.getInt(j,geometryColumnNums[1]);
        if(geometryColumnNums[2]>=0)
          point=geometryTable.getInt(j,geometryColumnNums[2]);
        if(geometryGrid.contains(trace,line,point)==false)
          geometryGrid.put(j,trace,line,point);
        else
        {
          int debug=0;
        }
      }    
      
      int numMatches=0,numMissing=0;
      // Counts database rows whose key triple is in the geometry grid. Each float key value is
      // truncated to int, so 101.7 becomes 101.
      for(int j=0;j<echosNumRows;j++)
      {
        int trace=0,line=0,point=0;
        if(geometryColumnNums[0]>=0)
          trace=(int)FloatArrays.get(echosValues.get(0),j);
        if(geometryColumnNums[1]>=0)
          line=(int)FloatArrays.get(echosValues.get(1),j);
        if(geometryColumnNums[2]>=0)
          point=(int)FloatArrays.get(echosValues.get(2),j);
        if(geometryGrid.contains(trace,line,point)==true)
          numMatches+=1;
        else
          numMissing+=1;
      }
        
        
      
      // Without default writing, every database row must find its key and both row counts must be
      // equal. For example, 100 database rows, 100 geometry rows and 98 matches fail with
      // NumMissing = 2. With default writing, any counts pass.
      if(isWriteDefault()==false)//- not allow to write default values
      {      
        if((numMatches!=echosNumRows)||(geometryNumRows!=echosNumRows))//- geometry and echos don't perfect match
        {
          throw new Exception("Missing Keys: "+
                              "NumEchosRows = "+Integer.toString(echosNumRows)+
                              " NumRows = "+Integer.toString(geometryNumRows)+                            
                              " NumMatches = "+Integer.toString(numMatches)+
                              " NumMissing = "+Integer.toString(numMissing));
        }
      }
      
      
    }
    catch(Exception ex)
    {ErrorLogger.log(ex);statusLabel.setText("ERROR : "+ex.getMessage());return false;}
    return true;
  }
  //------------------------------------------------------------------------
  public void selectComboItem(JComboBox combo, String text)
  {
    try
    {
      // Matching ignores case, and the last matching item wins; if none match, the current
      // selection stays.
      int newindex=-1; String contentUpper;
      text=text.toUpperCase();
      for(int i=0,num=combo.getItemCount();i<num;i++)
      {
        contentUpper=combo.getItemAt(i).toString();
        contentUpper=contentUpper.toUpperCase();
        if(contentUpper.equals(text))
          newindex=i;
      }
      if(newindex>=0)
        combo.setSelectedIndex(newindex);
    }
    catch(Exception ex){ErrorLogger.log(ex);}
  }
  //------------------------------------------------------------------------
  public SurveyLayout getSettings()
  {
    // Builds a new SurveyLayout on each call, with the model name as code and Shot or Receiver as
    // label.
    SurveyLayout settings=new SurveyLayout();
    try
    {
      settings.setCode(modelName);
      
      if(modelName.equals("SHOT"))
        settings.setLabel("Shot");
      else if(modelName.equals("STATION"))
        settings.setLabel("Receiver");
         
      // The same default value and write-default flag go into every column built below.
      float defaultValue=getDefaultValue();
      boolean writeDefault=isWriteDefault();
      
      // A null combo selection throws here; the catch logs it and returns the layout built so far,
      // without the remaining keys or the value column.
      if(useKey1Check.isSelected())
      {
        String name,table,column;
        name=key1ColumnCombo.getSelectedItem().toString();
        // The attribute's display text must split on spaces into exactly two parts, table and
        // column. For example, "SHOT SSTAT" gives table SHOT and column SSTAT; any other count
        // skips this key.
        String[] items=key1AttributeCombo.getSelectedItem().toString().split(" ");
        if(items.length==2)
        {
          table=items[0]; column=items[1];
          ColumnInfo ci=new ColumnInfo(name,table,column);
          ci.setDefaultValue(defaultValue); ci.setEnabled(writeDefault);
          settings.getColumns().add(ci);
        }
      }
      if(useKey2Check.isSelected())
      {
        String name,table,column;
        name=key2ColumnCombo.getSelectedItem().toString();
        String[] items=key2AttributeCombo.getSelectedItem().toString().split(" ");
        if(items.length==2)
        {
          table=items[0]; column=items[1];
          ColumnInfo ci=new ColumnInfo(name,table,column);
          ci.setDefaultValue(defaultValue); ci.setEnabled(writeDefault);
          settings.getColumns().add(ci);
        }
      }
      if(useKey3Check.isSelected())
      {
        String name,table,column;
        name=key3ColumnCombo.getSelectedItem().toString();
        String[] items=key3AttributeCombo.getSelectedItem().toString().split(" ");
        if(items.length==2)
        {
          table=items[0]; column=items[1];
          ColumnInfo ci=new ColumnInfo(name,table,column);
          ci.setDefaultValue(defaultValue); ci.setEnabled(writeDefault);
          settings.getColumns().add(ci);
        }
      }
      // In event mode the value column takes its table and column straight from the two text
      // fields, with no two-part check.
      if(staticMode==false)
      {
        String name,table,column;
        name=eventCombo.getSelectedItem().toString();
        table=eventFirstField.getText();
        column=eventSecondField.getText();
        ColumnInfo ci=new ColumnInfo(name,table,column);
        ci.setDefaultValue(defaultValue); ci.setEnabled(writeDefault);
        settings.getStaticColumns().add(ci);
      }
      else
      {
        String name,table,column;
        name=staticField.getText();
        String[] items=echosEventAttributeCombo.getSelectedItem().toString().split(" ");
        if(items.length==2)
        {
          table=items[0]; column=items[1];
          ColumnInfo ci=new ColumnInfo(name,table,column);
          ci.setDefaultValue(defaultValue); ci.setEnabled(writeDefault);
          settings.getStaticColumns().add(ci);
        }
      }
    }
    catch(Exception ex){ErrorLogger.log(ex);}
    return settings;
  }
  //-----------------------------------------------------------------------
  public void applyLayout(SurveyLayout settings)
  {
    try
    {
      // Keys are restored in list order into keys 1, 2 and 3. A key is checked whenever the list
      // has an entry for it, even if no combo item matches its name.
      List<ColumnInfo> columns=settings.getColumns();    
      List<ColumnInfo> staticColumns=settings.getStaticColumns();      
      useKey1Check.setSelected(false);
      useKey2Check.setSelected(false);
      useKey3Check.setSelected(false);

      // The attribute is found by joining table and column with a space, the reverse of the split
      // in getSettings.
      if(columns.size()>=1) {ColumnInfo k1=columns.get(0); String k1ATable=k1.getTable()+" "+k1.getColumn();
        selectComboItem(key1ColumnCombo,k1.getName()); selectComboItem(key1AttributeCombo,k1ATable); useKey1Check.setSelected(true); }
      if(columns.size()>=2) {ColumnInfo k1=columns.get(1); String k1ATable=k1.getTable()+" "+k1.getColumn();
        selectComboItem(key2ColumnCombo,k1.getName()); selectComboItem(key2AttributeCombo,k1ATable); useKey2Check.setSelected(true); }
      if(columns.size()>=3) {ColumnInfo k1=columns.get(2); String k1ATable=k1.getTable()+" "+k1.getColumn();
        selectComboItem(key3ColumnCombo,k1.getName()); selectComboItem(key3AttributeCombo,k1ATable); useKey3Check.setSelected(true); }
      // Only the first static column is used. In static mode its name goes into the text field,
      // and its table and column select the attribute.
      if(staticColumns.size()>0) {
        if(staticMode==false) {ColumnInfo sci=staticColumns.get(0); selectComboItem(eventCombo,sci.getName()); eventFirstField.setText(sci.getTable()); eventSecondField.setText(sci.getColumn()); }
        else                  {ColumnInfo sci=staticColumns.get(0); String name=sci.getName();  String table=sci.getTable()+" "+sci.getColumn(); selectComboItem(echosEventAttributeCombo,table); staticField.setText(name); } }
    }
    catch(Exception ex){ErrorLogger.log(ex);}
  }
  //------------------------------------------------------------------------
  public void actionPerformed(ActionEvent ev){}
  //------------------------------------------------------------------------
  public void onChange(Object action,Object actionData){}
  //------------------------------------------------------------------------
  public void itemStateChanged(ItemEvent e){}
  //------------------------------------------------------------------------
  public void refreshEventCombo(String solutionName)
  {
    try
    {
      // Looks up the solution's table for the model. In static mode eventCombo is null so nothing
      // is filled, and other model names do nothing.
      int solutionIndex;
      if(modelName.equals("SHOT"))
      {
        solutionIndex=dataSource.findSolutionIndex(solutionName);
        fillEventCombo(dataSource.getShotTable(solutionIndex));
      }
      else if(modelName.equals("STATION"))
      {
        solutionIndex=dataSource.findSolutionIndex(solutionName);
        fillEventCombo(dataSource.getStationTable(solutionIndex));
      }
    }
    catch(Exception ex){ErrorLogger.log(ex);}
  }
}
