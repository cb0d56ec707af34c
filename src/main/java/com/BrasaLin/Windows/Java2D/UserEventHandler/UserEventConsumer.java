package com.BrasaLin.Windows.Java2D.UserEventHandler;

import com.PecosCore.util.ActionBroadcaster;
import com.BrasaLin.Windows.Java2D.PaintContext;

/**
 * Define an object to process user events from a UserEventHandler.
 */
public abstract class UserEventConsumer extends ActionBroadcaster
{
    public boolean active = false;      // TRUE if action in progress

    public double pointerX = 0;
    public double pointerY = 0;

    public double anchorX = 0;
    public double anchorY = 0;

    /**
     * Subclasses report results by calling notifyListeners with themselves as the source, so listeners
     * read the result from the consumer's fields.
     */
    public abstract void handleEvent(UserEvent event);  // Intercept mouse/key events
    public abstract void draw(PaintContext context);    // Draw something on the screen
    public abstract void reset();                       // End the current action.
}
