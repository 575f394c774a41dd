/*
 * Wraps a SharedPreferences object and lazily creates a persistent device id, which is cached in
 * memory after the first read.
 */
package app.store;

import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Preferences that hold this device's id and, per room, the trusted and the blocked device.
 */
public final class TrustStore {
    /**
     * Must be a SharedPreferences, because id() and MainActivity both cast it to that type.
     */
    public final Object prefs;
    private String id;

    public TrustStore(Object prefs) {
        this.prefs = prefs;
    }

    // This device's id: a random UUID, made once and kept.
    public String id() {
        if (this.id == null) {
            SharedPreferences p = (SharedPreferences) this.prefs;
            this.id = p.getString("device.id", null);
            if (this.id == null) {
                this.id = UUID.randomUUID().toString();
                // apply() writes asynchronously, but the cached field keeps later calls consistent
                // before the write lands.
                p.edit().putString("device.id", this.id).apply();
            }
        }
        return this.id;
    }
}
