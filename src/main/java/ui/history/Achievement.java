/*
 * Holds one difficulty's challenge: its goal, minimum piece count, reward and the completion
 * records that count toward it, all fixed at construction. `PuzzleRepository` builds one per
 * difficulty on each reload. Screens read the progress, the time span and the localized texts from
 * it. The texts are built by replacing the XX, YY and ZZ placeholders in string resources.
 * Completion is simply the count of records against the goal, so the result depends entirely on
 * which records the builder passed in.
 */
package ui.history;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import tek.games.net.jigsawpuzzle.R;

import app.progress.CompletionRecord;

/**
 * The challenge of one difficulty: complete a number of puzzles of at least a given size since
 * the last collected reward, then collect the reward.
 */
public class Achievement {
    private final String difficulty;
    private final int goal;
    private final int minPieces;
    private final int rewardAmount;
    private final long startTime;
    private final List<CompletionRecord> completedPuzzles;
    private final String description;

    Achievement(Context context, String difficulty, int goal, int minPieces, int rewardAmount, long startTime, List<CompletionRecord> completedPuzzles) {
        this.difficulty = difficulty;
        this.goal = goal;
        this.minPieces = minPieces;
        this.rewardAmount = rewardAmount;
        this.startTime = startTime;
        this.completedPuzzles = completedPuzzles;
        // The description is resolved once, at construction, so a later locale change is not
        // reflected until the challenge is rebuilt.
        this.description = context.getString(R.string.challenge_description)
                .replace("XX", String.valueOf(goal)).replace("YY", String.valueOf(minPieces));
    }

    public String getDifficulty() {
        return difficulty;
    }

    int getGoal() {
        return goal;
    }

    int getMinPieces() {
        return minPieces;
    }

    public int getRewardAmount() {
        return rewardAmount;
    }

    public int getImageResource() {
        return R.drawable.ic_achievements_alt_96dp;
    }

    /**
     * The puzzles that count, oldest first.
     */
    public List<CompletionRecord> getCompletedPuzzles() {
        return completedPuzzles;
    }

    public boolean isCompleted() {
        // With goal 5, for example, six counted records still report completed; the excess is not
        // trimmed here.
        return completedPuzzles.size() >= goal;
    }

    /**
     * When counting began: the last collected reward, or the first counted puzzle when no reward was
     * ever collected.
     */
    public long getStartTime() {
        // A positive start time is returned as given. A zero start with records falls back to the
        // first record, which is the oldest only if the caller passed them sorted. A zero start
        // with no records returns 0.
        if (startTime > 0 || completedPuzzles.isEmpty()) {
            return startTime;
        }
        return completedPuzzles.get(0).getCompletionTime();
    }

    /**
     * The latest counted puzzle, or now when none counts yet.
     */
    public long getEndTime() {
        if (completedPuzzles.isEmpty()) {
            // With no counted records the end time moves with the clock, so two calls return
            // different values.
            return new Date().getTime();
        }
        return completedPuzzles.get(completedPuzzles.size() - 1).getCompletionTime();
    }

    public String getTitle(Context context, String name) {
        return context.getString(R.string.challenge_title).replace("XX", name);
    }

    public String getDescription() {
        return description;
    }

    public String getRewardText(Context context) {
        return context.getString(R.string.challenge_reward).replace("XX", String.valueOf(rewardAmount));
    }

    public String getCollectRewardText(Context context) {
        return context.getString(R.string.challenge_collect_reward).replace("XX", String.valueOf(rewardAmount));
    }

    public String getStartFromText(Context context) {
        // The progress is capped at the goal: 12 records against a goal of 10 show "10" of "10".
        return context.getString(R.string.challenge_start_from)
                .replace("XX", String.valueOf(Math.min(goal, completedPuzzles.size())))
                .replace("YY", String.valueOf(goal))
                .replace("ZZ", formatDate(getStartTime()));
    }

    static String formatDate(long timestamp) {
        // A new formatter is created per call because `SimpleDateFormat` is not thread-safe; it
        // uses the device locale and the default time zone.
        return new SimpleDateFormat("dd MMM HH:mm", Locale.getDefault()).format(timestamp);
    }
}
