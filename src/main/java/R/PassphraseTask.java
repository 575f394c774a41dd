/*
 * Turns a passphrase into the string that later becomes the session's room name, then posts it to
 * the session handler tagged with the request id. Unless hashed is set, the input first goes
 * through IoUtils.deriveKey. A derivation failure posts a FailureTask instead and stops.
 */
package R;

import android.util.Log;

import J.FailureTask;

import w0.IoUtils;

public final class PassphraseTask implements Runnable {
    public final boolean hashed;
    public final String passphrase;
    public final CallSession session;
    public final int requestId;

    public PassphraseTask(boolean hashed, String passphrase, CallSession session, int requestId) {
        this.hashed = hashed;
        this.passphrase = passphrase;
        this.session = session;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        long t0 = System.currentTimeMillis();
        boolean hashed = this.hashed;
        String kdf = this.passphrase;
        CallSession session = this.session;
        int requestId = this.requestId;
        // When hashed is true, the input is treated as already derived and passed on unchanged;
        // the timing is still logged.
        if (!hashed) {
            try {
                kdf = IoUtils.deriveKey(kdf);
            } catch (Throwable th) {
                Log.e("RoomTalk.Session", "口令派生失败", th);
                session.handler.post(new FailureTask(requestId, session, th));
                return;
            }
        }
        Log.i("RoomTalk.Session", "口令派生完成，耗时 " + (System.currentTimeMillis() - t0) + "ms");
        session.handler.post(new ProgressTask(requestId, session, kdf));
    }
}
