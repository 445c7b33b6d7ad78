/*
 * Checks two dialogs built on the application context rather than an activity. MessageDialog must
 * hide a button given no label and report button and close events to its listener in order.
 * RewardDialog must report its primary button together with the state of the notification
 * checkbox.
 */
package tek.games.net.jigsawpuzzle.shell;

import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import dialogs.MessageDialog;
import dialogs.RewardDialog;
import tek.games.net.jigsawpuzzle.R;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    @Test
    public void messageDialogHidesUnusedButtonsAndReportsCancel() {
        final List<String> events = new ArrayList<>();
        MessageDialog dialog = new MessageDialog(RuntimeEnvironment.getApplication(), true, new MessageDialog.Listener() {
            @Override
            public void onResult(String result) { events.add(result); }
            @Override
            public void onCancel() { events.add("cancel"); }
        });
        // The two -1 arguments leave one button without text or icon, and the test expects the
        // negative button to be the hidden one.
        dialog.setContent(R.string.info, R.drawable.ic_info_white_48dp, R.string.info,
                R.string.info, R.drawable.ic_check_white_48dp, -1, -1, R.string.info, R.drawable.ic_check_white_48dp);
        dialog.show();
        assertEquals(View.GONE, dialog.findViewById(R.id.btnMessageNegative).getVisibility());
        dialog.findViewById(R.id.btnMessagePositive).performClick();
        // Positive is recorded first, then Close adds cancel; after the looper idles, the dialog
        // must no longer be showing.
        dialog.findViewById(R.id.btnMessageClose).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[Positive, cancel]", events.toString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void rewardDialogAnswersWithTheNotificationChoice() {
        final List<String> events = new ArrayList<>();
        RewardDialog dialog = new RewardDialog(RuntimeEnvironment.getApplication(), true);
        dialog.reset();
        dialog.setListener(new RewardDialog.Listener() {
            @Override
            public void onResult(String result, boolean allowLocalNotifications) { events.add(result + " " + allowLocalNotifications); }
            @Override
            public void onCancel() { events.add("cancel"); }
        });
        dialog.setPrimaryButton(R.string.info, R.drawable.ic_check_white_48dp);
        dialog.show();
        ((CheckBox) dialog.findViewById(R.id.chkAllowNotifications)).setChecked(false);
        dialog.findViewById(R.id.btnRewardPrimary).performClick();
        // The button is hidden only after the click, so the recorded event comes from the visible
        // button.
        dialog.hidePrimaryButton();
        assertEquals(View.GONE, dialog.findViewById(R.id.btnRewardPrimary).getVisibility());
        assertEquals("[Positive false]", events.toString());
    }
}
