/*
 * Builds the single screen, binds the views to listeners and a CallSession, and shows what the
 * session reports: status, hints, banner, chat lines, call bar and audio route. Button taps reach
 * ActionClickListener by their index in ACTIONS. Deferred and background jobs go through
 * ActionRunnable, and permission-gated actions through withPermissions. It also owns hold-to-talk
 * recording, voice playback through the shared player, document picking, and the update flow with
 * UpdateManager.
 */
package com.roomtalk.android;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.rtc.AudioRoute;
import app.ui.ActionClickListener;
import app.ui.ActionRunnable;
import app.ui.CancelReasonListener;
import app.ui.ChatEvent;
import app.ui.DialogButtonListener;
import app.ui.PermissionResultCallback;
import app.ui.SendEditorActionListener;
import app.ui.VoiceRecordTouchListener;
import app.update.UpdateInfo;
import app.update.UpdateManager;

import J.CallbackTask;

import P.ResultCallback;

import Q.Messages;

import R.CallSession;
import R.SessionAction;
import R.VoiceSendTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import kotlin.text.StringsKt;

/**
 * The one screen: lobby (passphrase), room (chat, tools, hold-to-talk), call bar and video views,
 * options, banner and update bar. The session does the work; this class shows it.
 */
public final class MainActivity extends Activity {
    /**
     * Request code that onActivityResult matches to recognise the picker's result.
     */
    static final int PICK_DOCUMENT = 1;
    public static boolean foreground;
    // Views in the order of their ActionClickListener codes; the last one (enter) takes the default.
    static final int[] ACTIONS = {R.id.checkUpdate, R.id.send, R.id.plus, R.id.file, R.id.audioCall, R.id.videoCall,
            R.id.status, R.id.btnCam, R.id.switchCam, R.id.route, R.id.leave, R.id.options, R.id.back, R.id.optLeave,
            R.id.panel, R.id.primary, R.id.secondary, R.id.answer, R.id.hangup, R.id.install, R.id.passToggle, R.id.plan,
            R.id.familiar, R.id.block, R.id.unblock, R.id.autokickBox, R.id.enter};
    public CallSession session;
    public final Launcher filePicker = new Launcher();
    /**
     * cancelGesture switches the recording HUD prompt between slide-up-to-cancel and
     * release-to-cancel. checkingUpdate is cleared when the check result reaches the UI.
     */
    public boolean expanded, passwordVisible, checkingUpdate, cancelGesture;
    public TextView status, hint, passToggle, holdTalk, recHud, route, callPanel, bannerText, updateText;
    public EditText pass, message;
    public ImageView btnCam;
    public CompoundButton autokickBox;
    public View updateBar, optionsPanel, lobby, room, banner, bannerButtons, callBar, answer, videos, tools;
    public LinearLayout chatList;
    /**
     * Set by the background update check; null means there is no newer release.
     */
    public UpdateInfo pendingUpdate;
    /**
     * Stays -1 until a download is queued, and UpdateManager ignores completion broadcasts whose
     * id differs.
     */
    public long updateDownloadId = -1L;
    /**
     * Non-null exactly while a recording runs. stopRecording nulls it first, which also ends the
     * HUD loop.
     */
    public MediaRecorder recorder;
    public MediaPlayer player;
    public File recordFile;
    public long recordStart;
    /**
     * Kept as single instances so that removeCallbacks can find and cancel the exact runnable that
     * was posted.
     */
    public final Runnable recHudUpdater = new ActionRunnable(this, 7);
    public final Runnable hintHider = new ActionRunnable(this, 1);
    /**
     * stopRecording removes it, so a finished recording's time limit cannot fire later.
     */
    public Runnable recordLimit;
    /**
     * Only the latest request's action is kept. It runs in onRequestPermissionsResult when every
     * result is granted.
     */
    PermissionResultCallback permissionWaiting;
    UpdateManager updates;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.main);
        this.status = findViewById(R.id.status);
        this.hint = findViewById(R.id.hint);
        this.passToggle = findViewById(R.id.passToggle);
        this.holdTalk = findViewById(R.id.holdTalk);
        this.recHud = findViewById(R.id.recHud);
        this.route = findViewById(R.id.route);
        this.callPanel = findViewById(R.id.callPanel);
        this.bannerText = findViewById(R.id.bannerText);
        this.updateText = findViewById(R.id.updateText);
        this.pass = findViewById(R.id.pass);
        this.message = findViewById(R.id.message);
        this.btnCam = findViewById(R.id.btnCam);
        this.autokickBox = findViewById(R.id.autokickBox);
        this.updateBar = findViewById(R.id.updateBar);
        this.optionsPanel = findViewById(R.id.optionsPanel);
        this.lobby = findViewById(R.id.lobby);
        this.room = findViewById(R.id.room);
        this.banner = findViewById(R.id.banner);
        this.bannerButtons = findViewById(R.id.bannerButtons);
        this.callBar = findViewById(R.id.callBar);
        this.answer = findViewById(R.id.answer);
        this.videos = findViewById(R.id.videos);
        this.tools = findViewById(R.id.tools);
        this.chatList = findViewById(R.id.chatList);
        // Each listener receives its index in ACTIONS as its code, so inserting an id shifts every
        // later code.
        for (int i = 0; i < ACTIONS.length; i++) {
            findViewById(ACTIONS[i]).setOnClickListener(new ActionClickListener(this, i));
        }
        this.message.setOnEditorActionListener(new SendEditorActionListener(this, 0));
        this.pass.setOnEditorActionListener(new SendEditorActionListener(this, 1));
        this.holdTalk.setOnTouchListener(new VoiceRecordTouchListener(this));
        this.session = new CallSession(this);
        // Hands the layout's primary and secondary views to the session's media as its renderers.
        this.session.media.primaryRenderer = findViewById(R.id.primary);
        this.session.media.secondaryRenderer = findViewById(R.id.secondary);
        // The autokick checkbox starts from the stored preference and defaults to checked when
        // nothing is saved.
        this.autokickBox.setChecked(((android.content.SharedPreferences) this.session.trustStore.prefs).getBoolean("autokick", true));
        this.updates = new UpdateManager(this);
        registerReceiver(this.updates, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), RECEIVER_EXPORTED);
        this.session.handler.post(new CallbackTask(new SessionAction(9, this), 0, null));
    }

    @Override
    protected void onResume() {
        super.onResume();
        foreground = true;
    }

    @Override
    protected void onPause() {
        foreground = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Cancels any recording first so its file is deleted, then leaves the session and drops
        // the download receiver.
        stopRecording(true);
        this.session.leave(true);
        unregisterReceiver(this.updates);
        super.onDestroy();
    }

    public void handleEnter() {
        String passphrase = this.pass.getText().toString().trim();
        // The input is trimmed first, so a passphrase of only spaces counts as empty.
        if (passphrase.isEmpty()) {
            showHint(2600L, "先输入房间口令");
            return;
        }
        this.session.enter(passphrase);
        // Switches to the room view at once, without waiting for the session to confirm entry.
        showMode("room");
    }

    public void handleSend() {
        String text = this.message.getText().toString();
        if (StringsKt.isBlank(text)) {
            return;
        }
        // The field is cleared and the chat line added only when sendJson reports success, so
        // unsent text stays in the field for a retry.
        if (!this.session.media.sendJson(Messages.json("t", "msg", "text", text))) {
            showHint(2600L, "还没连上对方，发不出去");
            return;
        }
        this.message.setText("");
        addChat(new ChatEvent(this, "me", "我：" + text, 0));
    }

    // Opens the system document picker; the picked document comes back in onActivityResult.
    public final class Launcher {
        public void launch(String[] types) {
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("*/*").putExtra(Intent.EXTRA_MIME_TYPES, types), PICK_DOCUMENT);
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == PICK_DOCUMENT && result == RESULT_OK && data != null && data.getData() != null) {
            sendDocument(data.getData());
        }
    }

    // Copies the picked document into the cache, then sends it or queues it.
    void sendDocument(Uri uri) {
        // Falls back to the URI's last path segment when the provider gives no display name.
        String name = uri.getLastPathSegment();
        try (Cursor c = getContentResolver().query(uri, null, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                name = c.getString(c.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
            }
        } catch (RuntimeException e) {
            Log.w("RoomTalk.UI", "读不到文件名", e);
        }
        File dir = new File(getCacheDir(), "send");
        dir.mkdirs();
        // getName keeps only the last path component, so the copy lands directly in cache/send. An
        // earlier file with the same name is overwritten.
        File file = new File(dir, new File(name).getName());
        // openInputStream can return null. The resulting NullPointerException is a
        // RuntimeException, so it ends in the same error hint.
        try (InputStream in = getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
            in.transferTo(out);
        } catch (IOException | RuntimeException e) {
            showError("读不了这个文件");
            return;
        }
        String mime = getContentResolver().getType(uri);
        this.session.send("file", file.getName(), mime == null ? "application/octet-stream" : mime, file, 0L,
                new ResultCallback(this, 0));
        addChat(new ChatEvent(this, "me", "我发送文件：" + file.getName(), 0));
    }

    /**
     * Runs then at once when every permission is already granted. Otherwise it requests the whole
     * set with code 2 and parks then in permissionWaiting.
     */
    public void withPermissions(String[] permissions, PermissionResultCallback then) {
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
                this.permissionWaiting = then;
                requestPermissions(permissions, 2);
                return;
            }
        }
        then.run();
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        // Any denial aborts with a hint. An empty results array passes this loop, so the waiting
        // action still runs.
        for (int r : results) {
            if (r != 0) {
                showHint(2600L, "没有权限，做不了");
                return;
            }
        }
        if (this.permissionWaiting != null) {
            this.permissionWaiting.run();
        }
    }

    public void showStatus(String text) {
        this.status.setText(text);
    }

    public void showError(String text) {
        showHint(5000L, text);
    }

    public void postNotice(String text) {
        showHint(2600L, text);
    }

    public void showHint(long millis, String text) {
        this.hint.setText(text);
        this.hint.setVisibility(View.VISIBLE);
        // Removing the pending hider first gives each hint its full duration. For example, a 5000
        // ms error shown 2 s after a 2600 ms hint stays up 5 s, not 0.6 s.
        this.hint.removeCallbacks(this.hintHider);
        this.hint.postDelayed(this.hintHider, millis);
    }

    public void showBanner(ChatEvent e) {
        this.bannerText.setText(e.text);
        // Visibility 0 is VISIBLE and 8 is GONE. Empty text hides the whole banner, and only the
        // "ask" sender shows the buttons.
        this.banner.setVisibility(e.text.isEmpty() ? 8 : 0);
        this.bannerButtons.setVisibility("ask".equals(e.from) ? 0 : 8);
    }

    public void addChat(ChatEvent e) {
        TextView line = new TextView(this);
        line.setText(e.text);
        // Only voice entries (kind 2) respond to taps, and the ChatEvent itself plays the file.
        if (e.kind == 2) {
            line.setOnClickListener(e);
        }
        this.chatList.addView(line);
    }

    // lobby, room, ring (incoming call), audio or video.
    public void showMode(String mode) {
        // Any mode other than lobby and room counts as a call, so ring, audio and video all show
        // the call bar. Only ring shows answer, and only video shows the videos.
        boolean inLobby = mode.equals("lobby");
        boolean call = !inLobby && !mode.equals("room");
        this.lobby.setVisibility(inLobby ? 0 : 8);
        this.room.setVisibility(inLobby ? 8 : 0);
        this.callBar.setVisibility(call ? 0 : 8);
        this.answer.setVisibility(mode.equals("ring") ? 0 : 8);
        this.videos.setVisibility(mode.equals("video") ? 0 : 8);
        if (call) {
            applyToggleIcon(this.btnCam, this.session.cameraOn, R.drawable.btn_ctrl, R.drawable.btn_ctrl_off);
            showAudioRoute(this.session.media.audioRoute);
        } else {
            this.callPanel.setVisibility(View.GONE);
        }
    }

    public void showCallPanel(String snapshot) {
        this.callPanel.setText(snapshot);
        // Each call sets the new text, but the visibility toggles, so a call made while the panel
        // is visible hides it.
        this.callPanel.setVisibility(this.callPanel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    public void showAudioRoute(AudioRoute r) {
        // The labels are indexed by ordinal, so they follow AudioRoute's order: EARPIECE, SPEAKER,
        // MUTE.
        this.route.setText(new String[]{"听筒", "扬声器", "静音"}[r.ordinal()]);
    }

    public static void applyToggleIcon(ImageView view, boolean on, int onIcon, int offIcon) {
        view.setImageResource(on ? onIcon : offIcon);
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        this.tools.setVisibility(expanded ? 0 : 8);
    }

    public void onOptionsClicked() {
        this.optionsPanel.setVisibility(this.optionsPanel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    public void onBackClicked() {
        // Closes the topmost layer first: options, then the call panel, then the tool row. Only
        // when none is open does it fall through to system back.
        if (this.optionsPanel.getVisibility() == View.VISIBLE) {
            this.optionsPanel.setVisibility(View.GONE);
        } else if (this.callPanel.getVisibility() == View.VISIBLE) {
            this.callPanel.setVisibility(View.GONE);
        } else if (this.expanded) {
            setExpanded(false);
        } else {
            onBackPressed();
        }
    }

    public void refreshPasswordField() {
        // Text class with the visible-password or the password variation.
        this.pass.setInputType(this.passwordVisible ? 0x91 : 0x81);
        this.pass.setSelection(this.pass.length());
    }

    public void styleDialog(Dialog dialog) {
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, giving full width and a height fitted to
        // the content.
        dialog.getWindow().setLayout(-1, -2);
    }

    /**
     * Configures the recorder in the order MediaRecorder requires: source, format, encoder, file,
     * prepare, start. On any failure it releases the recorder before rethrowing, so the caller
     * never holds a half-built one.
     */
    public MediaRecorder startRecorder(int source, File output) throws IOException {
        MediaRecorder r = new MediaRecorder();
        try {
            r.setAudioSource(source);
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            r.setOutputFile(output.getPath());
            r.prepare();
            r.start();
            return r;
        } catch (IOException | RuntimeException e) {
            r.release();
            throw e;
        }
    }

    // Ends the recording: a cancelled one is deleted; otherwise it goes to the peer as a voice
    // file when connected, else it is left in the room as a voice note.
    public void stopRecording(boolean cancel) {
        MediaRecorder r = this.recorder;
        // Returns early when nothing is recording. A repeated call, such as onDestroy after a
        // finished recording, therefore does nothing.
        if (r == null) {
            return;
        }
        // Cleared before any other step, so the HUD runnable stops rescheduling and a re-entrant
        // call returns early.
        this.recorder = null;
        this.recHud.removeCallbacks(this.recordLimit);
        this.recHud.removeCallbacks(this.recHudUpdater);
        this.recHud.setVisibility(View.GONE);
        this.holdTalk.setBackgroundResource(R.drawable.btn_ctrl);
        this.holdTalk.setTextColor(0xff000000);
        this.holdTalk.setText("按住说话");
        try {
            // stop() throws when no valid data was recorded, as after a very short press. That
            // take is then treated as cancelled and its file deleted.
            r.stop();
        } catch (RuntimeException e) {
            cancel = true;
        }
        r.release();
        long duration = SystemClock.elapsedRealtime() - this.recordStart;
        File file = this.recordFile;
        // The file is kept only while the session is still in a room; otherwise it is discarded.
        if (cancel || this.session == null || !this.session.inRoom) {
            file.delete();
            return;
        }
        // duration / 1000 truncates, so 4750 ms is labelled 4 seconds.
        addChat(new ChatEvent(this, file.getPath(), "我的语音 " + duration / 1000 + " 秒（点按播放）", 2));
        if (this.session.media.channelOpen()) {
            this.session.send("voice", file.getName(), "audio/mp4", file, duration, new ResultCallback(this, 0));
        } else {
            // The offline path runs on its own thread named rt-voice, off the main thread.
            new Thread(new VoiceSendTask(file.getPath(), this.session, duration, new ResultCallback(this, 1)), "rt-voice").start();
        }
    }

    public String formatDuration(long millis) {
        // Prints minutes, then seconds padded to two digits, then the cancel prompt. For example,
        // 75000 ms gives 1:15 followed by the slide-up prompt.
        return String.format("%d:%02d  %s", millis / 60000, millis / 1000 % 60, this.cancelGesture ? "松开取消" : "上滑取消");
    }

    /**
     * Adds the note as a playable chat line, then opens a reply dialog. The dialog's ok button
     * carries the sender id as its tag for DialogButtonListener.
     */
    public void showVoiceNote(String from, File note, long duration) {
        addChat(new ChatEvent(this, note.getPath(), "语音留言 " + duration / 1000 + " 秒（点按播放）", 2));
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog);
        ((TextView) dialog.findViewById(R.id.title)).setText("有人给你留了语音");
        ((TextView) dialog.findViewById(R.id.message)).setText("回一句话？取消就是不回。");
        dialog.findViewById(R.id.input).setVisibility(View.VISIBLE);
        TextView ok = dialog.findViewById(R.id.ok);
        ok.setVisibility(View.VISIBLE);
        ok.setText("回复");
        ok.setTag(from);
        ok.setOnClickListener(new DialogButtonListener(dialog, this, 7));
        dialog.findViewById(R.id.cancel).setOnClickListener(new DialogButtonListener(dialog, this, 8));
        // Cancelling, by the cancel button, back or an outside touch, goes to CancelReasonListener
        // with the sender. A reply dismisses the dialog instead, so this listener does not fire.
        dialog.setOnCancelListener(new CancelReasonListener(this, from));
        styleDialog(dialog);
        dialog.show();
    }

    public void reply(String contactId, String text) {
        // Fails when there is no signaling connection or its send returns false. An empty text is
        // still sent and shown in chat as a no-reply line.
        if (this.session.signaling != null && this.session.signaling.send(Messages.reply(this.session.roomName, contactId, text))) {
            addChat(new ChatEvent(this, "me", text.isEmpty() ? "没有回复留言" : "我回复：" + text, 0));
        } else {
            showError("回复没发出去");
        }
    }
}
