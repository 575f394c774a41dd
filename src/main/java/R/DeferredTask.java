/*
 * Defers one of several call-session maintenance steps into a Runnable, with the kind code chosen
 * at construction, so a handler can post it now or later. Each kind reads and writes fields of the
 * shared CallSession and its MediaEngine. The steps are: warming the media factory, one P2P
 * recovery attempt after the data channel closes, a stability check that restarts ICE, ending or
 * timing out a call, a stats check, and a deferred restart. Several kinds first clear the session
 * field that holds their own pending flag or timer, so a new one can be scheduled.
 */
package R;

import android.util.Log;

import org.webrtc.PeerConnection;

import S.MediaEngine;

public final class DeferredTask implements Runnable {
    /**
     * Selects the branch in run. Kinds 0 to 5 and 7 have their own cases, and every other value, 6
     * included, falls to the default restart branch.
     */
    public final int kind;
    public final CallSession session;

    public DeferredTask(CallSession session, int kind) {
        this.kind = kind;
        this.session = session;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                CallSession session = this.session;
                try {
                    // Any Throwable is caught and only its class name is logged, so a failed
                    // warm-up never escapes run.
                    session.media.warmUp();
                    Log.i("RoomTalk.Session", "WebRTC 工厂已预热（进房时零等待）");
                } catch (Throwable th) {
                    Log.w("RoomTalk.Session", "工厂预热失败（进房时会重试）：" + th.getClass().getSimpleName());
                }
                return;
            case 1:
                CallSession session2 = this.session;
                // Cleared first so that SessionAction kind 1, which checks this flag, can schedule
                // a fresh recovery once this one has run.
                session2.reconnectScheduled = false;
                if (session2.peerTarget != null) {
                    MediaEngine media = session2.media;
                    // Restarts only when the peer-to-peer path is down. relayOnly and restartTime
                    // are reset before restartIce, so the restart does not inherit relay-only mode
                    // or the last restart time.
                    if (!media.isP2pAlive()) {
                        Log.i("RoomTalk.Session", "DC 关闭后主动 ICE 重启，尝试恢复 P2P");
                        media.relayOnly = false;
                        media.restartTime = 0;
                        media.restartIce();
                    }
                }
                return;
            case 2:
                CallSession session3 = this.session;
                // The timer reference is nulled first, so this check counts as used even when the
                // connection turns out healthy.
                session3.stabilityTimer = null;
                MediaEngine media2 = session3.media;
                // Any state other than CONNECTED counts as not healed: restartAttempts goes up by
                // one and is shown in the log, then both an ICE restart and a reconnect are
                // started.
                if (media2.connectionState() != PeerConnection.PeerConnectionState.CONNECTED) {
                    session3.restartAttempts++;
                    Log.w("RoomTalk.Session", "连接抖动 8 秒未自愈，restartIce（第 " + session3.restartAttempts + " 次）");
                    if (session3.activity != null) {
                        session3.activity.showStatus("连接不稳定，正在恢复…");
                    }
                    media2.restartIce();
                    session3.reconnect();
                }
                return;
            case 3:
                this.session.endCall("对方已离开");
                return;
            case 4:
                CallSession.onReconnect(this.session);
                return;
            case 5:
                CallSession session4 = this.session;
                // Hangs up only while still ringing; if the call was answered or ended before this
                // delayed task fired, it does nothing.
                if (session4.ringing) {
                    session4.hangUp(false);
                    if (session4.activity != null) {
                        session4.activity.showError("对方没有接听");
                    }
                }
                return;
            case 7:
                this.session.checkStats();
                return;
            default:
                CallSession session5 = this.session;
                session5.delayedRestart = null;
                MediaEngine media3 = session5.media;
                // After delayedRestart is nulled, the deferred restart runs only if one is still
                // pending and the connection is not CONNECTED.
                if (media3.deferredRestart != null
                        && media3.connectionState() != PeerConnection.PeerConnectionState.CONNECTED) {
                    media3.runDeferredRestart();
                }
                return;
        }
    }
}
