/*
 * Follows the mouse wheel and the last pointer position. Move events only store the world
 * position, with no notification, so listeners of a later wheel event can read where the pointer
 * was. Each wheel event copies the standard AWT wheel values into public fields and notifies
 * listeners.
 */
package com.BrasaLin.Windows.Java2D.UserEventHandler;

import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Windows.Java2D.PaintContext;

public class MouseWheelTracker extends UserEventConsumer {
    public MouseWheelTracker() {}
    public int scrollAmount;
    public int scrollType;
    public int unitsToScroll;
    public int wheelRotation;
    public double worldX;
    public double worldY;
    @Override
    public void handleEvent(UserEvent e) {
        try {
            if (e.type == EventType.MouseMoved) {
                worldX = e.worldX;
                worldY = e.worldY;
            }
            if (e.type == EventType.MouseWheelMoved) {
                scrollAmount = e.wheelEvent.getScrollAmount();
                scrollType = e.wheelEvent.getScrollType();
                unitsToScroll = e.wheelEvent.getUnitsToScroll();
                wheelRotation = e.wheelEvent.getWheelRotation();
                notifyListeners(this, null);
            }
        } catch (Exception k) {
            ErrorLogger.log(k);
        }
    }
    @Override
    public void draw(PaintContext d) {

    }
    /**
     * Clears only the active flag; the last wheel values and position are kept.
     */
    @Override
    public void reset() {
        try {
            active = false;
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
}
