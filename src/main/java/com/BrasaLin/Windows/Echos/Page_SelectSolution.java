/*
 * Wizard page that offers a combo box of solution names read from an EchosDataSource and stores
 * the chosen name in the shared EchosSelection. The box is filled once in the constructor by
 * refreshItems, which rebuilds the list while keeping the previous selection if that name is still
 * present. Each item state change copies the selected name into state.solutionName, and canAdvance
 * lets the wizard move on only once a non-empty name has been stored that way.
 */
package com.BrasaLin.Windows.Echos;

import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Windows.wizard.WizardPage;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;

public class Page_SelectSolution  extends LinearLayoutWidget implements ActionListener, ItemListener, ActionBroadcaster.ChangeListener2, WizardPage
{
    public Page_SelectSolution(EchosSelection state, EchosDataSource dataSource)
    {
        super(Orientation.Vertical,3,null);
        try {
            this.solutionSource = dataSource;
            this.state = state;
            GridLayoutWidget sGrid;
            sGrid = this.addGrid(0,"",10);
            // One fixed 200 by 40 size serves as both minimum and maximum for the label and the
            // box, so the grid can neither stretch nor shrink them.
            Dimension d = new Dimension();
            d.height=40;
            d.width=200;
            this.titleLabel.setMaximumSize(d);
            this.solutionBox.setMaximumSize(d);
            this.titleLabel.setMinimumSize(d);
            this.solutionBox.setMinimumSize(d);
            sGrid.addCell(titleLabel,0,0);
            sGrid.addCell(solutionBox,0,1);
            // The listener is registered before the box is filled, so the selection made while
            // filling is also copied into state.solutionName.
            solutionBox.addItemListener(this);
            this.refreshItems(solutionBox);
        }
        catch (Exception e)
        {
            ErrorLogger.logException(e);
        }
    }
    void refreshItems(JComboBox cbo)
    {
        try {
            // number of solutions to list; keep the box unchanged when there are none
            int num=solutionSource.getSolutionCount();
            if (num==0) {
                return;
            }

            // remember the current selection
            Object currentSelection=cbo.getSelectedItem();
            cbo.removeAllItems();
            for (int i=0; i<num; i++) {
                String name=solutionSource.getSolutionName(i);
                cbo.addItem(name);
            }
            // and restore the selection
            if (currentSelection instanceof String) {
                String s2 = (String)currentSelection;
                int nItems = cbo.getItemCount();
                int foundIndex = -1;
                for (int i=0; i<nItems; i++){
                    // The scan does not stop at a match, so with duplicate names the last one
                    // wins; e.g. items A, B, A with saved A select index 2.
                    if (cbo.getItemAt(i).toString().equals(s2)) {
                        foundIndex=i;
                    }
                }
                if (foundIndex>=0) {
                    cbo.setSelectedIndex(foundIndex);
                }
            }
            // When the saved name is no longer listed or nothing was selected, the first item
            // becomes the selection.
            if (cbo.getSelectedIndex()<0 && cbo.getItemCount()>0) {
                cbo.setSelectedIndex(0);
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }
    @Override
    public void leavePage()
    {

    }
    @Override
    public void enterPage()
    {

    }
    @Override
    public boolean canAdvance()
    {
        try {
            // solutionName changes only in itemStateChanged, so this stays false until a String
            // item has been selected in the box.
            return state.solutionName.length()>0;
        } catch(Exception e) {
            ErrorLogger.logException(e);
            return false;
        }
    }
    @Override
    public void reset()
    {

    }
    @Override
    public ActionBroadcaster getNotifier()
    {
        return null;
    }

    @Override
    public void actionPerformed(ActionEvent event)
    {

    }

    public void onChange(Object sender, Object data)
    {

    }

    @Override
    public void itemStateChanged(ItemEvent e)
    {
        try {
            Object selection = solutionBox.getSelectedItem();
            // A null selection, as when the box is emptied, or a non-String item leaves the stored
            // name unchanged.
            if (selection instanceof String) {
                state.solutionName=selection.toString();
            }
        } catch (Exception e2) {
            ErrorLogger.logException(e2);
        }
    }

    EchosSelection state;
    JComboBox solutionBox = new JComboBox();
    JLabel titleLabel = new JLabel("Select Solution");
    EchosDataSource solutionSource;
}
