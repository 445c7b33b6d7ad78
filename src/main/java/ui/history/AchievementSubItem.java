/*
 * Holds one display row of a challenge's step list: a title, a detail line and whether that step
 * is already met. All three values are immutable after construction.
 */
package ui.history;

/**
 * One step of a challenge: a puzzle the challenge asks for, done or still to do.
 */
public class AchievementSubItem {
    private final String title;
    private final String detail;
    private final boolean completed;

    AchievementSubItem(String title, String detail, boolean completed) {
        this.title = title;
        this.detail = detail;
        this.completed = completed;
    }

    String getTitle() {
        return title;
    }

    String getDetail() {
        return detail;
    }

    boolean isCompleted() {
        return completed;
    }
}
