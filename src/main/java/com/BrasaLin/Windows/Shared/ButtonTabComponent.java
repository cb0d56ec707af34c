/*
 * Tab header for a JTabbedPane, made of a label that reads its tab's title from the pane on demand
 * and a small painted close button that removes the tab. Both parts find their tab by asking the
 * pane for the index of this component. Until the component is installed as a tab component, that
 * index is -1: the label text is null and clicks do nothing. The label reads the pane through the
 * captured constructor argument, while the close button goes through tabbedPaneRef. One static
 * listener shared by every close button shows a button's border while the mouse is over it.
 */
package com.BrasaLin.Windows.Shared;

import com.PecosCore.util.ErrorLogger;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.lang.ref.WeakReference;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.plaf.basic.BasicButtonUI;

public class ButtonTabComponent extends JPanel  {

    /**
     * get() returns null once the pane has been collected, and the close button then does nothing.
     */
    protected WeakReference<JTabbedPane> tabbedPaneRef;

    public ButtonTabComponent(final JTabbedPane tabbedPane) {
        super(new FlowLayout(FlowLayout.LEFT, 0, 0));
        try {
            if (tabbedPane == null) {
                // This is thrown inside the try, so it is caught and logged below: the constructor
                // then finishes with no children and with tabbedPaneRef still null.
                throw new NullPointerException("TabbedPane is null");
            }
            tabbedPaneRef = new WeakReference<JTabbedPane>(tabbedPane);
            setOpaque(false);

            // Label showing tab title
            JLabel titleLabel = new JLabel() {
                @Override
                public String getText() {
                    // Swing calls this whenever it needs the text, so the label follows setTitleAt
                    // without any listener.
                    int i = tabbedPane.indexOfTabComponent(ButtonTabComponent.this);
                    if (i != -1) {
                        return tabbedPane.getTitleAt(i);
                    }
                    return null;
                }
            };
            add(titleLabel);
            // Leaves a 5-pixel gap between the title and the close button.
            titleLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));


            // Close button for tab
            add(new TabButton());
            setBorder(BorderFactory.createEmptyBorder(2, 0, 0, 0));
        }
        catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    private class TabButton extends JButton
            implements ActionListener
    {

        /** Construct a small close button that paints an x */
        public TabButton()
        {
            try {
                // Fixed 17 by 17 pixel button.
                int size = 17;
                setPreferredSize(new Dimension(size, size));
                setUI(new BasicButtonUI());
                setContentAreaFilled(false);
                setFocusable(false);
                setBorder(BorderFactory.createEtchedBorder());
                // The etched border stays hidden until hoverListener turns it on when the mouse
                // enters.
                setBorderPainted(false);
                addMouseListener(hoverListener);
                setRolloverEnabled(true);
                addActionListener(this);
            }
            catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            try {
                JTabbedPane tabbedPane = tabbedPaneRef.get();
                if (tabbedPane == null) {
                    return;
                }
                // remove the tab this button belongs to
                int i = tabbedPane.indexOfTabComponent(ButtonTabComponent.this);
                if (i != -1) {
                    // Removing the tab also removes this component from the pane.
                    tabbedPane.remove(i);
                }
            }
            catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public void updateUI()
        {
            // intentionally empty so the look and feel does not replace the UI set in the constructor
        }

        private BasicStroke stroke = new BasicStroke(2.0f);

        @Override
        protected void paintComponent(Graphics g)
        {
            try {
                super.paintComponent(g);
                // Draws on a copy so the translate and stroke do not affect the caller's Graphics;
                // the copy is disposed at the end.
                Graphics2D g2 = (Graphics2D) g.create();
                if (getModel().isPressed()) {
                    // Shifts the cross one pixel down and right while the button is held, so it
                    // looks pressed.
                    g2.translate(1, 1);
                }
                g2.setStroke(stroke);
                g2.setColor(Color.BLACK);
                if (getModel().isRollover()) {
                    g2.setColor(Color.MAGENTA);
                }
                // For a 17-pixel button the two lines run from (6,6) to (10,10) and from (10,6) to
                // (6,10), giving a 4-pixel cross centred in the button.
                int delta = 6;
                g2.drawLine(delta, delta, getWidth() - delta - 1, getHeight() - delta - 1);
                g2.drawLine(getWidth() - delta - 1, delta, delta, getHeight() - delta - 1);
                g2.dispose();
            }
            catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
    }

    /**
     * A single static instance serves every TabButton. The instanceof check means it only changes
     * buttons, whatever component it is attached to.
     */
    private static final MouseListener hoverListener = new MouseAdapter()
    {
        @Override
        public void mouseEntered(MouseEvent e)
        {
            try {
                Component component = e.getComponent();
                if (component instanceof AbstractButton) {
                    AbstractButton button = (AbstractButton) component;
                    button.setBorderPainted(true);
                }
            }
            catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public void mouseExited(MouseEvent e)
        {
            try {
                Component component = e.getComponent();
                if (component instanceof AbstractButton) {
                    AbstractButton button = (AbstractButton) component;
                    button.setBorderPainted(false);
                }
            }
            catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }
    };

}
