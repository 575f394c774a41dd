package J;

import R.CallSession;
import R.FileSendTask;
import R.PendingSend;

import java.io.File;

/**
 * Runs a callback chosen by kind: 0 an e0.a_2, 1 an e0.l_2 with arg, 5 and 7 a result callback
 * with the holder's value (none when the callback is null), 6 a queued file send.
 */
public final class CallbackTask implements Runnable {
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
        switch (this.kind) {
            case 0:
                ((e0.a_2) this.target).a();
                return;
            case 1:
                ((e0.l_2) this.target).e(this.arg);
                return;
            case 6:
                PendingSend p = (PendingSend) this.arg;
                new FileSendTask((CallSession) this.target, p.id, p.kind, p.name, p.mimeType, p.size, p.duration,
                        new File(p.localPath), p.onDone).run();
                return;
            default:
                if (this.target != null) {
                    ((e0.l_2) this.target).e(((f0.g_2) this.arg).a);
                }
        }
    }
}
