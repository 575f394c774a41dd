/** Stand-in for the native WebRTC library: the sender of a local track. */
package org.webrtc;

public class RtpSender {
    MediaStreamTrack t;

    RtpSender(MediaStreamTrack t) { this.t = t; }

    public MediaStreamTrack track() { return t; }

    public boolean setTrack(MediaStreamTrack t, boolean takeOwnership) { this.t = t; return true; }
}
