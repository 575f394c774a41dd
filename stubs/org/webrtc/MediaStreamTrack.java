/** Stand-in for the native WebRTC library: a media track, just an id and an enabled flag. */
package org.webrtc;

public abstract class MediaStreamTrack {
    final String id;
    volatile boolean on = true;

    MediaStreamTrack(String id) { this.id = id; }

    public String id() { return id; }

    public String kind() { return this instanceof VideoTrack ? "video" : "audio"; }

    public boolean enabled() { return on; }

    public boolean setEnabled(boolean e) { on = e; return true; }

    /**
     * Empty, where the library frees the native track.
     */
    public void dispose() {}
}
