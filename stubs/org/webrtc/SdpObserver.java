/** Stand-in for the native WebRTC library: the callback of SDP calls. */
package org.webrtc;

/**
 * Lacks the library's onSetSuccess and onCreateFailure.
 */
public interface SdpObserver {
    void onCreateSuccess(SessionDescription d);

    void onSetFailure(String error);
}
