/*
 * Provides the wizard page for compression and trace-filtering options when importing an Echos
 * file, and copies the choices into the shared EchosImportSettings when the page is left. Every
 * checkbox sends its action to actionPerformed, which leads to onChange and then
 * updateEnabledState. That method enables or disables dependent fields based on the compress
 * checkbox, the other checkboxes and wizard.dimensionName. It also refills the header combos from
 * the trace keys of wizard.echosFile. enterPage runs the same update, and leavePage reads every
 * field through NumberParser into the wizard fields.
 */
package com.BrasaLin.Windows.Refraction.Import.WizardEchos;

import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.NumberParser;
import com.BrasaLin.Windows.Refraction.Import.WizardSegy.SegyWizardState.TraceLimit;
import com.BrasaLin.Windows.wizard.WizardPage;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class Page_EchosWiz_Compression extends LinearLayoutWidget implements ActionBroadcaster.ChangeListener2, WizardPage, ActionListener
   {
   /**
    * Settings object shared with the rest of the wizard. It supplies dimensionName and echosFile,
    * and receives every value in leavePage.
    */
   protected EchosImportSettings wizard;
   
   protected JCheckBox compressCheckBox=new JCheckBox("Create compressed seismic file");
   protected JTextField maxTimeField=new JTextField("2000");
   protected JTextField sampleIntervalField=new JTextField("4");
   protected JCheckBox limitOffsetCheckBox=new JCheckBox("Limit trace offset range");
   protected JTextField minOffsetField=new JTextField("0");
   protected JTextField maxOffsetField=new JTextField("50000");
   
   protected JCheckBox decimateCheckBox=new JCheckBox("Decimate input traces");
   protected JTextField decimationField=new JTextField("5");
   protected JCheckBox cmpCheckBox=new JCheckBox("Create CMP gathers");
   protected JTextField cmpSpacingField=new JTextField("5280");
   protected JTextField cmpDiameterField=new JTextField("400");
   protected JCheckBox killNoisyCheckBox=new JCheckBox("Kill noisy traces");
   protected JTextField noiseWindowField=new JTextField("100");
   protected JTextField cutoffField=new JTextField("10");
   

/**
 * Builds the panels in order: compression, then sparse CMP, then kill noisy.
 * createCompressionPanel must run first, because it allocates the limit arrays that
 * updateEnabledState later walks.
 */
public Page_EchosWiz_Compression(EchosImportSettings wizard)
   {
   super(LinearLayoutWidget.Orientation.Vertical,3,null);
   try
      {
      this.wizard=wizard;

      this.addComponent(createCompressionPanel(),0);
      this.addComponent(createSparseCmpPanel(),0);
      this.addComponent(createKillNoisyPanel(),0);
      addSpacing(10);
      }
   catch(Exception e){ErrorLogger.logException(e);}
   }
@Override
public void onChange(Object sender,Object data)
   {
   try
      {
      updateEnabledState();
      }
   catch(Exception e){ErrorLogger.logException(e);}
   }
/**
 * wizard.dimensionName must be non-null; otherwise the call throws and the exception is logged
 * before any widget changes. The trace-limit rows, time, sample interval and offset fields all
 * depend on compression. The decimation field follows only its own checkbox.
 */
protected void updateEnabledState()
   {
   try
      {
      boolean threeD=wizard.dimensionName.equalsIgnoreCase("3D");
      boolean compressed=compressCheckBox.isSelected();

      // Each limit row's checkbox, combo and range fields are enabled only while compression is
      // selected.
      for(int i=0;i<limitCount;i++)
         {
         limitCheckBoxes[i].setEnabled(compressCheckBox.isSelected());
         headerCombos[i].setEnabled(compressCheckBox.isSelected());
         minFields[i].setEnabled(compressCheckBox.isSelected());
         maxFields[i].setEnabled(compressCheckBox.isSelected());
         }
      
      maxTimeField.setEnabled(compressCheckBox.isSelected());
      sampleIntervalField.setEnabled(compressCheckBox.isSelected());
      decimationField.setEnabled(decimateCheckBox.isSelected());
      minOffsetField.setEnabled(limitOffsetCheckBox.isSelected() && compressCheckBox.isSelected());
      maxOffsetField.setEnabled(limitOffsetCheckBox.isSelected() && compressCheckBox.isSelected());

      // sparse CMP gathers need a compressed 3D survey
      if(threeD && compressed) cmpCheckBox.setEnabled(true);
      else {cmpCheckBox.setSelected(false); cmpCheckBox.setEnabled(false);}
      cmpSpacingField.setEnabled(threeD && cmpCheckBox.isSelected());
      cmpDiameterField.setEnabled(threeD && cmpCheckBox.isSelected());
      
      killNoisyCheckBox.setEnabled(compressed);
      // Kill noisy is deselected when compression is off, by the same rule as the CMP option.
      if(!compressed) killNoisyCheckBox.setSelected(false);
      cutoffField.setEnabled(killNoisyCheckBox.isSelected());
      noiseWindowField.setEnabled(killNoisyCheckBox.isSelected());
      

      ArrayList<float[]> pairs=new ArrayList<>();
      for(int i=0;i<pairs.size();i++)
         {
         float[] pair=pairs.get(i);
         }
      
      // Each call opens and closes wizard.echosFile once per combo, limitCount times in all. So
      // every checkbox click re-reads the key names.
      for(int i=0;i<limitCount;i++)
         {
         populateHeaderCombo(headerCombos[i]);
         }
      }
   catch(Exception e){ErrorLogger.logException(e);}
   }
@Override
public void actionPerformed(ActionEvent e)
   {
   try
      {
      // Every checkbox on the page leads here, so a single update pass keeps all dependent fields
      // consistent.
      onChange(null,null);
      }
   catch(Exception ex){ErrorLogger.logException(ex);}
   }
protected JComponent createKillNoisyPanel()
   {
   try
      {
      JLabel warning=new JLabel("Compression must be used. Traces may be un-killed after the project is opened");
      warning.setForeground(Color.red);
      LinearLayoutWidget panel=LinearLayoutWidget.create(3,"Kill noisy traces");
      panel.addComponent(warning,0);
      panel.addComponent(killNoisyCheckBox,0);
      panel.addLabeled(new JLabel("Noise computation window length (ms)"),0,noiseWindowField,10);
      panel.addLabeled(new JLabel("Cutoff threshhold (between 1 and 99)"),0,cutoffField,10);
      // Everything on this panel starts disabled. updateEnabledState turns on the checkbox only
      // when compression is selected, and the two fields only when that checkbox is checked.
      noiseWindowField.setEnabled(false); cutoffField.setEnabled(false);
      killNoisyCheckBox.addActionListener(this);
      killNoisyCheckBox.setEnabled(false);
      return panel;
      }
   catch(Exception e){ErrorLogger.logException(e); return null;}
   }
protected JComponent createSparseCmpPanel()
   {
   try
      {
      JLabel warning=new JLabel("Only works for 3D surveys. Compression must be used");
      warning.setForeground(Color.red);
      LinearLayoutWidget panel=LinearLayoutWidget.create(3,"Sparse CMP gather options");
      String text="<html>Note - sparse CMP gathers can speed up a number of processes, including moveout trend definition and branch assignment using traces</html>";
      panel.addComponent(warning,0);
      panel.addComponent(new JLabel(text),0);
      panel.addComponent(cmpCheckBox,0);
      panel.addLabeled(new JLabel("CMP midpoint spacing (ft/m)"),0,cmpSpacingField,10);
      panel.addLabeled(new JLabel("CMP diameter (ft/m)"),0,cmpDiameterField,10);
      cmpSpacingField.setEnabled(false); cmpDiameterField.setEnabled(false);
      cmpCheckBox.addActionListener(this);
      // Starts disabled, because it needs both a 3D dimension and compression, and neither has
      // been checked yet.
      cmpCheckBox.setEnabled(false);
      return panel;
      }
   catch(Exception e){ErrorLogger.logException(e); return null;}
   }

protected JCheckBox[] limitCheckBoxes;
protected JComboBox[] headerCombos;
protected JTextField[] minFields;
protected JTextField[] maxFields;
protected GridLayoutWidget limitGrid;
/**
 * Number of trace-limit rows. It sizes all four arrays and bounds every loop over them.
 */
protected int limitCount=3;
protected JComponent createCompressionPanel()
   {
   try
      {
      LinearLayoutWidget panel=LinearLayoutWidget.create(3,"Compressed option");
      panel.addComponent(new JLabel("Note - compression ratio is approximately a factor of 3"),0);
      panel.addComponent(compressCheckBox,0);
      GridLayoutWidget gridLayout=panel.addGrid(0,0);
      // The grid rows run in order: max time, sample interval, offset toggle, min and max offset,
      // decimation toggle, then decimation factor.
      int row=0;
      gridLayout.addRow(row++,new JLabel("Maximum output time"),maxTimeField);
      gridLayout.addRow(row++,new JLabel("Sample interval"),sampleIntervalField);
      gridLayout.addRow(row++,new JLabel(" "),limitOffsetCheckBox);
      gridLayout.addRow(row++,new JLabel("Minimum offset"),minOffsetField);
      gridLayout.addRow(row++,new JLabel("Maximum offset"),maxOffsetField);
      gridLayout.addRow(row++,new JLabel(" "),decimateCheckBox);
      gridLayout.addRow(row++,new JLabel("Decimation ( >= 2)"),decimationField); decimationField.setEnabled(decimateCheckBox.isSelected());
      // Compression starts unselected, so these fields start disabled to match what
      // updateEnabledState would set.
      maxTimeField.setEnabled(false); sampleIntervalField.setEnabled(false); minOffsetField.setEnabled(false); maxOffsetField.setEnabled(false);

      decimateCheckBox.addActionListener(this);
      compressCheckBox.addActionListener(this);
      limitOffsetCheckBox.addActionListener(this);
      
      limitCheckBoxes=new JCheckBox[limitCount]; headerCombos=new JComboBox[limitCount];
      minFields=new JTextField[limitCount]; maxFields=new JTextField[limitCount];
      limitGrid=panel.addGrid(0,"Options to limit imported traces ",0);
      // Counts grid rows: row 0 is the column heading, and rows 1 to limitCount hold the limit
      // rows.
      int col=0;
      limitGrid.addRow(col++,new JLabel(""),new JLabel("Header Name"),new JLabel("Minimum"),new JLabel("Maximum"),1,2,2,2);
      for(int i=0;i<limitCount;i++)
         {
         limitCheckBoxes[i]=new JCheckBox("Apply limit");
         headerCombos[i]=new JComboBox();
         minFields[i]=new JTextField("1");
         maxFields[i]=new JTextField("1");
         limitGrid.addRow(col++,limitCheckBoxes[i],headerCombos[i],minFields[i],maxFields[i],0,2,2,2);
         }
      
      for(int i=0;i<limitCount;i++)
         {
         limitCheckBoxes[i].setEnabled(compressCheckBox.isSelected());
         headerCombos[i].setEnabled(compressCheckBox.isSelected());
         minFields[i].setEnabled(compressCheckBox.isSelected());
         maxFields[i].setEnabled(compressCheckBox.isSelected());
         }
      
      return panel;
      }
   catch(Exception e){ErrorLogger.logException(e); return null;}
   }  
/**
 * Rebuilds the item list from the trace-file key names, sorted alphabetically, leaving out any key
 * equal to "invalid" in any letter case. The previous selection is kept if it is still offered,
 * and otherwise the first item is chosen. If wizard.echosFile is null, the combo is left empty.
 */
void populateHeaderCombo(JComboBox headerCombo)
   {
   try
      {
      Object selection=headerCombo.getSelectedItem();
      headerCombo.removeAllItems();
      
      if(wizard.echosFile!=null)
         {
         wizard.echosFile.open();
         int count=wizard.echosFile.getTraceFile().getKeyCount();
         ArrayList<String> headers=new ArrayList<String>();
         for(int i=0;i<count;i++) headers.add(wizard.echosFile.getTraceFile().getKeyName(i));
         Collections.sort(headers);
         int size=headers.size();
         for(int i=0;i<size;i++)
            {
            String header=headers.get(i);
            if(header.equalsIgnoreCase("invalid")) continue;
            headerCombo.addItem(header);
            }
         
         // keep the previous selection if it is still offered
         int selectedIndex=-1;
         if(selection!=null)
            {
            int cnt=headerCombo.getItemCount();
            // Compares by toString, so a selected String matches its rebuilt item. If several
            // items match, the last one wins.
            for(int i=0;i<cnt;i++) if(headerCombo.getItemAt(i).toString().equals(selection)) selectedIndex=i;
            }
         if(headerCombo.getItemCount()>0)
            {
            if(selectedIndex>=0) headerCombo.setSelectedIndex(selectedIndex);
            else headerCombo.setSelectedIndex(0);
            }
         wizard.echosFile.close();
         }
      }
   catch(Exception e){ErrorLogger.logException(e);}
   }

@Override
public void reset()
   {
   }
@Override
public ActionBroadcaster getNotifier() {return null;}
@Override
public boolean canAdvance(){return true;}
@Override
public void leavePage()
   {
   try
      {
      try
         {
         // Limits are rebuilt from scratch each time the page is left. With compression off, the
         // list stays empty even if limit rows are checked.
         wizard.traceLimits.clear();
         if(compressCheckBox.isSelected())
            for(int i=0;i<limitCount;i++)
               {
               if(limitCheckBoxes[i].isSelected())
                  {
                  TraceLimit traceLimit=new TraceLimit();
                  // An empty combo gives a null selection, so toString throws here. The inner
                  // catch keeps any limits already added and lets the remaining settings still be
                  // written.
                  traceLimit.headerName=headerCombos[i].getSelectedItem().toString();
                  traceLimit.minValue=NumberParser.parseInt(minFields[i],1,-999999999,999999999);
                  traceLimit.maxValue=NumberParser.parseInt(maxFields[i],1,-999999999,999999999);
                  wizard.traceLimits.add(traceLimit);
                  }
               }
         }
      catch(Exception e){e.printStackTrace();}

      // The factor is written even when decimation is off; applyDecimation tells the consumer
      // whether to use it.
      wizard.applyDecimation=decimateCheckBox.isSelected();
      wizard.decimationFactor=NumberParser.parseInt(decimationField,2,2,50);
      
      wizard.createCompressed=compressCheckBox.isSelected();
      // The Maximum output time field feeds nominalRate, and the Sample interval field feeds
      // nominalSpacing.
      wizard.nominalRate=(float)NumberParser.parseDouble(maxTimeField,2000.0,200.0,10000.0);
      wizard.nominalSpacing=(float)NumberParser.parseDouble(sampleIntervalField,4.0,2.0,8.0);
      wizard.filterOffsets=limitOffsetCheckBox.isSelected();
      wizard.minOffset=(float)NumberParser.parseDouble(minOffsetField,0.0,0.0,50000.0);
      wizard.maxOffset=(float)NumberParser.parseDouble(maxOffsetField,20000.0,0.0,510000.0);

      wizard.createSparse=cmpCheckBox.isSelected();
      // The field holds a diameter, and sparseRadius stores half of it. For example, the default
      // 400 gives a radius of 200.
      float width=0.5f*(float)NumberParser.parseDouble(cmpDiameterField,200.0,40.0,1000.0);
      float length=(float)NumberParser.parseDouble(cmpSpacingField,5000.0,800.0,10000.0);
      wizard.sparseRadius=width;
      wizard.sparseSpacing=length;
      wizard.killNoisy=killNoisyCheckBox.isSelected();
      wizard.noiseWindow=(float)NumberParser.parseDouble(noiseWindowField,100.0,40.0,1000.0);
      wizard.noiseCutoff=(float)NumberParser.parseDouble(cutoffField,10.0,1.0,99.0);
      }
   catch(Exception e){ErrorLogger.logException(e);}
   }
@Override
public void enterPage()
   {
   try
      {
      // Re-running the update on entry picks up a dimension or Echos file chosen on earlier pages,
      // and refreshes the header combos.
      updateEnabledState();
      }
   catch(Exception e){ErrorLogger.logException(e);}
   }
   }
