/*
 * Sets up the stub service and the window once, and each test then acts on the window through its
 * input processor. start launches DHubServiceStub, writes one runtime descriptor both as a .dhr
 * file and inside a jar, runs ServiceManagerLauncher on a daemon thread and waits for the window.
 * Before every test, connect points the window at the stub. Clicks, keys and every reflective read
 * of the window's private fields go through onRender, so they happen on the render thread between
 * frames. A separate ServiceClient checks what actually reached the service. The window, the stub
 * and the log are shared by all tests, so each test uses its own ids and counts log lines exactly.
 */
package de.elroren.dhub2.servicemanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.badlogic.gdx.AbstractInput;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.math.Rectangle;

import de.elroren.dhub2.DropdownRenderer;
import de.elroren.dhub2.Palette;
import de.elroren.dhub2.Program;
import de.elroren.dhub2.ServiceSnapshot;
import de.elroren.dhub2.Trigger;
import de.elroren.dhub2.stub.DHubServiceStub;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the real Service Manager window, started by its launcher, through its own input processor
 * against the service stand-in. Points are in screen pixels of the 1280x800 window, y downward.
 */
class ServiceManagerTest {
    /**
     * Screen points of the named buttons and rows, x from the left and y from the top of the
     * window, for use with click(int[]).
     */
    private static final int[] REFRESH = {986, 41};
    private static final int[] SAVE_CONFIG = {1098, 41};
    private static final int[] PROGRAM_NEW = {151, 145};
    private static final int[] PROGRAM_SAVE = {222, 145};
    private static final int[] PROGRAM_DELETE = {298, 145};
    private static final int[] PROGRAM_RUN = {371, 145};
    private static final int[] PATH_BROWSE = {593, 416};
    private static final int[] TRIGGER_NEW = {779, 145};
    private static final int[] TRIGGER_SAVE = {850, 145};
    private static final int[] TRIGGER_DELETE = {926, 145};
    private static final int[] TRIGGER_ENABLED = {999, 378};
    private static final int[] HOTFOLDER_BROWSE = {1227, 492};
    private static final int[] CONDITION_PRESET = {1209, 530};
    private static final int[] PRESET_EXISTS = {1100, 577};
    private static final int[] DIALOG_FIRST_ENTRY = {700, 284};
    private static final int[] DIALOG_SELECT = {1036, 637};
    private static final int[] SILVER_SWATCH = {795, 499};
    private static final int[] PICKER_SELECT = {806, 555};
    /**
     * The trigger panel in libGDX coordinates, y upward. chooseFromDropdown gives it to
     * DropdownRenderer.listBounds to work out where an open list lies, so it must follow the
     * window's layout.
     */
    private static final Rectangle TRIGGER_PANEL = new Rectangle(645f, 166f, 625f, 300f);
    /**
     * One descriptor serves every test. Its three INPUT ports, of types ANY, FILE and COLOR,
     * become the three input fields, and the value "World" on t1/name fills the first of them.
     * greeting is the OUTPUT port whose value runs log and cache.
     */
    private static final String DESCRIPTOR = """
        {"values": [
          {"tileUid": "t1", "portUid": "name", "direction": "OUTPUT", "type": "TEXT", "value": "World"},
          {"tileUid": "t2", "portUid": "out", "direction": "OUTPUT", "type": "TEXT", "value": "Hello, World"}],
         "interfaces": [
          {"id": "name", "kind": "INPUT", "type": "ANY", "tileUid": "t1", "portUid": "name"},
          {"id": "source", "kind": "INPUT", "type": "FILE"},
          {"id": "tint", "kind": "INPUT", "type": "COLOR"},
          {"id": "greeting", "kind": "OUTPUT", "type": "TEXT", "tileUid": "t2", "portUid": "out"}]}
        """;

    /**
     * Static, so one folder lasts for the whole class, together with the files start writes into
     * it.
     */
    @TempDir
    static Path dir;
    private static DHubServiceStub stub;
    private static ServiceClient service;
    private static String url;
    private static Path dhr;
    private static Path jar;
    /**
     * The running ServiceManager, typed as Object because every field and method on it is reached
     * by reflection.
     */
    private static Object window;
    /**
     * Set inside the actions onRender posts and read by the test thread, hence volatile.
     */
    private static volatile Thread renderThread;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the stub choose a free port, and url and service are built from the port it
        // got.
        stub = DHubServiceStub.start(0);
        url = "http://127.0.0.1:" + stub.port();
        service = new ServiceClient();
        service.setBaseUrl(url);
        dhr = Files.writeString(dir.resolve("greet.dhr"), DESCRIPTOR);
        jar = dir.resolve("greet.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            // The descriptor sits in the jar at dhub2/runtime.dhr, so the jar shows the same ports
            // as the .dhr file.
            out.putNextEntry(new ZipEntry("dhub2/runtime.dhr"));
            out.write(DESCRIPTOR.getBytes());
        }
        // An empty subfolder for the hotfolder picker to choose.
        Files.createDirectory(dir.resolve("in"));
        // The launcher blocks in the render loop, so it runs on its own thread; as a daemon
        // thread, it does not keep the JVM alive after the last test.
        Thread thread = new Thread(() -> ServiceManagerLauncher.main(new String[0]), "service-manager");
        thread.setDaemon(true);
        thread.start();
        long end = System.currentTimeMillis() + 20000;
        // Gdx.app is set once the backend starts; the wait gives up after 20 seconds.
        while (Gdx.app == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        // The application listener is the ServiceManager that main created.
        window = onRender(() -> Gdx.app.getApplicationListener());
        // The window refreshes from its default URL on start; the tests connect when it is done.
        waitFor("start", () -> !busy());
    }

    @AfterAll
    static void stop() {
        // The window is not closed here, because its daemon thread ends with the JVM.
        stub.stop();
    }

    @BeforeEach
    void connect() throws Exception {
        // Typing the stub's URL and refreshing before each test undoes any other URL that an
        // earlier test left in the field.
        type("serviceUrlField", url);
        click(REFRESH);
        // Waiting for both the status and the busy flag means the refresh has finished before the
        // test clicks anything.
        waitFor("connected", () -> "Connected".equals(get(window, "status")) && !busy());
    }

    @Test
    void refreshLoadsTheServiceAndAnUnreachableUrlIsAnError() throws Exception {
        service.saveProgram(program("connect", dhr));
        // Counted before the click, so the exact +1 below shows that one refresh writes exactly
        // one connected line.
        long connectedLines = logCount("INFO connected to " + url);
        click(REFRESH);
        waitFor("refresh", () -> !busy() && programIds().contains("connect"));
        assertEquals(connectedLines + 1, logCount("INFO connected to " + url));
        // The host field must show what the service reports, read back here through the client.
        assertEquals(service.loadSnapshot().host, text("hostField"));

        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // A URL with nothing listening must end in status Error and one ERROR line carrying the
        // client's connection-failure text.
        type("serviceUrlField", "http://127.0.0.1:" + closedPort);
        click(REFRESH);
        waitFor("error", () -> "Error".equals(get(window, "status")));
        assertEquals(1, logCount("ERROR GET http://127.0.0.1:" + closedPort + ServiceClient.SNAPSHOT_ROUTE + " failed: "));
    }

    @Test
    void saveConfigSendsHostAndPort() throws Exception {
        type("hostField", "service.test");
        type("portField", "9100");
        click(SAVE_CONFIG);
        waitFor("config saved", () -> "Config saved".equals(get(window, "status")));
        ServiceSnapshot saved = service.loadSnapshot();
        assertEquals("service.test", saved.host);
        // The port is typed as text and arrives as the number 9100.
        assertEquals(9100, saved.port);
    }

    @Test
    void programListSelectsByClickAndKeysAndScrollsWithTheWheel() throws Exception {
        // Programs saved by other tests may also be in the list, so the asserts compare against
        // positions in programIds rather than fixed ids.
        for (int index = 0; index < 7; index++) {
            service.saveProgram(program("list-" + index, dhr));
        }
        click(REFRESH);
        waitFor("list", () -> !busy() && programIds().contains("list-6"));
        // Rows lie 25 pixels apart starting at y 206, so y 231 is the second row, index 1.
        click(300, 231);
        assertEquals(1, (int) onRender(() -> get(window, "selectedProgram")));
        assertEquals(programIds().get(1), text("programIdField"));
        // DOWN moves from index 1 to 2, and the two UPs go back to 0.
        key(Input.Keys.DOWN);
        assertEquals(programIds().get(2), text("programIdField"));
        key(Input.Keys.UP);
        key(Input.Keys.UP);
        assertEquals(programIds().get(0), text("programIdField"));
        // One wheel step moves programScroll by one.
        onRender(() -> processor().scrolled(0f, 1f));
        assertEquals(1, (int) onRender(() -> get(window, "programScroll")));
    }

    @Test
    void programsAreCreatedSavedWithInputsAndDeleted() throws Exception {
        // New empties the id and sets max steps to 100000.
        click(PROGRAM_NEW);
        assertEquals("", text("programIdField"));
        assertEquals("100000", text("maxStepsField"));
        type("programIdField", "job4");
        type("programPathField", dhr.toString());
        type("maxStepsField", "250");
        // The interface appears only after the path is entered, hence the wait for its three input
        // fields.
        waitFor("inputs", () -> inputFields().size() == 3);
        typeInput(0, "Ann");
        click(PROGRAM_SAVE);
        // The count must be exactly 1: the log is shared, and the unique id job4 keeps lines from
        // other tests from matching.
        waitFor("saved", () -> !busy() && logCount("SUCCESS program saved: job4") == 1);
        Program saved = find(service.loadSnapshot().programs, "job4");
        assertEquals(dhr.toString(), saved.path);
        assertEquals(250, saved.maxSteps);
        // Only the filled input is stored, prefixed with its type, so "Ann" becomes "TEXT:Ann";
        // the empty file and color inputs are left out.
        assertEquals(Map.of("name", "TEXT:Ann"), saved.inputs);
        // After saving, the selection points at the saved program.
        assertEquals("job4", programIds().get((int) onRender(() -> get(window, "selectedProgram"))));

        click(PROGRAM_DELETE);
        waitFor("deleted", () -> !busy() && logCount("SUCCESS program deleted: job4") == 1);
        assertFalse(programIds().contains("job4"));
        assertNull(find(service.loadSnapshot().programs, "job4"));
    }

    @Test
    void interfaceShowsPortsOfAJarOrDhrAndReportsABadPath() throws Exception {
        click(PROGRAM_NEW);
        type("programPathField", jar.toString());
        waitFor("jar ports", () -> inputFields().size() == 3);
        // The jar's ports split into inputs and outputs just as the descriptor declares them.
        assertEquals(List.of("name", "source", "tint"), portIds("inputs"));
        assertEquals(List.of("greeting"), portIds("outputs"));
        // A new program has no stored inputs, so the descriptor's value fills the field.
        assertEquals("World", inputText(0));

        Program stored = program("job5", dhr);
        // A stored input overrides the descriptor's value, so the first field must show Bob, not
        // World.
        stored.inputs.put("name", "TEXT:Bob");
        service.saveProgram(stored);
        click(REFRESH);
        waitFor("refresh", () -> !busy() && programIds().contains("job5"));
        selectProgram("job5");
        waitFor("stored input", () -> inputFields().size() == 3 && "Bob".equals(inputText(0)));

        type("programPathField", dir.resolve("missing.jar").toString());
        // A missing file clears the input fields and sets loadError instead of throwing.
        waitFor("load error", () -> "Interface could not be loaded: file not found".equals(get(window, "loadError")));
        assertTrue(inputFields().isEmpty());
    }

    @Test
    void pickersWriteTheirResultIntoTheirField() throws Exception {
        click(PROGRAM_NEW);
        type("programPathField", dir + "/");
        click(PATH_BROWSE);
        assertTrue(dialogOpen("fileDialog"));
        // Selecting the first entry writes greet.jar's path into the field and closes the dialog.
        click(DIALOG_FIRST_ENTRY);
        click(DIALOG_SELECT);
        assertEquals(jar.toString(), text("programPathField"));
        assertFalse(dialogOpen("fileDialog"));

        waitFor("inputs", () -> inputFields().size() == 3);
        typeInput(1, dir + "/");
        // The second input is the FILE port, so its button opens the file dialog, which here
        // yields greet.dhr.
        clickInputButton(1);
        click(DIALOG_FIRST_ENTRY);
        click(DIALOG_SELECT);
        assertEquals(dhr.toString(), inputText(1));

        // The third input is the COLOR port, and its button opens the color picker.
        clickInputButton(2);
        assertTrue(dialogOpen("colorPicker"));
        // The last swatch row lies clear of Cancel and Select.
        click(SILVER_SWATCH);
        // A swatch click alone keeps the picker open; only Select writes the hex color into the
        // field.
        assertTrue(dialogOpen("colorPicker"));
        click(PICKER_SELECT);
        assertEquals("#C0C0C0", inputText(2));

        chooseTriggerType("HOTFOLDER");
        type("hotfolderField", dir.toString());
        click(HOTFOLDER_BROWSE);
        click(DIALOG_FIRST_ENTRY);
        click(DIALOG_SELECT);
        // The hotfolder dialog yields the in folder that start created.
        assertEquals(dir.resolve("in").toString(), text("hotfolderField"));
    }

    @Test
    void runSavesTheFormRunsAndShowsTheOutputs() throws Exception {
        click(PROGRAM_NEW);
        type("programIdField", "job7");
        type("programPathField", jar.toString());
        // Run is clicked with an unsaved form: the program must end up saved with its path, then
        // run, with its outputs logged and cached.
        click(PROGRAM_RUN);
        waitFor("run", () -> !busy());
        // The line is "SUCCESS manual run: " followed by RunResult.summary(), here job7 with its
        // one output.
        assertEquals(1, logCount("SUCCESS manual run: job7: greeting=Hello, World"));
        assertEquals("Hello, World", cachedValue("job7", "greeting"));
        assertEquals(jar.toString(), find(service.loadSnapshot().programs, "job7").path);
    }

    @Test
    void triggersOfAllThreeTypesAreSavedShownAndDeleted() throws Exception {
        service.saveProgram(program("trig-a", dhr));
        service.saveProgram(program("trig-b", dhr));
        click(REFRESH);
        waitFor("refresh", () -> !busy() && programIds().contains("trig-b"));

        click(TRIGGER_NEW);
        type("triggerIdField", "t-timer");
        chooseFromDropdown("triggerProgramField", "trig-b");
        type("intervalField", "5000");
        // One click on the checkbox leaves the saved trigger disabled.
        click(TRIGGER_ENABLED);
        saveTrigger("t-timer");
        Trigger timer = find(service.loadSnapshot().triggers, "t-timer");
        assertEquals("TIMER", timer.type);
        assertEquals("trig-b", timer.programId);
        assertEquals(5000L, timer.interval);
        assertFalse(timer.enabled);

        click(TRIGGER_NEW);
        type("triggerIdField", "t-hot");
        chooseTriggerType("HOTFOLDER");
        type("hotfolderField", "/in");
        type("conditionField", "/in/ready");
        // The exists preset prefixes the typed path, giving "exists:/in/ready".
        click(CONDITION_PRESET);
        click(PRESET_EXISTS);
        assertEquals("exists:/in/ready", text("conditionField"));
        saveTrigger("t-hot");
        Trigger hot = find(service.loadSnapshot().triggers, "t-hot");
        assertEquals("/in", hot.hotfolder);
        assertEquals("exists:/in/ready", hot.condition);

        click(TRIGGER_NEW);
        type("triggerIdField", "t-after");
        chooseTriggerType("AFTER_EXECUTION");
        chooseFromDropdown("afterProgramField", "trig-a");
        saveTrigger("t-after");
        assertEquals("trig-a", find(service.loadSnapshot().triggers, "t-after").f);
        click(REFRESH);
        waitFor("refresh", () -> !busy());
        Trigger after = find(onRender(() -> ((ServiceSnapshot) get(window, "snapshot")).triggers), "t-after");
        // describeTrigger is private and is called by reflection; for an after-execution trigger
        // it gives "After: " followed by the program.
        assertEquals("After: trig-a", onRender(() -> invoke("describeTrigger", after)));
        selectTrigger("t-after");
        // Selecting the trigger after the refresh fills the after-program field again.
        assertEquals("trig-a", text("afterProgramField"));

        selectTrigger("t-timer");
        click(TRIGGER_DELETE);
        waitFor("deleted", () -> !busy() && logCount("SUCCESS trigger deleted: t-timer") == 1);
        assertNull(find(service.loadSnapshot().triggers, "t-timer"));
    }

    @Test
    void newEventsArriveColouredAndValuesAreRefreshed() throws Exception {
        service.saveProgram(program("job9", dhr));
        click(REFRESH);
        waitFor("refresh", () -> !busy() && programIds().contains("job9"));
        selectProgram("job9");
        service.runProgram("job9");
        // No click: the two-second poll brings the event and the selected program's values.
        String line = "SUCCESS run job9: greeting=Hello, World";
        waitFor("event", () -> logCount(line) == 1);
        // logColor is given a whole line, including the time stamp and the two spaces after it,
        // and a SUCCESS line gets Palette.success.
        assertEquals(Palette.success, onRender(() -> invoke("logColor", "12:00:00  " + line)));
        waitFor("values", () -> "Hello, World".equals(cachedValue("job9", "greeting")));
    }

    @Test
    void textFieldsEditWithCaretKeysSelectionAndEnter() throws Exception {
        // HOME, RIGHT, RIGHT puts the caret after "ab", and X gives "abXcdef". END and BACKSPACE
        // then drop f, and HOME and FORWARD_DEL drop a, which leaves "bXcde".
        type("hostField", "abcdef");
        key(Input.Keys.HOME);
        key(Input.Keys.RIGHT);
        key(Input.Keys.RIGHT);
        typeKeys("X");
        key(Input.Keys.END);
        key(Input.Keys.BACKSPACE);
        key(Input.Keys.HOME);
        key(Input.Keys.FORWARD_DEL);
        assertEquals("bXcde", text("hostField"));

        // Shift-click from the caret at the start to the end selects all; typing replaces it.
        Rectangle host = bounds("hostField");
        // Screen y 98 crosses the host field, and the x values lie 2 pixels inside the field's
        // edges.
        click((int) host.x + 2, 98);
        shift(true);
        click((int) (host.x + host.width) - 2, 98);
        shift(false);
        typeKeys("Z");
        assertEquals("Z", text("hostField"));

        type("hostField", "hello world");
        // A press, drag and release across the field selects all of it, so one BACKSPACE empties
        // it.
        onRender(() -> processor().touchDown((int) host.x + 2, 98, 0, Input.Buttons.LEFT));
        onRender(() -> processor().touchDragged((int) (host.x + host.width) - 2, 98, 0));
        onRender(() -> processor().touchUp((int) (host.x + host.width) - 2, 98, 0, Input.Buttons.LEFT));
        key(Input.Keys.BACKSPACE);
        assertEquals("", text("hostField"));

        // A text wider than the field scrolls so that the caret stays in view.
        type("portField", "1234567890123456789012345678901234567890");
        // scroll is read from the port field's private editor; a value above zero means the text
        // has scrolled.
        assertTrue((int) onRender(() -> get(get(get(window, "portField"), "editor"), "scroll")) > 0);
        key(Input.Keys.ENTER);
        // ENTER leaves the field, so no field keeps focus.
        assertNull(onRender(() -> get(window, "focusedField")));
    }

    private static Program program(String id, Path path) {
        Program program = new Program();
        program.id = id;
        program.path = path.toString();
        return program;
    }

    /**
     * Reads the public id field reflectively, so it works for both Program and Trigger; it answers
     * null when no item matches, which is what the assertNull checks rely on.
     */
    private static <T> T find(List<T> items, String id) throws ReflectiveOperationException {
        for (T item : items) {
            if (id.equals(item.getClass().getField("id").get(item))) {
                return item;
            }
        }
        return null;
    }

    /**
     * Clicks Save, then waits until the window is idle and has logged the save of this id exactly
     * once.
     */
    private void saveTrigger(String id) throws Exception {
        click(TRIGGER_SAVE);
        waitFor("trigger saved", () -> !busy() && logCount("SUCCESS trigger saved: " + id) == 1);
    }

    /**
     * Clicks the first row, then steps down with the arrow key to the program.
     */
    private void selectProgram(String id) throws Exception {
        click(300, 206);
        // Stepping at most once per program ends the loop even if the id never appears, and the
        // assert then fails instead of hanging.
        for (int step = 0; step < programIds().size() && !id.equals(text("programIdField")); step++) {
            key(Input.Keys.DOWN);
        }
        assertEquals(id, text("programIdField"));
    }

    private void selectTrigger(String id) throws Exception {
        List<Trigger> triggers = onRender(() -> ((ServiceSnapshot) get(window, "snapshot")).triggers);
        // Rows lie 25 pixels apart starting at y 206; an unknown id gives index −1 and a click
        // above the list, so the assert fails.
        click(900, 206 + 25 * triggers.indexOf(find(triggers, id)));
        assertEquals(id, text("triggerIdField"));
    }

    private void chooseTriggerType(String type) throws Exception {
        chooseFromDropdown("triggerTypeField", type);
        assertEquals(type, text("triggerTypeField"));
    }

    /**
     * Opens the dropdown of the field and clicks the option's row of the open list.
     */
    @SuppressWarnings("unchecked")
    private void chooseFromDropdown(String field, String option) throws Exception {
        Rectangle fieldBounds = bounds(field);
        click(center(fieldBounds));
        // The trigger types are a fixed list, while the program options come from the window's own
        // programOptions.
        List<String> options = field.equals("triggerTypeField") ? List.of("TIMER", "HOTFOLDER", "AFTER_EXECUTION") : (List<String>) onRender(() -> invoke("programOptions"));
        Rectangle list = DropdownRenderer.listBounds(TRIGGER_PANEL, fieldBounds, options.size());
        // Rows are 22 pixels tall from the list's top, so the centre of row i lies at top − 22·i −
        // 11 in libGDX y, and 800 minus that gives the screen y. For example, a top of 400 and
        // index 1 give 367, which is clicked at screen y 433, 20 pixels in from the left edge.
        click((int) (list.x + 20f), 800 - (int) (list.y + list.height - 22f * options.indexOf(option) - 11f));
    }

    private void clickInputButton(int index) throws Exception {
        click(center(onRender(() -> (Rectangle) invoke("inputBrowseBounds", index))));
    }

    private static int[] center(Rectangle rectangle) {
        // Converts a libGDX rectangle, y upward, to its centre in screen pixels; the 800-pixel
        // window height flips y. A field at y 250 that is 28 high centres at 264 and is clicked at
        // 536.
        return new int[] {(int) (rectangle.x + rectangle.width * 0.5f), 800 - (int) (rectangle.y + rectangle.height * 0.5f)};
    }

    /**
     * Clicking the field's centre focuses it, and clearAndType then works on the focused field.
     */
    private void type(String field, String value) throws Exception {
        click(center(bounds(field)));
        clearAndType(value);
    }

    private void typeInput(int index, String value) throws Exception {
        // Input fields have no field name on the window, so the field is found by its index in
        // inputFields.
        click(center(onRender(() -> ((Rectangle) get(inputFields().get(index), "bounds")))));
        clearAndType(value);
    }

    private void clearAndType(String value) throws Exception {
        // END first puts the caret after the last character, so the BACKSPACEs remove everything.
        key(Input.Keys.END);
        // Reading the length and sending the BACKSPACEs in one render action means no frame can
        // change the text in between.
        onRender(() -> {
            String current = (String) invokeOn(get(window, "focusedField"), "text");
            for (int count = 0; count < current.length(); count++) {
                processor().keyDown(Input.Keys.BACKSPACE);
            }
            return null;
        });
        typeKeys(value);
    }

    private static void typeKeys(String value) throws Exception {
        onRender(() -> {
            for (char character : value.toCharArray()) {
                // Printable characters reach the focused field through keyTyped, not keyDown.
                processor().keyTyped(character);
            }
            return null;
        });
    }

    private static void key(int keycode) throws Exception {
        onRender(() -> processor().keyDown(keycode));
    }

    private static void click(int[] point) throws Exception {
        click(point[0], point[1]);
    }

    private static void click(int x, int y) throws Exception {
        onRender(() -> {
            // Moving the mouse first gives the window the hover position a real pointer would have
            // at the press.
            processor().mouseMoved(x, y);
            processor().touchDown(x, y, 0, Input.Buttons.LEFT);
            // Press and release happen in one render action, and the result is touchUp's answer.
            return processor().touchUp(x, y, 0, Input.Buttons.LEFT);
        });
    }

    /**
     * Holds or releases Shift in the backend's key state, which Gdx.input.isKeyPressed reads.
     */
    private static void shift(boolean held) throws Exception {
        // pressedKeys is a private field of AbstractInput, the backend's input base class, indexed
        // by keycode.
        Field pressed = AbstractInput.class.getDeclaredField("pressedKeys");
        pressed.setAccessible(true);
        // Written on the render thread, like every other access to the window here.
        onRender(() -> ((boolean[]) pressed.get(Gdx.input))[Input.Keys.SHIFT_LEFT] = held);
    }

    private static InputProcessor processor() {
        return Gdx.input.getInputProcessor();
    }

    private static Rectangle bounds(String field) throws Exception {
        // Returns a copy, so the test keeps the bounds it read even if the window's rectangle
        // changes later.
        return onRender(() -> new Rectangle((Rectangle) get(get(window, field), "bounds")));
    }

    private static String text(String field) throws Exception {
        return onRender(() -> (String) invokeOn(get(window, field), "text"));
    }

    @SuppressWarnings("unchecked")
    private static List<Object> inputFields() throws Exception {
        // List.copyOf gives the test thread a snapshot that the render thread cannot change under
        // it.
        return onRender(() -> List.copyOf((List<Object>) get(window, "inputFields")));
    }

    private static String inputText(int index) throws Exception {
        return onRender(() -> (String) invokeOn(inputFields().get(index), "text"));
    }

    @SuppressWarnings("unchecked")
    private static List<String> portIds(String kind) throws Exception {
        return onRender(() -> ((List<Object>) get(get(window, "ports"), kind)).stream().map(port -> (String) get(port, "id")).toList());
    }

    private static List<String> programIds() throws Exception {
        return onRender(() -> ((ServiceSnapshot) get(window, "snapshot")).programs.stream().map(program -> program.id).toList());
    }

    @SuppressWarnings("unchecked")
    private static String cachedValue(String programId, String port) throws Exception {
        return onRender(() -> {
            Map<String, ServiceClient.ServiceValue> values = ((Map<String, Map<String, ServiceClient.ServiceValue>>) get(window, "valueCache")).get(programId);
            // Answers null when the program has no cached values or lacks the port, so waitFor can
            // keep polling until the values arrive.
            return values == null || values.get(port) == null ? null : values.get(port).displayValue();
        });
    }

    private static boolean dialogOpen(String dialog) throws Exception {
        return onRender(() -> (boolean) invokeOn(get(window, dialog), "isOpen"));
    }

    /**
     * Reads the field without onRender, so it must be called only from code already running on the
     * render thread, such as a waitFor condition.
     */
    private static boolean busy() {
        return (boolean) get(window, "busy");
    }

    /**
     * Counts the log lines that hold the text right after their timestamp.
     */
    @SuppressWarnings("unchecked")
    private static long logCount(String text) throws Exception {
        // Prefixing two spaces ties the match to the level right after the timestamp, and contains
        // lets the given text stop short of the line's end, as with "failed: ".
        return onRender(() -> ((List<String>) get(window, "logLines")).stream().filter(line -> line.contains("  " + text)).count());
    }

    @SuppressWarnings("unchecked")
    private static String lastLog() throws Exception {
        return onRender(() -> {
            List<String> lines = (List<String>) get(window, "logLines");
            return lines.isEmpty() ? "" : lines.get(lines.size() - 1);
        });
    }

    private static Object invoke(String method, Object... args) throws Exception {
        return invokeOn(window, method, args);
    }

    private static Object invokeOn(Object target, String name, Object... args) throws Exception {
        // Picks the first method declared on the target's own class with that name and argument
        // count; parameter types are not compared, and inherited methods are not searched.
        for (Method method : target.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Object get(Object target, String name) {
        try {
            // Only fields declared on the target's own class are found, and checked exceptions are
            // wrapped so that callers inside lambdas need not declare them.
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Runs the action on the render thread, between two frames, and answers its result. On the
     * render thread itself it runs at once.
     */
    private static <T> T onRender(Callable<T> action) throws Exception {
        // Without this check, a nested call such as inputText calling inputFields would post a
        // task and then wait on the very render thread that is running it, until the 20-second
        // timeout.
        if (Thread.currentThread() == renderThread) {
            return action.call();
        }
        CompletableFuture<T> result = new CompletableFuture<>();
        Gdx.app.postRunnable(() -> {
            // Recorded on every run, so the check above knows which thread renders.
            renderThread = Thread.currentThread();
            try {
                result.complete(action.call());
            } catch (Throwable ex) {
                result.completeExceptionally(ex);
            }
        });
        // Gives up with a TimeoutException after 20 seconds if the window stops running frames.
        return result.get(20, TimeUnit.SECONDS);
    }

    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        // The condition runs on the render thread each time, every 50 ms for up to 15 seconds, and
        // fail then names the awaited step and the last log line.
        while (!onRender(condition)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + "; last log line: " + lastLog());
            }
            Thread.sleep(50);
        }
    }
}
