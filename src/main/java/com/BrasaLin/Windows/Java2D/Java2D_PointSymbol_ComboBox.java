/*
 * Offers every MarkerShape as a string entry in enum order, and converts between the selected list
 * index and the matching MarkerShape, relying on entry i naming values()[i].
 */
package com.BrasaLin.Windows.Java2D;

import com.PecosCore.Windows.Markers.MarkerShape;
import com.PecosCore.util.ErrorLogger;

import javax.swing.JComboBox;

public class Java2D_PointSymbol_ComboBox extends JComboBox<String> {
    public Java2D_PointSymbol_ComboBox() {
        super();
        try {
            for (MarkerShape ms : MarkerShape.values()) addItem(ms.toString());
            setSelectedIndex(0);
        } catch (Exception e) {ErrorLogger.log(e);}
    }
    /**
     * A null or unmatched symbol leaves the current selection unchanged.
     */
    public void         setSelectedSymbol(MarkerShape selected) {
        try {
            MarkerShape values[] = MarkerShape.values();
            for (int i=0;i<values.length;i++) 
                if (values[i] == selected) this.setSelectedIndex(i);
        } catch (Exception e) {ErrorLogger.log(e);}
    }
    public MarkerShape getSelectedSymbol() {
        // Falls back to MarkerShape.X when nothing is selected, because index -1 throws and the
        // exception is caught.
        MarkerShape selectedSymbol = MarkerShape.X;
        try {
            MarkerShape values[] = MarkerShape.values();
            selectedSymbol = values[getSelectedIndex()];
        } catch (Exception e) {ErrorLogger.log(e);}
        return selectedSymbol;
    }
}
