// Stand-in for the camera library's loader interface (the camera is a device): only what MainActivity uses.
package org.opencv.android;

public interface LoaderCallbackInterface {
    int SUCCESS = 0;

    void onManagerConnected(int status);
}
