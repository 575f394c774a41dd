/*
 * Binds one java_websocket client to a CallSession. The three kind numbers the caller passes pick
 * which handler objects get the open, message and close events, so enter() and onReconnect() can
 * react differently with the same class. The socket library calls back on its own thread, so every
 * event is posted onto the session handler before it touches session state.
 */
package R;

import android.util.Log;

import J.CallbackTask;

import java.net.URI;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

/**
 * The WebSocket to the signaling server. Open, each message and close are posted on the session
 * handler as SessionAction onOpen, PeerEventHandler onMessage and SessionAction onClose; a closed
 * socket is retried (DeferredTask 4) while the session is in a room.
 */
public final class SignalingClient {
    public final CallSession session;
    final Socket socket;

    public SignalingClient(CallSession session, int onOpen, int onMessage, int onClose) {
        this.session = session;
        // The server address comes from an Android string resource. connect() returns at once
        // while the library opens the socket on its own thread.
        this.socket = new Socket(this, URI.create(session.context.getString(com.roomtalk.android.R.string.signaling_url)),
                onOpen, onMessage, onClose);
        this.socket.connect();
    }

    public boolean isOpen() {
        return this.socket.isOpen();
    }

    public boolean send(String message) {
        try {
            // The library's send throws when the socket is not open. That becomes false, which
            // lets callers fall back or keep the message queued.
            this.socket.send(message);
            return true;
        } catch (Exception e) {
            Log.w("RoomTalk.Signal", "信令发送失败：" + e);
            return false;
        }
    }

    public void close() {
        this.socket.close();
    }

    static final class Socket extends WebSocketClient {
        final SignalingClient owner;
        final int onOpen, onMessage, onClose;

        Socket(SignalingClient owner, URI uri, int onOpen, int onMessage, int onClose) {
            super(uri);
            this.owner = owner;
            this.onOpen = onOpen;
            this.onMessage = onMessage;
            this.onClose = onClose;
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            CallSession s = this.owner.session;
            s.handler.post(new CallbackTask(new SessionAction(this.onOpen, s), 0, null));
        }

        @Override
        public void onMessage(String text) {
            CallSession s = this.owner.session;
            try {
                // The JSON is parsed on the socket thread; malformed text is logged and dropped
                // without posting anything.
                s.handler.post(new CallbackTask(new PeerEventHandler(s, this.onMessage), 1, new JSONObject(text)));
            } catch (Exception e) {
                Log.w("RoomTalk.Signal", "信令消息无法解析");
            }
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            CallSession s = this.owner.session;
            // Only the session's current connection reports and retries; a replaced one is quiet.
            if (s.signaling == this.owner && s.inRoom) {
                s.handler.post(new CallbackTask(new SessionAction(this.onClose, s), 0, null));
                // A retry is posted 2 s after the close report. The retry's guard in onReconnect()
                // skips it if a newer socket is already open.
                s.handler.postDelayed(new DeferredTask(s, 4), 2000L);
            }
        }

        @Override
        public void onError(Exception e) {
            Log.w("RoomTalk.Signal", "信令出错：" + e);
        }
    }
}
