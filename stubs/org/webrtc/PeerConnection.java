/** Stand-in for the native WebRTC library: a peer connection whose transport is one loopback TCP socket. */
package org.webrtc;

import static org.webrtc.PeerConnection.PeerConnectionState.*;

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.util.*;

public class PeerConnection {
    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
    /**
     * Lacks the library's NONE and NOHOST values.
     */
    public enum IceTransportsType { ALL, RELAY }
    public static class RTCConfiguration {
        public IceTransportsType iceTransportsType = IceTransportsType.ALL;
        /**
         * Ignores the server list, which the library keeps in iceServers.
         */
        public RTCConfiguration(List iceServers) {}
    }
    public interface Observer {
        void onIceCandidate(IceCandidate c);
        void onConnectionChange(PeerConnectionState s);
        void onDataChannel(DataChannel dc);
        void onAddTrack(RtpReceiver r, MediaStream[] streams);
    }

    final RTCConfiguration cfg;
    final Observer obs;
    final ServerSocket server = new ServerSocket(0, 9, InetAddress.getLoopbackAddress());
    final List<RtpSender> senders = new ArrayList<>();
    final Set<String> remoteTracks = new HashSet<>();
    volatile Socket link;
    volatile PeerConnectionState state = NEW;
    DataChannel dc;
    boolean mine, dialing;
    int port, generation;

    PeerConnection(RTCConfiguration c, Observer o) throws IOException { cfg = c; obs = o; new Worker(0, null); }

    public synchronized DataChannel createDataChannel(String label, DataChannel.Init init) {
        mine = true;
        return dc != null ? dc : (dc = new DataChannel(label, this));
    }

    /**
     * Calls back at once on the caller's thread, where the library answers later from its
     * signaling thread.
     */
    public void createOffer(SdpObserver o, MediaConstraints c) { o.onCreateSuccess(sdp(SessionDescription.Type.OFFER)); }
    public void createAnswer(SdpObserver o, MediaConstraints c) { o.onCreateSuccess(sdp(SessionDescription.Type.ANSWER)); }

    SessionDescription sdp(SessionDescription.Type t) {
        String d = "v=0\r\no=- " + (long) (Math.random() * 1e15) + " 2 IN IP4 127.0.0.1\r\n";
        for (RtpSender s : senders) if (s.track != null) d += "m=" + s.track.kind() + " " + s.track.id + "\r\n";
        return new SessionDescription(t, mine ? d + "m=application dc\r\n" : d);
    }

    /**
     * Never calls the observer, where the library reports success or failure to it.
     */
    public void setLocalDescription(SdpObserver o, SessionDescription d) {
        if (gathers()) obs.onIceCandidate(new IceCandidate("0", 0, "candidate:1 1 tcp 2122260223 127.0.0.1 " + server.getLocalPort() + " typ host"));
    }

    /**
     * Reports nothing on success and fails only on a missing v=0 start, where the library parses
     * the whole SDP and calls onSetSuccess.
     */
    public synchronized void setRemoteDescription(SdpObserver o, SessionDescription d) {
        if (!d.description.startsWith("v=0")) { o.onSetFailure("bad SDP"); return; }
        String[] w = d.description.split("\\s+");
        for (int i = 1; i < w.length; i++)
            if (state != CLOSED && w[i - 1].matches("m=(audio|video)") && remoteTracks.add(w[i]))
                obs.onAddTrack(new RtpReceiver(w[i - 1].equals("m=audio") ? new AudioTrack(w[i]) : new VideoTrack(w[i])), new MediaStream[0]);
    }

    public synchronized boolean addIceCandidate(IceCandidate c) {
        try { port = Integer.parseInt(c.sdp.split(" ")[5]); } catch (Exception e) { return false; }
        dial();
        return true;
    }

    public RtpSender addTrack(MediaStreamTrack t, List<String> streamIds) {
        RtpSender s = new RtpSender(t);
        senders.add(s);
        return s;
    }

    public boolean removeTrack(RtpSender s) { s.track = null; return senders.contains(s); }
    /**
     * Dials again at once, where the library only marks the next offer to carry new ICE
     * credentials.
     */
    public synchronized void restartIce() { if (state != CONNECTED) { setState(CONNECTING); dial(); new Worker(3, null); } }
    public PeerConnectionState connectionState() { return state; }

    public synchronized void close() {
        state = CLOSED;
        if (dc != null) { dc.state = DataChannel.State.CLOSED; dc.done = true; }
        closeQuietly(server); closeQuietly(link); link = null;
    }

    void dial() {
        if (server.getLocalPort() < port && link == null && !dialing && gathers()) { dialing = true; new Worker(1, null); }
    }

    boolean gathers() { return cfg.iceTransportsType == IceTransportsType.ALL && state != CLOSED; }

    synchronized void setState(PeerConnectionState n) { if (state != n && state != CLOSED) obs.onConnectionChange(state = n); }

    synchronized void linkUp(Socket s) {
        dialing = false;
        if (s == null) setState(FAILED);
        else if (state == CLOSED) closeQuietly(s);
        else {
            closeQuietly(link); link = s; generation++;
            setState(CONNECTED);
            if (dc == null) obs.onDataChannel(dc = new DataChannel("dc", this));
            dc.setState(DataChannel.State.OPEN);
            new Worker(2, s);
        }
    }

    synchronized void linkDown(Socket s, int generation) {
        if (s == null && generation == this.generation) setState(FAILED);
        if (s == null || s != link) return;
        link = null; closeQuietly(s);
        dc.setState(DataChannel.State.CLOSED);
        setState(DISCONNECTED);
        new Worker(3, null);
    }

    static void closeQuietly(Closeable c) { try { c.close(); } catch (Exception e) {} }

    // Jobs: 0 accepts the far side, 1 dials it, 2 reads the link, 3 fails the connection if it stays down 3 s.
    private class Worker implements Runnable {
        final int job, generation = PeerConnection.this.generation;
        final Socket socket;

        Worker(int job, Socket socket) {
            this.job = job; this.socket = socket;
            Thread t = new Thread(this, "webrtc-" + job);
            t.setDaemon(true);
            t.start();
        }

        public void run() {
            try {
                if (job == 0) for (;;) linkUp(server.accept());
                if (job == 1) linkUp(new Socket(InetAddress.getLoopbackAddress(), port));
                if (job == 3) { Thread.sleep(3000); linkDown(null, generation); }
                if (job != 2) return;
                DataInputStream in = new DataInputStream(socket.getInputStream());
                for (;;) {
                    int b = in.readByte();
                    byte[] a = new byte[in.readInt()];
                    in.readFully(a);
                    DataChannel.Observer o = dc.observer;
                    if (dc.state == DataChannel.State.OPEN && o != null) o.onMessage(new DataChannel.Buffer(ByteBuffer.wrap(a), b == 1));
                }
            } catch (IOException | InterruptedException e) {
                if (job == 1) linkUp(null);
                if (job == 2) linkDown(socket, 0);
            }
        }
    }
}
