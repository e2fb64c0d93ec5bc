/*
 * Checks two pieces of input handling against a proxy Graphics whose getWidth answers 800 and
 * every other method 600. The first test covers where ConnectionContextMenu places itself, which
 * row it highlights and what a touch on each row does. The second covers how InputForwarder flips
 * y and contains an exception thrown by its controller. Both tests record into the shared calls
 * list, the menu through its listener and the forwarder through RecordingController, and then
 * compare that list with the expected sequence.
 */
package de.elroren.dhub2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.Input;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The menu and the forwarder read only the window size from libGDX: an 800x600 window stands in.
 */
class ConnectionMenuAndInputTest {
    private final List<String> calls = new ArrayList<>();

    @BeforeEach
    void window() {
        Gdx.graphics = (Graphics) Proxy.newProxyInstance(Graphics.class.getClassLoader(), new Class<?>[] {Graphics.class},
            (proxy, method, args) -> method.getName().equals("getWidth") ? 800 : 600);
    }

    @Test
    void menuStaysInsideTheWindowAndItsDeleteRowDeletes() throws ReflectiveOperationException {
        ConnectionContextMenu menu = new ConnectionContextMenu();
        ConnectionEntry entry = new ConnectionEntry("warehouse");
        MenuActionListener listener = deleted -> calls.add("delete " + deleted.getId());

        // Near the bottom-right corner: x = 800 - 230 - 8 and y = 8.
        menu.show(entry, 790f, 50f);
        // (562, 8) is the clamped lower-left corner and (792, 64) lies inside, since 562 + 230 =
        // 792; x = 561 is one pixel left of the menu.
        assertTrue(menu.contains(562f, 8f));
        assertTrue(menu.contains(792f, 64f));
        assertFalse(menu.contains(561f, 30f));
        // At the top the menu opens downward from the click.
        menu.show(entry, 100f, 590f);
        // Opening at y = 590 puts the click at the menu's top edge, and 533 lies below its bottom
        // edge.
        assertTrue(menu.contains(100f, 590f));
        assertFalse(menu.contains(100f, 533f));

        // Rows count from the top: y 545 falls in the second row and y 580 in the first.
        menu.updateHover(150f, 545f);
        assertEquals(1, hoveredRow(menu));
        menu.updateHover(150f, 580f);
        assertEquals(0, hoveredRow(menu));
        // A touch on the first row is handled but deletes nothing, so the menu stays open and
        // calls stays empty.
        assertTrue(menu.handleTouch(150f, 580f, listener));
        assertTrue(menu.isShowing());
        assertTrue(menu.handleTouch(150f, 545f, listener));
        assertEquals(List.of("delete warehouse"), calls);
        assertFalse(menu.isShowing());

        menu.show(entry, 100f, 590f);
        // A touch outside the menu answers false, closes the menu by clearing its target and calls
        // no listener.
        assertFalse(menu.handleTouch(20f, 20f, listener));
        assertNull(menu.getTarget());
        assertEquals(1, calls.size());
    }

    @Test
    void forwarderFlipsYAndReportsAThrowAsHandled() {
        RuntimeException failure = new IllegalStateException("broken");
        InputForwarder forwarder = new InputForwarder(new RecordingController(failure));
        // Window y 0 becomes 600 − 0 = 600, Input.Buttons.RIGHT arrives as 1, and the forwarder
        // passes on the controller's false.
        assertFalse(forwarder.touchDown(10, 0, 0, Input.Buttons.RIGHT));
        // mouseMoved answers true even though handleMouseMoved returns nothing; y 599 flips to 1.
        assertTrue(forwarder.mouseMoved(5, 599));
        assertFalse(forwarder.touchUp(7, 100, 0, Input.Buttons.LEFT));
        assertEquals(List.of("down 10 600 1", "moved 5 1", "up 7 500"), calls);

        // handleKeyDown throws, yet keyDown answers true and hands the exception to
        // handleInputError with the context "Input keyDown".
        assertTrue(forwarder.keyDown(Input.Keys.A));
        assertEquals("error Input keyDown broken", calls.get(calls.size() - 1));
    }

    /**
     * Reads the private hoveredRow field by reflection.
     */
    private static int hoveredRow(ConnectionContextMenu menu) throws ReflectiveOperationException {
        Field field = ConnectionContextMenu.class.getDeclaredField("hoveredRow");
        field.setAccessible(true);
        return field.getInt(menu);
    }

    private class RecordingController implements GuiInputController {
        private final RuntimeException keyFailure;

        RecordingController(RuntimeException keyFailure) {
            this.keyFailure = keyFailure;
        }

        @Override
        public boolean handleTouchDown(float x, float y, int button) {
            calls.add("down " + (int) x + " " + (int) y + " " + button);
            return false;
        }

        @Override
        public boolean handleTouchDragged(float x, float y) {
            return false;
        }

        @Override
        public boolean handleTouchUp(float x, float y) {
            calls.add("up " + (int) x + " " + (int) y);
            return false;
        }

        @Override
        public void handleMouseMoved(float x, float y) {
            calls.add("moved " + (int) x + " " + (int) y);
        }

        @Override
        public boolean handleScroll(float amountY) {
            return false;
        }

        @Override
        public boolean handleKeyDown(int keycode) {
            throw keyFailure;
        }

        @Override
        public boolean handleKeyUp(int keycode) {
            return false;
        }

        @Override
        public boolean handleKeyTyped(char character) {
            return false;
        }

        @Override
        public void handleInputError(String context, Throwable error) {
            // assertSame shows that the forwarder passes on the thrown instance itself, not a
            // wrapper around it.
            assertSame(keyFailure, error);
            calls.add("error " + context + " " + error.getMessage());
        }
    }
}
