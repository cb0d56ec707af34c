package com.BrasaLin.Windows.Java2D.UserEventHandler;

import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Windows.Java2D.PaintContext;

/**
 * Detect a mouse press with the given button and generate an event
 */
public class ClickConsumer extends UserEventConsumer
{
    public int button = 1;          // Mouse button generating the event (1-3: left to right)
    public int mouseX;
    public int mouseY;
    public double worldX;
    public double worldY;
    public boolean shiftDown;
    public boolean altDown;
    public boolean ctrlDown;
    public int traceIndex;

    /**
     * button uses 1-3, left to right.
     */
    public ClickConsumer(int button)
    {
        this.button = button;
    }

    /**
     * Receives a user event and generates an event when the configured mouse button is pressed
     * @param event User event object with location and modifier flags
     */
    @Override public void handleEvent(UserEvent event)
    {
        try
        {
            // Only a press of the configured button counts. Listeners read the position fields
            // from this consumer after fireAction.
            if (event.type != EventType.MousePressed) return;
            if (event.mouseEvent.getButton() != button) return;

            mouseX = event.screenX;
            mouseY = event.screenY;
            // World coordinates come from the event's view at the moment of the press.
            worldX = event.view.toWorldX(mouseX);
            worldY = event.view.toWorldY(mouseY);
            traceIndex = (int) Math.round(worldX);
            shiftDown = event.shiftDown;
            altDown = event.altDown;
            ctrlDown = event.ctrlDown;
            notifyListeners(this,null);
        }
        catch (Exception ex) { ErrorLogger.log(ex); }
    }

    @Override public void draw(PaintContext context)
    {}

    @Override public void reset()
    {}


}
