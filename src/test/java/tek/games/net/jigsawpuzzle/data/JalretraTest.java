/*
 * Runs the jalretra statement helpers against a real in-memory Room database that is rebuilt for
 * every test and closed afterwards. An anonymous EntityInserter binds Object[] rows into the
 * puzzle table. Its acquire/release pair is checked to reuse one shared statement.
 * PooledStatement.obtain serves a bound query, and after release the test checks that the same
 * object comes back from the pool.
 */
package tek.games.net.jigsawpuzzle.data;

import static org.junit.Assert.*;

import android.database.Cursor;

import androidx.room.Room;
import androidx.sqlite.db.SupportSQLiteStatement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jalretra.EntityInserter;
import jalretra.PooledStatement;

/**
 * The statement helpers bind and run statements on a real SQLite database.
 */
@RunWith(RobolectricTestRunner.class)
public class JalretraTest {

    /**
     * Built anew in setUp and closed in tearDown, so no rows carry over from one test to the next.
     */
    private JalretraDb db;

    @Before
    public void setUp() {
        // Robolectric runs the test on the main thread, and Room refuses queries there unless
        // allowMainThreadQueries is set.
        db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), JalretraDb.class)
                .allowMainThreadQueries().build();
    }

    @After
    public void tearDown() {
        db.close();
    }

    @Test
    public void insertedRowsAreReadBackThroughAPooledQuery() {
        EntityInserter<Object[]> inserter = new EntityInserter<Object[]>(db) {
            @Override
            protected String createSql() {
                return "INSERT INTO puzzle (id, pieces, score, data) VALUES (?, ?, ?, ?)";
            }

            @Override
            protected void bind(SupportSQLiteStatement stmt, Object[] row) {
                // Rows are read by position: [0] is a String id, [1] an Integer piece count, [2] a
                // Double score, [3] a byte[] or null. A value of the wrong type throws
                // ClassCastException, and a null in [1] or [2] fails when it is unboxed.
                stmt.bindString(1, (String) row[0]);
                stmt.bindLong(2, (Integer) row[1]);
                stmt.bindDouble(3, (Double) row[2]);
                // A missing blob is bound with bindNull rather than passed to bindBlob, so the
                // column reads back as SQL NULL, which the query below checks for row "b".
                if (row[3] == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindBlob(4, (byte[]) row[3]);
                }
            }
        };
        inserter.insert(new Object[]{"a", 36, 1.5, new byte[]{1, 2}});
        inserter.insert(new Object[]{"b", 48, 2.5, null});
        inserter.insert(new Object[]{"c", 70, 3.5, null});

        // the shared statement is handed out again once released, a fresh one while in use
        SupportSQLiteStatement first = inserter.acquire();
        SupportSQLiteStatement second = inserter.acquire();
        assertNotSame(first, second);
        inserter.release(first);
        assertSame(first, inserter.acquire());

        // Trace: pieces >= 40 keeps b (48) and c (70) and drops a (36). score < 3.0 then keeps b
        // (2.5) and drops c (3.5). One row, "b", with NULL data.
        PooledStatement query = PooledStatement.obtain("SELECT id, data FROM puzzle WHERE pieces >= ? AND score < ? ORDER BY id", 2);
        query.bindLong(1, 40);
        query.bindDouble(2, 3.0);
        assertEquals(2, query.getArgCount());
        try (Cursor cursor = db.query(query)) {
            assertEquals(1, cursor.getCount());
            assertTrue(cursor.moveToFirst());
            assertEquals("b", cursor.getString(0));
            assertTrue(cursor.isNull(1));
        }
        query.release();

        // a statement taken from the pool again carries no earlier bindings once cleared
        PooledStatement again = PooledStatement.obtain("SELECT data FROM puzzle WHERE id = ?", 1);
        // The released object comes back even though the SQL and argument count differ.
        // clearBindings runs before the new bind so that neither earlier value reaches the new
        // query.
        assertSame(query, again);
        again.clearBindings();
        again.bindString(1, "a");
        try (Cursor cursor = db.query(again)) {
            assertTrue(cursor.moveToFirst());
            assertArrayEquals(new byte[]{1, 2}, cursor.getBlob(0));
        }
    }
}
