/*
 * Answers a dialog's cancellation: when the dialog is cancelled, onCancel sends an empty reply for
 * the contactId given at construction.
 */
package app.ui;

import android.content.DialogInterface;

import com.roomtalk.android.MainActivity;

/**
 * 对话框被取消时，以空内容回复对应的 contactId。
 */
public final class CancelReasonListener implements DialogInterface.OnCancelListener {
    public final MainActivity activity;
    public final String contactId;

    public CancelReasonListener(MainActivity activity, String contactId) {
        this.activity = activity;
        this.contactId = contactId;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        if (MainActivity.foreground) { }
        String contact = this.contactId;
        // The empty string is the reply content sent when cancelling.
        this.activity.reply(contact, "");
    }
}
