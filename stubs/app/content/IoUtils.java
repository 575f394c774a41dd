// Stand-in for AndroidX ContextCompat.checkSelfPermission.
package app.content;

import android.content.Context;
import android.os.Process;

public final class IoUtils {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
