/** Stand-in for the native WebRTC library: the receiver of a remote track. */
package org.webrtc;

public class RtpReceiver {
    final MediaStreamTrack track;

    RtpReceiver(MediaStreamTrack t) { this.track = t; }

    public MediaStreamTrack track() { return track; }
}
