/*
 * Shows a message whose title, icon, text and up to three buttons are filled in after
 * construction, through setContent or the single-button setters. Each button reports its fixed
 * result string to the listener, while the close button, the back key and a touch outside end in
 * onCancel. No button dismisses the dialog, so the listener decides when it closes. The reset
 * methods make views visible again or restart their pulse, so one instance can be shown more than
 * once.
 */
package dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;

/**
 * A message with a title, an icon and up to three buttons. The buttons answer "Positive",
 * "Negative" and "Neutral"; closing the dialog any other way answers onCancel.
 */
public class MessageDialog extends BaseDialog {

    public interface Listener {
        void onResult(String result);
        void onCancel();
    }

    private final Listener listener;
    private final ImageView iconView;
    private final LabelView titleLabel;
    private final LabelView messageLabel;
    private final LabelView subMessageLabel;
    private final LinearLayout bannerPanel;
    private final ProgressBar rewardLevelBar;
    private final CompositeButton positiveButton;
    private final CompositeButton negativeButton;
    private final CompositeButton neutralButton;

    public MessageDialog(Context context, boolean showCloseButton, Listener listener) {
        // Fixed shell: 250 ms fade-in, cancelable, cancelled by an outside touch, dimmed and not
        // full screen.
        super(context, R.layout.dialog_message_shell, 250, true, true, false, true);
        this.listener = listener;
        iconView = findViewById(R.id.imgMessageIcon);
        titleLabel = findViewById(R.id.lblMessageTitle);
        messageLabel = findViewById(R.id.lblMessageText);
        subMessageLabel = findViewById(R.id.lblMessageSubText);
        bannerPanel = findViewById(R.id.pnlMessageBanner);
        rewardLevelBar = findViewById(R.id.pbMessageRewardLevel);
        positiveButton = findViewById(R.id.btnMessagePositive);
        negativeButton = findViewById(R.id.btnMessageNegative);
        neutralButton = findViewById(R.id.btnMessageNeutral);
        // The close button goes through cancel(), so it ends in the OnCancelListener set below
        // rather than in onResult.
        bindCloseButton(R.id.btnMessageClose, showCloseButton);
        bindResult(positiveButton, "Positive");
        bindResult(negativeButton, "Negative");
        bindResult(neutralButton, "Neutral");
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (MessageDialog.this.listener != null) {
                    MessageDialog.this.listener.onCancel();
                }
            }
        });
    }

    private void bindResult(CompositeButton button, final String result) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The 25 ms vibration and the click event happen before the listener is called,
                // and they happen even without a listener.
                logEvent(25L, "button_click");
                if (listener != null) {
                    listener.onResult(result);
                }
            }
        });
    }

    /**
     * Overload for resource ids; a text id of -1 hides the button and leaves its old text and icon
     * in place.
     */
    private static void setButton(CompositeButton button, int textRes, int iconRes) {
        if (textRes == -1) {
            button.setVisibility(View.GONE);
            return;
        }
        button.setText(textRes);
        button.setIcon(iconRes);
        button.setVisibility(View.VISIBLE);
    }

    /**
     * Overload for a literal string; the button is always shown, since no value here hides it.
     * Java picks between the two overloads by the type of the third argument.
     */
    private static void setButton(CompositeButton button, int iconRes, String text) {
        button.setText(text);
        button.setIcon(iconRes);
        button.setVisibility(View.VISIBLE);
    }

    /**
     * Title, icon and message, then text and icon of the positive, negative and neutral buttons.
     * A text of -1 hides its button.
     */
    public void setContent(int titleRes, int iconRes, int messageRes, int positiveTextRes, int positiveIconRes,
                           int negativeTextRes, int negativeIconRes, int neutralTextRes, int neutralIconRes) {
        titleLabel.setText(titleRes);
        iconView.setImageResource(iconRes);
        messageLabel.setText(messageRes);
        setButton(positiveButton, positiveTextRes, positiveIconRes);
        setButton(negativeButton, negativeTextRes, negativeIconRes);
        setButton(neutralButton, neutralTextRes, neutralIconRes);
    }

    /**
     * The neutral button is the highlighted (gold) action; the others stay plain.
     */
    public void applyStyle() {
        // Only the backgrounds and the neutral button's text colour change; the positive and
        // negative texts keep their layout colours.
        neutralButton.setBackgroundResource(R.drawable.bg_button_gold_shell);
        neutralButton.setTextColor(getContext().getResources().getColor(R.color.text_dark_shell));
        positiveButton.setBackgroundResource(R.drawable.bg_button_plain_shell);
        negativeButton.setBackgroundResource(R.drawable.bg_button_plain_shell);
    }

    /**
     * Default width, centred.
     */
    public void applyDefaults() {
        applyDefaultWidth();
    }

    public void setMessage(String html) {
        // Html.fromHtml turns the markup into styled text; the label's visibility is not touched,
        // so a hidden label stays hidden until resetMessage.
        messageLabel.setText(Html.fromHtml(html));
    }

    public void setSubMessage(String html) {
        subMessageLabel.setText(Html.fromHtml(html));
        subMessageLabel.setVisibility(View.VISIBLE);
    }

    public void showBanner() {
        bannerPanel.setVisibility(View.VISIBLE);
    }

    public void hideBanner() {
        bannerPanel.setVisibility(View.GONE);
    }

    public void resetBanner() {
        // Clearing first drops any running animation so the pulse starts again from its first
        // frame.
        bannerPanel.clearAnimation();
        bannerPanel.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.pulse_shell));
    }

    public void resetPrimary() {
        // Undoes a disabled or hidden positive button from an earlier showing without changing its
        // text or icon.
        positiveButton.setEnabled(true);
        positiveButton.setVisibility(View.VISIBLE);
    }

    public void resetSecondary() {
        neutralButton.setEnabled(true);
        neutralButton.setVisibility(View.VISIBLE);
    }

    public void resetMessage() {
        messageLabel.setVisibility(View.VISIBLE);
    }

    public void resetAnimation() {
        iconView.clearAnimation();
        iconView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.pulse_shell));
    }

    public void setPrimaryButtonText(int iconRes, String text) {
        setButton(positiveButton, iconRes, text);
    }

    public void setSecondaryButtonText(int iconRes, String text) {
        setButton(neutralButton, iconRes, text);
    }

    /**
     * The icon id comes first here but second in the overload it calls, so a textRes of -1 hides
     * the positive button.
     */
    public void setPrimaryButtonRes(int iconRes, int textRes) {
        setButton(positiveButton, textRes, iconRes);
    }

    public void setSecondaryButtonRes(int iconRes, int textRes) {
        setButton(neutralButton, textRes, iconRes);
    }

    public void setNegativeButtonRes(int iconRes, int textRes) {
        setButton(negativeButton, textRes, iconRes);
    }

    public void setRewardLevel(int level, int maxLevel) {
        // The maximum is set before the progress so the level isn't clamped against an older,
        // smaller maximum; level 3 of 5 fills the bar to 60%.
        rewardLevelBar.setMax(maxLevel);
        rewardLevelBar.setProgress(level);
        rewardLevelBar.setVisibility(View.VISIBLE);
    }
}
