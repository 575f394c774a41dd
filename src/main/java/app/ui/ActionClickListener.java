/*
 * Handles every click on MainActivity's controls through one listener class. Each instance is
 * built with an action number, and onClick switches on it to run the matching step. Most branches
 * read the activity's CallSession, throwing if it was never initialised, and then either call a
 * session or activity method or change fields on the session's MediaEngine and re-attach its
 * renderers. Other branches start the manual update check on a background thread, begin an update
 * download, request permissions with a PermissionResultCallback code, build a dialog, or write
 * trust, block and autokick entries into the TrustStore's SharedPreferences. Any number without
 * its own case, such as 26, falls to the default branch, which calls handleEnter.
 */
package app.ui;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.remote.UpdateSource;
import app.rtc.AudioRoute;
import S.MediaEngine;
import R.CallSession;
import app.store.TrustStore;
import app.update.UpdateInfo;
import app.update.UpdateManager;

import com.roomtalk.android.MainActivity;
import com.roomtalk.android.R;

import org.webrtc.MediaStreamTrack;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Triple;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * MainActivity 各按钮的点击回调，按 action 编号分发。
 */
public final class ActionClickListener implements View.OnClickListener {
    /**
     * Chooses the branch onClick runs. It is fixed at construction, so one instance always
     * performs the same action; values 0 to 25 have their own cases and any other value runs
     * handleEnter.
     */
    public final int action;
    /**
     * Every branch reads or changes this activity. The CallSession is fetched through its session
     * field at click time, not at construction.
     */
    public final MainActivity activity;

    public ActionClickListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    /**
     * Click callbacks arrive on the UI thread, so the branches that touch views do so directly;
     * only the update check moves work to another thread.
     */
    @Override
    public final void onClick(View view) {
        // Each case ends with return, so exactly one branch runs per click. Three pairs do the
        // same work: 6 and 14, 10 and 13, 15 and 16.
        switch (this.action) {
            case 0: {
                MainActivity activity = this.activity;
                // checkingUpdate 挡住连点：检查还在跑时不再多开线程。
                if (!activity.checkingUpdate) {
                    // The flag is raised before the thread starts, so a second tap while the check
                    // is running is ignored. Nothing in this branch lowers the flag again.
                    activity.checkingUpdate = true;
                    String hint = activity.getString(R.string.hint_checking_update);
                    Intrinsics.checkNotNullExpressionValue(hint, "getString(...)");
                    // The hint is kept for 20000 ms, far longer than the 2600 ms used by the other
                    // hints here.
                    activity.showHint(20000L, hint);
                    // ActionRunnable code 9 carries the check itself; the named thread keeps that
                    // work off the UI thread.
                    ActionRunnable action = new ActionRunnable(activity, 9);
                    new Thread(action, "rt-update-manual").start();
                }
                // A click that arrives while a check is still running ends here, with no hint
                // shown.
                return;
            }
            case 1: {
                if (MainActivity.foreground) { }
                // This is the send button's path. SendEditorActionListener code 0 reaches the same
                // method from the keyboard.
                this.activity.handleSend();
                return;
            }
            case 2: {
                MainActivity activity = this.activity;
                // setExpanded receives the negated current value, so two clicks restore the
                // original layout.
                activity.setExpanded(!activity.expanded);
                return;
            }
            case 3: {
                MainActivity activity = this.activity;
                CallSession session = activity.session;
                // session is a late-initialised property. If it was never set, this throws the
                // uninitialised-property exception, and the throw null after it is never reached.
                // The same guard appears before each session use below.
                if (session == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("session");
                    throw null;
                }
                // Attaching a file needs a joined room; outside a room only a hint is shown.
                if (!session.inRoom) {
                    activity.showHint(2600L, "先进入房间");
                    return;
                } else {
                    try {
                        activity.filePicker.launch(new String[]{"*/*"});
                    } catch (Throwable t) {
                        Log.w("RoomTalk.UI", "打不开系统文件选择器", t);
                        String text = activity.getString(R.string.hint_feature_unavailable);
                        Intrinsics.checkNotNullExpressionValue(text, "getString(...)");
                        activity.showHint(2600L, text);
                    }
                    return;
                }
            }
            case 4: {
                if (MainActivity.foreground) { }
                String[] permissions = {"android.permission.RECORD_AUDIO"};
                MainActivity activity = this.activity;
                // The microphone permission is requested first, and PermissionResultCallback code
                // 9 receives the user's answer.
                activity.withPermissions(permissions, new PermissionResultCallback(activity, 9));
                return;
            }
            case 5: {
                if (MainActivity.foreground) { }
                String[] permissions = {"android.permission.CAMERA", "android.permission.RECORD_AUDIO"};
                MainActivity activity = this.activity;
                // Video needs the camera and the microphone together. Both are requested in one
                // call, and callback code 11 receives the result.
                activity.withPermissions(permissions, new PermissionResultCallback(activity, 11));
                return;
            }
            case 6: {
                MainActivity activity = this.activity;
                CallSession session = activity.session;
                if (session == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("session");
                    throw null;
                }
                // The call panel opens only during a call. Its snapshot is taken at click time
                // from the session.
                if (session.inCall()) {
                    CallSession current = activity.session;
                    if (current == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("session");
                        throw null;
                    }
                    activity.showCallPanel(current.callSnapshot());
                } else {
                    activity.showHint(2600L, "先发起或接听一个通话");
                }
                return;
            }
            case 7: {
                MainActivity activity = this.activity;
                CallSession session = activity.session;
                if (session == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("session");
                    throw null;
                }
                if (session.inCall()) {
                    CallSession current = activity.session;
                    if (current == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("session");
                        throw null;
                    }
                    boolean cameraOn;
                    // Only a video call flips the camera. In any other call the notice is posted
                    // and cameraOn is left as it was, so the icon below is redrawn unchanged.
                    if (!Intrinsics.areEqual(current.activeTarget, "video")) {
                        MainActivity owner = current.activity;
                        if (owner != null) {
                            owner.postNotice("当前不是视频通话");
                        }
                        cameraOn = current.cameraOn;
                    } else {
                        // The XOR assignment flips the field and yields the new value; for
                        // example, true becomes false, and enabled is then false.
                        boolean enabled = current.cameraOn ^= true;
                        MediaEngine engine = current.media;
                        // throw null raises a NullPointerException when the session has no media
                        // engine.
                        if (engine == null) {
                            throw null;
                        }
                        try {
                            // The local video track is only enabled or disabled; the capturer is
                            // not stopped here. A failure is logged, and the flag change is kept.
                            MediaStreamTrack track = engine.localVideoTrack;
                            if (track != null) {
                                track.setEnabled(enabled);
                            }
                        } catch (Throwable t) {
                            Log.w("RoomTalk.RTC", "开关摄像头轨失败", t);
                        }
                        Log.i("RoomTalk.Session", "摄像头 → ".concat(current.cameraOn ? "开" : "关"));
                        // This runs after the flag change, so whatever it refreshes sees the new
                        // camera state.
                        current.notifyStateChanged();
                        cameraOn = current.cameraOn;
                    }
                    ImageView btnCam = activity.btnCam;
                    if (btnCam == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("btnCam");
                        throw null;
                    }
                    // The camera button is redrawn from cameraOn, using the btn_ctrl and
                    // btn_ctrl_off drawables.
                    MainActivity.applyToggleIcon(btnCam, cameraOn, R.drawable.btn_ctrl, R.drawable.btn_ctrl_off);
                } else {
                    activity.showHint(2600L, "当前不是视频通话");
                }
                return;
            }
            case 8: {   // switchCameraAction
                CallSession session = this.activity.session;
                if (session == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("session");
                    throw null;
                }
                // Switching happens only while activeTarget is "video". Otherwise the click does
                // nothing, and no notice is posted.
                if (Intrinsics.areEqual(session.activeTarget, "video")) {
                    MediaEngine engine = session.media;
                    if (engine == null) {
                        throw null;
                    }
                    org.webrtc.VideoCapturer capturer = engine.videoCapturer;
                    // With no capturer there is nothing to switch, so the code skips straight to
                    // the failure notice below.
                    if (capturer != null) {
                        VideoSource oldSource = engine.videoSource;
                        VideoTrack oldTrack = engine.localVideoTrack;
                        // The target facing is the opposite of the current one. frontCamera itself
                        // changes only after the new capture succeeds.
                        boolean front = !engine.frontCamera;
                        // The old track is removed from both renderers before its capturer stops.
                        // A failure for one renderer is ignored and does not stop the other.
                        for (SurfaceViewRenderer renderer : CollectionsKt.arrayListOf(new SurfaceViewRenderer[]{engine.primaryRenderer, engine.secondaryRenderer})) {
                            if (oldTrack != null) {
                                try {
                                    oldTrack.removeSink(renderer);
                                } catch (Throwable ignored) { }
                            }
                        }
                        // The field is cleared before the old capturer stops. If both capture
                        // attempts below fail, the engine is left holding no capturer at all.
                        engine.videoCapturer = null;
                        try {
                            capturer.stopCapture();
                        } catch (Throwable t) {
                            Log.w("RoomTalk.RTC", "停旧摄像头失败", t);
                        }
                        try {
                            capturer.dispose();
                        } catch (Throwable t) {
                            Log.w("RoomTalk.RTC", "释放旧摄像头失败", t);
                        }
                        Triple switched = null;
                        try {
                            // createCapture returns the capturer, source and track as a Triple. If
                            // it throws, switched stays null and the fallback path runs.
                            switched = engine.createCapture(front);
                        } catch (Throwable t) {
                            Log.w("RoomTalk.RTC", "切换摄像头失败", t);
                        }
                        if (switched != null) {
                            // The Triple is read in the order capturer, source, track; the
                            // fallback below reads it in the same order.
                            org.webrtc.VideoCapturer newCapturer = (org.webrtc.VideoCapturer) switched.getFirst();
                            VideoSource newSource = (VideoSource) switched.getSecond();
                            VideoTrack newTrack = (VideoTrack) switched.getThird();
                            engine.videoCapturer = newCapturer;
                            engine.videoSource = newSource;
                            engine.localVideoTrack = newTrack;
                            engine.frontCamera = front;
                            // A false result is only logged. The new capturer, source and track
                            // stay installed either way.
                            if (!engine.replaceVideoTrack(newTrack, oldTrack)) {
                                Log.w("RoomTalk.RTC", "新轨没换上，保留旧轨继续用");
                            }
                            // The old source is disposed only after the new track has taken the
                            // old one's place.
                            if (oldSource != null) {
                                try {
                                    oldSource.dispose();
                                } catch (Throwable ignored) { }
                            }
                            engine.attachRenderers();
                            // A successful switch returns here and skips the failure notice.
                            return;
                        }
                        Triple fallback = null;
                        try {
                            // The fallback reopens the previous facing, because frontCamera still
                            // holds the old value. For example, a failed switch to the back camera
                            // retries the front one.
                            fallback = engine.createCapture(engine.frontCamera);
                        } catch (Throwable ignored) { }
                        if (fallback != null) {
                            engine.videoCapturer = (org.webrtc.VideoCapturer) fallback.getFirst();
                            engine.videoSource = (VideoSource) fallback.getSecond();
                            engine.localVideoTrack = (VideoTrack) fallback.getThird();
                            VideoTrack restoredTrack = engine.localVideoTrack;
                            engine.replaceVideoTrack(restoredTrack, oldTrack);
                        } else {
                            // When the fallback fails too, source and track are cleared and
                            // replaceVideoTrack gets null in place of the old track, leaving no
                            // local video.
                            engine.videoSource = null;
                            engine.localVideoTrack = null;
                            engine.replaceVideoTrack(null, oldTrack);
                        }
                        if (oldSource != null) {
                            try {
                                oldSource.dispose();
                            } catch (Throwable ignored) { }
                        }
                        engine.attachRenderers();
                    }
                    // This is reached after any failed switch, including the case where there was
                    // no capturer.
                    MainActivity owner = session.activity;
                    if (owner != null) {
                        owner.postNotice("切换摄像头失败（设备可能不支持）");
                    }
                }
                return;
            }
            case 9: {   // cycleAudioAction
                MainActivity activity = this.activity;
                CallSession session = activity.session;
                if (session == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("session");
                    throw null;
                }
                MediaEngine engine = session.media;
                if (engine == null) {
                    throw null;
                }
                AudioRoute target;
                // The next route comes from the current route's ordinal: 0 goes to SPEAKER, 1 to
                // MUTE and 2 to EARPIECE, so taps cycle through all three. Any other ordinal
                // throws NoWhenBranchMatchedException.
                int ordinal = engine.audioRoute.ordinal();
                if (ordinal == 0) {
                    target = AudioRoute.SPEAKER;
                } else if (ordinal == 1) {
                    target = AudioRoute.MUTE;
                } else if (ordinal == 2) {
                    target = AudioRoute.EARPIECE;
                } else {
                    throw new NoWhenBranchMatchedException();
                }
                // lastAudioRoute records only audible targets. A tap into MUTE leaves it
                // unchanged.
                if (target != AudioRoute.MUTE) {
                    session.lastAudioRoute = target;
                }
                // The engine switches first, and then the activity displays the route it just
                // received.
                engine.setAudioRoute(target);
                activity.showAudioRoute(target);
                return;
            }
            case 10: {
                CallSession session = this.activity.session;
                if (session == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("session");
                    throw null;
                }
                // This is the same call as case 13.
                session.leave(false);
                return;
            }
            case 11: {
                if (MainActivity.foreground) { }
                this.activity.onOptionsClicked();
                return;
            }
            case 12: {
                if (MainActivity.foreground) { }
                this.activity.onBackClicked();
                return;
            }
            case 13: {
                CallSession session = this.activity.session;
                if (session == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("session");
                    throw null;
                }
                session.leave(false);
                return;
            }
            case 14: {
                MainActivity activity = this.activity;
                CallSession session = activity.session;
                if (session == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("session");
                    throw null;
                }
                if (session.inCall()) {
                    CallSession current = activity.session;
                    if (current == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("session");
                        throw null;
                    }
                    activity.showCallPanel(current.callSnapshot());
                } else {
                    activity.showHint(2600L, "先发起或接听一个通话");
                }
                return;
            }
            case 15: {
                CallSession session = this.activity.session;
                if (session == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("session");
                    throw null;
                }
                // The session flag is flipped and copied into the engine so both agree, then the
                // renderers are re-attached to apply the swap. Case 16 is identical.
                boolean swapped = session.viewsSwapped ^= true;
                MediaEngine engine = session.media;
                if (engine == null) {
                    throw null;
                }
                engine.viewsSwapped = swapped;
                engine.attachRenderers();
                return;
            }
            case 16: {
                CallSession session = this.activity.session;
                if (session == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("session");
                    throw null;
                }
                boolean swapped = session.viewsSwapped ^= true;
                MediaEngine engine = session.media;
                if (engine == null) {
                    throw null;
                }
                engine.viewsSwapped = swapped;
                engine.attachRenderers();
                return;
            }
            case 17: {
                if (MainActivity.foreground) { }
                String[] permissions = {"android.permission.RECORD_AUDIO"};
                MainActivity activity = this.activity;
                // This is the same microphone request as case 4, but it uses callback code 10
                // instead of 9.
                activity.withPermissions(permissions, new PermissionResultCallback(activity, 10));
                return;
            }
            case 18: {
                CallSession session = this.activity.session;
                if (session == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("session");
                    throw null;
                }
                // The session ends the current call.
                session.endCall();
                return;
            }
            case 19: {
                MainActivity activity = this.activity;
                UpdateInfo info = activity.pendingUpdate;
                // Without a pending update, the click does nothing.
                if (info != null) {
                    UpdateSource source = UpdateManager.source;
                    // 装包前先确保允许「安装未知应用」，没授权就先跳设置页。
                    if (android.os.Build.VERSION.SDK_INT >= 26 &&
                            !activity.getPackageManager().canRequestPackageInstalls()) {
                        String hint = activity.getString(R.string.hint_update_allow_unknown);
                        Intrinsics.checkNotNullExpressionValue(hint, "getString(...)");
                        activity.showHint(2600L, hint);
                        try {
                            android.content.Intent intent =
                                    new android.content.Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES")
                                            .setData(android.net.Uri.parse("package:" + activity.getPackageName()))
                                            .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                            Intrinsics.checkNotNullExpressionValue(intent, "addFlags(...)");
                            // The branch returns after opening the settings page, so no download
                            // starts on this tap and the user must tap again once installs are
                            // allowed. A failure to open the page is only logged.
                            activity.startActivity(intent);
                        } catch (Throwable t) {
                            Log.w("RoomTalk.Update", "打不开「安装未知应用」设置页", t);
                        }
                        return;
                    }
                    // The id stays -1 if startDownload throws. Both a throw and any non-positive
                    // id returned count as a failed start.
                    long downloadId = -1L;
                    try {
                        downloadId = UpdateManager.startDownload(activity, info);
                    } catch (Throwable t) {
                        Log.w("RoomTalk.UI", "发起更新下载失败", t);
                    }
                    if (downloadId <= 0L) {
                        String hint = activity.getString(R.string.hint_update_start_failed);
                        Intrinsics.checkNotNullExpressionValue(hint, "getString(...)");
                        activity.showHint(2600L, hint);
                    } else {
                        // A valid id is stored on the activity. The update bar is then hidden and
                        // the downloading hint is shown.
                        activity.updateDownloadId = downloadId;
                        View updateBar = activity.updateBar;
                        if (updateBar != null) {
                            updateBar.setVisibility(View.GONE);
                            String hint = activity.getString(R.string.hint_downloading_update);
                            Intrinsics.checkNotNullExpressionValue(hint, "getString(...)");
                            activity.showHint(2600L, hint);
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("updateBar");
                            throw null;
                        }
                    }
                }
                return;
            }
            case 20: {
                // 密码明文/密文切换，按钮文字跟着目标态走。
                MainActivity activity = this.activity;
                // The flag is flipped before refreshPasswordField runs, so the field redraws in
                // the new mode.
                activity.passwordVisible ^= true;
                activity.refreshPasswordField();
                TextView passToggle = activity.passToggle;
                if (passToggle != null) {
                    boolean visible = activity.passwordVisible;
                    int textRes = R.string.btn_see_show;
                    // The label follows the new state: btn_see_hide when the password is visible,
                    // and btn_see_show when it is hidden.
                    if (visible) {
                        textRes = R.string.btn_see_hide;
                    }
                    passToggle.setText(activity.getString(textRes));
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("passToggle");
                    throw null;
                }
                return;
            }
            case 21: {
                if (MainActivity.foreground) { }
                MainActivity activity = this.activity;
                // The dialog reuses the shared layout. Its standard button row is hidden, and
                // separate ok and cancel buttons each get their own DialogButtonListener code, 5
                // or 6.
                Dialog popup = new Dialog(activity);
                popup.setContentView(R.layout.dialog);
                popup.setCancelable(true);
                popup.setCanceledOnTouchOutside(true);
                TextView title = (TextView) popup.findViewById(R.id.title);
                title.setText(R.string.hint_plan_rename_title);
                TextView message = (TextView) popup.findViewById(R.id.message);
                message.setText(R.string.hint_plan_rename_msg);
                View buttons = popup.findViewById(R.id.buttons);
                Intrinsics.checkNotNullExpressionValue(buttons, "findViewById(...)");
                buttons.setVisibility(View.GONE);
                Button okButton = (Button) popup.findViewById(R.id.ok);
                Intrinsics.checkNotNull(okButton);
                okButton.setVisibility(View.VISIBLE);
                okButton.setText(activity.getString(R.string.btn_cancel));
                DialogButtonListener okListener = new DialogButtonListener(popup, activity, 5);
                okButton.setOnClickListener(okListener);
                Button cancelButton = (Button) popup.findViewById(R.id.cancel);
                cancelButton.setText(activity.getString(R.string.btn_ok));
                DialogButtonListener cancelListener = new DialogButtonListener(popup, activity, 6);
                cancelButton.setOnClickListener(cancelListener);
                // styleDialog runs before show, so the styling is already in place when the dialog
                // first appears.
                activity.styleDialog(popup);
                popup.show();
                return;
            }
            case 22: {
                // 标记为熟人：记住对端设备标识；还没拿到标识就只提示一声。
                CallSession session = this.activity.session;
                if (session == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("session");
                    throw null;
                }
                String peerId = session.peerId;
                // A null or whitespace-only peerId means the peer has not been identified yet, so
                // nothing is stored.
                if (peerId == null || StringsKt.isBlank(peerId)) {
                    MainActivity owner = session.activity;
                    if (owner != null) {
                        owner.postNotice("还没拿到对方的设备标识");
                    }
                } else {
                    String room = session.roomName;
                    TrustStore store = session.trustStore;
                    if (store == null) {
                        throw null;
                    }
                    Intrinsics.checkNotNullParameter(room, "room");
                    // Each entry is keyed per room: for a room named lobby, the key is trust.lobby
                    // and the value is the peer id, replacing any earlier value for that room.
                    // apply writes the change asynchronously.
                    if (!(peerId == null || StringsKt.isBlank(peerId))) {
                        ((SharedPreferences) store.prefs).edit()
                                .putString("trust." + room, peerId)
                                .apply();
                    }
                    MainActivity owner = session.activity;
                    if (owner != null) {
                        // The banner is shown only after the entry has been written.
                        owner.showBanner(new ChatEvent(owner, "ok", "已确认为熟悉的设备", 1));
                    }
                }
                return;
            }
            case 23: {
                CallSession session = this.activity.session;
                if (session == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("session");
                    throw null;
                }
                session.resolvePending(null);
                return;
            }
            case 24: {
                // 解除拉黑。
                CallSession session = this.activity.session;
                if (session == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("session");
                    throw null;
                }
                String room = session.roomName;
                TrustStore store = session.trustStore;
                if (store == null) {
                    throw null;
                }
                // Removing block.<room> lifts the block for this room only; entries for other
                // rooms are untouched.
                Intrinsics.checkNotNullParameter(room, "room");
                ((SharedPreferences) store.prefs).edit().remove("block." + room).apply();
                MainActivity owner = session.activity;
                if (owner != null) {
                    owner.postNotice("已解除拉黑，对方可以再进来");
                }
                // With a known peer id, the peer is admitted at once; otherwise only a banner is
                // shown.
                if (!(session.peerId == null || StringsKt.isBlank(session.peerId))) {
                    session.admitPeer(session.peerId);
                } else {
                    MainActivity host = session.activity;
                    if (host != null) {
                        host.showBanner(new ChatEvent(host, "", "", 1));
                    }
                }
                return;
            }
            case 25: {   // toggleAutokickListener
                MainActivity activity = this.activity;
                CallSession session = activity.session;
                if (session == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("session");
                    throw null;
                }
                // A missing autokick entry reads as true. So the first tap stores false and
                // unchecks the box, and the next tap stores true.
                boolean autokick = !((SharedPreferences) session.trustStore.prefs).getBoolean("autokick", true);
                CallSession current = activity.session;
                if (current == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("session");
                    throw null;
                }
                ((SharedPreferences) current.trustStore.prefs).edit().putBoolean("autokick", autokick).apply();
                CompoundButton box = activity.autokickBox;
                if (box == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("autokickBox");
                    throw null;
                }
                // The checkbox is set from the value just written, so it matches the stored
                // preference.
                box.setChecked(autokick);
                return;
            }
            default: {
                if (MainActivity.foreground) { }
                // SendEditorActionListener also calls handleEnter for any code other than 0.
                this.activity.handleEnter();
                return;
            }
        }
    }
}
