/*
 * Sends one file through CallSession.sendFile off the caller's thread and reports the outcome back
 * through the session handler. The constructor only captures the arguments. run copies them to
 * locals, stores sendFile's result in a Ref holder, and in finally posts a CallbackTask of kind 5
 * that carries the callback and the holder.
 */
package R;

import android.util.Log;

import J.CallbackTask;

import java.io.File;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

public final class FileSendTask implements Runnable {
    public final CallSession session;
    public final String fileId;
    public final String kind;
    public final String fileName;
    public final String mimeType;
    public final long size;
    public final long duration;
    public final File file;
    /**
     * Handed to the CallbackTask built in finally, together with the holder that carries the send
     * result.
     */
    public final Function1 callback;

    public FileSendTask(CallSession session, String fileId, String kind, String fileName, String mimeType, long size,
                        long duration, File file, Function1 callback) {
        this.session = session;
        this.fileId = fileId;
        this.kind = kind;
        this.fileName = fileName;
        this.mimeType = mimeType;
        this.size = size;
        this.duration = duration;
        this.file = file;
        this.callback = callback;
    }

    @Override
    public final void run() {
        CallSession session = this.session;
        String fileId = this.fileId;
        String kind = this.kind;
        String fileName = this.fileName;
        String mimeType = this.mimeType;
        long size = this.size;
        long duration = this.duration;
        File file = this.file;
        Function1 callback = this.callback;
        // A Ref holder lets a value set inside try reach the task built in finally, after the try
        // block has ended.
        Ref.ObjectRef holder = new Ref.ObjectRef();
        try {
            holder.element = session.sendFile(fileId, kind, fileName, mimeType, size, duration, file);
        } catch (Throwable th) {
            // Failures are logged and swallowed, so no exception propagates out of run on this
            // thread.
            Log.w("RoomTalk.Session", "发送失败", th);
        } finally {
            // Posted from finally, so callback always runs on the handler, even when sendFile
            // throws; holder.element is then left unset.
            session.handler.post(new CallbackTask(callback, 5, holder));
        }
    }
}
