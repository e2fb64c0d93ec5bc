/*
 * Holds the saved SQL connection profiles in one shared instance, keyed by trimmed lower-cased id,
 * and converts them to and from one encrypted string. load decrypts and parses that string as a
 * JSON list, saveProfile and removeProfile edit the map, and encryptProfiles serializes it back
 * and encrypts it with AES-GCM under a key kept in a file. Load and encryption failures land in
 * lastError rather than being thrown, and the last stored string is handed back whenever a new one
 * can't be made. buildUrl and createConnection do not touch the stored map.
 */
package de.elroren.dhub2;

import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.JsonWriter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SqlProfileStore {
    private static final SqlProfileStore INSTANCE = new SqlProfileStore();
    private static final int IV_LENGTH = 12;
    private static final int GCM_TAG_BITS = 128;
    private static final int KEY_LENGTH = 32;
    private static final String VERSION_PREFIX = "v2:";
    private static final String KEY_FILE_NAME = "sql-profiles.key";
    /**
     * Keyed by normalized id and kept in insertion order, so serialization follows the order
     * profiles were first added; replacing an existing id keeps its place.
     */
    private final LinkedHashMap<String, SqlProfile> profiles = new LinkedHashMap<>();
    private final Json json = new Json();
    /**
     * Last string loaded or produced; returned as-is when encryption is skipped or fails.
     */
    private String storedValue = "";
    /**
     * Empty means no pending error.
     */
    private String lastError = "";

    public static SqlProfileStore getInstance() {
        return INSTANCE;
    }

    private SqlProfileStore() {
        json.setOutputType(JsonWriter.OutputType.json);
    }

    public synchronized void load(String storedValue) {
        // A null or blank value leaves an empty store with no error.
        this.storedValue = storedValue == null ? "" : storedValue.trim();
        lastError = "";
        profiles.clear();
        if (this.storedValue.isBlank()) {
            return;
        }
        try {
            String decrypted = decrypt(this.storedValue);
            JsonValue root = new JsonReader().parse(decrypted);
            // Every child of the root is read as one profile; those with a blank id are skipped,
            // and ids differing only in case or surrounding spaces collapse to one entry, the
            // later one winning.
            for (JsonValue item = root.child; item != null; item = item.next) {
                SqlProfile profile = SqlProfile.fromMap(parseMap(item));
                if (!profile.getId().isBlank()) {
                    profiles.put(normalizeId(profile.getId()), profile);
                }
            }
        } catch (RuntimeException | GeneralSecurityException ex) {
            // A failure at any step clears the map rather than keeping a partial list, and records
            // the message, or the exception's class name when it has none.
            lastError = ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage();
            profiles.clear();
        }
    }

    public synchronized String encryptProfiles() {
        // Keep the undecryptable stored value instead of overwriting it with an empty list.
        if (!lastError.isBlank() && profiles.isEmpty() && !storedValue.isBlank()) {
            return storedValue;
        }
        try {
            // A successful saveProfile or any removeProfile clears lastError, so after one the
            // guard above no longer applies and the current map, even an empty one, is encrypted.
            // A fresh IV is drawn each time, so the result differs on every call even when nothing
            // changed.
            storedValue = encrypt(serializeProfiles());
            lastError = "";
            return storedValue;
        } catch (GeneralSecurityException ex) {
            // Without a key, the error is recorded and the last stored value is handed back, so
            // that writing it out does not erase the saved profiles.
            lastError = ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage();
            return storedValue;
        }
    }

    public synchronized SqlProfile getProfile(String profileId) {
        return profiles.get(normalizeId(profileId));
    }

    public synchronized List<SqlProfile> getProfiles() {
        // A new list each call, but holding the same profile objects the store keeps.
        return new ArrayList<>(profiles.values());
    }

    public synchronized String getLastError() {
        return lastError;
    }

    public synchronized void saveProfile(SqlProfile profile) {
        // Null profiles and blank ids are ignored without recording an error.
        if (profile == null || profile.getId().isBlank()) {
            return;
        }
        lastError = "";
        profiles.put(normalizeId(profile.getId()), profile);
    }

    public synchronized void removeProfile(String profileId) {
        lastError = "";
        profiles.remove(normalizeId(profileId));
    }

    public String buildUrl(SqlProfile profile, String userUrl, DatabaseDriverRegistry.DriverDefinition driver) {
        String baseUrl = userUrl == null ? "" : userUrl.trim();
        if (baseUrl.isEmpty() && driver != null) {
            baseUrl = String.valueOf(driver.getAttributes().get("urlTemplate"));
        }
        baseUrl = baseUrl
            .replace("{host}", profile.getHost())
            .replace("{port}", profile.getPort())
            .replace("{database}", profile.getDatabase())
            .replace("{file}", profile.getFile());
        return appendOptions(baseUrl, profile.getOptions(), profile.getDriverId());
    }

    public ConnectionSpec createConnection(SqlProfile profile, String resolvedUrl, DatabaseDriverRegistry.DriverDefinition driver) {
        return new ConnectionSpec(
            profile.getDriverId(),
            buildUrl(profile, resolvedUrl, driver),
            profile.getUser(),
            profile.getPassword()
        );
    }

    private String appendOptions(String resolvedUrl, String options, String driverId) {
        // With no URL or no options the URL comes back unchanged, a null URL as an empty string.
        if (resolvedUrl == null || resolvedUrl.isBlank() || options == null || options.isBlank()) {
            return resolvedUrl == null ? "" : resolvedUrl;
        }
        String trimmedOptions = options.trim();
        // Options that already start with a separator are appended verbatim.
        if (trimmedOptions.startsWith("?") || trimmedOptions.startsWith(";") || trimmedOptions.startsWith("&")) {
            return resolvedUrl + trimmedOptions;
        }
        String normalizedDriverId = driverId == null ? "" : driverId.toLowerCase(Locale.ROOT);
        // SQL Server URLs separate properties with semicolons.
        if ("mssql".equals(normalizedDriverId) || "sqlserver".equals(normalizedDriverId)) {
            return resolvedUrl + (resolvedUrl.endsWith(";") ? "" : ";") + trimmedOptions.replace("&", ";");
        }
        return resolvedUrl + (resolvedUrl.contains("?") ? "&" : "?") + trimmedOptions;
    }

    private String serializeProfiles() {
        // The JSON array is built by hand; each name and value goes through json.toJson so it is
        // quoted and escaped, and null fields are written as empty strings.
        StringBuilder builder = new StringBuilder("[");
        boolean firstProfile = true;
        for (SqlProfile profile : profiles.values()) {
            if (!firstProfile) builder.append(',');
            firstProfile = false;
            builder.append('{');
            appendJsonField(builder, "id", profile.getId(), true);
            appendJsonField(builder, "driverId", profile.getDriverId(), false);
            appendJsonField(builder, "host", profile.getHost(), false);
            appendJsonField(builder, "port", profile.getPort(), false);
            appendJsonField(builder, "database", profile.getDatabase(), false);
            appendJsonField(builder, "file", profile.getFile(), false);
            appendJsonField(builder, "user", profile.getUser(), false);
            appendJsonField(builder, "password", profile.getPassword(), false);
            appendJsonField(builder, "options", profile.getOptions(), false);
            builder.append('}');
        }
        builder.append(']');
        return builder.toString();
    }

    private void appendJsonField(StringBuilder builder, String name, String value, boolean first) {
        // The first flag only suppresses the leading comma.
        if (!first) builder.append(',');
        builder.append(json.toJson(name)).append(':').append(json.toJson(value == null ? "" : value));
    }

    private LinkedHashMap<String, Object> parseMap(JsonValue value) {
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        for (JsonValue child = value.child; child != null; child = child.next) {
            // Every field becomes a string, so fromMap receives names mapped to text.
            result.put(child.name, valueToString(child));
        }
        return result;
    }

    private String valueToString(JsonValue value) {
        if (value == null || value.isNull()) {
            return "";
        }
        // Scalars become their text, so a numeric port 5432 turns into the string 5432; an object
        // with a value member is unwrapped the same way, and any other object or array is kept as
        // its JSON text.
        if (value.isString() || value.isNumber() || value.isBoolean()) {
            return value.asString();
        }
        if (value.isObject() && value.has("value")) {
            return valueToString(value.get("value"));
        }
        return value.toJson(JsonWriter.OutputType.json);
    }

    private String encrypt(String plainText) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        // A fresh 12-byte IV per encryption, since GCM must not reuse an IV with the same key.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, loadOrCreateKey(), new GCMParameterSpec(GCM_TAG_BITS, iv));
        byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        // The payload is the IV followed by the ciphertext and its 128-bit tag, Base64-encoded
        // behind the v2: prefix; decryptWith splits it at the same 12-byte offset.
        byte[] payload = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, payload, 0, iv.length);
        System.arraycopy(encrypted, 0, payload, iv.length, encrypted.length);
        return VERSION_PREFIX + Base64.getEncoder().encodeToString(payload);
    }

    private String decrypt(String encodedValue) throws GeneralSecurityException {
        String normalized = encodedValue == null ? "" : encodedValue.trim();
        // Values without the prefix are decrypted the same way.
        if (normalized.startsWith(VERSION_PREFIX)) {
            return decryptWithFallback(normalized.substring(VERSION_PREFIX.length()));
        }
        return decryptWithFallback(normalized);
    }

    // Tries the current key file, then the legacy key file, then the machine-derived key.
    private String decryptWithFallback(String base64Payload) throws GeneralSecurityException {
        try {
            // This first attempt creates the key file if it is missing, so even a failed load
            // writes one. Only the machine-key attempt's exception reaches the caller.
            return decryptWith(base64Payload, loadOrCreateKey());
        } catch (RuntimeException | GeneralSecurityException ex) {
            try {
                return decryptWith(base64Payload, loadLegacyKey());
            } catch (RuntimeException | GeneralSecurityException ex2) {
                return decryptWith(base64Payload, deriveMachineKey());
            }
        }
    }

    private String decryptWith(String base64Payload, SecretKeySpec key) throws GeneralSecurityException {
        byte[] payload = Base64.getDecoder().decode(base64Payload);
        // A payload no longer than the IV holds no ciphertext and is read as an empty list without
        // decrypting.
        if (payload.length <= IV_LENGTH) {
            return "[]";
        }
        byte[] iv = new byte[IV_LENGTH];
        byte[] encrypted = new byte[payload.length - IV_LENGTH];
        System.arraycopy(payload, 0, iv, 0, iv.length);
        System.arraycopy(payload, iv.length, encrypted, 0, encrypted.length);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // A wrong key fails the GCM tag check here with a GeneralSecurityException, which moves
        // decryptWithFallback on to the next key; malformed Base64 fails earlier with an
        // IllegalArgumentException.
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(GCM_TAG_BITS, iv));
        return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
    }

    private SecretKeySpec loadOrCreateKey() throws GeneralSecurityException {
        try {
            Path keyPath = AppDirectories.dataFile(KEY_FILE_NAME);
            // The file holds the key as Base64; a missing file, or one that decodes to a length
            // other than 32 bytes, is replaced by a new random key.
            if (Files.exists(keyPath)) {
                byte[] keyBytes = Base64.getDecoder().decode(Files.readString(keyPath, StandardCharsets.UTF_8).trim());
                if (keyBytes.length == KEY_LENGTH) {
                    return new SecretKeySpec(keyBytes, "AES");
                }
            }
            byte[] keyBytes = new byte[KEY_LENGTH];
            new SecureRandom().nextBytes(keyBytes);
            Files.createDirectories(keyPath.getParent());
            Files.writeString(keyPath, Base64.getEncoder().encodeToString(keyBytes), StandardCharsets.UTF_8);
            return new SecretKeySpec(keyBytes, "AES");
        } catch (IOException | RuntimeException ex) {
            // I/O and decoding errors become a GeneralSecurityException with the original as
            // cause, matching what callers catch.
            GeneralSecurityException securityException = new GeneralSecurityException("SQL profile key unavailable.");
            securityException.initCause(ex);
            throw securityException;
        }
    }

    private SecretKeySpec loadLegacyKey() throws GeneralSecurityException {
        try {
            Path keyPath = AppDirectories.legacyDataFile(KEY_FILE_NAME);
            // Only read, never created; a missing or wrong-length key throws at once and is not
            // caught below, since that catch takes only I/O and runtime errors.
            if (Files.exists(keyPath)) {
                byte[] keyBytes = Base64.getDecoder().decode(Files.readString(keyPath, StandardCharsets.UTF_8).trim());
                if (keyBytes.length == KEY_LENGTH) {
                    return new SecretKeySpec(keyBytes, "AES");
                }
            }
            throw new GeneralSecurityException("Legacy SQL profile key unavailable.");
        } catch (IOException | RuntimeException ex) {
            GeneralSecurityException securityException = new GeneralSecurityException("Legacy SQL profile key unavailable.");
            securityException.initCause(ex);
            throw securityException;
        }
    }

    private SecretKeySpec deriveMachineKey() throws GeneralSecurityException {
        // Needs no file: SHA-256 of the user name, home directory and OS name joined with | plus a
        // fixed suffix gives exactly 32 bytes, so the same property values always derive the same
        // key.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        String seed = System.getProperty("user.name", "")
            + "|"
            + System.getProperty("user.home", "")
            + "|"
            + System.getProperty("os.name", "")
            + "|DHub2 SQL profiles";
        return new SecretKeySpec(digest.digest(seed.getBytes(StandardCharsets.UTF_8)), "AES");
    }

    private String normalizeId(String profileId) {
        // Null becomes empty and a spaced, mixed-case id such as Prod becomes prod, so lookups
        // ignore case and surrounding spaces.
        return profileId == null ? "" : profileId.trim().toLowerCase(Locale.ROOT);
    }
}
