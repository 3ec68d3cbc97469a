/*
 * Runs a live OpenCV camera preview, crops a horizontal band from each frame and passes it to a
 * postal barcode decoder, then shows any result in a dialog that can copy it to the clipboard.
 * Frames arrive through the camera listener callbacks. The shared pending flag stops decoding from
 * the moment a dialog is shown until that dialog is dismissed. Screen orientation is read at
 * creation and refreshed by a display listener, and it selects both the crop band and the mask
 * overlay. Camera setup runs only while the camera permission is held, either in onResume or after
 * the permission request succeeds.
 */
package net.ixdavik.posba

import android.Manifest
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.hardware.display.DisplayManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.Surface
import android.widget.Toast
import kotlinx.android.synthetic.main.activity_main.*
import org.opencv.android.BaseLoaderCallback
import org.opencv.android.CameraBridgeViewBase.CvCameraViewFrame
import org.opencv.android.CameraBridgeViewBase.CvCameraViewListener2
import org.opencv.android.LoaderCallbackInterface
import org.opencv.core.CvException
import org.opencv.core.Mat
import org.opencv.core.Rect

class MainActivity : AppCompatActivity(),
    CvCameraViewListener2 {
    companion object {

        /**
         * Matched in onRequestPermissionsResult to recognise the answer to the request made in
         * onCreate.
         */
        private const val REQUEST_CAMERA_PERMISSION = 1001
        /**
         * Loads the native OpenCV library when the companion is initialised, before any Mat is
         * created.
         */
        init {
            System.loadLibrary("opencv_java3")
        }
    }

    /**
     * True while a result dialog is open; onCameraFrame skips decoding while it is set, and the
     * dialog's dismiss action clears it.
     */
    private var pending = false
    /**
     * Only PORTRAIT is tested anywhere, so every other value, including UNDEFINED, is handled as
     * landscape.
     */
    private var orientation = Configuration.ORIENTATION_UNDEFINED
    private val barcodeDecoder = PostalBarcodeDecoder()

    private val displayListener = object: DisplayManager.DisplayListener {
        override fun onDisplayAdded(displayId: Int) {

        }

        // Re-reads rotation and orientation and swaps the mask, so the crop band and the overlay
        // follow the new screen layout.
        override fun onDisplayChanged(displayId: Int) {
            javaCameraView.n = getDisplayRotation()
            javaCameraView.e()
            javaCameraView.f()
            orientation = getOrientation()
            updateMaskImage()
        }

        override fun onDisplayRemoved(displayId: Int) {

        }
    }
    /**
     * Started when the camera view starts and cleared when it stops; its callback is set in
     * onCreate.
     */
    private var scanTimer = PollingHandler(3000)
    /**
     * OpenCV Rect is x, y, width, height, so the landscape band spans the full 640-pixel width
     * over rows 160 to 319.
     */
    private val landscapeRect = Rect(0, 160, 640, 160)
    /**
     * The portrait band covers all 480 columns over rows 260 to 379.
     */
    private val portraitRect = Rect(0, 260, 480, 120)
    /**
     * SUCCESS goes straight to the camera view, and other statuses fall to the base class;
     * initCamera also calls this directly with SUCCESS.
     */
    private val loaderCallback = object : BaseLoaderCallback(this) {
        override fun onManagerConnected(status: Int) {
            when (status) {
                LoaderCallbackInterface.SUCCESS -> {
                    javaCameraView.a()
                }
                else -> {
                    super.onManagerConnected(status);
                }
            }
        }
    }

    override fun onCameraFrame(inputFrame: CvCameraViewFrame): Mat {
        val rgba = inputFrame.rgba()
        val gray = inputFrame.gray()
        // The width check matches the frame to the band layout. For example, a 640-wide frame in
        // portrait is skipped, so the band's width never exceeds the frame's.
        if (!pending && (if (orientation == Configuration.ORIENTATION_PORTRAIT) rgba.cols() == 480 else rgba.cols() == 640)) {
            try {
                val regionRect = if (orientation == Configuration.ORIENTATION_PORTRAIT) portraitRect else landscapeRect
                // These Mats are region views into the frame's own pixel data, not separate
                // images.
                val grayMat = Mat(gray, regionRect)
                val rgbaMat = Mat(rgba, regionRect)
                // The finally block releases both region headers even if decode throws.
                val barcode = try {
                    barcodeDecoder.decode(grayMat, rgbaMat)
                } finally {
                    grayMat.release()
                    rgbaMat.release()
                }
                if (barcode != null) {
                    Log.d("BARCODE ZIP", barcode.zipCode3 + "-" + barcode.zipCode5)
                    Log.d("BARCODE ADDRESS", barcode.address)
                    Log.d("BARCODE PRIORITY", barcode.reversed.toString())
                    showResult(barcode)
                }
            } catch (e: CvException) {
                Log.d("posba", e.localizedMessage)
            }
        }
        // The colour frame is returned for display whether or not decoding ran.
        return rgba
    }

    override fun onCameraViewStarted(width: Int, height: Int) {
        scanTimer.start(this)
    }

    fun showResult(barcode: PostalBarcodeDecoder.ZipResult) {
        val resultDialog = ReadResultDialog()
        resultDialog.setOnDismissAction {
            setPending(false)
        }
        resultDialog.setOnCopyAction {
            copyToClipboard(barcode)
            Toast.makeText(this, R.string.toase_clipboard, Toast.LENGTH_SHORT).show()
        }
        val argument = Bundle()
        // A reversed result selects the priority message template; both templates receive the same
        // three values.
        val textTemplate = if (barcode.reversed) R.string.read_dialog_message_priotiry_template else R.string.read_dialog_message_template
        argument.putString("show_message", getString(textTemplate,
            barcode.zipCode3,
            barcode.zipCode5,
            barcode.address))
        resultDialog.arguments = argument
        // Setting pending before show makes frames arriving while the dialog opens skip decoding,
        // so no second dialog appears.
        pending = true
        resultDialog.show(supportFragmentManager, "read")
    }

    fun copyToClipboard(barcode: PostalBarcodeDecoder.ZipResult) {
        // The clipboard text uses its own template but the same zip parts and address as the
        // dialog.
        val clipItem = ClipData.Item(getString(R.string.read_dialog_clipboard_template,barcode.zipCode3, barcode.zipCode5, barcode.address))
        val clipData = ClipData(ClipDescription("text_data", arrayOf("text/plain")), clipItem)
        val clipboardManager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboardManager.primaryClip = clipData
    }

    fun setPending(pending: Boolean) {
        this.pending = pending
    }

    fun setOrientation(orientation: Int) {
        this.orientation = orientation
    }

    /**
     * Calls the loader callback directly with SUCCESS instead of waiting for a manager connection.
     * Because onResume and the permission result both call it, it can run more than once.
     */
    fun initCamera() {
        loaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS)
    }

    override fun onCameraViewStopped() {
        scanTimer.clearContext()
    }

    /**
     * Converts Surface rotation constants to degrees, and returns -1 for any other value.
     */
    fun getDisplayRotation(): Int {
        val activeDisplay = windowManager.defaultDisplay
        when (activeDisplay.rotation) {
            Surface.ROTATION_0 -> {
                return 0
            }

            Surface.ROTATION_90 -> {
                return 90
            }

            Surface.ROTATION_180 -> {
                return 180
            }

            Surface.ROTATION_270 -> {
                return 270
            }
            else -> {
                return -1
            }
        }
    }

    fun getOrientation(): Int {
        return resources.configuration.orientation
    }

    fun updateMaskImage() {
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            maskImageView.setImageResource(R.drawable.mask_portrait)
        } else {
            maskImageView.setImageResource(R.drawable.mask_landscape)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Rotation and orientation are read before the listener is registered, so the first mask
        // and band match the starting layout.
        javaCameraView.n = getDisplayRotation()
        orientation = getOrientation()
        updateMaskImage()
        scanTimer.setCallback {
            javaCameraView.h()
        }
        javaCameraView.setCvCameraViewListener(this)
        javaCameraView.a(640, 480)
        val displayManager = applicationContext.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        // The listener runs on the main looper, so its view updates happen on the UI thread;
        // onDestroy unregisters it.
        displayManager.registerDisplayListener(displayListener, Handler(Looper.getMainLooper()))
        // A request is made only when no rationale is due. Otherwise nothing is requested here,
        // and the camera is not set up until the permission is held.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            // Should we show an explanation?
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.CAMERA)) {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                    arrayOf(Manifest.permission.CAMERA),
                    REQUEST_CAMERA_PERMISSION)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater: MenuInflater = menuInflater
        inflater.inflate(R.menu.main_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Only the help item is handled here; every other item goes to the superclass.
        return if (item?.itemId == R.id.ACTION_HELP )
        {
            startActivity(Intent(this,AboutActivity::class.java))
            true
        } else {
            super.onOptionsItemSelected(item)
        }

    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        (applicationContext.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager).unregisterDisplayListener(displayListener)
    }

    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<out String>,
                                            grantResults: IntArray) {
        // Only the first result is checked, because the request asks for the camera permission
        // alone.
        if (requestCode == REQUEST_CAMERA_PERMISSION && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            initCamera()
        }
    }

    override fun onResume() {
        super.onResume()
        // This re-check lets the camera start on every resume once the permission exists,
        // including after it was granted outside this activity.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED) {
            // You can use the API that requires the permission.
            initCamera()
        }
    }

}
