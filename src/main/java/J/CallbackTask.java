/*
 * Wraps a callback and its argument as a Runnable, so the code can post either one onto a Handler
 * and run it later. run() casts target and arg according to kind and then invokes them on whatever
 * thread runs the task.
 */
package J;

import R.CallSession;
import R.FileSendTask;
import R.PendingSend;

import java.io.File;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

/**
 * Runs a callback chosen by kind: 0 a Function0, 1 a Function1 with arg, 5 and 7 a result callback
 * with the holder's value (none when the callback is null), 6 a queued file send.
 */
public final class CallbackTask implements Runnable {
    /**
     * Cast according to kind: a Function0 for kind 0, a CallSession for kind 6, and a Function1
     * for every other kind.
     */
    public final Object target;
    public final int kind;
    public final Object arg;

    public CallbackTask(Object target, int kind, Object arg) {
        this.target = target;
        this.kind = kind;
        this.arg = arg;
    }

    @Override
    public final void run() {
        // Any kind other than 0, 1 and 6 falls to default. Default reads arg as a Ref.ObjectRef
        // and skips the call when target is null.
        switch (this.kind) {
            case 0:
                ((Function0) this.target).invoke();
                return;
            case 1:
                ((Function1) this.target).invoke(this.arg);
                return;
            case 6:
                PendingSend p = (PendingSend) this.arg;
                // Runs the send synchronously on the thread that runs this task. The File is
                // rebuilt from the stored path.
                new FileSendTask((CallSession) this.target, p.id, p.kind, p.name, p.mimeType, p.size, p.duration,
                        new File(p.localPath), p.onDone).run();
                return;
            default:
                if (this.target != null) {
                    ((Function1) this.target).invoke(((Ref.ObjectRef) this.arg).element);
                }
        }
    }
}
