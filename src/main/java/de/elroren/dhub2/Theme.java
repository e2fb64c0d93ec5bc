/*
 * Each constant needs its own case in Palette.apply to set any colour.
 */
package de.elroren.dhub2;

/**
 * The colour themes that Palette.apply knows.
 */
public enum Theme {
    DARK
}
