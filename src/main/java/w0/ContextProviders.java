/*
 * Returns the app's private preferences file named "session"; every caller within the app gets
 * that same file.
 */
package w0;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's preferences: device id, trusted and blocked devices, autokick.
 */
public final class ContextProviders {
    public static SharedPreferences fromContext(Context context) {
        return context.getSharedPreferences("session", Context.MODE_PRIVATE);
    }
}
