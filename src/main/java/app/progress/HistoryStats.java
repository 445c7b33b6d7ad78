/*
 * Filled by PuzzleCollection.findHistory, which passes each matching record in turn; it counts
 * them and keeps the highest coins and stars seen.
 */
package app.progress;

/**
 * What the history holds about one puzzle: how often it was finished and its best results.
 */
public class HistoryStats {

    private final String puzzleId;
    private int playCount = 0;
    private int coins = 0;
    private int stars = 0;

    HistoryStats(String puzzleId) {
        this.puzzleId = puzzleId;
    }

    void add(CompletionRecord record) {
        playCount++;
        // Best, not latest: a replay that earns less leaves the earlier values.
        coins = Math.max(coins, record.getCoins());
        stars = Math.max(stars, record.getStars());
    }



    public int getCoins() {
        return coins;
    }

    public int getStars() {
        return stars;
    }
}
