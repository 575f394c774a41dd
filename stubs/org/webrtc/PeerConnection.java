/** Stand-in for the native WebRTC library: a peer connection whose transport is one loopback TCP socket. */
package org.webrtc;

import static org.webrtc.PeerConnection.PeerConnectionState.*;

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.util.*;

public class PeerConnection {
    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
    public enum IceTransportsType { ALL, RELAY }
    public static class RTCConfiguration {
        public IceTransportsType iceTransportsType = IceTransportsType.ALL;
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
    final Set<String> seen = new HashSet<>();
    volatile Socket link;
    volatile PeerConnectionState st = NEW;
    DataChannel dc;
    boolean mine, dialing;
    int port, gen;

    PeerConnection(RTCConfiguration c, Observer o) throws IOException { cfg = c; obs = o; new T(0, null); }

    public synchronized DataChannel createDataChannel(String label, DataChannel.Init init) {
        mine = true;
        return dc != null ? dc : (dc = new DataChannel(label, this));
    }

    public void createOffer(SdpObserver o, MediaConstraints c) { o.onCreateSuccess(sdp(SessionDescription.Type.OFFER)); }
    public void createAnswer(SdpObserver o, MediaConstraints c) { o.onCreateSuccess(sdp(SessionDescription.Type.ANSWER)); }

    SessionDescription sdp(SessionDescription.Type t) {
        String d = "v=0\r\no=- " + (long) (Math.random() * 1e15) + " 2 IN IP4 127.0.0.1\r\n";
        for (RtpSender s : senders) if (s.t != null) d += "m=" + s.t.kind() + " " + s.t.id + "\r\n";
        return new SessionDescription(t, mine ? d + "m=application dc\r\n" : d);
    }

    public void setLocalDescription(SdpObserver o, SessionDescription d) {
        if (ice()) obs.onIceCandidate(new IceCandidate("0", 0, "candidate:1 1 tcp 2122260223 127.0.0.1 " + server.getLocalPort() + " typ host"));
    }

    public synchronized void setRemoteDescription(SdpObserver o, SessionDescription d) {
        if (!d.description.startsWith("v=0")) { o.onSetFailure("bad SDP"); return; }
        String[] w = d.description.split("\\s+");
        for (int i = 1; i < w.length; i++)
            if (st != CLOSED && w[i - 1].matches("m=(audio|video)") && seen.add(w[i]))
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

    public boolean removeTrack(RtpSender s) { s.t = null; return senders.contains(s); }
    public synchronized void restartIce() { if (st != CONNECTED) { set(CONNECTING); dial(); new T(3, null); } }
    public PeerConnectionState connectionState() { return st; }

    public synchronized void close() {
        st = CLOSED;
        if (dc != null) { dc.s = DataChannel.State.CLOSED; dc.done = true; }
        q(server); q(link); link = null;
    }

    void dial() {
        if (server.getLocalPort() < port && link == null && !dialing && ice()) { dialing = true; new T(1, null); }
    }

    boolean ice() { return cfg.iceTransportsType == IceTransportsType.ALL && st != CLOSED; }

    synchronized void set(PeerConnectionState n) { if (st != n && st != CLOSED) obs.onConnectionChange(st = n); }

    synchronized void up(Socket s) {
        dialing = false;
        if (s == null) set(FAILED);
        else if (st == CLOSED) q(s);
        else {
            q(link); link = s; gen++;
            set(CONNECTED);
            if (dc == null) obs.onDataChannel(dc = new DataChannel("dc", this));
            dc.st(DataChannel.State.OPEN);
            new T(2, s);
        }
    }

    synchronized void down(Socket s, int g) {
        if (s == null && g == gen) set(FAILED);
        if (s == null || s != link) return;
        link = null; q(s);
        dc.st(DataChannel.State.CLOSED);
        set(DISCONNECTED);
        new T(3, null);
    }

    static void q(Closeable c) { try { c.close(); } catch (Exception e) {} }

    private class T implements Runnable {
        final int m, g = gen;
        final Socket s;

        T(int m, Socket s) {
            this.m = m; this.s = s;
            Thread t = new Thread(this, "webrtc-" + m);
            t.setDaemon(true);
            t.start();
        }

        public void run() {
            try {
                if (m == 0) for (;;) up(server.accept());
                if (m == 1) up(new Socket(InetAddress.getLoopbackAddress(), port));
                if (m == 3) { Thread.sleep(3000); down(null, g); }
                if (m != 2) return;
                DataInputStream in = new DataInputStream(s.getInputStream());
                for (;;) {
                    int b = in.readByte();
                    byte[] a = new byte[in.readInt()];
                    in.readFully(a);
                    DataChannel.Observer o = dc.o;
                    if (dc.s == DataChannel.State.OPEN && o != null) o.onMessage(new DataChannel.Buffer(ByteBuffer.wrap(a), b == 1));
                }
            } catch (IOException | InterruptedException e) {
                if (m == 1) up(null);
                if (m == 2) down(s, 0);
            }
        }
    }
}
