/*
 * Wraps one WebRTC PeerConnection for a CallSession. offer() creates the data channel and an
 * offer, and onCreateSuccess() stores the local SDP in pendingOffer or pendingAnswer before asking
 * the session to send it. The remote SDP returns through onOffer() and onAnswer(). Library
 * callbacks arrive on WebRTC threads and are posted onto the session handler as CallbackTasks.
 * closePeer() resets all per-connection state, and applyState() keeps the local tracks in line
 * with inCall.
 */
package S;

import android.content.Context;
import android.media.AudioManager;
import android.os.SystemClock;
import android.util.Log;

import app.rtc.AudioRoute;

import J.CallbackTask;

import R.CallSession;
import R.SessionAction;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.webrtc.AudioTrack;
import org.webrtc.Camera2Enumerator;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpSender;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

import kotlin.Triple;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Owns the WebRTC factory, the peer connection and its data channel, the local tracks and camera,
 * the two renderers and the audio route. Events from the library are posted on the session
 * handler: connection state, local candidates, text and bytes to the given PeerEventHandlers, the
 * data channel opening and closing to the given SessionActions.
 */
public final class MediaEngine implements PeerConnection.Observer, SdpObserver, DataChannel.Observer {
    /**
     * Both local tracks are added under this one stream id.
     */
    static final List<String> STREAM = Collections.singletonList("local");
    public final CallSession session;
    final Function1 onState, onCandidate, onText, onBytes;
    final Function0 onOpen, onClosed;
    PeerConnectionFactory factory;
    public PeerConnection peer;
    /**
     * Volatile because it is written on the WebRTC thread in onDataChannel() and read by sending
     * threads such as the file-send thread.
     */
    public volatile DataChannel dataChannel;
    /**
     * relayOnly restricts ICE to relay candidates for connections created afterwards. relaySeen is
     * reset per connection and set by the first relay candidate.
     */
    public boolean idSent, inCall, relayOnly, relaySeen, viewsSwapped, frontCamera = true;
    public String pendingOffer, pendingAnswer, error = "";
    /**
     * elapsedRealtime of the last restart that went through; 0 means the next restart is allowed
     * at once.
     */
    public long restartTime;
    // When a restart asked for too soon was put off; runDeferredRestart() runs it.
    public Long deferredRestart;
    public AudioTrack localAudioTrack;
    public VideoTrack localVideoTrack, remoteVideoTrack;
    public VideoCapturer videoCapturer;
    public VideoSource videoSource;
    RtpSender audioSender, videoSender;
    public SurfaceViewRenderer primaryRenderer, secondaryRenderer;
    public AudioRoute audioRoute = AudioRoute.EARPIECE;

    public MediaEngine(CallSession session, Function1 onState, Function1 onCandidate, Function1 onText, Function1 onBytes,
                       Function0 onOpen, Function0 onClosed) {
        this.session = session;
        this.onState = onState;
        this.onCandidate = onCandidate;
        this.onText = onText;
        this.onBytes = onBytes;
        this.onOpen = onOpen;
        this.onClosed = onClosed;
    }

    /**
     * synchronized because both the warm-up thread and the main thread call it, so the factory is
     * created only once.
     */
    public synchronized void warmUp() {
        if (this.factory == null) {
            this.factory = new PeerConnectionFactory();
        }
    }

    PeerConnection peer() {
        warmUp();
        if (this.peer == null) {
            // Built with an empty ICE server list.
            PeerConnection.RTCConfiguration cfg = new PeerConnection.RTCConfiguration(new ArrayList());
            if (this.relayOnly) {
                cfg.iceTransportsType = PeerConnection.IceTransportsType.RELAY;
            }
            this.peer = this.factory.createPeerConnection(cfg, this);
            // A new connection resets the flags that describe the connection before it.
            this.idSent = false;
            this.relaySeen = false;
        }
        return this.peer;
    }

    // Offers to the peer: a new connection with its data channel, or a renegotiation.
    public void offer() {
        // The data channel is created only for the first offer and reused on renegotiation. It
        // must exist before createOffer so the offer includes it.
        if (this.dataChannel == null) {
            this.dataChannel = peer().createDataChannel("dc", new DataChannel.Init());
            this.dataChannel.registerObserver(this);
        }
        this.peer.createOffer(this, new MediaConstraints());
    }

    public void onOffer(String sdp) {
        // peer() creates a connection if none exists, so an incoming offer can open a link from
        // scratch.
        peer().setRemoteDescription(this, new SessionDescription(SessionDescription.Type.OFFER, sdp));
        this.peer.createAnswer(this, new MediaConstraints());
    }

    public void onAnswer(String sdp) {
        // An answer that arrives when there is no connection is dropped.
        if (this.peer != null) {
            this.peer.setRemoteDescription(this, new SessionDescription(SessionDescription.Type.ANSWER, sdp));
        }
    }

    public void addCandidate(JSONObject c) {
        if (this.peer != null && c != null) {
            // Missing fields fall back to optString's "" and optInt's 0.
            this.peer.addIceCandidate(new IceCandidate(c.optString("sdpMid"), c.optInt("sdpMLineIndex"), c.optString("candidate")));
        }
    }

    public void closePeer() {
        if (this.peer != null) {
            this.peer.close();
            // Removes queued state changes tagged with this connection in onConnectionChange(), so
            // a closed connection reports nothing more.
            this.session.handler.removeCallbacksAndMessages(this.peer);
        }
        this.peer = null;
        this.dataChannel = null;
        this.audioSender = this.videoSender = null;
        this.pendingOffer = this.pendingAnswer = null;
        this.deferredRestart = null;
    }

    public PeerConnection.PeerConnectionState connectionState() {
        PeerConnection p = this.peer;
        // With no connection the state reads as CLOSED, which makes isP2pAlive() false.
        return p == null ? PeerConnection.PeerConnectionState.CLOSED : p.connectionState();
    }

    public boolean isP2pAlive() {
        return connectionState() == PeerConnection.PeerConnectionState.CONNECTED;
    }

    public boolean channelOpen() {
        DataChannel dc = this.dataChannel;
        return dc != null && dc.state() == DataChannel.State.OPEN;
    }

    public String lastError() {
        return this.error.isEmpty() ? String.valueOf(connectionState()) : this.error;
    }

    public boolean sendJson(String text) {
        return send(text.getBytes(StandardCharsets.UTF_8), false);
    }

    public boolean sendBytes(byte[] bytes) {
        return send(bytes, true);
    }

    boolean send(byte[] bytes, boolean binary) {
        DataChannel dc = this.dataChannel;
        // Returns false when there is no channel, when it is not open, or when the library refuses
        // the buffer.
        return dc != null && dc.state() == DataChannel.State.OPEN && dc.send(new DataChannel.Buffer(ByteBuffer.wrap(bytes), binary));
    }

    // Restarts ICE and renegotiates, at most once in 3 s; a restart asked for sooner waits in
    // deferredRestart.
    public void restartIce() {
        if (this.peer == null) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // Example: a restart went through at 10000 ms and another is asked at 11500; 1500 < 3000,
        // so 11500 is stored in deferredRestart and nothing runs now.
        if (this.restartTime != 0 && now - this.restartTime < 3000L) {
            this.deferredRestart = now;
            return;
        }
        this.restartTime = now;
        this.deferredRestart = null;
        // The connection is marked for new ICE credentials, and offer() then renegotiates so the
        // restart takes effect.
        this.peer.restartIce();
        offer();
    }

    public void runDeferredRestart() {
        // Clearing the throttle means the deferred restart always goes through if a connection
        // exists.
        this.restartTime = 0;
        restartIce();
    }

    // Makes the local tracks and the audio mode follow inCall, and renegotiates when tracks changed.
    public void applyState() {
        boolean changed = false;
        // Tracks are added only when a connection exists; inCall without a connection skips both
        // branches.
        if (this.inCall && this.peer != null) {
            if (this.localAudioTrack == null) {
                // The uptime suffix gives each new track its own label.
                this.localAudioTrack = this.factory.createAudioTrack("a" + SystemClock.uptimeMillis(),
                        this.factory.createAudioSource(new MediaConstraints()));
                this.audioSender = this.peer.addTrack(this.localAudioTrack, STREAM);
                changed = true;
            }
            // The camera is opened only for video calls, and only while no video sender exists.
            if ("video".equals(this.session.activeTarget) && this.videoSender == null) {
                Triple c = createCapture(this.frontCamera);
                // If no camera faces the wanted way, video stays off and no renegotiation happens
                // on its account.
                if (c != null) {
                    this.videoCapturer = (VideoCapturer) c.getFirst();
                    this.videoSource = (VideoSource) c.getSecond();
                    this.localVideoTrack = (VideoTrack) c.getThird();
                    this.videoSender = this.peer.addTrack(this.localVideoTrack, STREAM);
                    changed = true;
                }
            }
        } else if (!this.inCall) {
            // A renegotiation is needed only if something was being sent before.
            changed = this.audioSender != null || this.videoSender != null;
            if (this.peer != null && this.audioSender != null) {
                this.peer.removeTrack(this.audioSender);
            }
            if (this.peer != null && this.videoSender != null) {
                this.peer.removeTrack(this.videoSender);
            }
            this.audioSender = this.videoSender = null;
            this.localAudioTrack = null;
            stopCamera();
        }
        if (this.localVideoTrack != null) {
            // cameraOn only enables or disables the track; the track itself is never removed here.
            this.localVideoTrack.setEnabled(this.session.cameraOn);
        }
        AudioManager am = (AudioManager) this.session.context.getSystemService(Context.AUDIO_SERVICE);
        am.setMode(this.inCall ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL);
        setAudioRoute(this.audioRoute);
        attachRenderers();
        // Renegotiates only when tracks were added or removed.
        if (changed && this.peer != null) {
            offer();
        }
    }

    void stopCamera() {
        VideoCapturer cap = this.videoCapturer;
        // The field is nulled before stopping the capture.
        this.videoCapturer = null;
        try {
            if (cap != null) {
                cap.stopCapture();
                cap.dispose();
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that InterruptedException clears.
            Thread.currentThread().interrupt();
        }
        if (this.videoSource != null) {
            this.videoSource.dispose();
        }
        this.videoSource = null;
        this.localVideoTrack = null;
    }

    // Opens the first camera facing the given way: capturer, source and track, or null.
    public Triple createCapture(boolean front) {
        warmUp();
        Camera2Enumerator cameras = new Camera2Enumerator(this.session.context);
        for (String name : cameras.getDeviceNames()) {
            // The first camera facing the wanted way is used.
            if (cameras.isFrontFacing(name) == front) {
                VideoCapturer capturer = cameras.createCapturer(name, null);
                VideoSource source = this.factory.createVideoSource(false);
                // Capture starts at 1280x720 and 30 fps.
                capturer.startCapture(1280, 720, 30);
                return new Triple(capturer, source,
                        this.factory.createVideoTrack("v" + SystemClock.uptimeMillis(), source));
            }
        }
        return null;
    }

    public boolean replaceVideoTrack(VideoTrack track, VideoTrack old) {
        // Swaps the track on the existing video sender without renegotiating; returns false when
        // there is no video sender.
        return this.videoSender != null && this.videoSender.setTrack(track, false);
    }

    // The remote video goes to the primary view and the local one to the secondary, or the other
    // way round when viewsSwapped; outside a call both views are empty.
    public void attachRenderers() {
        // Both sinks are removed from both tracks first, so a swap never leaves one track drawn in
        // two views.
        for (VideoTrack t : new VideoTrack[]{this.localVideoTrack, this.remoteVideoTrack}) {
            if (t != null) {
                t.removeSink(this.primaryRenderer);
                t.removeSink(this.secondaryRenderer);
            }
        }
        if (this.inCall && this.remoteVideoTrack != null) {
            this.remoteVideoTrack.addSink(this.viewsSwapped ? this.secondaryRenderer : this.primaryRenderer);
        }
        if (this.inCall && this.localVideoTrack != null) {
            this.localVideoTrack.addSink(this.viewsSwapped ? this.primaryRenderer : this.secondaryRenderer);
        }
    }

    public void setAudioRoute(AudioRoute route) {
        this.audioRoute = route;
        AudioManager am = (AudioManager) this.session.context.getSystemService(Context.AUDIO_SERVICE);
        am.setSpeakerphoneOn(route == AudioRoute.SPEAKER);
        am.setMicrophoneMute(route == AudioRoute.MUTE);
        if (this.localAudioTrack != null) {
            this.localAudioTrack.setEnabled(route != AudioRoute.MUTE);
        }
    }

    void post(Object callback, int kind, Object arg) {
        this.session.handler.post(new CallbackTask(callback, kind, arg));
    }

    @Override
    public void onCreateSuccess(SessionDescription d) {
        // The local description is applied before the SDP is queued for sending.
        this.peer.setLocalDescription(this, d);
        if (d.type == SessionDescription.Type.OFFER) {
            this.pendingOffer = d.description;
        } else {
            this.pendingAnswer = d.description;
        }
        // Sends at once if the data channel or signaling can carry it; otherwise the SDP stays
        // pending.
        this.session.sendPendingSdp();
    }

    @Override
    public void onSetFailure(String error) {
        // Kept so that lastError() reports it instead of the connection state.
        this.error = error;
        Log.w("RoomTalk.RTC", "SDP 设置失败：" + error);
    }

    @Override
    public void onIceCandidate(IceCandidate c) {
        // A relay candidate is recognised by the type text inside its SDP line.
        if (c.sdp.contains(" typ relay")) {
            this.relaySeen = true;
        }
        post(this.onCandidate, 1, c);
    }

    @Override
    public void onConnectionChange(PeerConnection.PeerConnectionState state) {
        // Tagged with its connection, so that closePeer() drops the changes still queued.
        this.session.handler.postAtTime(new CallbackTask(this.onState, 1, state), this.peer, SystemClock.uptimeMillis());
    }

    @Override
    public void onDataChannel(DataChannel dc) {
        // On the answering side the channel comes from the peer. Registering this observer routes
        // its events the same way as a channel created locally.
        this.dataChannel = dc;
        dc.registerObserver(this);
    }

    @Override
    public void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {
        if (receiver.track() instanceof VideoTrack) {
            this.remoteVideoTrack = (VideoTrack) receiver.track();
            post(new SessionAction(2, this.session), 0, null);
        }
    }

    @Override
    public void onStateChange() {
        DataChannel dc = this.dataChannel;
        if (dc != null) {
            // Every state other than OPEN, including connecting, closing and closed, posts
            // onClosed.
            post(dc.state() == DataChannel.State.OPEN ? this.onOpen : this.onClosed, 0, null);
        }
    }

    @Override
    public void onMessage(DataChannel.Buffer buffer) {
        // Copies the payload into an array before posting, because the posted task runs later on
        // another thread.
        byte[] bytes = new byte[buffer.data.remaining()];
        buffer.data.get(bytes);
        if (buffer.binary) {
            post(this.onBytes, 1, bytes);
        } else {
            // Text is decoded as UTF-8 to match how sendJson() encodes it.
            post(this.onText, 1, new String(bytes, StandardCharsets.UTF_8));
        }
    }
}
