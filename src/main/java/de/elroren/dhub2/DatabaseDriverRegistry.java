/*
 * Keeps driver definitions as open attribute maps read by key.
 */
package de.elroren.dhub2;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The SQL drivers that profiles can name.
 */
public class DatabaseDriverRegistry {
    /**
     * One driver. Its attributes hold "urlTemplate", a JDBC URL with the placeholders {host},
     * {port}, {database} and {file}.
     */
    public static class DriverDefinition {
        private final Map<String, Object> attributes;

        public DriverDefinition(Map<String, Object> attributes) {
            // Copies the given map and keeps its iteration order, so later changes to the caller's
            // map do not reach the definition. getAttributes hands out this copy itself, so
            // changes made through it do.
            this.attributes = new LinkedHashMap<>(attributes);
        }

        public Map<String, Object> getAttributes() {
            return attributes;
        }
    }
}
