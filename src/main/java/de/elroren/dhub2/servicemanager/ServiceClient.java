/*
 * Wraps the DHub service's HTTP API for the Service Manager. Each public call turns its arguments
 * into a route and, where needed, a JSON body, hands them to send, and parses the answer with the
 * same Json setup the service uses. The client keeps one HttpClient, one Json and the base URL.
 * setBaseUrl may be called at any time, and the next call goes to the new address. No call needs
 * another to come first, and only setBaseUrl changes the client's state.
 */
package de.elroren.dhub2.servicemanager;

import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.JsonWriter;

import de.elroren.dhub2.Program;
import de.elroren.dhub2.ServiceSnapshot;
import de.elroren.dhub2.Trigger;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Talks to a running DHub service: JSON over HTTP under the base URL. The routes are defined here
 * once. Every call throws on failure, with the service's error text or the connection error.
 */
public class ServiceClient {
    /** GET: the whole snapshot. */
    public static final String SNAPSHOT_ROUTE = "/api/snapshot";
    /** POST a snapshot: only its host and port are taken. Answers the snapshot. */
    public static final String CONFIG_ROUTE = "/api/config";
    /** POST a program to save it, DELETE ?id= to remove it. Both answer the snapshot. */
    public static final String PROGRAMS_ROUTE = "/api/programs";
    /** POST a trigger to save it, DELETE ?id= to remove it. Both answer the snapshot. */
    public static final String TRIGGERS_ROUTE = "/api/triggers";
    /** POST ?id=: runs the program and answers a RunResult. */
    public static final String RUN_ROUTE = "/api/run";
    /** GET ?after=: the events with a higher id, oldest first. */
    public static final String EVENTS_ROUTE = "/api/events";
    /** GET ?id=: the program's stored output values, keyed by port id. */
    public static final String VALUES_ROUTE = "/api/values";

    /**
     * One HttpClient serves every call; connecting gives up after 5 seconds, while send allows
     * each whole request 30 seconds.
     */
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
    private final Json json = createJson();
    /**
     * Volatile because the URL may be set on one thread and read by send on another; until
     * setBaseUrl runs, calls go to port 8765 on the local host.
     */
    private volatile String baseUrl = "http://127.0.0.1:8765";

    /**
     * Both sides of the protocol use this setup: plain JSON without class tags, every field
     * written, and fields the reader does not know skipped.
     */
    public static Json createJson() {
        // OutputType.json writes standard JSON with quoted names rather than libGDX's minimal
        // form.
        Json json = new Json(JsonWriter.OutputType.json);
        json.setTypeName(null);
        json.setUsePrototypes(false);
        json.setIgnoreUnknownFields(true);
        return json;
    }

    /**
     * Trailing slashes are dropped, so "http://host:1/" and "http://host:1" reach the same routes.
     */
    public void setBaseUrl(String url) {
        // A null or blank URL leaves an empty base, so every route becomes a relative URI that the
        // request builder rejects; send then reports that as an IOException.
        String trimmed = url == null ? "" : url.trim();
        while (trimmed.endsWith("/")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        baseUrl = trimmed;
    }

    public String baseUrl() {
        return baseUrl;
    }

    public ServiceSnapshot loadSnapshot() throws IOException {
        return json.fromJson(ServiceSnapshot.class, send("GET", SNAPSHOT_ROUTE, null));
    }

    public ServiceSnapshot saveConfig(ServiceSnapshot snapshot) throws IOException {
        // A fresh snapshot carries only host and port, so the programs and triggers in the
        // caller's snapshot are not sent with the config.
        ServiceSnapshot config = new ServiceSnapshot();
        config.host = snapshot.host;
        config.port = snapshot.port;
        return json.fromJson(ServiceSnapshot.class, send("POST", CONFIG_ROUTE, json.toJson(config)));
    }

    public ServiceSnapshot saveProgram(Program program) throws IOException {
        return json.fromJson(ServiceSnapshot.class, send("POST", PROGRAMS_ROUTE, json.toJson(program)));
    }

    public ServiceSnapshot deleteProgram(String id) throws IOException {
        // URLEncoder makes the id safe inside a query, so "a b&c" is sent as "a+b%26c"; a null id
        // is sent as an empty one.
        return json.fromJson(ServiceSnapshot.class, send("DELETE", PROGRAMS_ROUTE + "?id=" + encode(id), null));
    }

    public ServiceSnapshot saveTrigger(Trigger trigger) throws IOException {
        return json.fromJson(ServiceSnapshot.class, send("POST", TRIGGERS_ROUTE, json.toJson(trigger)));
    }

    public ServiceSnapshot deleteTrigger(String id) throws IOException {
        return json.fromJson(ServiceSnapshot.class, send("DELETE", TRIGGERS_ROUTE + "?id=" + encode(id), null));
    }

    public RunResult runProgram(String id) throws IOException {
        return json.fromJson(RunResult.class, send("POST", RUN_ROUTE + "?id=" + encode(id), ""));
    }

    @SuppressWarnings("unchecked")
    public List<ServiceEvent> events(long afterId) throws IOException {
        // Passing ServiceEvent as the element type makes libGDX build ServiceEvent objects rather
        // than raw JSON values; afterId needs no encoding because a long prints only digits and a
        // minus sign.
        return json.fromJson(ArrayList.class, ServiceEvent.class, send("GET", EVENTS_ROUTE + "?after=" + afterId, null));
    }

    @SuppressWarnings("unchecked")
    public Map<String, ServiceValue> values(String programId) throws IOException {
        // A LinkedHashMap keeps the ports in the order the answer lists them.
        return json.fromJson(LinkedHashMap.class, ServiceValue.class, send("GET", VALUES_ROUTE + "?id=" + encode(programId), null));
    }

    /**
     * A body of null sends no body. Any answer other than 2xx throws with the service's "error"
     * text, or the status code when the answer carries none.
     */
    private String send(String method, String route, String body) throws IOException {
        String url = baseUrl + route;
        HttpResponse<String> response;
        try {
            // URI.create throws IllegalArgumentException on a malformed URL, and the
            // RuntimeException branch below turns that into an IOException as well.
            HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(30))
                .header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8))
                .build();
            response = http.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (InterruptedException ex) {
            // Catching InterruptedException clears the interrupt flag, so it is set again here and
            // the caller's thread can still see it.
            Thread.currentThread().interrupt();
            throw new IOException(method + " " + url + " interrupted", ex);
        } catch (IOException | RuntimeException ex) {
            // Connection errors often carry no message, so the class name stands in for it.
            throw new IOException(method + " " + url + " failed: " + (ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage()), ex);
        }
        // Only 200 to 299 pass: 404 / 100 = 4 throws, and so does any 3xx answer.
        if (response.statusCode() / 100 != 2) {
            // This message names the route, not the full URL, for example "DELETE
            // /api/programs?id=missing failed: unknown program: missing".
            throw new IOException(method + " " + route + " failed: " + errorText(response));
        }
        return response.body();
    }

    private String errorText(HttpResponse<String> response) {
        try {
            // JsonReader throws a runtime SerializationException on text that is not JSON, and the
            // catch below absorbs it.
            JsonValue value = new JsonReader().parse(response.body());
            // JSON without an "error" member, such as {} or an array, also falls back to the
            // status code.
            if (value != null && value.has("error")) {
                return value.getString("error");
            }
        } catch (RuntimeException ignored) {
            // Not JSON: the status code is all there is.
        }
        return "HTTP " + response.statusCode();
    }

    private String encode(String value) {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }

    /**
     * An output value of a program. The type is the port's data type, such as TEXT or COLOR.
     */
    public static class ServiceValue {
        /**
         * These initial values stay when the answer omits the key, because the reader fills only
         * the fields that are present.
         */
        public String type = "ANY";
        public String value = "";

        public String displayValue() {
            // Without this guard, a JSON null in value would print as "null" in summaries.
            return value == null ? "" : value;
        }
    }

    /**
     * The answer of a manual run: the output values, keyed by port id.
     */
    public static class RunResult {
        public String programId = "";
        public LinkedHashMap<String, ServiceValue> values = new LinkedHashMap<>();

        /**
         * For example, "p1: out=5, label=done", or "p1: no outputs".
         */
        public String summary() {
            if (values.isEmpty()) {
                // An empty programId gives ": no outputs".
                return programId + ": no outputs";
            }
            StringBuilder builder = new StringBuilder(programId).append(':');
            // The first pair follows the colon after one space, and each later pair follows a
            // comma and a space.
            String separator = " ";
            for (Map.Entry<String, ServiceValue> entry : values.entrySet()) {
                builder.append(separator).append(entry.getKey()).append('=').append(entry.getValue().displayValue());
                separator = ", ";
            }
            return builder.toString();
        }
    }

    /**
     * One entry of the service's event log. Ids grow by one per event.
     */
    public static class ServiceEvent {
        /**
         * When the highest id seen so far is passed back as afterId, events returns only newer
         * entries.
         */
        public long id;
        public String level = "INFO";
        public String source = "";
        public String message = "";
    }
}
