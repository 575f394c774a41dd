package R;

import org.webrtc.PeerConnection.PeerConnectionState;

/**
 * Maps a peer connection state to the branch PeerEventHandler takes: 1 CONNECTED, 2 FAILED,
 * 3 DISCONNECTED, 4 CLOSED, 0 for the others.
 */
public final class ConnectionStateMap {
    public static final int[] $SwitchMap$S$b = new int[PeerConnectionState.values().length];

    static {
        $SwitchMap$S$b[PeerConnectionState.CONNECTED.ordinal()] = 1;
        $SwitchMap$S$b[PeerConnectionState.FAILED.ordinal()] = 2;
        $SwitchMap$S$b[PeerConnectionState.DISCONNECTED.ordinal()] = 3;
        $SwitchMap$S$b[PeerConnectionState.CLOSED.ordinal()] = 4;
    }
}
