/*
 * The result is untyped; CropperImageView passes a Boolean success flag.
 */
package tek.games.net.jigsawpuzzle.ui.components;

/**
 * Callback that receives the outcome of an operation (a Boolean, a list or another value).
 */
public interface ResultCallback {
    void onResult(Object result);
}
