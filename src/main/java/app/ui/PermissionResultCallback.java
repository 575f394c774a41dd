/*
 * Resumes an action that was waiting for runtime permissions. withPermissions runs it at once, or
 * after the grant result arrives.
 */
package app.ui;

import com.roomtalk.android.MainActivity;

/**
 * 权限到手后要做的事，按 code 分发：8 录语音，9 语音通话，10 接听，11 视频通话。
 */
public final class PermissionResultCallback implements Runnable {
    public final MainActivity activity;
    public final int code;

    public PermissionResultCallback(MainActivity activity, int code) {
        this.activity = activity;
        this.code = code;
    }

    @Override
    public final void run() {
        switch (this.code) {
            case 8:
                // Recording is not started here; the hint only asks the user to press again.
                this.activity.showHint(2600L, "麦克风已允许，请再按住说话");
                return;
            case 9:
                this.activity.session.startCall("audio");
                return;
            case 10:
                this.activity.session.accept();
                return;
            // Any code other than 8, 9 or 10 starts a video call.
            default:
                this.activity.session.startCall("video");
        }
    }
}
