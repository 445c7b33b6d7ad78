/*
 * Keeps one process-wide object that owns the puzzle catalog, five local puzzle stores (paused,
 * made-by-user, downloaded, favourites, purchased), the user's progress store, the daily puzzle
 * store and the cloud session. rebuildSections turns the catalog into the cached display list of
 * sections, swapping in a store's contents wherever a catalog section shares that store's id. Each
 * add or remove method changes one store, rebuilds that list, and reports the section's position
 * to the registered DataChangedListeners as added, updated or removed. The remote refresh and sync
 * methods count outstanding callbacks in fields and call the caller's listener once that count
 * reaches zero. Most progress queries forward to userProgress and return a default value when it
 * is null.
 */
package app.progress;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import app.core.AppUtils;
import app.core.ClientConfig;
import app.core.UserInfo;
import api.ApiClient;
import tek.games.net.jigsawpuzzle.ui.components.ProgressListener;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;

/**
 * Created only through the private constructor, by getInstance or getInstanceWithListener.
 * Whichever of the two runs first decides whether a ProgressListener sees the construction steps.
 */
public class PuzzleListDatabase {
    /**
     * Cached display list, null until the first rebuild. After that the same ArrayList is cleared
     * and refilled, so a reference returned by getSections sees every later rebuild.
     */
    private ArrayList<PuzzleSection> sections;
    /**
     * Registered listeners in registration order. There is no duplicate check, so a listener added
     * twice is called twice for each event.
     */
    private ArrayList<DataChangedListener> dataChangedListeners = new ArrayList<>();
    private PurchaseStore pausedList;
    private UserPurchasedList purchasedList;
    private UserPuzzleProgress userProgress;
    private PurchaseStore madeByUserList;
    private PurchaseStore downloadedList;
    private PurchaseStore favouriteList;
    private DailyPuzzleStore dailyPuzzles;
    private PuzzleCatalog catalog;
    private static PuzzleListDatabase instance;
    private Context context;
    private UserInfo cloudSession;
    /**
     * Count of callbacks still expected by syncPurchasesAndProgress. It is reset to 0 when that
     * method starts and set to 2 just before its two requests go out.
     */
    private int purchaseSyncPending=0;
    /**
     * Becomes true once any sync callback delivers Boolean true, and stays true until the next
     * syncPurchasesAndProgress call resets it.
     */
    private boolean purchaseSyncChanged=false;
    /**
     * Outstanding callbacks for refreshAllDataFromRemoteSource. It is package-private, unlike the
     * other fields of this class.
     */
    int refreshPending = 0;

    /**
     * Calls onItemUpdated on each non-null listener. The try wraps the whole loop, so an exception
     * from one listener is logged and the listeners after it get no call for this event.
     */
    private void notifyItemUpdated(String sectionId, int insertAt, int dataSize) {
        if (hasDataListeners()) {
            try {
                for (PuzzleListDatabase.DataChangedListener listener : dataChangedListeners) {
                    if (listener != null) {
                        listener.onItemUpdated(sectionId, insertAt, dataSize);
                    }
                }
            } catch (Exception ex) {
                AppUtils.logException(ex);
            }
        }
    }

    private void notifyItemRemoved(String sectionId, int removePosition, int dataSize) {
        if (hasDataListeners()) {
            try {
                for (PuzzleListDatabase.DataChangedListener listener : dataChangedListeners) {
                    if (listener != null) {
                        listener.onItemRemoved(sectionId, removePosition, dataSize);
                    }
                }
            } catch (Exception ex) {
                AppUtils.logException(ex);
            }
        }
    }

    /**
     * Walks the catalog sections in catalog order. A section whose id maps to a local store is
     * replaced by a section built from the catalog entry and that store's list, and is kept when
     * either of them has items. Any other section is kept as is, but only when it has items. For
     * example, an empty favourites store together with an empty catalog favourites section drops
     * that section, and indexOfSection then returns -1 for it.
     */
    private void rebuildSections(){
        if(sections==null){
            sections=new ArrayList<>();
        }else{
            sections.clear();
        }
        // The three flags start true and are cleared only when a non-list catalog section with
        // puzzles carries the matching id. Any flag still true after the loop triggers
        // catalog.reload(). The sections built in this call are not redone, so the reloaded
        // catalog shows up on the next rebuild.
        boolean missingFeatured=true;
        boolean missingPacks=true;
        boolean missingDaily=true;


        for(PuzzleSection catalogSection : catalog.getSections()) {

            // getSectionPuzzles gives null for every id other than the five store ids, which sends
            // those sections to the else branch.
            if (getSectionPuzzles(catalogSection.getUuid()) != null) {
                if (getSectionPuzzles(catalogSection.getUuid()).size() > 0 || catalogSection.getItems().size() > 0) {
                    PuzzleSection dbSection = PuzzleSection.withPuzzles(catalogSection, getSectionPuzzles(catalogSection.getUuid()));
                    dbSection.normalize();
                    sections.add(dbSection);
                }
            } else {
                if (catalogSection.getItems().size() > 0) {

                    // The section object from catalog.getSections() is normalized and added
                    // itself; this method makes no copy of it.
                    catalogSection.normalize();
                    sections.add(catalogSection);
                    // Remove from a list of sections that MUST exist
                    if (catalogSection.getUuid().equalsIgnoreCase("38EF3D7D-15EB-469E-AC97-9529BB836538")){
                        missingFeatured=false;
                    }
                    else if (catalogSection.getUuid().equalsIgnoreCase("463A187A-030A-461E-AC81-04654C980685")){
                        missingPacks=false;
                    }
                    else if (catalogSection.getUuid().equalsIgnoreCase("6B2FBDD1-F331-44BC-8D49-5A797A86E0E1")){
                        missingDaily=false;
                    }
                }
            }
        }

        // Reload the catalog when a required section is missing
        if(missingFeatured || missingPacks || missingDaily) {
            AppUtils.logInfo("PuzzleListDatabase", "refreshAllPuzzleListSections missing section(s)");
            catalog.reload();
        }
    }

    /**
     * Receives changes at section level. sectionId is the section uuid. insertAt or removeAt is
     * its index in sections, and the remote catalog sync can pass -1 when the id is not shown.
     * dataSize is either sections.size() or 1, depending on the caller.
     */
    public interface DataChangedListener {
        void onItemAdded(String sectionId, int insertAt, int dataSize);
        void onItemRemoved(String sectionId, int removeAt, int dataSize);
        void onItemUpdated(String sectionId, int insertAt, int dataSize);
        void onDataReset();
    }

    /**
     * Builds every store in a fixed order and reports watcher steps 1–8, with no step for
     * dailyPuzzles. purchasedList and userProgress receive this before later fields are assigned.
     * If either calls back into this object during construction, favouriteList, userProgress and
     * dailyPuzzles may still be null.
     */
    private PuzzleListDatabase(Context context, ProgressListener watcher) {

        this.context = context;
        // The session is read from saved settings here. setCloudAccount and clearCloudAccount
        // later replace it or drop it.
        cloudSession = UserInfo.loadFromSettings(this.context);

        catalog = new PuzzleCatalog(this.context);
        if (watcher != null) {
            watcher.onStep(1);
        }

        // Each store gets the same id that getSectionPuzzles maps back to it. That shared id is
        // how rebuildSections puts store contents in place of catalog sections.
        madeByUserList = new PurchaseStore(this.context, "82CCB2D9-4828-4D33-AB2A-589EA39C2F4B");
        if (watcher != null) {
            watcher.onStep(2);
        }

        pausedList = new PurchaseStore(this.context, "E777052E-BE76-49E8-B994-5A06544D138B");
        if (watcher != null) {
            watcher.onStep(3);
        }

        downloadedList = new PurchaseStore(this.context, "C539B220-95C1-4251-9737-4FB1B9D314FD");
        if (watcher != null) {
            watcher.onStep(4);
        }

        purchasedList = new UserPurchasedList(this.context, "750BF63D-EE94-4505-AA5F-BB6684AC43D4", this);
        if (watcher != null) {
            watcher.onStep(5);
        }


        favouriteList = new PurchaseStore(this.context, "F415F0A1-1FC6-4BF7-877F-D4D77EBBD810");
        if (watcher != null) {
            watcher.onStep(6);
        }


        userProgress = new UserPuzzleProgress(this.context, "3aa1d06a-a2f9-4843-8710-13f9157f6345", this);
        if (watcher != null) {
            watcher.onStep(7);
        }

        // Uses the same id as the daily section checked in rebuildSections and read in
        // collectSuggestions.
        dailyPuzzles=new DailyPuzzleStore(this.context, "6B2FBDD1-F331-44BC-8D49-5A797A86E0E1");

        String primaryUrl = this.catalog.getPrimaryUrl();
        String secondaryUrl = this.catalog.getSecondaryUrl();

        // A URL is accepted when it contains "http" anywhere, in any case. ApiClient.config is set
        // only together with a new primary URL, so without one it keeps whatever value it had
        // before.
        if (primaryUrl != null && primaryUrl.length() > 0 && primaryUrl.toLowerCase().indexOf("http") > -1) {
            ApiClient.baseUrl = primaryUrl;
            ApiClient.config=new ClientConfig(this.context);
        }
        // Checked apart from the primary URL, so a valid secondary URL is applied even when the
        // primary is rejected.
        if (secondaryUrl != null && secondaryUrl.length() > 0 && secondaryUrl.toLowerCase().indexOf("http") > -1) {
            ApiClient.setFallbackUrl(secondaryUrl);
        }
        // Runs after ApiClient is configured and before step 8, the last step this constructor
        // reports.
        PackUsageCache.initialize(context);
        if (watcher != null) {
            watcher.onStep(8);
        }
    }

    /**
     * Checks only the children of group items; a top-level item without children gets no image
     * check here. Each child goes to deleteImageIfUnused with deleteEntry false, which also
     * removes the child from the catalog when no store still holds its id.
     */
    private void cleanupPuzzleImages(List<PuzzleItem> puzzles) {
        if (puzzles != null && puzzles.size() > 0) {
            for (PuzzleItem puzzle : puzzles) {
                List<PuzzleItem> children = puzzle.getSubItems();
                if (children != null && children.size() > 0) {
                    // A copy of children is iterated, so changes made to the original list during
                    // the loop, such as by catalog.removePuzzle, do not disturb the loop.
                    for (PuzzleItem child : new ArrayList<>(children)) {
                        deleteImageIfUnused(child.getPuzzleId(), false);
                    }
                }
            }
        }
    }

    /**
     * Returns the shared instance and builds it on the first call without progress reporting. Once
     * an instance exists, the context argument is ignored.
     */
    public static PuzzleListDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new PuzzleListDatabase(context, null);
        }
        return instance;
    }
    /**
     * Works like getInstance but passes watcher to the constructor. If the instance already
     * exists, watcher receives no steps at all.
     */
    public static PuzzleListDatabase getInstanceWithListener(Context context, ProgressListener watcher) {
        if (instance == null) {
            instance = new PuzzleListDatabase(context, watcher);
        }
        return instance;
    }
    /**
     * The order of sources sets priority, because the loop stops at limit: the excluded puzzle's
     * own group, then the daily section, favourites, downloaded, purchased, the event section, and
     * paused. A candidate must differ from excludePuzzleId and have no children. It must also be
     * ready, available or in state 0, and have no progress record in userProgress. With limit ≤ 0
     * the first accepted item already meets the limit, so at most one item is returned. A null
     * excludePuzzleId excludes nothing and yields no group. Any exception returns what was
     * collected so far.
     */
    private ArrayList<PuzzleItem> collectSuggestions(String excludePuzzleId, int limit) {
        ArrayList<PuzzleItem> items = new ArrayList<PuzzleItem>();
        ArrayList<PuzzleItem> candidates = new ArrayList<>();
        try {
            // Null when excludePuzzleId is found nowhere in the catalog; flattenPuzzles skips a
            // null source.
            List<PuzzleItem> familyPuzzles = findPuzzleGroup(excludePuzzleId);
            PuzzleSection dailySection = findSectionInDb("6B2FBDD1-F331-44BC-8D49-5A797A86E0E1");
            PuzzleSection eventSection = findSectionInDb("E4F0444F-313E-4648-8C85-D2334ED9DA62");

            // The group list is flattened as well. If it is a whole section's item list, any group
            // entries in it contribute their children.
            flattenPuzzles(familyPuzzles, candidates);
            collectSectionPuzzles(dailySection, candidates);
            flattenPuzzles(favouriteList.getAll(), candidates);
            flattenPuzzles(downloadedList.getAll(), candidates);
            flattenPuzzles(purchasedList.getPurchases(), candidates);
            collectSectionPuzzles(eventSection, candidates);
            flattenPuzzles(pausedList.getAll(), candidates);


            for (PuzzleItem candidate : candidates) {
                if (!candidate.getPuzzleId().equalsIgnoreCase(excludePuzzleId)) {
                    if (candidate.getSubItems().size() == 0) {
                        if (candidate.isReady() || candidate.isAvailable(false) || candidate.getState() == 0) {
                            if (userProgress.findPuzzle(candidate.getPuzzleId()) == null) {
                                // contains compares against clones already in items, so catching
                                // duplicates depends on PuzzleItem.equals matching a clone with
                                // its original.
                                if (!items.contains(candidate)) {
                                    PuzzleItem clone = candidate.clone();
                                    clone.setSourceKey(candidate.getSourceKey()); // Preserve sourceKey
                                    items.add(clone);
                                    // With limit 3 and five acceptable candidates, the loop stops
                                    // right after the third clone is added.
                                    if (items.size() >= limit) {
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
        return items;
    }

    /**
     * Searches the catalog sections in order. A childless item matching puzzleId returns the whole
     * item list of its section. A matching child of a ready, available or state-0 group returns
     * that group's children. The first match wins, and null means there was no match or no
     * catalog. The list returned is the one the catalog provides; this method makes no copy.
     */
    private List<PuzzleItem> findPuzzleGroup(String puzzleId) {
        if (catalog != null) {
            for (PuzzleSection section : catalog.getSections()) {
                for (PuzzleItem puzzle : section.getItems()) {
                    if (puzzle.getSubItems().size() == 0) {
                        if (puzzle.getPuzzleId().equalsIgnoreCase(puzzleId)) {
                            return section.getItems();
                        }
                    } else if (puzzle.isReady() || puzzle.isAvailable(false) || puzzle.getState() == 0)
                    {
                        for (PuzzleItem child : puzzle.getSubItems()) {
                            if (child.getPuzzleId().equalsIgnoreCase(puzzleId)) {
                                return puzzle.getSubItems();
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Matches only top-level items by id and returns their sub-item list. Children of groups are
     * not searched, so a child's id gives null.
     */
    private List<PuzzleItem> getGroupPuzzles(String puzzleId) {
        if (catalog != null) {
            for (PuzzleSection section : catalog.getSections()) {
                for (PuzzleItem puzzle : section.getItems()) {
                    if (puzzle.getPuzzleId().equalsIgnoreCase(puzzleId)) {
                        return puzzle.getSubItems();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Looks in the catalog's sections, not in the rebuilt sections list. It therefore finds
     * sections that rebuildSections dropped for being empty.
     */
    private PuzzleSection findSectionInDb(String sectionId) {
        if (catalog != null) {
            for (PuzzleSection section : catalog.getSections()) {
                if (section.getUuid().equalsIgnoreCase(sectionId)) {
                    return section;
                }
            }
        }
        return null;
    }

    /**
     * Maps the five store ids to their store contents, ignoring case. Any other id, including the
     * daily id, gives null. A null sectionId throws NullPointerException, because equalsIgnoreCase
     * is called on it.
     */
    private ArrayList<PuzzleItem> getSectionPuzzles(String sectionId) {
        ArrayList<PuzzleItem> puzzleItems = null;
        if (sectionId.equalsIgnoreCase("82CCB2D9-4828-4D33-AB2A-589EA39C2F4B")) {
            puzzleItems = madeByUserList.getAll(); //puzzlesMadeByUser
        } else if (sectionId.equalsIgnoreCase("E777052E-BE76-49E8-B994-5A06544D138B")) {
            puzzleItems = pausedList.getAll(); // savedPuzzles
        } else if (sectionId.equalsIgnoreCase("C539B220-95C1-4251-9737-4FB1B9D314FD")) {
            puzzleItems = downloadedList.getAll(); // downloadedPuzzles
        } else if (sectionId.equalsIgnoreCase("750BF63D-EE94-4505-AA5F-BB6684AC43D4")) {
            puzzleItems = purchasedList.getPurchases(); //  purchasedPuzzles
        } else if (sectionId.equalsIgnoreCase("F415F0A1-1FC6-4BF7-877F-D4D77EBBD810")) {
            puzzleItems = favouriteList.getAll(); // myFavouritePuzzles
        }
        return puzzleItems;
    }

    /**
     * Returns the position in the cached sections list. The list is built on first use but not
     * refreshed here, so callers that need the current layout call rebuildSections first. A null
     * sectionId, or an id that is not shown, gives -1.
     */
    private int indexOfSection(String sectionId) {
        if (sections == null) {
            rebuildSections();
        }
        int index = -1;
        int current = -1;
        for (PuzzleSection section : sections) {
            current++;
            if (section != null && section.getUuid() != null) {
                if (sectionId != null && section.getUuid().equalsIgnoreCase(sectionId)) {
                    index = current;
                    break;
                }
            }
        }
        return index;
    }

    /**
     * True for a non-empty list, with the count logged each time. The remote sync callbacks check
     * it before rebuilding, so with no listeners they skip the rebuild as well as the
     * notification.
     */
    private boolean hasDataListeners() {
        boolean hasData = false;
        if (this.dataChangedListeners != null && this.dataChangedListeners.size() > 0) {
            hasData = true;
            AppUtils.logInfo("PuzzleListDatabase", "dataChangedListener: " + this.dataChangedListeners.size());
        }
        return hasData;
    }

    /**
     * Appends leaf items as they are and replaces each group with its children, but only when the
     * group is ready, available or in state 0. Any other group adds nothing. For example, a group
     * with children A and B in none of those states contributes neither A nor B. Null items are
     * skipped, and an item whose sub-item list is null counts as a leaf.
     */
    private void flattenPuzzles(List<PuzzleItem> src, ArrayList<PuzzleItem> dest) {
        if (src != null && dest != null) {
            for (PuzzleItem item : src) {
                if (item != null) {
                    if (item.getSubItems() != null && item.getSubItems().size() > 0) {
                        if (item.isReady() || item.isAvailable(false) || item.getState() == 0) {
                            dest.addAll(item.getSubItems());
                        }
                    } else {
                        dest.add(item);
                    }
                }
            }
        }
    }

    /**
     * Flattens a section's items into dest; a missing, null-item or empty section adds nothing.
     */
    private void collectSectionPuzzles(PuzzleSection section, ArrayList<PuzzleItem> dest) {
        if (section != null && dest != null && section.getItems() != null && section.getItems().size() > 0) {
            flattenPuzzles(section.getItems(), dest);
        }
    }

    /**
     * Same loop as notifyItemUpdated but calls onDataReset. The catalog sync uses it when a
     * deletion is reported or when there are too many changes to report one by one.
     */
    private void notifyDataReset() {
        if (hasDataListeners()) {
            try {
                for (PuzzleListDatabase.DataChangedListener listener : dataChangedListeners) {
                    if (listener != null) {
                        listener.onDataReset();
                    }
                }
            } catch (Exception ex) {
                AppUtils.logException(ex);
            }
        }
    }

    /**
     * Same loop as notifyItemUpdated but calls onItemAdded.
     */
    private void notifyItemAdded(String sectionId, int insertAt, int dataSize) {
        if (hasDataListeners()) {
            try {
                for (PuzzleListDatabase.DataChangedListener listener : dataChangedListeners) {
                    if (listener != null) {
                        listener.onItemAdded(sectionId, insertAt, dataSize);
                    }
                }
            } catch (Exception ex) {
                AppUtils.logException(ex);
            }
        }
    }

    /**
     * This method and the next two forward an ad event to userProgress and do nothing when it is
     * null.
     */
    public void onNativeOpened() {
        if (this.userProgress != null) {
            this.userProgress.onNativeOpened();
        }
    }

    public void onNativeImpression() {
        if (this.userProgress != null) {
            this.userProgress.onNativeImpression();
        }
    }

    public void flagAdShown() {
        if (this.userProgress != null) {
            this.userProgress.flagAdShown();
        }
    }

    /**
     * Completion is counted with refreshPending: set to the request count first, -1 in notifier. The
     * listener fires when the counter returns to 0. That is three requests when the cloud session
     * is authenticated and one otherwise. The listener always receives true on completion,
     * whatever the individual results were. Watcher step 1 fires per response. Step 2 fires once
     * at completion, and only when a listener was given.
     */
    public void refreshAllDataFromRemoteSource(ResultCallback listener, ProgressListener watcher) {
        try {
            refreshPending = isCloudReady() ? 3 : 1; // One per request, counted before any is sent
            ResultCallback notifier = new ResultCallback() {
                @Override
                public void onResult(Object result) {
                    if (watcher != null) {
                        watcher.onStep(1);
                    }
                    refreshPending--; // Only decrement here
                    // Without a listener the counter still goes down, but neither step 2 nor any
                    // result is reported.
                    if (listener != null) {
                        if (refreshPending == 0) {
                            if (watcher != null) {
                                watcher.onStep(2);
                            }
                            listener.onResult(true);
                        }
                    }
                }
            };

            // isCloudReady is checked again here. The count set at the top must match the requests
            // actually sent: two here plus the catalog sync.
            if (isCloudReady()) {
                // Captured before the purchase sync so the callback can tell an empty→non-empty
                // change (item added) from growth of an existing section (item updated).
                final int purchasedCount = getSectionPuzzles("750BF63D-EE94-4505-AA5F-BB6684AC43D4").size();
                ResultCallback callback = new ResultCallback() {
                    @Override
                    public void onResult(Object result) {
                        if (result instanceof Boolean) {
                            boolean changed = (boolean) result;
                            if (changed) {
                                if (hasDataListeners()) {
                                    AppUtils.logDebug("PuzzleListDatabase", "refreshAllDataFromRemoteSource-syncDataWithRemoteSource");
                                    rebuildSections();
                                    // The index comes from the freshly rebuilt list. The purchased
                                    // section is reported only when it now has items, never as
                                    // removed.
                                    int atPosition = indexOfSection("750BF63D-EE94-4505-AA5F-BB6684AC43D4");
                                    if (atPosition != -1) {
                                        if (getSectionPuzzles("750BF63D-EE94-4505-AA5F-BB6684AC43D4").size() > 0) {
                                            if (purchasedCount > 0) {
                                                notifyItemUpdated("750BF63D-EE94-4505-AA5F-BB6684AC43D4", atPosition, sections.size());
                                            } else {
                                                notifyItemAdded("750BF63D-EE94-4505-AA5F-BB6684AC43D4", atPosition, sections.size());
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // The purchase result is passed on unchanged, so a false or non-Boolean
                        // result still counts toward completion.
                        if(notifier!=null){
                            notifier.onResult(result);
                        }
                    }
                };
                // refreshPurchases reports through callback, which forwards to notifier.
                // syncToServer reports to notifier directly.
                purchasedList.refreshPurchases(callback);
                userProgress.syncToServer(notifier);
            }


            // Sent whether or not the user is signed in; when signed out it is the only request
            // counted.
            catalog.syncWithRemote( new PuzzleCatalog.SyncCallback() {
                @Override
                public void onSyncResult(boolean success, long utcSeconds, HashMap<String, String> details) {
                    // details maps section ids to ADDED, UPDATED or DELETED. Up to four entries
                    // are reported one by one, and five or more lead to a single reset. A DELETED
                    // entry resets and stops the loop, but entries visited earlier in HashMap
                    // order were already reported. For example, {a: ADDED, b: DELETED} visited in
                    // that order gives onItemAdded for a, then onDataReset. Any other action
                    // string is ignored.
                    if (success && details.size() > 0) {
                        if (hasDataListeners()) {
                            AppUtils.logDebug("PuzzleListDatabase", "refreshAllDataFromRemoteSource-updateSectionDataFromRemote");
                            rebuildSections();
                            if (details.size() < 5) {
                                for (String key : details.keySet()) {
                                    String action = details.get(key);
                                    // Can be -1 when the key is not in the rebuilt sections; the
                                    // value is passed to listeners unchanged.
                                    int atPosition = indexOfSection(key);
                                    if (action.equalsIgnoreCase("ADDED")) {
                                        notifyItemAdded(key, atPosition, 1);
                                    } else if (action.equalsIgnoreCase("UPDATED")) {
                                        notifyItemUpdated(key, atPosition, 1);
                                    } else if (action.equalsIgnoreCase("DELETED")) {
                                        notifyDataReset();
                                        break;
                                    }
                                }
                            } else {
                                notifyDataReset();
                            }
                        }
                    }

                    // Runs whether or not the sync succeeded, using the utcSeconds supplied by the
                    // callback.
                    ArrayList<PuzzleItem> puzzles=dailyPuzzles.getCurrentDailyPuzzles(utcSeconds);
                    if(puzzles!=null && puzzles.size()>0){
                        // indexOfSection does not rebuild here. If the daily section is not in the
                        // cached list, the day's puzzles are not written to the catalog.
                        int dailySectionIndex=indexOfSection("6B2FBDD1-F331-44BC-8D49-5A797A86E0E1");
                        if(dailySectionIndex!=-1){
                            // Writes to the catalog without rebuilding afterwards, and the notice
                            // passes 1 as dataSize rather than sections.size().
                            catalog.putPuzzles("6B2FBDD1-F331-44BC-8D49-5A797A86E0E1",puzzles, true);
                            if(hasDataListeners()) {
                                AppUtils.logDebug("PuzzleListDatabase", "refreshAllDataFromRemoteSource-getCurrentDailyPuzzles");
                                notifyItemUpdated("6B2FBDD1-F331-44BC-8D49-5A797A86E0E1", dailySectionIndex, 1);
                            }
                        }
                    }


                    if(notifier!=null){
                        notifier.onResult(success);
                    }
                }
            });

        } catch (Exception ex) {
            // An exception thrown while setting up the requests reports false, and the message is
            // logged at info level.
            if (listener != null) {
                listener.onResult(false);
            }
            AppUtils.logInfo("PuzzleListDatabase", ex.getMessage());
        }
    }
    /**
     * Only informs userProgress. cloudSession is kept, so isCloudReady is unchanged;
     * clearCloudAccount is the method that drops the session.
     */
    public void disconnectCloud(){
        if (this.userProgress != null) {
            this.userProgress.onCloudDisconnected();
        }
    }
    public void addToPausedPuzzles(PuzzleItem puzzleItem,boolean notify) {
        // The entry matching id, source and made-by-user flag is removed before the add, and one
        // save follows both steps.
        this.pausedList.removeEntry(puzzleItem.getPuzzleId(),puzzleItem.getSource(),puzzleItem.isMadeByUser(),true);
        this.pausedList.addItem(puzzleItem,false);
        this.pausedList.save();
        if(notify) {
            AppUtils.logDebug("PuzzleListDatabase", "addToPausedPuzzlesList");
            // Read before the rebuild. indexOfSection builds the list itself if it is still null.
            boolean wasShown = indexOfSection("E777052E-BE76-49E8-B994-5A06544D138B") != -1;
            rebuildSections();
            int atPosition = indexOfSection("E777052E-BE76-49E8-B994-5A06544D138B");
            if (atPosition != -1) {
                // A section already shown before the add is updated; one that has just appeared is
                // added. The other add methods follow the same rule.
                if (wasShown) {
                    notifyItemUpdated("E777052E-BE76-49E8-B994-5A06544D138B", atPosition, sections.size());
                } else {
                    notifyItemAdded("E777052E-BE76-49E8-B994-5A06544D138B", atPosition, sections.size());
                }
            }
        }
    }
    /**
     * The list keeps a reference to each listener until removeDataChangedListener is called with
     * the same object.
     */
    public void addDataChangedListener(DataChangedListener listener) {
        if (listener != null) {
            this.dataChangedListeners.add(listener);
            AppUtils.logInfo("PuzzleListDatabase", "dataChangedListener: " + this.dataChangedListeners.size());
        }
    }
    /**
     * Clears the made-by-user flag on the caller's own item before storing it. No save call
     * follows here, unlike the other add methods. The rebuild and notification run even when no
     * listener is registered.
     */
    public void addToPurchasedPuzzles(PuzzleItem puzzleItem) {
        puzzleItem.setMadeByUser(false);
        this.purchasedList.addPurchase(puzzleItem);
        AppUtils.logDebug("PuzzleListDatabase", "addToPurchasedPuzzlesList");
        boolean wasShown = indexOfSection("750BF63D-EE94-4505-AA5F-BB6684AC43D4") != -1;
        rebuildSections();
        int atPosition = indexOfSection("750BF63D-EE94-4505-AA5F-BB6684AC43D4");
        if (atPosition != -1) {
            if (wasShown) {
                notifyItemUpdated("750BF63D-EE94-4505-AA5F-BB6684AC43D4", atPosition, sections.size());
            } else {
                notifyItemAdded("750BF63D-EE94-4505-AA5F-BB6684AC43D4", atPosition, sections.size());
            }
        }

        // onPackPurchased runs only after the listeners have been told about the section.
        if (this.userProgress != null) {
            this.userProgress.onPackPurchased();
        }
    }
    /**
     * The callback gets false when the user is signed out or an exception occurs; otherwise
     * checkServerAccount supplies the result.
     */
    public void restorePurchases(ResultCallback callback) {
        try {
            if (isCloudReady()) {
                this.userProgress.checkServerAccount(callback);
            } else {
                if (callback != null) {
                    callback.onResult(false);
                }
            }
        } catch (Exception ex) {
            if (callback != null) {
                callback.onResult(false);
            }
            AppUtils.logInfo("PuzzleListDatabase", ex.getMessage());
        }
    }
    /**
     * Clears and saves the session before dropping the reference, so the saved settings hold the
     * cleared session. Does nothing when not signed in, so an unauthenticated session object stays
     * in place.
     */
    public void clearCloudAccount() {
        if (isCloudReady()) {
            this.cloudSession.clear();
            this.cloudSession.saveToSettings(context);
            this.cloudSession=null;
        }
    }
    /**
     * Matching items are captured before removal so their children can be checked for unused
     * images afterwards. The index is taken before the rebuild. After the rebuild the section is
     * reported as updated while the store still has items, and as removed otherwise. Listeners
     * hear nothing when the section was not shown.
     */
    public boolean removeFromDownloadedPuzzles(String puzzleId) {
        boolean result = false;
        List<PuzzleItem> toRemove = downloadedList.getByKey(puzzleId, false);
        result = downloadedList.removeByKey(puzzleId, true);
        if (result) {
            downloadedList.save();
            int atPosition = indexOfSection("C539B220-95C1-4251-9737-4FB1B9D314FD");
            if (atPosition != -1) {
                AppUtils.logDebug("PuzzleListDatabase", "removeFromDownloadedPuzzlesList");
                rebuildSections();
                if (getSectionPuzzles("C539B220-95C1-4251-9737-4FB1B9D314FD").size() > 0) {
                    notifyItemUpdated("C539B220-95C1-4251-9737-4FB1B9D314FD", atPosition, sections.size());
                } else {
                    notifyItemRemoved("C539B220-95C1-4251-9737-4FB1B9D314FD", atPosition, sections.size());
                }
            }
            // Only children of removed group items are checked; the image of a removed leaf is not
            // looked at here.
            cleanupPuzzleImages(toRemove);
        }
        return result;
    }
    /**
     * Adds amount to both the coin balance and the purchased-coins total. Zero or negative amounts
     * are ignored.
     */
    public void grantCoins(int amount) {
        if (this.userProgress != null && amount > 0) {
            this.userProgress.addCoins(amount);
            this.userProgress.addPurchasedCoins(amount);
        }
    }
    /**
     * Same steps as removeFromDownloadedPuzzles, applied to favouriteList and its section.
     */
    public boolean removeFromFavouritePuzzles(String puzzleId) {
        boolean result = false;
        List<PuzzleItem> toRemove = favouriteList.getByKey(puzzleId, false);
        result = favouriteList.removeByKey(puzzleId, true);
        if (result) {
            favouriteList.save();
            int atPosition = indexOfSection("F415F0A1-1FC6-4BF7-877F-D4D77EBBD810");
            if (atPosition != -1) {
                AppUtils.logDebug("PuzzleListDatabase", "removeFromFavouritePuzzlesList");
                rebuildSections();
                if (getSectionPuzzles("F415F0A1-1FC6-4BF7-877F-D4D77EBBD810").size() > 0) {
                    notifyItemUpdated("F415F0A1-1FC6-4BF7-877F-D4D77EBBD810", atPosition, sections.size());
                } else {
                    notifyItemRemoved("F415F0A1-1FC6-4BF7-877F-D4D77EBBD810", atPosition, sections.size());
                }
            }
            cleanupPuzzleImages(toRemove);
        }
        return result;
    }
    /**
     * Uses addCoinsWithAdFree with true instead of addCoins, then records the same amount as
     * purchased coins. Zero or negative amounts are ignored.
     */
    public void grantGems(int amount) {
        if (this.userProgress != null && amount > 0) {
            this.userProgress.addCoinsWithAdFree(amount, true);
            this.userProgress.addPurchasedCoins(amount);
        }
    }
    /**
     * Stops at the first store that removes the id, trying made-by-user, then downloaded, then
     * favourites. Paused and purchased entries are not touched. For example, an id held in both
     * downloaded and favourites leaves the favourite entry in place.
     */
    public boolean removePuzzleEverywhere(String puzzleId) {
        boolean result = false;
        result = removeFromMadeByUserPuzzles(puzzleId);
        if (!result) {
            result = removeFromDownloadedPuzzles(puzzleId);
        }
        if (!result) {
            result = removeFromFavouritePuzzles(puzzleId);
        }
        return result;
    }
    /**
     * The image lives at <imageDir>/<puzzleId>.jpg. It is deleted only when the id appears in none
     * of paused, made-by-user, downloaded, favourites or purchased. Each count carries forward
     * once nonzero. For example, one paused entry gives 1, 1, 1, and the file is
     * kept. Passing deleteEntry=false also removes the puzzle from the catalog.
     */
    public void deleteImageIfUnused(String puzzleId, boolean deleteEntry) {
        String path = AppUtils.getImageDirectory(context) + "/" + puzzleId + ".jpg";
        if (AppUtils.fileExists(context, path)) { // Only delete if file exists
            int inPausedPt1 = pausedList.getByKey(puzzleId, false).size();
            // Each later lookup runs only while the running count is still 0, so the chain stops
            // querying stores after the first hit.
            int inMadeByUser = inPausedPt1 == 0 ? madeByUserList.getByKey(puzzleId, false).size() : inPausedPt1;
            int inDownloaded = inMadeByUser == 0 ? downloadedList.getByKey(puzzleId, false).size() : inMadeByUser;
            int inFavourites = inDownloaded == 0 ? favouriteList.getByKey(puzzleId, false).size() : inDownloaded;
            int inPurchased = inFavourites == 0 ? purchasedList.queryPurchases(puzzleId, false).size() : inFavourites;
            if (inPurchased == 0) {
                AppUtils.deleteFile(path);

                if (!deleteEntry) {
                    catalog.removePuzzle(puzzleId);
                }
            }
        }
    }
    /**
     * Unlike the other remove methods, this one decides updated versus removed by whether the
     * section is still present after the rebuild. It also checks the removed puzzle's own image,
     * not group children.
     */
    public boolean removeFromMadeByUserPuzzles(String puzzleId) {
        boolean result = false;
        result = madeByUserList.removeByKey(puzzleId, true);
        if (result) {
            this.madeByUserList.save();
            int atPosition = indexOfSection("82CCB2D9-4828-4D33-AB2A-589EA39C2F4B");
            if (atPosition != -1) {
                AppUtils.logDebug("PuzzleListDatabase", "removeFromMadeByUserPuzzlesList");
                rebuildSections();
                if (indexOfSection("82CCB2D9-4828-4D33-AB2A-589EA39C2F4B") != -1) {
                    notifyItemUpdated("82CCB2D9-4828-4D33-AB2A-589EA39C2F4B", atPosition, sections.size());
                } else {
                    notifyItemRemoved("82CCB2D9-4828-4D33-AB2A-589EA39C2F4B", atPosition, sections.size());
                }
            }
            // Runs even when the section was not shown. Because deleteEntry is false, the catalog
            // entry is removed too whenever the image is deleted.
            deleteImageIfUnused(puzzleId,false);
        }
        return result;
    }
    /**
     * Removes only the entry matching id, source and made-by-user flag. When none matches it
     * returns false, and nothing is saved or reported. With delImage false the image is kept even
     * when no store still uses it.
     */
    public boolean removeFromPausedPuzzles(String puzzleId, String source, boolean madeByUser, boolean delImage) {
        boolean result = false;
        result = pausedList.removeEntry(puzzleId, source, madeByUser, true);
        if (result) {
            pausedList.save();
            int atPosition = indexOfSection("E777052E-BE76-49E8-B994-5A06544D138B");
            if (atPosition != -1) {
                AppUtils.logDebug("PuzzleListDatabase", "removeFromPausedPuzzlesList");
                rebuildSections();
                if (getSectionPuzzles("E777052E-BE76-49E8-B994-5A06544D138B").size() > 0) {
                    notifyItemUpdated("E777052E-BE76-49E8-B994-5A06544D138B", atPosition, sections.size());
                } else {
                    notifyItemRemoved("E777052E-BE76-49E8-B994-5A06544D138B", atPosition, sections.size());
                }
            }
            if (delImage) {
                deleteImageIfUnused(puzzleId,false);
            }
        }
        return result;
    }
    /**
     * Adds to the coin balance only, without the purchased-coins total that grantCoins also
     * updates.
     */
    public void awardCoins(int amount) {
        if (this.userProgress != null && amount > 0) {
            this.userProgress.addCoins(amount);
        }
    }
    /**
     * Runs asynchronously: confirmPurchase reports through the inner callback, and the caller's
     * callback gets true only when that result is Boolean true. Matching items are captured first
     * so their children's images can be checked after the store changes.
     */
    public void removeFromPurchasedPuzzles(final String puzzleId, final ResultCallback callback) {
        final List<PuzzleItem> toRemove = purchasedList.queryPurchases(puzzleId,false);
        purchasedList.confirmPurchase(puzzleId, true, new ResultCallback(){
            @Override
            public void onResult(Object result) {
                // A non-Boolean result, including null, is treated as failure.
                if(result instanceof  Boolean) {
                    if ((Boolean) result) {
                        // The section index is read only after confirmation arrives, and the list
                        // is rebuilt after that.
                        int atPosition = indexOfSection("750BF63D-EE94-4505-AA5F-BB6684AC43D4");
                        if (atPosition != -1) {
                            AppUtils.logDebug("PuzzleListDatabase", "removeFromPurchasedPuzzlesList");
                            rebuildSections();
                            if (getSectionPuzzles("750BF63D-EE94-4505-AA5F-BB6684AC43D4").size() > 0) {
                                notifyItemUpdated("750BF63D-EE94-4505-AA5F-BB6684AC43D4", atPosition, sections.size());
                            } else {
                                notifyItemRemoved("750BF63D-EE94-4505-AA5F-BB6684AC43D4", atPosition, sections.size());
                            }
                        }
                        cleanupPuzzleImages(toRemove);

                        if (callback != null) {
                            callback.onResult(true);
                        }
                    } else {
                        if (callback != null) {
                            callback.onResult(false);
                        }
                    }
                }
                else {
                    if (callback != null) {
                        callback.onResult(false);
                    }
                }
            }
        });
    }
    /**
     * Null when userProgress is absent; otherwise the list comes from userProgress.
     */
    public List<CompletionRecord> getMilestones() {
        List<CompletionRecord> milestones = null;
        if (this.userProgress != null) {
            milestones = this.userProgress.getCompletedPuzzleList();
        }
        return milestones;
    }
    /**
     * The index is read before the reset, so the notification (updated, or removed when the
     * section is gone) uses the purchased section's earlier position. It is sent only if that
     * section existed then. If resetPurchases throws, progress has already been reset; the
     * exception is logged and not rethrown.
     */
    public void resetPurchasesAndProgress() {

        try {
            int atPosition = indexOfSection("750BF63D-EE94-4505-AA5F-BB6684AC43D4");
            userProgress.resetProgress();
            purchasedList.resetPurchases();
            AppUtils.logDebug("PuzzleListDatabase", "resetPurchaseAndProgressDataToNone");
            rebuildSections();
            if (atPosition != -1) {
                if (indexOfSection("750BF63D-EE94-4505-AA5F-BB6684AC43D4") != -1) {
                    notifyItemUpdated("750BF63D-EE94-4505-AA5F-BB6684AC43D4", atPosition, sections.size());
                } else {
                    notifyItemRemoved("750BF63D-EE94-4505-AA5F-BB6684AC43D4", atPosition, sections.size());
                }
            }
        } catch (Exception ex) {
            AppUtils.logInfo("PuzzleListDatabase", ex.getMessage());
        }
    }
    /**
     * With allowRebuild false, the cached list is returned and is built only on first use. The
     * returned object is the live field, which later rebuilds clear and refill.
     */
    public ArrayList<PuzzleSection> getSections(boolean allowRebuild) {
        if (allowRebuild || sections == null) {
            rebuildSections();
        }
        return this.sections;
    }
    /**
     * False without userProgress; otherwise userProgress decides the result.
     */
    public boolean awardAchievement(int value, String source, long itemId){
        if (this.userProgress != null) {
            return this.userProgress.awardAchievement(value,source,itemId);
        }
        return false;
    }

    /**
     * 0 when userProgress is absent.
     */
    public double getCombinedCtr(){
        double ratio=0;
        if(this.userProgress!=null){
            ratio=this.userProgress.getCombinedCtr();
        }
        return ratio;
    }
    /**
     * Only an authenticated account replaces the session and is saved. Null or unauthenticated
     * input leaves the current session as it was.
     */
    public  void setCloudAccount(UserInfo account){
        if(account!=null && account.isAuthenticated()){
            this.cloudSession=account;
            this.cloudSession.saveToSettings(context);
        }
    }
    /**
     * Null unless the session held here is authenticated.
     */
    public  UserInfo getCloudAccount(){
        return isCloudReady()?this.cloudSession:null;
    }
    /**
     * Ignored unless coins and seconds are both positive.
     */
    public void recordSession(int coins, int stars, int pieces, long seconds ){
        // stars and pieces are passed through without any check.
        if (this.userProgress != null && coins>0 && seconds>0) {
            this.userProgress.onPuzzleCompleted(coins,stars,pieces,seconds);
        }
    }

    /**
     * Empty string when not signed in. Otherwise it returns the unique id, falling back to the
     * email when that id is null or empty.
     */
    public String getUserId(){
        String value="";
        if(isCloudReady()){
            value=this.cloudSession.getUniqueUserId();
            if(value==null || value.length()==0){
                value=this.cloudSession.getEmail();
            }
        }
        return value;
    }
    /**
     * Values of zero or below are ignored.
     */
    public void spendCoins(int value){
        if (this.userProgress != null && value>0) {
            this.userProgress.spendCoins(value);
        }
    }
    /**
     * 0 when userProgress is absent.
     */
    public int getCoinBalance() {
        int result = 0;
        if (this.userProgress != null) {
            result = this.userProgress.getCoinCount();
        }
        return result;
    }

    /**
     * Uses the same counting scheme as refreshAllDataFromRemoteSource, but reports whether any
     * response was true. purchaseSyncChanged is combined with OR. The pending counter and the
     * changed flag are reset at the start of this method.
     */
    public void syncPurchasesAndProgress(ResultCallback listener) {
        try {
            purchaseSyncPending=0;
            purchaseSyncChanged=false;
            if (isCloudReady()) {

                ResultCallback notifier = new ResultCallback() {
                    @Override
                    public void onResult(Object result) {
                        boolean success = result instanceof Boolean && (boolean) result;
                        purchaseSyncChanged = purchaseSyncChanged || success;
                        purchaseSyncPending--;
                        if (listener != null) {
                            if (purchaseSyncPending == 0) {
                                listener.onResult(purchaseSyncChanged);
                            }
                        }
                    }
                };

                // Counted before the refresh; the callback compares it with the count afterwards
                // to decide what to report.
                int purchasedCount = getSectionPuzzles("750BF63D-EE94-4505-AA5F-BB6684AC43D4").size();

                ResultCallback callback = new ResultCallback() {
                    @Override
                    public void onResult(Object result) {
                        if (result instanceof Boolean) {
                            boolean changed = (boolean) result;
                            if (changed) {
                                if (hasDataListeners()) {
                                    AppUtils.logDebug("PuzzleListDatabase", "syncPurchaseAndProgressDataWithRemoteSource-syncDataWithRemoteSource");
                                    rebuildSections();
                                    int atPosition = indexOfSection("750BF63D-EE94-4505-AA5F-BB6684AC43D4");
                                    if (atPosition != -1) {
                                        // If the section had items before, it is reported only
                                        // when the count changed: as updated if items remain, as
                                        // removed if none do. If it was empty before, it is
                                        // reported as added once items appear. For example, 3
                                        // before and 3 after reports nothing, even if the contents
                                        // differ.
                                        if (purchasedCount > 0) {
                                            if (purchasedCount != getSectionPuzzles("750BF63D-EE94-4505-AA5F-BB6684AC43D4").size()) {
                                                if (getSectionPuzzles("750BF63D-EE94-4505-AA5F-BB6684AC43D4").size() > 0) {
                                                    notifyItemUpdated("750BF63D-EE94-4505-AA5F-BB6684AC43D4", atPosition, sections.size());
                                                } else {
                                                    notifyItemRemoved("750BF63D-EE94-4505-AA5F-BB6684AC43D4", atPosition, sections.size());
                                                }
                                            }
                                        } else {
                                            if (getSectionPuzzles("750BF63D-EE94-4505-AA5F-BB6684AC43D4").size() > 0) {
                                                notifyItemAdded("750BF63D-EE94-4505-AA5F-BB6684AC43D4", atPosition, sections.size());
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        if(notifier!=null){
                            notifier.onResult(result);
                        }
                    }
                };

                // Set after both callbacks are built and before either request is sent, so a
                // callback that fires at once still counts down from 2.
                purchaseSyncPending = 2;
                this.purchasedList.refreshPurchases(callback);
                this.userProgress.syncToServer(notifier);
            } else {
                // When signed out, the listener gets false at once and no request is sent.
                if (listener != null) {
                    listener.onResult(false);
                }
            }
        } catch (Exception ex) {
            if (listener != null) {
                listener.onResult(false);
            }
            AppUtils.logInfo("PuzzleListDatabase", ex.getMessage());
        }
    }

    /**
     * 0 when userProgress is absent.
     */
    public long getTotalPlayTime() {
        long result = 0;
        if (this.userProgress != null) {
            result = this.userProgress.getSecondsPlayed();
        }
        return result;
    }

    /**
     * 0 when userProgress is absent.
     */
    public int getStarCount() {
        int result = 0;
        if (this.userProgress != null) {
            result = this.userProgress.getStarCount();
        }
        return result;
    }

    /**
     * ArrayList.remove takes out one occurrence, so a listener added twice stays registered once.
     */
    public void removeDataChangedListener(DataChangedListener listener) {
        if (listener != null) {
            this.dataChangedListeners.remove(listener);
            AppUtils.logInfo("PuzzleListDatabase", "dataChangedListener: " + this.dataChangedListeners.size());
        }
    }

    /**
     * Returns an empty list, not null, when userProgress is absent; getMilestones returns null in
     * that case.
     */
    public List<CompletionRecord> getStatsSince(long lastResetTime) {
        List<CompletionRecord> result = new ArrayList<CompletionRecord>();
        if (this.userProgress != null) {
            result = this.userProgress.getPuzzlesSince(lastResetTime);
        }
        return result;
    }
    /**
     * Null when userProgress is absent.
     */
    public Bundle getSnapshotBundle() {
        Bundle result = null;
        if (this.userProgress != null) {
            result = this.userProgress.buildUserBundle();
        }
        return result;
    }

    /**
     * 0 when userProgress is absent.
     */
    public long getLastAchievement() {
        long result = 0;
        if (this.userProgress != null) {
            result = this.userProgress.getLastAchievement();
        }
        return result;
    }

    /**
     * Each call starts a new thread that runs collectSuggestions, and the list is delivered
     * through callback on that thread, not on the caller's. If creating or starting the thread
     * throws, callback gets an empty list on the calling thread.
     */
    public void loadPuzzlesAsync(final String excludePuzzleId, final int limit, final ResultCallback callback) {

        try {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        ArrayList<PuzzleItem> items = collectSuggestions(excludePuzzleId, limit);
                        if (callback != null) {
                            callback.onResult(items);
                        }
                    } catch (Exception ex) {
                        AppUtils.logException(ex);
                        if (callback != null) {
                            callback.onResult(new ArrayList<>());
                        }
                    }
                }
            });
            t.start();
        } catch (Exception ex) {
            AppUtils.logException(ex);
            if (callback != null) {
                callback.onResult(new ArrayList<>());
            }
        }
    }
    /**
     * 0 when userProgress is absent.
     */
    public int getPlayCount() {
        int result = 0;
        if (this.userProgress != null) {
            result = this.userProgress.getPuzzleCount();
        }
        return result;
    }

    /**
     * Null when the puzzle has no progress record or userProgress is absent. collectSuggestions
     * and claimPuzzleSet use the same findPuzzle lookup to test for a record.
     */
    public HistoryStats getHistoryStats(String puzzleId) {
        HistoryStats result = null;
        if (this.userProgress != null) {
            result = this.userProgress.findPuzzle(puzzleId);
        }
        return result;
    }

    /**
     * The current time is used only when catalog is null.
     */
    public long getServerTime(){
        long result = new Date().getTime();
        if(this.catalog!=null){
            result=this.catalog.getServerTime();
        }
        return result;
    }

    /**
     * Reads the cached sections and builds them only when they are null. A section dropped by the
     * last rebuild gives null even if the catalog has it; findSectionInDb searches the catalog
     * instead.
     */
    public PuzzleSection getSectionById(String sectionId) {
        if (sections == null) {
            rebuildSections();
        }
        for (PuzzleSection section : sections) {
            if (section.getUuid().equalsIgnoreCase(sectionId)) {
                return section;
            }
        }
        return null;
    }

    /**
     * Null when userProgress is absent or the id is not a group with children.
     */
    public List<HistoryStats> getPuzzleDetails(String familyId) {
        List<HistoryStats> result = null;
        if (this.userProgress != null) {
            List<PuzzleItem> children = getGroupPuzzles(familyId);
            if (children != null && children.size() > 0) {
                List<String> puzzleIds = new ArrayList<String>();
                for (PuzzleItem child : children) {
                    puzzleIds.add(child.getPuzzleId());
                }
                // Ids are collected in child order and looked up in a single call.
                result = this.userProgress.findPuzzles(puzzleIds);
            }
        }
        return result;
    }

    /**
     * Searches only top-level catalog items, so a child id inside a group gives null. The item
     * returned is the one held in the catalog's list, not a clone.
     */
    public PuzzleItem findPuzzleById(String puzzleId) {
        if (catalog != null) {
            for (PuzzleSection section : catalog.getSections()) {
                for (PuzzleItem puzzle : section.getItems()) {
                    if (puzzle.getPuzzleId().equalsIgnoreCase(puzzleId)) {
                        return puzzle;
                    }
                }
            }
        }
        return null;
    }
    /**
     * Empty string when userProgress is absent.
     */
    public String getDebugString() {
        String result = "";
        if (this.userProgress != null) {
            result = this.userProgress.buildDebugString();
        }
        return result;
    }
    /**
     * False when userProgress is absent.
     */
    public boolean isAdShown() {
        boolean result = false;
        if (this.userProgress != null) {
            result = this.userProgress.isAdShown();
        }
        return result;
    }

    /**
     * Signed in means a session is held here and reports itself authenticated. The refresh, sync,
     * restore and account methods check this first.
     */
    public boolean isCloudReady() {
        boolean result = false;
        if (this.cloudSession!= null) {
            result = this.cloudSession.isAuthenticated();
        }
        return result;
    }
    public boolean isSyncing() {
        boolean result = false;
        if (this.userProgress != null) {
            result = this.userProgress.isAdFree();
        }
        return result;
    }
    /**
     * Ignored unless puzzleSize and duration are positive and puzzleId is non-empty.
     */
    public void recordPuzzleProgress(String puzzleId,int puzzleSize,int coins,String packId, int stars, boolean rotationEnabled, long duration) {
        if (this.userProgress != null && puzzleSize>0 && duration>0 && puzzleId!=null && puzzleId.length()>0) {
            this.userProgress.addPuzzleRecord(puzzleId,puzzleSize,coins,packId,stars,rotationEnabled, duration);
        }
    }


    /**
     * Clears the made-by-user flag, adds with the true flag and saves before rebuilding.
     * onPuzzleDownloaded runs after the listeners hear of the change.
     */
    public void addToDownloadedPuzzles(PuzzleItem puzzleItem) {
        puzzleItem.setMadeByUser(false);
        this.downloadedList.addItem(puzzleItem, true);
        this.downloadedList.save();
        AppUtils.logDebug("PuzzleListDatabase", "addToDownloadedPuzzlesList");
        boolean wasShown = indexOfSection("C539B220-95C1-4251-9737-4FB1B9D314FD") != -1;
        rebuildSections();
        int atPosition = indexOfSection("C539B220-95C1-4251-9737-4FB1B9D314FD");
        if (atPosition != -1) {
            if (wasShown) {
                notifyItemUpdated("C539B220-95C1-4251-9737-4FB1B9D314FD", atPosition, sections.size());
            } else {
                notifyItemAdded("C539B220-95C1-4251-9737-4FB1B9D314FD", atPosition, sections.size());
            }
        }
        if (this.userProgress != null) {
            this.userProgress.onPuzzleDownloaded();
        }
    }
    /**
     * Same sequence as addToDownloadedPuzzles, on favouriteList, ending with onPuzzleFavorited.
     */
    public void addToFavouritePuzzles(PuzzleItem puzzleItem) {
        puzzleItem.setMadeByUser(false);
        favouriteList.addItem(puzzleItem,true);
        favouriteList.save();
        AppUtils.logDebug("PuzzleListDatabase","addToFavouritePuzzlesList");
        boolean wasShown = indexOfSection("F415F0A1-1FC6-4BF7-877F-D4D77EBBD810") != -1;
        rebuildSections();
        int atPosition=indexOfSection("F415F0A1-1FC6-4BF7-877F-D4D77EBBD810");
        if(atPosition!=-1) {
            if (wasShown) {
                notifyItemUpdated("F415F0A1-1FC6-4BF7-877F-D4D77EBBD810",atPosition,sections.size());
            } else {
                notifyItemAdded("F415F0A1-1FC6-4BF7-877F-D4D77EBBD810",atPosition,sections.size());
            }
        }
        if(this.userProgress!=null) {
            this.userProgress.onPuzzleFavorited();
        }
    }

    /**
     * True only when an entry with this id also matches source (ignoring case) and the
     * made-by-user flag. The same id paused from another source does not count.
     */
    public boolean hasPausedPuzzle(String puzzleId, String source, boolean madeByUser) {
        boolean result=false;
        List<PuzzleItem> items=this.pausedList.getByKey(puzzleId,false);
        for(PuzzleItem item : items){
            if(item.getSource().equalsIgnoreCase(source) && item.isMadeByUser()==madeByUser){
                result=true;
                break;
            }
        }
        return result;
    }

    /**
     * The only add method that sets the made-by-user flag to true before storing; it ends with
     * onOwnPuzzleMade.
     */
    public void addToMadeByUserPuzzles(PuzzleItem puzzleItem) {
        puzzleItem.setMadeByUser(true);
        this.madeByUserList.addItem(puzzleItem, true);
        this.madeByUserList.save();
        AppUtils.logDebug("PuzzleListDatabase", "addToMadeByUserPuzzlesList");
        boolean wasShown = indexOfSection("82CCB2D9-4828-4D33-AB2A-589EA39C2F4B") != -1;
        rebuildSections();
        int atPosition = indexOfSection("82CCB2D9-4828-4D33-AB2A-589EA39C2F4B");
        if (atPosition != -1) {
            if (wasShown) {
                notifyItemUpdated("82CCB2D9-4828-4D33-AB2A-589EA39C2F4B", atPosition, sections.size());
            } else {
                notifyItemAdded("82CCB2D9-4828-4D33-AB2A-589EA39C2F4B", atPosition, sections.size());
            }
        }
        if (this.userProgress != null) {
            this.userProgress.onOwnPuzzleMade();
        }
    }

    /**
     * Forwards to userProgress and does nothing when it is null.
     */
    public void onBannerOpened() {
        if (this.userProgress != null) {
            this.userProgress.onBannerOpened();
        }
    }

    /**
     * Returns true when the pack is already completed. It also returns true when every child has a
     * progress record, and then the pack is recorded as completed. An empty children list
     * therefore completes the pack. Without userProgress it returns false.
     */
    public boolean claimPuzzleSet(String  packId,List<PuzzleItem> children){
        boolean result=false;
        if (this.userProgress != null) {
            if (!this.userProgress.isPackCompleted(packId)) {
                result = true;
                // For a pack not yet completed, a null children list throws NullPointerException
                // here.
                for (PuzzleItem child : children) {
                    HistoryStats stats = this.userProgress.findPuzzle(child.getPuzzleId());
                    if (stats == null) {
                        result = false;
                        break;
                    }
                }
                if(result){
                    this.userProgress.addCompletedPack(packId);
                }
            } else {
                result = true;
            }
        }
        return result;
    }

    /**
     * This method and the next forward an ad event to userProgress and do nothing when it is null.
     */
    public void onBannerImpression() {
        if (this.userProgress != null) {
            this.userProgress.onBannerImpression();
        }
    }

    public void onInterstitialShown() {
        if (this.userProgress != null) {
            this.userProgress.onInterstitialShown();
        }
    }

    /**
     * Returns null before the first getInstance call and never creates an instance.
     */
    public static PuzzleListDatabase getExistingInstance(){
        return instance;
    }
    public static boolean isInitialized(){
        return instance!=null;
    }
    /**
     * Counts the top-level purchased entries, not the children of groups.
     */
    public int getPurchasedCount() {
        return purchasedList.getPurchases().size();
    }
    /**
     * Uses the same getByKey lookup with false that deleteImageIfUnused uses to count references.
     */
    public boolean isDownloaded(String puzzleId) {
        return downloadedList.getByKey(puzzleId, false).size() > 0;
    }

    public boolean isFavourite(String puzzleId) {
        return favouriteList.getByKey(puzzleId, false).size() > 0;
    }

    /**
     * Uses the same queryPurchases lookup with false that deleteImageIfUnused uses for the
     * purchased count.
     */
    public boolean isPurchased(String puzzleId) {
        return purchasedList.queryPurchases(puzzleId, false).size() > 0;
    }

}
