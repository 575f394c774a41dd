/*
 * Runs MainActivity's timed and background jobs, chosen by kind. Kind 7 reposts itself every
 * second while a recording is live. Kind 9 runs off the main thread and stores the check result in
 * pendingUpdate. It then posts kind 10 or 11 back to the UI thread, and those kinds clear
 * checkingUpdate and show the outcome.
 */
package app.ui;

import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import app.update.UpdateManager;

import com.roomtalk.android.MainActivity;

/**
 * MainActivity 的定时和后台任务，按 kind 分发：1 收起提示，7 刷新录音计时，8 录音到时，
 * 9 后台检查更新，10 和 11 在主线程给出检查结果（11 为失败）。
 */
public final class ActionRunnable implements Runnable {
    public final MainActivity activity;
    public final int kind;

    public ActionRunnable(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        switch (this.kind) {
            case 1:
                activity.hint.setVisibility(View.GONE);
                return;
            case 7:
                // Rescheduling stops once stopRecording has nulled recorder, which ends the
                // one-second loop.
                if (activity.recorder != null) {
                    activity.recHud.setText(activity.formatDuration(SystemClock.elapsedRealtime() - activity.recordStart));
                    activity.recHud.postDelayed(this, 1000L);
                }
                return;
            case 8:
                activity.stopRecording(false);
                activity.showHint(2600L, "最长录 60 秒，已自动发出");
                return;
            case 9:
                try {
                    // check returns null when there is no newer release, and kind 10 then shows
                    // the up-to-date hint.
                    activity.pendingUpdate = UpdateManager.check(activity);
                    activity.runOnUiThread(new ActionRunnable(activity, 10));
                } catch (Throwable t) {
                    Log.w("RoomTalk.Update", "检查更新失败", t);
                    activity.runOnUiThread(new ActionRunnable(activity, 11));
                }
                return;
            default:
                activity.checkingUpdate = false;
                if (this.kind == 11) {
                    activity.showHint(2600L, "检查更新失败");
                } else if (activity.pendingUpdate == null) {
                    activity.showHint(2600L, "已是最新版本");
                } else {
                    activity.hint.setVisibility(View.GONE);
                    activity.updateText.setText("有新版本 " + activity.pendingUpdate.versionName);
                    activity.updateBar.setVisibility(View.VISIBLE);
                }
        }
    }
}
