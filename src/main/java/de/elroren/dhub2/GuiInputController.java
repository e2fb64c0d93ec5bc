/*
 * One callback per libGDX input event kind, split into pointer, scroll and key events.
 * handleMouseMoved returns nothing, so hover tracking never claims an event, and failures arrive
 * separately through handleInputError.
 */
package de.elroren.dhub2;

/**
 * Takes the input that InputForwarder passes on, with y already in libGDX's bottom-left origin.
 * Each handle method returns whether it handled the event. The forwarder's caller hands it in.
 */
public interface GuiInputController {
    boolean handleTouchDown(float x, float y, int button);

    boolean handleTouchDragged(float x, float y);

    boolean handleTouchUp(float x, float y);

    void handleMouseMoved(float x, float y);

    boolean handleScroll(float amountY);

    boolean handleKeyDown(int keycode);

    boolean handleKeyUp(int keycode);

    boolean handleKeyTyped(char character);

    /**
     * context names the event, such as "Input touchDown".
     */
    void handleInputError(String context, Throwable error);
}
