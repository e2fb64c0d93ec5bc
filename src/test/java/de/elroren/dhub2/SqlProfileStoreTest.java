/*
 * Exercises SqlProfileStore with real key files. Profiles are saved, encrypted into a "v2:" string
 * and loaded back, and they can also be read with a key from the legacy folder or a
 * machine-derived key. A value that cannot be read or written is kept unchanged, and profiles are
 * turned into JDBC URLs. Each test points user.home at its own temporary folder before it touches
 * the store, so key files land there. Because getInstance hands every test the same store, each
 * test first loads an empty value.
 */
package de.elroren.dhub2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The key files live in a temporary home, which AppDirectories reads from user.home.
 */
class SqlProfileStoreTest {
    private final SqlProfileStore store = SqlProfileStore.getInstance();
    private final String realHome = System.getProperty("user.home");
    @TempDir
    Path home;

    @BeforeEach
    void useTemporaryHome() {
        // This is set before load, so any key file the store touches lies under the temporary
        // home.
        System.setProperty("user.home", home.toString());
        store.load("");
    }

    @AfterEach
    void restoreHome() {
        // Restores the real home so that later tests in the same JVM resolve their folders
        // normally.
        System.setProperty("user.home", realHome);
    }

    @Test
    void profilesAreSavedEncryptedAndLoadedBack() {
        store.saveProfile(profile("Warehouse", "postgresql", "sslmode=require"));
        store.saveProfile(profile("notes", "sqlite", ""));
        store.saveProfile(profile("old", "sqlite", ""));
        // Ids match trimmed and case-insensitively: " OLD " removes "old", and "NOTES" finds
        // "notes".
        store.removeProfile(" OLD ");
        assertEquals("notes", store.getProfile("NOTES").getId());
        String stored = store.encryptProfiles();
        assertTrue(stored.startsWith("v2:"));
        // With the temporary home empty, encrypting has to create the key file under .dhub2.
        assertTrue(Files.exists(home.resolve(".dhub2/sql-profiles.key")));

        store.load(stored);
        assertEquals("", store.getLastError());
        List<SqlProfile> loaded = store.getProfiles();
        // Loading keeps the save order and brings back the options and the password.
        assertEquals(List.of("Warehouse", "notes"), loaded.stream().map(SqlProfile::getId).toList());
        assertEquals("sslmode=require", loaded.get(0).getOptions());
        assertEquals("secret", loaded.get(0).getPassword());
        assertNull(store.getProfile("old"));
    }

    @Test
    void loadFallsBackToTheLegacyKeyAndThenToTheMachineKey() throws Exception {
        store.saveProfile(profile("legacy", "sqlite", ""));
        String stored = store.encryptProfiles();
        // The key that wrote the value moves to the legacy folder; a new key takes its place.
        Path legacy = Files.createDirectories(home.resolve(".dhub")).resolve("sql-profiles.key");
        Files.move(home.resolve(".dhub2/sql-profiles.key"), legacy);
        store.load(stored);
        // Reading the profile back shows that load found the key in the legacy .dhub folder.
        assertEquals("legacy", store.getProfiles().get(0).getId());
        assertTrue(Files.exists(home.resolve(".dhub2/sql-profiles.key")));

        Files.delete(legacy);
        // With the legacy key gone and the new key unable to read it, a value without a prefix
        // that was encrypted with the machine key still loads; the port given as the number 5432
        // comes back as the text "5432", and the missing host comes back as an empty string.
        store.load(encryptWithMachineKey("[{\"id\":\"machine\",\"port\":5432}]"));
        assertEquals("", store.getLastError());
        assertEquals("5432", store.getProfile("machine").getPort());
        assertEquals("", store.getProfile("machine").getHost());
    }

    @Test
    void aValueThatCannotBeReadOrWrittenIsKeptWithItsError() throws Exception {
        // A "v2:" value that no key decrypts sets lastError and leaves the list empty, yet
        // encryptProfiles hands back the original value, so the unreadable data is not replaced by
        // an empty list.
        store.load("v2:bm90IGEgcHJvZmlsZSB2YWx1ZSBhdCBhbGw=");
        assertFalse(store.getLastError().isBlank());
        assertTrue(store.getProfiles().isEmpty());
        assertEquals("v2:bm90IGEgcHJvZmlsZSB2YWx1ZSBhdCBhbGw=", store.encryptProfiles());

        // A change overrides the kept value.
        store.saveProfile(profile("fresh", "sqlite", ""));
        String stored = store.encryptProfiles();
        assertFalse(stored.equals("v2:bm90IGEgcHJvZmlsZSB2YWx1ZSBhdCBhbGw="));

        // A key file that can be neither read nor written keeps the stored value.
        Path key = home.resolve(".dhub2/sql-profiles.key");
        Files.delete(key);
        // A directory in place of the key file means the key can be neither read nor written.
        Files.createDirectory(key);
        store.saveProfile(profile("other", "sqlite", ""));
        // The new save is not written out: the last good value stays, and lastError says why.
        assertEquals(stored, store.encryptProfiles());
        assertFalse(store.getLastError().isBlank());
    }

    @Test
    void urlsFillTheTemplateAndAppendOptions() {
        DatabaseDriverRegistry.DriverDefinition postgres = driver("jdbc:postgresql://{host}:{port}/{database}");
        // The options follow "?" because the template has no query.
        assertEquals("jdbc:postgresql://db.test:5432/stock?sslmode=require",
            store.buildUrl(profile("a", "postgresql", "sslmode=require"), "", postgres));
        // The override template is trimmed and already contains "?ssl=true", so the options are
        // joined with "&".
        assertEquals("jdbc:postgresql://db.test:5432/stock?ssl=true&sslmode=require",
            store.buildUrl(profile("a", "postgresql", "sslmode=require"), " jdbc:postgresql://{host}:{port}/{database}?ssl=true ", postgres));
        // A null override falls back to the driver's template; options that start with ";" are
        // appended as they are, and {file} takes the profile's file.
        assertEquals("jdbc:sqlite:/data/notes.db;cache=shared",
            store.buildUrl(profile("b", "sqlite", ";cache=shared"), null, driver("jdbc:sqlite:{file}")));

        ConnectionSpec spec = store.createConnection(profile("c", "SqlServer", "encrypt=true&trustServerCertificate=true"), "",
            driver("jdbc:sqlserver://{host}:{port};databaseName={database}"));
        // With a template separated by ";", the "&" between the options becomes ";".
        assertEquals("jdbc:sqlserver://db.test:5432;databaseName=stock;encrypt=true;trustServerCertificate=true", spec.getUrl());
        assertEquals("SqlServer", spec.getDriverId());
        assertEquals("app", spec.getUser());
        assertEquals("secret", spec.getPassword());
    }

    /**
     * Arguments in order: id, driver id, host db.test, port 5432, database stock, file
     * /data/notes.db, user app, password secret, options.
     */
    private static SqlProfile profile(String id, String driverId, String options) {
        return new SqlProfile(id, driverId, "db.test", "5432", "stock", "/data/notes.db", "app", "secret", options);
    }

    private static DatabaseDriverRegistry.DriverDefinition driver(String urlTemplate) {
        // Builds a definition whose only entry is urlTemplate.
        return new DatabaseDriverRegistry.DriverDefinition(Map.of("urlTemplate", urlTemplate));
    }

    /**
     * The machine key is the SHA-256 of user name, home and OS name; the value is the IV followed
     * by the AES-GCM ciphertext.
     */
    private String encryptWithMachineKey(String json) throws Exception {
        // The seed uses the temporary home and ends in a fixed label, and the key it gives matches
        // the machine key the store derives in this home.
        String seed = System.getProperty("user.name", "") + "|" + home + "|" + System.getProperty("os.name", "") + "|DHub2 SQL profiles";
        byte[] key = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
        byte[] iv = new byte[12];
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        byte[] encrypted = cipher.doFinal(json.getBytes(StandardCharsets.UTF_8));
        // The payload is the 12 IV bytes followed by the ciphertext with its 128-bit tag; unlike
        // the output of encryptProfiles, it gets no "v2:" prefix.
        byte[] payload = new byte[iv.length + encrypted.length];
        System.arraycopy(encrypted, 0, payload, iv.length, encrypted.length);
        return Base64.getEncoder().encodeToString(payload);
    }
}
