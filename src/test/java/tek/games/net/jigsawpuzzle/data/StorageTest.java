/*
 * Fills the image folder and the image cache folder with large filler and with small files
 * backdated to set ages. StorageUsageReporter then reports the sizes and prunes, as the app's
 * start does once the database is open. The assertions check which small files are deleted and
 * which are kept.
 */
package tek.games.net.jigsawpuzzle.data;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;

import app.core.AppUtils;
import app.core.StorageUsageReporter;
import app.progress.PuzzleListDatabase;

/**
 * The storage report and pruning as the start runs them once the database is open.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageTest extends DataTestSupport {

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private static File file(File dir, String name, long size, long ageDays) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            // setLength gives the file its size without writing any content.
            raf.setLength(size);
        }
        // Backdates the file by ageDays. The assert stops the test where the file system cannot
        // set the time.
        assertTrue(file.setLastModified(System.currentTimeMillis() - ageDays * DAY));
        return file;
    }

    @Test
    public void largeFoldersArePrunedOfOldFilesNothingUsesAnyMore() throws Exception {
        PuzzleListDatabase db = PuzzleListDatabase.getInstance(context);
        String favouriteId = "B2C3D4E5-0001-4F6A-9B0C-1D2E3F4A5B61";
        db.addToFavouritePuzzles(db.findPuzzleById(favouriteId).clone());

        File images = new File(AppUtils.getImageDirectory(context));
        // The 41 MB filler makes the images folder large, as the >= 41 check confirms. The outcome
        // turns on the small backdated files.
        file(images, "filler.bin", 41L * 1024 * 1024, 0);
        File unused = file(images, "ABCDEF01-OLD.jpg", 10, 20);
        // Twenty days old like the unused file, but named after a favourite puzzle, so it is kept.
        // The unused file is deleted, and the one-day-old file is kept.
        File favourite = file(images, favouriteId + ".jpg", 10, 20);
        File recent = file(images, "ABCDEF02-NEW.jpg", 10, 1);
        File glide = new File(context.getCacheDir(), "image_manager_disk_cache");
        file(glide, "filler.bin", 61L * 1024 * 1024, 0);
        // This 50-day-old file sits in a cache folder made large by 61 MB of filler, and pruning
        // deletes it.
        File oldCache = file(glide, "old.0", 10, 50);

        StorageUsageReporter reporter = new StorageUsageReporter();
        reporter.init(context);
        assertTrue(reporter.getDataSizeMb() >= 41);
        assertTrue(reporter.getCacheSizeMb() >= 61);
        reporter.report();
        // Pruning runs after the report, on the same reporter that measured both folders in init.
        reporter.cleanupStorage();

        assertFalse(unused.exists());
        assertTrue(favourite.exists());
        assertTrue(recent.exists());
        assertFalse(oldCache.exists());
    }
}
