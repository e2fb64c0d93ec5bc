/*
 * Immutable value handed around as one unit. Unlike SqlProfile it does not turn null into "", so
 * any field is null if the caller passes null.
 */
package de.elroren.dhub2;

/**
 * What a JDBC connection is opened with: the driver id, the resolved URL and the credentials.
 */
public class ConnectionSpec {
    private final String driverId;
    private final String url;
    private final String user;
    private final String password;

    public ConnectionSpec(String driverId, String url, String user, String password) {
        this.driverId = driverId;
        this.url = url;
        this.user = user;
        this.password = password;
    }

    public String getDriverId() {
        return driverId;
    }

    public String getUrl() {
        return url;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }
}
