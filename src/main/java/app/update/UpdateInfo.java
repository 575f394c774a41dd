/*
 * Reads a release's version code, name and download URL from JSON. Missing keys give 0 and empty
 * strings rather than throwing.
 */
package app.update;

import org.json.JSONObject;

/**
 * A release from the update feed.
 */
public final class UpdateInfo {
    public final long versionCode;
    public final String versionName;
    public final String url;

    public UpdateInfo(JSONObject o) {
        this.versionCode = o.optLong("versionCode");
        this.versionName = o.optString("versionName");
        this.url = o.optString("url");
    }
}
