/*
 * Drives hold-to-talk recording from one button's touch stream. On ACTION_DOWN it checks that no
 * recorder is running, no call is active and the microphone permission is granted. It then starts
 * a MediaRecorder into a new cache file, restyles the button, shows the timer HUD and schedules a
 * one-minute limit. ACTION_MOVE tracks whether the finger has slid far enough above the button to
 * mean cancel, ACTION_UP stops and keeps or discards the recording by that state, and
 * ACTION_CANCEL always discards. The recorder, file, start time and cancel flag are kept on the
 * activity, not in this listener.
 */
package app.ui;

import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import R.CallSession;

import com.roomtalk.android.MainActivity;
import com.roomtalk.android.R;

import java.io.File;

import kotlin.jvm.internal.Intrinsics;

/**
 * 按住说话按钮的触摸回调：按下开始录音，上滑切换取消态，松开或取消时结束录音。
 */
public final class VoiceRecordTouchListener implements View.OnTouchListener {
    public final MainActivity activity;

    public VoiceRecordTouchListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        if (MainActivity.foreground) { }
        Intrinsics.checkNotNull(view);
        Intrinsics.checkNotNull(motionEvent);
        MainActivity activity = this.activity;
        float density = activity.getResources().getDisplayMetrics().density;
        // 手指上移超过 60dp 视为要取消
        float threshold = -(density * 60);
        int actionMasked = motionEvent.getActionMasked();
        if (actionMasked != MotionEvent.ACTION_DOWN) {
            if (actionMasked != MotionEvent.ACTION_UP) {
                if (actionMasked != MotionEvent.ACTION_MOVE) {
                    if (actionMasked != MotionEvent.ACTION_CANCEL) {
                        // Any other action, such as an extra pointer, is not consumed.
                        return false;
                    }
                    // A cancelled gesture always discards the recording, whatever the slide state.
                    activity.stopRecording(true);
                } else {
                    float y = motionEvent.getY();
                    boolean cancel = false;
                    if (y < threshold) {
                        cancel = true;
                    }
                    // Only a change of zone is handled, so moves that stay in the same zone do no
                    // work.
                    if (cancel != activity.cancelGesture) {
                        activity.cancelGesture = cancel;
                        // The HUD text is refreshed as soon as the zone flips, using the time
                        // elapsed since recordStart.
                        if (activity.recorder != null) {
                            TextView recHud = activity.recHud;
                            if (recHud != null) {
                                long elapsed = SystemClock.elapsedRealtime() - activity.recordStart;
                                recHud.setText(activity.formatDuration(elapsed));
                            } else {
                                Intrinsics.throwUninitializedPropertyAccessException("recHud");
                                throw null;
                            }
                        }
                    }
                }
            } else {
                boolean cancelPending = activity.cancelGesture;
                // Lifting the finger stops the recording, and discards it if the last move left
                // the finger in the cancel zone.
                activity.stopRecording(cancelPending);
            }
        } else {
            // Each new press starts outside the cancel zone.
            activity.cancelGesture = false;
            if (activity.recorder != null) {
                // A press while a recorder is already running is consumed without starting another
                // one.
                return true;
            }
            CallSession session = activity.session;
            if (session != null) {
                if (session.inCall()) {
                    // Voice messages are refused during a call, but the press is still consumed.
                    activity.showHint(2600L, "通话中不能发语音消息");
                    return true;
                }
                if (ContextCompat.checkSelfPermission(activity, "android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED) {
                    String[] permissions = {"android.permission.RECORD_AUDIO"};
                    // Without the permission, the press only triggers the request with callback
                    // code 8 and records nothing, so the user has to press again afterwards.
                    activity.withPermissions(permissions, new PermissionResultCallback(activity, 8));
                    return true;
                }
                File dir = new File(activity.getCacheDir(), "voice");
                dir.mkdirs();
                // Each recording gets a file named from the current millisecond time under
                // cache/voice. mkdirs creates the folder on first use and does nothing when it
                // already exists.
                File output = new File(dir, "rec-" + System.currentTimeMillis() + ".m4a");
                MediaRecorder recorder;
                try {
                    // VOICE_COMMUNICATION is tried first. If it throws, the plain MIC source is
                    // tried with the same output file.
                    recorder = activity.startRecorder(MediaRecorder.AudioSource.VOICE_COMMUNICATION, output);
                } catch (Throwable t) {
                    Log.w("RoomTalk.UI", "VOICE_COMMUNICATION 录音起不来，退回 MIC 源", t);
                    try {
                        recorder = activity.startRecorder(MediaRecorder.AudioSource.MIC, output);
                    } catch (Throwable t2) {
                        Log.w("RoomTalk.UI", "录音起不来", t2);
                        // When both sources fail, the output file is deleted so nothing from this
                        // attempt stays in the cache.
                        output.delete();
                        activity.showHint(2600L, "打不开麦克风，录不了");
                        return true;
                    }
                }
                activity.recorder = recorder;
                activity.recordFile = output;
                // elapsedRealtime is monotonic, so the elapsed time is not affected by changes to
                // the wall clock.
                activity.recordStart = SystemClock.elapsedRealtime();
                View holdTalkView = activity.holdTalk;
                if (holdTalkView != null) {
                    // While recording, the button takes the hang-up background, white text and the
                    // release-to-cancel label.
                    holdTalkView.setBackgroundResource(R.drawable.btn_hangup);
                    TextView holdTalkText = activity.holdTalk;
                    if (holdTalkText != null) {
                        holdTalkText.setTextColor(Color.WHITE);
                        TextView holdTalkLabel = activity.holdTalk;
                        if (holdTalkLabel != null) {
                            holdTalkLabel.setText(activity.getString(R.string.action_release_cancel));
                            View recHud = activity.recHud;
                            if (recHud != null) {
                                recHud.setVisibility(View.VISIBLE);
                                // The HUD updater runs once straight away, so the timer shows as
                                // soon as recording starts.
                                activity.recHudUpdater.run();
                                ActionRunnable action = new ActionRunnable(activity, 8);
                                activity.recordLimit = action;
                                View recHudView = activity.recHud;
                                if (recHudView != null) {
                                    // recordLimit, ActionRunnable code 8, is posted 60000 ms ahead
                                    // on the HUD view. This caps a recording at one minute unless
                                    // it is stopped earlier.
                                    recHudView.postDelayed(activity.recordLimit, 60000L);
                                    return true;
                                }
                                Intrinsics.throwUninitializedPropertyAccessException("recHud");
                                throw null;
                            }
                            Intrinsics.throwUninitializedPropertyAccessException("recHud");
                            throw null;
                        }
                        Intrinsics.throwUninitializedPropertyAccessException("holdTalk");
                        throw null;
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("holdTalk");
                    throw null;
                }
                Intrinsics.throwUninitializedPropertyAccessException("holdTalk");
                throw null;
            }
            // A session that was never initialised throws here, before any recording starts.
            Intrinsics.throwUninitializedPropertyAccessException("session");
            throw null;
        }
        // Consuming the events, ACTION_DOWN included, is what makes Android keep delivering the
        // later move and up events to this listener.
        return true;
    }
}
