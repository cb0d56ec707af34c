/*
 * Lets the user fill one parameter of a model layer from a column that both the project's shot
 * table and receiver table contain. The combo box lists those common columns, either all of them
 * or only the per-layer names for the panel's attribute, and it is rebuilt whenever the check box
 * changes. Import copies the chosen column into the parameter's shot and receiver arrays and locks
 * the parameter when both copies succeed. The status label shows that lock as Filled or Empty, and
 * the panel's choices are saved as the parameter's store. A delay-time import can also fill the
 * velocity of the next layer.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ColumnNames;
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
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * 从延时模型数据源导入组件
 */
public class ImportFromDelayTimeModelDataSourcePanel extends JPanel implements ActionListener, ItemListener
{

    /**
     * targetLayer is the layer being edited; modelType picks which of its parameters this panel fills,
     * whose lock flag it shows and where it stores settings.
     */
    Layer targetLayer;
    LayerAttribute modelType;

    LinearLayoutWidget layout;

    JComboBox columnComboBox; // 列选择框
    JCheckBox showAllCheckBox; // 全部显示复选框

    // 数据是否填充
    Boolean filled = false;

    // 导入按钮
    JButton importButton;

    // 显示状态
    JLabel statusLabel;


    /**
     * The widgets are built before setFilled because setFilled writes to the status label. The
     * check box takes showAll before refreshColumns runs, so the first list already matches it.
     * loadSettings then shows the status from the parameter's lock flag. An exception is logged
     * and leaves the panel with only the widgets built up to that point.
     */
    public ImportFromDelayTimeModelDataSourcePanel(Layer targetLayer, LayerAttribute modelType,
                                                   Boolean showAll)
    {
        try
        {
            this.targetLayer = targetLayer;
            this.modelType = modelType;
            setLayout(new BorderLayout());
            layout = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Horizontal, 0, null);

            columnComboBox = layout.addComboBox("Column", this);
            showAllCheckBox = layout.addCheckBox("Show All Columns", 0, this);
            statusLabel = layout.addLabel("Empty", 0, 1);
            Font fontBold = new Font("Courier", Font.BOLD, 14);
            statusLabel.setFont(fontBold);
            setFilled(false);
            importButton = layout.addButton("Import", this, 2);
            showAllCheckBox.setSelected(showAll);

            // Equal minimum and maximum sizes hold the combo box at 300 by 30 pixels.
            Dimension comboDim = new Dimension(300, 30);
            columnComboBox.setMinimumSize(comboDim);
            columnComboBox.setMaximumSize(comboDim);

            add(layout, "North");

            refreshColumns();
            loadSettings(this.targetLayer.getParameter(this.modelType).getStore());
        }
        catch (Exception exc)
        {
            ErrorLogger.log(exc);

        }
    }

    /**
     * A linear scan using case-sensitive equals that returns at the first match, so duplicates
     * change nothing and an empty list gives false.
     */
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
     * Keeps the elements of a that also appear in b, in a's order and with a's duplicates.
     * Example: a = [X, Y, Z] and b = [Z, X] give [X, Z]. The cost grows with the product of the
     * two list sizes.
     */
    ArrayList<String> intersect(ArrayList<String> a, ArrayList<String> b)
    {
        ArrayList<String> result = new ArrayList();

        int i, count = a.size();
        for (i = 0; i < count; i++)
        {
            String s = a.get(i);
            if (containsItem(b, s))
                result.add(s);
        }
        return result;
    }

    /**
     * Items are compared by their toString text. The scan continues after a hit, so with duplicate
     * names the last match is the one selected. When nothing matches, the current selection is
     * left as it is.
     */
    void selectItem(JComboBox list, String item)
    {
        try
        {
            int i, foundIndex = -1;
            for (i = 0; i < list.getItemCount(); i++)
            {
                if (!list.getItemAt(i).toString().equals(item))
                    continue;
                foundIndex = i;
            }

            if (foundIndex >= 0)
                list.setSelectedIndex(foundIndex);
        }
        catch (Exception exc)
        {
            ErrorLogger.log(exc);

        }
    }

    // 刷新列
    void refreshColumns()
    {
        // The selection is read before removeAllItems empties the list, so the same name can be
        // selected again once the list is rebuilt.
        try
        {
            // 获取当前选中的项
            Object s = columnComboBox.getSelectedItem();

            // 获取底面走时列和底面表格
            DataTable table = RefractionProject.getInstance().getReceiverTable(); // 延时面表格
            // The common names follow the shot table's column order, because the shot table's
            // names are the first argument to intersect.
            DataTable viewTable = RefractionProject.getInstance().getShotTable(); // 底面

            // 查找 延时面表格和底面里的公共列
            ArrayList<String> names = intersect(viewTable.getColumnNames(), // 底面
                    table.getColumnNames());

            // 移除列
            columnComboBox.removeAllItems();

            int i, count;
            if (showAllCheckBox.isSelected()) // 显示所有
            {
                count = names.size();
                for (i = 0; i < count; i++)
                {
                    // 存入列
                    String name = names.get(i);
                    columnComboBox.addItem(name);
                }
            }
            else
            {
                // Without Show All, only the per-layer names for this panel's attribute are
                // offered, numbered up to the branch count of the delay-time model. For any other
                // attribute the list stays empty.
                int layerCount = RefractionProject.getInstance().getDelayTimeModel()
                        .getBranches().getBranchCount();

                // 导入各层的高程
                if (modelType == LayerAttribute.Elevation)
                {
                    // 遍历存入列
                    for (i = 1; i <= layerCount; i++)
                    {
                        // Elevation and delay-time suffixes run from 1 to layerCount, velocity
                        // from 0 to layerCount. With layerCount 3 that gives Elevation_1 to _3
                        // but Velocity_0 to _3. Names missing from the common list are
                        // skipped.
                        String name = ColumnNames.elevationColumn(i);
                        if (containsItem(names, name))
                            columnComboBox.addItem(name);
                    }
                }

                // 导入各层的速度
                if (modelType == LayerAttribute.Velocity) {
                    for (i = 0; i <= layerCount; ++i) {
                        String name = ColumnNames.velocityColumn(i);
                        if (!this.containsItem(names, name)) {
                            continue;
                        }
                        this.columnComboBox.addItem(name);
                    }
                }
                // 导入各层的延时时间
                else if (modelType == LayerAttribute.DelayTime)
                {
                    // 遍历存入列
                    for (i = 1; i <= layerCount; i++)
                    {
                        String name = ColumnNames.delayTimeColumn(i);
                        if (containsItem(names, name))
                            columnComboBox.addItem(name);
                    }
                }
            }

            // A saved name that is no longer listed is not restored, and the combo box keeps
            // whatever selection its model gave the new items.
            if (!(s == null))
            {
                // 选择它
                selectItem(this.columnComboBox, s.toString());
            }
        }
        catch (Exception exc)
        {
            ErrorLogger.log(exc);
        }
    }

    // 修改状态
    @Override
    public void itemStateChanged(ItemEvent e)
    {
        try
        {
            // Only the check box starts a rebuild. Item events from the combo box, such as those
            // fired while refreshColumns removes and adds items, fall through here, so a rebuild
            // cannot set off another one.
            if (e.getSource() == showAllCheckBox)
            {
                refreshColumns();
            }
        }
        catch (Exception exc)
        {
            ErrorLogger.log(exc);

        }
    }

    // 复制列的值
    Boolean copyColumnValues(Boolean isShot,
                             ModelLayer target, String columnName)
    {
        // true copies from the shot table into the shot values; false copies from the receiver
        // table into the receiver values, row i to index i. Any exception, such as a destination
        // shorter than the row count, is logged and gives false, with the earlier rows already
        // written.
        try
        {
            DataTable table;
            double[] destination;

            // 字段1：底面和值1；0:延时面表和值0
            if (isShot)
            {
                table = RefractionProject.getInstance().getShotTable();
                destination = target.getShotValues();
            }
            else
            {
                table = RefractionProject.getInstance().getReceiverTable();
                destination = target.getReceiverValues();
            }

            // 行数
            int nRows = table.getRowCount();

            // 查找列的索引
            int columnIndex = table.getColumnIndex(columnName);

            // 遍历行
            int i;
            // The source table's row count bounds the loop, so the destination array must hold at
            // least that many entries.
            for (i = 0; i < nRows; i++)
            {
                destination[i] = table.getDouble(i, columnIndex);
            }
            return true;
        }
        catch (Exception exc)
        {
            ErrorLogger.log(exc);
            return false;

        }
    }

    // 应用列
    void applyColumn(Layer targetLayer, LayerAttribute modelType,
                     String columnName)
    {
        // Both copies run even when the first one fails, so one array can be overwritten while the
        // parameter ends up unlocked. After an import, setFilled shows this lock flag.
        try
        {
            // 获取特定模型
            ModelLayer model = targetLayer.getParameter(modelType);

            // 复制列值
            Boolean success1 = copyColumnValues(Boolean.valueOf(true), // 底面
                    model, columnName);
            Boolean success2 = copyColumnValues(Boolean.valueOf(false), // 延时面表
                    model, columnName);

            if ((success1) && (success2))
            {
                // 锁住模型
                model.setLocked(Boolean.valueOf(true));
            }
            else
            {
                // 不锁
                model.setLocked(Boolean.valueOf(false));
            }

        }
        catch (Exception exc)
        {
            ErrorLogger.log(exc);
        }
    }

    // 填充模型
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
     * Shows Filled when the parameter's lock flag is set and Empty otherwise.
     */
    public void loadSettings(LayerStore settings)
    {
        try
        {
            setFilled(targetLayer.getParameter(modelType).isLocked());
        }
        catch (Exception exc)
        {
            ErrorLogger.log(exc);

        }
    }

    // 创建模型的设置
    public LayerStore createSettings()
    {
        // Records the filled flag and a source type set by the check box: Database with Show All,
        // DelayTimeModel without it. It also records the selected column, or an empty name when
        // nothing is selected. The result is null only if the LayerStore constructor throws, and a
        // later failure returns a partly filled store.
        LayerStore result = null;
        try
        {
            result = new LayerStore();
            result.filled = filled;
            if (showAllCheckBox.isSelected())
                result.sourceType = ModelSourceType.Database;
            else
                result.sourceType = ModelSourceType.DelayTimeModel;

            String name = "";
            if (columnComboBox.getSelectedItem() != null)
            {
                name = columnComboBox.getSelectedItem().toString();
            }
            result.name = name;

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
        try
        {
            // The order matters: the column is applied first, setFilled then reads the new lock
            // flag, and only after that does createSettings copy the filled field into the saved
            // store. With no column selected, Import does nothing.
            if (e.getSource() == importButton)
            {
                if (columnComboBox.getSelectedItem() != null)
                {
                    String columnName = columnComboBox.getSelectedItem().toString();
                    applyColumn(this.targetLayer, // 项目层
                            this.modelType,
                            columnName);

                    setFilled(this.targetLayer.getParameter(this.modelType).isLocked());

                    LayerStore settings = createSettings();

                    this.targetLayer.getParameter(this.modelType).setStore(settings);

                    // The next layer is found from this layer's model index plus one, not from the
                    // number in the column name.
                    if (this.modelType == LayerAttribute.DelayTime)
                    {
                        this.targetLayer.getModel().getLayerCount();

                        int layerIndex = this.targetLayer.getModelIndex();

                        DataTable dtTable = RefractionProject.getInstance().getReceiverTable();
                        DataTable viewTable = RefractionProject.getInstance().getShotTable();

                        ArrayList<String> viewNames = viewTable.getColumnNames();
                        ArrayList<String> dtsNames = dtTable.getColumnNames();
                        // Example: DelayTime_2 becomes Velocity_2. When that column is in
                        // both tables, it is imported into the velocity of the next layer.
                        String velocityFieldName = columnName.replace("DelayTime_", "Velocity_");

                        // A name without DelayTime_ comes out of the replace unchanged. With Show
                        // All, such a column, while it is still in both tables, is itself imported
                        // as the next layer's velocity.
                        boolean hasVelocityInView = containsItem(viewNames, velocityFieldName);
                        boolean hasVelocityInDTS = containsItem(dtsNames, velocityFieldName);
                        if ((hasVelocityInView) && (hasVelocityInDTS))
                        {
                            // 同时导入下一层的速度
                            Layer layer = this.targetLayer.getModel().getLayer(layerIndex + 1);
                            applyColumn(layer, LayerAttribute.Velocity, velocityFieldName);
                            // The next layer's velocity store is written here directly, marked
                            // filled, with the derived column name and DelayTimeModel as its
                            // source.
                            LayerStore velocityStore = new LayerStore();
                            velocityStore.name = velocityFieldName;
                            velocityStore.filled = true;
                            velocityStore.sourceType = ModelSourceType.DelayTimeModel;

                            layer.getParameter(LayerAttribute.Velocity).setStore(velocityStore);
                        }
                    }


                }
            }
        }
        catch (Exception exc)
        {
            ErrorLogger.log(exc);
        }


    }


}
