/*
 * Runs one room session on the main-looper Handler. enter() opens a SignalingClient and starts
 * entry on a background thread. Server messages reach handleSignal() and data-channel text reaches
 * handleText(); both pass the offer, answer and candidate exchange on to MediaEngine. activeTarget
 * holds the call kind and is null when there is no call, while progressSeq works as a generation
 * counter that enter and leave bump so late results can tell they are stale. Because leave(true)
 * detaches the activity, every UI call checks it for null first.
 */
package R;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import app.rtc.AudioRoute;
import app.store.TrustStore;
import app.ui.ChatEvent;

import J.CallbackTask;

import Q.Messages;

import S.MediaEngine;

import com.roomtalk.android.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.PeerConnection;

import kotlin.jvm.functions.Function1;

/**
 * One device's stay in a room: signaling, the peer connection, transfers, calls, recovery and
 * trust. Runs on the main looper; the tasks in this package do its background and delayed work.
 */
public final class CallSession {
    /**
     * Each constructor call overwrites this, so it always holds the most recently created session.
     */
    public static CallSession instance;
    public final Context context;
    /**
     * Posts from other threads (socket callbacks, WebRTC callbacks, sendFile progress) all land on
     * this Handler, so session state changes on the main thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public MainActivity activity;
    public final MediaEngine media;
    public final TrustStore identity;
    public final TrustStore trustStore;
    final NetworkWatch networkWatch = new NetworkWatch(this);
    public SignalingClient signaling;
    /**
     * inRoom runs from enter() until leave(). ringing marks a call that has not been answered yet.
     * reconnecting keeps onReconnect() from opening a second socket. relayChecked is set by
     * checkStats().
     */
    public boolean inRoom, ringing, cameraOn, viewsSwapped, reconnecting, reconnectScheduled, relayChecked;
    public String roomName = "";
    /**
     * peerTarget is the signaling id that messages are addressed to. peerId is the id the peer
     * sent over the data channel. pending is a peerId still waiting for a trust decision.
     * activeTarget is the call kind, or null when there is no call.
     */
    public String peerTarget, peerId, pending, activeTarget, stats = "";
    /**
     * A request id is current only while it still equals progressSeq.
     */
    public int progressSeq, restartAttempts, failureCount;
    public final ArrayList<PendingSend> pendingSends = new ArrayList<>();
    public ChunkWriter chunkWriter;
    public AudioRoute lastAudioRoute = AudioRoute.EARPIECE;
    public Runnable stabilityTimer, delayedRestart;
    public IceRestartTask iceRestartTask;
    /**
     * These are kept as single reused instances so that removeCallbacks can find and cancel them
     * later.
     */
    final DeferredTask ringTimeout = new DeferredTask(this, 5);
    final DeferredTask statsCheck = new DeferredTask(this, 7);

    public CallSession(MainActivity activity) {
        instance = this;
        this.activity = activity;
        this.context = activity.getApplicationContext();
        this.media = new MediaEngine(this, new PeerEventHandler(this, 0), new PeerEventHandler(this, 4),
                new PeerEventHandler(this, 5), new PeerEventHandler(this, 6), new SessionAction(0, this), new SessionAction(1, this));
        this.identity = new TrustStore(new SessionAction(6, this).invoke());
        this.trustStore = new TrustStore(new SessionAction(8, this).invoke());
        // The callback is unregistered only in leave(true).
        connectivity().registerDefaultNetworkCallback(this.networkWatch);
        new Thread(new DeferredTask(this, 0), "rt-warmup").start();
    }

    ConnectivityManager connectivity() {
        return (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    void status(String text) {
        if (this.activity != null) {
            this.activity.showStatus(text);
        }
    }

    public void enter(String passphrase) {
        // Re-entering first leaves the old room, which also bumps progressSeq, so a passphrase
        // task still running for the old room becomes stale.
        if (this.inRoom) {
            leave(false);
        }
        this.inRoom = true;
        // Example: progressSeq 4 becomes 5 and the task carries 5. Its result counts only while no
        // other enter or leave has moved the counter on.
        int request = ++this.progressSeq;
        // The three numbers choose the handler kinds for open, message and close; onReconnect()
        // uses 4, 2 and 7 instead.
        this.signaling = new SignalingClient(this, 3, 1, 5);
        new Thread(new PassphraseTask(false, passphrase, this, request), "rt-passphrase").start();
        status("正在进入房间…");
    }

    public void join() {
        // Sends nothing until both the room name is set and the socket is open, so an early call
        // has no effect.
        if (this.roomName.length() > 0 && this.signaling != null && this.signaling.isOpen()) {
            this.signaling.send(Messages.join(this.roomName));
        }
    }

    public void handleSignal(JSONObject m) throws IOException {
        String from = m.optString("from");
        switch (m.optString("t")) {
            case "joined":
                JSONArray peers = m.optJSONArray("peers");
                if (peers != null && peers.length() > 0) {
                    // The newcomer offers to the first one already there.
                    this.peerTarget = peers.optString(0);
                    // A peer link that is already connected is kept. Otherwise any half-built
                    // connection is closed before offering anew.
                    if (!this.media.isP2pAlive()) {
                        this.media.closePeer();
                        this.media.offer();
                    }
                }
                // Status is picked in order: linked and in a call, linked, alone in the room, or
                // peer known but not yet linked.
                status(this.media.isP2pAlive() ? (this.activeTarget != null ? "通话中" : "已连接")
                        : this.peerTarget == null ? "已进入房间，等对方进来…" : "正在连接对方…");
                return;
            case "peer":
                this.peerTarget = from;
                // The newcomer makes the offer, so this side only clears a stale connection and
                // waits for that offer.
                if (!this.media.isP2pAlive()) {
                    this.media.closePeer();
                    status("对方进来了，正在连接…");
                }
                return;
            case "offer":
                this.peerTarget = from;
                this.media.onOffer(m.optString("sdp"));
                return;
            case "answer":
                this.media.onAnswer(m.optString("sdp"));
                return;
            case "candidate":
                this.media.addCandidate(m.optJSONObject("candidate"));
                return;
            case "left":
                // Departures of anyone other than the current peerTarget are ignored.
                if (!from.equals(this.peerTarget)) {
                    return;
                }
                if (this.media.isP2pAlive()) {
                    // A peer whose link is still up may only have lost its signaling: look again.
                    this.handler.postDelayed(new CallbackTask(new PeerEventHandler(this, 2), 1, m), 1500L);
                    return;
                }
                this.media.closePeer();
                // Clearing pending also drops any trust prompt still open for the peer that left.
                this.peerTarget = this.peerId = this.pending = null;
                cancelRestart();
                if (this.activeTarget != null) {
                    // With a call on, DeferredTask kind 3 is posted rather than ending the call
                    // inline.
                    this.handler.post(new DeferredTask(this, 3));
                }
                status("对方已离开");
                return;
            case "voice":
                // The millisecond timestamp in the name keeps notes apart, and folder() creates
                // the directory if needed.
                File note = new File(folder("voice"), "note-" + System.currentTimeMillis() + ".m4a");
                try (OutputStream out = new FileOutputStream(note)) {
                    // try-with-resources closes the stream even if the write throws. The
                    // IOException then propagates to the caller.
                    out.write(Base64.decode(m.optString("data"), Base64.NO_WRAP));
                }
                if (this.activity != null) {
                    this.activity.showVoiceNote(from, note, m.optLong("dur"));
                }
                return;
            case "reply":
                String text = m.optString("text");
                // An empty reply gets its own wording instead of an empty quote.
                chat("peer", text.isEmpty() ? "对方看了留言，没有回复" : "对方回复：" + text, 0);
                return;
            default:
        }
    }

    public void handleText(JSONObject m) throws IOException {
        switch (m.optString("t")) {
            case "id":
                // The peer's id arrives over the data channel and at once starts the trust check.
                this.peerId = m.optString("id");
                checkTrust();
                return;
            case "msg":
                chat("peer", "对方：" + m.optString("text"), 0);
                return;
            case "xfer":
                if ("begin".equals(m.optString("phase"))) {
                    // getName() keeps only the last path element of the sent name, so the file
                    // lands directly in the recv folder. The transfer id prefix keeps files with
                    // the same name apart.
                    String name = new File(m.optString("name")).getName();
                    this.chunkWriter = new ChunkWriter(new File(folder("recv"), m.optString("id") + "-" + name), m);
                    return;
                }
                // Every phase other than "begin" is treated as the end of the transfer.
                ChunkWriter w = this.chunkWriter;
                if (w == null) {
                    return;
                }
                // Cleared before closing, so a later end with no begin finds no writer and
                // returns.
                this.chunkWriter = null;
                w.out.close();
                long size = w.begin.optLong("size");
                // The count of bytes written must equal the size announced in begin. Example: size
                // 1000 with 998 bytes written deletes the file and shows an error.
                if (w.bytesWritten != size) {
                    w.file.delete();
                    if (this.activity != null) {
                        this.activity.showError("文件没收全，这条没收下来");
                    }
                } else if ("voice".equals(w.begin.optString("kind"))) {
                    // The duration is in ms and integer division gives whole seconds: 4500 shows
                    // as 4.
                    chat(w.file.getPath(), "对方发来语音 " + w.begin.optLong("dur") / 1000 + " 秒（点按播放）", 2);
                } else {
                    chat(w.file.getPath(), "对方发来文件：" + w.begin.optString("name") + "（" + size + " 字节）", 0);
                }
                return;
            case "offer":
                this.media.onOffer(m.optString("sdp"));
                return;
            case "answer":
                this.media.onAnswer(m.optString("sdp"));
                return;
            case "call":
                // A call offer that arrives while a call is active is ignored.
                if (this.activeTarget != null) {
                    return;
                }
                this.activeTarget = m.optString("kind");
                this.ringing = true;
                this.cameraOn = "video".equals(this.activeTarget);
                // Each call starts on the audio route that was used last.
                this.media.audioRoute = this.lastAudioRoute;
                // The callee shows the "ring" mode and switches to the call kind's mode only on
                // accept.
                mode("ring");
                status("video".equals(this.activeTarget) ? "视频来电…" : "语音来电…");
                return;
            case "accept":
                if (this.activeTarget != null && this.ringing) {
                    this.ringing = false;
                    // Stops the 30 s timeout that startCall() armed on the calling side.
                    this.handler.removeCallbacks(this.ringTimeout);
                    notifyStateChanged();
                    mode(this.activeTarget);
                    status("通话中");
                }
                return;
            case "hangup":
                // endCall(why) hangs up with remote=true, so no hangup is sent back to the peer.
                endCall("对方挂断了");
                return;
            case "kick":
                String reason = m.optString("reason");
                if (this.activity != null) {
                    this.activity.showError(reason.isEmpty() ? "你被对方移出了房间" : "你被对方移出了房间：" + reason);
                }
                leave(false);
                return;
            default:
        }
    }

    /**
     * The result of mkdirs() is ignored, and the directory is returned either way.
     */
    File folder(String name) {
        File dir = new File(this.context.getCacheDir(), name);
        dir.mkdirs();
        return dir;
    }

    void chat(String from, String text, int kind) {
        if (this.activity != null) {
            // Kinds as this class uses them: 0 plain chat text, 1 banner, 2 playable voice.
            this.activity.addChat(new ChatEvent(this.activity, from, text, kind));
        }
    }

    void mode(String mode) {
        if (this.activity != null) {
            this.activity.showMode(mode);
        }
    }

    // Media's offer and answer go over the data channel when it is open, else over signaling;
    // what neither can carry is kept for later.
    public void sendPendingSdp() {
        // Each SDP is cleared only after it is actually sent, so one that fails stays queued for
        // the next call of this method.
        if (this.media.pendingOffer != null && sendSdp("offer", this.media.pendingOffer)) {
            this.media.pendingOffer = null;
        }
        if (this.media.pendingAnswer != null && sendSdp("answer", this.media.pendingAnswer)) {
            this.media.pendingAnswer = null;
        }
    }

    boolean sendSdp(String type, String sdp) {
        // Tries the data channel first; sendJson() returns false when the channel is not open.
        if (this.media.sendJson(Messages.json("t", type, "sdp", sdp))) {
            return true;
        }
        SignalingClient sig = this.signaling;
        // The signaling fallback needs a known peer and an open socket. type chooses between an
        // offer and an answer message.
        return this.peerTarget != null && sig != null && sig.isOpen() && sig.send("offer".equals(type)
                ? Messages.offer(this.roomName, this.peerTarget, sdp) : Messages.answer(this.roomName, this.peerTarget, sdp));
    }

    // Sends a file now when the data channel is open, else queues it for SessionAction 0.
    public void send(String kind, String name, String mime, File file, long duration, Function1 onDone) {
        // The random id names the transfer on both ends, and the receiver uses it as the file-name
        // prefix.
        String id = UUID.randomUUID().toString();
        // Checked only once. If the channel closes before the thread runs, the send fails there
        // instead of being queued.
        if (this.media.channelOpen()) {
            new Thread(new FileSendTask(this, id, kind, name, mime, file.length(), duration, file, onDone), "rt-send").start();
        } else {
            // The length is measured now and only the path is kept. leave() empties this queue.
            this.pendingSends.add(new PendingSend(id, kind, name, mime, file.length(), duration, file.getPath(), onDone));
            if (this.activity != null) {
                this.activity.showHint(2600L, "对方还没连上，连上后自动发送");
            }
        }
    }

    // One transfer at a time: the receiving side writes one file at a time.
    public synchronized boolean sendFile(String id, String kind, String name, String mime, long size, long duration,
                                         File file) throws IOException {
        // A false result from the begin request aborts the transfer before any bytes are sent.
        if (!((Boolean) new TransferBeginRequest(this, id, kind, name, mime, size, duration).invoke())) {
            return false;
        }
        // Data goes in 16 KiB chunks. Each chunk is copied to exactly n bytes, so a short final
        // read sends no leftover bytes from the buffer.
        byte[] buf = new byte[16384];
        long sent = 0;
        int percent = -1;
        try (InputStream in = new FileInputStream(file)) {
            for (int n; (n = in.read(buf)) > 0; ) {
                // A refused chunk fails the whole transfer, and the end message is not sent.
                if (!this.media.sendBytes(Arrays.copyOf(buf, n))) {
                    return false;
                }
                sent += n;
                // Example: with size 50000, 16384 bytes sent gives 16384*100/50000 = 32. Math.max
                // keeps an empty file from dividing by zero.
                int now = (int) (sent * 100 / Math.max(size, 1));
                // Progress is posted only when the whole percent changes, not once per chunk.
                if (now != percent) {
                    percent = now;
                    this.handler.post(new ProgressTask(this, name, now));
                }
            }
        }
        // The end message is what makes the receiver close its file and compare the byte count.
        return this.media.sendJson(Messages.json("t", "xfer", "phase", "end", "id", id));
    }

    public boolean inCall() {
        return this.activeTarget != null;
    }

    public void startCall(String kind) {
        // Only one call can run at a time.
        if (this.activeTarget != null) {
            return;
        }
        // The call request goes only over the data channel; there is no signaling fallback for it.
        if (!this.media.sendJson(Messages.json("t", "call", "kind", kind))) {
            if (this.activity != null) {
                this.activity.showHint(2600L, "还没连上对方，打不了");
            }
            return;
        }
        this.activeTarget = kind;
        this.ringing = true;
        this.cameraOn = "video".equals(kind);
        this.media.audioRoute = this.lastAudioRoute;
        // The 30 s ring timeout is removed on accept (remote) or on hang-up.
        this.handler.postDelayed(this.ringTimeout, 30000L);
        mode(kind);
        status("正在呼叫…");
    }

    public void accept() {
        // Does nothing unless a call is still unanswered.
        if (this.activeTarget == null || !this.ringing) {
            return;
        }
        this.ringing = false;
        this.media.sendJson(Messages.json("t", "accept"));
        notifyStateChanged();
        mode(this.activeTarget);
        status("通话中");
    }

    // Ends the call; remote says the other side already knows.
    public void hangUp(boolean remote) {
        // Without a call this is a no-op, so ending twice sends only one hangup.
        if (this.activeTarget == null) {
            return;
        }
        if (!remote) {
            this.media.sendJson(Messages.json("t", "hangup"));
        }
        // State is cleared before notifyStateChanged(), so the posted action sees no call.
        this.activeTarget = null;
        this.ringing = false;
        this.handler.removeCallbacks(this.ringTimeout);
        notifyStateChanged();
        mode(this.inRoom ? "room" : "lobby");
    }

    public void endCall() {
        hangUp(false);
        status("通话已结束");
    }

    public void endCall(String why) {
        hangUp(true);
        status(why);
    }

    public void notifyStateChanged() {
        // Posted rather than run inline, so SessionAction kind 2 runs after the current
        // main-thread work has finished.
        this.handler.post(new CallbackTask(new SessionAction(2, this), 0, null));
    }

    public String callSnapshot() {
        return ("video".equals(this.activeTarget) ? "视频通话" : "语音通话") + (this.ringing ? "，等待接听" : "，通话中")
                + "\n连接：" + this.media.connectionState() + (this.stats.isEmpty() ? "" : "（" + this.stats + "）")
                + "\n声音：" + this.media.audioRoute + ("video".equals(this.activeTarget) ? "\n摄像头：" + (this.cameraOn ? "开" : "关") : "");
    }

    // Asks for a new signaling connection when it is down, arms the stability timer while there
    // is a peer, and schedules media's deferred restart.
    public void reconnect() {
        if (this.signaling == null || !this.signaling.isOpen()) {
            this.handler.post(new DeferredTask(this, 4));
        }
        // Timers that are already pending are not armed again, so repeated calls keep the first
        // deadlines: 8 s for the stability timer and 3.5 s for the restart.
        if (this.peerTarget != null && this.stabilityTimer == null) {
            this.stabilityTimer = new DeferredTask(this, 2);
            this.handler.postDelayed(this.stabilityTimer, 8000L);
        }
        if (this.delayedRestart == null) {
            this.delayedRestart = new DeferredTask(this, 6);
            this.handler.postDelayed(this.delayedRestart, 3500L);
        }
    }

    public static void onReconnect(CallSession s) {
        // Returns early outside a room, while a reconnect is already running, or when the current
        // socket is already open.
        if (!s.inRoom || s.reconnecting || (s.signaling != null && s.signaling.isOpen())) {
            return;
        }
        s.reconnecting = true;
        SignalingClient old = s.signaling;
        // The new client is installed before the old one closes. The old socket's onClose then
        // sees that it is no longer session.signaling, so it neither reports nor retries.
        s.signaling = new SignalingClient(s, 4, 2, 7);
        if (old != null) {
            old.close();
        }
    }

    public void cancelRestart() {
        if (this.stabilityTimer != null) {
            this.handler.removeCallbacks(this.stabilityTimer);
        }
        if (this.delayedRestart != null) {
            this.handler.removeCallbacks(this.delayedRestart);
        }
        // Nulled so that reconnect() can arm both timers again.
        this.stabilityTimer = this.delayedRestart = null;
    }

    public void scheduleStats() {
        // Removing the check before posting it restarts the 4 s countdown, so a burst of calls
        // ends in a single check.
        this.handler.removeCallbacks(this.statsCheck);
        this.handler.postDelayed(this.statsCheck, 4000L);
    }

    // A connection that is down a few seconds on and has gathered no relay candidate cannot be
    // helped by restarts: its failures stop counting.
    void checkStats() {
        PeerConnection.PeerConnectionState st = this.media.connectionState();
        // Example: a connected link with a relay candidate gives "CONNECTED" followed by the "with
        // relay" note.
        this.stats = st + (this.media.relaySeen ? "，有中继" : "，无中继");
        if (st != PeerConnection.PeerConnectionState.CONNECTED && !this.media.relaySeen) {
            this.relayChecked = true;
        }
    }

    void checkTrust() {
        SharedPreferences p = (SharedPreferences) this.trustStore.prefs;
        // trust.<room> holds one trusted id per room. peerId comes from optString and is never
        // null, so a missing entry never matches.
        if (this.peerId.equals(p.getString("trust." + this.roomName, null))) {
            this.pending = null;
            banner("ok", "熟悉的设备，已放行");
            return;
        }
        this.pending = this.peerId;
        boolean blocked = this.peerId.equals(p.getString("block." + this.roomName, null));
        // autokick counts as on when it has never been set.
        if (blocked && p.getBoolean("autokick", true)) {
            resolvePending("你在对方的黑名单里");
        } else {
            banner("ask", blocked ? "被拉黑的设备又来了" : "陌生设备，认识吗？");
        }
    }

    void banner(String tone, String text) {
        if (this.activity != null) {
            this.activity.showBanner(new ChatEvent(this.activity, tone, text, 1));
        }
    }

    // Blocks the waiting device and removes it; it is told why when there is a reason.
    public void resolvePending(String reason) {
        String id = this.pending;
        if (id == null) {
            return;
        }
        this.pending = null;
        ((SharedPreferences) this.trustStore.prefs).edit().putString("block." + this.roomName, id).apply();
        // The kick goes only over the data channel and its result is ignored. The id is blocked
        // even when the message cannot be sent.
        this.media.sendJson(Messages.json("t", "kick", "reason", reason == null ? "" : reason));
        banner("", "");
        if (this.activity != null) {
            this.activity.postNotice("已拉黑，对方被移出房间");
        }
    }

    public void admitPeer(String id) {
        // Clears the prompt without writing the id to the trust store.
        Log.i("RoomTalk.Session", "放行设备 " + id);
        this.pending = null;
        banner("", "");
    }

    // Drops the call, the peer and the signaling; destroying says the screen is going away.
    public void leave(boolean destroying) {
        // Hangs up while the peer is still open, so the hangup message can still travel over the
        // data channel.
        hangUp(false);
        this.media.closePeer();
        this.inRoom = false;
        // Bumping progressSeq turns any in-flight entry work into a stale request.
        this.progressSeq++;
        SignalingClient sig = this.signaling;
        // Nulled before close(), so the socket's onClose check fails and no retry is posted.
        this.signaling = null;
        if (sig != null) {
            sig.close();
        }
        this.roomName = "";
        this.peerTarget = this.peerId = this.pending = null;
        this.reconnecting = this.reconnectScheduled = false;
        this.pendingSends.clear();
        this.chunkWriter = null;
        cancelRestart();
        this.handler.removeCallbacks(this.statsCheck);
        if (destroying) {
            // On destroy the network callback is unregistered and the activity is dropped, so
            // later UI calls are skipped.
            connectivity().unregisterNetworkCallback(this.networkWatch);
            this.activity = null;
        } else {
            banner("", "");
            mode("lobby");
            status("已离开房间");
        }
    }

    // Reports a switch of the default network as PeerEventHandler kind 3.
    static final class NetworkWatch extends ConnectivityManager.NetworkCallback {
        final CallSession session;
        Network last;

        NetworkWatch(CallSession session) {
            this.session = session;
        }

        @Override
        public void onAvailable(Network network) {
            // The first network is only recorded. Only a switch to a different network is
            // reported.
            if (this.last != null && !this.last.equals(network)) {
                this.session.handler.post(new CallbackTask(new PeerEventHandler(this.session, 3), 1, "换网 " + network));
            }
            this.last = network;
        }
    }
}
