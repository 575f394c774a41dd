/*
 * Posted after an entry attempt fails. It acts only while the session's progressSeq still equals
 * the requestId it was given, so any enter or leave since then makes it a no-op.
 */
package J;

import R.CallSession;

/**
 * A failed room entry: a stale request is dropped, otherwise the error is reported and the room
 * is left.
 */
public final class FailureTask implements Runnable {
    public final int requestId;
    public final CallSession session;
    public final Throwable error;

    public FailureTask(int requestId, CallSession session, Throwable error) {
        this.requestId = requestId;
        this.session = session;
        this.error = error;
    }

    @Override
    public final void run() {
        // Example: leave() raises progressSeq from 3 to 4, then request 3 fails; the task returns
        // here without doing anything.
        if (this.requestId != this.session.progressSeq) {
            return;
        }
        if (this.session.activity != null) {
            this.session.activity.showError("进不了房间：" + this.error.getMessage());
        }
        // Passing false keeps the activity attached, and leave then switches the screen to the
        // lobby.
        this.session.leave(false);
    }
}
