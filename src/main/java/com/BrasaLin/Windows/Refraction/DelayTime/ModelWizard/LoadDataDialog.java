/*
 * Lets the user choose where one layer's data comes from and which attribute to load, then shows
 * the matching import panel in the centre of the dialog. The constructor fills the source combo
 * based on the layer type. It fills the type combo based on the layer type and its flags, sets
 * ready, selects the first type and builds the first panel. After that, any item change on either
 * combo rebuilds the centre panel through refreshDataPanel. That method swaps out the previous
 * panel it kept in dataPanel. The Close button disposes the dialog.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ActionBroadcaster.ChangeListener2;
import com.PecosCore.util.ErrorLogger;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;

public class LoadDataDialog extends JDialog implements ChangeListener2,ActionListener,ItemListener {

    Layer layer;
    LinearLayoutWidget topPanel;
    LinearLayoutWidget bottomPanel;
    JComboBox sourceCombo;
    JComboBox typeCombo;
    JPanel dataPanel=null;
    JButton closeButton=null;
    /**
     * Stays false until both combos are filled, so refreshDataPanel does nothing for selection
     * changes that arrive while the constructor is still adding items.
     */
    Boolean ready=false;

    ImportedAsciiDataSourcePanel asciiPanel=null;

    /**
     * Creates a new instance of LoadDataDialog
    */
    public LoadDataDialog(Layer layer) {
        // Any exception while building the dialog is logged, not thrown, so the caller may get a
        // partly built dialog.
        try {
            this.layer = layer;
            this.getContentPane().setLayout(new BorderLayout());
            this.setModalityType(ModalityType.APPLICATION_MODAL);
            // Closing the window only hides the dialog, while the Close button disposes it.
            this.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
            this.setSize(800, 300);
            this.setLocationRelativeTo(null);
            this.setTitle("Load Data for : " + this.layer.getLayerName() + layer.getLayerType().toString());

            topPanel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Horizontal, 0, null);
            bottomPanel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Horizontal, 0, null);

            sourceCombo = topPanel.addComboBox("Data Source", this);
            typeCombo = topPanel.addComboBox("Data Type", this);
            closeButton = bottomPanel.addButton("Close", this, 0);
            Dimension newMin = new Dimension(100, 30);
            sourceCombo.setMinimumSize(newMin);
            typeCombo.setMinimumSize(newMin);

            this.getContentPane().add(topPanel, BorderLayout.NORTH);

            this.getContentPane().add(bottomPanel, BorderLayout.SOUTH);

            ModelSourceType[] sourceArray = ModelSourceType.values();
            // An uphole survey layer can only take uphole survey data, so it gets that single
            // source, selected at once. Every other layer type is offered five sources in this
            // order.
            if (layer.getLayerType() == LayerType.UpholeSurvey) {
                sourceCombo.addItem(ModelSourceType.UpholeSurvey);
                sourceCombo.setSelectedIndex(0);
            } else {
                sourceCombo.addItem(ModelSourceType.AsciiTable);
                sourceCombo.addItem(ModelSourceType.DelayTimeModel);
                sourceCombo.addItem(ModelSourceType.Database);
                sourceCombo.addItem(ModelSourceType.Function);
                sourceCombo.addItem(ModelSourceType.UpholeSurvey);
            }


            // The attributes offered depend on the layer type: Base gets Velocity only, and Free
            // and UpholeSurvey each get Elevation then Velocity.
            if (layer.getLayerType() == LayerType.Base) {
                typeCombo.addItem(LayerAttribute.Velocity);
            }
            // A refracting layer lists Elevation only when its layer flag is set, Velocity only
            // when its inverse flag is set, and DelayTime always, in that order. With both flags
            // clear the list is just DelayTime.
            if (layer.getLayerType() == LayerType.Refracting) {
                if (layer.getLayerFlag()) {
                    typeCombo.addItem(LayerAttribute.Elevation);
                }
                if (layer.getInverseFlag()) {
                    typeCombo.addItem(LayerAttribute.Velocity);
                }
                typeCombo.addItem(LayerAttribute.DelayTime);
            }
            if (layer.getLayerType() == LayerType.Free) {
                typeCombo.addItem(LayerAttribute.Elevation);
                typeCombo.addItem(LayerAttribute.Velocity);
            }
            if (layer.getLayerType() == LayerType.UpholeSurvey) {
                typeCombo.addItem(LayerAttribute.Elevation);
                typeCombo.addItem(LayerAttribute.Velocity);
            }
            // Ready is set before the first selection, so the refresh below builds a panel for the
            // initial source and type.
            ready = true;
            typeCombo.setSelectedIndex(0);
            refreshDataPanel();
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    public void open() {
        try {
                // Because the dialog is application modal, setVisible blocks here until the dialog
                // is hidden or disposed.
                this.setVisible(true);
                this.requestFocus();
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            // Only the Close button is handled here, and dispose releases the dialog rather than
            // just hiding it.
            if (e.getSource() == closeButton) {

                this.dispose();
            }

        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    public void onChange(Object source, Object notification) {
    }
//what to do if data source or data type changes

    void refreshDataPanel() {
        try {
            if (!ready) {
                return;
            }
            // Each source type maps to one panel class. DelayTimeModel and Database share a class
            // and differ only in the last flag passed, false or true.
            ModelSourceType sourceType = (ModelSourceType) sourceCombo.getSelectedItem();
            LayerAttribute attribute = (LayerAttribute) typeCombo.getSelectedItem();
            int typeCount = 0;
            if(attribute==null) typeCount=typeCombo.getItemCount();
            JPanel panel = null;
            if (sourceType == ModelSourceType.AsciiTable) {
                ImportedAsciiDataSourcePanel p = new ImportedAsciiDataSourcePanel(layer, attribute);
                layer.getModel().getFirstNote();
                layer.getModel().getSecondNote();
                panel = p;
            }
            if(sourceType == ModelSourceType.DelayTimeModel){
                panel=new ImportFromDelayTimeModelDataSourcePanel(layer,attribute,false);
            }
            if(sourceType == ModelSourceType.Database){
                panel=new ImportFromDelayTimeModelDataSourcePanel(layer,attribute,true);
            }
            if(sourceType == ModelSourceType.Function){
                panel = new ImportFromEquationSourcePanel(layer, attribute, true);
            }
            if (sourceType == ModelSourceType.UpholeSurvey) {
                panel = new ImportFromUpholeSurveyDataSourcePanel(layer, attribute);
            }
            // The previous panel is removed before the new one goes into the centre, so only one
            // data panel is shown at a time.
            if (dataPanel != null) {
                this.getContentPane().remove(dataPanel);
            }
            this.getContentPane().add(panel, BorderLayout.CENTER);
            dataPanel=panel;
            // Growing the size by one pixel and then restoring it makes the dialog lay itself out
            // again, so the new centre panel appears without the user resizing.
            java.awt.Dimension size=this.getSize();
            size.height++;
            size.width++;
            this.setSize(size);
            size.height--;
            size.width--;
            this.setSize(size);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public void itemStateChanged(ItemEvent event) {
        try {
            // Events from either combo rebuild the panel from the current selection of both
            // combos.
            if(sourceCombo==event.getSource()||typeCombo==event.getSource()){
                refreshDataPanel();
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

}
