/*
 * Holds the catalogue's sections and two server addresses in memory. reload reads the saved copy
 * from the files directory, falling back to the bundled asset. syncWithRemote asks the server for
 * changes since the stored server time, merges them and saves, so later reloads read the merged
 * result. putPuzzles changes sections only in memory, while removePuzzle saves at once. Section
 * changes lock the catalogue object, and the sync reply takes the same lock while it merges.
 */
package app.progress;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import api.ApiClient;
import app.core.AppUtils;

/**
 * The puzzle catalogue: sections of puzzles and the game server's addresses. It starts from the
 * bundled asset; what the server sends is kept in a local copy that is read from then on.
 */
public class PuzzleCatalog {

    private static final String ASSET_PATH = "assets/catalog/PuzzleCatalog.json";

    /**
     * Called once per syncWithRemote, after the merge's lock is released.
     */
    public interface SyncCallback {
        /**
         * details maps each changed section id to "ADDED", "UPDATED" or "DELETED".
         */
        void onSyncResult(boolean success, long utcSeconds, HashMap<String, String> details);
    }

    private final Context context;
    /**
     * Once this copy exists and parses, the bundled asset is no longer read.
     */
    private final String cachePath;
    private final ArrayList<PuzzleSection> sections = new ArrayList<>();
    private String primaryUrl = "";
    private String secondaryUrl = "";
    private long serverTime = 0;

    public PuzzleCatalog(Context context) {
        this.context = context;
        this.cachePath = new File(context.getFilesDir(), "PuzzleCatalog.data").getAbsolutePath();
        reload();
    }

    /**
     * Reads the local copy, or the bundled catalogue when there is none (or it can't be read).
     */
    public synchronized void reload() {
        // The asset is read only when the copy is missing or fails to parse, so a damaged copy
        // does not leave the catalogue empty.
        if (!(AppUtils.fileExists(context, cachePath) && read(AppUtils.readFile(context, cachePath)))) {
            // If the asset fails too, read keeps the previous sections and addresses.
            read(AppUtils.readFile(context, ASSET_PATH));
        }
    }

    private boolean read(String text) {
        try {
            JSONObject json = new JSONObject(text);
            JSONArray list = json.getJSONArray("sections");
            // Parsing into a separate list first means a parse error leaves the current sections
            // untouched.
            ArrayList<PuzzleSection> loaded = new ArrayList<>();
            for (int i = 0; i < list.length(); i++) {
                PuzzleSection section = PuzzleSection.fromJson(list.optJSONObject(i));
                if (section != null) {
                    loaded.add(section);
                }
            }
            // Replaced only after a full parse; missing addresses become empty and a missing
            // server time 0.
            sections.clear();
            sections.addAll(loaded);
            primaryUrl = json.optString("primaryUrl", "");
            secondaryUrl = json.optString("secondaryUrl", "");
            serverTime = json.optLong("serverTime", 0);
            return true;
        } catch (Exception e) {
            AppUtils.logException(e);
            return false;
        }
    }

    /**
     * Writes the layout read() expects, so a saved catalogue reloads as it was.
     */
    private synchronized void save() {
        try {
            JSONObject json = new JSONObject();
            json.put("primaryUrl", primaryUrl);
            json.put("secondaryUrl", secondaryUrl);
            json.put("serverTime", serverTime);
            JSONArray list = new JSONArray();
            for (PuzzleSection section : sections) {
                list.put(section.toJson());
            }
            json.put("sections", list);
            AppUtils.writeFile(cachePath, json.toString());
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    public List<PuzzleSection> getSections() {
        // The live list, not a copy.
        return sections;
    }

    public String getPrimaryUrl() {
        return primaryUrl;
    }

    public String getSecondaryUrl() {
        return secondaryUrl;
    }

    /**
     * The server time of the last catalogue sync, in ms (0 before the first).
     */
    public long getServerTime() {
        return serverTime;
    }

    /**
     * Ignores case and returns the first match or null.
     */
    private PuzzleSection find(String sectionId) {
        for (PuzzleSection section : sections) {
            if (section.getUuid().equalsIgnoreCase(sectionId)) {
                return section;
            }
        }
        return null;
    }

    /**
     * Asks the server for the sections changed since the last sync (reply: "serverTime" in ms,
     * "sections" added or changed, "deleted" section ids) and applies them. A failed sync reports
     * the device's time.
     */
    public void syncWithRemote(final SyncCallback callback) {
        // The stored server time is the sync point, 0 before the first sync.
        ApiClient.fetchCatalog(serverTime, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                HashMap<String, String> details = new HashMap<>();
                synchronized (PuzzleCatalog.this) {
                    JSONArray changed = response.optJSONArray("sections");
                    if (changed != null) {
                        for (int i = 0; i < changed.length(); i++) {
                            PuzzleSection update = PuzzleSection.fromJson(changed.optJSONObject(i));
                            if (update == null) {
                                continue;
                            }
                            // indexOf(null) is -1 when no section has this id, so an unknown
                            // section is appended while a known one is replaced in place.
                            int index = sections.indexOf(find(update.getUuid()));
                            if (index >= 0) {
                                sections.set(index, update);
                                details.put(update.getUuid(), "UPDATED");
                            } else {
                                sections.add(update);
                                details.put(update.getUuid(), "ADDED");
                            }
                        }
                    }
                    JSONArray deleted = response.optJSONArray("deleted");
                    if (deleted != null) {
                        for (int i = 0; i < deleted.length(); i++) {
                            // Deletions run after additions, so an id both sent and deleted in one
                            // reply ends DELETED.
                            PuzzleSection gone = find(deleted.optString(i));
                            if (gone != null) {
                                sections.remove(gone);
                                details.put(gone.getUuid(), "DELETED");
                            }
                        }
                    }
                    // A reply without a server time falls back to the device clock in ms.
                    serverTime = response.optLong("serverTime", System.currentTimeMillis());
                    // Saving inside the lock writes exactly the merged state.
                    save();
                }
                // Milliseconds become seconds for the callback, e.g. 5000 gives 5.
                callback.onSyncResult(true, serverTime / 1000, details);
            }

            @Override
            public void onError(Exception error) {
                AppUtils.logInfo("PuzzleCatalog", String.valueOf(error.getMessage()));
                // A failure reports no changes and leaves sections, server time and the saved copy
                // as they were.
                callback.onSyncResult(false, System.currentTimeMillis() / 1000, new HashMap<String, String>());
            }
        });
    }

    /**
     * Sets (replace) or extends the puzzles of a section, changing the section object in place.
     */
    public synchronized void putPuzzles(String sectionId, ArrayList<PuzzleItem> puzzles, boolean replace) {
        // Not saved: the change lasts only until the next reload unless a later save writes it.
        PuzzleSection section = find(sectionId);
        if (section != null) {
            // A fresh list goes to the section; without replace the old puzzles come first and the
            // new ones follow.
            ArrayList<PuzzleItem> list = new ArrayList<>();
            if (!replace) {
                list.addAll(section.getItems());
            }
            list.addAll(puzzles);
            section.setPuzzles(list);
            section.normalize();
        }
    }

    public synchronized void removePuzzle(String puzzleId) {
        for (PuzzleSection section : sections) {
            section.removePuzzle(puzzleId);
        }
        // Unlike putPuzzles, this writes the catalogue copy at once.
        save();
    }
}
