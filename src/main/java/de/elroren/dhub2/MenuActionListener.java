/*
 * One callback per menu action, given the entry the menu was shown for.
 */
package de.elroren.dhub2;

/**
 * Carries out the actions of ConnectionContextMenu. The menu's caller hands it in.
 */
public interface MenuActionListener {
    void deleteConnection(ConnectionEntry entry);
}
