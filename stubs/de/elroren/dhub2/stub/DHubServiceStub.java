package de.elroren.dhub2.stub;

import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import de.elroren.dhub2.Program;
import de.elroren.dhub2.ServiceSnapshot;
import de.elroren.dhub2.Trigger;
import de.elroren.dhub2.servicemanager.ServiceClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/**
 * A stand-in for the DHub service, which can't be had here. It answers the routes of
 * ServiceClient from memory: config, programs, triggers, events and stored values. It does not
 * execute programs: a run answers the output values that the program's descriptor holds.
 */
public class DHubServiceStub {
    private final HttpServer server;
    private final Json json = ServiceClient.createJson();
    private final ServiceSnapshot state = new ServiceSnapshot();
    private final Map<String, LinkedHashMap<String, ServiceClient.ServiceValue>> storedValues = new LinkedHashMap<>();
    private final List<ServiceClient.ServiceEvent> events = new ArrayList<>();

    /**
     * Starts on 127.0.0.1:8765, or on the port given as the first argument.
     */
    public static void main(String[] args) throws IOException {
        DHubServiceStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("DHub service stand-in listening on http://127.0.0.1:" + stub.port());
    }

    /**
     * Port 0 takes a free port; port() tells which.
     */
    public static DHubServiceStub start(int port) throws IOException {
        return new DHubServiceStub(port);
    }

    private DHubServiceStub(int port) throws IOException {
        state.host = "127.0.0.1";
        state.port = 8765;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String route = exchange.getRequestURI().getPath();
        String id = query(exchange, "id");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        String answer;
        try {
            answer = switch (method + " " + route) {
                case "GET " + ServiceClient.SNAPSHOT_ROUTE -> json.toJson(state);
                case "POST " + ServiceClient.CONFIG_ROUTE -> saveConfig(json.fromJson(ServiceSnapshot.class, body));
                case "POST " + ServiceClient.PROGRAMS_ROUTE -> saveProgram(json.fromJson(Program.class, body));
                case "DELETE " + ServiceClient.PROGRAMS_ROUTE -> deleteProgram(id);
                case "POST " + ServiceClient.TRIGGERS_ROUTE -> saveTrigger(json.fromJson(Trigger.class, body));
                case "DELETE " + ServiceClient.TRIGGERS_ROUTE -> deleteTrigger(id);
                case "POST " + ServiceClient.RUN_ROUTE -> run(id);
                case "GET " + ServiceClient.EVENTS_ROUTE -> eventsAfter(Long.parseLong(query(exchange, "after")));
                case "GET " + ServiceClient.VALUES_ROUTE -> json.toJson(storedValues.getOrDefault(program(id).id, new LinkedHashMap<>()), LinkedHashMap.class, ServiceClient.ServiceValue.class);
                default -> {
                    status = 404;
                    yield errorJson("no route " + method + " " + route);
                }
            };
        } catch (RuntimeException ex) {
            status = 400;
            answer = errorJson(ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage());
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String saveConfig(ServiceSnapshot config) {
        state.host = config.host;
        state.port = config.port;
        addEvent("INFO", "config", "listening on " + config.host + ":" + config.port);
        return json.toJson(state);
    }

    private String saveProgram(Program program) {
        requireId(program.id, "program");
        state.programs.removeIf(existing -> existing.id.equals(program.id));
        state.programs.add(program);
        addEvent("INFO", "program", "saved " + program.id);
        return json.toJson(state);
    }

    private String deleteProgram(String id) {
        state.programs.remove(program(id));
        storedValues.remove(id);
        addEvent("WARNING", "program", "deleted " + id);
        return json.toJson(state);
    }

    private String saveTrigger(Trigger trigger) {
        requireId(trigger.id, "trigger");
        state.triggers.removeIf(existing -> existing.id.equals(trigger.id));
        state.triggers.add(trigger);
        addEvent("INFO", "trigger", "saved " + trigger.id + " (" + trigger.type + ")");
        return json.toJson(state);
    }

    private String deleteTrigger(String id) {
        requireId(id, "trigger");
        if (!state.triggers.removeIf(trigger -> trigger.id.equals(id))) {
            throw new IllegalArgumentException("unknown trigger: " + id);
        }
        addEvent("WARNING", "trigger", "deleted " + id);
        return json.toJson(state);
    }

    /**
     * Answers, for each OUTPUT interface of the descriptor, the OUTPUT value stored under its
     * tileUid and portUid, and keeps them as the program's stored values.
     */
    private String run(String id) {
        Program program = program(id);
        ServiceClient.RunResult result = new ServiceClient.RunResult();
        result.programId = program.id;
        try {
            JsonValue descriptor = new JsonReader().parse(readDescriptor(Path.of(program.path)));
            Map<String, ServiceClient.ServiceValue> values = new LinkedHashMap<>();
            for (JsonValue value = child(descriptor, "values"); value != null; value = value.next) {
                if ("OUTPUT".equalsIgnoreCase(value.getString("direction", ""))) {
                    ServiceClient.ServiceValue stored = new ServiceClient.ServiceValue();
                    stored.type = value.getString("type", "ANY").toUpperCase();
                    stored.value = value.getString("value", "");
                    values.put(value.getString("tileUid", "") + "|" + value.getString("portUid", ""), stored);
                }
            }
            for (JsonValue port = child(descriptor, "interfaces"); port != null; port = port.next) {
                ServiceClient.ServiceValue value = values.get(port.getString("tileUid", "") + "|" + port.getString("portUid", ""));
                if ("OUTPUT".equalsIgnoreCase(port.getString("kind", "")) && value != null) {
                    result.values.put(port.getString("id", ""), value);
                }
            }
        } catch (RuntimeException ex) {
            addEvent("ERROR", "run", program.id + " failed: " + ex.getMessage());
            throw ex;
        }
        storedValues.put(program.id, result.values);
        addEvent("SUCCESS", "run", result.summary());
        return json.toJson(result);
    }

    private String eventsAfter(long afterId) {
        List<ServiceClient.ServiceEvent> newer = new ArrayList<>();
        for (ServiceClient.ServiceEvent event : events) {
            if (event.id > afterId) {
                newer.add(event);
            }
        }
        return json.toJson(newer, ArrayList.class, ServiceClient.ServiceEvent.class);
    }

    /**
     * A .dhr file is the descriptor itself; any other file is read as a jar holding it.
     */
    private String readDescriptor(Path path) {
        if (!Files.isRegularFile(path)) {
            throw new IllegalArgumentException("file not found: " + path);
        }
        try {
            if (path.getFileName().toString().toLowerCase().endsWith(".dhr")) {
                return Files.readString(path, StandardCharsets.UTF_8);
            }
            try (JarFile jar = new JarFile(path.toFile())) {
                ZipEntry entry = jar.getEntry("dhub2/runtime.dhr");
                if (entry == null) {
                    throw new IOException("missing dhub2/runtime.dhr");
                }
                try (InputStream in = jar.getInputStream(entry)) {
                    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
        } catch (IOException ex) {
            throw new IllegalArgumentException("could not read " + path + ": " + ex.getMessage(), ex);
        }
    }

    private Program program(String id) {
        requireId(id, "program");
        for (Program program : state.programs) {
            if (program.id.equals(id)) {
                return program;
            }
        }
        throw new IllegalArgumentException("unknown program: " + id);
    }

    private void requireId(String id, String kind) {
        if (id == null || id.isBlank()) {
            throw new IllegalArgumentException(kind + " id is blank");
        }
    }

    private void addEvent(String level, String source, String message) {
        ServiceClient.ServiceEvent event = new ServiceClient.ServiceEvent();
        event.id = events.size() + 1;
        event.level = level;
        event.source = source;
        event.message = message;
        events.add(event);
    }

    private JsonValue child(JsonValue parent, String name) {
        JsonValue node = parent.get(name);
        return node == null ? null : node.child;
    }

    private String errorJson(String message) {
        return "{\"error\":" + json.toJson(message, String.class) + "}";
    }

    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0 && pair.substring(0, equals).equals(name)) {
                return URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
            }
        }
        return "";
    }
}
