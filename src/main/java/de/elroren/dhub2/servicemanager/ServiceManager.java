package de.elroren.dhub2.servicemanager;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.ScreenUtils;

import de.elroren.dhub2.ServiceSnapshot;
import de.elroren.dhub2.Program;
import de.elroren.dhub2.Trigger;
import de.elroren.dhub2.TextDrawer;
import de.elroren.dhub2.ButtonRenderer;
import de.elroren.dhub2.CheckBoxRenderer;
import de.elroren.dhub2.DropdownRenderer;
import de.elroren.dhub2.TextEditor;
import de.elroren.dhub2.Palette;
import de.elroren.dhub2.RoundedShapes;
import de.elroren.dhub2.Theme;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/**
 * All layout numbers in this class are pixels in the y-up camera space that resize sets up, so a
 * larger y is higher on screen and list rows count downward from a top edge.
 */
public class ServiceManager extends ApplicationAdapter {
    /**
     * Internal asset path; when the file is absent, loadFont uses libGDX's built-in BitmapFont
     * scaled to 0.8 instead.
     */
    private static final String FONT_PATH = "fonts/SourceCodePro-Regular.ttf";
    /**
     * Vertical step between rows of the program and trigger tables; visibleRowCount, rowY and
     * rowAt all divide or multiply by it, so changing it moves drawing and hit testing together.
     */
    private static final float ROW_SPACING = 25f;
    /**
     * Height of the two detail panels under the lists; the detail field positions are measured
     * down from panelsY + PANEL_HEIGHT.
     */
    private static final float PANEL_HEIGHT = 300f;
    private static final float FOOTER_HEIGHT = 48f;
    private static final float HEADER_HEIGHT = 54f;
    private static final float FIELD_HEIGHT = 28f;
    /**
     * Height of a row highlight; rowAt also uses it as the band that counts as a hit on a row.
     */
    private static final float SELECTION_HEIGHT = 23f;
    /**
     * Height of one line in the ports panel; visibleLineCount divides the panel height by it and
     * lineY steps down by it.
     */
    private static final float IO_ROW_HEIGHT = 34f;
    /**
     * Distance from panelTop down to the text y of the first table row, leaving room for the panel
     * title, its buttons and the column headers.
     */
    private static final float CONTENT_OFFSET = 72f;
    /**
     * Jar entry that readInterfaceText reads when the chosen program file does not end in .dhr.
     */
    private static final String RUNTIME_DESCRIPTOR_PATH = "dhub2/runtime.dhr";
    /**
     * List order is dropdown order: indices from DropdownRenderer.indexAt map straight into this
     * list, and triggerType turns any text not found here into TIMER.
     */
    private static final List<String> TRIGGER_TYPES = List.of("TIMER", "HOTFOLDER", "AFTER_EXECUTION");
    /**
     * Index 0 clears the condition, 1 writes an exists: prefix and 2 a not-exists: prefix in
     * applyConditionMode; conditionIndex maps field text back to these indices.
     */
    private static final List<String> CONDITION_MODES = List.of("Always", "Exists path", "Missing path");
    /**
     * Used from the worker thread; each worker task sets the base URL from a value captured on the
     * render thread before it calls the service.
     */
    private final ServiceClient client = new ServiceClient();
    /**
     * One thread, so queued tasks run one after another in submission order; the daemon flag keeps
     * it from holding the JVM open when the window closes.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "dhub-service-manager-api");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Rebuilt from scratch by layoutWidgets on every frame; touchDown tests clicks against the
     * list built for the last drawn frame.
     */
    private final List<Button> buttons = new ArrayList<>();
    /**
     * Text fields that get a background, a focus outline and clicks; create adds the fixed ones
     * and syncPortFields appends or removes input-port fields. The three dropdown-backed fields
     * are not in it, so they can never take keyboard focus.
     */
    private final List<TextField> fieldWidgets = new ArrayList<>();
    /**
     * Kept index-aligned with ports.inputs by syncPortFields, so field i edits the value of input
     * port i.
     */
    private final List<TextField> inputFields = new ArrayList<>();
    /**
     * Capped at 300 lines by appendLog, which drops the oldest first.
     */
    private final ArrayList<String> logLines = new ArrayList<>();
    /**
     * Maps program id to output port id to value; runProgram and pollEvents fill it, and
     * cachedValue reads it with the id currently typed in the program form.
     */
    private final Map<String, Map<String, ServiceClient.ServiceValue>> valueCache = new LinkedHashMap<>();
    /**
     * Ports parsed from the descriptor of the path in programPathField, replaced as a whole by
     * reloadInterface.
     */
    private final Ports ports = new Ports();
    private final FileDialog fileDialog = new FileDialog();
    private final ColorPicker colorPicker = new ColorPicker();

    private SpriteBatch batch;
    private ShapeRenderer shapes;
    private BitmapFont font;
    private OrthographicCamera camera;
    private int screenWidth;
    private int screenHeight;
    /**
     * Mouse position already flipped into y-up camera coordinates by InputHandler; hover
     * highlights and dropdown hit tests read it.
     */
    private float mouseX;
    private float mouseY;
    /**
     * Set true when runAsync submits a task and cleared by a runnable posted from that task's
     * finally block; while true, runAsync and pollEvents return without doing anything.
     */
    private boolean busy;
    /**
     * Open flags of the four dropdown lists; each click handler that opens one clears the others.
     */
    private boolean programDropdownOpen;
    private boolean triggerTypeDropdownOpen;
    private boolean afterProgramDropdownOpen;
    private boolean conditionDropdownOpen;
    /**
     * Number of ports-panel lines scrolled past the top, kept in range by clampLineScroll.
     */
    private int ioScrollOffset;
    /**
     * Path and file modification time that the current ports were loaded from; reloadInterface
     * compares them on each call, and setting loadedPath to "" forces the next call to reread the
     * file.
     */
    private String loadedPath = "";
    private long loadedModified = Long.MIN_VALUE;
    /**
     * When not blank, drawIoPanel shows only this message instead of the port lines.
     */
    private String loadError = "";

    /**
     * Replaced as a whole on the render thread by each successful service call; selection indices
     * are reset or looked up again after every replacement.
     */
    private ServiceSnapshot snapshot = new ServiceSnapshot();
    /**
     * Index into snapshot.programs, or -1 when no program is selected; the trigger index below
     * follows the same rule.
     */
    private int selectedProgram = -1;
    private int selectedTrigger = -1;
    /**
     * Index of the first visible row of each table, kept within 0..maxProgramScroll and
     * 0..maxTriggerScroll by the clamp methods.
     */
    private int programScroll;
    private int triggerScroll;
    /**
     * Decides which table the UP and DOWN keys move through; clicking in a list or moving its
     * selection sets it.
     */
    private boolean selectingPrograms = true;
    /**
     * Highest event id already logged; client.events gets it so the service returns only newer
     * events.
     */
    private long lastEventId;
    /**
     * Seconds since the last automatic poll, advanced by render.
     */
    private float pollElapsed;
    private String status = "Not connected";
    /**
     * Field that receives key and drag input, or null when no field has focus.
     */
    private TextField focusedField;

    /**
     * Layout values recomputed by layoutWidgets on each frame and read by the draw methods and by
     * the click and scroll hit tests.
     */
    private float eventsY;
    private float eventsHeight;
    private float panelsY;
    private float listTop;
    private float contentTop;
    private float panelTop;
    private float leftPanelX;
    private float leftPanelWidth;
    private float rightPanelX;
    private float rightPanelWidth;

    /**
     * Starting values only; refreshServices overwrites host and port with the values the service
     * reports.
     */
    private final TextField serviceUrlField = new TextField("http://127.0.0.1:8765");
    private final TextField hostField = new TextField("127.0.0.1");
    private final TextField portField = new TextField("8765");

    /**
     * Program form. The trigger program, trigger type and after-program fields below store a
     * dropdown choice as text and are drawn by DropdownRenderer instead of as editable fields.
     */
    private final TextField programIdField = new TextField("");
    private final TextField programPathField = new TextField("");
    private final TextField maxStepsField = new TextField("100000");
    private final TextField triggerIdField = new TextField("");
    private final TextField triggerProgramField = new TextField("");
    private final TextField triggerTypeField = new TextField("TIMER");
    private final TextField intervalField = new TextField("60000");
    private final TextField afterProgramField = new TextField("");
    private final TextField hotfolderField = new TextField("");
    /**
     * Holds either an empty string, exists:<path>, not-exists:<path> or free text typed by the
     * user.
     */
    private final TextField conditionField = new TextField("");
    /**
     * Checkbox states of the two forms, flipped by clicks in touchDown and copied into the Program
     * or Trigger on save.
     */
    private boolean programEnabled = true;
    private boolean triggerEnabled = true;

    @Override
    public void create() {
        // The theme is applied before anything is created or drawn, so every Palette colour read
        // later belongs to the dark theme.
        Palette.apply(Theme.DARK);
        batch = new SpriteBatch();
        shapes = new ShapeRenderer();
        font = loadFont();
        camera = new OrthographicCamera();
        // List order is hit-test order in touchDown, but the fields never overlap, so at most one
        // can match a click.
        fieldWidgets.add(serviceUrlField);
        fieldWidgets.add(hostField);
        fieldWidgets.add(portField);
        fieldWidgets.add(programIdField);
        fieldWidgets.add(programPathField);
        fieldWidgets.add(maxStepsField);
        fieldWidgets.add(triggerIdField);
        fieldWidgets.add(intervalField);
        fieldWidgets.add(hotfolderField);
        fieldWidgets.add(conditionField);
        Gdx.input.setInputProcessor(new InputHandler());
        // Called by hand so screenWidth, screenHeight and the camera are set before the first
        // frame lays anything out.
        resize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        // Starts the first snapshot load on the worker thread; the window shows "Not connected"
        // until it finishes.
        refreshServices();
    }

    @Override
    public void render() {
        // Example: at 60 frames per second the delta is about 0.0167 s, so a poll starts roughly
        // every 120 frames.
        pollElapsed += Gdx.graphics.getDeltaTime();
        if (pollElapsed >= 2f) {
            // Reset to zero instead of subtracting two, so one very long frame triggers a single
            // poll and not a burst of catch-up polls.
            pollElapsed = 0f;
            pollEvents();
        }
        drawFrame();
    }

    @Override
    public void resize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
        // false keeps the y axis pointing up with the origin at the bottom left, which all layout
        // numbers assume.
        camera.setToOrtho(false, width, height);
        camera.update();
    }

    @Override
    public void dispose() {
        // shutdownNow interrupts a task still running so the worker stops with the window.
        worker.shutdownNow();
        batch.dispose();
        shapes.dispose();
        font.dispose();
    }

    private void drawFrame() {
        ScreenUtils.clear(Palette.background);
        // Both renderers share the camera matrix, so shapes and text line up in the same pixel
        // space.
        batch.setProjectionMatrix(camera.combined);
        shapes.setProjectionMatrix(camera.combined);

        // Blending lets colours with alpha below one mix with what was drawn before them.
        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);

        // Must run before any pass: every draw method, and the interface reload, read bounds that
        // layoutWidgets sets for this frame.
        layoutWidgets();
        shapes.begin(ShapeRenderer.ShapeType.Filled);
        drawFills();
        shapes.end();

        // Outlines are a separate Line pass after the fills so borders lie on top of the panel and
        // field backgrounds.
        shapes.begin(ShapeRenderer.ShapeType.Line);
        drawOutlines();
        shapes.end();

        // Text comes after all shapes so it sits on top of panels, fields and highlights.
        batch.begin();
        drawLabels();
        batch.end();

        // Open dropdown lists are drawn again after the labels, so a list covers the field text
        // and labels lying under it.
        shapes.begin(ShapeRenderer.ShapeType.Filled);
        drawDropdownFills();
        shapes.end();

        shapes.begin(ShapeRenderer.ShapeType.Line);
        drawDropdownOutlines();
        shapes.end();

        batch.begin();
        drawDropdownText();
        batch.end();

        // The dialogs are drawn last, so their scrim and panel lie over the whole form.
        // SpriteBatch.end turns blending off, so it is turned on again for the translucent scrim.
        Gdx.gl.glEnable(GL20.GL_BLEND);
        if (fileDialog.isOpen()) {
            shapes.begin(ShapeRenderer.ShapeType.Filled);
            fileDialog.draw(shapes);
            shapes.end();

            shapes.begin(ShapeRenderer.ShapeType.Line);
            fileDialog.drawOutline(shapes);
            shapes.end();

            batch.begin();
            fileDialog.drawText(batch, font);
            batch.end();
        }

        if (colorPicker.isOpen()) {
            shapes.begin(ShapeRenderer.ShapeType.Filled);
            colorPicker.draw(shapes);
            shapes.end();

            shapes.begin(ShapeRenderer.ShapeType.Line);
            colorPicker.drawOutline(shapes);
            shapes.end();

            batch.begin();
            colorPicker.drawText(batch, font);
            batch.end();
        }

        // Blending is switched off after the frame so the next frame starts from the same GL
        // state.
        Gdx.gl.glDisable(GL20.GL_BLEND);
    }

    /**
     * Example for a 1280 x 800 window: eventsHeight 144, contentTop 682, panelTop 670,
     * leftPanelWidth 625, rightPanelX 645, rightPanelWidth 625, panelsY 166 and listTop 478, so
     * both tables span y 478 to 670.
     */
    private void layoutWidgets() {
        buttons.clear();

        eventsY = 10f;
        // The event log takes 18% of the window height but stays between 118 and 160 pixels; 800
        // gives 144.
        eventsHeight = Math.min(160f, Math.max(118f, screenHeight * 0.18f));
        // Leaves the header panel and the host/port footer strip above the tables, with 16 pixels
        // of spacing.
        contentTop = screenHeight - HEADER_HEIGHT - FOOTER_HEIGHT - 16f;
        panelTop = contentTop - 12f;
        leftPanelX = 10f;
        // 30 is the three 10-pixel gaps left of, between and right of the two columns.
        leftPanelWidth = (screenWidth - 30f) * 0.5f;
        rightPanelX = leftPanelX + leftPanelWidth + 10f;
        rightPanelWidth = screenWidth - rightPanelX - 10f;
        panelsY = eventsY + eventsHeight + 12f;
        listTop = panelsY + PANEL_HEIGHT + 12f;

        // The URL field ends at screenWidth - 360, 20 pixels left of the Refresh button at
        // screenWidth - 340.
        serviceUrlField.bounds.set(300f, screenHeight - 55, screenWidth - 660, FIELD_HEIGHT);
        hostField.bounds.set(74f, screenHeight - 112, 220f, FIELD_HEIGHT);
        portField.bounds.set(350f, screenHeight - 112, 90f, FIELD_HEIGHT);

        float leftContentX = leftPanelX + 14f;
        // These four button rectangles must match the drawButtonLabel calls in drawProgramsPanel,
        // where headerY - 18 gives the same panelTop - 28.
        addButton(leftContentX + 95f, panelTop - 28f, 64f, 26f, this::resetProgramForm);
        addButton(leftContentX + 166f, panelTop - 28f, 64f, 26f, this::saveProgram);
        addButton(leftContentX + 237f, panelTop - 28f, 74f, 26f, this::deleteProgram);
        addButton(leftContentX + 318f, panelTop - 28f, 58f, 26f, this::runProgram);
        programIdField.bounds.set(leftPanelX + 105f, panelsY + PANEL_HEIGHT - 58f, 220f, FIELD_HEIGHT);
        programPathField.bounds.set(leftPanelX + 105f, panelsY + PANEL_HEIGHT - 96f, leftPanelWidth - 174f, FIELD_HEIGHT);
        // A 38-pixel browse button 8 pixels right of the path field; the field width
        // leftPanelWidth - 174 leaves room for it inside the panel.
        addButton(programPathField.bounds.x + programPathField.bounds.width + 8f, programPathField.bounds.y, 38f, FIELD_HEIGHT, this::browseProgramPath);
        maxStepsField.bounds.set(leftPanelX + 105f, panelsY + PANEL_HEIGHT - 134f, 120f, FIELD_HEIGHT);
        // Runs on each frame but reloads ports only when the path text or the file's modification
        // time differs from what was loaded, so typing a path or rebuilding the file refreshes the
        // ports panel without a button.
        reloadInterface();
        // Placed after maxStepsField is positioned, because the ports panel hangs below that
        // field.
        layoutInputFields();

        float rightContentX = rightPanelX + 14f;
        addButton(rightContentX + 88f, panelTop - 28f, 64f, 26f, this::resetTriggerForm);
        addButton(rightContentX + 159f, panelTop - 28f, 64f, 26f, this::saveTrigger);
        addButton(rightContentX + 230f, panelTop - 28f, 74f, 26f, this::deleteTrigger);
        triggerIdField.bounds.set(rightPanelX + 112f, panelsY + PANEL_HEIGHT - 58f, 220f, FIELD_HEIGHT);
        triggerProgramField.bounds.set(rightPanelX + 112f, panelsY + PANEL_HEIGHT - 96f, 220f, FIELD_HEIGHT);
        triggerTypeField.bounds.set(rightPanelX + 112f, panelsY + PANEL_HEIGHT - 134f, 120f, FIELD_HEIGHT);
        // The trigger type decides which detail fields exist; hidden fields get zero-size bounds,
        // which the draw and focus code skip, and the dropdown of a field that vanished is closed
        // so it cannot stay open with no field.
        if (isHotfolderTrigger()) {
            intervalField.bounds.set(0f, 0f, 0f, 0f);
            afterProgramField.bounds.set(0f, 0f, 0f, 0f);
            hotfolderField.bounds.set(rightPanelX + 112f, panelsY + PANEL_HEIGHT - 172f, rightPanelWidth - 182f, FIELD_HEIGHT);
            // The hotfolder browse and preset buttons are only added in HOTFOLDER mode, so their
            // actions cannot fire while those fields are hidden.
            addButton(hotfolderBrowseBounds().x, hotfolderBrowseBounds().y, hotfolderBrowseBounds().width, hotfolderBrowseBounds().height, this::browseHotfolder);
            conditionField.bounds.set(rightPanelX + 112f, panelsY + PANEL_HEIGHT - 210f, rightPanelWidth - 218f, FIELD_HEIGHT);
            addButton(conditionPresetBounds().x, conditionPresetBounds().y, conditionPresetBounds().width, conditionPresetBounds().height, this::openConditionDropdown);
            afterProgramDropdownOpen = false;
        } else if (isAfterExecutionTrigger()) {
            intervalField.bounds.set(0f, 0f, 0f, 0f);
            afterProgramField.bounds.set(rightPanelX + 112f, panelsY + PANEL_HEIGHT - 172f, 220f, FIELD_HEIGHT);
            hotfolderField.bounds.set(0f, 0f, 0f, 0f);
            conditionField.bounds.set(0f, 0f, 0f, 0f);
            conditionDropdownOpen = false;
        } else {
            intervalField.bounds.set(rightPanelX + 112f, panelsY + PANEL_HEIGHT - 172f, 140f, FIELD_HEIGHT);
            afterProgramField.bounds.set(0f, 0f, 0f, 0f);
            hotfolderField.bounds.set(0f, 0f, 0f, 0f);
            conditionField.bounds.set(0f, 0f, 0f, 0f);
            conditionDropdownOpen = false;
            afterProgramDropdownOpen = false;
        }

        // Header buttons; drawLabels draws their captions with the same rectangles.
        addButton(screenWidth - 340, screenHeight - 56, 92f, 30f, this::refreshServices);
        addButton(screenWidth - 238, screenHeight - 56, 112f, 30f, this::saveConfig);
        addButton(screenWidth - 116, screenHeight - 56, 96f, 30f, this::pollEvents);
    }

    private void drawFills() {
        // Header panel, 10 pixels below the top edge of the window.
        fillPanel(10f, screenHeight - HEADER_HEIGHT - 10f, screenWidth - 20, HEADER_HEIGHT);

        fillPanel(leftPanelX, listTop, leftPanelWidth, panelTop - listTop);
        fillPanel(rightPanelX, listTop, rightPanelWidth, panelTop - listTop);
        fillPanel(leftPanelX, panelsY, leftPanelWidth, PANEL_HEIGHT);
        fillPanel(rightPanelX, panelsY, rightPanelWidth, PANEL_HEIGHT);
        fillPanel(10f, eventsY, screenWidth - 20, eventsHeight);
        // Footer strip holding the host and port fields, just below the header.
        fillPanel(10f, contentTop, screenWidth - 20, FOOTER_HEIGHT);
        // Buttons and field backgrounds are filled after the panels so they sit on top of them.
        drawButtonFills();
        drawPortsPanel();
        drawFieldBackgrounds();
        drawProgramRowHighlights();
        drawTriggerRowHighlights();
        drawCheckBoxes();
        drawProgramDropdown();
        drawTriggerTypeDropdown();
        drawAfterDropdown();
    }

    private void drawOutlines() {
        strokePanel(10f, screenHeight - HEADER_HEIGHT - 10f, screenWidth - 20, HEADER_HEIGHT);
        strokePanel(leftPanelX, listTop, leftPanelWidth, panelTop - listTop);
        strokePanel(rightPanelX, listTop, rightPanelWidth, panelTop - listTop);
        strokePanel(leftPanelX, panelsY, leftPanelWidth, PANEL_HEIGHT);
        strokePanel(rightPanelX, panelsY, rightPanelWidth, PANEL_HEIGHT);
        strokePanel(10f, eventsY, screenWidth - 20, eventsHeight);
        strokePanel(10f, contentTop, screenWidth - 20, FOOTER_HEIGHT);
        drawButtonOutlines();
        drawPortOutlines();
        drawFieldFocus();
        // The last argument turns on the hover look when the mouse is over the box.
        CheckBoxRenderer.outline(shapes, enabledCheckBounds(), programEnabled, enabledCheckBounds().contains(mouseX, mouseY));
        CheckBoxRenderer.outline(shapes, triggerCheckBounds(), triggerEnabled, triggerCheckBounds().contains(mouseX, mouseY));
        drawCaret();
        drawProgramDropdownButton();
        drawTriggerTypeDropdownButton();
        drawAfterDropdownButton();
        drawScrollbars();
    }

    private void drawLabels() {
        float titleY = screenHeight - 30f;
        // Window title at the top left of the header.
        TextDrawer.drawText(batch, font, "DHub Service Manager", 24f, titleY, Palette.text);
        drawFieldLabel("Service URL", serviceUrlField);
        drawButtonLabel("Refresh", screenWidth - 340, screenHeight - 56, 92f, 30f, this::refreshServices);
        drawButtonLabel("Save Config", screenWidth - 238, screenHeight - 56, 112f, 30f, this::saveConfig);
        drawButtonLabel("Poll Events", screenWidth - 116, screenHeight - 56, 96f, 30f, this::pollEvents);
        // The status text turns to the warning colour while a runAsync task is running.
        TextDrawer.drawRightAligned(batch, font, status, screenWidth - 22, screenHeight - 88f, busy ? Palette.warning : Palette.textMuted);

        drawFieldLabel("Host", hostField);
        drawFieldLabel("Port", portField);
        // Help text placed right of the port field in the footer strip.
        TextDrawer.drawText(batch, font, "Config API controls the running service. Changes are sent through HTTP.", 470f, screenHeight - 94f, Palette.textMuted);

        drawProgramsPanel();
        drawTriggersPanel();
        drawEventLog();
        drawProgramDropdownText();
        drawTriggerTypeDropdownText();
        drawAfterDropdownText();
    }

    /**
     * Draws the programs table and the program detail labels; the table only shows rows from
     * programScroll on, up to the number that fit.
     */
    private void drawProgramsPanel() {
        float contentX = leftPanelX + 14f;
        float headerY = panelTop - 10f;
        TextDrawer.drawText(batch, font, "Programs", contentX, headerY, Palette.text);
        drawButtonLabel("New", contentX + 95f, headerY - 18f, 64f, 26f, this::resetProgramForm);
        drawButtonLabel("Save", contentX + 166f, headerY - 18f, 64f, 26f, this::saveProgram);
        drawButtonLabel("Delete", contentX + 237f, headerY - 18f, 74f, 26f, this::deleteProgram);
        drawButtonLabel("Run", contentX + 318f, headerY - 18f, 58f, 26f, this::runProgram);

        TextDrawer.drawText(batch, font, "ID", contentX, tableHeaderY(), Palette.textMuted);
        TextDrawer.drawText(batch, font, "State", contentX + 150f, tableHeaderY(), Palette.textMuted);
        TextDrawer.drawText(batch, font, "Steps", contentX + 220f, tableHeaderY(), Palette.textMuted);
        TextDrawer.drawText(batch, font, "Path", contentX + 292f, tableHeaderY(), Palette.textMuted);

        // Clamped before counting so a snapshot that shrank still shows its last rows: with 3
        // programs, 5 visible rows and programScroll 4, the maximum scroll is 0, so rows 0 to 2
        // are drawn.
        clampProgramScroll();
        // Example: 12 programs, programScroll 3 and 5 visible rows give min(9, 5) = 5 rows,
        // showing indices 3 to 7.
        int count = Math.min(snapshot.programs.size() - programScroll, visibleRowCount());
        for (int row = 0; row < count; row++) {
            int index = programScroll + row;
            Program program = snapshot.programs.get(index);
            float rowTop = rowY(row);
            // Ids are cut with an ellipsis at 138 pixels so they stay left of the State column at
            // +150.
            TextDrawer.drawText(batch, font, TextDrawer.ellipsize(font, program.id, 138f), contentX, rowTop, Palette.text);
            TextDrawer.drawText(batch, font, program.enabled ? "on" : "off", contentX + 150f, rowTop, program.enabled ? Palette.success : Palette.textDisabled);
            TextDrawer.drawText(batch, font, String.valueOf(program.maxSteps), contentX + 220f, rowTop, Palette.textMuted);
            // The path column takes the rest of the panel width after the first three columns.
            TextDrawer.drawText(batch, font, TextDrawer.ellipsize(font, program.path, leftPanelWidth - 320f), contentX + 292f, rowTop, Palette.textMuted);
        }

        TextDrawer.drawText(batch, font, "Program Details", contentX, panelsY + PANEL_HEIGHT - 18f, Palette.textMuted);
        drawFieldLabel("ID", programIdField);
        drawCheckLabel(enabledCheckBounds(), "Enabled");
        drawFieldLabel("Path", programPathField);
        drawButtonLabel("...", programPathField.bounds.x + programPathField.bounds.width + 8f, programPathField.bounds.y, 38f, FIELD_HEIGHT, this::browseProgramPath);
        drawFieldLabel("Max steps", maxStepsField);

        drawIoPanel(contentX);
    }

    /**
     * Lines count from 0 at the top of the ports panel: 0 is the Inputs header, inputs follow,
     * then the Outputs header and the outputs; only lines inside the scrolled window are drawn.
     */
    private void drawIoPanel(float contentX) {
        Rectangle panel = interfacePanelBounds();
        // A failed descriptor load replaces the whole panel with the error text.
        if (!loadError.isBlank()) {
            TextDrawer.drawText(batch, font, TextDrawer.ellipsize(font, loadError, panel.width - 18f), panel.x + 8f, panel.y + panel.height - 12f, Palette.error);
            return;
        }
        drawSectionHeader("Inputs", 0);
        if (ports.inputs.isEmpty()) {
            drawEmptyRow("<none>", 1);
        }
        for (int index = 0; index < ports.inputs.size(); index++) {
            // Fields of lines outside the window have zero bounds from layoutInputFields, so
            // skipping the text here matches what the shape passes draw.
            if (!isLineVisible(lineForInput(index))) {
                continue;
            }
            Port port = ports.inputs.get(index);
            TextField field = inputFields.get(index);
            Rectangle browseBounds = inputBrowseBounds(index);
            // Port id right-aligned 10 pixels left of its field, cut at 82 pixels.
            TextDrawer.drawRightAligned(batch, font, TextDrawer.ellipsize(font, port.id, 82f), field.bounds.x - 10f, textBaseline(field.bounds), Palette.text);
            field.editor.drawText(batch, font, field.bounds, Palette.text);
            // A zero-width rectangle means the port type has no browse or pick button.
            if (browseBounds.width > 0f) {
                TextDrawer.drawCentered(batch, font, browseLabel(port.type), browseBounds.x + browseBounds.width * 0.5f, browseBounds.y + browseBounds.height * 0.5f, Palette.text);
            }
            TextDrawer.drawText(batch, font, port.type, portTypeX(field, browseBounds), textBaseline(field.bounds), Palette.textMuted);
        }

        int outputHeader = outputHeaderLine();
        drawSectionHeader("Outputs", outputHeader);
        if (ports.outputs.isEmpty()) {
            drawEmptyRow("<none>", outputHeader + 1);
        }
        for (int index = 0; index < ports.outputs.size(); index++) {
            int line = outputHeader + 1 + index;
            if (!isLineVisible(line)) {
                continue;
            }
            Port port = ports.outputs.get(index);
            float textY = lineY(line);
            // Looks the value up under the program id currently typed in the form, not under the
            // selected table row.
            ServiceClient.ServiceValue value = cachedValue(port.id);
            String shown = value == null ? "<no value>" : value.displayValue();
            // The type column shows the cached value's type when a value exists, otherwise the
            // port's declared type.
            String raw = value == null ? port.type : value.type;
            TextDrawer.drawText(batch, font, TextDrawer.ellipsize(font, port.id, 82f), panel.x + 88f, textY, Palette.text);
            TextDrawer.drawText(batch, font, TextDrawer.ellipsize(font, shown, panel.width - 288f), panel.x + 178f, textY, value == null ? Palette.textDisabled : Palette.success);
            TextDrawer.drawText(batch, font, raw, panel.x + panel.width - 106f, textY, Palette.textMuted);
        }
    }

    /**
     * Draws the triggers table and trigger detail labels, following the same row and scroll rules
     * as the programs panel.
     */
    private void drawTriggersPanel() {
        float contentX = rightPanelX + 14f;
        float headerY = panelTop - 10f;
        TextDrawer.drawText(batch, font, "Triggers", contentX, headerY, Palette.text);
        drawButtonLabel("New", contentX + 88f, headerY - 18f, 64f, 26f, this::resetTriggerForm);
        drawButtonLabel("Save", contentX + 159f, headerY - 18f, 64f, 26f, this::saveTrigger);
        drawButtonLabel("Delete", contentX + 230f, headerY - 18f, 74f, 26f, this::deleteTrigger);

        TextDrawer.drawText(batch, font, "ID", contentX, tableHeaderY(), Palette.textMuted);
        TextDrawer.drawText(batch, font, "Program", contentX + 138f, tableHeaderY(), Palette.textMuted);
        TextDrawer.drawText(batch, font, "Type", contentX + 278f, tableHeaderY(), Palette.textMuted);
        TextDrawer.drawText(batch, font, "Action", contentX + 368f, tableHeaderY(), Palette.textMuted);

        clampTriggerScroll();
        // Same clamping and row count as the programs table.
        int count = Math.min(snapshot.triggers.size() - triggerScroll, visibleRowCount());
        for (int row = 0; row < count; row++) {
            int index = triggerScroll + row;
            Trigger trigger = snapshot.triggers.get(index);
            float rowTop = rowY(row);
            TextDrawer.drawText(batch, font, TextDrawer.ellipsize(font, trigger.id, 126f), contentX, rowTop, Palette.text);
            TextDrawer.drawText(batch, font, TextDrawer.ellipsize(font, trigger.programId, 126f), contentX + 138f, rowTop, Palette.textMuted);
            TextDrawer.drawText(batch, font, trigger.type, contentX + 278f, rowTop, trigger.enabled ? Palette.success : Palette.textDisabled);
            // The Action column gets the remaining width after the first three columns and 24
            // pixels of margin.
            TextDrawer.drawText(batch, font, TextDrawer.ellipsize(font, describeTrigger(trigger), rightPanelWidth - 392f), contentX + 368f, rowTop, Palette.textMuted);
        }

        TextDrawer.drawText(batch, font, "Trigger Details", contentX, panelsY + PANEL_HEIGHT - 18f, Palette.textMuted);
        drawFieldLabel("ID", triggerIdField);
        drawCheckLabel(triggerCheckBounds(), "Enabled");
        drawDropdownLabel("Program", triggerProgramField.bounds);
        drawDropdownLabel("Type", triggerTypeField.bounds);
        // The same branch as in layoutWidgets, so labels appear only beside fields that have
        // bounds this frame.
        if (isHotfolderTrigger()) {
            drawFieldLabel("Hotfolder", hotfolderField);
            drawButtonLabel("...", hotfolderBrowseBounds().x, hotfolderBrowseBounds().y, hotfolderBrowseBounds().width, hotfolderBrowseBounds().height, this::browseHotfolder);
            drawFieldLabel("Condition", conditionField);
            drawButtonLabel("Preset", conditionPresetBounds().x, conditionPresetBounds().y, conditionPresetBounds().width, conditionPresetBounds().height, this::openConditionDropdown);
            // Hint text drawn 10 pixels below the condition field.
            TextDrawer.drawText(batch, font, "Format: exists:<path> | not-exists:<path>", conditionField.bounds.x, conditionField.bounds.y - 10f, Palette.textMuted);
        } else if (isAfterExecutionTrigger()) {
            drawDropdownLabel("After program", afterProgramField.bounds);
        } else {
            drawFieldLabel("Interval", intervalField);
        }
    }

    /**
     * Shows the newest log lines that fit, oldest of them at the top.
     */
    private void drawEventLog() {
        TextDrawer.drawText(batch, font, "Service Events", 24f, eventsY + eventsHeight - 18f, Palette.text);
        // At least three lines are shown; with eventsHeight 144 the panel fits (144 - 36) / 18 = 6
        // lines, so the last 6 of the log are drawn.
        int count = Math.min(logLines.size(), Math.max(3, (int) ((eventsHeight - 36f) / 18f)));
        int first = Math.max(0, logLines.size() - count);
        for (int row = 0; row < count; row++) {
            // Lines are 18 pixels apart, going downward from 42 below the panel top.
            float lineTop = eventsY + eventsHeight - 42f - row * 18;
            TextDrawer.drawText(batch, font, TextDrawer.ellipsize(font, logLines.get(first + row), screenWidth - 52), 24f, lineTop, logColor(logLines.get(first + row)));
        }
    }

    /**
     * Rebuilds the ports and their input fields from the descriptor at the path in
     * programPathField, unless the same path and modification time were already loaded.
     */
    private void reloadInterface() {
        String path = programPathField.text().trim();
        long modified = lastModifiedMillis(path);
        // A blank path matches the cleared state (loadedPath "" and Long.MIN_VALUE), so an empty
        // form returns here without clearing the ports again.
        if (path.equals(loadedPath) && modified == loadedModified) {
            return;
        }
        // State is cleared before loading, so a blank path or a failed load leaves an empty panel
        // with no fields from the previous program.
        loadedPath = "";
        loadedModified = Long.MIN_VALUE;
        ioScrollOffset = 0;
        ports.inputs.clear();
        ports.outputs.clear();
        loadError = "";
        // Shrinks the input fields to zero before the load so no field outlives its port.
        syncPortFields();
        if (path.isBlank()) {
            return;
        }
        try {
            loadInterface(Path.of(path));
            // The path and time are only recorded after the descriptor parsed, so a failed load
            // does not count as loaded.
            loadedPath = path;
            loadedModified = modified;
            // Creates one field per loaded input, fills their values from the selected program,
            // then places them so they appear in the same frame.
            syncPortFields();
            fillInputValues();
            layoutInputFields();
        } catch (RuntimeException ex) {
            // The exception message is shown in the ports panel in place of the port lines.
            loadError = "Interface could not be loaded: " + ex.getMessage();
            syncPortFields();
        }
    }

    /**
     * Returns Long.MIN_VALUE for a null or blank path and for any failure, such as a missing file
     * or a path that Path.of rejects, so these cases compare equal to the cleared loadedModified.
     */
    private long lastModifiedMillis(String path) {
        if (path == null || path.isBlank()) {
            return Long.MIN_VALUE;
        }
        try {
            return Files.getLastModifiedTime(Path.of(path)).toMillis();
        } catch (Exception ignored) {
            return Long.MIN_VALUE;
        }
    }

    /**
     * Expects a JSON object with an optional values array and an interfaces array; each interface
     * with a non-blank id becomes an input or output port, and any other kind is dropped. Parse
     * errors from JsonReader propagate to reloadInterface's catch.
     */
    private void loadInterface(Path path) {
        String text = readInterfaceText(path);
        JsonValue value = new JsonReader().parse(text);
        // Output values in the descriptor are matched to interfaces by tileUid and portUid, so a
        // port can start with the value and type stored for its tile.
        Map<String, OutputValue> map = readValueMap(value.get("values"));
        JsonValue interfaces = value.get("interfaces");
        if (interfaces == null) {
            // A descriptor without interfaces leaves both port lists empty and is still a
            // successful load.
            return;
        }
        for (JsonValue child = interfaces.child; child != null; child = child.next) {
            String id = child.getString("id", "").trim();
            if (id.isBlank()) {
                continue;
            }
            String tileUid = child.getString("tileUid", "");
            String portUid = child.getString("portUid", "");
            OutputValue output = map.get(portKey(tileUid, portUid));
            // Port normalises its type to upper case and uses ANY when the type is blank.
            Port port = new Port(
                    id,
                    child.getString("type", "ANY"),
                    tileUid,
                    portUid,
                    output == null ? "" : output.type,
                    output == null ? "" : output.value);
            String kind = child.getString("kind", "");
            // Kind is matched without regard to case, so input and INPUT both give an input port.
            if ("INPUT".equalsIgnoreCase(kind)) {
                ports.inputs.add(port);
            } else if ("OUTPUT".equalsIgnoreCase(kind)) {
                ports.outputs.add(port);
            }
        }
    }

    /**
     * Builds the lookup used by loadInterface from entries whose direction is OUTPUT; entries
     * without both uids are skipped, and a later entry with the same key replaces an earlier one.
     */
    private Map<String, OutputValue> readValueMap(JsonValue value) {
        Map<String, OutputValue> map = new LinkedHashMap<>();
        if (value == null) {
            return map;
        }
        for (JsonValue child = value.child; child != null; child = child.next) {
            if (!"OUTPUT".equalsIgnoreCase(child.getString("direction", ""))) {
                continue;
            }
            String key = portKey(child.getString("tileUid", ""), child.getString("portUid", ""));
            if (!key.isBlank()) {
                map.put(key, new OutputValue(child.getString("type", "ANY"), child.getString("value", "")));
            }
        }
        return map;
    }

    /**
     * Example: tile "t1" and port "p2" give "t1|p2"; a null or blank part on either side gives "",
     * which readValueMap skips and which matches nothing in the map.
     */
    private String portKey(String tileUid, String portUid) {
        return tileUid == null || tileUid.isBlank() || portUid == null || portUid.isBlank() ? "" : tileUid + "|" + portUid;
    }

    /**
     * Returns the descriptor text: a .dhr file is read directly as UTF-8, and any other file is
     * opened as a jar and its runtime.dhr entry is read.
     */
    private String readInterfaceText(Path path) {
        Path absolute = path.toAbsolutePath();
        if (!Files.exists(absolute)) {
            throw new IllegalArgumentException("file not found");
        }
        // Lower-cased with Locale.ROOT so a name ending in .DHR also counts as a descriptor.
        if (absolute.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".dhr")) {
            try {
                return Files.readString(absolute, StandardCharsets.UTF_8);
            } catch (Exception ex) {
                throw new RuntimeException("could not read .dhr", ex);
            }
        }
        // Both the jar and the entry stream are opened with try-with-resources, so they are closed
        // on success and on failure.
        try (JarFile jar = new JarFile(absolute.toFile())) {
            ZipEntry entry = jar.getEntry(RUNTIME_DESCRIPTOR_PATH);
            if (entry == null) {
                throw new IllegalArgumentException("missing " + RUNTIME_DESCRIPTOR_PATH);
            }
            try (InputStream inputStream = jar.getInputStream(entry)) {
                return new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception ex) {
            throw new RuntimeException("could not read service jar", ex);
        }
    }

    /**
     * Adds or removes fields at the end until there is one field per input port, and keeps
     * fieldWidgets in step so new fields are drawn and clickable.
     */
    private void syncPortFields() {
        while (inputFields.size() < ports.inputs.size()) {
            TextField field = new TextField("");
            inputFields.add(field);
            fieldWidgets.add(field);
        }
        while (inputFields.size() > ports.inputs.size()) {
            TextField field = inputFields.remove(inputFields.size() - 1);
            fieldWidgets.remove(field);
            // Focus is cleared when the focused field is removed, so keys are not sent to a field
            // that is no longer drawn.
            if (focusedField == field) {
                focusedField = null;
            }
        }
    }

    /**
     * Example: a stored input "FILE:/data/in.txt" fills the field with "/data/in.txt"; when the
     * program has no stored value for the port, the field gets the value from the descriptor.
     */
    private void fillInputValues() {
        Map<String, String> map = currentValues();
        for (int index = 0; index < ports.inputs.size(); index++) {
            Port port = ports.inputs.get(index);
            String value = stripTypePrefix(map.get(port.id));
            inputFields.get(index).setText(value.isBlank() ? port.value : value);
        }
    }

    /**
     * Places one field per visible input line and gives fields of hidden lines zero bounds, which
     * drawing and hit tests skip.
     */
    private void layoutInputFields() {
        clampLineScroll();
        float fieldX = interfacePanelBounds().x + 105f;
        // Example: a 597-pixel panel gives fields starting 105 pixels in and at most 367 pixels
        // wide.
        float maxWidth = Math.max(90f, interfacePanelBounds().width - 230f);
        for (int index = 0; index < inputFields.size(); index++) {
            TextField field = inputFields.get(index);
            int line = lineForInput(index);
            if (!isLineVisible(line)) {
                field.bounds.set(0f, 0f, 0f, 0f);
                continue;
            }
            // 80 pixels are kept for a 72-pixel browse button plus its 8-pixel gap; the width
            // never drops below 90.
            float browseWidth = hasBrowseButton(ports.inputs.get(index).type) ? 80f : 0f;
            field.bounds.set(fieldX, lineY(line) - 19f, Math.max(90f, maxWidth - browseWidth), FIELD_HEIGHT);
        }
    }

    /**
     * Returns the stored inputs of the selected program, keyed by port id, or an empty map when
     * nothing valid is selected.
     */
    private Map<String, String> currentValues() {
        if (selectedProgram < 0 || selectedProgram >= snapshot.programs.size()) {
            return new LinkedHashMap<>();
        }
        return snapshot.programs.get(selectedProgram).inputs;
    }

    /**
     * Example: type "file" and value "/tmp/a" give "FILE:/tmp/a"; a null or blank type gives
     * "ANY:/tmp/a".
     */
    private String typedValue(String type, String value) {
        String normalized = type == null || type.isBlank() ? "ANY" : type.trim().toUpperCase(Locale.ROOT);
        return normalized + ":" + value;
    }

    /**
     * Removes everything up to the first colon: "FILE:C:/x" gives "C:/x". A value with no colon,
     * or with a colon at position 0 such as ":x", comes back unchanged; null or blank gives "".
     */
    private String stripTypePrefix(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }
        int colon = value.indexOf(':');
        return colon <= 0 ? value : value.substring(colon + 1);
    }

    /**
     * Stripes are chosen by absolute index, so a row keeps its stripe while the table scrolls; the
     * selected row uses the selection colour instead.
     */
    private void drawProgramRowHighlights() {
        float left = leftPanelX + 10f;
        float right = leftPanelX + leftPanelWidth - 10f;
        clampProgramScroll();
        int count = Math.min(snapshot.programs.size() - programScroll, visibleRowCount());
        for (int row = 0; row < count; row++) {
            int index = programScroll + row;
            // Even, unselected rows get no rectangle, so the panel fill shows through.
            if (index % 2 != 1 && index != selectedProgram) {
                continue;
            }
            shapes.setColor(index == selectedProgram ? Palette.selection : Palette.rowAlt);
            // The highlight spans from 15 pixels below the row's text y to 8 pixels above it.
            shapes.rect(left, rowBaseY(row), right - left, SELECTION_HEIGHT);
        }
    }

    private void drawTriggerRowHighlights() {
        float left = rightPanelX + 10f;
        float right = rightPanelX + rightPanelWidth - 10f;
        clampTriggerScroll();
        int count = Math.min(snapshot.triggers.size() - triggerScroll, visibleRowCount());
        for (int row = 0; row < count; row++) {
            int index = triggerScroll + row;
            if (index % 2 != 1 && index != selectedTrigger) {
                continue;
            }
            shapes.setColor(index == selectedTrigger ? Palette.selection : Palette.rowAlt);
            shapes.rect(left, rowBaseY(row), right - left, SELECTION_HEIGHT);
        }
    }

    private void drawButtonFills() {
        for (Button button : buttons) {
            // Each button is drawn hovered when the mouse lies inside it.
            ButtonRenderer.fill(shapes, button.bounds, false, button.bounds.contains(mouseX, mouseY));
        }
    }

    private void drawButtonOutlines() {
        for (Button button : buttons) {
            ButtonRenderer.outline(shapes, button.bounds, button.bounds.contains(mouseX, mouseY));
        }
    }

    /**
     * Draws the label right-aligned 10 pixels left of the field and then the field's own text.
     */
    private void drawFieldLabel(String label, TextField field) {
        TextDrawer.drawRightAligned(batch, font, label, field.bounds.x - 10f, textBaseline(field.bounds), Palette.text);
        field.editor.drawText(batch, font, field.bounds, Palette.text);
    }

    private void drawFieldFocus() {
        for (TextField field : fieldWidgets) {
            // Zero-width bounds mark a field hidden for this trigger type or scrolled out of the
            // ports panel.
            if (field.bounds.width <= 0f) {
                continue;
            }
            shapes.setColor(field == focusedField ? Palette.focus : Palette.border);
            RoundedShapes.outline(shapes, field.bounds, 4f);
        }
    }

    private void drawFieldBackgrounds() {
        for (TextField field : fieldWidgets) {
            if (field.bounds.width <= 0f) {
                continue;
            }
            shapes.setColor(Palette.field);
            RoundedShapes.fill(shapes, field.bounds, 4f);
            // The editor's selection is drawn in the Filled pass, over the field background and
            // under the text.
            field.editor.drawSelection(shapes, field.bounds, font);
        }
    }

    private void drawCaret() {
        // Blink: the caret shows during even 450 ms periods of the clock and hides during odd
        // ones, so it flips about twice a second.
        if (focusedField == null || System.currentTimeMillis() / 450L % 2L != 0L) {
            return;
        }
        focusedField.editor.drawCaret(shapes, focusedField.bounds, font);
    }

    private void drawScrollbars() {
        drawScrollbar(leftPanelX, leftPanelWidth, snapshot.programs.size(), programScroll);
        drawScrollbar(rightPanelX, rightPanelWidth, snapshot.triggers.size(), triggerScroll);
    }

    /**
     * Example: 12 rows with 5 visible and a 104-pixel track give a 43.3-pixel thumb; offset 0 puts
     * it at the top of the track and offset 7 at the bottom.
     */
    private void drawScrollbar(float x, float width, int total, int offset) {
        int visible = visibleRowCount();
        // No bar is drawn when every row fits or when no row fits.
        if (total <= visible || visible <= 0) {
            return;
        }
        float barX = x + width - 14f;
        float barTop = listTop + 8f;
        float trackHeight = Math.max(24f, panelTop - 88f - listTop);
        float thumbHeight = Math.max(24f, trackHeight * visible / total);
        // The fraction is inverted because y grows upward, so scrolling down moves the thumb down
        // the track.
        float thumbY = barTop + (trackHeight - thumbHeight) * (1f - offset / (float) Math.max(1, total - visible));
        shapes.setColor(Palette.field);
        shapes.rect(barX, barTop, 4f, trackHeight);
        shapes.setColor(Palette.border);
        shapes.rect(barX, thumbY, 4f, thumbHeight);
    }

    /**
     * Fills the ports panel and the input browse buttons, and adds a scroll track and thumb when
     * the port lines overflow the panel.
     */
    private void drawPortsPanel() {
        Rectangle panel = interfacePanelBounds();
        shapes.setColor(Palette.field);
        RoundedShapes.fill(shapes, panel, 4f);
        for (int index = 0; index < ports.inputs.size(); index++) {
            Rectangle browseBounds = inputBrowseBounds(index);
            if (browseBounds.width > 0f) {
                ButtonRenderer.fill(shapes, browseBounds, false, browseBounds.contains(mouseX, mouseY));
            }
        }
        // The track and thumb are only drawn when there are more lines than fit.
        if (maxLineScroll() > 0) {
            Rectangle thumb = interfaceScrollThumb();
            shapes.setColor(Palette.border);
            shapes.rect(thumb.x, panel.y + 4f, thumb.width, panel.height - 8f);
            shapes.setColor(Palette.focus);
            shapes.rect(thumb.x, thumb.y, thumb.width, thumb.height);
        }
    }

    private void drawPortOutlines() {
        Rectangle panel = interfacePanelBounds();
        shapes.setColor(Palette.border);
        RoundedShapes.outline(shapes, panel, 4f);
        for (int index = 0; index < ports.inputs.size(); index++) {
            Rectangle browseBounds = inputBrowseBounds(index);
            if (browseBounds.width > 0f) {
                ButtonRenderer.outline(shapes, browseBounds, browseBounds.contains(mouseX, mouseY));
            }
        }
    }

    private void drawProgramDropdown() {
        // The field background is drawn even when no program is chosen, so the dropdown always
        // looks like a control.
        DropdownRenderer.fillField(shapes, triggerProgramField.bounds);
        if (programDropdownOpen) {
            List<String> options = programOptions();
            DropdownRenderer.fillList(shapes, programDropdownBounds(), options.size(), programOptionIndex(options), mouseX, mouseY);
        }
    }

    private void drawTriggerTypeDropdown() {
        DropdownRenderer.fillField(shapes, triggerTypeField.bounds);
        if (triggerTypeDropdownOpen) {
            DropdownRenderer.fillList(shapes, triggerTypeDropdownBounds(), TRIGGER_TYPES.size(), triggerTypeIndex(), mouseX, mouseY);
        }
    }

    private void drawAfterDropdown() {
        // Zero width means the trigger type is not AFTER_EXECUTION and the field is hidden.
        if (afterProgramField.bounds.width <= 0f) {
            return;
        }
        DropdownRenderer.fillField(shapes, afterProgramField.bounds);
        if (afterProgramDropdownOpen) {
            List<String> options = programOptions();
            DropdownRenderer.fillList(shapes, afterProgramDropdownBounds(), options.size(), afterOptionIndex(options), mouseX, mouseY);
        }
    }

    private void drawProgramDropdownButton() {
        DropdownRenderer.outlineField(shapes, triggerProgramField.bounds, programDropdownOpen || triggerProgramField.bounds.contains(mouseX, mouseY));
        if (programDropdownOpen) {
            DropdownRenderer.outlineList(shapes, programDropdownBounds());
        }
    }

    private void drawTriggerTypeDropdownButton() {
        DropdownRenderer.outlineField(shapes, triggerTypeField.bounds, triggerTypeDropdownOpen || triggerTypeField.bounds.contains(mouseX, mouseY));
        if (triggerTypeDropdownOpen) {
            DropdownRenderer.outlineList(shapes, triggerTypeDropdownBounds());
        }
    }

    private void drawAfterDropdownButton() {
        if (afterProgramField.bounds.width <= 0f) {
            return;
        }
        DropdownRenderer.outlineField(shapes, afterProgramField.bounds, afterProgramDropdownOpen || afterProgramField.bounds.contains(mouseX, mouseY));
        if (afterProgramDropdownOpen) {
            DropdownRenderer.outlineList(shapes, afterProgramDropdownBounds());
        }
    }

    private void drawProgramDropdownText() {
        // Shows the chosen program, or <select> when the field text names no program in the
        // snapshot.
        DropdownRenderer.drawFieldText(batch, font, triggerProgramField.bounds, triggerProgramLabel());
        if (programDropdownOpen) {
            DropdownRenderer.drawListText(batch, font, programDropdownBounds(), programOptions());
        }
    }

    private void drawTriggerTypeDropdownText() {
        DropdownRenderer.drawFieldText(batch, font, triggerTypeField.bounds, triggerType());
        if (triggerTypeDropdownOpen) {
            DropdownRenderer.drawListText(batch, font, triggerTypeDropdownBounds(), TRIGGER_TYPES);
        }
    }

    private void drawAfterDropdownText() {
        if (afterProgramField.bounds.width <= 0f) {
            return;
        }
        DropdownRenderer.drawFieldText(batch, font, afterProgramField.bounds, afterProgramLabel());
        if (afterProgramDropdownOpen) {
            DropdownRenderer.drawListText(batch, font, afterProgramDropdownBounds(), programOptions());
        }
    }

    /**
     * Pass that runs after the labels; the condition list is drawn only here, so it always lies
     * over the labels.
     */
    private void drawDropdownFills() {
        if (programDropdownOpen) {
            List<String> options = programOptions();
            DropdownRenderer.fillList(shapes, programDropdownBounds(), options.size(), programOptionIndex(options), mouseX, mouseY);
        }
        if (triggerTypeDropdownOpen) {
            DropdownRenderer.fillList(shapes, triggerTypeDropdownBounds(), TRIGGER_TYPES.size(), triggerTypeIndex(), mouseX, mouseY);
        }
        if (afterProgramDropdownOpen) {
            List<String> options = programOptions();
            DropdownRenderer.fillList(shapes, afterProgramDropdownBounds(), options.size(), afterOptionIndex(options), mouseX, mouseY);
        }
        if (conditionDropdownOpen) {
            DropdownRenderer.fillList(shapes, conditionDropdownBounds(), CONDITION_MODES.size(), conditionIndex(), mouseX, mouseY);
        }
    }

    private void drawDropdownOutlines() {
        if (programDropdownOpen) {
            DropdownRenderer.outlineList(shapes, programDropdownBounds());
        }
        if (triggerTypeDropdownOpen) {
            DropdownRenderer.outlineList(shapes, triggerTypeDropdownBounds());
        }
        if (afterProgramDropdownOpen) {
            DropdownRenderer.outlineList(shapes, afterProgramDropdownBounds());
        }
        if (conditionDropdownOpen) {
            DropdownRenderer.outlineList(shapes, conditionDropdownBounds());
        }
    }

    private void drawDropdownText() {
        if (programDropdownOpen) {
            DropdownRenderer.drawListText(batch, font, programDropdownBounds(), programOptions());
        }
        if (triggerTypeDropdownOpen) {
            DropdownRenderer.drawListText(batch, font, triggerTypeDropdownBounds(), TRIGGER_TYPES);
        }
        if (afterProgramDropdownOpen) {
            DropdownRenderer.drawListText(batch, font, afterProgramDropdownBounds(), programOptions());
        }
        if (conditionDropdownOpen) {
            DropdownRenderer.drawListText(batch, font, conditionDropdownBounds(), CONDITION_MODES);
        }
    }

    private void drawDropdownLabel(String label, Rectangle rectangle) {
        // Only the label; the field text itself comes from DropdownRenderer.drawFieldText.
        TextDrawer.drawRightAligned(batch, font, label, rectangle.x - 10f, textBaseline(rectangle), Palette.text);
    }

    /**
     * Nothing is drawn when the line lies outside the scrolled window.
     */
    private void drawSectionHeader(String label, int line) {
        if (!isLineVisible(line)) {
            return;
        }
        TextDrawer.drawText(batch, font, label, interfacePanelBounds().x + 8f, lineY(line), Palette.textMuted);
    }

    /**
     * Indented 88 pixels to line up with the output id column.
     */
    private void drawEmptyRow(String label, int line) {
        if (!isLineVisible(line)) {
            return;
        }
        TextDrawer.drawText(batch, font, label, interfacePanelBounds().x + 88f, lineY(line), Palette.textMuted);
    }

    /**
     * Centres the caption in the given rectangle; the rectangle has to match the addButton call in
     * layoutWidgets for the caption to sit on its button.
     */
    private void drawButtonLabel(String label, float x, float y, float width, float height, Runnable action) {
        TextDrawer.drawCentered(batch, font, label, x + width * 0.5f, y + height * 0.5f, Palette.text);
    }

    /**
     * Stores a new Rectangle for each button, so later changes to field bounds do not move buttons
     * already added this frame.
     */
    private void addButton(float x, float y, float width, float height, Runnable action) {
        buttons.add(new Button(new Rectangle(x, y, width, height), action));
    }

    private void fillPanel(float x, float y, float width, float height) {
        shapes.setColor(Palette.panel);
        // Panels use a 5-pixel corner radius, fields 4 and swatches 3.
        RoundedShapes.fillArea(shapes, x, y, width, height, 5f);
    }

    private void strokePanel(float x, float y, float width, float height) {
        shapes.setColor(Palette.outline);
        RoundedShapes.outlineArea(shapes, x, y, width, height, 5f);
    }

    /**
     * A 16-pixel box 14 pixels right of the ID field, raised 6 pixels so it sits centred on the
     * 28-pixel field height.
     */
    private Rectangle enabledCheckBounds() {
        return new Rectangle(programIdField.bounds.x + programIdField.bounds.width + 14f, programIdField.bounds.y + 6f, 16f, 16f);
    }

    private Rectangle triggerCheckBounds() {
        return new Rectangle(triggerIdField.bounds.x + triggerIdField.bounds.width + 14f, triggerIdField.bounds.y + 6f, 16f, 16f);
    }

    private void drawCheckBoxes() {
        CheckBoxRenderer.fill(shapes, enabledCheckBounds(), programEnabled);
        CheckBoxRenderer.fill(shapes, triggerCheckBounds(), triggerEnabled);
    }

    private void drawCheckLabel(Rectangle rectangle, String label) {
        // Label starts 24 pixels right of the box: 16 for the box and an 8-pixel gap.
        TextDrawer.drawText(batch, font, label, rectangle.x + 24f, textBaseline(rectangle), Palette.text);
    }

    /**
     * Picks a colour from the level word between spaces. appendLog puts the time and two spaces
     * first, so "12:00:01  ERROR boom" contains " ERROR " and is drawn in the error colour; an
     * INFO line falls through to the muted colour.
     */
    private Color logColor(String line) {
        if (line.contains(" ERROR ")) {
            return Palette.error;
        }
        if (line.contains(" WARNING ")) {
            return Palette.warning;
        }
        if (line.contains(" SUCCESS ")) {
            return Palette.success;
        }
        return Palette.textMuted;
    }

    private int visibleRowCount() {
        // Example: rowY(0) 598 and listTop 478 give (598 - 478 + 8) / 25 = 5.12, so 5 rows fit; a
        // very small window gives 0.
        return Math.max(0, (int) ((rowY(0) - listTop + 8f) / ROW_SPACING));
    }

    private int maxProgramScroll() {
        // Example: 12 programs with 5 visible rows allow a scroll of at most 7.
        return Math.max(0, snapshot.programs.size() - visibleRowCount());
    }

    private int maxTriggerScroll() {
        return Math.max(0, snapshot.triggers.size() - visibleRowCount());
    }

    private void clampProgramScroll() {
        programScroll = Math.max(0, Math.min(programScroll, maxProgramScroll()));
    }

    private void clampTriggerScroll() {
        triggerScroll = Math.max(0, Math.min(triggerScroll, maxTriggerScroll()));
    }

    /**
     * Scrolls the least needed to show the selected row. Example: 5 visible rows, programScroll 0
     * and selection 7 give a scroll of 7 - 5 + 1 = 3, showing rows 3 to 7 with the selection at
     * the bottom.
     */
    private void scrollToProgram() {
        if (selectedProgram < 0) {
            return;
        }
        if (selectedProgram < programScroll) {
            programScroll = selectedProgram;
        } else if (selectedProgram >= programScroll + visibleRowCount()) {
            // Math.max(1, ...) keeps the result at the selected index when no row fits.
            programScroll = selectedProgram - Math.max(1, visibleRowCount()) + 1;
        }
        clampProgramScroll();
    }

    private void scrollToTrigger() {
        if (selectedTrigger < 0) {
            return;
        }
        if (selectedTrigger < triggerScroll) {
            triggerScroll = selectedTrigger;
        } else if (selectedTrigger >= triggerScroll + visibleRowCount()) {
            triggerScroll = selectedTrigger - Math.max(1, visibleRowCount()) + 1;
        }
        clampTriggerScroll();
    }

    /**
     * Arrows move the program list when it was last used or when there are no triggers; either way
     * the key counts as handled.
     */
    private boolean handleArrowKey(int delta) {
        if (selectingPrograms || snapshot.triggers.isEmpty()) {
            moveProgramSelection(delta);
            return true;
        }
        moveTriggerSelection(delta);
        return true;
    }

    /**
     * Moves the selection by delta and loads the program into the form. With nothing selected,
     * DOWN (+1) starts at index 0 and UP (-1) at the last index; the result is clamped to the
     * list.
     */
    private void moveProgramSelection(int delta) {
        if (snapshot.programs.isEmpty()) {
            return;
        }
        int current = selectedProgram;
        if (current < 0 || current >= snapshot.programs.size()) {
            current = delta > 0 ? -1 : snapshot.programs.size();
        }
        selectedProgram = Math.max(0, Math.min(snapshot.programs.size() - 1, current + delta));
        loadProgramIntoForm(selectedProgram);
        scrollToProgram();
        selectingPrograms = true;
    }

    private void moveTriggerSelection(int delta) {
        if (snapshot.triggers.isEmpty()) {
            return;
        }
        int current = selectedTrigger;
        if (current < 0 || current >= snapshot.triggers.size()) {
            current = delta > 0 ? -1 : snapshot.triggers.size();
        }
        selectedTrigger = Math.max(0, Math.min(snapshot.triggers.size() - 1, current + delta));
        loadTriggerIntoForm(selectedTrigger);
        scrollToTrigger();
        selectingPrograms = false;
    }

    /**
     * The area stops 40 pixels below panelTop so clicks on the panel title and its buttons are not
     * treated as row clicks.
     */
    private boolean inProgramList(float x, float y) {
        return x >= leftPanelX + 10f && x <= leftPanelX + leftPanelWidth - 10f && y >= listTop && y <= panelTop - 40f;
    }

    private boolean inTriggerList(float x, float y) {
        return x >= rightPanelX + 10f && x <= rightPanelX + rightPanelWidth - 10f && y >= listTop && y <= panelTop - 40f;
    }

    private float tableHeaderY() {
        // Column headers sit 48 pixels below the panel top and 24 pixels above the first row.
        return panelTop - 48f;
    }

    private float rowY(int row) {
        // Text y of a table row counted from the top of the visible window: with panelTop 670, row
        // 0 is at 598 and row 1 at 573.
        return panelTop - CONTENT_OFFSET - row * ROW_SPACING;
    }

    private float rowBaseY(int row) {
        return rowY(row) - 15f;
    }

    /**
     * Maps a y position to a visible row index, or -1. Example with rowY(0) 598: y 570 gives (606
     * - 570) / 25 = 1, and row 1's band 558 to 581 contains 570, so the result is 1. The count
     * argument is the number of rows left after the scroll offset.
     */
    private int rowAt(float y, int count) {
        int row = (int) ((rowY(0) + 8f - y) / ROW_SPACING);
        if (row < 0 || row >= count || row >= visibleRowCount()) {
            return -1;
        }
        // The second test rejects points between the band of one row and the next.
        return y >= rowBaseY(row) && y <= rowBaseY(row) + SELECTION_HEIGHT ? row : -1;
    }

    private float textBaseline(Rectangle rectangle) {
        // Example: a field at y 100 with height 28 gives round(100 + 14 + 4) = 118.
        return Math.round(rectangle.y + rectangle.height * 0.5f + 4f);
    }

    /**
     * Fills the detail panel below the max-steps field. Example with panelsY 166: the field is at
     * 332, so the panel runs from 176 to 324, 148 pixels tall; it never gets shorter than 84.
     */
    private Rectangle interfacePanelBounds() {
        float top = maxStepsField.bounds.y - 8f;
        float bottom = panelsY + 10f;
        return new Rectangle(leftPanelX + 14f, bottom, leftPanelWidth - 28f, Math.max(84f, top - bottom));
    }

    private int lineForInput(int index) {
        return 1 + index;
    }

    private int outputHeaderLine() {
        return 1 + Math.max(1, ports.inputs.size());
    }

    private int totalLineCount() {
        return outputHeaderLine() + 1 + Math.max(1, ports.outputs.size());
    }

    private int visibleLineCount() {
        // Example: a 148-pixel panel fits 148 / 34 = 4 lines; at least one line is always counted.
        return Math.max(1, (int) (interfacePanelBounds().height / IO_ROW_HEIGHT));
    }

    private int maxLineScroll() {
        // Example: 7 lines with 4 visible allow a scroll of 3.
        return Math.max(0, totalLineCount() - visibleLineCount());
    }

    private void clampLineScroll() {
        ioScrollOffset = Math.max(0, Math.min(ioScrollOffset, maxLineScroll()));
    }

    private boolean isLineVisible(int line) {
        int offset = line - ioScrollOffset;
        return offset >= 0 && offset < visibleLineCount();
    }

    private float lineY(int line) {
        Rectangle panel = interfacePanelBounds();
        // Line y is measured down from 9 pixels below the panel top, 34 pixels per line, after the
        // scroll offset.
        return panel.y + panel.height - 9f - (line - ioScrollOffset) * IO_ROW_HEIGHT;
    }

    /**
     * Example: a 148-pixel panel with 4 of 7 lines visible gives a 140 track, an 80-pixel thumb
     * and 60 of travel; at full scroll the thumb sits 4 pixels above the panel bottom.
     */
    private Rectangle interfaceScrollThumb() {
        Rectangle panel = interfacePanelBounds();
        int total = totalLineCount();
        int visible = visibleLineCount();
        float trackHeight = panel.height - 8f;
        float thumbHeight = Math.max(18f, trackHeight * visible / Math.max(visible, total));
        float travel = Math.max(1f, trackHeight - thumbHeight);
        float scrollFraction = maxLineScroll() <= 0 ? 0f : ioScrollOffset / (float) maxLineScroll();
        return new Rectangle(panel.x + panel.width - 7f, panel.y + panel.height - 4f - thumbHeight - travel * scrollFraction, 3f, thumbHeight);
    }

    /**
     * Returns an empty rectangle when the index is out of range, the type has no button or the
     * field is hidden; callers check width > 0 for this case.
     */
    private Rectangle inputBrowseBounds(int index) {
        if (index < 0 || index >= ports.inputs.size() || index >= inputFields.size()) {
            return new Rectangle();
        }
        if (!hasBrowseButton(ports.inputs.get(index).type)) {
            return new Rectangle();
        }
        TextField field = inputFields.get(index);
        if (field.bounds.width <= 0f) {
            return new Rectangle();
        }
        // The 72-pixel button sits 8 pixels right of its field, which is the 80 pixels
        // layoutInputFields held back.
        return new Rectangle(field.bounds.x + field.bounds.width + 8f, field.bounds.y, 72f, FIELD_HEIGHT);
    }

    private float portTypeX(TextField field, Rectangle browseBounds) {
        // The port type text goes 10 pixels right of the browse button when there is one,
        // otherwise 10 pixels right of the field.
        return browseBounds.width > 0f ? browseBounds.x + browseBounds.width + 10f : field.bounds.x + field.bounds.width + 10f;
    }

    private boolean hasBrowseButton(String type) {
        String normalized = normalizeType(type);
        // FILE and DIR open the file dialog and COLOR opens the color picker, as dispatched in
        // browseInputPath.
        return "FILE".equals(normalized) || "DIR".equals(normalized) || "COLOR".equals(normalized);
    }

    private String browseLabel(String type) {
        return "COLOR".equals(normalizeType(type)) ? "Pick" : "Browse";
    }

    private ServiceClient.ServiceValue cachedValue(String id) {
        // Keyed by the form's id text, so values shown follow the id being edited even before it
        // is saved.
        String programId = programIdField.text().trim();
        Map<String, ServiceClient.ServiceValue> map = valueCache.get(programId);
        return map == null ? null : map.get(id);
    }

    private String normalizeType(String type) {
        // Null becomes ANY; otherwise trimmed and upper-cased, so " file " counts as FILE.
        return type == null ? "ANY" : type.trim().toUpperCase(Locale.ROOT);
    }

    /**
     * Returns the first input whose browse button contains the point, or -1.
     */
    private int inputBrowseAt(float x, float y) {
        for (int index = 0; index < ports.inputs.size(); index++) {
            Rectangle bounds = inputBrowseBounds(index);
            if (bounds.width > 0f && bounds.contains(x, y)) {
                return index;
            }
        }
        return -1;
    }

    private Rectangle triggerTypeDropdownBounds() {
        // DropdownRenderer places the list relative to the field inside the right detail panel,
        // sized for the option count.
        return DropdownRenderer.listBounds(new Rectangle(rightPanelX, panelsY, rightPanelWidth, PANEL_HEIGHT), triggerTypeField.bounds, TRIGGER_TYPES.size());
    }

    private Rectangle programDropdownBounds() {
        return DropdownRenderer.listBounds(new Rectangle(rightPanelX, panelsY, rightPanelWidth, PANEL_HEIGHT), triggerProgramField.bounds, programOptions().size());
    }

    private Rectangle afterProgramDropdownBounds() {
        return DropdownRenderer.listBounds(new Rectangle(rightPanelX, panelsY, rightPanelWidth, PANEL_HEIGHT), afterProgramField.bounds, programOptions().size());
    }

    private Rectangle hotfolderBrowseBounds() {
        return new Rectangle(hotfolderField.bounds.x + hotfolderField.bounds.width + 8f, hotfolderField.bounds.y, 38f, FIELD_HEIGHT);
    }

    private Rectangle conditionPresetBounds() {
        return new Rectangle(conditionField.bounds.x + conditionField.bounds.width + 8f, conditionField.bounds.y, 74f, FIELD_HEIGHT);
    }

    /**
     * A 184-pixel list of 66 pixels (3 options at 22 each), right-aligned with the Preset button
     * but kept inside the panel's left margin. It opens below the button, or above it when it
     * would end less than 8 pixels above panelsY.
     */
    private Rectangle conditionDropdownBounds() {
        Rectangle preset = conditionPresetBounds();
        float width = 184f;
        float left = Math.max(rightPanelX + 14f, preset.x + preset.width - width);
        float height = CONDITION_MODES.size() * 22f;
        float y = preset.y - height;
        if (y < panelsY + 8f) {
            y = preset.y + preset.height;
        }
        return new Rectangle(left, y, width, height);
    }

    private int triggerTypeIndex() {
        int index = TRIGGER_TYPES.indexOf(triggerType());
        // Falls back to 0, the TIMER entry, matching triggerType's fallback.
        return index < 0 ? 0 : index;
    }

    /**
     * Example: "" gives 0, "exists:/in" gives 1, "not-exists:/in" gives 2, and any other text
     * gives -1 so no option is highlighted. "not-exists:" never starts with "exists:", so the test
     * order does not matter.
     */
    private int conditionIndex() {
        String value = conditionField.text().trim();
        if (value.isBlank()) {
            return 0;
        }
        if (value.startsWith("exists:")) {
            return 1;
        }
        if (value.startsWith("not-exists:")) {
            return 2;
        }
        return -1;
    }

    private int programOptionIndex(List<String> options) {
        // -1 when the field text is not an id in the snapshot, so no option is highlighted.
        return options.indexOf(selectedTriggerProgram());
    }

    private int afterOptionIndex(List<String> options) {
        return options.indexOf(selectedAfterProgram());
    }

    /**
     * Ids of programs with a non-blank id, in snapshot order; with none, a one-item list "<no
     * programs>" keeps the dropdown from being empty, and selectTriggerProgram turns that entry
     * into an empty field.
     */
    private List<String> programOptions() {
        List<String> options = new ArrayList<>();
        for (Program program : snapshot.programs) {
            if (program.id != null && !program.id.isBlank()) {
                options.add(program.id);
            }
        }
        if (options.isEmpty()) {
            return List.of("<no programs>");
        }
        return options;
    }

    private String triggerProgramLabel() {
        String id = selectedTriggerProgram();
        return id.isBlank() ? "<select>" : id;
    }

    private String afterProgramLabel() {
        String id = selectedAfterProgram();
        return id.isBlank() ? "<select>" : id;
    }

    /**
     * Returns the field text only when it equals the id of a program in the current snapshot,
     * otherwise "", so a trigger is never saved with an id missing from the snapshot.
     */
    private String selectedTriggerProgram() {
        String id = triggerProgramField.text().trim();
        for (Program program : snapshot.programs) {
            if (program.id != null && program.id.equals(id)) {
                return id;
            }
        }
        return "";
    }

    /**
     * Sets the field to the id when it exists in the snapshot and clears it for null, the "<no
     * programs>" entry or an unknown id.
     */
    private void selectTriggerProgram(String id) {
        if (id == null || id.equals("<no programs>")) {
            triggerProgramField.setText("");
            return;
        }
        for (Program program : snapshot.programs) {
            if (program.id != null && program.id.equals(id)) {
                triggerProgramField.setText(id);
                return;
            }
        }
        triggerProgramField.setText("");
    }

    private String selectedAfterProgram() {
        String id = afterProgramField.text().trim();
        for (Program program : snapshot.programs) {
            if (program.id != null && program.id.equals(id)) {
                return id;
            }
        }
        return "";
    }

    private void selectAfterProgram(String id) {
        if (id == null || id.equals("<no programs>")) {
            afterProgramField.setText("");
            return;
        }
        for (Program program : snapshot.programs) {
            if (program.id != null && program.id.equals(id)) {
                afterProgramField.setText(id);
                return;
            }
        }
        afterProgramField.setText("");
    }

    private boolean isHotfolderTrigger() {
        return "HOTFOLDER".equals(triggerType());
    }

    private boolean isAfterExecutionTrigger() {
        return "AFTER_EXECUTION".equals(triggerType());
    }

    /**
     * One-line text for the Action column, for example "Hotfolder: /in | Condition: exists:/in/go"
     * or "Interval: 60000"; unknown types show "Action: " followed by the type.
     */
    private String describeTrigger(Trigger trigger) {
        if (trigger == null) {
            return "";
        }
        if ("HOTFOLDER".equalsIgnoreCase(trigger.type)) {
            return "Hotfolder: " + (trigger.hotfolder == null || trigger.hotfolder.isBlank() ? "<not set>" : trigger.hotfolder)
                + (trigger.condition == null || trigger.condition.isBlank() ? "" : " | Condition: " + trigger.condition);
        }
        if ("TIMER".equalsIgnoreCase(trigger.type)) {
            return "Interval: " + trigger.interval;
        }
        if ("AFTER_EXECUTION".equalsIgnoreCase(trigger.type)) {
            // The after-program id comes from readTriggerExtra, the same value saveTrigger stores
            // through writeTriggerExtra.
            String after = readTriggerExtra(trigger);
            return "After: " + (after.isBlank() ? "<not set>" : after);
        }
        return "Action: " + (trigger.type == null || trigger.type.isBlank() ? "<unknown>" : trigger.type);
    }

    // The extra field is accessed reflectively; a missing field yields an empty value.
    private String readTriggerExtra(Trigger trigger) {
        if (trigger == null) {
            return "";
        }
        try {
            Object value = Trigger.class.getField("f").get(trigger);
            return value == null ? "" : String.valueOf(value);
        } catch (ReflectiveOperationException ignored) {
            return "";
        }
    }

    /**
     * Counterpart of readTriggerExtra; saveTrigger calls it for every trigger type, with an empty
     * string unless the type is AFTER_EXECUTION. A null value is stored as "".
     */
    private void writeTriggerExtra(Trigger trigger, String value) {
        if (trigger == null) {
            return;
        }
        try {
            Trigger.class.getField("f").set(trigger, value == null ? "" : value);
        } catch (ReflectiveOperationException ignored) {
        }
    }

    private String triggerType() {
        // Upper-cased before the check so "timer" typed in lower case still counts as TIMER;
        // anything else becomes TIMER.
        String type = triggerTypeField.text().trim().toUpperCase();
        return TRIGGER_TYPES.contains(type) ? type : "TIMER";
    }

    /**
     * Types not in TRIGGER_TYPES are written as TIMER, so the field never holds an unknown type.
     */
    private void setTriggerType(String type) {
        triggerTypeField.setText(TRIGGER_TYPES.contains(type) ? type : "TIMER");
    }

    private void refreshServices() {
        // Read before going async, so the worker does not read the field while it is edited.
        String url = serviceUrlField.text();
        // runAsync shows "Refreshing..." and ignores the call while another task is running.
        runAsync("Refreshing", () -> {
            client.setBaseUrl(url);
            ServiceSnapshot loaded = client.loadSnapshot();
            Gdx.app.postRunnable(() -> {
                // A full reload resets both selections to the first entry and both tables to the
                // top, then fills the forms from those entries.
                snapshot = loaded;
                selectedProgram = snapshot.programs.isEmpty() ? -1 : 0;
                selectedTrigger = snapshot.triggers.isEmpty() ? -1 : 0;
                programScroll = 0;
                triggerScroll = 0;
                loadProgramIntoForm(selectedProgram);
                loadTriggerIntoForm(selectedTrigger);
                // The service reports its own host and port, which replace whatever was typed in
                // the footer fields.
                hostField.setText(snapshot.host);
                portField.setText(String.valueOf(snapshot.port));
                status = "Connected";
                appendLog("INFO connected to " + client.baseUrl());
                pollEvents();
            });
        });
    }

    private void saveConfig() {
        // Read before going async, so the worker touches neither the form nor the shared snapshot.
        ServiceSnapshot config = new ServiceSnapshot();
        config.host = hostField.text().trim().isEmpty() ? "127.0.0.1" : hostField.text().trim();
        config.port = parseIntOr(portField.text(), 8765);
        runAsync("Saving config", () -> {
            ServiceSnapshot loaded = client.saveConfig(config);
            Gdx.app.postRunnable(() -> {
                snapshot = loaded;
                status = "Config saved";
                appendLog("SUCCESS config saved");
            });
        });
    }

    private void resetProgramForm() {
        // Clears the program form and its ports without a service call; setting loadedPath to ""
        // with an empty path makes the next reloadInterface call return early.
        selectedProgram = -1;
        programIdField.setText("");
        programPathField.setText("");
        maxStepsField.setText("100000");
        loadedPath = "";
        ioScrollOffset = 0;
        ports.inputs.clear();
        ports.outputs.clear();
        loadError = "";
        syncPortFields();
        programEnabled = true;
    }

    private void saveProgram() {
        // The form is read on the render thread before the task is queued, so the worker only
        // touches this Program object.
        Program program = readProgramForm();
        runAsync("Saving program", () -> {
            ServiceSnapshot loaded = client.saveProgram(program);
            Gdx.app.postRunnable(() -> {
                snapshot = loaded;
                // The program is found again by id in the new snapshot, so the selection follows
                // it wherever the service puts it; -1 resets the form.
                selectedProgram = programIndexOf(program.id);
                scrollToProgram();
                loadProgramIntoForm(selectedProgram);
                appendLog("SUCCESS program saved: " + program.id);
            });
        });
    }

    private void deleteProgram() {
        // Needs a valid selected row; the id to delete comes from the snapshot, not from the form
        // text.
        if (selectedProgram < 0 || selectedProgram >= snapshot.programs.size()) {
            return;
        }
        String programId = snapshot.programs.get(selectedProgram).id;
        runAsync("Deleting program", () -> {
            ServiceSnapshot loaded = client.deleteProgram(programId);
            Gdx.app.postRunnable(() -> {
                snapshot = loaded;
                // After a delete the first program is selected, or none when the list is empty.
                selectedProgram = snapshot.programs.isEmpty() ? -1 : 0;
                clampProgramScroll();
                scrollToProgram();
                loadProgramIntoForm(selectedProgram);
                appendLog("SUCCESS program deleted: " + programId);
            });
        });
    }

    /**
     * Saves the form first and then runs, both in one worker task, so the run uses the values
     * shown in the form; a blank id does nothing.
     */
    private void runProgram() {
        Program program = readProgramForm();
        if (program.id.isBlank()) {
            return;
        }
        runAsync("Running program", () -> {
            ServiceSnapshot loaded = client.saveProgram(program);
            ServiceClient.RunResult result = client.runProgram(program.id);
            Gdx.app.postRunnable(() -> {
                snapshot = loaded;
                selectedProgram = programIndexOf(program.id);
                scrollToProgram();
                // Run results are copied into the value cache under the program id, so the outputs
                // panel shows them at once.
                valueCache.put(program.id, new LinkedHashMap<>(result.values));
                appendLog("SUCCESS manual run: " + result.summary());
            });
        });
    }

    private Program readProgramForm() {
        Program program = new Program();
        program.id = programIdField.text().trim();
        program.path = programPathField.text().trim();
        program.enabled = programEnabled;
        // An empty or unparsable step count becomes 100000.
        program.maxSteps = parseIntOr(maxStepsField.text(), 100000);
        collectInputValues(program);
        return program;
    }

    private void browseProgramPath() {
        closeDropdowns();
        // Opens the file dialog in jar-only mode, starting from the directory of the current path.
        fileDialog.openJarPicker(programPathField.text());
    }

    private void browseHotfolder() {
        closeDropdowns();
        fileDialog.openDirectoryPicker(hotfolderField.text());
    }

    /**
     * Opens the chooser for one input port: a file or directory dialog for FILE and DIR, the color
     * picker for COLOR; the chosen value is later written into that port's field by its index.
     */
    private void browseInputPath(int index) {
        if (index < 0 || index >= ports.inputs.size() || index >= inputFields.size()) {
            return;
        }
        closeDropdowns();
        String type = normalizeType(ports.inputs.get(index).type);
        if ("FILE".equals(type)) {
            fileDialog.openInputFile(index, inputFields.get(index).text());
        } else if ("DIR".equals(type)) {
            fileDialog.openInputDirectory(index, inputFields.get(index).text());
        } else if ("COLOR".equals(type)) {
            colorPicker.open(index, inputFields.get(index).text());
        }
    }

    private void openConditionDropdown() {
        closeDropdowns();
        // closeDropdowns runs first, so this list is the only one open.
        conditionDropdownOpen = true;
    }

    /**
     * Also drops keyboard focus from every field.
     */
    private void closeDropdowns() {
        focusedField = null;
        for (TextField field : fieldWidgets) {
            field.editor.setFocused(false);
        }
        programDropdownOpen = false;
        triggerTypeDropdownOpen = false;
        afterProgramDropdownOpen = false;
        conditionDropdownOpen = false;
    }

    /**
     * Keeps the path and swaps the prefix. Example: "exists:/data" with mode 2 becomes
     * "not-exists:/data"; mode 0 clears the field and the path with it.
     */
    private void applyConditionMode(int mode) {
        String path = stripConditionPrefix(conditionField.text());
        if (mode == 0) {
            conditionField.setText("");
        } else if (mode == 1) {
            conditionField.setText("exists:" + path);
        } else if (mode == 2) {
            conditionField.setText("not-exists:" + path);
        }
    }

    /**
     * Example: " exists: /in " gives "/in"; text with neither prefix is returned trimmed.
     */
    private String stripConditionPrefix(String value) {
        String trimmed = value == null ? "" : value.trim();
        if (trimmed.startsWith("exists:")) {
            return trimmed.substring("exists:".length()).trim();
        }
        if (trimmed.startsWith("not-exists:")) {
            return trimmed.substring("not-exists:".length()).trim();
        }
        return trimmed;
    }

    /**
     * Starts a new trigger form with both program dropdowns on the first program, type TIMER and a
     * 60000 interval.
     */
    private void resetTriggerForm() {
        selectedTrigger = -1;
        triggerIdField.setText("");
        selectTriggerProgram(snapshot.programs.isEmpty() ? "" : snapshot.programs.get(0).id);
        selectAfterProgram(snapshot.programs.isEmpty() ? "" : snapshot.programs.get(0).id);
        setTriggerType("TIMER");
        intervalField.setText("60000");
        hotfolderField.setText("");
        conditionField.setText("");
        triggerEnabled = true;
    }

    private void saveTrigger() {
        // Only the fields that matter for the chosen type are filled from the form; the rest are
        // cleared so no stale hotfolder, condition or after-program travels with the trigger.
        Trigger trigger = new Trigger();
        trigger.id = triggerIdField.text().trim();
        trigger.programId = selectedTriggerProgram();
        trigger.type = triggerType();
        trigger.enabled = triggerEnabled;
        if ("HOTFOLDER".equals(trigger.type)) {
            // HOTFOLDER and AFTER_EXECUTION keep the interval of the selected trigger, or 60000
            // for a new one, instead of parsing the hidden interval field.
            trigger.interval = selectedTrigger >= 0 && selectedTrigger < snapshot.triggers.size() ? snapshot.triggers.get(selectedTrigger).interval : 60000L;
            writeTriggerExtra(trigger, "");
            trigger.hotfolder = hotfolderField.text().trim();
            trigger.condition = conditionField.text().trim();
        } else if ("AFTER_EXECUTION".equals(trigger.type)) {
            trigger.interval = selectedTrigger >= 0 && selectedTrigger < snapshot.triggers.size() ? snapshot.triggers.get(selectedTrigger).interval : 60000L;
            writeTriggerExtra(trigger, selectedAfterProgram());
            trigger.hotfolder = "";
            trigger.condition = "";
        } else {
            // An empty or unparsable interval becomes 60000.
            trigger.interval = parseLongOr(intervalField.text(), 60000L);
            writeTriggerExtra(trigger, "");
            trigger.hotfolder = "";
            trigger.condition = "";
        }
        runAsync("Saving trigger", () -> {
            ServiceSnapshot loaded = client.saveTrigger(trigger);
            Gdx.app.postRunnable(() -> {
                snapshot = loaded;
                // As with programs, the trigger is found again by id in the new snapshot.
                selectedTrigger = triggerIndexOf(trigger.id);
                scrollToTrigger();
                loadTriggerIntoForm(selectedTrigger);
                appendLog("SUCCESS trigger saved: " + trigger.id);
            });
        });
    }

    private void deleteTrigger() {
        // Needs a valid selected row; the id comes from the snapshot entry.
        if (selectedTrigger < 0 || selectedTrigger >= snapshot.triggers.size()) {
            return;
        }
        String triggerId = snapshot.triggers.get(selectedTrigger).id;
        runAsync("Deleting trigger", () -> {
            ServiceSnapshot loaded = client.deleteTrigger(triggerId);
            Gdx.app.postRunnable(() -> {
                snapshot = loaded;
                selectedTrigger = snapshot.triggers.isEmpty() ? -1 : 0;
                clampTriggerScroll();
                scrollToTrigger();
                loadTriggerIntoForm(selectedTrigger);
                appendLog("SUCCESS trigger deleted: " + triggerId);
            });
        });
    }

    /**
     * Fetches new events and, when a program is selected, its current values; unlike runAsync it
     * does not set busy or change the status text.
     */
    private void pollEvents() {
        // No poll while a runAsync task is running.
        if (busy) {
            return;
        }
        // The program id and the URL are captured here, so the worker task never reads
        // selectedProgram, snapshot or the URL field.
        String programId = selectedProgram >= 0 && selectedProgram < snapshot.programs.size() ? snapshot.programs.get(selectedProgram).id : "";
        String url = serviceUrlField.text();
        worker.submit(() -> {
            try {
                client.setBaseUrl(url);
                List<ServiceClient.ServiceEvent> events = client.events(lastEventId);
                // A failed value fetch returns null instead of throwing, so it does not discard
                // events fetched before it.
                Map<String, ServiceClient.ServiceValue> values = fetchProgramValues(programId);
                // Nothing is posted to the render thread when there is no new event and no value
                // map.
                if (events.isEmpty() && values == null) {
                    return;
                }
                Gdx.app.postRunnable(() -> {
                    // Two polls queued back to back both ask after the same id, so events that an
                    // earlier poll has already logged are skipped.
                    long loggedId = lastEventId;
                    for (ServiceClient.ServiceEvent event : events) {
                        if (event.id <= loggedId) {
                            continue;
                        }
                        lastEventId = Math.max(lastEventId, event.id);
                        appendLog(event.level + " " + event.source + " " + event.message);
                    }
                    if (values != null) {
                        // The values are stored under the id captured before the fetch, even if
                        // the selection changed in the meantime.
                        valueCache.put(programId, new LinkedHashMap<>(values));
                    }
                });
            } catch (Exception ignored) {
                // failed polls are ignored
            }
        });
    }

    /**
     * Returns null for a blank id or a failed call; an empty map is a real answer and still
     * replaces the cached values.
     */
    private Map<String, ServiceClient.ServiceValue> fetchProgramValues(String programId) {
        if (programId.isBlank()) {
            return null;
        }
        try {
            return client.values(programId);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Runs a task on the worker unless one is already running. A failure sets the status to Error
     * and logs the exception message; the runnable clearing busy is posted last, so busy stays
     * true until any success or error runnable has run.
     */
    private void runAsync(String label, Task task) {
        if (busy) {
            return;
        }
        busy = true;
        status = label + "...";
        worker.submit(() -> {
            try {
                task.run();
            } catch (Exception ex) {
                Gdx.app.postRunnable(() -> {
                    status = "Error";
                    appendLog("ERROR " + ex.getMessage());
                });
            } finally {
                Gdx.app.postRunnable(() -> busy = false);
            }
        });
    }

    /**
     * An index outside the snapshot resets the form instead.
     */
    private void loadProgramIntoForm(int index) {
        if (index < 0 || index >= snapshot.programs.size()) {
            resetProgramForm();
            return;
        }
        Program program = snapshot.programs.get(index);
        programIdField.setText(program.id);
        programPathField.setText(program.path);
        maxStepsField.setText(String.valueOf(program.maxSteps));
        // Clearing loadedPath forces reloadInterface to reread the descriptor even when this
        // program has the same path as the last one, so its input fields are refilled from this
        // program's stored values.
        loadedPath = "";
        ioScrollOffset = 0;
        reloadInterface();
        programEnabled = program.enabled;
    }

    /**
     * An index outside the snapshot resets the trigger form instead.
     */
    private void loadTriggerIntoForm(int index) {
        if (index < 0 || index >= snapshot.triggers.size()) {
            resetTriggerForm();
            return;
        }
        Trigger trigger = snapshot.triggers.get(index);
        triggerIdField.setText(trigger.id);
        selectTriggerProgram(trigger.programId);
        setTriggerType(trigger.type);
        // The interval text is set for every type, so switching the type dropdown to TIMER shows
        // the stored interval.
        intervalField.setText(String.valueOf(trigger.interval));
        selectAfterProgram(readTriggerExtra(trigger));
        hotfolderField.setText(trigger.hotfolder);
        conditionField.setText(trigger.condition);
        triggerEnabled = trigger.enabled;
    }

    /**
     * Rebuilds the program's inputs from the port fields; blank fields are left out. Example: port
     * "in" with type FILE and text "/tmp/a" stores "in" -> "FILE:/tmp/a".
     */
    private void collectInputValues(Program program) {
        program.inputs.clear();
        if (ports.inputs.isEmpty()) {
            return;
        }
        for (int index = 0; index < ports.inputs.size() && index < inputFields.size(); index++) {
            Port port = ports.inputs.get(index);
            String value = inputFields.get(index).text();
            if (!value.isBlank()) {
                // effectiveType lets an ANY port take the value type from the descriptor as the
                // prefix.
                program.inputs.put(port.id, typedValue(port.effectiveType(), value));
            }
        }
    }

    private int programIndexOf(String id) {
        // Linear search by id; -1 when the snapshot no longer holds it.
        for (int index = 0; index < snapshot.programs.size(); index++) {
            if (snapshot.programs.get(index).id.equals(id)) {
                return index;
            }
        }
        return -1;
    }

    private int triggerIndexOf(String id) {
        for (int index = 0; index < snapshot.triggers.size(); index++) {
            if (snapshot.triggers.get(index).id.equals(id)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Example: " 42 " gives 42, while "12a", an empty string or a value past the int range gives
     * the fallback.
     */
    private int parseIntOr(String text, int fallback) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private long parseLongOr(String text, long fallback) {
        try {
            return Long.parseLong(text.trim());
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private void appendLog(String line) {
        // Prefixed with the local time to the second and two spaces, which logColor relies on when
        // it looks for the level between spaces.
        logLines.add(LocalTime.now().withNano(0) + "  " + line);
        // Keeps at most 300 lines by dropping the oldest.
        while (logLines.size() > 300) {
            logLines.remove(0);
        }
    }

    /**
     * Builds a 12-pixel font from the bundled TrueType file through FreeTypeFontGenerator, found
     * by reflection; when the file is missing, or the FreeType classes cannot be found or fail, it
     * returns libGDX's default font.
     */
    private BitmapFont loadFont() {
        FileHandle handle = Gdx.files.internal(FONT_PATH);
        if (!handle.exists()) {
            BitmapFont font = new BitmapFont();
            font.getData().setScale(0.8f);
            font.setUseIntegerPositions(true);
            return font;
        }
        try {
            // Reflection means this class compiles without the FreeType extension; when the
            // extension is absent at run time, Class.forName throws and the catch below returns
            // the default font.
            Class<?> generatorClass = Class.forName("com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator");
            Object generator = generatorClass.getConstructor(FileHandle.class).newInstance(handle);
            Class<?> parameterClass = Class.forName("com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator$FreeTypeFontParameter");
            Object parameter = parameterClass.getConstructor().newInstance();
            // Font size in pixels, set on the parameter object's public field.
            parameterClass.getField("size").setInt(parameter, 12);
            parameterClass.getField("characters").set(parameter, fontCharacters());
            BitmapFont font = (BitmapFont) generatorClass.getMethod("generateFont", parameterClass).invoke(generator, parameter);
            font.setUseIntegerPositions(true);
            // The generated font stays usable after its generator is disposed; only the
            // generator's own resources are freed here.
            generatorClass.getMethod("dispose").invoke(generator);
            return font;
        } catch (ReflectiveOperationException | RuntimeException ex) {
            // This fallback is not scaled to 0.8, unlike the one for a missing file.
            return new BitmapFont();
        }
    }

    /**
     * Every char code from 32 to 255, 224 characters, so text with Latin-1 letters such as umlauts
     * has glyphs.
     */
    private String fontCharacters() {
        StringBuilder builder = new StringBuilder();
        for (char ch = 32; ch <= 255; ch++) {
            builder.append(ch);
        }
        return builder.toString();
    }

    /**
     * Converts window input into form actions; every handler reads and changes the outer class's
     * state on the render thread.
     */
    private class InputHandler extends InputAdapter {
        @Override
        public boolean mouseMoved(int screenX, int screenY) {
            mouseX = screenX;
            // Input y counts down from the top of the window; with a window 800 high, screenY 100
            // becomes 700 in camera space.
            mouseY = screenHeight - screenY;
            return true;
        }

        @Override
        public boolean touchDown(int screenX, int screenY, int pointer, int button) {
            // Updates the mouse position first, since a click can arrive without a preceding move
            // event.
            mouseMoved(screenX, screenY);
            // While a dialog is open it takes every click, so nothing behind its scrim reacts.
            if (colorPicker.isOpen()) {
                return colorPicker.handleTouch(mouseX, mouseY);
            }
            if (fileDialog.isOpen()) {
                return fileDialog.handleTouch(mouseX, mouseY);
            }
            // For an open list, a click inside picks an option, a click on its own button closes
            // it, and any other click closes it and then falls through so it still reaches the
            // form.
            if (conditionDropdownOpen) {
                Rectangle rectangle = conditionDropdownBounds();
                if (rectangle.contains(mouseX, mouseY)) {
                    // indexAt returns a negative index for a point that is not on an option, which
                    // leaves the value unchanged.
                    int hit = DropdownRenderer.indexAt(rectangle, mouseY, CONDITION_MODES.size());
                    if (hit >= 0) {
                        applyConditionMode(hit);
                    }
                    conditionDropdownOpen = false;
                    return true;
                }
                // Clicking the Preset button again closes the list instead of reopening it.
                if (conditionPresetBounds().contains(mouseX, mouseY)) {
                    conditionDropdownOpen = false;
                    return true;
                }
                conditionDropdownOpen = false;
            }
            if (afterProgramDropdownOpen) {
                List<String> options = programOptions();
                Rectangle rectangle = afterProgramDropdownBounds();
                if (rectangle.contains(mouseX, mouseY)) {
                    int hit = DropdownRenderer.indexAt(rectangle, mouseY, options.size());
                    if (hit >= 0) {
                        selectAfterProgram(options.get(hit));
                    }
                    afterProgramDropdownOpen = false;
                    return true;
                }
                // Clicking the field of an open list closes it, so the field toggles its list.
                if (afterProgramField.bounds.contains(mouseX, mouseY)) {
                    afterProgramDropdownOpen = false;
                    return true;
                }
                afterProgramDropdownOpen = false;
            }
            if (programDropdownOpen) {
                List<String> options = programOptions();
                Rectangle rectangle = programDropdownBounds();
                if (rectangle.contains(mouseX, mouseY)) {
                    int hit = DropdownRenderer.indexAt(rectangle, mouseY, options.size());
                    if (hit >= 0) {
                        selectTriggerProgram(options.get(hit));
                    }
                    programDropdownOpen = false;
                    return true;
                }
                if (triggerProgramField.bounds.contains(mouseX, mouseY)) {
                    programDropdownOpen = false;
                    return true;
                }
                programDropdownOpen = false;
            }
            if (triggerTypeDropdownOpen) {
                Rectangle rectangle = triggerTypeDropdownBounds();
                if (rectangle.contains(mouseX, mouseY)) {
                    int hit = DropdownRenderer.indexAt(rectangle, mouseY, TRIGGER_TYPES.size());
                    if (hit >= 0) {
                        setTriggerType(TRIGGER_TYPES.get(hit));
                    }
                    triggerTypeDropdownOpen = false;
                    return true;
                }
                if (triggerTypeField.bounds.contains(mouseX, mouseY)) {
                    triggerTypeDropdownOpen = false;
                    return true;
                }
                triggerTypeDropdownOpen = false;
            }
            // Opening one list closes the other three and drops text focus.
            if (triggerProgramField.bounds.contains(mouseX, mouseY)) {
                dropFocusAndCloseLists();
                triggerTypeDropdownOpen = false;
                afterProgramDropdownOpen = false;
                conditionDropdownOpen = false;
                programDropdownOpen = true;
                return true;
            }
            if (triggerTypeField.bounds.contains(mouseX, mouseY)) {
                dropFocusAndCloseLists();
                programDropdownOpen = false;
                afterProgramDropdownOpen = false;
                conditionDropdownOpen = false;
                triggerTypeDropdownOpen = true;
                return true;
            }
            if (afterProgramField.bounds.contains(mouseX, mouseY)) {
                dropFocusAndCloseLists();
                programDropdownOpen = false;
                triggerTypeDropdownOpen = false;
                conditionDropdownOpen = false;
                afterProgramDropdownOpen = true;
                return true;
            }
            // Checked before the text fields, so a click on a port's browse button opens the
            // chooser instead of focusing a field.
            int inputIndex = inputBrowseAt(mouseX, mouseY);
            if (inputIndex >= 0) {
                browseInputPath(inputIndex);
                return true;
            }
            // Focus is cleared before the search, so a click on empty space leaves no field
            // focused.
            focusedField = null;
            for (TextField field : fieldWidgets) {
                field.editor.setFocused(false);
                if (field.bounds.contains(mouseX, mouseY)) {
                    programDropdownOpen = false;
                    triggerTypeDropdownOpen = false;
                    afterProgramDropdownOpen = false;
                    conditionDropdownOpen = false;
                    focusedField = field;
                    // Passes the click x and the shift state to the editor, which places the caret
                    // or extends the selection.
                    field.editor.pressAt(field.bounds, mouseX, font, isShiftHeld());
                    return true;
                }
            }
            if (enabledCheckBounds().contains(mouseX, mouseY)) {
                // Checkboxes only change the form; nothing is sent until Save.
                programEnabled = !programEnabled;
                return true;
            }
            if (triggerCheckBounds().contains(mouseX, mouseY)) {
                triggerEnabled = !triggerEnabled;
                return true;
            }
            if (inProgramList(mouseX, mouseY)) {
                // Clicking anywhere in a list makes the arrow keys use that list, even when the
                // click misses every row.
                selectingPrograms = true;
                // The count is the number of rows left after the scroll offset, so clicks below
                // the last program miss.
                int hit = rowAt(mouseY, Math.max(0, snapshot.programs.size() - programScroll));
                if (hit >= 0) {
                    selectedProgram = programScroll + hit;
                    loadProgramIntoForm(selectedProgram);
                }
                return true;
            }
            if (inTriggerList(mouseX, mouseY)) {
                selectingPrograms = false;
                int hit = rowAt(mouseY, Math.max(0, snapshot.triggers.size() - triggerScroll));
                if (hit >= 0) {
                    selectedTrigger = triggerScroll + hit;
                    loadTriggerIntoForm(selectedTrigger);
                }
                return true;
            }
            // Iterates over a copy, so an action that changes the button list cannot disturb the
            // loop.
            for (Button candidate : new ArrayList<>(buttons)) {
                if (candidate.bounds.contains(mouseX, mouseY)) {
                    candidate.action.run();
                    return true;
                }
            }
            // Clicks on nothing are still reported as handled.
            return true;
        }

        /**
         * Clears focus and closes the condition and after-program lists; callers close the other
         * two themselves.
         */
        private void dropFocusAndCloseLists() {
            focusedField = null;
            for (TextField field : fieldWidgets) {
                field.editor.setFocused(false);
            }
            conditionDropdownOpen = false;
            afterProgramDropdownOpen = false;
        }

        @Override
        public boolean touchDragged(int screenX, int screenY, int pointer) {
            mouseMoved(screenX, screenY);
            // Drags only extend a text selection when a field has focus; otherwise the event is
            // not handled.
            return focusedField != null && focusedField.editor.dragTo(focusedField.bounds, mouseX, font);
        }

        @Override
        public boolean touchUp(int screenX, int screenY, int pointer, int button) {
            if (focusedField != null) {
                focusedField.editor.release();
            }
            return true;
        }

        @Override
        public boolean scrolled(float amountX, float amountY) {
            // The color picker has nothing to scroll but still swallows the wheel so the form
            // behind it stays put.
            if (colorPicker.isOpen()) {
                return true;
            }
            if (fileDialog.isOpen()) {
                return fileDialog.handleScroll(mouseX, mouseY, amountY);
            }
            if (inProgramList(mouseX, mouseY) && maxProgramScroll() > 0) {
                programScroll += amountY > 0 ? 1 : -1;
                clampProgramScroll();
                return true;
            }
            if (inTriggerList(mouseX, mouseY) && maxTriggerScroll() > 0) {
                triggerScroll += amountY > 0 ? 1 : -1;
                clampTriggerScroll();
                return true;
            }
            if (interfacePanelBounds().contains(mouseX, mouseY) && maxLineScroll() > 0) {
                ioScrollOffset += amountY > 0 ? 1 : -1;
                clampLineScroll();
                // Fields are placed again at once so the next click tests the new positions.
                layoutInputFields();
                // A focused field that scrolled out of view loses focus, so typing cannot change a
                // value that cannot be seen.
                if (focusedField != null && focusedField.bounds.width <= 0f) {
                    focusedField.editor.setFocused(false);
                    focusedField = null;
                }
                return true;
            }
            return false;
        }

        @Override
        public boolean keyDown(int keycode) {
            if (colorPicker.isOpen()) {
                return colorPicker.handleKey(keycode);
            }
            if (fileDialog.isOpen()) {
                return fileDialog.handleKey(keycode);
            }
            // Arrow keys move through a table only when no field has focus and no list is open.
            if (focusedField == null && !programDropdownOpen && !triggerTypeDropdownOpen && !afterProgramDropdownOpen && !conditionDropdownOpen) {
                if (keycode == Input.Keys.UP || keycode == Input.Keys.DOWN) {
                    return handleArrowKey(keycode == Input.Keys.DOWN ? 1 : -1);
                }
            }
            if (focusedField == null) {
                return false;
            }
            // Enter ends editing instead of being passed to the editor.
            if (keycode == Input.Keys.ENTER || keycode == Input.Keys.NUMPAD_ENTER) {
                focusedField.editor.setFocused(false);
                focusedField = null;
                return true;
            }
            try {
                // Editor failures are logged instead of escaping the input callback.
                return focusedField.editor.keyDown(keycode, focusedField.bounds, font);
            } catch (RuntimeException ex) {
                appendLog("ERROR text input failed: " + ex.getMessage());
                return true;
            }
        }

        @Override
        public boolean keyTyped(char character) {
            // Control characters below 32 and DEL (127) are not typed into fields; this handler
            // returns false for them.
            if (focusedField == null || character < 32 || character == 127) {
                return false;
            }
            try {
                return focusedField.editor.keyTyped(character, focusedField.bounds, font);
            } catch (RuntimeException ex) {
                appendLog("ERROR text input failed: " + ex.getMessage());
                return true;
            }
        }

        private boolean isShiftHeld() {
            return Gdx.input.isKeyPressed(Input.Keys.SHIFT_LEFT) || Gdx.input.isKeyPressed(Input.Keys.SHIFT_RIGHT);
        }
    }

    /**
     * One modal chooser reused in four modes: jar picker, hotfolder directory, input file and
     * input directory. targetIndex decides whether the result goes to an input field or to the
     * program path or hotfolder field.
     */
    private class FileDialog {
        /**
         * Row height shared by drawing, hit testing and the visible row counts of both lists.
         */
        private static final float ROW_HEIGHT = 24f;
        private final Rectangle dialogBounds = new Rectangle();
        private final Rectangle pathBounds = new Rectangle();
        private final Rectangle driveListBounds = new Rectangle();
        private final Rectangle entryListBounds = new Rectangle();
        private final Rectangle upButtonBounds = new Rectangle();
        private final Rectangle cancelBounds = new Rectangle();
        private final Rectangle selectBounds = new Rectangle();
        /**
         * The left list holds file-system roots and then the subdirectories of currentDir; the
         * right list holds subdirectories in directory mode, or the accepted files in file mode.
         */
        private final List<File> leftEntries = new ArrayList<>();
        private final List<File> rightEntries = new ArrayList<>();

        private boolean open;
        /**
         * directoryMode picks folders instead of files; jarsOnly limits files to names ending in
         * .jar.
         */
        private boolean directoryMode;
        private boolean jarsOnly;
        /**
         * Index of the input field to fill, or -1 for the program path or hotfolder field.
         */
        private int targetIndex = -1;
        private String title = "Select Service Program";
        private String listTitle = "Programs";
        private File currentDir;
        private File selectedDir;
        private File selectedFile;
        private int leftScroll;
        private int rightScroll;
        /**
         * Time and path of the last list click, used by isDoubleClick.
         */
        private long lastClickMillis;
        private String lastClickPath = "";

        boolean isOpen() {
            return open;
        }

        void openJarPicker(String path) {
            directoryMode = false;
            jarsOnly = true;
            targetIndex = -1;
            title = "Select Service Program";
            listTitle = "Programs";
            navigateTo(path);
        }

        void openDirectoryPicker(String path) {
            directoryMode = true;
            jarsOnly = false;
            targetIndex = -1;
            title = "Select Hotfolder";
            listTitle = "Contents";
            navigateTo(path);
        }

        void openInputFile(int index, String path) {
            directoryMode = false;
            jarsOnly = false;
            targetIndex = index;
            title = "Select Input File";
            listTitle = "Files";
            navigateTo(path);
        }

        void openInputDirectory(int index, String path) {
            directoryMode = true;
            jarsOnly = false;
            targetIndex = index;
            title = "Select Input Directory";
            listTitle = "Contents";
            navigateTo(path);
        }

        /**
         * Example: when the chosen file is the 10th entry of the right list, rightScroll becomes
         * 6, so the file shows as the fourth visible row.
         */
        private void navigateTo(String path) {
            currentDir = initialDirectory(path);
            selectedDir = directoryMode ? currentDir : null;
            selectedFile = directoryMode ? null : initialFile(path);
            leftScroll = 0;
            rightScroll = 0;
            loadEntries();
            if (selectedFile != null) {
                int index = rightEntries.indexOf(selectedFile);
                if (index >= 0) {
                    rightScroll = Math.max(0, index - 3);
                }
            }
            open = true;
        }

        /**
         * Draws a 48% black scrim over the whole window before the dialog, dimming the form behind
         * it.
         */
        void draw(ShapeRenderer renderer) {
            layoutDialog();
            renderer.setColor(0f, 0f, 0f, 0.48f);
            renderer.rect(0f, 0f, screenWidth, screenHeight);

            renderer.setColor(Palette.panel);
            RoundedShapes.fill(renderer, dialogBounds, 5f);
            renderer.setColor(Palette.header);
            // 54-pixel header strip holding the title.
            renderer.rect(dialogBounds.x, dialogBounds.y + dialogBounds.height - 54f, dialogBounds.width, 54f);

            renderer.setColor(Palette.field);
            RoundedShapes.fill(renderer, pathBounds, 4f);
            RoundedShapes.fill(renderer, driveListBounds, 4f);
            RoundedShapes.fill(renderer, entryListBounds, 4f);
            // Only directory mode highlights an entry in the left list.
            drawFileRows(renderer, driveListBounds, visibleLeftRows(), leftScroll, leftEntries, directoryMode ? selectedDir : null);
            drawFileRows(renderer, entryListBounds, visibleRightRows(), rightScroll, rightEntries, directoryMode ? selectedDir : selectedFile);
            ButtonRenderer.fill(renderer, upButtonBounds, false, upButtonBounds.contains(mouseX, mouseY));
            ButtonRenderer.fill(renderer, cancelBounds, false, cancelBounds.contains(mouseX, mouseY));
            ButtonRenderer.fill(renderer, selectBounds, false, selectBounds.contains(mouseX, mouseY));
        }

        void drawOutline(ShapeRenderer renderer) {
            layoutDialog();
            renderer.setColor(Palette.outline);
            RoundedShapes.outline(renderer, dialogBounds, 5f);
            RoundedShapes.outline(renderer, pathBounds, 4f);
            RoundedShapes.outline(renderer, driveListBounds, 4f);
            RoundedShapes.outline(renderer, entryListBounds, 4f);
            ButtonRenderer.outline(renderer, upButtonBounds, upButtonBounds.contains(mouseX, mouseY));
            ButtonRenderer.outline(renderer, cancelBounds, cancelBounds.contains(mouseX, mouseY));
            ButtonRenderer.outline(renderer, selectBounds, selectBounds.contains(mouseX, mouseY));
        }

        void drawText(SpriteBatch batch, BitmapFont font) {
            layoutDialog();
            TextDrawer.drawText(batch, font, title, dialogBounds.x + 18f, dialogBounds.y + dialogBounds.height - 22f, Palette.text);
            TextDrawer.drawText(batch, font, TextDrawer.ellipsize(font, currentPath(), pathBounds.width - 16f), pathBounds.x + 8f, textBaseline(pathBounds), Palette.text);
            TextDrawer.drawText(batch, font, "Up", upButtonBounds.x + 24f, textBaseline(upButtonBounds), Palette.text);
            TextDrawer.drawText(batch, font, "Drives / Folders", driveListBounds.x, driveListBounds.y + driveListBounds.height + 16f, Palette.textMuted);
            TextDrawer.drawText(batch, font, listTitle, entryListBounds.x, entryListBounds.y + entryListBounds.height + 16f, Palette.textMuted);
            drawFileLabels(batch, font, driveListBounds, visibleLeftRows(), leftScroll, leftEntries, true);
            drawFileLabels(batch, font, entryListBounds, visibleRightRows(), rightScroll, rightEntries, false);
            TextDrawer.drawCentered(batch, font, "Cancel", cancelBounds.x + cancelBounds.width * 0.5f, cancelBounds.y + cancelBounds.height * 0.5f, Palette.text);
            // Select is greyed in file mode until a file is selected.
            TextDrawer.drawCentered(batch, font, "Select", selectBounds.x + selectBounds.width * 0.5f, selectBounds.y + selectBounds.height * 0.5f, directoryMode || selectedFile != null ? Palette.text : Palette.textDisabled);
        }

        /**
         * Layout is recomputed first so hit tests use the current window size.
         */
        boolean handleTouch(float x, float y) {
            layoutDialog();
            if (upButtonBounds.contains(x, y)) {
                goUp();
                return true;
            }
            if (cancelBounds.contains(x, y)) {
                open = false;
                return true;
            }
            if (selectBounds.contains(x, y)) {
                confirmSelection();
                return true;
            }
            // Left-list clicks go through chooseEntry: roots open on a single click, other folders
            // on a double click.
            if (driveListBounds.contains(x, y)) {
                File file = fileAt(driveListBounds, leftEntries, leftScroll, y);
                if (file != null) {
                    chooseEntry(file);
                }
                return true;
            }
            if (entryListBounds.contains(x, y)) {
                File file = fileAt(entryListBounds, rightEntries, rightScroll, y);
                if (file == null) {
                    return true;
                }
                // In directory mode a click selects a folder and a double click opens it; in file
                // mode a click selects a file and a double click confirms it.
                if (directoryMode) {
                    selectedDir = file;
                    if (isDoubleClick(file)) {
                        enterDirectory(file);
                    }
                } else {
                    selectedFile = file;
                    if (isDoubleClick(file)) {
                        confirmSelection();
                    }
                }
                return true;
            }
            // Clicks anywhere else are swallowed, keeping the dialog modal.
            return true;
        }

        /**
         * Scrolls the list under the mouse by one row per event and swallows the wheel elsewhere.
         */
        boolean handleScroll(float x, float y, float amount) {
            layoutDialog();
            if (driveListBounds.contains(x, y)) {
                leftScroll = clampScroll(leftScroll + (amount > 0 ? 1 : -1), leftEntries.size(), visibleLeftRows());
                return true;
            }
            if (entryListBounds.contains(x, y)) {
                rightScroll = clampScroll(rightScroll + (amount > 0 ? 1 : -1), rightEntries.size(), visibleRightRows());
                return true;
            }
            return true;
        }

        /**
         * Escape cancels, Enter confirms and UP or DOWN move the right-list selection; all other
         * keys are swallowed.
         */
        boolean handleKey(int keycode) {
            if (keycode == Input.Keys.ESCAPE) {
                open = false;
                return true;
            }
            if (keycode == Input.Keys.ENTER || keycode == Input.Keys.NUMPAD_ENTER) {
                confirmSelection();
                return true;
            }
            if (keycode == Input.Keys.UP) {
                moveSelection(-1);
                return true;
            }
            if (keycode == Input.Keys.DOWN) {
                moveSelection(1);
                return true;
            }
            return true;
        }

        /**
         * Example for a 1280 x 800 window: the dialog is 920 x 560 at (180, 120); its lists are
         * 330 pixels high and the left one 331.2 pixels wide.
         */
        private void layoutDialog() {
            // Width and height follow the window less 120 pixels but stay within 620 to 920 and
            // 420 to 560.
            float width = Math.min(920f, Math.max(620f, screenWidth - 120f));
            float height = Math.min(560f, Math.max(420f, screenHeight - 120f));
            dialogBounds.set(Math.round((screenWidth - width) * 0.5f), Math.round((screenHeight - height) * 0.5f), width, height);
            pathBounds.set(dialogBounds.x + 18f, dialogBounds.y + dialogBounds.height - 92f, dialogBounds.width - 36f, 28f);
            upButtonBounds.set(dialogBounds.x + 18f, dialogBounds.y + dialogBounds.height - 132f, 78f, 28f);

            float listY = dialogBounds.y + 78f;
            float listHeight = dialogBounds.height - 230f;
            float gap = 14f;
            float listWidth = Math.max(230f, dialogBounds.width * 0.36f);
            driveListBounds.set(dialogBounds.x + 18f, listY, listWidth, listHeight);
            entryListBounds.set(driveListBounds.x + driveListBounds.width + gap, listY,
                dialogBounds.x + dialogBounds.width - 18f - driveListBounds.x - driveListBounds.width - gap, listHeight);

            cancelBounds.set(dialogBounds.x + dialogBounds.width - 214f, dialogBounds.y + 28f, 92f, 30f);
            selectBounds.set(dialogBounds.x + dialogBounds.width - 110f, dialogBounds.y + 28f, 92f, 30f);
        }

        /**
         * Rebuilds both lists for currentDir; scroll positions are reset by the callers.
         */
        private void loadEntries() {
            leftEntries.clear();
            rightEntries.clear();
            for (File file : File.listRoots()) {
                if (file != null && file.isDirectory()) {
                    leftEntries.add(file);
                }
            }

            // listFiles returns null for a folder that cannot be read, leaving only the roots on
            // the left and an empty right list.
            File[] files = currentDir == null ? null : currentDir.listFiles();
            if (files == null) {
                return;
            }
            // Folders first, then files, each group sorted by name without regard to case.
            Arrays.sort(files, Comparator.comparing((File file) -> !file.isDirectory()).thenComparing(file -> file.getName().toLowerCase(Locale.ROOT)));
            for (File file : files) {
                if (file.isDirectory() && !leftEntries.contains(file)) {
                    leftEntries.add(file);
                    if (directoryMode) {
                        rightEntries.add(file);
                    }
                } else if (!directoryMode && acceptsEntry(file)) {
                    rightEntries.add(file);
                }
            }
        }

        /**
         * Starting folder: the parent of an existing file, the folder itself, the parent of a path
         * that does not exist yet if that parent exists, or the user's home folder.
         */
        private File initialDirectory(String path) {
            File home = new File(System.getProperty("user.home", "."));
            String trimmed = path == null ? "" : path.trim();
            if (trimmed.isBlank()) {
                return home;
            }
            File candidate = new File(trimmed);
            if (candidate.isFile() && candidate.getParentFile() != null) {
                return candidate.getParentFile();
            }
            if (candidate.isDirectory()) {
                return candidate;
            }
            File parentFile = candidate.getParentFile();
            return parentFile != null && parentFile.isDirectory() ? parentFile : home;
        }

        /**
         * Preselects the path only when it is an existing file this mode accepts, such as a .jar
         * in the jar picker.
         */
        private File initialFile(String path) {
            String trimmed = path == null ? "" : path.trim();
            if (trimmed.isBlank()) {
                return null;
            }
            File file = new File(trimmed);
            return file.isFile() && acceptsEntry(file) ? file : null;
        }

        /**
         * Does nothing at a root, whose parent is null.
         */
        private void goUp() {
            File parent = currentDir == null ? null : currentDir.getParentFile();
            if (parent != null && parent.isDirectory()) {
                currentDir = parent;
                selectedDir = directoryMode ? parent : null;
                selectedFile = null;
                leftScroll = 0;
                rightScroll = 0;
                loadEntries();
            }
        }

        /**
         * Roots open on a single click because they are usually chosen to switch drives.
         */
        private void chooseEntry(File file) {
            if (directoryMode) {
                selectedDir = file;
            }
            if (isRoot(file) || isDoubleClick(file)) {
                enterDirectory(file);
            }
        }

        /**
         * Opening a folder clears the file selection and, in directory mode, selects the opened
         * folder.
         */
        private void enterDirectory(File dir) {
            if (dir == null || !dir.isDirectory()) {
                return;
            }
            currentDir = dir;
            selectedDir = directoryMode ? dir : null;
            selectedFile = null;
            leftScroll = 0;
            rightScroll = 0;
            loadEntries();
        }

        /**
         * With no current selection, DOWN selects the first entry and UP the last; the list then
         * scrolls so the target sits near the middle.
         */
        private void moveSelection(int delta) {
            if (rightEntries.isEmpty()) {
                return;
            }
            File current = directoryMode ? selectedDir : selectedFile;
            int currentIndex = indexOfFile(rightEntries, current);
            if (currentIndex < 0) {
                currentIndex = delta > 0 ? -1 : rightEntries.size();
            }
            int target = Math.max(0, Math.min(rightEntries.size() - 1, currentIndex + delta));
            File targetFile = rightEntries.get(target);
            if (directoryMode) {
                selectedDir = targetFile;
            } else {
                selectedFile = targetFile;
            }
            // Example: 13 visible rows and target 20 give a scroll of 20 - 6 = 14, clamped to the
            // list length.
            rightScroll = clampScroll(target - Math.max(0, visibleRightRows() / 2), rightEntries.size(), visibleRightRows());
        }

        private int indexOfFile(List<File> entries, File file) {
            if (file == null) {
                return -1;
            }
            for (int index = 0; index < entries.size(); index++) {
                if (entries.get(index).equals(file)) {
                    return index;
                }
            }
            return -1;
        }

        private boolean isRoot(File file) {
            // A file with no parent is a root, such as / or C:\.
            return file != null && file.getParentFile() == null;
        }

        private boolean isDoubleClick(File file) {
            long now = System.currentTimeMillis();
            String path = file.getAbsolutePath();
            // Two clicks on the same path less than 420 ms apart count as a double click; every
            // call records this click for the next one.
            boolean doubleClick = path.equals(lastClickPath) && now - lastClickMillis < 420L;
            lastClickPath = path;
            lastClickMillis = now;
            return doubleClick;
        }

        /**
         * Writes the chosen path into its target and closes the dialog; an invalid choice leaves
         * the dialog open.
         */
        private void confirmSelection() {
            if (directoryMode) {
                // With no folder selected, directory mode confirms the folder being shown.
                File file = selectedDir != null ? selectedDir : currentDir;
                if (file != null && file.isDirectory()) {
                    if (targetIndex >= 0 && targetIndex < inputFields.size()) {
                        inputFields.get(targetIndex).setText(file.getAbsolutePath());
                    } else {
                        hotfolderField.setText(file.getAbsolutePath());
                    }
                    open = false;
                }
                return;
            }
            if (selectedFile != null && selectedFile.isFile()) {
                if (targetIndex >= 0 && targetIndex < inputFields.size()) {
                    inputFields.get(targetIndex).setText(selectedFile.getAbsolutePath());
                } else {
                    programPathField.setText(selectedFile.getAbsolutePath());
                    // loadedPath is cleared so the new program path is read at once, even if it
                    // equals the old one.
                    loadedPath = "";
                    reloadInterface();
                }
                open = false;
            }
        }

        private String currentPath() {
            return currentDir == null ? "" : currentDir.getAbsolutePath();
        }

        private boolean isJarFile(File file) {
            return file != null && file.isFile() && file.getName().toLowerCase(Locale.ROOT).endsWith(".jar");
        }

        private boolean acceptsEntry(File file) {
            // Accepts existing files only, and only .jar files when jarsOnly is set.
            return file != null && file.isFile() && (!jarsOnly || isJarFile(file));
        }

        private int visibleLeftRows() {
            // Example: a 330-pixel list shows 330 / 24 = 13 rows; at least one row is counted.
            return Math.max(1, (int) (driveListBounds.height / ROW_HEIGHT));
        }

        private int visibleRightRows() {
            return Math.max(1, (int) (entryListBounds.height / ROW_HEIGHT));
        }

        private int clampScroll(int offset, int count, int visible) {
            // Example: 30 entries with 13 visible allow offsets 0 to 17.
            return Math.max(0, Math.min(offset, Math.max(0, count - visible)));
        }

        private File fileAt(Rectangle listBounds, List<File> entries, int scroll, float y) {
            // Rows count down from the list's top edge; a click 30 pixels below the top with
            // scroll 5 maps to entry 6.
            int index = scroll + (int) ((listBounds.y + listBounds.height - y) / ROW_HEIGHT);
            return index >= 0 && index < entries.size() ? entries.get(index) : null;
        }

        private void drawFileRows(ShapeRenderer renderer, Rectangle bounds, int rows, int scroll, List<File> entries, File selected) {
            for (int row = 0; row < rows; row++) {
                int index = scroll + row;
                if (index >= entries.size()) {
                    return;
                }
                File entry = entries.get(index);
                float rowTop = bounds.y + bounds.height - (row + 1) * ROW_HEIGHT;
                // Rows alternate by absolute index, and the selected entry is painted over with
                // the selection colour.
                renderer.setColor(index % 2 == 0 ? Palette.rowAlt : Palette.field);
                renderer.rect(bounds.x + 1f, rowTop, bounds.width - 2f, ROW_HEIGHT);
                if (selected != null && selected.equals(entry)) {
                    renderer.setColor(Palette.selection);
                    renderer.rect(bounds.x + 1f, rowTop, bounds.width - 2f, ROW_HEIGHT);
                }
            }
        }

        private void drawFileLabels(SpriteBatch batch, BitmapFont font, Rectangle bounds, int rows, int scroll, List<File> entries, boolean active) {
            for (int row = 0; row < rows; row++) {
                int index = scroll + row;
                if (index >= entries.size()) {
                    return;
                }
                File entry = entries.get(index);
                // Text sits 8 pixels below the top of its row.
                float rowTop = bounds.y + bounds.height - row * ROW_HEIGHT - 8f;
                String label = isRoot(entry) ? entry.getAbsolutePath() : entry.getName();
                // Left-list entries get a "> " prefix and right-list folders a "[DIR] " prefix.
                TextDrawer.drawText(batch, font, TextDrawer.ellipsize(font, (active ? "> " : directoryMode ? "[DIR] " : "") + label, bounds.width - 16f),
                    bounds.x + 8f, rowTop, active || directoryMode ? Palette.success : Palette.text);
            }
        }
    }

    /**
     * Modal picker of 16 preset colours that writes a #RRGGBB string into one input field.
     */
    private class ColorPicker {
        /**
         * Name and hex pairs, laid out four per row by swatchBounds.
         */
        private final String[][] PALETTE = {
            {"Black", "#000000"},
            {"White", "#FFFFFF"},
            {"Gray", "#808080"},
            {"Red", "#FF0000"},
            {"Orange", "#FFA500"},
            {"Yellow", "#FFFF00"},
            {"Green", "#008000"},
            {"Cyan", "#00FFFF"},
            {"Blue", "#0000FF"},
            {"Purple", "#800080"},
            {"Pink", "#FFC0CB"},
            {"Brown", "#8B4513"},
            {"Lime", "#00FF00"},
            {"Teal", "#008080"},
            {"Navy", "#000080"},
            {"Silver", "#C0C0C0"}
        };
        private final Rectangle dialogBounds = new Rectangle();
        private final Rectangle previewBounds = new Rectangle();
        private final Rectangle cancelBounds = new Rectangle();
        private final Rectangle selectBounds = new Rectangle();

        private boolean open;
        private int targetIndex = -1;
        /**
         * Colour shown in the preview and written on commit, kept in #RRGGBB upper-case form.
         */
        private String currentColor = "#000000";

        boolean isOpen() {
            return open;
        }

        void open(int index, String color) {
            targetIndex = index;
            // Text that is not a hex colour opens the picker on black.
            currentColor = normalizeHex(color);
            open = true;
            layoutDialog();
        }

        boolean handleTouch(float x, float y) {
            layoutDialog();
            if (cancelBounds.contains(x, y)) {
                open = false;
                return true;
            }
            if (selectBounds.contains(x, y)) {
                commit();
                return true;
            }
            for (int index = 0; index < PALETTE.length; index++) {
                if (swatchBounds(index).contains(x, y)) {
                    // A swatch click only changes the preview; nothing is written until Select or
                    // Enter.
                    currentColor = PALETTE[index][1];
                    return true;
                }
            }
            // Clicks elsewhere are swallowed to keep the dialog modal.
            return true;
        }

        boolean handleKey(int keycode) {
            if (keycode == Input.Keys.ESCAPE) {
                open = false;
                return true;
            }
            if (keycode == Input.Keys.ENTER || keycode == Input.Keys.NUMPAD_ENTER) {
                commit();
                return true;
            }
            return true;
        }

        void draw(ShapeRenderer renderer) {
            if (!open) {
                return;
            }
            layoutDialog();
            renderer.setColor(0f, 0f, 0f, 0.48f);
            renderer.rect(0f, 0f, screenWidth, screenHeight);
            renderer.setColor(Palette.panel);
            RoundedShapes.fill(renderer, dialogBounds, 5f);
            renderer.setColor(Palette.header);
            renderer.rect(dialogBounds.x, dialogBounds.y + dialogBounds.height - 48f, dialogBounds.width, 48f);
            renderer.setColor(parseColor(currentColor));
            RoundedShapes.fill(renderer, previewBounds, 4f);
            for (int index = 0; index < PALETTE.length; index++) {
                Rectangle rectangle = swatchBounds(index);
                renderer.setColor(parseColor(PALETTE[index][1]));
                RoundedShapes.fill(renderer, rectangle, 3f);
            }
            ButtonRenderer.fill(renderer, cancelBounds, false, cancelBounds.contains(mouseX, mouseY));
            ButtonRenderer.fill(renderer, selectBounds, false, selectBounds.contains(mouseX, mouseY));
        }

        void drawOutline(ShapeRenderer renderer) {
            if (!open) {
                return;
            }
            renderer.setColor(Palette.outline);
            RoundedShapes.outline(renderer, dialogBounds, 5f);
            RoundedShapes.outline(renderer, previewBounds, 4f);
            for (int index = 0; index < PALETTE.length; index++) {
                Rectangle rectangle = swatchBounds(index);
                // The swatch matching the current colour gets the focus outline.
                renderer.setColor(PALETTE[index][1].equalsIgnoreCase(currentColor) ? Palette.focus : Palette.border);
                RoundedShapes.outline(renderer, rectangle, 3f);
            }
            ButtonRenderer.outline(renderer, cancelBounds, cancelBounds.contains(mouseX, mouseY));
            ButtonRenderer.outline(renderer, selectBounds, selectBounds.contains(mouseX, mouseY));
        }

        void drawText(SpriteBatch batch, BitmapFont font) {
            if (!open) {
                return;
            }
            TextDrawer.drawText(batch, font, "Pick Color", dialogBounds.x + 18f, dialogBounds.y + dialogBounds.height - 20f, Palette.text);
            TextDrawer.drawText(batch, font, currentColor, previewBounds.x + previewBounds.width + 14f, textBaseline(previewBounds), Palette.text);
            for (int index = 0; index < PALETTE.length; index++) {
                Rectangle rectangle = swatchBounds(index);
                TextDrawer.drawText(batch, font, PALETTE[index][0], rectangle.x, rectangle.y - 6f, Palette.textMuted);
            }
            TextDrawer.drawCentered(batch, font, "Cancel", cancelBounds.x + cancelBounds.width * 0.5f, cancelBounds.y + cancelBounds.height * 0.5f, Palette.text);
            TextDrawer.drawCentered(batch, font, "Select", selectBounds.x + selectBounds.width * 0.5f, selectBounds.y + selectBounds.height * 0.5f, Palette.text);
        }

        private void commit() {
            // Writes only while the target index still names an existing input field; the dialog
            // closes either way.
            if (targetIndex >= 0 && targetIndex < inputFields.size()) {
                inputFields.get(targetIndex).setText(currentColor);
            }
            open = false;
        }

        /**
         * A fixed 460 x 380 dialog centred in the window.
         */
        private void layoutDialog() {
            float width = 460f;
            // Tall enough that the last swatch row and its labels end above Cancel and Select.
            float height = 380f;
            dialogBounds.set(Math.round((screenWidth - width) * 0.5f), Math.round((screenHeight - height) * 0.5f), width, height);
            previewBounds.set(dialogBounds.x + 18f, dialogBounds.y + dialogBounds.height - 104f, 58f, 40f);
            cancelBounds.set(dialogBounds.x + dialogBounds.width - 214f, dialogBounds.y + 20f, 92f, 30f);
            selectBounds.set(dialogBounds.x + dialogBounds.width - 110f, dialogBounds.y + 20f, 92f, 30f);
        }

        private Rectangle swatchBounds(int index) {
            // Example: index 5 is column 1 and row 1, so its swatch starts 126 pixels from the
            // left edge and 208 pixels below the top.
            int column = index % 4;
            int row = index / 4;
            return new Rectangle(dialogBounds.x + 18f + column * 108f, dialogBounds.y + dialogBounds.height - 162f - row * 46f, 86f, 22f);
        }

        /**
         * Example: "#ff8800cc" gives "#FF8800", dropping the alpha pair; "red" or null gives
         * "#000000".
         */
        private String normalizeHex(String color) {
            String trimmed = color == null ? "" : color.trim();
            if (trimmed.matches("#[0-9a-fA-F]{6}([0-9a-fA-F]{2})?")) {
                return trimmed.substring(0, 7).toUpperCase(Locale.ROOT);
            }
            return "#000000";
        }

        private Color parseColor(String color) {
            // Example: "#FF8000" becomes 0xFF8000, so red is 1, green 128/255 (about 0.502) and
            // blue 0, with full alpha.
            int value = Integer.parseInt(normalizeHex(color).substring(1), 16);
            return new Color(((value >> 16) & 255) / 255f, ((value >> 8) & 255) / 255f, (value & 255) / 255f, 1f);
        }
    }

    /**
     * A single-line text box: a TextEditor holding the text and bounds that layout code rewrites
     * on each frame.
     */
    private static class TextField {
        private final Rectangle bounds = new Rectangle();
        private final TextEditor editor = new TextEditor();

        private TextField(String text) {
            setText(text);
        }

        private String text() {
            return editor.getText();
        }

        private void setText(String text) {
            // Line breaks become " | " so the text stays on one line: "a\r\nb" becomes "a | b".
            editor.setText(text == null ? "" : text.replace("\r", "").replace("\n", " | "));
        }
    }

    /**
     * Input and output ports in descriptor order.
     */
    private static class Ports {
        private final List<Port> inputs = new ArrayList<>();
        private final List<Port> outputs = new ArrayList<>();
    }

    private static class Port {
        private final String id;
        private final String type;
        private final String valueType;
        private final String value;

        private Port(String id, String type) {
            this(id, type, "", "", "", "");
        }

        private Port(String id, String type, String tileUid, String portUid, String valueType, String value) {
            this.id = id == null ? "" : id;
            // Type is upper-cased and trimmed; null or blank becomes ANY.
            this.type = type == null || type.isBlank() ? "ANY" : type.trim().toUpperCase(Locale.ROOT);
            this.valueType = valueType == null || valueType.isBlank() ? "" : valueType.trim().toUpperCase(Locale.ROOT);
            this.value = value == null ? "" : value;
        }

        /**
         * An ANY port takes its value type from the descriptor when one is known. Example: type
         * ANY with value type FILE gives FILE; a declared STRING stays STRING.
         */
        private String effectiveType() {
            if (!"ANY".equals(type)) {
                return type;
            }
            return valueType.isBlank() ? type : valueType;
        }
    }

    /**
     * Type and value of an output entry from the descriptor's values array.
     */
    private static class OutputValue {
        private final String type;
        private final String value;

        private OutputValue(String type, String value) {
            this.type = type == null || type.isBlank() ? "ANY" : type.trim().toUpperCase(Locale.ROOT);
            this.value = value == null ? "" : value;
        }
    }

    /**
     * A clickable rectangle and the action touchDown runs when it is hit.
     */
    private static class Button {
        private final Rectangle bounds;
        private final Runnable action;

        private Button(Rectangle bounds, Runnable action) {
            this.bounds = bounds;
            this.action = action;
        }
    }

    /**
     * Like Runnable but allowed to throw checked exceptions, which runAsync catches and logs.
     */
    private interface Task {
        void run() throws Exception;
    }
}
