/*
 * Runs a small libGDX window that loads the SQL profile store from its data file, seeds two sample
 * profiles into an empty store and lists each profile's id and built URL in striped rows. Input
 * arrives through an InputForwarder that wraps this object. A right-click on a row opens the
 * ConnectionContextMenu, whose delete action comes back through deleteConnection. That method
 * removes the profile, rewrites the file and re-reads the list.
 */
package de.elroren.dhub2.example;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.utils.ScreenUtils;

import de.elroren.dhub2.AppDirectories;
import de.elroren.dhub2.ConnectionContextMenu;
import de.elroren.dhub2.ConnectionEntry;
import de.elroren.dhub2.DatabaseDriverRegistry;
import de.elroren.dhub2.GuiInputController;
import de.elroren.dhub2.InputForwarder;
import de.elroren.dhub2.MenuActionListener;
import de.elroren.dhub2.Palette;
import de.elroren.dhub2.SqlProfile;
import de.elroren.dhub2.SqlProfileStore;
import de.elroren.dhub2.TextDrawer;
import de.elroren.dhub2.Theme;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

/**
 * The library parts as the editor uses them: a window that lists the stored SQL connection
 * profiles, takes its input through an InputForwarder and deletes a profile from the
 * ConnectionContextMenu of a right-clicked row. The store is written back to its file at once.
 */
public class ConnectionListExample extends ApplicationAdapter implements GuiInputController, MenuActionListener {
    private static final float ROW_HEIGHT = 28f;
    /**
     * Driver definitions kept in memory for URL building, keyed by the driverId stored in each
     * profile.
     */
    private static final Map<String, DatabaseDriverRegistry.DriverDefinition> DRIVERS = Map.of(
        "postgresql", new DatabaseDriverRegistry.DriverDefinition(Map.of("urlTemplate", "jdbc:postgresql://{host}:{port}/{database}")),
        "sqlite", new DatabaseDriverRegistry.DriverDefinition(Map.of("urlTemplate", "jdbc:sqlite:{file}")));
    private final SqlProfileStore store = SqlProfileStore.getInstance();
    private final ConnectionContextMenu menu = new ConnectionContextMenu();
    private final Path storeFile = AppDirectories.dataFile("sql-profiles.dat");
    /**
     * Refreshed from the store after loading and after each delete; rows are drawn and hit-tested
     * from this list.
     */
    private List<SqlProfile> profiles;
    private SpriteBatch batch;
    private ShapeRenderer shapes;
    private BitmapFont font;

    public static void main(String[] args) {
        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setTitle("DHub Connections");
        config.setWindowedMode(800, 600);
        new Lwjgl3Application(new ConnectionListExample(), config);
    }

    @Override
    public void create() {
        // Colours are set first, because everything drawn later reads Palette.
        Palette.apply(Theme.DARK);
        batch = new SpriteBatch();
        shapes = new ShapeRenderer();
        font = new BitmapFont();
        try {
            // A missing file is passed as empty text instead of failing the read.
            store.load(Files.exists(storeFile) ? Files.readString(storeFile) : "");
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        // A read error skips the seeding, so writeStore never runs and the file on disk stays as
        // it was.
        if (!store.getLastError().isBlank()) {
            System.err.println("Stored profiles could not be read: " + store.getLastError());
        } else if (store.getProfiles().isEmpty()) {
            store.saveProfile(new SqlProfile("warehouse", "postgresql", "db.example.test", "5432", "stock", "", "app", "secret", "sslmode=require"));
            store.saveProfile(new SqlProfile("notes", "sqlite", "", "", "", "notes.db", "", "", ""));
            writeStore();
        }
        profiles = store.getProfiles();
        // Input is hooked up last, after profiles is set, because the handlers index into it.
        Gdx.input.setInputProcessor(new InputForwarder(this));
    }

    @Override
    public void render() {
        ScreenUtils.clear(Palette.background);
        // Blending is enabled so that translucent palette colours mix with what lies beneath.
        Gdx.gl.glEnable(GL20.GL_BLEND);
        // ShapeRenderer and SpriteBatch each need their own begin and end, so fills, outlines and
        // text are drawn in three separate passes.
        shapes.begin(ShapeRenderer.ShapeType.Filled);
        for (int row = 0; row < profiles.size(); row++) {
            // Rows alternate between the panel and rowAlt colours and are inset 10 px from each
            // side of the window.
            shapes.setColor(row % 2 == 0 ? Palette.panel : Palette.rowAlt);
            shapes.rect(10f, rowBottom(row), Gdx.graphics.getWidth() - 20f, ROW_HEIGHT);
        }
        menu.render(shapes);
        shapes.end();
        shapes.begin(ShapeRenderer.ShapeType.Line);
        menu.drawFrame(shapes);
        shapes.end();
        batch.begin();
        for (int row = 0; row < profiles.size(); row++) {
            SqlProfile profile = profiles.get(row);
            String url = store.buildUrl(profile, "", DRIVERS.get(profile.getDriverId()));
            // rowBottom + 19 is the text top, which keeps the line inside the 28 px row.
            TextDrawer.drawText(batch, font, profile.getId() + "   " + url, 20f, rowBottom(row) + 19f, Palette.text);
        }
        menu.drawLabels(batch, font);
        batch.end();
    }

    @Override
    public void dispose() {
        batch.dispose();
        shapes.dispose();
        font.dispose();
    }

    /**
     * A right-click on a row opens the menu for it. Any other click goes to the menu first, and a
     * click outside it closes it and falls through.
     */
    @Override
    public boolean handleTouchDown(float x, float y, int button) {
        // The row is looked up before the button is checked, so a right-click below the rows falls
        // to the menu like any other click.
        int row = rowAt(y);
        if (button == Input.Buttons.RIGHT && row >= 0) {
            menu.show(new ConnectionEntry(profiles.get(row).getId()), x, y);
            return true;
        }
        return menu.handleTouch(x, y, this);
    }

    @Override
    public void deleteConnection(ConnectionEntry entry) {
        store.removeProfile(entry.getId());
        writeStore();
        // Re-read so that the next frame neither draws nor hit-tests the removed profile.
        profiles = store.getProfiles();
    }

    @Override
    public void handleMouseMoved(float x, float y) {
        menu.updateHover(x, y);
    }

    @Override
    public boolean handleTouchDragged(float x, float y) {
        // Events this window does not use return false, which reports them as not handled.
        return false;
    }

    @Override
    public boolean handleTouchUp(float x, float y) {
        return false;
    }

    @Override
    public boolean handleScroll(float amountY) {
        return false;
    }

    @Override
    public boolean handleKeyDown(int keycode) {
        return false;
    }

    @Override
    public boolean handleKeyUp(int keycode) {
        return false;
    }

    @Override
    public boolean handleKeyTyped(char character) {
        return false;
    }

    @Override
    public void handleInputError(String context, Throwable error) {
        // Errors are only printed, and the window keeps running.
        System.err.println(context + " failed: " + error);
    }

    private void writeStore() {
        try {
            // Creates the data directory first, because it may not exist on a first start.
            Files.createDirectories(storeFile.getParent());
            Files.writeString(storeFile, store.encryptProfiles());
            if (!store.getLastError().isBlank()) {
                System.err.println("Profiles could not be saved: " + store.getLastError());
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    // Rows are listed downward from 40 px below the top of the window.
    private float rowBottom(int row) {
        // Example: in a 600 px window, row 0 spans 532 to 560 and row 1 spans 504 to 532.
        return Gdx.graphics.getHeight() - 40f - (row + 1) * ROW_HEIGHT;
    }

    private int rowAt(float y) {
        for (int row = 0; row < profiles.size(); row++) {
            // The bottom edge is inclusive and the top exclusive, so y 532, on the border of rows
            // 0 and 1, picks row 0.
            if (y >= rowBottom(row) && y < rowBottom(row) + ROW_HEIGHT) {
                return row;
            }
        }
        return -1;
    }
}
