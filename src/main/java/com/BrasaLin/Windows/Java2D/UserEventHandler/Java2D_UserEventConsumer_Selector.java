package com.BrasaLin.Windows.Java2D.UserEventHandler;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Windows.Java2D.Geometry.PointLayer;
import com.BrasaLin.Windows.Java2D.PaintContext;

/**
 * Handle mouse click to identify an object on a plot in the Java2D viewing area.
 */
public class Java2D_UserEventConsumer_Selector extends UserEventConsumer implements ActionListener
{
    public int button = 1;          // Mouse button generating the event (1-3: left to right)
    public int mouseX;
    public int mouseY;
    public double worldX;
    public double worldY;
    public boolean altDown;
    public boolean ctrlDown;
    public boolean shiftDown;

    public PointLayer target = null;
    public JComponent component;

    /** Menu item indicating a particular object */
    protected static class MenuItem extends JMenuItem
    {
        /**
         * -9999 means no object.
         */
        public int id = -9999;
        public MenuItem(int id) { this.id = id; }
    }

    protected JPopupMenu popupMenu = null;

    public Java2D_UserEventConsumer_Selector(JComponent component)
    {
        this.component = component;
    }

    /**
     * Every incoming event resets this to -9999. It then holds the chosen id from the last pick
     * until the next event.
     */
    public int selectedId = -9999;
    public boolean menuEnabled = true;
    public int keyIndex = -9999;

    /**
     * Receives a user event that can generate the following actions:
     *      1. Clear the current selection
     *      2. Find objects near the selected point
     *      3. If more than one object is found, display menu to select one
     *      4. If the menu is disabled, select the object reported by the target
     *      5. Issue action event with the id of the selected object.
     */
    @Override public void handleEvent(UserEvent event)
    {
        try
        {
            selectedId = -9999;
            if (target == null) return;
            boolean pick = (event.type == EventType.MousePressed) && (event.mouseEvent.getButton() == button);

            keyIndex = -9999;
            if (event.type == EventType.KeyPressed)
            {
                int key = event.keyEvent.getKeyCode();
                // Digit keys 1-9 set keyIndex to 0-8, and trigger a pick at the event position
                // just as the configured mouse button does.
                if ((key >= KeyEvent.VK_1) && (key <= KeyEvent.VK_9))
                    keyIndex = key - KeyEvent.VK_1;
            }

            pick = pick || keyIndex >= 0;
            if (!pick) return;

            mouseX = event.screenX;
            mouseY = event.screenY;
            worldX = event.view.toWorldX(mouseX);
            worldY = event.view.toWorldY(mouseY);
            altDown = event.altDown;
            ctrlDown = event.ctrlDown;
            shiftDown = event.shiftDown;

            // Collect target objects within the specified screen coordinates
            if (!target.collectHits(mouseX,mouseY)) return;

            // If there is only one hit or the menu is disabled, select it now
            if ((target.hits.size() == 1) || !menuEnabled)
            {
                selectedId = target.nearestId;
                notifyListeners(this,null);
                return;
            }

            // Without a component no menu can be shown, so several hits fire no action.
            if (component != null)
            {
                // Construct and display menu
                popupMenu = new JPopupMenu();
                String valueFieldName = target.getValueFieldName();
                if (valueFieldName == null)
                    valueFieldName = "";
                for (PointLayer.Hit hit: target.hits)
                {
                    // Each item carries its hit id. Choosing an item calls actionPerformed,
                    // which fires the action with that id.
                    MenuItem item = new MenuItem(hit.id);
                    if (target.hasHitValues)
                        item.setText(String.format("ID = %d, %s = %f",hit.id,valueFieldName,hit.value));
                    else
                        item.setText(String.format("ID = %d,",hit.id));
                    item.addActionListener(this);
                    popupMenu.add(item);
                }
                popupMenu.show(component,mouseX,mouseY);
                popupMenu.setVisible(true);
            }
        }
        catch (Exception ex) { ErrorLogger.log(ex); }
    }

    @Override public void draw(PaintContext context) { }

    @Override public void reset()
    {}

    /**
     * Execute a menu selection made by the user
     * @param event Action event describing the user selection
     */
    @Override public void actionPerformed(ActionEvent event)
    {
        try
        {
            // Action events from any other source are ignored.
            if (!(event.getSource() instanceof MenuItem)) return;
            selectedId = ((MenuItem)event.getSource()).id;
            notifyListeners(this,null);
        }
        catch (Exception ex) { ErrorLogger.log(ex); }
    }

}
