/*
 * Drives MainActivity under Robolectric. Each test starts it with or without the camera
 * permission, then feeds it gray frames painted by BarcodePainter, clicks the result dialog's
 * buttons or menu items, and checks the mask drawable, the camera view's tick counter and
 * rotation, the dialog text, the clipboard and started intents. Results can arrive as posted work,
 * so each step that may post is followed by idling the main looper before anything is asserted.
 * The result dialog is found by its fragment tag, so the dialog helpers only work after a frame
 * has been decoded.
 */
package net.ixdavik.posba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.Surface;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.CameraBridgeViewBase.CvCameraViewFrame;
import org.opencv.android.JavaCameraView;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Twenty symbols: the seven-digit zip code and thirteen address symbols. The tests expect them
     * to read as zip 100 / 0013 and address 1-2-3, with the trailing d run left out of the
     * message.
     */
    private static final String DATA = "1000013" + "1-2-3dddddddd";

    private MainActivity start(boolean cameraPermission) {
        // The permission is granted before the activity is built because the tests expect a
        // granted start to run the camera once during setup.
        if (cameraPermission) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling here lets work posted during setup run before the test looks at the activity.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static JavaCameraView camera(MainActivity activity) {
        return activity.findViewById(R.id.javaCameraView);
    }

    private static int maskResId(MainActivity activity) {
        // Reads, through Robolectric's drawable shadow, which drawable resource the mask view was
        // created from.
        return shadowOf(((ImageView) activity.findViewById(R.id.maskImageView)).getDrawable()).getCreatedFromResId();
    }

    /** Hands the activity a camera frame, width × height, with the bars drawn from row top down. */
    private static void frame(MainActivity activity, int width, int height, String bars, int top) {
        // The rgba Mat is never drawn on; onCameraFrame must return this same object, as checked
        // below.
        Mat gray = new Mat(height, width, CvType.CV_8UC1);
        Mat rgba = new Mat(height, width, CvType.CV_8UC4);
        // Pitch and third are 6 for a 480-wide frame and 8 otherwise. At pitch 8 the 67 bars from
        // x 50 end at x 581, inside 640, and with top 228 they fill rows 228 to 251. At pitch 6
        // they end at x 448, inside 480.
        BarcodePainter.draw(gray, bars, 50, top, width == 480 ? 6 : 8, width == 480 ? 6 : 8);
        Mat shown = activity.onCameraFrame(new CvCameraViewFrame() {
            public Mat rgba() {
                return rgba;
            }

            public Mat gray() {
                return gray;
            }
        });
        assertSame(rgba, shown);
        // The decode result reaches the UI through the main looper, so the looper is idled before
        // the dialog is looked up.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ReadResultDialog dialog(MainActivity activity) {
        // The result dialog is shown under the fragment tag "read"; the result is null while no
        // dialog is showing.
        return (ReadResultDialog) activity.getSupportFragmentManager().findFragmentByTag("read");
    }

    private static String message(MainActivity activity) {
        return ((TextView) dialog(activity).getDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static void click(MainActivity activity, int button) {
        ((AlertDialog) dialog(activity).getDialog()).getButton(button).performClick();
        // Idling lets the dismissal, clipboard copy and toast complete before the test checks
        // them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startShowsCameraAndMaskAndAsksForTheCamera() {
        MainActivity activity = start(false);
        assertTrue(camera(activity) != null);
        assertEquals(R.drawable.mask_portrait, maskResId(activity));
        // Without the permission the activity asks for CAMERA with request code 1001, and the
        // camera view has not ticked yet.
        assertEquals(1001, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(0, camera(activity).ticks);
    }

    @Test
    @Config(qualifiers = "land")
    public void startInLandscapeShowsLandscapeMask() {
        assertEquals(R.drawable.mask_landscape, maskResId(start(false)));
    }

    @Test
    public void cameraStartsOnGrantOrOnResumeWithPermission() {
        MainActivity activity = start(false);
        String[] camera = {Manifest.permission.CAMERA};
        // Neither a denial nor an empty result may start the camera, so ticks stays 0 until a real
        // grant arrives.
        activity.onRequestPermissionsResult(1001, camera, new int[] {PackageManager.PERMISSION_DENIED});
        activity.onRequestPermissionsResult(1001, new String[0], new int[0]);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, camera(activity).ticks);
        activity.onRequestPermissionsResult(1001, camera, new int[] {PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, camera(activity).ticks);

        // With the permission already granted, setup alone gives exactly one tick.
        assertEquals(1, camera(start(true)).ticks);
    }

    @Test
    public void scanTimerTicksEveryThreeSecondsWhileTheCameraRuns() {
        MainActivity activity = start(true);
        JavaCameraView camera = camera(activity);
        assertEquals(1, camera.ticks);
        // One tick comes at start, then one more for each 3000 ms while the camera runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(2, camera.ticks);
        camera.e();
        // e() stops the view and f() starts it again. The restart ticks at once rather than
        // waiting for the next period.
        camera.f();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, camera.ticks);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(4, camera.ticks);
        camera.e();
        // Nine seconds, three periods, pass after stopping with no tick, so the timer must stop
        // together with the camera.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9000));
        assertEquals(4, camera.ticks);
    }

    @Test
    @Config(qualifiers = "land")
    public void barcodeFrameOpensOneResultDialog() {
        MainActivity activity = start(true);
        // In landscape a portrait-shaped 480 × 640 frame yields no dialog, while the same bars in
        // a 640 × 480 frame do.
        frame(activity, 480, 640, BarcodePainter.bars(DATA), 160 + 68);
        assertNull(dialog(activity));
        frame(activity, 640, 480, BarcodePainter.bars(DATA), 160 + 68);
        assertEquals(activity.getString(R.string.read_dialog_message_template, "100", "0013", "1-2-3"), message(activity));
        // Decoding the same bars again while the dialog is open must not add a second fragment.
        frame(activity, 640, 480, BarcodePainter.bars(DATA), 160 + 68);
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
    }

    @Test
    @Config(qualifiers = "land")
    public void cc7BarcodeUsesPriorityTemplate() {
        MainActivity activity = start(true);
        // An address ending in a CC7 run (g) switches to the priority message template, and the g
        // symbols are left out of the address shown.
        frame(activity, 640, 480, BarcodePainter.bars("1000013" + "1-2gggggggggg"), 160 + 68);
        assertEquals(activity.getString(R.string.read_dialog_message_priotiry_template, "100", "0013", "1-2"),
                message(activity));
    }

    @Test
    @Config(qualifiers = "land")
    public void copyPutsResultOnClipboard() {
        MainActivity activity = start(true);
        frame(activity, 640, 480, BarcodePainter.bars(DATA), 160 + 68);
        // Copy must put the clipboard-template text on the clipboard and show the clipboard toast.
        click(activity, DialogInterface.BUTTON_POSITIVE);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(activity.getString(R.string.read_dialog_clipboard_template, "100", "0013", "1-2-3"),
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(activity.getString(R.string.toase_clipboard), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = "land")
    public void dismissLetsTheNextBarcodeBeRead() {
        MainActivity activity = start(true);
        frame(activity, 640, 480, BarcodePainter.bars(DATA), 160 + 68);
        Fragment first = dialog(activity);
        // Closing removes the dialog. The next frame must then open a new dialog instance instead
        // of finding the old one.
        click(activity, DialogInterface.BUTTON_NEGATIVE);
        assertNull(dialog(activity));
        frame(activity, 640, 480, BarcodePainter.bars(DATA), 160 + 68);
        assertNotSame(first, dialog(activity));
        assertTrue(dialog(activity) != null);
    }

    @Test
    @Config(qualifiers = "land")
    public void displayChangeToPortraitRestartsCameraAndReadsPortraitFrames() {
        MainActivity activity = start(true);
        // A second activity taken through destroy must not react to later display changes: its
        // view keeps n at 90 while the live one gets 180.
        MainActivity destroyed = Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy().get();
        RuntimeEnvironment.setQualifiers("port");
        shadowOf(Looper.getMainLooper()).idle();
        int ticks = camera(activity).ticks;
        // With portrait qualifiers and a new rotation, the test expects the live camera to restart
        // exactly once (ticks + 1) and the mask to become the portrait drawable.
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_180);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(180, camera(activity).n);
        assertEquals(90, camera(destroyed).n);
        assertEquals(ticks + 1, camera(activity).ticks);
        assertEquals(R.drawable.mask_portrait, maskResId(activity));
        // Portrait frames use pitch 6, so bars are 18 rows tall, starting at row 311.
        frame(activity, 480, 640, BarcodePainter.bars(DATA), 260 + 51);
        assertEquals(activity.getString(R.string.read_dialog_message_template, "100", "0013", "1-2-3"), message(activity));
    }

    @Test
    public void helpOpensAboutPage() throws Exception {
        MainActivity activity = start(false);
        Menu menu = new RoboMenu(activity);
        // The menu must be inflated before the help item can be looked up.
        activity.onCreateOptionsMenu(menu);
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.ACTION_HELP)));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());

        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        WebView webView = about.findViewById(R.id.about_webview);
        assertEquals("file:///android_asset/about.html", shadowOf(webView).getLastLoadedUrl());
        // AssetManager.open throws if about.html is missing, so this line also checks that the
        // page ships in the assets.
        about.getAssets().open("about.html").close();
    }
}
