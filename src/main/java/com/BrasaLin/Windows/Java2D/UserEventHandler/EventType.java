/*
 * Kinds of input a UserEvent can carry; NotValid is the type a new UserEvent starts with.
 */
package com.BrasaLin.Windows.Java2D.UserEventHandler;

public enum EventType {
    NotValid,
    KeyTyped,
    KeyReleased,
    KeyPressed, // keyEvent
     // Mouse
    MouseWheelMoved, // wheelEvent
    MouseReleased,
    MousePressed, // mouseEvent
    MouseClicked,
    MouseExited,
    MouseEntered,
    MouseMoved,
    MouseDragged,
}
