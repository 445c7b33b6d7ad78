/*
 * Keeps one challenge per difficulty in a single process-wide cache built from the completion
 * records. `reload` reads the last collected reward time and the records since then, sorts them by
 * completion time and filters them per difficulty. `getAchievement`, `getSubItems`,
 * `getActiveDifficulty` and `isChallengeValid` all share that cache and reload it when asked to
 * refresh or when it is empty. Without a refresh, records added meanwhile are not seen.
 */
package ui.history;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import tek.games.net.jigsawpuzzle.R;

import app.progress.CompletionRecord;
import app.progress.PuzzleListDatabase;

/**
 * Builds the challenge of each difficulty from the completion records since the last collected
 * reward (PuzzleListDatabase.getLastAchievement). A refresh re-reads the records; otherwise the last
 * built challenges are reused.
 */
public class PuzzleRepository {
    /**
     * These four arrays are parallel by index. Index 0 is "Beginner", needing 5 puzzles of at
     * least 25 pieces for 100 coins. Their lengths must match, or `reload` goes out of bounds.
     */
    private static final String[] DIFFICULTIES = {"Beginner", "Intermediate", "Advance", "Professional", "Master"};
    private static final int[] GOALS = {5, 10, 15, 20, 25};
    private static final int[] MIN_PIECES = {25, 49, 100, 144, 225};
    private static final int[] REWARDS = {100, 250, 500, 1000, 1500};

    private static PuzzleRepository instance;
    private final Context context;
    private final Map<String, Achievement> achievements = new LinkedHashMap<>();

    private PuzzleRepository(Context context) {
        this.context = context;
    }

    public static synchronized PuzzleRepository getInstance(Context context) {
        if (instance == null) {
            // The application context is stored so the singleton does not hold on to the activity
            // that first asked for it.
            instance = new PuzzleRepository(context.getApplicationContext());
        }
        return instance;
    }

    public Achievement getAchievement(String difficulty, boolean refresh) {
        // An empty cache forces a reload, so the first call always reads the database.
        if (refresh || achievements.isEmpty()) {
            reload();
        }
        for (Achievement achievement : achievements.values()) {
            // Matching ignores case, so "beginner" and "Beginner" find the same challenge. An
            // unknown name returns null.
            if (achievement.getDifficulty().equalsIgnoreCase(difficulty)) {
                return achievement;
            }
        }
        return null;
    }

    /**
     * One step per puzzle the challenge asks for; the first ones are done as far as puzzles count.
     */
    public List<AchievementSubItem> getSubItems(String difficulty, boolean refresh) {
        List<AchievementSubItem> items = new ArrayList<>();
        Achievement achievement = getAchievement(difficulty, refresh);
        if (achievement != null) {
            List<CompletionRecord> done = achievement.getCompletedPuzzles();
            // Exactly goal steps are produced. Step i is done when there are more than i counted
            // records, so with 3 records and goal 15, steps 1 to 3 are done and 4 to 15 are open.
            // An unknown difficulty yields an empty list.
            for (int i = 0; i < achievement.getGoal(); i++) {
                String title = context.getString(R.string.challenge_sub_item_title).replace("XX", String.valueOf(i + 1));
                if (i < done.size()) {
                    items.add(new AchievementSubItem(title, context.getString(R.string.challenge_sub_item_done)
                            .replace("YY", String.valueOf(done.get(i).getPuzzleSize()))
                            .replace("ZZ", Achievement.formatDate(done.get(i).getCompletionTime())), true));
                } else {
                    items.add(new AchievementSubItem(title, context.getString(R.string.challenge_sub_item_open)
                            .replace("YY", String.valueOf(achievement.getMinPieces())), false));
                }
            }
        }
        return items;
    }

    public boolean hasActiveChallenge(boolean refresh) {
        // The empty string means no challenge has any counted record.
        return getActiveDifficulty(refresh).length() > 0;
    }

    public String getActiveDifficulty() {
        return getActiveDifficulty(false);
    }

    /**
     * The challenge to look at first: the hardest one ready to collect, else the hardest one with
     * progress, else "".
     */
    private String getActiveDifficulty(boolean refresh) {
        if (refresh || achievements.isEmpty()) {
            reload();
        }
        String active = "";
        for (Achievement achievement : achievements.values()) {
            // The map keeps the insertion order of `DIFFICULTIES`, so the last match is the
            // hardest one. With 10 records of 49 pieces and 3 of 100, Beginner (13 counted, goal
            // 5) and Intermediate (13, goal 10) are complete and Advance (3, goal 15) is not, so
            // the result is "Intermediate".
            if (achievement.isCompleted()) {
                active = achievement.getDifficulty();
            }
        }
        if (active.length() == 0) {
            for (Achievement achievement : achievements.values()) {
                if (achievement.getCompletedPuzzles().size() > 0) {
                    active = achievement.getDifficulty();
                }
            }
        }
        return active;
    }

    /**
     * A challenge may pay out only while its puzzles, read afresh, still complete it.
     */
    public boolean isChallengeValid(String difficulty, boolean refresh) {
        Achievement achievement = getAchievement(difficulty, refresh);
        // Callers pass refresh true so that the payout decision rests on records re-read after any
        // reward was collected.
        return achievement != null && achievement.isCompleted();
    }

    private void reload() {
        achievements.clear();
        long since = 0;
        List<CompletionRecord> records = new ArrayList<>();
        // Before the database is initialized, the start is 0 and the records are empty, so every
        // challenge is built with no progress.
        if (PuzzleListDatabase.isInitialized()) {
            PuzzleListDatabase database = PuzzleListDatabase.getInstance(context);
            since = database.getLastAchievement();
            records = database.getStatsSince(since);
        }
        List<CompletionRecord> sorted = new ArrayList<>(records);
        // Records are sorted by completion time so index 0 is the oldest, which
        // `Achievement.getStartTime` and the step order rely on.
        Collections.sort(sorted, new Comparator<CompletionRecord>() {
            @Override
            public int compare(CompletionRecord a, CompletionRecord b) {
                return Long.compare(a.getCompletionTime(), b.getCompletionTime());
            }
        });
        for (int i = 0; i < DIFFICULTIES.length; i++) {
            List<CompletionRecord> counted = new ArrayList<>();
            for (CompletionRecord record : sorted) {
                // A record counts only with a positive duration, at least the minimum pieces and a
                // completion time strictly after the last reward. A 49-piece record therefore
                // counts for Beginner and Intermediate but not for Advance.
                if (record.getDuration() > 0 && record.getPuzzleSize() >= MIN_PIECES[i] && record.getCompletionTime() > since) {
                    counted.add(record);
                }
            }
            achievements.put(DIFFICULTIES[i], new Achievement(context, DIFFICULTIES[i], GOALS[i], MIN_PIECES[i], REWARDS[i], since, counted));
        }
    }
}
