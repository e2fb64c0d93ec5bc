/*
 * Checks DropdownRenderer with a panel spanning y 100 to 400, a field spanning 250 to 278 and rows
 * 22 pixels tall. Three rows fit below the field (250 − 66 = 184). Seven rows would reach down to
 * 250 − 154 = 96, so they open above, from 278 to 432, and indexAt counts rows down from 432.
 */
package de.elroren.dhub2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.badlogic.gdx.math.Rectangle;

import org.junit.jupiter.api.Test;

class DropdownRendererTest {
    @Test
    void listOpensBelowTheFieldOrAboveItAndMapsRowsFromTheTop() {
        Rectangle panel = new Rectangle(0f, 100f, 400f, 300f);
        Rectangle field = new Rectangle(20f, 250f, 120f, 28f);
        assertEquals(new Rectangle(20f, 184f, 120f, 66f), DropdownRenderer.listBounds(panel, field, 3));
        // Seven rows would reach below the panel, so the list opens above the field.
        Rectangle above = DropdownRenderer.listBounds(panel, field, 7);
        assertEquals(new Rectangle(20f, 278f, 120f, 154f), above);

        // y 431 lies in the top row and y 279 in the seventh; with only six rows, 279 lies below
        // the list, and 433 lies above its top.
        assertEquals(0, DropdownRenderer.indexAt(above, 431f, 7));
        assertEquals(6, DropdownRenderer.indexAt(above, 279f, 7));
        assertEquals(-1, DropdownRenderer.indexAt(above, 279f, 6));
        assertEquals(-1, DropdownRenderer.indexAt(above, 433f, 7));
    }
}
