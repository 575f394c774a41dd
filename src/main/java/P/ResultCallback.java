/*
 * A Function1 that turns the value it is invoked with into a status line for kind 0, or a 2.6 s
 * hint for any other kind. It returns Unit because a Kotlin Function1 must return a value.
 */
package P;

import com.roomtalk.android.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Reports on the screen whether a send went out: kind 0 a file, 1 a voice note left in the room.
 */
public final class ResultCallback implements Function1 {
    public final MainActivity activity;
    public final int kind;

    public ResultCallback(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object ok) {
        // Anything other than Boolean.TRUE, including null or a non-Boolean, counts as not sent.
        boolean sent = Boolean.TRUE.equals(ok);
        // Every kind other than 0 takes the hint branch, not only kind 1.
        if (this.kind == 0) {
            this.activity.showStatus(sent ? "已发送" : "发送失败");
        } else {
            this.activity.showHint(2600L, sent ? "对方不在，已留言" : "留言没发出去");
        }
        return Unit.INSTANCE;
    }
}
