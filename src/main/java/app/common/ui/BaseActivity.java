/*
 * Hides the soft keyboard of whichever view has focus, using that view's window token.
 */
package app.common.ui;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class BaseActivity extends Activity {

    /**
     * Hides the soft keyboard of the focused view, if any.
     */
    public void hideKeyboard() {
        View view = getCurrentFocus();
        // With no focused view there is no token, so the call is skipped.
        if (view != null) {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
