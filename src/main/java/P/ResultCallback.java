package P;

import com.roomtalk.android.MainActivity;

/**
 * Reports on the screen whether a send went out: kind 0 a file, 1 a voice note left in the room.
 */
public final class ResultCallback implements e0.l_2 {
    public final MainActivity activity;
    public final int kind;

    public ResultCallback(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final Object e(Object ok) {
        boolean sent = Boolean.TRUE.equals(ok);
        if (this.kind == 0) {
            this.activity.showStatus(sent ? "已发送" : "发送失败");
        } else {
            this.activity.showHint(2600L, sent ? "对方不在，已留言" : "留言没发出去");
        }
        return T.f.c;
    }
}
