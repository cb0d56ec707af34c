/*
 * Carries one input event to the consumers: its type, pointer position in screen and world units,
 * modifier state, the AWT event it came from and the view used for converting coordinates.
 */
package com.BrasaLin.Windows.Java2D.UserEventHandler;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import javax.swing.JComponent;

import com.BrasaLin.Windows.Java2D.ViewTransform;

public class UserEvent {
    public EventType type = EventType.NotValid;
    public int screenX;
    public int screenY;
    public double worldX;
    public double worldY;
    public boolean altDown                          = false;
    public boolean shiftDown                        = false;
    public boolean ctrlDown                         = false;
    /**
     * Consumers here read mouseEvent for presses, wheelEvent for wheel moves and keyEvent for key
     * presses.
     */
    public MouseEvent mouseEvent                    = null;
    public MouseWheelEvent wheelEvent               = null;
    public KeyEvent keyEvent                        = null;
    /**
     * Some consumers convert screenX and screenY through this view, while others read worldX and
     * worldY directly.
     */
    public ViewTransform view                       = null;
    public JComponent component;
}
