/*
 * Immutable holder: the id is kept exactly as given, null included, and never changes.
 */
package de.elroren.dhub2;

/**
 * A connection of the editor, as far as its context menu needs one: its id.
 */
public class ConnectionEntry {
    private final String id;

    public ConnectionEntry(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
