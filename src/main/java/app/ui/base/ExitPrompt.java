/*
 * One two-button dialog is built on the first showExitPrompt and reused after that. The positive
 * answer runs signIn: the account becomes the database's cloud account, a toast confirms it, and a
 * sync of purchases and progress starts; when the sync ends, a BaseActivity host's coin counter
 * counts to the new balance on the UI thread. Any other answer dismisses the dialog and runs the
 * activity's back handling, so the screen leaves as if back had been pressed.
 */
package app.ui.base;

import android.app.Activity;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import app.core.AppUtils;
import app.core.UserInfo;
import app.progress.PuzzleListDatabase;
import dialogs.MessageDialog;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;

/**
 * Asked when leaving a screen with purchases that are not saved to a cloud account: sign in now
 * (the account becomes the cloud account and progress and purchases sync) or leave.
 */
public class ExitPrompt {

    private final Activity activity;
    /**
     * Null until the first showExitPrompt; later calls show the same dialog again.
     */
    private MessageDialog dialog;

    public ExitPrompt(Activity activity) {
        this.activity = activity;
    }

    public void showExitPrompt() {
        if (dialog == null) {
            dialog = new MessageDialog(activity, true, new MessageDialog.Listener() {
                @Override
                public void onResult(String result) {
                    dialog.dismiss();
                    // Only "Positive", in any letter case, signs in; every other answer leaves the
                    // screen.
                    if (result.equalsIgnoreCase("Positive")) {
                        signIn();
                    } else {
                        activity.onBackPressed();
                    }
                }

                @Override
                public void onCancel() {
                }
            });
            dialog.setContent(R.string.sign_in_title_shell, R.drawable.ic_account_shell, R.string.sign_in_message_shell,
                    R.string.sign_in_shell, R.drawable.ic_account_shell,
                    R.string.not_now_shell, R.drawable.ic_clear_white_48dp,
                    -1, -1);
            dialog.applyStyle();
            dialog.applyDefaults();
        }
        dialog.show();
    }

    /**
     * Package-private so BaseActivity's sign-in hint can call it as well as the dialog.
     */
    void signIn() {
        try {
            GoogleSignInAccount account = GoogleSignIn.signIn(activity);
            UserInfo userInfo = UserInfo.fromGoogleAccount(account);
            // Without user info nothing is stored, no toast appears and no sync starts.
            if (userInfo != null) {
                PuzzleListDatabase database = PuzzleListDatabase.getInstance(activity);
                database.setCloudAccount(userInfo);
                Toast.makeText(activity, R.string.signed_in_shell, Toast.LENGTH_SHORT).show();
                database.syncPurchasesAndProgress(new ResultCallback() {
                    @Override
                    public void onResult(Object result) {
                        // Only a BaseActivity host has a coin counter to refresh; for other
                        // activities the sync result is ignored.
                        if (activity instanceof BaseActivity) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((BaseActivity) activity).updateCoinCounter(true);
                                }
                            });
                        }
                    }
                });
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }
}
