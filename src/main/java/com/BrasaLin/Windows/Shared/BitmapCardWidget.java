/*
 * Tab-like switcher that shows a strip of icons above a CardLayout panel and displays the
 * component whose icon is clicked. Each CardEntry holds a card's component, icon and title, and
 * the title is also the CardLayout key, so titles must be unique. The painter draws the icons left
 * to right and stores each card's left and right x bounds while painting. mouseMoved uses those
 * bounds to set hoverIndex, and mousePressed turns the hovered card into the selected one.
 * selectedIndex and hoverIndex together drive both the pink highlight and the single tooltip shown
 * for the whole strip.
 */
package com.BrasaLin.Windows.Shared;

import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.graphics.IconFactory;
import com.BrasaLin.graphics.ToolbarIcon;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class BitmapCardWidget extends LinearLayoutWidget implements MouseListener, MouseMotionListener {

    public class CardEntry {
        public JComponent component;
        public ImageIcon icon;
        public String title;
        public ToolbarIcon bitmap;
        /**
         * Filled in only by paintComponent, so both stay 0 until the strip has been painted once.
         */
        public int left, right; // x values of start and end
    }
    public ArrayList<CardEntry> cards = new ArrayList<>();
    protected int cardWidth = 24;
    /**
     * A value of -1 means no card; addCard and removeCard set selectedIndex to 0, which
     * updateTooltip relies on whenever cards is not empty.
     */
    protected int selectedIndex = -1, hoverIndex = -1;

    protected class BitmapPainter extends JPanel {

        public BitmapPainter() { }

        @Override
        public void paintComponent(Graphics g) {
            try {
                Dimension size = getSize();
                Graphics2D g2 = (Graphics2D) g;
                g2.setColor(getBackground());
                g2.fillRect(0, 0, size.width, size.height);

                // With cardWidth 24 and spacing 5, card 0 spans x -2 to 27 and card 1 starts at
                // xOffset 29 and spans 27 to 56. Neighbouring cards therefore share a boundary
                // pixel, and at that pixel mouseMoved picks the later card.
                int xOffset = 0, spacing = 5;
                for (int i = 0; i < cards.size(); i++) {
                    CardEntry card = BitmapCardWidget.this.cards.get(i);
                    card.left = xOffset - spacing / 2;
                    card.right = xOffset + cardWidth + spacing / 2 + 1;

                    // The highlight is filled before the icon is drawn, so it appears behind the
                    // icon across the full strip height.
                    if (i == selectedIndex) {
                        g2.setColor(Color.PINK);
                        g2.fillRect(xOffset,0,cardWidth,size.height);
                    }
                    g2.drawImage(card.icon.getImage(),xOffset, 0,null);
                    xOffset += cardWidth + spacing;
                }
            }
            catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
    }
    protected JPanel cardPanel = new JPanel();
    protected CardLayout cardLayout = new CardLayout();
    protected BitmapPainter painter = new BitmapPainter();

    public BitmapCardWidget() {
        super(LinearLayoutWidget.Orientation.Vertical,3,null);
        try {
            cardPanel.setLayout(cardLayout);
            painter.setMinimumSize(new Dimension(24,26));
            painter.setPreferredSize(new Dimension(24,26));

            addComponent(painter, 0);
            addComponent(cardPanel,10);
            painter.addMouseListener(this);
            painter.addMouseMotionListener(this);
        }
        catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Cards are matched by reference, searching from the newest. After a removal, selection always
     * goes back to card 0, whichever card was selected before. If no cards remain, selectedIndex
     * stays 0 and updateTooltip returns early.
     */
    public void removeCard(JComponent component) {
        try {
            for (int i = cards.size() - 1; i >= 0; --i) {
                CardEntry card = cards.get(i);
                if (card.component == component) {
                    cards.remove(i);
                    cardPanel.remove(component);
                    selectedIndex = 0;
                    if (!cards.isEmpty()) cardLayout.show(cardPanel, cards.get(0).title);
                    hoverIndex = -1;
                    painter.repaint();
                    updateTooltip();
                    break;
                }
            }
        }
        catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * The name is both the tooltip text and the CardLayout key. The check runs after the add, so
     * only a first card, or the first card after all were removed, is shown and selected; later
     * cards are added without changing the selection.
     */
    public void addCard(ToolbarIcon toolbarIcon, JComponent jComponent, String name) {
        try {
            CardEntry entry = new CardEntry();
            entry.component = jComponent;
            entry.icon = new ImageIcon(IconFactory.createImage(toolbarIcon));
            entry.title = name;
            entry.bitmap = toolbarIcon;

            cards.add(entry);
            cardPanel.add(jComponent,name);
            if (cards.size() <= 1) {
                cardLayout.show(cardPanel, name);
                selectedIndex = 0;
                hoverIndex = -1;
                updateTooltip();
            }
            painter.repaint();
        }
        catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Matches by reference and does nothing if the component was never added.
     */
    public void showCard(JComponent jComponent) {
        try {
            for (int i = cards.size() - 1; i >= 0; --i) {
                CardEntry card = cards.get(i);
                if (card.component == jComponent) {
                    selectedIndex = i;
                    hoverIndex = -1;

                    painter.repaint();
                    cardLayout.show(cardPanel, card.title);
                    updateTooltip();
                    break;
                }
            }
        }
        catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    protected void updateTooltip() {
        try {
            if (cards.size() < 1) return;
            // Throws, and the exception is logged, if selectedIndex is not a valid index, so
            // callers must keep it in range whenever cards is not empty.
            CardEntry entry = cards.get(selectedIndex);
            // When no card is hovered, or the hovered card is the selected one, the tooltip names
            // the selected card.
            if (hoverIndex < 0 || hoverIndex == selectedIndex) {
                painter.setToolTipText(entry.title);
                return;
            }
            CardEntry hover = cards.get(hoverIndex);
            painter.setToolTipText(hover.title);
        }
        catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void mouseClicked(MouseEvent e) { }

    @Override
    public void mouseEntered(MouseEvent e) {
        try {
               // Requests focus for the whole widget, not just the painter.
               requestFocus();
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }
    
    @Override
    public void mouseExited(MouseEvent e) {
        try {
            // Leaving the strip clears the hover so the tooltip goes back to the selected card's
            // title.
            hoverIndex = -1;
            updateTooltip();
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void mousePressed(MouseEvent e) {
        try {
            // Selection uses the hover last computed by mouseMoved, not the press position, so a
            // press over a gap between icons does nothing.
            if (hoverIndex < 0) return;
            selectedIndex = hoverIndex;
            updateTooltip();
            painter.repaint();
            cardLayout.show(cardPanel,cards.get(selectedIndex).title);
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void mouseReleased(MouseEvent e) { }

    @Override
    public void mouseDragged(MouseEvent e) { }

    @Override
    public void mouseMoved(MouseEvent e) {
        try {
            int mouseX = e.getX();
            hoverIndex = -1;
            // The loop does not break, so when the mouse is on a boundary the later matching card
            // wins.
            for (int i = 0; i < cards.size(); i++) {
                CardEntry card = cards.get(i);
                if (mouseX < card.left) continue;
                if (mouseX > card.right) continue;
                hoverIndex = i;
            }
            updateTooltip();
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }
}
