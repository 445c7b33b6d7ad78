/*
 * A reusable reward or notification prompt: reset empties it, then the setters fill in the icon,
 * title, texts, buttons, background and animation before it is shown. Button taps report their
 * result together with the current checkbox state. The close button, the back key and outside
 * touches report onCancel. No tap dismisses the dialog; the listener does.
 */
package dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;

/**
 * Reward and notification message. The primary button answers "Positive" and the secondary one
 * "Negative", each with the state of the "allow notifications" box.
 */
public class RewardDialog extends BaseDialog {

    public interface Listener {
        void onResult(String result, boolean allowLocalNotifications);
        void onCancel();
    }

    /**
     * Not final, because reset clears it and setListener installs the next one.
     */
    private Listener listener;
    private final LinearLayout panel;
    private final ImageView iconView;
    private final LabelView titleLabel;
    private final LabelView messageLabel;
    private final LabelView descriptionLabel;
    private final CheckBox allowNotificationsBox;
    private final CompositeButton primaryButton;
    private final CompositeButton secondaryButton;

    public RewardDialog(Context context, boolean showCloseButton) {
        super(context, R.layout.dialog_reward_shell, 250, true, true, false, true);
        panel = findViewById(R.id.pnlRewardDialog);
        iconView = findViewById(R.id.imgRewardIcon);
        titleLabel = findViewById(R.id.lblRewardTitle);
        messageLabel = findViewById(R.id.lblRewardMessage);
        descriptionLabel = findViewById(R.id.lblRewardDescription);
        allowNotificationsBox = findViewById(R.id.chkAllowNotifications);
        primaryButton = findViewById(R.id.btnRewardPrimary);
        secondaryButton = findViewById(R.id.btnRewardSecondary);
        // The close button calls cancel(), so it reaches the OnCancelListener below.
        bindCloseButton(R.id.btnRewardClose, showCloseButton);
        bindResult(primaryButton, "Positive");
        bindResult(secondaryButton, "Negative");
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // The field is read when the cancel happens, so the listener set after the last
                // reset is the one told.
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
    }

    private void bindResult(CompositeButton button, final String result) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logEvent(25L, "button_click");
                if (listener != null) {
                    // The checkbox is read at the moment of the tap, not when the dialog was
                    // shown.
                    listener.onResult(result, allowNotificationsBox.isChecked());
                }
            }
        });
    }

    /**
     * Back to an empty dialog: no texts, no icon, both buttons and the box shown, no animation.
     */
    public void reset() {
        // Dropping the listener means setListener must follow reset, or taps and cancels go
        // unreported.
        listener = null;
        iconView.clearAnimation();
        iconView.setImageDrawable(null);
        titleLabel.setText("");
        messageLabel.setText("");
        messageLabel.setVisibility(View.GONE);
        descriptionLabel.setText("");
        descriptionLabel.setVisibility(View.GONE);
        // The box defaults to checked, so notifications stay allowed unless the player unticks it.
        allowNotificationsBox.setChecked(true);
        // Both buttons reappear with whatever text and icon they had before; only the setters
        // replace them.
        primaryButton.setVisibility(View.VISIBLE);
        secondaryButton.setVisibility(View.VISIBLE);
        panel.setBackgroundResource(R.drawable.bg_dialog_shell);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setIcon(int drawableRes) {
        iconView.setImageResource(drawableRes);
    }

    /**
     * Sends the title into the layout's label rather than the window title bar, which BaseDialog
     * removed.
     */
    @Override
    public void setTitle(CharSequence title) {
        titleLabel.setText(title);
    }

    public void setMessage(String html) {
        // The message is shown only once it is set; reset hides it again.
        messageLabel.setText(Html.fromHtml(html));
        messageLabel.setVisibility(View.VISIBLE);
    }

    public void setDescription(String description) {
        descriptionLabel.setText(description);
        descriptionLabel.setVisibility(View.VISIBLE);
    }

    public void setPrimaryButton(int textRes, int iconRes) {
        primaryButton.setText(textRes);
        primaryButton.setIcon(iconRes);
        primaryButton.setVisibility(View.VISIBLE);
    }

    public void setSecondaryButton(int textRes, int iconRes) {
        secondaryButton.setText(textRes);
        secondaryButton.setIcon(iconRes);
        secondaryButton.setVisibility(View.VISIBLE);
    }

    public void hidePrimaryButton() {
        primaryButton.setVisibility(View.GONE);
    }

    /**
     * The gold reward frame.
     */
    public void applyBackground() {
        panel.setBackgroundResource(R.drawable.bg_dialog_reward_shell);
    }

    public void applyAnimation() {
        // The pulse keeps running until reset clears it.
        iconView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.pulse_shell));
    }

    public void applyLayout() {
        // Only the width is set; the height keeps the window's value.
        applyDefaultWidth();
    }
}
