/*
 * Inserts one entity per call through the holder's shared statement: the subclass binds the
 * entity's fields, and the statement is released even when binding or executeInsert throws.
 */
package jalretra;

import androidx.room.RoomDatabase;

import androidx.sqlite.db.SupportSQLiteStatement;

abstract public class EntityInserter<T> extends SharedStatementHolder {
    public EntityInserter(RoomDatabase database) {
        super(database);
    }

    protected abstract void bind(SupportSQLiteStatement stmt, T entity);

    public final void insert(T entity) {
        SupportSQLiteStatement stmt = acquire();
        try {
            bind(stmt, entity);
            stmt.executeInsert();
        } finally {
            release(stmt);
        }
    }
}
