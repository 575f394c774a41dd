/** Stand-in for the native WebRTC library: an audio source (no microphone). */
package org.webrtc;

public class AudioSource {
    AudioSource() {}

    /**
     * Does nothing here, unlike WebRTC, where dispose frees the native source.
     */
    public void dispose() {}
}
