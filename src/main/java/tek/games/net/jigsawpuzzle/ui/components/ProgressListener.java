/*
 * Implementations get onStep once per step, with the step number the operation reports.
 */
package tek.games.net.jigsawpuzzle.ui.components;

/**
 * Receives the numbered steps of a long-running operation (e.g. opening the puzzle database).
 */
public interface ProgressListener {
    void onStep(int step);
}
