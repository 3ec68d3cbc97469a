// Stand-in for the camera library's loader callback (the camera is a device): only what MainActivity uses.
package org.opencv.android;

import android.content.Context;
import android.util.Log;

public abstract class BaseLoaderCallback implements LoaderCallbackInterface {
    public BaseLoaderCallback(Context appContext) {
    }

    @Override
    public void onManagerConnected(int status) {
        Log.e("BaseLoaderCallback", "loader status " + status);
    }
}
