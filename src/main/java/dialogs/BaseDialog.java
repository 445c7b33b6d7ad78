/*
 * Builds every app dialog from one layout: the constructor sets the window style, dimming and a
 * layout listener, and onShow fades the window in. Each layout pass of the decor view feeds its
 * width to checkNarrowMode, which tells the registered listener only when the narrow state flips.
 * Subclasses call bindCloseButton, applyDefaultWidth and logEvent from their constructors and
 * click handlers.
 */
package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import app.ui.base.ClickFeedback;
import tek.games.net.jigsawpuzzle.R;

/**
 * Base of the app's dialogs: it sets the layout, the window flags and a fade-in on show, and tells
 * a listener when the dialog becomes narrower or wider than the narrow-mode width.
 */
public class BaseDialog extends Dialog implements DialogInterface.OnShowListener {

    public interface NarrowModeListener {
        void onNarrowModeChanged(boolean narrow);
    }

    public enum DialogSize {
        LARGE
    }

    private final int animationDuration;
    private NarrowModeListener narrowModeListener;
    private Boolean narrowMode;

    public BaseDialog(Context context, int layoutResId, int animationDuration, boolean cancelable,
                      boolean canceledOnTouchOutside, boolean fullScreen, boolean dimBehind) {
        super(context, R.style.AppDialogShell);
        this.animationDuration = animationDuration;
        // The no-title feature has to be requested before setContentView, because Android refuses
        // window features once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(layoutResId);
        setCancelable(cancelable);
        setCanceledOnTouchOutside(canceledOnTouchOutside);
        Window window = getWindow();
        if (window != null) {
            // A transparent window background means only the layout's own background is drawn.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            if (fullScreen) {
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            }
            if (dimBehind) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                window.setDimAmount(0.6f);
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }
            window.getDecorView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Runs on every layout pass of the decor view, so narrow mode follows the
                    // current width after rotations and resizes.
                    checkNarrowMode(right - left);
                }
            });
        }
        setOnShowListener(this);
    }

    private void checkNarrowMode(int width) {
        // A width of zero or less is skipped and leaves the stored state unchanged.
        if (width <= 0) return;
        boolean narrow = width < getContext().getResources().getDimensionPixelSize(R.dimen.dialog_narrow_width_shell);
        // narrowMode starts as null, so the first real width always reports and later widths
        // report only a flip. E.g. with a 600 px threshold, 540 reports true once, another 540 is
        // silent and 700 reports false. A listener set after the first report hears nothing until
        // the state flips.
        if (narrowMode == null || narrowMode != narrow) {
            narrowMode = narrow;
            if (narrowModeListener != null) {
                narrowModeListener.onNarrowModeChanged(narrow);
            }
        }
    }

    public void setNarrowModeListener(NarrowModeListener listener) {
        this.narrowModeListener = listener;
    }

    /**
     * LARGE takes 90% of the screen width and 85% of its height.
     */
    public void setDialogSize(DialogSize size) {
        Window window = getWindow();
        if (window == null) return;
        int width = getContext().getResources().getDisplayMetrics().widthPixels;
        int height = getContext().getResources().getDisplayMetrics().heightPixels;
        if (size == DialogSize.LARGE) {
            WindowManager.LayoutParams lp = window.getAttributes();
            // Integer percent of the display: 1080 × 90 / 100 = 972 wide and 1920 × 85 / 100 =
            // 1632 high. Multiplying first keeps the fraction from rounding to zero. Any other
            // size leaves the window untouched.
            lp.width = width * 90 / 100;
            lp.height = height * 85 / 100;
            window.setAttributes(lp);
        }
    }

    /**
     * The close button: shown or hidden; a tap cancels the dialog.
     */
    void bindCloseButton(int closeButtonId, boolean show) {
        View closeButton = findViewById(closeButtonId);
        closeButton.setVisibility(show ? View.VISIBLE : View.GONE);
        // The tap is bound even when the button is hidden, and cancel() reaches whatever
        // OnCancelListener the subclass set.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
    }

    /**
     * Default width, centred.
     */
    void applyDefaultWidth() {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Only the width changes; the height keeps the window's current value.
        lp.width = getContext().getResources().getDimensionPixelSize(R.dimen.default_dialog_width_dp);
        getWindow().setAttributes(lp);
    }

    /**
     * Click feedback: a vibration of the given length and the analytics event.
     */
    void logEvent(long vibrateMs, String eventName) {
        ClickFeedback.play(getContext(), vibrateMs, eventName);
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        Window window = getWindow();
        // A duration of zero or less skips the fade; otherwise the decor view starts fully
        // transparent and reaches full opacity after that many milliseconds.
        if (window != null && animationDuration > 0) {
            View content = window.getDecorView();
            content.setAlpha(0f);
            content.animate().alpha(1f).setDuration(animationDuration).start();
        }
    }
}
