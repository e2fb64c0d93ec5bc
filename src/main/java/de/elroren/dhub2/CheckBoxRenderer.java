/*
 * Draws a rounded check box at a 3 px radius in two calls on the same bounds. outline also draws
 * the tick, so the tick lands in the Line pass, after the fill.
 */
package de.elroren.dhub2;

import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Rectangle;

/**
 * Check boxes: fill in a Filled pass, outline in a Line pass. A checked box is filled with the
 * focus colour and carries a tick.
 */
public final class CheckBoxRenderer {
    private CheckBoxRenderer() {
    }

    public static void fill(ShapeRenderer shapes, Rectangle bounds, boolean checked) {
        shapes.setColor(checked ? Palette.focus : Palette.field);
        RoundedShapes.fill(shapes, bounds, 3f);
    }

    public static void outline(ShapeRenderer shapes, Rectangle bounds, boolean checked, boolean hovered) {
        shapes.setColor(hovered || checked ? Palette.focus : Palette.border);
        RoundedShapes.outline(shapes, bounds, 3f);
        if (checked) {
            // A tick through three points: left middle, bottom third, top right.
            float x = bounds.x;
            float y = bounds.y;
            float w = bounds.width;
            float h = bounds.height;
            shapes.setColor(Palette.text);
            // For a 16 by 16 box at the origin the tick runs from (3.52, 8.32) to (6.72, 4.48) to
            // (12.48, 11.84), and it scales with the box.
            shapes.line(x + w * 0.22f, y + h * 0.52f, x + w * 0.42f, y + h * 0.28f);
            shapes.line(x + w * 0.42f, y + h * 0.28f, x + w * 0.78f, y + h * 0.74f);
        }
    }
}
