/*
 * Records a SQL string and its typed bindings so they can be replayed onto another program with
 * bindTo, and recycles instances through a static pool keyed by capacity. obtain reuses the
 * smallest pooled instance whose capacity covers the argument count, or creates a new one; release
 * puts it back and trims the pool.
 */
package jalretra;

import androidx.sqlite.db.SupportSQLiteProgram;
import androidx.sqlite.db.SupportSQLiteQuery;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class PooledStatement implements SupportSQLiteQuery, SupportSQLiteProgram {
    /**
     * Keyed by capacity, so releasing a second instance of the same capacity replaces the one
     * already pooled.
     */
    static final TreeMap<Integer, PooledStatement> pool = new TreeMap<>();
    private final int[] bindTypes;
    final long[] longValues;
    final double[] doubleValues;
    final String[] stringValues;
    final byte[][] blobValues;
    private volatile String sql;
    int argCount;
    final int capacity;

    private PooledStatement(int capacity) {
        this.capacity = capacity;
        // Parameters are numbered from 1, so slot 0 is unused: capacity 3 gives arrays of length 4
        // that use indices 1 to 3.
        int len = capacity + 1;
        bindTypes = new int[len];
        longValues = new long[len];
        doubleValues = new double[len];
        stringValues = new String[len];
        blobValues = new byte[len][];
    }

    public static PooledStatement obtain(String sql, int argCount) {
        synchronized (pool) {
            // With pooled capacities 2 and 8, a request for 5 arguments takes the capacity-8
            // instance and removes it from the pool; a request for 9 creates a new one.
            Map.Entry<Integer, PooledStatement> ceiling = pool.ceilingEntry(argCount);
            if (ceiling != null) {
                pool.remove(ceiling.getKey());
                PooledStatement ps = ceiling.getValue();
                ps.init(sql, argCount);
                return ps;
            }
        }
        PooledStatement ps = new PooledStatement(argCount);
        ps.init(sql, argCount);
        return ps;
    }

    void init(String sql, int argCount) {
        this.sql = sql;
        this.argCount = argCount;
    }

    public void release() {
        synchronized (pool) {
            pool.put(capacity, this);
            trimPool();
        }
    }

    private static void trimPool() {
        // Above 15 entries, the largest capacities are dropped until 10 remain, so 16 entries lose
        // their 6 largest.
        if (pool.size() > 15) {
            int toTrim = pool.size() - 10;
            Iterator<Integer> it = pool.descendingKeySet().iterator();
            while (toTrim-- > 0 && it.hasNext()) {
                it.next();
                it.remove();
            }
        }
    }

    // SupportSQLiteQuery
    @Override
    public String getSql() { return sql; }

    @Override
    public int getArgCount() { return argCount; }

    @Override
    public void bindTo(SupportSQLiteProgram program) {
        for (int i = 1; i <= argCount; i++) {
            // A slot whose type is still 0 was never bound and is skipped.
            switch (bindTypes[i]) {
                case 1: program.bindNull(i); break;
                case 2: program.bindLong(i, longValues[i]); break;
                case 3: program.bindDouble(i, doubleValues[i]); break;
                case 4: program.bindString(i, stringValues[i]); break;
                case 5: program.bindBlob(i, blobValues[i]); break;
            }
        }
    }

    // SupportSQLiteProgram
    @Override public void bindNull(int i) { bindTypes[i] = 1; }
    @Override public void bindLong(int i, long v) { bindTypes[i] = 2; longValues[i] = v; }
    @Override public void bindDouble(int i, double v) { bindTypes[i] = 3; doubleValues[i] = v; }
    @Override public void bindString(int i, String v) { bindTypes[i] = 4; stringValues[i] = v; }
    @Override public void bindBlob(int i, byte[] v) { bindTypes[i] = 5; blobValues[i] = v; }
    @Override public void clearBindings() {
        // Type 1 makes bindTo bind null in every slot; the long and double arrays need no reset
        // because their values are read only under types 2 and 3.
        Arrays.fill(bindTypes, 1);
        Arrays.fill(stringValues, null);
        Arrays.fill(blobValues, null);
    }
    @Override public void close() {}
}
