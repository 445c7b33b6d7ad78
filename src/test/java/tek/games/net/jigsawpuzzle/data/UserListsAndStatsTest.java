/*
 * Covers the user lists in PuzzleListDatabase (favourites, paused, purchased, made by user,
 * downloaded packs) and its stats (sessions, per-puzzle progress, pack claims, achievements). Each
 * test starts after DataTestSupport.restart, reads the sections once, and records section changes
 * as "added/updated/removed <id>" so their order can be compared. Images are empty files named
 * "<puzzle id>.jpg" in the image folder. Removals are expected to delete an image only when no
 * list still uses its puzzle.
 */
package tek.games.net.jigsawpuzzle.data;

import static org.junit.Assert.*;

import android.content.Context;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.core.AppUtils;
import app.progress.HistoryStats;
import app.progress.PuzzleItem;
import app.progress.PuzzleListDatabase;

/**
 * User lists, and stats and achievements.
 */
@RunWith(RobolectricTestRunner.class)
public class UserListsAndStatsTest {

    private static final String PAUSED = "E777052E-BE76-49E8-B994-5A06544D138B";
    private static final String FAVOURITES = "F415F0A1-1FC6-4BF7-877F-D4D77EBBD810";
    private static final String PURCHASED = "750BF63D-EE94-4505-AA5F-BB6684AC43D4";
    private static final String PACK = "C3D4E5F6-0001-4A7B-8C9D-0E1F2A3B4C71";

    private Context context;
    private PuzzleListDatabase db;
    /**
     * Filled by the listener added in setUp. JUnit makes a new instance for each test, so the list
     * starts empty every time.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        DataTestSupport.restart();
        db = PuzzleListDatabase.getInstance(context);
        db.getSections(true);
        db.addDataChangedListener(DataTestSupport.recorder(events));
    }

    @After
    public void tearDown() throws Exception {
        DataTestSupport.restart();
    }

    private File imageOf(String id) throws Exception {
        File image = new File(AppUtils.getImageDirectory(context), id + ".jpg");
        // createNewFile returns false when the file already exists, so an image left over from
        // another test fails the assertion here.
        assertTrue(image.createNewFile());
        return image;
    }

    @Test
    public void favouritesAndPausedListsShowUpAndGo() throws Exception {
        PuzzleItem red = db.findPuzzleById("A1B2C3D4-0001-4E5F-8A9B-0C1D2E3F4A51").clone();
        db.addToFavouritePuzzles(red);
        assertTrue(db.isFavourite(red.getPuzzleId()));
        assertNotNull(db.getSectionById(FAVOURITES));

        db.addToPausedPuzzles(red, true);
        db.addToPausedPuzzles(red, true);   // paused again: the shown section is only updated
        assertTrue(db.hasPausedPuzzle(red.getPuzzleId(), red.getSource(), false));
        assertEquals(1, db.getSectionById(PAUSED).getItems().size());

        assertTrue(db.removeFromPausedPuzzles(red.getPuzzleId(), red.getSource(), false, false));
        // Removing everywhere also takes the puzzle out of favourites, and since it was the only
        // favourite, the favourites section goes too.
        assertTrue(db.removePuzzleEverywhere(red.getPuzzleId()));
        assertFalse(db.isFavourite(red.getPuzzleId()));
        assertNull(db.getSectionById(FAVOURITES));
        db.addToPurchasedPuzzles(red.clone());
        db.resetPurchasesAndProgress();   // the emptied purchased section goes
        // Trace: the favourite adds FAVOURITES. The first pause adds PAUSED and the second updates
        // it. Unpausing removes PAUSED. Removing everywhere removes FAVOURITES. The purchase adds
        // PURCHASED, and the reset removes it.
        assertEquals(List.of("added " + FAVOURITES, "added " + PAUSED, "updated " + PAUSED,
                "removed " + PAUSED, "removed " + FAVOURITES, "added " + PURCHASED,
                "removed " + PURCHASED), events);
    }

    @Test
    public void imagesGoOnlyWhenNoListUsesThem() throws Exception {
        PuzzleItem own = PuzzleItem.create("today", "USER-PUZZLE-1", "/tmp/x.jpg", true);
        File ownImage = imageOf(own.getPuzzleId());
        db.addToMadeByUserPuzzles(own);
        PuzzleItem pack = db.findPuzzleById(PACK);   // the catalogue's own pack, whose children go with their images
        db.addToDownloadedPuzzles(pack);
        // Putting the first child in favourites is what keeps that child's image when the pack is
        // removed.
        db.addToFavouritePuzzles(pack.getSubItems().get(0).clone());
        File favouriteChild = imageOf(pack.getSubItems().get(0).getPuzzleId());
        File otherChild = imageOf(pack.getSubItems().get(1).getPuzzleId());
        File lastChild = imageOf(pack.getSubItems().get(2).getPuzzleId());

        assertTrue(db.removeFromMadeByUserPuzzles(own.getPuzzleId()));
        assertFalse(ownImage.exists());
        // Removing the pack deletes the images of children 1 and 2, which no other list uses.
        // Child 0's image stays because favourites still hold that child.
        assertTrue(db.removeFromDownloadedPuzzles(PACK));
        assertFalse(otherChild.exists());
        assertFalse(lastChild.exists());
        assertTrue(favouriteChild.exists());
    }

    @Test
    public void finishedGamesFeedHistoryStatsAndPackClaims() throws Exception {
        long before = System.currentTimeMillis();
        PuzzleItem pack = db.findPuzzleById(PACK);
        List<PuzzleItem> children = pack.getSubItems();
        db.recordSession(40, 2, 36, 300);
        // Three progress records, two of them for the second child.
        db.recordPuzzleProgress(children.get(0).getPuzzleId(), 36, 40, PACK, 2, true, 300);
        db.recordPuzzleProgress(children.get(1).getPuzzleId(), 48, 25, PACK, 1, false, 420);
        db.recordPuzzleProgress(children.get(1).getPuzzleId(), 48, 30, PACK, 3, false, 380);

        assertEquals(3, db.getPlayCount());
        assertEquals(3, db.getStatsSince(before).size());
        assertEquals(0, db.getStatsSince(System.currentTimeMillis() + 1000).size());
        HistoryStats second = db.getHistoryStats(children.get(1).getPuzzleId());
        assertEquals(30, second.getCoins());
        assertEquals(3, second.getStars());
        // Two distinct children have records under the pack, so the repeated record for one child
        // counts once.
        assertEquals(2, db.getPuzzleDetails(PACK).size());
        assertTrue(children.get(0).isSolved());
        // 300 is the session's time. It is not the sum of the progress times (300 + 420 + 380).
        assertEquals(300L, db.getTotalPlayTime());
        // 3040 is 3000 plus 40. The 25 and 30 from the other two records are not added to the
        // wallet.
        assertEquals(3040, db.getCoinBalance());

        // The claim is refused while the third child has no record, and it succeeds once one is
        // added.
        assertFalse(db.claimPuzzleSet(PACK, children));
        db.recordPuzzleProgress(children.get(2).getPuzzleId(), 70, 50, PACK, 3, false, 600);
        assertTrue(db.claimPuzzleSet(PACK, children));

        // an achievement is paid once; an older one is refused
        assertTrue(db.awardAchievement(100, "daily", 5000));
        // The same value is refused, and so is the lower 4000 below it.
        assertFalse(db.awardAchievement(100, "daily", 5000));
        assertFalse(db.awardAchievement(100, "daily", 4000));
        // 3140 = 3040 + 100, paid only once.
        assertEquals(3140, db.getCoinBalance());
        assertEquals(5000, db.getLastAchievement());

        // history and the claimed pack survive a restart; a reset clears the wallet and history
        DataTestSupport.restart();
        db = PuzzleListDatabase.getInstance(context);
        assertEquals(4, db.getMilestones().size());
        // A claimed pack reports true even with an empty child list, so the claim itself was
        // stored and survived the restart.
        assertTrue(db.claimPuzzleSet(PACK, new ArrayList<>()));
        db.resetPurchasesAndProgress();
        // The reset takes the balance to 0, not back to the 3000 default.
        assertEquals(0, db.getCoinBalance());
        assertEquals(0, db.getPlayCount());
    }
}
