package net.ixdavik.posba;

import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

/** Draws customer barcodes, black bars on white, for the tests. */
final class BarcodePainter {
    /** Bars of each symbol value 0 to 18: L long, U upper and D lower semi-long, T timing. */
    private static final String[] TRIPLES = {"LTT", "LLT", "LDU", "DLU", "LUD", "LTL", "DUL", "ULD", "UDL", "TLL",
            "TLT", "DUT", "DTU", "UDT", "TDU", "UTD", "TUD", "TTL", "LLL"};
    /** Symbol characters: digits, '-' the hyphen, 'a' to 'h' the control codes CC1 to CC8. */
    private static final String SYMBOLS = "0123456789-abcdefgh";

    /** The 67 bars for 20 data symbols: start code, data, check digit (off by checkError) and stop code. */
    static String bars(String data, int checkError) {
        StringBuilder bars = new StringBuilder("LD");
        int sum = 0;
        for (char symbol : data.toCharArray()) {
            sum += SYMBOLS.indexOf(symbol);
            bars.append(TRIPLES[SYMBOLS.indexOf(symbol)]);
        }
        return bars.append(TRIPLES[(19 - sum % 19 + checkError) % 19]).append("DL").toString();
    }

    static String bars(String data) {
        return bars(data, 0);
    }

    /** Draws the bars from (left, top): a bar pitch/2 wide every pitch pixels, long bars 3 × third tall. */
    static void draw(Mat gray, String bars, int left, int top, int pitch, int third) {
        gray.setTo(new Scalar(255));
        for (int i = 0; i < bars.length(); i++) {
            char bar = bars.charAt(i);
            int x = left + i * pitch;
            int y1 = top + (bar == 'L' || bar == 'U' ? 0 : third);
            int y2 = top + (bar == 'L' || bar == 'D' ? 3 : 2) * third;
            Imgproc.rectangle(gray, new Point(x, y1), new Point(x + pitch / 2 - 1, y2 - 1), new Scalar(0), -1);
        }
    }
}
