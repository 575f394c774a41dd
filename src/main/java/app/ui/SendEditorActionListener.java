/*
 * Handles the soft keyboard's action key for an input field. The code given at construction picks
 * the step: 0 sends through handleSend, and any other code enters through handleEnter. These are
 * the same methods ActionClickListener calls for case 1 and for its default branch.
 */
package app.ui;

import android.view.KeyEvent;
import android.widget.TextView;

import com.roomtalk.android.MainActivity;

/**
 * 输入框软键盘动作回调，按 action 编号分发。
 */
public final class SendEditorActionListener implements TextView.OnEditorActionListener {
    public final int actionId;
    public final MainActivity activity;

    public SendEditorActionListener(MainActivity activity, int action) {
        this.actionId = action;
        this.activity = activity;
    }

    @Override
    public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        MainActivity activity = this.activity;
        switch (this.actionId) {
            case 0: {
                if (MainActivity.foreground) { }
                activity.handleSend();
                // Returning true marks the editor action as handled, so the keyboard's default
                // action does not run as well.
                return true;
            }
            default: {
                if (MainActivity.foreground) { }
                activity.handleEnter();
                return true;
            }
        }
    }
}
