/*
 * Fills a layer's elevation and velocity from an uphole survey model, chosen by name from the
 * project's list. On Import the named model is fetched, and for each shot point and then each
 * receiver point the surface position gives an interpolated depth and velocity. The elevation is
 * the surface elevation minus that depth. Both parameters are locked when both passes succeed. The
 * status label mirrors the lock of the panel's own attribute, and the survey name is saved as that
 * attribute's store.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.curve.UpholeModel;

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
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ImportFromUpholeSurveyDataSourcePanel extends JPanel implements ActionListener, ItemListener
{

    JComboBox surveyComboBox;
    Layer targetLayer;
    LayerAttribute modelType;

    LinearLayoutWidget layout;

    JButton importButton;

    // 数据是否填充
    Boolean filled = false;

    JLabel statusLabel;

    /**
     * refreshSurveys fills the combo box before loadSettings sets the status from the parameter's
     * lock flag.
     */
    public ImportFromUpholeSurveyDataSourcePanel(Layer targetLayer, LayerAttribute modelType)
    {
        try
        {
            this.targetLayer = targetLayer;
            this.modelType = modelType;
            setLayout(new BorderLayout());
            layout = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Horizontal, 0, null);

            surveyComboBox = layout.addComboBox("Uphole Survey", this);
            statusLabel = layout.addLabel("Empty", 0, 1);
            Font fontBold = new Font("Courier", Font.BOLD, 14);
            statusLabel.setFont(fontBold);

            setFilled(false);
            importButton = layout.addButton("Import", this, 2);


            Dimension newDim = new Dimension(300, 30);
            surveyComboBox.setMinimumSize(newDim);
            surveyComboBox.setMaximumSize(newDim);


            add(layout, "North");


            refreshSurveys();
            // 加载设置
            loadSettings(this.targetLayer.getParameter(this.modelType).getStore());
        }
        catch (Exception exc)
        {
            ErrorLogger.log(exc);
        }

    }

    // 设置填充状态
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

    // 刷新调查
    void refreshSurveys()
    {
        // Saves the selection before clearing the list and adds the names in the project's order.
        // It then selects the saved name again if it is still listed; otherwise the combo box
        // keeps the selection its model gave the new items.
        try
        {
            // 选择项
            Object selectedItem = surveyComboBox.getSelectedItem();

            // 加载列表
            ArrayList<String> surveyNames = RefractionProject.getInstance().listUpholeSurveys();

            // 移除所有
            surveyComboBox.removeAllItems();

            int i, count = surveyNames.size();
            for (i = 0 ; i < count; i++)
            {
                String item = surveyNames.get(i);
                surveyComboBox.addItem(item);
            }

            if (!(selectedItem == null))
            {
                selectItem(surveyComboBox, selectedItem.toString());
            }
        }
        catch (Exception exc)
        {
            ErrorLogger.log(exc);
        }
    }

    /**
     * Items are compared by their toString text. The scan does not stop at a hit, so with
     * duplicate names the last match is selected, and with no match the selection is left alone.
     */
    void selectItem(JComboBox list, String item)
    {
        try
        {
            int i, foundIndex = -1;
            for (i = 0; i < list.getItemCount(); i++)
            {
                if (list.getItemAt(i).toString().equals(item))
                {
                    foundIndex = i;
                }
            }

            if (foundIndex >= 0)
            {
                list.setSelectedIndex(foundIndex);
            }
        }
        catch (Exception exc)
        {
            ErrorLogger.log(exc);
        }
    }


    // 加载设置
    public void loadSettings(LayerStore settings)
    {
        try
        {
            // 设置填充情况
            setFilled(this.targetLayer.getParameter(this.modelType).isLocked());
        }
        catch (Exception exc)
        {
            ErrorLogger.log(exc);

        }
    }

    /**
     * sourceType is always UpholeSurvey, and with no survey selected the name is an empty string.
     */
    public LayerStore createSettings()
    {
        LayerStore result = null;
        try
        {
            result = new LayerStore();
            result.filled = filled;
            result.sourceType = ModelSourceType.UpholeSurvey;
            // 名字
            String name = "";
            if (!(surveyComboBox.getSelectedItem() == null))
            {
                name = surveyComboBox.getSelectedItem().toString();
            }
            result.surveyName = name;

        }
        catch (Exception exc)
        {
            ErrorLogger.log(exc);

        }
        return result;
    }


    @Override
    public void actionPerformed(ActionEvent e)
    {
        // 响应事件
        try
        {
            // setFilled reads the lock of the panel's own attribute after applySurvey has set it.
            // The store is written only to that attribute, although both elevation and velocity
            // were filled.
            if (e.getSource() == importButton)
            {
                if (!(surveyComboBox.getSelectedItem() == null))
                {
                    // 拿出字符串
                    String surveyName = surveyComboBox.getSelectedItem().toString();
                    // 在项目层应用调查
                    applySurvey(this.targetLayer, this.modelType, surveyName);

                    setFilled(this.targetLayer.getParameter(this.modelType).isLocked());

                    LayerStore settings = createSettings();

                    this.targetLayer.getParameter(this.modelType).setStore(settings);
                }
            }
        }
        catch (Exception exc)
        {
            ErrorLogger.log(exc);
        }
    }

    @Override
    public void itemStateChanged(ItemEvent e)
    {

    }


    // 遍历每个层点
    boolean computeElevationsAndVelocities(boolean isShot, Layer targetLayer, UpholeModel model)
    {
        try
        {
            // This targetLayer is the parameter, which shadows the field. Values go into the
            // arrays that the elevation and velocity parameters return for the chosen side.
            ModelLayer elevation = targetLayer.getParameter(LayerAttribute.Elevation);
            ModelLayer velocity = targetLayer.getParameter(LayerAttribute.Velocity);

            double[] elevationValues = null;
            double[] velocityValues = null;

            if (isShot) {
                // 获得自己的
                elevationValues = elevation.getShotValues();
                velocityValues = velocity.getShotValues();
            }
            else {
                // 获得延时面表的
                elevationValues = elevation.getReceiverValues();
                velocityValues = velocity.getReceiverValues();
            }

            // 获取层点
            RefractionModel refraction = targetLayer.getModel();
            // 基准深度为 0 时先插值速度
            if (model.getBaseDepth() == 0.0D) {
                // When the base depth is exactly 0, velocities are interpolated on the model
                // before any point is evaluated.
                model.interpolateVelocities(0.5D, model.getMaxDepth());
            }
            // 计算层点数
            int i, nshots = velocityValues.length;

            // These one-element buffers are reused for every point. zs carries the depth into
            // computeVelocities, and vs[0] is read back as the velocity afterwards.
            float[] zs = new float[1];
            float[] vs = new float[1];
            for (i = 0; i < nshots; i++) {
                double x = refraction.getSurfaceEasting(i, Boolean.valueOf(isShot));
                double y = refraction.getSurfaceNorthing(i, Boolean.valueOf(isShot));
                double z = refraction.getSurfaceElevation(i, Boolean.valueOf(isShot));

                // 根据x，y，插值深度
                double depth = model.interpolateDepth(x, y);

                zs[0] = (float) depth;

                // 计算速度
                model.computeVelocities(x, y, z, zs, vs);

                velocityValues[i] = vs[0];
                // Example: a surface elevation of 120 and an interpolated depth of 15 give an
                // elevation of 105, with the velocity computed at that depth.
                elevationValues[i] = (z - depth); // 高程 = 井口高程 - 井深度
            }
            // The survey model is stored on the layer only after every point has been computed. An
            // exception before that returns false without storing it.
            targetLayer.setUpholeModel(model);
            targetLayer.isDetermined().booleanValue();

            return true;
        }
        catch (Exception exc)
        {
            ErrorLogger.log(exc);

        }
        return false;
    }


    /**
     * Shot values are computed first, then receiver values. Elevation and velocity are locked only
     * when both passes succeed. A null model makes both passes fail, which unlocks them.
     */
    void applySurvey(Layer targetLayer, LayerAttribute modelType, String surveyName)
    {
        try
        {
            // The layer parameter shadows the field. actionPerformed passes the field, so it is
            // the panel's own layer that gets filled.
            UpholeModel model = RefractionProject.getInstance().getUpholeModel(surveyName);

            boolean success2 = computeElevationsAndVelocities(true, // 层本身
                    targetLayer, model);
            boolean success1 = computeElevationsAndVelocities(false, // 延时面表
                    targetLayer, model);


            if ((success2) && (success1))
            {
                targetLayer.getParameter(LayerAttribute.Elevation).setLocked(true);
                targetLayer.getParameter(LayerAttribute.Velocity).setLocked(true);


            }
            else
            {

                targetLayer.getParameter(LayerAttribute.Elevation).setLocked(false);
                targetLayer.getParameter(LayerAttribute.Velocity).setLocked(false);

            }
        }
        catch (Exception exc)
        {
            ErrorLogger.log(exc);

        }

    }


}
