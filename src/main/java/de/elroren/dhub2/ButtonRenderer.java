/*
 * Draws a rounded push button in two calls that the caller pairs on the same bounds: fill inside a
 * Filled pass, then outline inside a Line pass. Both use the shared 4 px radius, so the edge lies
 * on the body.
 */
package de.elroren.dhub2;

import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Rectangle;

/**
 * Push buttons: fill in a Filled pass, outline in a Line pass. The label is drawn by the caller.
 */
public final class ButtonRenderer {
    private static final float RADIUS = 4f;

    private ButtonRenderer() {
    }

    /**
     * A primary button is filled with the focus colour; others use the header colour, lightened
     * by the selection colour while hovered.
     */
    public static void fill(ShapeRenderer shapes, Rectangle bounds, boolean primary, boolean hovered) {
        if (primary) {
            shapes.setColor(Palette.focus);
        } else {
            shapes.setColor(hovered ? Palette.selection : Palette.header);
        }
        RoundedShapes.fill(shapes, bounds, RADIUS);
    }

    /**
     * Hover changes only the edge colour here, and a primary button's fill ignores hover, so a
     * hovered primary button differs from an idle one only by this outline.
     */
    public static void outline(ShapeRenderer shapes, Rectangle bounds, boolean hovered) {
        shapes.setColor(hovered ? Palette.focus : Palette.border);
        RoundedShapes.outline(shapes, bounds, RADIUS);
    }
}
