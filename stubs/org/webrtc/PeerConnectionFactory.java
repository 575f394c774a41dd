/** Stand-in for the native WebRTC library: the factory of peer connections, sources and tracks. */
package org.webrtc;

import java.io.IOException;

public class PeerConnectionFactory {
    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration cfg, PeerConnection.Observer obs) {
        try {
            return new PeerConnection(cfg, obs);
        } catch (IOException e) {
            return null;
        }
    }

    public AudioSource createAudioSource(MediaConstraints c) { return new AudioSource(); }

    public AudioTrack createAudioTrack(String id, AudioSource s) { return new AudioTrack(id); }

    public VideoSource createVideoSource(boolean isScreencast) { return new VideoSource(); }

    public VideoTrack createVideoTrack(String id, VideoSource s) { return new VideoTrack(id); }

    /**
     * Empty, where the library frees the native factory.
     */
    public void dispose() {}
}
