/*
 * Draws a dropdown in layers: field and list fills in a Filled pass, their outlines in a Line pass
 * and labels in the batch, all on the Rectangle that listBounds returns. Rows are 22 px high and
 * counted from the top. rowBottom and indexAt share that one mapping, so drawing and hit-testing
 * agree.
 */
package de.elroren.dhub2;

import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Rectangle;

import java.util.List;

/**
 * A closed dropdown field with an arrow, and its open list of 22 px rows. Fills need a Filled
 * pass, outlines a Line pass and text a running batch.
 */
public final class DropdownRenderer {
    private static final float ROW_HEIGHT = 22f;
    private static final float RADIUS = 4f;

    private DropdownRenderer() {
    }

    public static void fillField(ShapeRenderer shapes, Rectangle field) {
        shapes.setColor(Palette.field);
        RoundedShapes.fill(shapes, field, RADIUS);
    }

    /**
     * active is true while the list is open or the field is hovered.
     */
    public static void outlineField(ShapeRenderer shapes, Rectangle field, boolean active) {
        shapes.setColor(active ? Palette.focus : Palette.border);
        RoundedShapes.outline(shapes, field, RADIUS);
        // A down arrow 14 px inside the right edge.
        float centerX = field.x + field.width - 14f;
        float centerY = field.y + field.height * 0.5f;
        // The two strokes form a V that is 8 px wide and 4 px tall, centred on the field's middle
        // height, with its point at the bottom.
        shapes.line(centerX - 4f, centerY + 2f, centerX, centerY - 2f);
        shapes.line(centerX, centerY - 2f, centerX + 4f, centerY + 2f);
    }

    /**
     * The label is cut to leave room for the arrow.
     */
    public static void drawFieldText(SpriteBatch batch, BitmapFont font, Rectangle field, String label) {
        // 36 px stay free: the 8 px left inset and the arrow's area at the right.
        TextDrawer.drawText(batch, font, TextDrawer.ellipsize(font, label, field.width - 36f), field.x + 8f, TextDrawer.textTop(field.y, field.height), Palette.text);
    }

    /**
     * The list is as wide as the field and opens below it. When it would reach within 8 px of the
     * panel's bottom it opens above the field instead.
     */
    public static Rectangle listBounds(Rectangle panel, Rectangle field, int count) {
        float height = count * ROW_HEIGHT;
        float y = field.y - height;
        // Example: five options give 110 px. With the field at y 100 and the panel at y 0, the
        // list would start at -10, inside the 8 px margin, so it moves to start at the field's top
        // edge.
        if (y < panel.y + 8f) {
            y = field.y + field.height;
        }
        return new Rectangle(field.x, y, field.width, height);
    }

    /**
     * Marks the selected row, and the row under the mouse when the mouse is over the list.
     */
    public static void fillList(ShapeRenderer shapes, Rectangle list, int count, int selectedIndex, float mouseX, float mouseY) {
        shapes.setColor(Palette.panel);
        shapes.rect(list.x, list.y, list.width, list.height);
        if (selectedIndex >= 0 && selectedIndex < count) {
            shapes.setColor(Palette.selection);
            shapes.rect(list.x, rowBottom(list, selectedIndex), list.width, ROW_HEIGHT);
        }
        // Hover counts only inside the list, and the selected row keeps its colour while hovered.
        int hovered = list.contains(mouseX, mouseY) ? indexAt(list, mouseY, count) : -1;
        if (hovered >= 0 && hovered != selectedIndex) {
            shapes.setColor(Palette.rowAlt);
            shapes.rect(list.x, rowBottom(list, hovered), list.width, ROW_HEIGHT);
        }
    }

    public static void outlineList(ShapeRenderer shapes, Rectangle list) {
        shapes.setColor(Palette.focus);
        shapes.rect(list.x, list.y, list.width, list.height);
    }

    public static void drawListText(SpriteBatch batch, BitmapFont font, Rectangle list, List<String> options) {
        for (int index = 0; index < options.size(); index++) {
            String label = TextDrawer.ellipsize(font, options.get(index), list.width - 16f);
            TextDrawer.drawText(batch, font, label, list.x + 8f, TextDrawer.textTop(rowBottom(list, index), ROW_HEIGHT), Palette.text);
        }
    }

    /**
     * The row under y, counted from the top of the list, or -1 outside its rows.
     */
    public static int indexAt(Rectangle list, float y, int count) {
        // Example: a list at y 124 that is 110 px high has its top at 234. y 200 lies 34 px below
        // the top, giving row 1. Points above the top give -1, and so do points below the last
        // row, whose index reaches count.
        float fromTop = list.y + list.height - y;
        if (fromTop < 0f) {
            return -1;
        }
        int index = (int) (fromTop / ROW_HEIGHT);
        return index < count ? index : -1;
    }

    private static float rowBottom(Rectangle list, int index) {
        // This is the bottom edge that shapes.rect needs: row 1 of that list sits at 234 - 44 =
        // 190.
        return list.y + list.height - (index + 1) * ROW_HEIGHT;
    }
}
