/** Stand-in for the native WebRTC library: a video track; a sink shows its id as content description. */
package org.webrtc;

public class VideoTrack extends MediaStreamTrack {
    VideoTrack(String id) { super(id); }

    /**
     * Labels the view and renders no frames.
     */
    public void addSink(SurfaceViewRenderer r) { r.setContentDescription(id); }

    public void removeSink(SurfaceViewRenderer r) { if (id.equals(r.getContentDescription())) r.setContentDescription(null); }
}
