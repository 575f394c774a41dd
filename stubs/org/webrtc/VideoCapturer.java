/** Stand-in for the native WebRTC library: a camera capturer (captures nothing). */
package org.webrtc;

public class VideoCapturer {
    VideoCapturer() {}

    /**
     * Delivers no frames, unlike the library's capturer.
     */
    public void startCapture(int width, int height, int fps) {}

    public void stopCapture() throws InterruptedException {}

    public void dispose() {}
}
