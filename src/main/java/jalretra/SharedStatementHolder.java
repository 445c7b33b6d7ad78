/*
 * Compiles the subclass's SQL into one statement on first use and lends it to a single caller at a
 * time; a caller who arrives while it is lent gets a freshly compiled statement instead. The inUse
 * flag marks the loan, and acquire refuses to run on the main thread through the database's check.
 */
package jalretra;

import androidx.room.RoomDatabase;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.concurrent.atomic.AtomicBoolean;

abstract public class SharedStatementHolder {
    private final RoomDatabase database;
    private volatile SupportSQLiteStatement statement;
    private final AtomicBoolean inUse = new AtomicBoolean(false);

    public SharedStatementHolder(RoomDatabase database) {
        this.database = database;
    }

    private SupportSQLiteStatement createStatement() {
        String query = createSql();
        return database.compileStatement(query);
    }

    /**
     * @param canUse whether the shared cached statement may be used
     *
     * @return the cached statement or a new one if canUse is false
     */
    private SupportSQLiteStatement getStatement(boolean canUse) {
        SupportSQLiteStatement stmt;
        if (canUse) {
            if (statement == null) {
                statement = createStatement();
            }
            stmt = statement;
        } else {
            stmt = createStatement();
        }
        return stmt;
    }

    /**
     * Call this when the statement is required. After the work is done, the statement should be
     * returned by calling {@link #release(SupportSQLiteStatement)}.
     *
     */
    public SupportSQLiteStatement acquire() {
        assertOpen();
        // Only the caller whose compareAndSet flips the flag gets the shared statement; every
        // other caller gets a private one.
        return getStatement(inUse.compareAndSet(false, true));
    }

    /**
     * Call this to return the statement after you are done with it.
     */
    public void release(SupportSQLiteStatement statement) {
        // Only the shared statement clears the flag; releasing a private statement leaves the flag
        // unchanged.
        if (statement == this.statement) {
            inUse.set(false);
        }
    }

    protected void assertOpen() {
        database.assertNotMainThread();
    }

    protected abstract String createSql();
}
