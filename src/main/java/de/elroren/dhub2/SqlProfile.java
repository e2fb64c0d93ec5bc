/*
 * Immutable profile whose constructor turns every null into "", so the getters never return null.
 * fromMap builds a profile from a loosely typed map by reading each key through text.
 */
package de.elroren.dhub2;

import java.util.Map;

/**
 * A saved SQL connection: the driver and where and how to connect. Every value is non-null, ""
 * when unset.
 */
public class SqlProfile {
    private final String id;
    private final String driverId;
    private final String host;
    private final String port;
    private final String database;
    private final String file;
    private final String user;
    private final String password;
    private final String options;

    /**
     * The port stays a string, so "" means unset and no number check happens.
     */
    public SqlProfile(String id, String driverId, String host, String port, String database, String file, String user, String password, String options) {
        this.id = orEmpty(id);
        this.driverId = orEmpty(driverId);
        this.host = orEmpty(host);
        this.port = orEmpty(port);
        this.database = orEmpty(database);
        this.file = orEmpty(file);
        this.user = orEmpty(user);
        this.password = orEmpty(password);
        this.options = orEmpty(options);
    }

    /**
     * Reads the keys that SqlProfileStore writes. A missing or null value reads as "".
     */
    public static SqlProfile fromMap(Map<String, Object> map) {
        // The arguments follow the constructor's order, so a key swapped here would land in the
        // wrong field without any error.
        return new SqlProfile(
            text(map, "id"),
            text(map, "driverId"),
            text(map, "host"),
            text(map, "port"),
            text(map, "database"),
            text(map, "file"),
            text(map, "user"),
            text(map, "password"),
            text(map, "options"));
    }

    public String getId() {
        return id;
    }

    public String getDriverId() {
        return driverId;
    }

    public String getHost() {
        return host;
    }

    public String getPort() {
        return port;
    }

    public String getDatabase() {
        return database;
    }

    public String getFile() {
        return file;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public String getOptions() {
        return options;
    }

    private static String text(Map<String, Object> map, String key) {
        // A null map reads as empty, so every field becomes "". Non-string values are turned into
        // text, so an Integer 5432 under port reads "5432".
        Object value = map == null ? null : map.get(key);
        return value == null ? "" : String.valueOf(value);
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }
}
