/*
 * Applies either a finished passphrase derivation or a send-progress update to the session, with
 * the mode fixed by the constructor used. The (int, session, String) form sets mode 0 and stores
 * the request id in percent. The (session, String, int) form sets mode 1 for a percentage shown in
 * the status line.
 */
package R;

public final class ProgressTask implements Runnable {
    public final int mode;
    public final int percent;
    public final CallSession session;
    public final String text;

    public ProgressTask(int requestId, CallSession session, String result) {
        this.mode = 0;
        this.percent = requestId;
        this.session = session;
        this.text = result;
    }

    public ProgressTask(CallSession session, String text, int percent) {
        this.mode = 1;
        this.session = session;
        this.text = text;
        this.percent = percent;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                CallSession session = this.session;
                // Mode 0 applies the result only if its id still equals session.progressSeq and
                // the session is in a room, so a result from an older request is dropped. join is
                // then called only when signaling is open.
                if (this.percent == session.progressSeq && session.inRoom) {
                    session.roomName = this.text;
                    SignalingClient sig = session.signaling;
                    if (sig != null && sig.isOpen()) {
                        session.join();
                    }
                }
                return;
            default:
                if (this.session.activity != null) {
                    // Example: text "a.jpg" with percent 40 gives the status 正在发送 a.jpg 40%.
                    this.session.activity.showStatus("正在发送 " + this.text + " " + this.percent + "%");
                    return;
                }
                return;
        }
    }
}
