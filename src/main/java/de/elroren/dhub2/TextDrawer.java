/*
 * Draws single lines of text into a SpriteBatch that the caller has already begun, measuring
 * widths through one shared GlyphLayout. The aligned variants and ellipsize all measure with
 * width, and textTop gives the top y that the field renderers pass to drawText.
 */
package de.elroren.dhub2;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

/**
 * Single-line text in a running batch. y is the top of the text, as BitmapFont.draw takes it.
 */
public final class TextDrawer {
    // Render thread only, like every caller.
    private static final GlyphLayout LAYOUT = new GlyphLayout();

    private TextDrawer() {
    }

    public static void drawText(SpriteBatch batch, BitmapFont font, String text, float x, float y, Color color) {
        // The font's colour is changed and left set, so later draws with this font keep it unless
        // they set their own.
        font.setColor(color);
        font.draw(batch, text == null ? "" : text, x, y);
    }

    /**
     * x is the right edge of the text.
     */
    public static void drawRightAligned(SpriteBatch batch, BitmapFont font, String text, float x, float y, Color color) {
        drawText(batch, font, text, x - width(font, text), y, color);
    }

    /**
     * Centres the text on (x, y): half the cap height above the centre is the text's top.
     */
    public static void drawCentered(SpriteBatch batch, BitmapFont font, String text, float x, float y, Color color) {
        // Both coordinates are rounded to whole pixels, so a centred label starts on a pixel
        // boundary.
        drawText(batch, font, text, Math.round(x - width(font, text) * 0.5f), Math.round(y + font.getCapHeight() * 0.5f), color);
    }

    /**
     * Text that fits is returned as is. Otherwise characters are cut from the end until the rest
     * plus "..." fits; when not even one character does, "..." alone is returned.
     */
    public static String ellipsize(BitmapFont font, String text, float maxWidth) {
        String value = text == null ? "" : text;
        if (width(font, value) <= maxWidth) {
            return value;
        }
        // Example: a too-wide "abcdef" tries "abcde...", then "abcd..." and so on down to "a...".
        // Each try measures again, so a long text costs one measurement per removed character.
        for (int end = value.length() - 1; end > 0; end--) {
            String candidate = value.substring(0, end) + "...";
            if (width(font, candidate) <= maxWidth) {
                return candidate;
            }
        }
        return "...";
    }

    /**
     * The text top that centres one line in a box: the vertical centre plus 4, in whole pixels,
     * the same rule as ServiceManager.textBaseline.
     */
    static float textTop(float y, float height) {
        // Example: a box at y 100 that is 24 px high gives round(100 + 12 + 4) = 116.
        return Math.round(y + height * 0.5f + 4f);
    }

    static float width(BitmapFont font, String text) {
        LAYOUT.setText(font, text == null ? "" : text);
        return LAYOUT.width;
    }
}
