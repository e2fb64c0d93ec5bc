/*
 * Builds data-file paths under hidden directories of the user's home without touching the disk.
 * When user.home is unset, the current directory "." stands in for the home.
 */
package de.elroren.dhub2;

import java.nio.file.Path;

/**
 * Where the application keeps its files: ~/.dhub2 now, ~/.dhub before. The home is read on
 * every call.
 */
public final class AppDirectories {
    private AppDirectories() {
    }

    public static Path dataFile(String name) {
        return home().resolve(".dhub2").resolve(name);
    }

    public static Path legacyDataFile(String name) {
        return home().resolve(".dhub").resolve(name);
    }

    private static Path home() {
        return Path.of(System.getProperty("user.home", "."));
    }
}
