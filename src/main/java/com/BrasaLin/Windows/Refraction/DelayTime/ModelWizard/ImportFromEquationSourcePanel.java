/*
 * Fills one parameter of a model layer from a typed number instead of from table data. On Import,
 * computeValues writes either that constant or the constant plus the same parameter of the layer
 * above, first into the shot array and then into the receiver array, each sized by its own table's
 * row count. The parameter is locked only when both passes succeed, and the status label shows
 * that lock. The typed text and the check box state are then saved as the parameter's store, and
 * the constructor puts the stored text back into the field.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.survey.RefractionProject;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class ImportFromEquationSourcePanel extends JPanel implements ActionListener, ItemListener
{

    Layer targetLayer;
    LayerAttribute modelType;

    LinearLayoutWidget layout;


    Boolean filled = false;

    JButton importButton;

    JLabel statusLabel;

    JLabel valueLabel;
    JTextField valueField;
    JCheckBox addUpperLayerCheckBox;

    /**
     * statusLabel is created before setFilled writes to it. loadSettings runs last so that the
     * stored value replaces the default 0.
     */
    public ImportFromEquationSourcePanel(Layer targetLayer, LayerAttribute modelType,
                                         Boolean unusedParameter)
    {
        try
        {
            // Every control gets this same size as both its minimum and its maximum.
            Dimension newDim = new Dimension(20, 60);
            this.targetLayer = targetLayer;
            this.modelType = modelType;
            setLayout(new BorderLayout());
            layout = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Horizontal, 4, null);

            valueLabel = layout.addLabel("Value : ", 0, 0);
            valueLabel.setMinimumSize(newDim);
            valueLabel.setMaximumSize(newDim);

            valueField = layout.addTextField("0", this, 1);
            valueField.setText("0");
            valueField.setMinimumSize(newDim);
            valueField.setMaximumSize(newDim);

            addUpperLayerCheckBox = layout.addCheckBox("Add Upper Layer Value", 0, this);
            addUpperLayerCheckBox.setMinimumSize(newDim);
            addUpperLayerCheckBox.setMaximumSize(newDim);

            statusLabel = layout.addLabel("Empty", 0, 1);
            statusLabel.setMinimumSize(newDim);
            statusLabel.setMaximumSize(newDim);

            Font fontBold = new Font("Courier", Font.BOLD, 14);
            statusLabel.setFont(fontBold);
            setFilled(false);

            importButton = layout.addButton("Import", this, 0);
            importButton.setMinimumSize(newDim);
            importButton.setMaximumSize(newDim);


            add(layout, "North");


            loadSettings(this.targetLayer.getParameter(this.modelType).getStore());
        }
        catch (Exception exc)
        {
            ErrorLogger.log(exc);
        }
    }

    Boolean containsItem(ArrayList<String> items, String item)
    {
        int i, count = items.size();
        for (i = 0; i < count; i++)
        {
            if (items.get(i).equals(item))
                return true;
        }
        return false;
    }

    /**
     * Nothing happens here: the Add Upper Layer box is read only when Import runs computeValues,
     * so toggling it alone changes nothing.
     */
    @Override
    public void itemStateChanged(ItemEvent e)
    {

    }

    /**
     * The filled field is kept in step with the label because createSettings saves the field, not
     * the label text.
     */
    void setFilled(Boolean filledStatus)
    {
        try
        {
            filled = filledStatus;
            if (filledStatus)
            {
                statusLabel.setText("Filled");
                statusLabel.setForeground(Color.BLUE);
            }
            else
            {
                statusLabel.setText("Empty");
                statusLabel.setForeground(Color.RED);
            }

        }
        catch (Exception exc)
        {
            ErrorLogger.log(exc);

        }
    }


    /**
     * The raw text of the value field is saved, so the store holds exactly what was typed, whether
     * or not it parses as a number.
     */
    public LayerStore createSettings()
    {
        LayerStore result = null;
        try
        {
            result = new LayerStore();
            result.filled = filled;
            result.value = valueField.getText();
            result.addUpperLayer = addUpperLayerCheckBox.isSelected();

        }
        catch (Exception exc)
        {
            ErrorLogger.log(exc);

        }
        return result;
    }


    /**
     * A null settings object throws on reading its value; the exception is logged and the status
     * keeps the Empty set by the constructor.
     */
    public void loadSettings(LayerStore settings)
    {
        try
        {
            ModelLayer model = targetLayer.getParameter(modelType);

            valueField.setText(settings.value);

            setFilled(model.isLocked());
        }
        catch (Exception exc)
        {
            ErrorLogger.log(exc);
        }
    }


    /**
     * true uses the shot table's row count and shot values; false uses the receiver table's
     * row count and receiver values. Returns false with nothing written when the text is not a
     * number, the layer is the first one (index 0), the layer above is not determined, or its
     * values are null.
     */
    Boolean computeValues(Boolean isShot, ModelLayer result)
    {
        try
        {
            DataTable table;
            double[] groundValues;

            double baseValue = Double.parseDouble(valueField.getText());

            if (isShot)
            {
                table = RefractionProject.getInstance().getShotTable();
                groundValues = result.getShotValues();
            }
            else
            {
                table = RefractionProject.getInstance().getReceiverTable();
                groundValues = result.getReceiverValues();
            }

            // 是否加上上一层的值
            boolean addUpperLayer = addUpperLayerCheckBox.isSelected();

            // 行数
            int nshots = table.getRowCount();

            // Example: a value of 5, with the layer above holding 100 at row i, writes 105 at row
            // i. Without the box, every row gets 5.
            if (addUpperLayer)
            {
                // 获取当前的图层
                Layer layer = result.getModelSpec();

                // 索引
                int layerIndex = layer.getModelIndex();
                RefractionModel model = layer.getModel();

                if (layerIndex - 1 < 0)
                    return false;
                Layer previousLayer = model.getLayer(layerIndex - 1);

                if (!(previousLayer.isDetermined()))
                    return false;

                // The same attribute is read from the layer above, taken from the panel's
                // modelType, so elevation adds to elevation and velocity adds to velocity.
                ModelLayer previousModelLayer = previousLayer.getParameter(this.modelType);

                double[] values = null;

                if (isShot)
                {
                    values = previousModelLayer.getShotValues();
                }
                else
                {
                    values = previousModelLayer.getReceiverValues();
                }

                if (values == null)
                    return false;

                // 加上上一层的值
                int i;
                // Both this array and the upper layer's array must hold at least nshots entries. A
                // shorter one throws, the exception is logged, and the rows already written stay
                // written.
                for (i = 0; i < nshots; i++)
                {
                    groundValues[i] = (baseValue + values[i]);
                }

            }
            else
            {
                // 赋予初始值即可
                int i;
                for (i = 0; i < nshots; ++i)
                {
                    groundValues[i] = baseValue;
                }
            }
            return true;
        }
        catch (Exception exc)
        {
            ErrorLogger.log(exc);
            return false;
        }

    }

    void applyValue()
    {
        try
        {
            ModelLayer model = targetLayer.getParameter(this.modelType);

            Boolean success1 = computeValues(Boolean.valueOf(true), model);
            // Both passes run even when the shot pass fails, so receiver values can be written
            // while the parameter ends up unlocked.
            Boolean success2 = computeValues(Boolean.valueOf(false), model);

            if ((success1) && (success2))
            {
                model.setLocked(Boolean.valueOf(true));
            }
            else
            {
                model.setLocked(Boolean.valueOf(false));
            }

        }
        catch (Exception exc)
        {
            ErrorLogger.log(exc);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            // Compute first, then read the lock back into filled, then save a store that copies
            // it. A non-numeric value still runs this path, and it ends with the lock cleared.
            if (e.getSource() == importButton)
            {
                applyValue();
                setFilled(targetLayer.getParameter(modelType).isLocked());
                LayerStore settings = createSettings();
                targetLayer.getParameter(modelType).setStore(settings);
            }
        }
        catch (Exception exc)
        {
            ErrorLogger.log(exc);

        }
    }
}
