/*
 * A slider dialog that sets the preview image scale between 35 and 65 and reports each change to a
 * listener. It opens near the top, shifted left or right, with the saved scale as the starting
 * slider position. It closes itself after a delay unless the slider moves first. Releasing the
 * slider stores the scale, and every close stops the timer and sends -1 to the listener.
 */
package dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.SeekBar;

import app.core.AppUtils;
import app.core.SettingManager;

import tek.games.net.jigsawpuzzle.R;

public class ImageSizeSelectorDialog extends BaseDialog implements SeekBar.OnSeekBarChangeListener {

    public interface SizeChangeListener {
        void onScaleChanged(int scale);
    }

    private final Handler handler = new Handler();
    private SizeChangeListener sizeListener;
    private long autoDismissDelay;
    private boolean alignRight;
    private int scale;
    private SeekBar sizeSlider;
    /**
     * Set by any slider change and by closing. The timer started in onShow dismisses the dialog
     * only while this is false.
     */
    private boolean interacted = false;

    public ImageSizeSelectorDialog(Context context, long autoDismissDelay, boolean alignRight, SizeChangeListener listener) {
        super(context, R.layout.dialog_preview_image_size_selector,
                250, true, true, false, false);
        this.autoDismissDelay = autoDismissDelay;
        this.alignRight = alignRight;
        this.scale = loadSavedScale(context);
        this.sizeListener = listener;

        setupLayout();
    }

    private void setupLayout() {
        int[] screenSize = AppUtils.getScreenSize(getContext());
        // Takes 70% of the first screen-size value, capped at 1500. For example, 1080 gives 756.
        int panelWidth = Math.min(screenSize[0] * 70 / 100, 1500);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        lp.width = panelWidth;

        // The horizontal offset is half the third screen-size value, to the right when alignRight
        // is set and to the left otherwise.
        lp.x = (alignRight ? 1 : -1) * screenSize[2] / 2;

        getWindow().setAttributes(lp);

        // scale 65..35 is shown as slider progress 0..100
        int progress = Math.round((65 - this.scale) * 100 / 30f);
        this.sizeSlider = findViewById(R.id.sizeSelectorSlider);
        sizeSlider.setProgress(progress);
        // The listener is attached after the initial setProgress, so setting the start position
        // neither reports a change nor counts as interaction.
        sizeSlider.setOnSeekBarChangeListener(this);
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (sizeListener != null) {
            // fromUser is not checked, so any progress change counts as interaction.
            this.interacted = true;
            if (progress < 0) progress = 0;
            if (progress > 100) progress = 100;
            // Uses integer division, so progress 33 gives 65 - 990/100 = 65 - 9 = 56. Progress 0
            // gives 65, and 100 gives 35.
            this.scale = 65 - (progress * 30 / 100);
            sizeListener.onScaleChanged(scale);
        }
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
        // do nothing
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
        // Saved once per drag, when the finger lifts, rather than on each step.
        SettingManager.getInstance(getContext()).putString("PreviewImageSizeScale", String.valueOf(this.scale));
    }


    @Override
    public void onShow(DialogInterface dialogInterface) {
        super.onShow(dialogInterface);
        // Reset on each show, so an earlier interaction does not keep a new showing open.
        this.interacted = false;
        // closes itself unless the user touches the slider in time
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!interacted) {
                        dismiss();
                    }
                } catch (Exception ex) {
                    AppUtils.logException(ex);
                }
            }
        }, autoDismissDelay);
    }

    public static int loadSavedScale(Context context) {
        // Defaults to 50 when nothing is stored.
        return SettingManager.getInstance(context).getInt("PreviewImageSizeScale", 50);
    }


    @Override
    public void cancel() {
        super.dismiss();
        cancelPreview();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        cancelPreview();
    }


    private void cancelPreview() {
        try {
            // Marking interaction and removing the handler callbacks stops a pending auto-dismiss
            // from running after a close.
            this.interacted = true;
            if (this.handler != null) {
                this.handler.removeCallbacksAndMessages(null);
            }
            if (sizeListener != null) {
                // -1 lies outside the 35 to 65 range and tells the listener that the dialog has
                // closed.
                sizeListener.onScaleChanged(-1);
            }
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }

}
