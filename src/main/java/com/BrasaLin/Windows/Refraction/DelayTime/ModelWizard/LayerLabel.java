package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.PecosCore.util.ErrorLogger;

/**
 * Provides labels for the layer so that they can be displayed in a model
 * layer list.
 */
public class LayerLabel {
    ModelLayer layer;
    LayerAttribute dataType;
    RefractionModel modelSet;

    public LayerLabel(ModelLayer layer, RefractionModel modelSet) {
        this.modelSet = modelSet;
        this.layer = layer;
        dataType = layer.getDataType();
    }

    /**
     * @return the layer
     */
    public ModelLayer getLayer() {
        return layer;
    }

    /**
     * Shows the value and id of the selected shot when the selection is a shot, otherwise those of
     * the selected receiver, e.g. "Velocity: 1500.00 S: 12". An index out of range shows only the
     * type name, and any exception yields "error".
     */
    public String toString() {
        try{
        SelectionState s = this.modelSet.getSelection();
        if(s.isShot){
            int shotCount = modelSet.getShotCount();
            if(s.selectedIndex >= 0 &&s.selectedIndex < shotCount){
                double value = layer.getShotValue(s.selectedIndex);
                int id = layer.getShotId(s.selectedIndex);
                return dataType.toString()+": "+String.format("%.2f", value)+" S: "+Integer.toString(id);
            }
        }
        else{
            int receiverCount = modelSet.getReceiverCount();
            if(s.selectedIndex >= 0 &&s.selectedIndex < receiverCount){
                double value = layer.getReceiverValue(s.selectedIndex);
                int id = layer.getReceiverId(s.selectedIndex);
                return dataType.toString()+": "+String.format("%.2f", value)+" R: "+Integer.toString(id);
            }

        }
        return dataType.toString();
        }
        catch(Exception e)
        {
            ErrorLogger.logException(e);
            return "error";
        }
    }
}
