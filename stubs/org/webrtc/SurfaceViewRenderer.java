/** Stand-in for the native WebRTC library: the video view (draws nothing). */
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * Has no init or release, unlike the library.
 */
public class SurfaceViewRenderer extends SurfaceView {
    public SurfaceViewRenderer(Context c) { super(c); }

    public SurfaceViewRenderer(Context c, AttributeSet a) { super(c, a); }
}
