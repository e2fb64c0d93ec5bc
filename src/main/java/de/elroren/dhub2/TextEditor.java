/*
 * Keeps one line of editable text with a caret, an anchor and a scroll offset, all character
 * indexes into text. Input methods change them through moveCaret and replace and then call
 * ensureCaretVisible. The draw methods read them, measuring from the scroll index through xOf.
 * Every method takes the field bounds and font, so input and drawing must get the same ones or the
 * caret and the text fall out of step.
 */
package de.elroren.dhub2;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Rectangle;

/**
 * The single-line editor behind a text field: text, caret and selection. The selection runs from
 * the anchor to the caret. Text wider than the field scrolls by whole characters so the caret
 * stays in view, and only the characters that fit are drawn.
 */
public class TextEditor {
    private static final float PADDING = 6f;
    private String text = "";
    /**
     * caret runs from 0 to text.length() and is the insertion point and the moving end of the
     * selection. anchor is the fixed end and equals caret when nothing is selected.
     */
    private int caret;
    private int anchor;
    /**
     * scroll is the index of the first shown character, and ensureCaretVisible keeps it at or
     * before caret.
     */
    private int scroll;
    private boolean focused;
    private boolean dragging;

    public String getText() {
        return text;
    }

    /**
     * Puts the caret at the end, with no selection, and shows the text from its start.
     */
    public void setText(String value) {
        text = value == null ? "" : value;
        caret = text.length();
        anchor = caret;
        scroll = 0;
    }

    /**
     * Losing focus drops the selection and ends a drag.
     */
    public void setFocused(boolean value) {
        focused = value;
        if (!value) {
            anchor = caret;
            dragging = false;
        }
    }

    public void drawText(SpriteBatch batch, BitmapFont font, Rectangle bounds, Color color) {
        TextDrawer.drawText(batch, font, visibleText(bounds, font), bounds.x + PADDING, TextDrawer.textTop(bounds.y, bounds.height), color);
    }

    public void drawSelection(ShapeRenderer shapes, Rectangle bounds, BitmapFont font) {
        if (!focused || caret == anchor) {
            return;
        }
        float left = bounds.x + PADDING;
        float right = bounds.x + bounds.width - PADDING;
        // Both ends are clamped to the padded field, so a selection reaching past the shown
        // characters is cut at the edges. A selection that lies entirely before scroll collapses
        // to the left edge and draws nothing.
        float from = Math.max(left, xOf(Math.min(caret, anchor), bounds, font));
        float to = Math.min(right, xOf(Math.max(caret, anchor), bounds, font));
        if (to > from) {
            shapes.setColor(Palette.selection);
            shapes.rect(from, bounds.y + 5f, to - from, bounds.height - 10f);
        }
    }

    public void drawCaret(ShapeRenderer shapes, Rectangle bounds, BitmapFont font) {
        // A caret before the shown text is not drawn. One more than 1 px past the right padding is
        // hidden too, and the 1 px margin lets a caret at the exact edge show.
        if (caret < scroll) {
            return;
        }
        float x = xOf(caret, bounds, font);
        if (x > bounds.x + bounds.width - PADDING + 1f) {
            return;
        }
        shapes.setColor(Palette.text);
        shapes.line(x, bounds.y + 6f, x, bounds.y + bounds.height - 6f);
    }

    /**
     * Places the caret at the character boundary nearest to x and starts a drag. With
     * extendSelection the anchor stays, so the selection runs from the old anchor to the click.
     */
    public void pressAt(Rectangle bounds, float x, BitmapFont font, boolean extendSelection) {
        focused = true;
        dragging = true;
        // Example: with extendSelection, an anchor at 2 and a click nearest boundary 7 select
        // characters 2 to 7.
        caret = indexAt(bounds, x, font);
        if (!extendSelection) {
            anchor = caret;
        }
        ensureCaretVisible(bounds, font);
    }

    /**
     * Moves the caret, and so the selection's end, while a press drags. Returns false when no
     * press is in progress.
     */
    public boolean dragTo(Rectangle bounds, float x, BitmapFont font) {
        if (!dragging) {
            return false;
        }
        caret = indexAt(bounds, x, font);
        ensureCaretVisible(bounds, font);
        return true;
    }

    public void release() {
        dragging = false;
    }

    /**
     * Left, Right, Home and End move the caret, and with Shift extend the selection; without it,
     * Left and Right first collapse a selection to its start or end. Backspace and Forward Delete
     * remove the selection, or one character. Other keys are not handled.
     */
    public boolean keyDown(int keycode, Rectangle bounds, BitmapFont font) {
        boolean shift = Gdx.input.isKeyPressed(Input.Keys.SHIFT_LEFT) || Gdx.input.isKeyPressed(Input.Keys.SHIFT_RIGHT);
        int start = Math.min(caret, anchor);
        int end = Math.max(caret, anchor);
        switch (keycode) {
            // Example: text "hello" with anchor 1 and caret 4. Left alone gives caret and anchor
            // 1, and Shift+Left gives caret 3 with anchor still 1.
            case Input.Keys.LEFT -> moveCaret(start != end && !shift ? start : Math.max(0, caret - 1), shift);
            case Input.Keys.RIGHT -> moveCaret(start != end && !shift ? end : Math.min(text.length(), caret + 1), shift);
            case Input.Keys.HOME -> moveCaret(0, shift);
            case Input.Keys.END -> moveCaret(text.length(), shift);
            case Input.Keys.BACKSPACE -> {
                // With a selection, both keys delete it whole. Without one, Backspace at index 0
                // and Forward Delete at the end change nothing but still count as handled.
                if (start != end) {
                    replace(start, end, "");
                } else if (caret > 0) {
                    replace(caret - 1, caret, "");
                }
            }
            case Input.Keys.FORWARD_DEL -> {
                if (start != end) {
                    replace(start, end, "");
                } else if (caret < text.length()) {
                    replace(caret, caret + 1, "");
                }
            }
            default -> {
                return false;
            }
        }
        ensureCaretVisible(bounds, font);
        return true;
    }

    /**
     * Inserts the character at the caret, replacing the selection.
     */
    public boolean keyTyped(char character, Rectangle bounds, BitmapFont font) {
        replace(Math.min(caret, anchor), Math.max(caret, anchor), String.valueOf(character));
        ensureCaretVisible(bounds, font);
        return true;
    }

    private void moveCaret(int index, boolean extendSelection) {
        caret = index;
        if (!extendSelection) {
            anchor = caret;
        }
    }

    private void replace(int start, int end, String insert) {
        text = text.substring(0, start) + insert + text.substring(end);
        // Caret and anchor both end right after the inserted text, so any edit clears the
        // selection.
        caret = start + insert.length();
        anchor = caret;
    }

    /**
     * Scrolls left to a caret before the first shown character, right until the text up to the
     * caret fits, and back left while the tail leaves room, so a shortened text fills the field.
     */
    private void ensureCaretVisible(Rectangle bounds, BitmapFont font) {
        float available = bounds.width - 2f * PADDING;
        // Example: a 100 px field leaves 88 px. If the text from scroll to caret measures 120 px,
        // scroll moves right one character at a time until that stretch fits.
        scroll = Math.min(scroll, caret);
        while (scroll < caret && TextDrawer.width(font, text.substring(scroll, caret)) > available) {
            scroll++;
        }
        // This loop scrolls back while the text from one character earlier to the end still fits,
        // so no empty space stays on the right after a deletion. That tail contains the stretch up
        // to the caret, so the first loop's rule still holds.
        while (scroll > 0 && TextDrawer.width(font, text.substring(scroll - 1)) <= available) {
            scroll--;
        }
    }

    /**
     * The character boundary nearest to x, counted in the whole text.
     */
    private int indexAt(Rectangle bounds, float x, BitmapFont font) {
        // The search starts at scroll, so a click left of the first shown character returns
        // scroll. Past every midpoint the end of the text is returned, even when that end is
        // hidden beyond the right edge.
        for (int index = scroll; index < text.length(); index++) {
            float middle = (xOf(index, bounds, font) + xOf(index + 1, bounds, font)) * 0.5f;
            if (x < middle) {
                return index;
            }
        }
        return text.length();
    }

    private float xOf(int index, Rectangle bounds, BitmapFont font) {
        // An index before scroll measures an empty string and so maps to the left inner edge.
        return bounds.x + PADDING + TextDrawer.width(font, text.substring(scroll, Math.max(scroll, index)));
    }

    private String visibleText(Rectangle bounds, BitmapFont font) {
        float available = bounds.width - 2f * PADDING;
        int end = scroll;
        // end grows one character at a time while scroll to end + 1 fits the inner width, so only
        // whole characters are drawn.
        while (end < text.length() && TextDrawer.width(font, text.substring(scroll, end + 1)) <= available) {
            end++;
        }
        return text.substring(scroll, end);
    }
}
