/*
 * Gives Room a concrete JalretraDb with a single real SQLite table for the jalretra tests. Room's
 * builder calls createOpenHelper, whose callback creates the puzzle table when the database is
 * first opened at schema version 1. createInvalidationTracker registers the same table name, and
 * clearAllTables empties it, so all three must agree on "puzzle".
 */
package tek.games.net.jigsawpuzzle.data;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

/**
 * What Room's code generator would write for JalretraDb: table "puzzle" (id, pieces, score, data).
 */
public class JalretraDb_Impl extends JalretraDb {

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        return config.sqliteOpenHelperFactory.create(SupportSQLiteOpenHelper.Configuration.builder(config.context)
                .name(config.name)
                .callback(new SupportSQLiteOpenHelper.Callback(1) {
                    @Override
                    public void onCreate(SupportSQLiteDatabase db) {
                        // The column types cover the four kinds of value the tests bind: text,
                        // integer, real and blob.
                        db.execSQL("CREATE TABLE puzzle (id TEXT PRIMARY KEY, pieces INTEGER, score REAL, data BLOB)");
                    }

                    @Override
                    public void onUpgrade(SupportSQLiteDatabase db, int oldVersion, int newVersion) {
                    }
                }).build());
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        return new InvalidationTracker(this, "puzzle");
    }

    @Override
    public void clearAllTables() {
        getOpenHelper().getWritableDatabase().execSQL("DELETE FROM puzzle");
    }
}
