/*
 * A lookup table indexed by PeerConnectionState ordinal and filled once at class load. It is sized
 * from values(), so every state has a slot and the states not listed stay 0.
 */
package R;

import org.webrtc.PeerConnection.PeerConnectionState;

/**
 * Maps a peer connection state to the branch PeerEventHandler takes: 1 CONNECTED, 2 FAILED,
 * 3 DISCONNECTED, 4 CLOSED, 0 for the others.
 */
public final class ConnectionStateMap {
    public static final int[] CODES = new int[PeerConnectionState.values().length];

    static {
        CODES[PeerConnectionState.CONNECTED.ordinal()] = 1;
        CODES[PeerConnectionState.FAILED.ordinal()] = 2;
        CODES[PeerConnectionState.DISCONNECTED.ordinal()] = 3;
        CODES[PeerConnectionState.CLOSED.ordinal()] = 4;
    }
}
