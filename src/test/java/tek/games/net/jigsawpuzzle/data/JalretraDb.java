package tek.games.net.jigsawpuzzle.data;

import androidx.room.RoomDatabase;

/**
 * A Room database of one table for the jalretra helpers; Room builds it through JalretraDb_Impl.
 */
public abstract class JalretraDb extends RoomDatabase {
}
