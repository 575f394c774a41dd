/** Stand-in for the native WebRTC library: a data channel, framed over its peer connection's TCP link. */
package org.webrtc;

import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;

public class DataChannel {
    public static class Init {}
    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }
    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;
        public Buffer(ByteBuffer data, boolean binary) { this.data = data; this.binary = binary; }
    }
    public interface Observer {
        void onStateChange();
        void onMessage(Buffer b);
    }

    final String label;
    final PeerConnection pc;
    volatile Observer observer;
    volatile State state = State.CONNECTING;
    boolean done;

    DataChannel(String l, PeerConnection p) { label = l; pc = p; }

    void setState(State n) {
        if (n != state && !done) {
            state = n;
            if (observer != null) observer.onStateChange();
        }
    }

    public void registerObserver(Observer o) { observer = o; }

    public synchronized boolean send(Buffer b) {
        Socket link = pc.link;
        int n = b.data.remaining();
        try {
            if (state != State.OPEN || link == null) return false;
            link.getOutputStream().write(ByteBuffer.allocate(5 + n).put((byte) (b.binary ? 1 : 0)).putInt(n).put(b.data).array());
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public State state() { return state; }

    public String label() { return label; }

    /**
     * Goes straight to CLOSED with one onStateChange, skipping the library's CLOSING step, and
     * later changes are dropped.
     */
    public void close() { setState(State.CLOSED); done = true; }
}
