// Stand-in for the camera view (the camera is a device): it starts and stops as the camera would and tells its
// listener; it takes no pictures, so frames reach the listener's onCameraFrame from whoever drives the camera.
package org.opencv.android;

import android.content.Context;
import android.util.AttributeSet;

public class JavaCameraView extends CameraBridgeViewBase {
    /** Display rotation in degrees. */
    public int n;
    /** How many scan timer ticks (h()) the camera has had. */
    public int ticks;
    private CvCameraViewListener2 listener;
    private int maxWidth;
    private int maxHeight;
    private boolean started;

    public JavaCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCvCameraViewListener(CvCameraViewListener2 listener) {
        this.listener = listener;
    }

    /** Largest frame size. */
    public void a(int maxWidth, int maxHeight) {
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
    }

    /** Starts the camera. */
    public void a() {
        f();
    }

    /** Stops the camera. */
    public void e() {
        if (started) {
            started = false;
            listener.onCameraViewStopped();
        }
    }

    /** Starts the camera again. */
    public void f() {
        if (!started && listener != null) {
            started = true;
            listener.onCameraViewStarted(maxWidth, maxHeight);
        }
    }

    /** The scan timer's tick. */
    public void h() {
        ticks++;
    }
}
