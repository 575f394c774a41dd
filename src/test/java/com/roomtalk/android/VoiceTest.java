package com.roomtalk.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Checks hold-to-talk voice messages. touch sends synthetic touch events to the holdTalk button.
 * record writes fixed bytes into the activity's recordFile between press and release, with two
 * seconds of looper time in between, so the note lasts 2 s. Releasing far above the button drops
 * the note and deletes its file. Releasing on the button sends the note to a connected peer, or
 * leaves it in the room for one who enters later. The tests also cover playback, the block during
 * calls, the permission request and a cancelled reply dialog.
 */
public class VoiceTest extends Devices {
    static final byte[] SOUND = "some recorded sound".getBytes();

    static void touch(MainActivity m, int action, float y) {
        // Only y varies between calls; x stays at 10, and negative y lands above the button.
        m.holdTalk.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 10, y, 0));
    }

    // Holds the talk button for two seconds; the microphone stand-in is this test writing the file.
    static File record(MainActivity m, float releaseY) throws Exception {
        touch(m, MotionEvent.ACTION_DOWN, 10);
        // recordFile is read after the press and filled with SOUND, so the receiver's copy can be
        // compared byte for byte.
        File f = m.recordFile;
        Files.write(f.toPath(), SOUND);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        touch(m, MotionEvent.ACTION_MOVE, releaseY);
        touch(m, MotionEvent.ACTION_UP, releaseY);
        assertNull(m.recorder);
        return f;
    }

    @Test
    public void aVoiceMessageGoesToTheConnectedPeerAndASlideUpSendsNothing() throws Exception {
        meet();
        // Released at y -1000, far above the button, the note is dropped and its file is gone.
        assertFalse(record(a, -1000).exists());
        record(a, 10);
        for (int t = 0; !chat(b).contains("对方发来语音 2 秒"); t = pump(t)) { }
        File[] got = new File(b.getCacheDir(), "recv").listFiles();
        assertEquals(1, got.length);
        assertArrayEquals(SOUND, Files.readAllBytes(got[0].toPath()));
        // ShadowMediaPlayer needs media info (here 2000 ms) for the path before tapping the chat
        // line can start playing it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(got[0].getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        b.chatList.getChildAt(b.chatList.getChildCount() - 1).performClick();
        assertTrue(b.player.isPlaying());
        // Once a call has started, pressing talk only shows a hint and no recorder starts.
        click(a, R.id.audioCall);
        touch(a, MotionEvent.ACTION_DOWN, 10);
        assertEquals("通话中不能发语音消息", text(a.hint));
        assertNull(a.recorder);
    }

    @Test
    public void aVoiceNoteWaitsInTheRoomAndACancelledReplyComesBackEmpty() throws Exception {
        // With microphone permission denied, the press requests RECORD_AUDIO instead of recording.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        touch(a, MotionEvent.ACTION_DOWN, 10);
        assertNull(a.recorder);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        enter(a, "voice");
        for (int t = 0; !text(a.status).startsWith("已进入房间"); t = pump(t)) { }
        record(a, 10);
        for (int t = 0; !text(a.hint).equals("对方不在，已留言"); t = pump(t)) { }
        enter(b, "voice");
        for (int t = 0; !chat(b).contains("语音留言 2 秒"); t = pump(t)) { }
        File[] got = new File(b.getCacheDir(), "voice").listFiles();
        assertArrayEquals(SOUND, Files.readAllBytes(got[got.length - 1].toPath()));
        // Cancelling the dialog shown with the note makes a receive the line saying it was seen
        // without a reply.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().cancel();
        for (int t = 0; !chat(a).contains("对方看了留言，没有回复"); t = pump(t)) { }
    }
}
