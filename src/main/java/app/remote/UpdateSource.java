/*
 * Fetches a JSON release description over HTTP and parses it into an UpdateInfo.
 */
package app.remote;

import app.update.UpdateInfo;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * The update feed: a JSON release description at a URL.
 */
public final class UpdateSource {
    public final String url;

    public UpdateSource(String url) {
        this.url = url;
    }

    /**
     * This call blocks. A network error, an error status or malformed JSON throws to the caller,
     * and the finally block disconnects in every case.
     */
    public UpdateInfo fetch() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(this.url).openConnection();
        c.setConnectTimeout(5000);
        c.setReadTimeout(5000);
        try (InputStream in = c.getInputStream()) {
            return new UpdateInfo(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        } finally {
            c.disconnect();
        }
    }
}
