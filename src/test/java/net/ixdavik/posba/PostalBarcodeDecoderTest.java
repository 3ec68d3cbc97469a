/*
 * Checks PostalBarcodeDecoder on 160 × 640 gray images with bars painted at pitch 8 from (50, 68).
 * A good 20-symbol code must decode either way up into the two zip code parts and the address, and
 * a trailing CC7 run sets the reversed flag. A bad check digit, a misplaced control code, a broken
 * start or stop code, or a missing bar makes decode return null.
 */
package net.ixdavik.posba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class PostalBarcodeDecoderTest {
    static {
        // The tests create Mats and call Core.flip, which need the native OpenCV library loaded
        // first.
        System.loadLibrary("opencv_java3");
    }

    private final PostalBarcodeDecoder decoder = new PostalBarcodeDecoder();

    private PostalBarcodeDecoder.ZipResult decode(String bars, boolean upsideDown) {
        // Bars span x 50 to 581 and rows 68 to 91. The second argument passed to decode is a blank
        // colour Mat of the same size.
        Mat gray = new Mat(160, 640, CvType.CV_8UC1);
        BarcodePainter.draw(gray, bars, 50, 68, 8, 8);
        if (upsideDown) {
            // Flip code -1 mirrors both axes, turning the image 180° for the upside-down case.
            Core.flip(gray, gray, -1);
        }
        return decoder.decode(gray, new Mat(160, 640, CvType.CV_8UC3));
    }

    @Test
    public void readsZipCodeAndAddressWithLettersEitherWayUp() {
        String bars = BarcodePainter.bars("1000013" + "1-2-3" + "a0b1c5" + "dd");
        for (boolean upsideDown : new boolean[] {false, true}) {
            PostalBarcodeDecoder.ZipResult result = decode(bars, upsideDown);
            assertEquals("100", result.getZipCode3());
            assertEquals("0013", result.getZipCode5());
            // The control code pairs a0, b1 and c5 are expected to read as ALZ after 1-2-3, and
            // the dd tail stays out of the address.
            assertEquals("1-2-3ALZ", result.getAddress());
            assertFalse(result.getReversed());
        }
    }

    @Test
    public void cc7RunSetsReversed() {
        PostalBarcodeDecoder.ZipResult result = decode(BarcodePainter.bars("1000013" + "ggggggggggggg"), false);
        assertEquals("", result.getAddress());
        assertTrue(result.getReversed());
    }

    @Test
    public void rejectsBadSymbols() {
        // checkError 1 moves the check symbol one value on, so it no longer matches the sum of the
        // data symbols.
        assertNull("wrong check digit", decode(BarcodePainter.bars("1000013" + "1-2-3dddddddd", 1), false));
        assertNull("control code in the zip code", decode(BarcodePainter.bars("100a013" + "1-2-3dddddddd"), false));
        assertNull("CC3 with 6", decode(BarcodePainter.bars("1000013" + "c6ddddddddddd"), false));
    }

    @Test
    public void rejectsBadStartStopOrMissingBars() {
        String bars = BarcodePainter.bars("1000013" + "1-2-3dddddddd");
        assertTrue(decode(bars, false) != null);
        // The code has 67 bars. Replacing the first two breaks the start code, replacing the last
        // two breaks the stop code, and cutting to 66 drops the final stop bar.
        assertNull("start", decode("LT" + bars.substring(2), false));
        assertNull("stop", decode(bars.substring(0, 65) + "TL", false));
        assertNull("66 bars", decode(bars.substring(0, 66), false));
    }
}
