/*
 * Base class for data tests. Each test gets the application context, and restart runs both before
 * and after each test so state does not pass between tests. restart flushes SettingManager before
 * dropping it, then nulls the static holders of the database, the usage cache and the tablet
 * check, and empties ApiClient's URL and config. recorder turns DataChangedListener events into
 * text, and await waits for results delivered on the main thread.
 */
package tek.games.net.jigsawpuzzle.data;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import api.ApiClient;
import app.core.SettingManager;
import app.core.TabletChecker;
import app.progress.PackUsageCache;
import app.progress.PuzzleListDatabase;

/**
 * Simulates a new start of the app process (the singletons are dropped; files and settings stay)
 * and waits for results delivered on the main thread. A test that extends it starts each test
 * method on a new start and ends it with one.
 */
abstract class DataTestSupport {

    protected Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        restart();
    }

    @After
    public void tearDown() throws Exception {
        restart();
    }

    static void restart() throws Exception {
        // getInstance is called with null only after hasInstance confirms that an instance exists,
        // so pending settings are flushed before the singleton is dropped.
        if (SettingManager.hasInstance()) {
            SettingManager.getInstance(null).flush();
        }
        clear(SettingManager.class, "instance");
        clear(PuzzleListDatabase.class, "instance");
        clear(PackUsageCache.class, "instance");
        clear(TabletChecker.class, "tablet");
        // ApiClient keeps its base URL and config in static fields, so they are reset here
        // together with the singletons.
        ApiClient.baseUrl = "";
        ApiClient.config = null;
    }

    /**
     * Nulls a static field by reflection, which also works on private fields. An instance field
     * would make field.set throw.
     */
    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /**
     * Each callback appends a line such as "added id" in call order, so a test can compare the
     * whole list. Position and size are ignored.
     */
    static PuzzleListDatabase.DataChangedListener recorder(final List<String> events) {
        return new PuzzleListDatabase.DataChangedListener() {
            public void onItemAdded(String id, int at, int size) { events.add("added " + id); }
            public void onItemRemoved(String id, int at, int size) { events.add("removed " + id); }
            public void onItemUpdated(String id, int at, int size) { events.add("updated " + id); }
            public void onDataReset() { events.add("reset"); }
        };
    }

    /**
     * Runs the main looper until the reference is set (at most 10 s).
     */
    static <T> T await(AtomicReference<T> result) throws Exception {
        // The deadline is wall-clock time. A result that is never set makes await return null
        // after about 10 s instead of failing, so callers must check for null.
        long end = System.currentTimeMillis() + 10000;
        while (result.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return result.get();
    }
}
