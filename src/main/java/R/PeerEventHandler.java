/*
 * Adapts callbacks from the connection and signaling layers into CallSession actions, with the
 * kind code picking which event an instance handles. Kind 0 maps a peer-connection state through
 * ConnectionStateMap.CODES, then resets counters, counts ICE failures toward a three-strike
 * hang-up, or starts a reconnect. Kinds 1 and 2 pass JSON signals to handleSignal, kind 3 reacts
 * to a network change, kind 4 sends local ICE candidates over signaling, and kind 5 parses text
 * for handleText. Any other kind appends received bytes to the current ChunkWriter. Checked
 * exceptions leave invoke through rethrow.
 */
package R;

import android.util.Log;

import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;

import Q.Messages;

import S.MediaEngine;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class PeerEventHandler implements Function1 {
    public final int kind;
    public final CallSession session;

    public PeerEventHandler(CallSession session, int kind) {
        this.kind = kind;
        this.session = session;
    }

    @Override
    public final Object invoke(Object obj) {
        try {
            CallSession session;
            switch (this.kind) {
                case 0:
                    PeerConnection.PeerConnectionState st = (PeerConnection.PeerConnectionState) obj;
                    Intrinsics.checkNotNullParameter(st, "st");
                    session = this.session;
                    Log.i("RoomTalk.Session", "连接状态: " + st);
                    // CODES turns the enum ordinal into a small code. Codes 1 to 4 have branches,
                    // and any other code is only logged.
                    int i = ConnectionStateMap.CODES[st.ordinal()];
                    if (i == 1) {
                        // Code 1 clears the failure and restart counters and the relayChecked
                        // flag, cancels a pending restart and calls scheduleStats. The status text
                        // depends on whether activeTarget is set.
                        session.failureCount = 0;
                        session.restartAttempts = 0;
                        session.relayChecked = false;
                        session.cancelRestart();
                        session.scheduleStats();
                        if (session.activity != null) {
                            session.activity.showStatus(session.activeTarget != null ? "通话中" : "已连接");
                        }
                    } else if (i == 2) {
                        // Once relayChecked is set, failures are only logged and do not count
                        // toward the three-strike limit.
                        if (session.relayChecked) {
                            Log.i("RoomTalk.Session", "连接状态: FAILED（relay=0 已判定过，不再三振）");
                        } else {
                            session.cancelRestart();
                            int fails = session.failureCount + 1;
                            session.failureCount = fails;
                            MediaEngine media = session.media;
                            // Example: the first failure gives fails=1 and the second gives
                            // fails=2, and each restarts ICE and reconnects. The third reaches 3,
                            // resets both counters, shows the error and hangs up if a call is
                            // active or ringing.
                            if (fails < 3) {
                                Log.w("RoomTalk.Session", "ICE 失败（第 " + fails + " 次），restartIce 重试");
                                if (session.activity != null) {
                                    session.activity.showStatus("连接中断，正在重试（" + session.failureCount + "/3）…");
                                }
                                media.restartIce();
                                session.reconnect();
                            } else {
                                Log.e("RoomTalk.Session", "ICE 连续失败 " + fails + " 次，判定连不通：" + media.lastError());
                                session.failureCount = 0;
                                session.restartAttempts = 0;
                                if (session.activity != null) {
                                    session.activity.showStatus("连不通了");
                                }
                                if (session.activity != null) {
                                    session.activity.showError("网络不通，接不通对方");
                                }
                                if (session.activeTarget != null || session.ringing) {
                                    session.hangUp(false);
                                }
                            }
                        }
                    } else if (i != 3) {
                        // Code 4 only cancels the pending restart.
                        if (i == 4) {
                            session.cancelRestart();
                        }
                    } else if (!session.relayChecked) {
                        if (session.activity != null) {
                            session.activity.showStatus("连接不稳定…");
                        }
                        session.reconnect();
                    }
                    return Unit.INSTANCE;
                case 1:
                    JSONObject m = (JSONObject) obj;
                    Intrinsics.checkNotNullParameter(m, "m");
                    this.session.handleSignal(m);
                    return Unit.INSTANCE;
                case 2:
                    JSONObject m2 = (JSONObject) obj;
                    Intrinsics.checkNotNullParameter(m2, "m");
                    this.session.handleSignal(m2);
                    return Unit.INSTANCE;
                case 3:
                    String why = (String) obj;
                    Intrinsics.checkNotNullParameter(why, "why");
                    Log.i("RoomTalk.Session", "网络变化（" + why + "）→ 立刻重连 + 通话中补 ICE 重启");
                    session = this.session;
                    SignalingClient sig = session.signaling;
                    if (sig != null) {
                        // The current signaling client is closed first. The ICE steps below run
                        // only while a call is active.
                        sig.close();
                    }
                    if (session.activeTarget != null) {
                        MediaEngine media2 = session.media;
                        // relayOnly and restartTime are reset before restartIce, so the restart
                        // does not inherit relay-only mode or the last restart time.
                        media2.relayOnly = false;
                        media2.restartTime = 0;
                        media2.restartIce();
                        session.scheduleStats();
                        // The task is stored in iceRestartTask before it is posted with a 1000 ms
                        // delay.
                        IceRestartTask task = new IceRestartTask(session);
                        session.iceRestartTask = task;
                        session.handler.postDelayed(task, 1000);
                    }
                    return Unit.INSTANCE;
                case 4:
                    IceCandidate c = (IceCandidate) obj;
                    Intrinsics.checkNotNullParameter(c, "c");
                    session = this.session;
                    String dst = session.peerTarget;
                    // A candidate is dropped when there is no peer target or no signaling client.
                    if (dst != null) {
                        SignalingClient sig2 = session.signaling;
                        if (sig2 != null) {
                            String room = session.roomName;
                            String sdp = c.sdp;
                            Intrinsics.checkNotNullExpressionValue(sdp, "sdp");
                            String mid = c.sdpMid;
                            int mline = c.sdpMLineIndex;
                            Intrinsics.checkNotNullParameter(room, "room");
                            // The message nests two objects: the outer one has key candidate and
                            // wraps an inner one that holds the SDP string, sdpMid when it is not
                            // null, and sdpMLineIndex.
                            JSONObject cand = new JSONObject().put("candidate", sdp);
                            if (mid != null) {
                                cand.put("sdpMid", mid);
                            }
                            cand.put("sdpMLineIndex", mline);
                            JSONObject put = new JSONObject().put("candidate", cand);
                            Intrinsics.checkNotNullExpressionValue(put, "put(...)");
                            sig2.send(Messages.candidate(room, dst, put));
                        }
                    }
                    return Unit.INSTANCE;
                case 5:
                    String text = (String) obj;
                    Intrinsics.checkNotNullParameter(text, "text");
                    session = this.session;
                    JSONObject j;
                    try {
                        // Text that is not valid JSON is silently ignored and never reaches
                        // handleText.
                        j = new JSONObject(text);
                    } catch (Exception e) {
                        return Unit.INSTANCE;
                    }
                    session.handleText(j);
                    return Unit.INSTANCE;
                default:
                    byte[] chunk = (byte[]) obj;
                    Intrinsics.checkNotNullParameter(chunk, "bytes");
                    session = this.session;
                    ChunkWriter writer = session.chunkWriter;
                    // Bytes that arrive while no ChunkWriter is open are discarded.
                    if (writer != null) {
                        try {
                            writer.out.write(chunk);
                            // bytesWritten grows only after write returns, so a chunk whose write
                            // throws is not counted.
                            writer.bytesWritten = chunk.length + writer.bytesWritten;
                        } catch (Throwable th) {
                            Log.w("RoomTalk.Session", "写入分片失败", th);
                            try {
                                // On a write error the stream is closed, with any close error
                                // ignored, and the writer is dropped, so later chunks are
                                // discarded by the null check above.
                                writer.out.close();
                            } catch (Throwable th2) {
                            }
                            session.chunkWriter = null;
                            if (session.activity != null) {
                                session.activity.showError("接收中写出错，这条没收下来");
                            }
                        }
                    }
                    return Unit.INSTANCE;
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions (such as JSONException) without declaring them.
    private static <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E {
        throw (E) thrown;
    }
}
