/** Stand-in for the native WebRTC library: a video source (no frames). */
package org.webrtc;

public class VideoSource {
    VideoSource() {}

    /**
     * Empty, where the library frees the native source.
     */
    public void dispose() {}
}
