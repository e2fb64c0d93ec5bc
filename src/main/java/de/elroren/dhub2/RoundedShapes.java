/*
 * Builds rounded rectangles from straight pieces: fill uses three rectangles and four corner
 * circles, and outline uses four side lines and four six-segment arcs. Both clamp the radius the
 * same way, so a fill and an outline of one box meet.
 */
package de.elroren.dhub2;

import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;

/**
 * Rounded rectangles in the caller's colour. fill needs a Filled pass and outline a Line pass. The
 * radius shrinks to half the shorter side, so small boxes stay boxes.
 */
public final class RoundedShapes {
    private static final int CORNER_SEGMENTS = 6;

    private RoundedShapes() {
    }

    public static void fill(ShapeRenderer shapes, Rectangle rect, float radius) {
        fillArea(shapes, rect.x, rect.y, rect.width, rect.height, radius);
    }

    public static void outline(ShapeRenderer shapes, Rectangle rect, float radius) {
        outlineArea(shapes, rect.x, rect.y, rect.width, rect.height, radius);
    }

    public static void fillArea(ShapeRenderer shapes, float x, float y, float width, float height, float radius) {
        float r = clampRadius(width, height, radius);
        // The middle rectangle spans the full height, the side strips fill the left and right
        // edges between the corners, and the circles round the corners. With r at 0 the strips
        // have no width.
        shapes.rect(x + r, y, width - 2f * r, height);
        shapes.rect(x, y + r, r, height - 2f * r);
        shapes.rect(x + width - r, y + r, r, height - 2f * r);
        if (r > 0f) {
            shapes.circle(x + r, y + r, r, CORNER_SEGMENTS * 2);
            shapes.circle(x + width - r, y + r, r, CORNER_SEGMENTS * 2);
            shapes.circle(x + r, y + height - r, r, CORNER_SEGMENTS * 2);
            shapes.circle(x + width - r, y + height - r, r, CORNER_SEGMENTS * 2);
        }
    }

    public static void outlineArea(ShapeRenderer shapes, float x, float y, float width, float height, float radius) {
        float r = clampRadius(width, height, radius);
        shapes.line(x + r, y, x + width - r, y);
        shapes.line(x + r, y + height, x + width - r, y + height);
        shapes.line(x, y + r, x, y + height - r);
        shapes.line(x + width, y + r, x + width, y + height - r);
        if (r > 0f) {
            // ShapeRenderer.arc would also draw its two radii in a Line pass, so the corners are
            // drawn as short segments. Angles run counter-clockwise from the positive x axis.
            corner(shapes, x + width - r, y + height - r, r, 0f);
            corner(shapes, x + r, y + height - r, r, 90f);
            corner(shapes, x + r, y + r, r, 180f);
            corner(shapes, x + width - r, y + r, r, 270f);
        }
    }

    private static void corner(ShapeRenderer shapes, float centerX, float centerY, float radius, float startDegrees) {
        // The arc is six segments of 15 degrees each. Its end points lie on the circle, so they
        // meet the side lines, which stop r short of each corner.
        float step = 90f / CORNER_SEGMENTS;
        for (int segment = 0; segment < CORNER_SEGMENTS; segment++) {
            float from = startDegrees + segment * step;
            float to = from + step;
            shapes.line(centerX + radius * MathUtils.cosDeg(from), centerY + radius * MathUtils.sinDeg(from),
                centerX + radius * MathUtils.cosDeg(to), centerY + radius * MathUtils.sinDeg(to));
        }
    }

    private static float clampRadius(float width, float height, float radius) {
        // Example: a 10 by 6 box with radius 4 gets radius 3, half the shorter side, and a
        // negative radius becomes 0.
        return Math.max(0f, Math.min(radius, Math.min(width, height) * 0.5f));
    }
}
