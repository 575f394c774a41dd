/** Stand-in for the native WebRTC library: the sender of a local track. */
package org.webrtc;

public class RtpSender {
    MediaStreamTrack track;

    RtpSender(MediaStreamTrack t) { this.track = t; }

    public MediaStreamTrack track() { return track; }

    /**
     * Ignores takeOwnership and always reports success.
     */
    public boolean setTrack(MediaStreamTrack t, boolean takeOwnership) { this.track = t; return true; }
}
