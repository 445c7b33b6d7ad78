/*
 * Last step of the alternate-thumbnail chain: once the second alternate image has loaded, it gives
 * the flipper the pack item's flip interval and tags it so tryStartFlipping may start it.
 */
package app.puzzle.list;

import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;

class FlipIntervalCallback implements ResultCallback {

    final NextThumbnailCallback nextCallback;

    FlipIntervalCallback(NextThumbnailCallback nextCallback) {
        this.nextCallback = nextCallback;
    }

    @Override
    public void onResult(Object result) {
        // Reaches the view and the pack item through NextThumbnailCallback and its
        // ThumbnailLoadCallback; the result value passed in is not used.
        nextCallback
            .thumbnailCallback
            .itemView
            .thumbnailFlipper
            .setFlipInterval(
                nextCallback
                    .thumbnailCallback
                    .item
                    .getFlipInterval());

        // mark the flipper as ready to start flipping
        nextCallback
            .thumbnailCallback
            .itemView
            .thumbnailFlipper
            .setTag("CAN_FLIP");
    }
}
