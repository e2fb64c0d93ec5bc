/*
 * Shows a two-row popup for one connection, a title row above a delete row. show fixes the target
 * and a window-clamped rectangle; updateHover and handleTouch map points to rows through that
 * rectangle, and a touch on the delete row hands the entry to the listener and closes the menu.
 * Drawing is split into render, drawFrame and drawLabels, each doing nothing while hidden.
 */
package de.elroren.dhub2;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Rectangle;

public class ConnectionContextMenu {
    private static final float MENU_WIDTH = 230f;
    private static final float ROW_HEIGHT = 28f;
    private static final float TEXT_PADDING = 10f;
    private final Rectangle bounds = new Rectangle();
    /**
     * Null means hidden; isShowing tests only this.
     */
    private ConnectionEntry target;
    private int hoveredRow = -1;

    public void show(ConnectionEntry entry, float screenX, float screenY) {
        target = entry;
        hoveredRow = -1;
        float height = ROW_HEIGHT * 2f;
        float maxX = Gdx.graphics.getWidth() - MENU_WIDTH - 8f;
        float maxY = Gdx.graphics.getHeight() - height - 8f;
        float x = Math.max(8f, Math.min(maxX, screenX));
        // The upper edge sits at the given y and the menu hangs below it, with an 8-unit margin:
        // in an 800x600 window a request at (700, 30) gives x = 800-230-8 = 562 and y raised from
        // 30-56 = -26 to 8.
        float y = Math.max(8f, Math.min(maxY, screenY - height));
        bounds.set(x, y, MENU_WIDTH, height);
    }

    public boolean isShowing() {
        return target != null;
    }

    public ConnectionEntry getTarget() {
        return target;
    }

    public void hide() {
        target = null;
        hoveredRow = -1;
    }

    public boolean contains(float x, float y) {
        return isShowing() && bounds.contains(x, y);
    }

    public void updateHover(float x, float y) {
        hoveredRow = contains(x, y) ? rowAt(y) : -1;
    }

    public boolean handleTouch(float x, float y, MenuActionListener listener) {
        // A touch outside closes the menu and returns false, leaving the touch unconsumed.
        if (!contains(x, y)) {
            hide();
            return false;
        }

        updateHover(x, y);
        // Row 0 is the title, row 1 deletes the connection.
        if (hoveredRow == 1) {
            listener.deleteConnection(target);
            hide();
        }
        return true;
    }

    public void render(ShapeRenderer r) {
        if (!isShowing()) {
            return;
        }

        r.setColor(Palette.SHADOW);
        // The shadow is the menu shifted 4 right and 4 down, drawn before the background.
        r.rect(bounds.x + 4f, bounds.y - 4f, bounds.width, bounds.height);
        r.setColor(Palette.MENU_BACKGROUND);
        r.rect(bounds.x, bounds.y, bounds.width, bounds.height);
        r.setColor(Palette.MENU_HEADER);
        r.rect(bounds.x, rowTop(0), bounds.width, ROW_HEIGHT);
        if (hoveredRow == 1) {
            r.setColor(Palette.MENU_HOVER);
            r.rect(bounds.x + 1f, rowTop(1), bounds.width - 2f, ROW_HEIGHT);
        }
    }

    public void drawFrame(ShapeRenderer r) {
        if (!isShowing()) {
            return;
        }

        r.setColor(Palette.BORDER);
        r.rect(bounds.x, bounds.y, bounds.width, bounds.height);
        r.setColor(Palette.DIVIDER);
        r.line(bounds.x, rowTop(1), bounds.x + bounds.width, rowTop(1));
    }

    public void drawLabels(SpriteBatch batch, BitmapFont font) {
        if (!isShowing()) {
            return;
        }

        TextDrawer.drawText(batch, font, "Connection", bounds.x + TEXT_PADDING, rowTextY(0), Palette.TEXT);
        TextDrawer.drawText(batch, font, "Delete Connection", bounds.x + TEXT_PADDING, rowTextY(1), Palette.DANGER_TEXT);
    }

    private int rowAt(float y) {
        // Counts rows down from the top edge: in the 56-high menu a point 10 above the bottom
        // gives (56-10)/28 = 1.64, truncated to row 1.
        return (int) ((bounds.y + bounds.height - y) / ROW_HEIGHT);
    }

    private float rowTop(int index) {
        return bounds.y + bounds.height - (index + 1) * ROW_HEIGHT;
    }

    private float rowTextY(int index) {
        return rowTop(index) + 19f;
    }
}
