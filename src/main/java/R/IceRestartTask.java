/*
 * Clears the session's reference to itself before checking, so a new follow-up restart can be
 * scheduled while this one runs.
 */
package R;

/**
 * The follow-up ICE restart after a network change: runs once more if the call is still not
 * connected.
 */
public final class IceRestartTask implements Runnable {
    public final CallSession session;

    public IceRestartTask(CallSession session) {
        this.session = session;
    }

    @Override
    public final void run() {
        CallSession session = this.session;
        session.iceRestartTask = null;
        if (session.activeTarget != null && !session.media.isP2pAlive()) {
            // Zeroing restartTime bypasses MediaEngine's 3 s throttle, so this restart goes ahead
            // at once.
            session.media.restartTime = 0;
            session.media.restartIce();
        }
    }
}
