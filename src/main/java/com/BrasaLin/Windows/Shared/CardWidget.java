/*
 * Shows a combo box of titles above a CardLayout panel, and choosing a title shows the component
 * that was added under it. Each title is both a combo entry and a card key, so titles must be
 * distinct. Adding the first title selects it in the combo box, which fires itemStateChanged and
 * shows that card. selectIndex changes the selection in code and takes the same event path as a
 * user's choice.
 */
package com.BrasaLin.Windows.Shared;

import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.LayoutHelper;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class CardWidget extends LinearLayoutWidget implements ItemListener {

    protected JPanel cardPanel = new JPanel();
    protected JComboBox<String> selector = new JComboBox<>();
    protected CardLayout cardLayout = new CardLayout();

    public CardWidget() {
        super(LinearLayoutWidget.Orientation.Vertical,0,null);
        try {
            cardPanel.setLayout(cardLayout);
            selector.setForeground(Color.BLUE);
            selector.setEditable(false);
            selector.addItemListener(this);
            LayoutHelper.setFontStyle(selector, 1);

            addComponent(selector,0);
            addComponent(cardPanel,10);
        }
        catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    public void selectIndex(int index) {
        try {
            // Indexes out of range are ignored, including any index when no cards exist.
            if (index < 0 || index >= selector.getItemCount()) return;
            selector.setSelectedIndex(index);
        }
        catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    public void addCard(String title, JComponent widget) {
        try {
            // The card is registered before its title is added to the combo box, because adding
            // the first title fires itemStateChanged, which looks the card up by that title.
            cardPanel.add(widget,title);
            selector.addItem(title);
        }
        catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        try {
            if (e.getSource() != selector) return;
            // This runs for both the deselect and the select events. The deselect shows the old
            // card first, then the select shows the new one, so the new card ends up visible.
            cardLayout.show(cardPanel,(String)e.getItem());
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }
}
