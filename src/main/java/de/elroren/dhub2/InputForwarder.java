/*
 * Relays libGDX input callbacks to the GUI controller, flipping every y into bottom-left
 * coordinates before passing it on. Each handler runs inside a catch of Throwable that reports the
 * event name and the error to the controller and then marks the event as handled, so a failure in
 * the controller does not reach libGDX's input loop. The pointer index is dropped everywhere, and
 * touchUp drops the button as well.
 */
package de.elroren.dhub2;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputAdapter;

public class InputForwarder extends InputAdapter {
    private final GuiInputController controller;

    public InputForwarder(GuiInputController controller) {
        this.controller = controller;
    }

    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        try {
            return controller.handleTouchDown(screenX, toGdxY(screenY), button);
        } catch (Throwable t) {
            controller.handleInputError("Input touchDown", t);
            return true;
        }
    }

    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) {
        try {
            return controller.handleTouchDragged(screenX, toGdxY(screenY));
        } catch (Throwable t) {
            controller.handleInputError("Input touchDragged", t);
            return true;
        }
    }

    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        try {
            return controller.handleTouchUp(screenX, toGdxY(screenY));
        } catch (Throwable t) {
            controller.handleInputError("Input touchUp", t);
            return true;
        }
    }

    @Override
    public boolean mouseMoved(int screenX, int screenY) {
        try {
            controller.handleMouseMoved(screenX, toGdxY(screenY));
            // Movement is always reported as handled, whatever the controller does with it.
            return true;
        } catch (Throwable t) {
            controller.handleInputError("Input mouseMoved", t);
            return true;
        }
    }

    @Override
    public boolean scrolled(float amountX, float amountY) {
        try {
            // Only the vertical scroll amount is forwarded; horizontal scrolling is ignored.
            return controller.handleScroll(amountY);
        } catch (Throwable t) {
            controller.handleInputError("Input scrolled", t);
            return true;
        }
    }

    @Override
    public boolean keyDown(int keycode) {
        try {
            return controller.handleKeyDown(keycode);
        } catch (Throwable t) {
            controller.handleInputError("Input keyDown", t);
            return true;
        }
    }

    @Override
    public boolean keyUp(int keycode) {
        try {
            return controller.handleKeyUp(keycode);
        } catch (Throwable t) {
            controller.handleInputError("Input keyUp", t);
            return true;
        }
    }

    @Override
    public boolean keyTyped(char character) {
        try {
            return controller.handleKeyTyped(character);
        } catch (Throwable t) {
            controller.handleInputError("Input keyTyped", t);
            return true;
        }
    }

    // Converts a top-left based screen y into libGDX's bottom-left based y.
    private float toGdxY(int screenY) {
        // With a 600-high window a raw y of 0 becomes 600 and 599 becomes 1; the height is read on
        // each call, so resizes are followed.
        return Gdx.graphics.getHeight() - screenY;
    }
}
