package com.roomtalk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;

/**
 * Drives calls between the two devices a and b set up by Devices. call meets them in a room, has a
 * start a call and b answer, then pumps until both media sides report inCall and a holds a local
 * audio track. The tests check hang-up from either side and the video controls: renderer swap,
 * camera off, camera switching and the audio route cycle. They also check a ring that runs out
 * unanswered. Cameras for video must be added to the shadow CameraManager through camera() before
 * the call starts.
 */
public class CallTest extends Devices {
    // a calls, b answers; waits until both are in the call with media on.
    void call(int button) {
        meet();
        click(a, button);
        // The ring reaches b through the servers on other threads, so this waits with pump rather
        // than a single idle.
        for (int t = 0; !shown(b.answer); t = pump(t)) { }
        assertTrue(b.session.ringing);
        click(b, R.id.answer);
        // Both sides must report inCall, and a must hold its audio track, before the caller goes
        // on; pump fails the test after about 3000 steps.
        for (int t = 0; !a.session.media.inCall || !b.session.media.inCall || a.session.media.localAudioTrack == null; t = pump(t)) { }
    }

    @Test
    public void anAudioCallIsAnsweredAndEndedFromEitherSide() {
        click(a, R.id.panel);
        // With no call up, the panel button only shows this hint.
        assertEquals("先发起或接听一个通话", text(a.hint));
        call(R.id.audioCall);
        assertEquals("通话中", text(b.status));
        click(a, R.id.panel);
        assertTrue(text(a.callPanel).startsWith("语音通话，通话中"));
        click(b, R.id.hangup);
        for (int t = 0; a.session.inCall(); t = pump(t)) { }
        assertFalse(shown(a.callBar));
        // a's audio track can outlive inCall, so it is waited for separately before the next call
        // starts.
        for (int t = 0; a.session.media.localAudioTrack != null; t = pump(t)) { }
        // This time b calls and hangs up before a answers, and a still shows that the peer hung
        // up.
        click(b, R.id.audioCall);
        for (int t = 0; !shown(a.answer); t = pump(t)) { }
        click(b, R.id.hangup);
        for (int t = 0; a.session.inCall(); t = pump(t)) { }
        assertEquals("对方挂断了", text(a.status));
    }

    @Test
    public void videoCallControlsWork() throws Exception {
        // Adds a front camera "0" and a back camera "1", so the call has both facings to use.
        camera("0", CameraCharacteristics.LENS_FACING_FRONT);
        camera("1", CameraCharacteristics.LENS_FACING_BACK);
        call(R.id.videoCall);
        for (int t = 0; b.session.media.remoteVideoTrack == null || a.session.media.remoteVideoTrack == null; t = pump(t)) { }
        assertTrue(shown(a.videos));
        // The primary renderer is tagged with the id of the track it shows: the remote track at
        // first, and a's local track after tapping primary.
        assertEquals(a.session.media.remoteVideoTrack.id(), a.session.media.primaryRenderer.getContentDescription());
        // The remote track a sees has the same id as b's local track.
        assertEquals(b.session.media.localVideoTrack.id(), a.session.media.remoteVideoTrack.id());
        click(a, R.id.primary);
        assertEquals(a.session.media.localVideoTrack.id(), a.session.media.primaryRenderer.getContentDescription());
        click(a, R.id.btnCam);
        assertFalse(a.session.cameraOn);
        // Turning the camera off disables the local track but keeps it.
        assertFalse(a.session.media.localVideoTrack.enabled());
        assertEquals(R.drawable.btn_ctrl_off, shadowOf(a.btnCam.getDrawable()).getCreatedFromResId());
        click(a, R.id.switchCam);
        assertFalse(a.session.media.frontCamera);
        assertNotNull(a.session.media.videoCapturer);
        // With camera "0" removed, switching back to the front fails; a hint shows, and the back
        // camera and the local track stay.
        shadowOf(a.getSystemService(CameraManager.class)).removeCamera("0");
        click(a, R.id.switchCam);
        assertEquals("切换摄像头失败（设备可能不支持）", text(a.hint));
        assertFalse(a.session.media.frontCamera);
        assertNotNull(a.session.media.localVideoTrack);
        AudioManager audio = a.getSystemService(AudioManager.class);
        // Each route click moves one step: speaker on, then microphone mute, then neither.
        click(a, R.id.route);
        assertTrue(audio.isSpeakerphoneOn());
        click(a, R.id.route);
        assertTrue(audio.isMicrophoneMute());
        assertEquals("静音", text(a.route));
        click(a, R.id.route);
        assertFalse(audio.isSpeakerphoneOn() || audio.isMicrophoneMute());
    }

    @Test
    public void anUnansweredCallRingsOut() {
        meet();
        click(a, R.id.audioCall);
        for (int t = 0; !shown(b.answer); t = pump(t)) { }
        // This runs 31 s of main-looper time with no answer, which the test expects to be past the
        // ringing limit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals("对方没有接听", text(a.hint));
        assertFalse(a.session.inCall());
        // b's side ends only once the cancel reaches it through the servers.
        for (int t = 0; b.session.inCall(); t = pump(t)) { }
    }

    void camera(String id, int facing) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(c).set(CameraCharacteristics.LENS_FACING, facing);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class)).addCamera(id, c);
    }
}
