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
    volatile Observer o;
    volatile State s = State.CONNECTING;
    boolean done;

    DataChannel(String l, PeerConnection p) { label = l; pc = p; }

    void st(State n) {
        if (n != s && !done) {
            s = n;
            if (o != null) o.onStateChange();
        }
    }

    public void registerObserver(Observer o) { this.o = o; }

    public synchronized boolean send(Buffer b) {
        Socket k = pc.link;
        int n = b.data.remaining();
        try {
            if (s != State.OPEN || k == null) return false;
            k.getOutputStream().write(ByteBuffer.allocate(5 + n).put((byte) (b.binary ? 1 : 0)).putInt(n).put(b.data).array());
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public State state() { return s; }

    public String label() { return label; }

    public void close() { st(State.CLOSED); done = true; }
}
