/** Stand-in for the native WebRTC library: an audio track (silent). */
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    /**
     * Takes an id here, whereas WebRTC's AudioTrack wraps a native track pointer.
     */
    AudioTrack(String id) { super(id); }
}
