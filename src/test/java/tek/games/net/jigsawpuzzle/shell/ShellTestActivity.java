/*
 * Gives the shell tests a BaseActivity with a plain list-item layout and the app name as its
 * header title. Its protected helpers are widened into package-private methods the tests call.
 */
package tek.games.net.jigsawpuzzle.shell;

import android.os.Bundle;

import app.ui.base.BaseActivity;
import tek.games.net.jigsawpuzzle.R;

/** A screen on the shell, as the app's screens use it. */
public class ShellTestActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the base class has judged the screen invalid and redirected, no layout is set,
        // which the redirect test checks.
        if (!isActivityValid()) {
            return;
        }
        setContentView(android.R.layout.simple_list_item_1);
        setHeaderTitle(R.string.app_name);
    }

    void loading(int visibility) { setLoadingVisibility(visibility); }
    void content() { setViewMode(0); }
    void message(String text, tek.games.net.jigsawpuzzle.ui.components.ResultCallback callback) { showDialogMessage(text, callback); }
    void coins(boolean animate) { updateCoinCounter(animate); }
    boolean valid() { return isActivityValid(); }
    boolean loginHint() { return canShowHint(0, 1000); }
}
