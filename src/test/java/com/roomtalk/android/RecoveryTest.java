/*
 * Checks how sessions recover from a broken peer link and from network or signaling changes. close
 * reaches into the session's PeerConnection by reflection and closes the Closeable held in the
 * named field. cut uses close on a's "link" and, with servers true, on "server" of both devices,
 * then waits until neither side reports the P2P link alive. The tests expect the link to return
 * within the room, a call to end when the link stays down, and a fresh signaling client after
 * network callbacks or dropped relay sockets.
 */
package com.roomtalk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Looper;

import java.io.Closeable;
import java.lang.reflect.Field;
import java.time.Duration;

import org.java_websocket.WebSocket;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetwork;
import org.webrtc.PeerConnection;

import R.SignalingClient;

public class RecoveryTest extends Devices {
    // Closes a's peer link and, with servers, both listening sockets so that it stays down.
    void cut(boolean servers) throws Exception {
        // With servers false the array is empty, so only a's link is closed.
        for (MainActivity m : servers ? new MainActivity[]{a, b} : new MainActivity[0]) {
            close(m, "server");
        }
        close(a, "link");
        for (int t = 0; a.session.media.isP2pAlive() || b.session.media.isP2pAlive(); t = pump(t)) { }
    }

    static void close(MainActivity m, String socket) throws Exception {
        // Throws NoSuchFieldException when PeerConnection has no field of that name.
        Field f = PeerConnection.class.getDeclaredField(socket);
        f.setAccessible(true);
        ((Closeable) f.get(m.session.media.peer)).close();
    }

    @Test
    public void aCutLinkComesBackWithoutLeavingTheRoom() throws Exception {
        meet();
        cut(false);
        for (int t = 0; !connected(a) || !connected(b); t = pump(t)) { }
        assertTrue(a.session.inRoom && b.session.inRoom);
        a.message.setText("回来了");
        click(a, R.id.send);
        for (int t = 0; !chat(b).contains("回来了"); t = pump(t)) { }
    }

    @Test
    public void aLinkThatStaysDownEndsTheCallAfterThreeStrikes() throws Exception {
        meet();
        click(a, R.id.audioCall);
        for (int t = 0; !shown(b.answer); t = pump(t)) { }
        click(b, R.id.answer);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        cut(true);
        // Each side reports the end in its own place: a gets a hint and b gets a status.
        for (int t = 0; a.session.inCall() || b.session.inCall(); t = pump(t)) { }
        assertEquals("网络不通，接不通对方", text(a.hint));
        assertEquals("连不通了", text(b.status));
    }

    @Test
    public void aNetworkChangeAndASignalingDropBothEndInTheRoomRejoined() throws Exception {
        meet();
        SignalingClient first = a.session.signaling;
        // Two networks come up in a row on every registered callback; the loop below waits for a
        // new signaling client on a and a changed peerTarget on b.
        for (ConnectivityManager.NetworkCallback watch : shadowOf(a.getSystemService(ConnectivityManager.class)).getNetworkCallbacks()) {
            watch.onAvailable(ShadowNetwork.newInstance(1));
            watch.onAvailable(ShadowNetwork.newInstance(2));
        }
        String oldTarget = b.session.peerTarget;
        for (int t = 0; a.session.signaling == first || b.session.peerTarget.equals(oldTarget); t = pump(t)) { }
        // Closing every relay connection drops signaling for both devices; b's changed peerTarget
        // and a's status returning to connected show they rejoined.
        for (WebSocket c : servers.relay.getConnections()) {
            c.close();
        }
        oldTarget = b.session.peerTarget;
        for (int t = 0; b.session.peerTarget.equals(oldTarget) || !"已连接".equals(text(a.status)); t = pump(t)) { }
        // assertNotSame compares identity, so a must hold a different client object than before
        // the network change.
        assertNotSame(first, a.session.signaling);
        // The renewed signaling carries the offer and answer that bring a cut link back.
        cut(false);
        for (int t = 0; !connected(a) || !connected(b); t = pump(t)) { }
    }
}
