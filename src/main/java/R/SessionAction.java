/*
 * Bundles small session callbacks behind one Function0; each returns Unit, a context provider or
 * null. Kind 0 sends the local id once, resends pending SDP, flushes queued file sends and shows a
 * connected status. Kind 1 posts one delayed recovery after the data channel closes, and kind 2
 * pushes the in-call flag into the MediaEngine. Kinds 3 and 4 rejoin, and kinds 5 and 7 clear the
 * reconnecting flag. Checked exceptions leave through rethrow.
 */
package R;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import J.CallbackTask;

import S.MediaEngine;

import w0.ContextProviders;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

/**
 * Runs one action chosen by kind. Kinds 0 to 8 expect a CallSession target; any other kind expects
 * an Activity.
 */
public final class SessionAction implements Function0 {
    public final int kind;
    public final Object target;

    public SessionAction(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke() {
        try {
            switch (this.kind) {
                case 0: {
                    CallSession session = (CallSession) this.target;
                    String id = session.identity.id();
                    Intrinsics.checkNotNullParameter(id, "id");
                    String msg = new JSONObject().put("t", "id").put("id", id).toString();
                    Intrinsics.checkNotNullExpressionValue(msg, "toString(...)");
                    MediaEngine media = session.media;
                    // idSent is set only when sendJson reports success, so a failed id send is
                    // tried again the next time this action runs.
                    if (!media.idSent && media.sendJson(msg)) {
                        media.idSent = true;
                    }
                    // Pending SDP is resent when either an offer or an answer is waiting.
                    if (!(media.pendingOffer == null && media.pendingAnswer == null)) {
                        session.sendPendingSdp();
                    }
                    ArrayList<PendingSend> pending = session.pendingSends;
                    if (!pending.isEmpty()) {
                        // The queue is copied and cleared before any thread starts, so each queued
                        // item is handed to exactly one flush thread.
                        List<PendingSend> items = CollectionsKt.toList(pending);
                        pending.clear();
                        Log.i("RoomTalk.Session", "补发排队的 " + items.size() + " 个文件");
                        for (PendingSend item : items) {
                            // One thread per queued file, so no send blocks this caller;
                            // sendFile takes them one at a time.
                            Thread t = new Thread(new CallbackTask(session, 6, item), "rt-send-flush");
                            t.start();
                        }
                    }
                    if (session.activity != null) {
                        session.activity.showStatus("已连接");
                    }
                    return Unit.INSTANCE;
                }
                case 1: {
                    CallSession session = (CallSession) this.target;
                    Log.w("RoomTalk.Session", "DataChannel 已关闭（多半是网络切换导致 ICE 断）");
                    if (session.peerTarget != null) {
                        if (session.activeTarget == null && !session.ringing && session.activity != null) {
                            session.activity.showStatus("连接已断开，正在恢复…");
                        }
                        // reconnectScheduled keeps at most one recovery pending. DeferredTask kind
                        // 1 clears it when it runs one second later.
                        if (!session.reconnectScheduled) {
                            session.reconnectScheduled = true;
                            session.handler.postDelayed(new DeferredTask(session, 1), 1000L);
                        }
                    }
                    return Unit.INSTANCE;
                }
                case 2: {
                    CallSession session = (CallSession) this.target;
                    // inCall is true only when a call is active and no longer ringing. The video
                    // mode is shown only when activeTarget equals "video".
                    boolean inCall = session.activeTarget != null && !session.ringing;
                    MediaEngine media = session.media;
                    media.inCall = inCall;
                    media.applyState();
                    if (Intrinsics.areEqual(session.activeTarget, "video") && session.activity != null) {
                        session.activity.showMode("video");
                    }
                    return Unit.INSTANCE;
                }
                case 3:
                case 4:
                    ((CallSession) this.target).join();
                    return Unit.INSTANCE;
                case 5:
                case 7: {
                    CallSession session = (CallSession) this.target;
                    session.reconnecting = false;
                    // The retry status appears only when the session is in a room with a non-empty
                    // room name.
                    if (session.inRoom && session.roomName.length() > 0 && session.activity != null) {
                        session.activity.showStatus("连接中断，正在重试…");
                    }
                    return Unit.INSTANCE;
                }
                case 6:
                    // Kinds 6 and 8 do the same thing: they return ContextProviders.fromContext
                    // for the session context.
                    return ContextProviders.fromContext(((CallSession) this.target).context);
                case 8:
                    return ContextProviders.fromContext(((CallSession) this.target).context);
                default:
                    ((Activity) this.target).reportFullyDrawn();
                    return null;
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
