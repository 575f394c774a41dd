/*
 * Reads a recorded voice file, Base64-encodes it and sends it as a voice-note message for the
 * current room over the signaling client. The holder ends up with send's result, or false when no
 * signaling client exists. The outcome is always posted back through a CallbackTask of kind 7.
 */
package R;

import android.util.Base64;
import android.util.Log;

import J.CallbackTask;

import P.ResultCallback;

import Q.Messages;

import w0.IoUtils;

import java.io.File;

import kotlin.jvm.internal.Ref;

public final class VoiceSendTask implements Runnable {
    public final String filePath;
    public final CallSession session;
    public final long duration;
    public final ResultCallback callback;

    public VoiceSendTask(String filePath, CallSession session, long duration, ResultCallback callback) {
        this.filePath = filePath;
        this.session = session;
        this.duration = duration;
        this.callback = callback;
    }

    @Override
    public final void run() {
        String filePath = this.filePath;
        CallSession session = this.session;
        long duration = this.duration;
        ResultCallback callback = this.callback;
        Ref.ObjectRef holder = new Ref.ObjectRef();
        try {
            File f = new File(filePath);
            // A missing path, a directory or a zero-length file all throw here, which skips the
            // send.
            if (!f.isFile() || f.length() <= 0) {
                throw new IllegalStateException("录音文件不存在");
            }
            // NO_WRAP keeps the Base64 text on one line with no line breaks, and the whole file is
            // read into memory first.
            String b64 = Base64.encodeToString(IoUtils.readBytes(f), Base64.NO_WRAP);
            SignalingClient signaling = session.signaling;
            boolean sent;
            if (signaling != null) {
                sent = signaling.send(Messages.voiceNote(session.roomName, b64, duration));
            } else {
                // Without a signaling client the result is false, not left unset.
                sent = false;
            }
            holder.element = sent;
        } catch (Throwable th) {
            Log.w("RoomTalk.Session", "客服语音留言发送失败", th);
        } finally {
            // Posted from finally, so the callback always runs, even if the file is missing or
            // reading throws; holder.element is then left unset.
            session.handler.post(new CallbackTask(callback, 7, holder));
        }
    }
}
