/*
 * Reads a four-state barcode from a single-channel 8-bit OpenCV image, which adaptiveThreshold
 * requires, and returns the zip code, address text and orientation it carries. decode thresholds
 * the image in place, then finds long thin candidate regions and outlines each on the debug image.
 * For each region it isolates the single bars, labels each bar by which reference lines cross it,
 * groups the labels into 21 symbols, and checks and turns them into text. Any stage returns null
 * on failure, and decode then moves on to the next region. It returns the first full decode, or
 * null when no region decodes.
 */
package net.ixdavik.posba;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.RotatedRect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public final class PostalBarcodeDecoder {
    public static final PostalBarcodeDecoder.Companion Companion = new PostalBarcodeDecoder.Companion(null);
    /**
     * Colour of the outlines drawn around candidate regions, given in the debug Mat's own channel
     * order.
     */
    private final Scalar debugColor = new Scalar(219.0D, 194.0D, 73.0D);

    // Collects the bounding boxes of the single bars inside the given barcode contour.
    private final List<Rect> findBarRects(Mat binary, MatOfPoint contour) {
        // The mask has binary's size and type, so bitwise_and can combine them pixel by pixel.
        Mat mask = Mat.zeros(binary.size(), binary.type());
        // FILLED fills the contour, so the mask covers the whole candidate region and
        // nothing outside it.
        Imgproc.drawContours(mask, kotlin.collections.CollectionsKt.listOf(contour), -1, new Scalar(255.0D, 255.0D, 255.0D), Imgproc.FILLED);
        Mat masked = new Mat();
        // Keeps only the white bar pixels of binary that lie inside this candidate region, so bars
        // from other regions are not counted.
        Core.bitwise_and(binary, mask, masked);
        List<MatOfPoint> contours = new ArrayList<>();
        Mat hierarchy = new Mat();
        // RETR_LIST returns every contour without nesting. CHAIN_APPROX_SIMPLE
        // keeps only segment end points.
        Imgproc.findContours(masked, contours, hierarchy, Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);
        List<Rect> rects = new ArrayList<>();
        for (MatOfPoint barContour : contours) {
            Rect rect = Imgproc.boundingRect(barContour);
            // Bars must be at least 2 pixels wide and at least as tall as they are wide. Example:
            // a 3x2 box is dropped and a 3x12 box is kept.
            if (rect.width < 2 || rect.height < rect.width) {
                continue;
            }
            rects.add(rect);
        }
        // Frees the native memory of the three temporary Mats before returning.
        mask.release();
        masked.release();
        hierarchy.release();
        // A complete barcode has 67 bars.
        if (rects.size() < 67) {
            // More than 67 boxes are passed on, because classifyBarTypes later drops those the
            // middle line misses and then needs exactly 67.
            return null;
        }
        return rects;
    }

    // Turns the 21 symbols (20 data symbols and a check digit) into the zip code and address parts.
    private final PostalBarcodeDecoder.ZipResult decodeSymbols(List<PostalBarcodeDecoder.BarSymbol> symbols) {
        // At most 20 data symbols each add at most one character, so 21 is enough capacity.
        StringBuilder builder = new StringBuilder(21);
        // Holds the control symbol whose effect still applies to the next symbol. NONE means the
        // next symbol is read on its own.
        PostalBarcodeDecoder.BarSymbol pendingControl = PostalBarcodeDecoder.BarSymbol.NONE;
        // Checked before any indexing: 20 data symbols plus one check symbol.
        if (symbols.size() != 21) {
            return null;
        }
        // With 21 symbols getLastIndex is 20, so the loop reads indexes 0 to 19 and index 20 is
        // left as the check symbol.
        int lastDataIndex = kotlin.collections.CollectionsKt.getLastIndex(symbols) - 1;
        int checkSum = 0;
        boolean reversed = false;
        for (int index = 0; index <= lastDataIndex; index++) {
            PostalBarcodeDecoder.BarSymbol symbol = symbols.get(index);
            // Every data symbol, control symbols included, adds its value to the sum. The check
            // symbol is added only after the loop.
            checkSum += symbol.getValue();
            if (pendingControl == PostalBarcodeDecoder.BarSymbol.NONE) {
                // Depends on the enum's declaration order: BAR0 to BAR9 are consecutive, so the
                // two compareTo bounds select exactly the ten digit symbols.
                if (PostalBarcodeDecoder.BarSymbol.BAR0.compareTo(symbol) <= 0
                        & symbol.compareTo(PostalBarcodeDecoder.BarSymbol.BAR9) <= 0) {
                    builder.append(String.valueOf(symbol.getValue()));
                } else if (symbol == PostalBarcodeDecoder.BarSymbol.HYPHEN) {
                    builder.append('-');
                } else {
                    // Only CC1, CC2, CC3, CC4 and CC7 may start a control. CC5, CC6 and CC8 in
                    // this position fail the decode.
                    if (!(symbol == PostalBarcodeDecoder.BarSymbol.CC1 | symbol == PostalBarcodeDecoder.BarSymbol.CC2
                            | symbol == PostalBarcodeDecoder.BarSymbol.CC3 | symbol == PostalBarcodeDecoder.BarSymbol.CC4
                            | symbol == PostalBarcodeDecoder.BarSymbol.CC7)) {
                        return null;
                    }
                    // Control symbols are refused at indexes 0 to 6, so the first seven symbols
                    // are digits or hyphens and always fill the seven zip characters sliced below.
                    if (index < 7) {
                        return null;
                    }
                    // CC7 sets the reversed flag of the result. Like CC4 it is never cleared, so
                    // it must be followed only by more CC7 symbols.
                    if (symbol == PostalBarcodeDecoder.BarSymbol.CC7) {
                        reversed = true;
                    }
                    pendingControl = symbol;
                }
            } else if (pendingControl == PostalBarcodeDecoder.BarSymbol.CC1) {
                if (!(PostalBarcodeDecoder.BarSymbol.BAR0.compareTo(symbol) <= 0
                        & symbol.compareTo(PostalBarcodeDecoder.BarSymbol.BAR9) <= 0)) {
                    return null;
                }
                // The digit picks a letter by index. Example: CC1 followed by BAR3 appends 'D'.
                builder.append("ABCDEFGHIJ".charAt(symbol.getValue()));
                pendingControl = PostalBarcodeDecoder.BarSymbol.NONE;
            } else if (pendingControl == PostalBarcodeDecoder.BarSymbol.CC2) {
                if (!(PostalBarcodeDecoder.BarSymbol.BAR0.compareTo(symbol) <= 0
                        & symbol.compareTo(PostalBarcodeDecoder.BarSymbol.BAR9) <= 0)) {
                    return null;
                }
                // Example: CC2 followed by BAR0 appends 'K'.
                builder.append("KLMNOPQRST".charAt(symbol.getValue()));
                pendingControl = PostalBarcodeDecoder.BarSymbol.NONE;
            } else if (pendingControl == PostalBarcodeDecoder.BarSymbol.CC3) {
                // CC3 accepts only BAR0 to BAR5 because its table holds six letters. Example: CC3
                // followed by BAR5 appends 'Z'.
                if (!(PostalBarcodeDecoder.BarSymbol.BAR0.compareTo(symbol) <= 0
                        & symbol.compareTo(PostalBarcodeDecoder.BarSymbol.BAR5) <= 0)) {
                    return null;
                }
                builder.append("UVWXYZ".charAt(symbol.getValue()));
                pendingControl = PostalBarcodeDecoder.BarSymbol.NONE;
            } else if (pendingControl == PostalBarcodeDecoder.BarSymbol.CC4) {
                // Once padding has started, only padding may follow.
                if (symbol != PostalBarcodeDecoder.BarSymbol.CC4) {
                    return null;
                }
            } else {
                // Only CC7 can still be pending here, since no other control symbol is ever
                // stored.
                if (pendingControl != PostalBarcodeDecoder.BarSymbol.CC7) {
                    return null;
                }
                if (symbol != PostalBarcodeDecoder.BarSymbol.CC7) {
                    return null;
                }
            }
        }
        // The values of all 21 symbols must sum to a multiple of 19. Example: data values
        // totalling 170 need a check symbol worth 1, since 171 = 9 x 19.
        if ((checkSum + kotlin.collections.CollectionsKt.last(symbols).getValue()) % 19 != 0) {
            return null;
        }
        if (builder.length() < 7) {
            return null;
        }
        // Exactly seven characters means the address is empty. IntRange is inclusive, so '1234567'
        // gives zipCode3 '123' and zipCode5 '4567'.
        if (builder.length() == 7) {
            String zipCode3 = kotlin.text.StringsKt.slice(builder, new kotlin.ranges.IntRange(0, 2)).toString();
            String zipCode5 = kotlin.text.StringsKt.slice(builder, new kotlin.ranges.IntRange(3, 6)).toString();
            return new PostalBarcodeDecoder.ZipResult(zipCode3, zipCode5, "", reversed);
        }
        String zipCode3 = kotlin.text.StringsKt.slice(builder, new kotlin.ranges.IntRange(0, 2)).toString();
        String zipCode5 = kotlin.text.StringsKt.slice(builder, new kotlin.ranges.IntRange(3, 6)).toString();
        // Everything from index 7 to the end becomes the address, with hyphens and letters kept.
        // Example: '12345671-2' gives address '1-2'.
        String address = kotlin.text.StringsKt.slice(builder, new kotlin.ranges.IntRange(7, kotlin.text.StringsKt.getLastIndex(builder))).toString();
        return new PostalBarcodeDecoder.ZipResult(zipCode3, zipCode5, address, reversed);
    }

    /**
     * Each end lies at a bar's horizontal centre and at the given fraction of its height below its
     * top edge. Example: a bar at x=10, width 4, y=100, height 40 with ratio 0.15 gives the point
     * (12, 106).
     */
    private final PostalBarcodeDecoder.BarLine computeBarLine(Rect first, Rect last, double ratio) {
        return new PostalBarcodeDecoder.BarLine(first.x + first.width / 2, first.y + (int)(first.height * ratio), last.x + last.width / 2, last.y + (int)(last.height * ratio));
    }

    /**
     * Solves y = slope x + intercept through both end points. Example: (0,10) to (100,30) gives
     * slope 0.2 and intercept (100*10 - 0*30)/100 = 10. A vertical segment gives NaN for both,
     * which makes every range test in classifyBarTypes false, so every bar becomes TIMING and
     * classifyBars rejects the list.
     */
    private final PostalBarcodeDecoder.LineEquation fitLine(PostalBarcodeDecoder.BarLine line) {
        int x1 = line.getX1();
        int y1 = line.getY1();
        int x2 = line.getX2();
        int y2 = line.getY2();
        return x1 == x2 ? new PostalBarcodeDecoder.LineEquation(Double.NaN, Double.NaN) : new PostalBarcodeDecoder.LineEquation((double)(y2 - y1) / (double)(x2 - x1), (double)(x2 * y1 - x1 * y2) / (double)(x2 - x1));
    }

    /**
     * Overwrites and returns the caller's image, so the binary Mat used later is the input Mat
     * itself.
     */
    private final Mat preprocess(Mat image) {
        // A 3x3 box blur, applied in place, smooths pixel noise before the threshold.
        Imgproc.blur(image, image, new Size(3.0D, 3.0D));
        // Writes into the image passed in. The Gaussian method with THRESH_BINARY_INV
        // turns dark bars white on black for findContours. 15 is the block size and 10 is
        // subtracted from the weighted mean.
        Imgproc.adaptiveThreshold(image, image, 255.0D, Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C, Imgproc.THRESH_BINARY_INV, 15, 10.0D);
        return image;
    }

    /**
     * True only when the three bars from start onward equal first, second and third in that order.
     * start+2 must be a valid index, which holds because classifyBars stops at 62 on a 67-bar
     * list.
     */
    private final boolean matchesPattern(List<PostalBarcodeDecoder.BarType> bars, int start, PostalBarcodeDecoder.BarType first, PostalBarcodeDecoder.BarType second, PostalBarcodeDecoder.BarType third) {
        return bars.get(start) == first & bars.get(start + 1) == second & bars.get(start + 2) == third;
    }

    // Reverses the bar order and swaps the semi-long bars, as for a barcode read upside down.
    private final List<PostalBarcodeDecoder.BarType> invertSemilong(List<PostalBarcodeDecoder.BarType> bars) {
        List<PostalBarcodeDecoder.BarType> reversedBars = kotlin.collections.CollectionsKt.reversed(bars);
        List<PostalBarcodeDecoder.BarType> inverted = new ArrayList<>(kotlin.collections.CollectionsKt.collectionSizeOrDefault(reversedBars, 10));
        for (PostalBarcodeDecoder.BarType bar : reversedBars) {
            // LONG and TIMING look the same upside down and pass through unchanged. Only the two
            // half-height types swap.
            switch (bar) {
                case SEMILONG_UP:
                    bar = PostalBarcodeDecoder.BarType.SEMILONG_DOWN;
                    break;
                case SEMILONG_DOWN:
                    bar = PostalBarcodeDecoder.BarType.SEMILONG_UP;
                    break;
                default:
                    break;
            }
            inverted.add(bar);
        }
        return inverted;
    }

    // Finds long, thin regions that may hold a barcode and outlines them on the debug image.
    private final List<MatOfPoint> findBarContours(Mat binary, Mat debug) {
        Mat dilated = new Mat();
        Mat hierarchy = new Mat();
        List<MatOfPoint> contours = new ArrayList<>();
        List<MatOfPoint> candidates = new ArrayList<>();
        // The 7x3 rectangle grows each bar more sideways than lengthwise, so neighbouring bars
        // join into one blob that findContours returns as one region.
        Imgproc.dilate(binary, dilated, Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(7.0D, 3.0D)));
        Imgproc.findContours(dilated, contours, hierarchy, Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);
        for (MatOfPoint contour : contours) {
            // minAreaRect needs float points, so the contour is copied into a MatOfPoint2f. The
            // rotated box lets a tilted barcode still measure long and thin.
            RotatedRect box = Imgproc.minAreaRect(new MatOfPoint2f(contour.toArray()));
            double longSide = Math.max(box.size.width, box.size.height);
            double shortSide = Math.min(box.size.width, box.size.height);
            // Regions whose long side is under 300 pixels are skipped.
            if (longSide < 300) {
                continue;
            }
            // Keeps boxes 15 to 27 times longer than thick. Example: 600 by 30 gives 20 and
            // passes, while 600 by 20 gives 30 and is skipped. A zero short side gives infinity
            // and is skipped.
            double aspect = longSide / shortSide;
            if (aspect < 15 | aspect > 27) {
                continue;
            }
            Point[] corners = new Point[4];
            box.points(corners);
            double bottom = binary.rows() - 5;
            if (corners[0].y > bottom | corners[1].y > bottom | corners[2].y > bottom | corners[3].y > bottom) {
                continue;
            }
            // All four corners must lie at least 5 pixels inside the top limit and the binary.rows()
            // limit, so regions cut off at the frame are skipped.
            double top = 5;
            if (corners[0].y < top | corners[1].y < top | corners[2].y < top | corners[3].y < top) {
                continue;
            }
            candidates.add(contour);
            // Draws the box's four edges; index % 4 joins corner 3 back to corner 0.
            int index = 0;
            while (index <= 3) {
                Point from = corners[index];
                index++;
                Imgproc.line(debug, from, corners[index % 4], this.debugColor, 2);
            }
        }
        // Frees the two work Mats. The kept contours stay alive for the caller.
        dilated.release();
        hierarchy.release();
        return candidates;
    }

    // Reads the 67 bars as start code, 21 symbols of three bars each and stop code.
    private final List<PostalBarcodeDecoder.BarSymbol> classifyBars(List<PostalBarcodeDecoder.BarType> bars) {
        // The start and stop pairs LONG, SEMILONG_DOWN and SEMILONG_DOWN, LONG are taken as they
        // are. The mirrored pairs with SEMILONG_UP mean the bars were read rotated, so the list is
        // reversed and flipped before decoding. Bars 0 and 66 are read directly, so the list must
        // hold 67 entries, as classifyBarTypes ensures.
        if (bars.get(0) != PostalBarcodeDecoder.BarType.LONG | bars.get(1) != PostalBarcodeDecoder.BarType.SEMILONG_DOWN
                | bars.get(65) != PostalBarcodeDecoder.BarType.SEMILONG_DOWN | bars.get(66) != PostalBarcodeDecoder.BarType.LONG) {
            if (bars.get(0) != PostalBarcodeDecoder.BarType.LONG | bars.get(1) != PostalBarcodeDecoder.BarType.SEMILONG_UP
                    | bars.get(65) != PostalBarcodeDecoder.BarType.SEMILONG_UP | bars.get(66) != PostalBarcodeDecoder.BarType.LONG) {
                return null;
            }
            bars = invertSemilong(bars);
        }
        List<PostalBarcodeDecoder.BarSymbol> symbols = new ArrayList<>();
        // Steps by 3 from 2 while below 64, giving 2, 5, ..., 62: 21 groups of three bars that
        // cover bars 2 to 64.
        kotlin.ranges.IntProgression progression = kotlin.ranges.RangesKt.step(kotlin.ranges.RangesKt.until(2, 64), 3);
        int index = progression.getFirst();
        int lastIndex = progression.getLast();
        int step = progression.getStep();
        if (step > 0 ? index <= lastIndex : index >= lastIndex) {
            while (true) {
                PostalBarcodeDecoder.BarSymbol symbol;
                // The patterns are tried in a fixed order and the first match decides the symbol.
                if (matchesPattern(bars, index, PostalBarcodeDecoder.BarType.LONG, PostalBarcodeDecoder.BarType.TIMING, PostalBarcodeDecoder.BarType.TIMING)) {
                    symbol = PostalBarcodeDecoder.BarSymbol.BAR0;
                } else if (matchesPattern(bars, index, PostalBarcodeDecoder.BarType.LONG, PostalBarcodeDecoder.BarType.LONG, PostalBarcodeDecoder.BarType.TIMING)) {
                    symbol = PostalBarcodeDecoder.BarSymbol.BAR1;
                } else if (matchesPattern(bars, index, PostalBarcodeDecoder.BarType.LONG, PostalBarcodeDecoder.BarType.SEMILONG_DOWN, PostalBarcodeDecoder.BarType.SEMILONG_UP)) {
                    symbol = PostalBarcodeDecoder.BarSymbol.BAR2;
                } else if (matchesPattern(bars, index, PostalBarcodeDecoder.BarType.SEMILONG_DOWN, PostalBarcodeDecoder.BarType.LONG, PostalBarcodeDecoder.BarType.SEMILONG_UP)) {
                    symbol = PostalBarcodeDecoder.BarSymbol.BAR3;
                } else if (matchesPattern(bars, index, PostalBarcodeDecoder.BarType.LONG, PostalBarcodeDecoder.BarType.SEMILONG_UP, PostalBarcodeDecoder.BarType.SEMILONG_DOWN)) {
                    symbol = PostalBarcodeDecoder.BarSymbol.BAR4;
                } else if (matchesPattern(bars, index, PostalBarcodeDecoder.BarType.LONG, PostalBarcodeDecoder.BarType.TIMING, PostalBarcodeDecoder.BarType.LONG)) {
                    symbol = PostalBarcodeDecoder.BarSymbol.BAR5;
                } else if (matchesPattern(bars, index, PostalBarcodeDecoder.BarType.SEMILONG_DOWN, PostalBarcodeDecoder.BarType.SEMILONG_UP, PostalBarcodeDecoder.BarType.LONG)) {
                    symbol = PostalBarcodeDecoder.BarSymbol.BAR6;
                } else if (matchesPattern(bars, index, PostalBarcodeDecoder.BarType.SEMILONG_UP, PostalBarcodeDecoder.BarType.LONG, PostalBarcodeDecoder.BarType.SEMILONG_DOWN)) {
                    symbol = PostalBarcodeDecoder.BarSymbol.BAR7;
                } else if (matchesPattern(bars, index, PostalBarcodeDecoder.BarType.SEMILONG_UP, PostalBarcodeDecoder.BarType.SEMILONG_DOWN, PostalBarcodeDecoder.BarType.LONG)) {
                    symbol = PostalBarcodeDecoder.BarSymbol.BAR8;
                } else if (matchesPattern(bars, index, PostalBarcodeDecoder.BarType.TIMING, PostalBarcodeDecoder.BarType.LONG, PostalBarcodeDecoder.BarType.LONG)) {
                    symbol = PostalBarcodeDecoder.BarSymbol.BAR9;
                } else if (matchesPattern(bars, index, PostalBarcodeDecoder.BarType.TIMING, PostalBarcodeDecoder.BarType.LONG, PostalBarcodeDecoder.BarType.TIMING)) {
                    symbol = PostalBarcodeDecoder.BarSymbol.HYPHEN;
                } else if (matchesPattern(bars, index, PostalBarcodeDecoder.BarType.SEMILONG_DOWN, PostalBarcodeDecoder.BarType.SEMILONG_UP, PostalBarcodeDecoder.BarType.TIMING)) {
                    symbol = PostalBarcodeDecoder.BarSymbol.CC1;
                } else if (matchesPattern(bars, index, PostalBarcodeDecoder.BarType.SEMILONG_DOWN, PostalBarcodeDecoder.BarType.TIMING, PostalBarcodeDecoder.BarType.SEMILONG_UP)) {
                    symbol = PostalBarcodeDecoder.BarSymbol.CC2;
                } else if (matchesPattern(bars, index, PostalBarcodeDecoder.BarType.SEMILONG_UP, PostalBarcodeDecoder.BarType.SEMILONG_DOWN, PostalBarcodeDecoder.BarType.TIMING)) {
                    symbol = PostalBarcodeDecoder.BarSymbol.CC3;
                } else if (matchesPattern(bars, index, PostalBarcodeDecoder.BarType.TIMING, PostalBarcodeDecoder.BarType.SEMILONG_DOWN, PostalBarcodeDecoder.BarType.SEMILONG_UP)) {
                    symbol = PostalBarcodeDecoder.BarSymbol.CC4;
                } else if (matchesPattern(bars, index, PostalBarcodeDecoder.BarType.SEMILONG_UP, PostalBarcodeDecoder.BarType.TIMING, PostalBarcodeDecoder.BarType.SEMILONG_DOWN)) {
                    symbol = PostalBarcodeDecoder.BarSymbol.CC5;
                } else if (matchesPattern(bars, index, PostalBarcodeDecoder.BarType.TIMING, PostalBarcodeDecoder.BarType.SEMILONG_UP, PostalBarcodeDecoder.BarType.SEMILONG_DOWN)) {
                    symbol = PostalBarcodeDecoder.BarSymbol.CC6;
                } else if (matchesPattern(bars, index, PostalBarcodeDecoder.BarType.TIMING, PostalBarcodeDecoder.BarType.TIMING, PostalBarcodeDecoder.BarType.LONG)) {
                    symbol = PostalBarcodeDecoder.BarSymbol.CC7;
                } else {
                    // A group that matches none of the 19 patterns fails the whole barcode.
                    if (!matchesPattern(bars, index, PostalBarcodeDecoder.BarType.LONG, PostalBarcodeDecoder.BarType.LONG, PostalBarcodeDecoder.BarType.LONG)) {
                        return null;
                    }
                    symbol = PostalBarcodeDecoder.BarSymbol.CC8;
                }
                symbols.add(symbol);
                // The group at 62 is the last, so the returned list holds 21 symbols.
                if (index == lastIndex) {
                    return symbols;
                }
                index += step;
            }
        }
        return symbols;
    }

    // Sorts the bars from left to right and classifies each by which of three lines across the barcode it crosses.
    private final List<PostalBarcodeDecoder.BarType> classifyBarTypes(List<Rect> rects) {
        if (rects.size() > 1) {
            // Sorts the caller's list in place by left edge, so first and last are the outermost
            // bars that the reference lines are drawn between.
            kotlin.collections.CollectionsKt.sortWith(rects, new RectXComparator());
        }
        Rect first = kotlin.collections.CollectionsKt.first(rects);
        Rect last = kotlin.collections.CollectionsKt.last(rects);
        // classifyBars later requires both end bars to be LONG, so their heights set where the
        // 15%, 50% and 85% lines run.
        PostalBarcodeDecoder.BarLine middle = computeBarLine(first, last, 0.5);
        PostalBarcodeDecoder.BarLine upper = computeBarLine(first, last, 0.15);
        PostalBarcodeDecoder.BarLine lower = computeBarLine(first, last, 0.85);
        PostalBarcodeDecoder.LineEquation middleLine = fitLine(middle);
        PostalBarcodeDecoder.LineEquation upperLine = fitLine(upper);
        PostalBarcodeDecoder.LineEquation lowerLine = fitLine(lower);
        List<PostalBarcodeDecoder.BarType> types = new ArrayList<>();
        for (Rect rect : rects) {
            // Each line is evaluated at the bar's centre x to find where it crosses that bar's
            // column.
            double centerX = rect.x + rect.width / 2.0;
            double middleY = middleLine.getSlope() * centerX + middleLine.getIntercept();
            // A box that the middle line misses gets no type and is left out of the list.
            if (!(middleY < rect.y | middleY > rect.y + rect.height)) {
                double upperY = upperLine.getSlope() * centerX + upperLine.getIntercept();
                boolean hitsUpper = upperY >= rect.y & upperY <= rect.y + rect.height;
                double lowerY = lowerLine.getSlope() * centerX + lowerLine.getIntercept();
                boolean hitsLower = lowerY >= rect.y & lowerY <= rect.y + rect.height;
                // Crossing both outer lines gives LONG, only the upper gives SEMILONG_UP, only the
                // lower gives SEMILONG_DOWN, and neither gives TIMING. Example: a box spanning y
                // 130 to 160, with lines at 106, 140 and 174, is crossed only by the middle line,
                // so it is TIMING.
                types.add(hitsUpper & hitsLower ? PostalBarcodeDecoder.BarType.LONG
                        : hitsUpper ? PostalBarcodeDecoder.BarType.SEMILONG_UP
                        : hitsLower ? PostalBarcodeDecoder.BarType.SEMILONG_DOWN
                        : PostalBarcodeDecoder.BarType.TIMING);
            }
        }
        // Exactly 67 bars must remain after the middle-line filter.
        if (types.size() != 67) {
            return null;
        }
        return types;
    }

    public final PostalBarcodeDecoder.ZipResult decode(Mat image, Mat debug) {
        kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(image, "image");
        kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(debug, "debug");
        Mat binary = this.preprocess(image);
        // Candidates are tried in the order findContours returned them.
        for (MatOfPoint contour : this.findBarContours(binary, debug)) {
            List<Rect> rects = this.findBarRects(binary, contour);
            if (rects == null) {
                continue;
            }
            List<PostalBarcodeDecoder.BarType> types = this.classifyBarTypes(rects);
            if (types == null) {
                continue;
            }
            List<PostalBarcodeDecoder.BarSymbol> symbols = this.classifyBars(types);
            if (symbols == null) {
                continue;
            }
            PostalBarcodeDecoder.ZipResult result = this.decodeSymbols(symbols);
            if (result == null) {
                continue;
            }
            return result;
        }
        return null;
    }

    /**
     * Assigned in classifyBarTypes from which outer reference lines cross a bar.
     */
    public enum BarType {
        LONG(1),
        SEMILONG_UP(2),
        SEMILONG_DOWN(3),
        TIMING(4);

        private final int code;

        BarType(int code) {
            this.code = code;
        }
    }

    /**
     * The values 0 to 18 are what the check sum adds. decodeSymbols' range tests rely on the
     * declaration order, so reordering the constants would change which symbols count as digits.
     * classifyBars never produces START, STOP or NONE, and NONE marks that no control is pending.
     */
    public enum BarSymbol {
        BAR0(0),
        BAR1(1),
        BAR2(2),
        BAR3(3),
        BAR4(4),
        BAR5(5),
        BAR6(6),
        BAR7(7),
        BAR8(8),
        BAR9(9),
        HYPHEN(10),
        CC1(11),
        CC2(12),
        CC3(13),
        CC4(14),
        CC5(15),
        CC6(16),
        CC7(17),
        CC8(18),
        START(-1000),
        STOP(-1001),
        NONE(-1002);

        private final int value;

        BarSymbol(int value) {
            this.value = value;
        }

        public final int getValue() {
            return this.value;
        }
    }

    /**
     * End points in pixel coordinates, built by computeBarLine and turned into a line by fitLine.
     */
    public static final class BarLine {
        private final int x1;
        private final int y1;
        private final int x2;
        private final int y2;

        public BarLine(int x1, int y1, int x2, int y2) {
            this.x1 = x1;
            this.y1 = y1;
            this.x2 = x2;
            this.y2 = y2;
        }

        public final int getX1() {
            return this.x1;
        }

        public final int getY1() {
            return this.y1;
        }

        public final int getX2() {
            return this.x2;
        }

        public final int getY2() {
            return this.y2;
        }
    }

    /**
     * Describes y = slope x + intercept. Both fields are NaN for a vertical segment.
     */
    public static final class LineEquation {
        private final double slope;
        private final double intercept;

        public LineEquation(double slope, double intercept) {
            this.slope = slope;
            this.intercept = intercept;
        }

        public final double getSlope() {
            return this.slope;
        }

        public final double getIntercept() {
            return this.intercept;
        }
    }

    /**
     * zipCode3 holds the first 3 characters, zipCode5 the next 4, address the rest or an empty
     * string, and reversed whether a CC7 appeared.
     */
    public static final class ZipResult {
        private final String zipCode3;
        private final String zipCode5;
        private final String address;
        private final boolean reversed;

        public ZipResult(String zipCode3, String zipCode5, String address, boolean reversed) {
            kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(zipCode3, "ZipCpde3");
            kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(zipCode5, "ZipCode5");
            kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(address, "Address");
            this.zipCode3 = zipCode3;
            this.zipCode5 = zipCode5;
            this.address = address;
            this.reversed = reversed;
        }

        public final String getZipCode3() {
            return this.zipCode3;
        }

        public final String getZipCode5() {
            return this.zipCode5;
        }

        public final String getAddress() {
            return this.address;
        }

        public final boolean getReversed() {
            return this.reversed;
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }
    }
}
