/*
 * Closes a dialog from a button click. For one kind, it first passes the dialog's text input to
 * MainActivity.reply.
 */
package app.ui;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.roomtalk.android.MainActivity;
import com.roomtalk.android.R;

/**
 * 对话框按钮：5、6 关闭对话框；7 把输入框的内容回复给按钮 tag 里的 contactId 后关闭；8 取消对话框。
 */
public final class DialogButtonListener implements View.OnClickListener {
    public final Dialog dialog;
    public final MainActivity activity;
    public final int kind;

    public DialogButtonListener(Dialog dialog, MainActivity activity, int kind) {
        this.dialog = dialog;
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        // The contact id comes from the tapped view's tag, which showVoiceNote sets on the ok
        // button.
        if (this.kind == 7) {
            EditText input = this.dialog.findViewById(R.id.input);
            this.activity.reply((String) view.getTag(), input.getText().toString());
        }
        // cancel() also fires the dialog's OnCancelListener and dismiss() does not, so only kind 8
        // triggers the cancel handling.
        if (this.kind == 8) {
            this.dialog.cancel();
        } else {
            this.dialog.dismiss();
        }
    }
}
