/*
 * Holds one set of mutable Color objects that drawing code reads directly. apply overwrites their
 * values instead of replacing the objects, and the fields are final, so a reference held anywhere
 * follows a theme change. Until apply runs, every field is a freshly constructed Color.
 */
package de.elroren.dhub2;

import com.badlogic.gdx.graphics.Color;

/**
 * The shared colours of the windows. apply sets them in place, so every reader sees the current
 * theme. Where the Service Manager and the editor's menus name one colour (border and BORDER, text
 * and TEXT), both names hold the same Color.
 */
public final class Palette {
    public static final Color background = new Color();
    public static final Color panel = new Color();
    public static final Color header = new Color();
    public static final Color outline = new Color();
    public static final Color border = new Color();
    public static final Color field = new Color();
    public static final Color focus = new Color();
    public static final Color selection = new Color();
    public static final Color rowAlt = new Color();
    public static final Color text = new Color();
    public static final Color textMuted = new Color();
    public static final Color textDisabled = new Color();
    public static final Color success = new Color();
    public static final Color warning = new Color();
    public static final Color error = new Color();

    public static final Color SHADOW = new Color();
    public static final Color MENU_BACKGROUND = new Color();
    public static final Color MENU_HEADER = new Color();
    public static final Color MENU_HOVER = new Color();
    /**
     * BORDER is an alias, not a copy: setting border changes BORDER, so apply never sets it on its
     * own. TEXT works the same way with text.
     */
    public static final Color BORDER = border;
    public static final Color DIVIDER = new Color();
    public static final Color TEXT = text;
    public static final Color DANGER_TEXT = new Color();

    private Palette() {
    }

    public static void apply(Theme theme) {
        switch (theme) {
            case DARK -> {
                background.set(0x1b1e23ff);
                panel.set(0x252a31ff);
                header.set(0x2e343dff);
                outline.set(0x3a414bff);
                border.set(0x4a525eff);
                field.set(0x181b20ff);
                focus.set(0x4d9de0ff);
                selection.set(0x2f5277ff);
                rowAlt.set(0x2a2f37ff);
                text.set(0xe3e6eaff);
                textMuted.set(0x9aa3adff);
                textDisabled.set(0x5f6772ff);
                success.set(0x6cc986ff);
                warning.set(0xe5b454ff);
                error.set(0xe5645cff);
                SHADOW.set(0x00000073);
                // These copy the current value of another field instead of sharing it. panel,
                // header and outline must therefore be set first, and a later change to panel
                // alone does not reach MENU_BACKGROUND.
                MENU_BACKGROUND.set(panel);
                MENU_HEADER.set(header);
                MENU_HOVER.set(0x5a2a2aff);
                DIVIDER.set(outline);
                DANGER_TEXT.set(0xff8a80ff);
            }
        }
    }
}
