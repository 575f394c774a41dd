/** Stand-in for the native WebRTC library: the camera list of the system CameraManager. */
package org.webrtc;

import android.content.Context;
import android.hardware.camera2.*;
import java.util.Arrays;

public class Camera2Enumerator {
    final CameraManager cameras;

    public Camera2Enumerator(Context ctx) { cameras = ctx.getSystemService(CameraManager.class); }

    public String[] getDeviceNames() {
        try { return cameras.getCameraIdList(); } catch (CameraAccessException e) { throw new RuntimeException(e); }
    }

    public boolean isFrontFacing(String name) {
        try {
            Integer f = cameras.getCameraCharacteristics(name).get(CameraCharacteristics.LENS_FACING);
            return f != null && f == CameraCharacteristics.LENS_FACING_FRONT;
        } catch (CameraAccessException e) { throw new RuntimeException(e); }
    }

    public VideoCapturer createCapturer(String name, Object eventsHandler) {
        // Returns null for an unknown name, where the library builds a Camera2Capturer for any
        // name.
        return Arrays.asList(getDeviceNames()).contains(name) ? new VideoCapturer() : null;
    }
}
