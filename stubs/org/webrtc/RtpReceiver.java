/** Stand-in for the native WebRTC library: the receiver of a remote track. */
package org.webrtc;

public class RtpReceiver {
    final MediaStreamTrack t;

    RtpReceiver(MediaStreamTrack t) { this.t = t; }

    public MediaStreamTrack track() { return t; }
}
