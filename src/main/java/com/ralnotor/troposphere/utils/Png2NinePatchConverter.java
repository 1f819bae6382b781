package com.ralnotor.troposphere.utils;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;

import com.ralnotor.troposphere.BaseApp;

/**
 * Converts data from a Bitmap into a NinePatchDrawable while preserving the image.
 */
class Png2NinePatchConverter {

    /**
     * Nine-patch information gathered from the frame of the image.
     */
    private static class Info9Patch {

        /**
         * The number of color segments.
         */
        int numColors;

        /**
         * The color of each segment, TRANSPARENT_COLOR or NO_COLOR.
         */
        int[] colors;

        /**
         * The number of horizontal dividers. xDivs array has this many elements.
         */
        int numXDivs;

        /**
         * An array of x coordinate pixels inside the patch that will be stretchable.
         */
        int[] xDivs;

        /**
         * The number of vertical dividers. yDivs array has this many elements.
         */
        int numYDivs;

        /**
         * An array of y coordinate pixels inside the patch that will be stretchable.
         */
        int[] yDivs;

        /**
         * The outer padding. Only the left, right, top, and bottom sides are used. The order of these elements is left, right, top, bottom.
         */
        public int[] padding = new int[4];

        /**
         * Return the left padding.
         * 
         * @return The left padding.
         */
        public int getPaddingLeft() {
            return padding[0];
        }

        /**
         * Return the right padding.
         * 
         * @return The right padding.
         */
        public int getPaddingRight() {
            return padding[1];
        }

        /**
         * Return the top padding.
         * 
         * @return The top padding.
         */
        public int getPaddingTop() {
            return padding[2];
        }

        /**
         * Return the bottom padding.
         * 
         * @return The bottom padding.
         */
        public int getPaddingBottom() {
            return padding[3];
        }
    }

    private static final int UNKNOWN_ERROR = 1;

    private static final int NO_ERROR = 0;

    private static final int TRANSPARENT_COLOR = 0;

    private static final int TICK_TYPE_NONE = 0;

    private static final int TICK_TYPE_TICK = 1;

    private static final int TICK_TYPE_LAYOUT_BOUNDS = 2;

    /**
     * Frame colors
     */
    private static final int COLOR_WHITE = 0xFFFFFFFF;

    private static final int COLOR_TICK = 0xFF000000;

    private static final int COLOR_LAYOUT_BOUNDS_TICK = 0xFFFF0000;

    /**
     * Marker for a segment that isn't a single color
     */
    private static final int NO_COLOR = 0x00000001;

    /**
     * States while scanning an edge
     */
    private static final int TICK_START = 0;

    private static final int TICK_INSIDE_1 = 1;

    private static final int TICK_OUTSIDE_1 = 2;

    /**
     * Converts the given bitmap in a NinePatchDrawable
     * 
     * @param in
     *            The provided bitmap
     * @param name
     *            The name of the NinePatchDrawable
     * @return The resulting NinePatchDrawable
     */
    static NinePatchDrawable convert(Bitmap in, String name) {

        int width = in.getWidth();
        int height = in.getHeight();

        // the image without its one-pixel frame
        Bitmap out = Bitmap.createBitmap(in, 1, 1, width - 2, height - 2);
        // These equal the original dimensions, so each div array has one slot per frame pixel.
        width = out.getWidth() + 2;
        height = out.getHeight() + 2;
        int xDivsSize = out.getWidth() + 2;
        int yDivsSize = out.getHeight() + 2;

        int[] xDivs = new int[xDivsSize];
        int[] yDivs = new int[yDivsSize];
        int[] xDivsLength = new int[] {0};
        int[] yDivsLength = new int[] {0};
        Info9Patch info = new Info9Patch();
        // -1 marks an unset slot. The padding step tests for it with < 0.
        memset(info.padding, -1, 4);
        memset(xDivs, -1, xDivsSize);
        memset(yDivs, -1, yDivsSize);
        int[] data = new int[width * height];
        in.getPixels(data, 0, width, 0, 0, width, height);
        int alpha;
        int first = data[0];
        // The corner pixel chooses the frame mode. Alpha 0 means a transparent frame; anything
        // else must be opaque white 0xFFFFFFFF.
        alpha = (first >> 24) & 0xff;
        boolean transparent = alpha == TRANSPARENT_COLOR;
        // One buffer collects messages from all four scans. Any text in it makes the running scan
        // fail at its next non-tick pixel, and convert then throws.
        StringBuilder errorMsg = new StringBuilder();

        // Each side needs at least one content pixel plus the frame.
        if (width < 3 || height < 3) {
            throw new IllegalArgumentException();
        } else if (!transparent) {
            if (((first >> 24) & 0xff) != 0xff || ((first >> 16) & 0xff) != 0xff
                    || ((first >> 8) & 0xff) != 0xff || (first & 0xff) != 0xff) {
                throw new IllegalArgumentException();
            }
        }

        // Look for left and right pads
        if (get_horizontal_ticks(data, 0, width, xDivsSize, transparent, true, 0 /* left */,
                1 /* right */, errorMsg, xDivsLength, true, xDivs, 1.0f) != NO_ERROR) {
            // This scans the top row. It requires at least one black run, allows several, and adds
            // a start/end pair to xDivs for each run, in content coordinates.
            throw new IllegalArgumentException();
        }

        // Look for top and bottom pads
        if (get_vertical_ticks(data, width, 0 /* left */, height, yDivsSize, transparent, true,
                0 /* top */, 1 /* bottom */, errorMsg, yDivsLength, true, yDivs, 1.0f) != NO_ERROR) {
            // This scans the left column the same way into yDivs.
            throw new IllegalArgumentException();
        }

        // Look for left and right pads
        if (get_horizontal_ticks(data, height - 1, width, xDivsSize, transparent, false,
                0 /* left */, 1 /* right */, errorMsg, null, false, info.padding, 1.0f) != NO_ERROR) {
            // This scans the bottom row. It is optional and allows one run at most, written to
            // padding[0] and padding[1].
            throw new IllegalArgumentException();
        }

        // Look for top and bottom pads
        if (get_vertical_ticks(data, width, width - 1, height, yDivsSize, transparent, false,
                2 /* top */, 3 /* bottom */, errorMsg, null,
                false, info.padding, 1.0f) != NO_ERROR) {
            // This scans the right column into padding[2] and padding[3].
            throw new IllegalArgumentException();
        }

        info.numXDivs = xDivsLength[0];
        info.numYDivs = yDivsLength[0];
        info.xDivs = xDivs;
        info.yDivs = yDivs;

        // the padding marks give where the content starts and ends; an edge without them pads nothing
        for (int i = 0; i < 4; i += 2) {
            if (info.padding[i] < 0) {
                info.padding[i] = info.padding[i + 1] = 0;
            } else {
                // The end index becomes a distance from the far edge. For example, with width 12
                // (10 content pixels) and a run on content x 2..7, start is 2, end is 8, and the
                // right padding is 12 - 2 - 8 = 2. A run reaching the last pixel gives 0.
                info.padding[i + 1] = (i == 0 ? width : height) - 2 - info.padding[i + 1];
            }
        }

        // There is one patch column per div entry, plus a leading one when the first stretch run
        // doesn't start at 0. For example, content width 10 with xDivs {3,6} gives c = 3, covering
        // 0..3, 3..6 and 6..10.
        int c = xDivsLength[0];
        if (xDivs[0] != 0) {
            c += 1;
        }
        if (xDivs[info.numXDivs - 1] == width) {
            c -= 1;
        }
        int r = yDivsLength[0];
        if (yDivs[0] != 0) {
            r += 1;
        }
        if (yDivs[info.numYDivs - 1] == height) {
            r -= 1;
        }
        int colorsSize = c * r;

        // numColors is stored in the single byte array[3].
        if (colorsSize > 0x7f) {
            throw new IllegalArgumentException();
        }

        // The input bitmap is recycled, so callers must not use it after a successful convert.
        // Every exception above is thrown before this and leaves it intact.
        in.recycle();

        int outWidth, outHeight;
        outWidth = out.getWidth();
        outHeight = out.getHeight();

        info.numColors = colorsSize;
        info.colors = new int[colorsSize];

        // Fill in color information for each patch.

        int[] pixels = new int[outWidth * outHeight];
        out.getPixels(pixels, 0, outWidth, 0, 0, outWidth, outHeight);

        int i = 0;
        r = 0;

        // Patches are visited row by row, left to right, which is the order colors are written to
        // the chunk. r and c hold the start of the current patch and advance to its end.
        for (int rr = yDivs[0] == 0 ? 1 : 0; rr <= yDivsLength[0] && r < outHeight; rr++) {
            int top = r;
            int bottom = rr == yDivsLength[0] ? outHeight : yDivs[rr];
            c = 0;
            for (int cc = xDivs[0] == 0 ? 1 : 0; cc <= xDivsLength[0] && c < outWidth; cc++) {
                int left = c;
                int right = cc == xDivsLength[0] ? outWidth : xDivs[cc];
                // getColor bounds are inclusive, so right and bottom are made inclusive here.
                int color = getColor(pixels, outWidth, left, top, right - 1, bottom - 1);
                info.colors[i] = color;

                i++;
                c = right;
            }
            r = bottom;
        }

        // Chunk layout: flag and counts in bytes 0-3, padding at 12-27, then xDivs,
        // yDivs and colors as little-endian ints from offset 32
        int size = 32 + (xDivsLength[0] + yDivsLength[0] + colorsSize) * 4;
        byte[] array = new byte[size];

        // Bytes 4-11 and 28-31 stay zero. For example, two xDivs, two yDivs and nine colors give
        // 32 + 13 * 4 = 84 bytes.
        array[0] = 0x01;
        array[1] = (byte) info.numXDivs;
        array[2] = (byte) info.numYDivs;
        array[3] = (byte) info.numColors;
        memmove(array, info.getPaddingLeft(), 12);
        memmove(array, info.getPaddingRight(), 16);
        memmove(array, info.getPaddingTop(), 20);
        memmove(array, info.getPaddingBottom(), 24);

        int offset = 32;
        for (i = 0; i < info.numXDivs; i++) {
            memmove(array, info.xDivs[i], offset);
            offset += 4;
        }
        for (i = 0; i < info.numYDivs; i++) {
            memmove(array, info.yDivs[i], offset);
            offset += 4;
        }
        for (i = 0; i < info.numColors; i++) {
            memmove(array, info.colors[i], offset);
            offset += 4;
        }

        Rect padding = new Rect();
        padding.left = info.getPaddingLeft();
        padding.right = info.getPaddingRight();
        padding.top = info.getPaddingTop();
        padding.bottom = info.getPaddingBottom();

        return new NinePatchDrawable(/* Resources */BaseApp.getInstance().getResources(), out,
                array, padding, name);
    }

    /**
     * Transposition of memmove from C.
     * 
     * @param pointer
     *            Equivalent of the pointer
     * @param value
     *            Int to move into the byte array
     * @param offset
     *            Offset to write at
     */
    private static void memmove(byte[] pointer, int value, int offset) {
        // Writes the int little-endian. For example, 0x01020304 becomes bytes 04 03 02 01, and -1
        // becomes FF FF FF FF.
        for (int k = offset; k < offset + 4; k++) {
            pointer[k] = (byte) (value & 0x000000ff);
            value = value >> 8;
        }
    }

    /**
     * Transposition of memset from C.
     * 
     * @param pointer
     *            Equivalent of the pointer
     * @param fill
     *            Value to fill the int array with
     * @param count
     *            Number of elements to fill
     */
    private static void memset(int[] pointer, int fill, int count) {
        // Only the first count elements are filled.
        for (int k = 0; k < count; k++) {
            pointer[k] = fill;
        }
    }

    /**
     * Finds the marked regions along a horizontal edge.
     * 
     * @param image
     *            pixel buffer
     * @param offset
     *            index of the row to scan
     * @param rowSize
     *            number of pixels in the row
     * @param xDivsMaxLength
     *            max size of the xDivs array
     * @param transparent
     *            true if the frame is transparent rather than white
     * @param required
     *            true if there MUST be a mark on this edge
     * @param startPos
     *            index into xDivs for the start of the first region
     * @param endPos
     *            index into xDivs for the end of the first region
     * @param errorMsg
     *            buffer to fill with an error
     * @param xDivsLength
     *            [0] grows by 2 for each region found; may be null
     * @param multipleAllowed
     *            true if more than one region may be marked
     * @param xDivs
     *            xDivs array
     * @param widthScaleFactor
     *            Resized width will scale by this factor
     * @return
     *         0 success
     *         1 error
     */
    private static int get_horizontal_ticks(int[] image, int offset, int rowSize,
                                            int xDivsMaxLength, boolean transparent,
                                            boolean required, int startPos, int endPos,
                                            StringBuilder errorMsg, int[] xDivsLength,
                                            boolean multipleAllowed, int[] xDivs, float widthScaleFactor) {
        // Both slots start at -1, so an edge without a run leaves -1 for convert to read as "no
        // padding".
        xDivs[endPos] = -1;
        xDivs[startPos] = -1;

        // offset is a row index, and r is the index of that row's first pixel.
        int r = offset * rowSize;
        boolean oneFound = false;

        int[] rowToCheck = new int[xDivsMaxLength];

        // Fill with the first pixel of the edge
        int border = image[r];
        for (int k = 0; k < xDivsMaxLength; k++) {
            rowToCheck[k] = border;
        }

        // At factor 1 the frame pixels are copied directly. Otherwise each pixel goes to round(k *
        // factor), and a slot is filled only while it still holds the corner color. convert always
        // passes 1.0f.
        if (widthScaleFactor == 1.0f) {
            for (int k = 1; k < rowSize - 1; k++) {
                rowToCheck[k] = image[r + k];
            }
        } else {
            for (int k = 1; k < rowSize - 1; k++) {
                int color = image[r + k];
                int index = Math.round(k * widthScaleFactor);
                if (index >= 1 && index <= xDivsMaxLength - 1 && rowToCheck[index] == rowToCheck[0]) {
                    rowToCheck[index] = color;
                }
            }
        }

        int k = 1;
        int t = TICK_START;
        // The first and last pixels are corners and are never classified.
        while (k < xDivsMaxLength - 1) {
            int type = tickType(rowToCheck[k], transparent, errorMsg);

            if (TICK_TYPE_TICK == type) {
                if (t == TICK_START
                        || (t == TICK_OUTSIDE_1 && multipleAllowed)) {
                    // Start of a marked region
                    xDivs[startPos] = k - 1;
                    // The end is preset to the content width, so a run that reaches the last pixel
                    // ends there. Starts are stored as k - 1 in content coordinates, and ends as
                    // exclusive bounds.
                    xDivs[endPos] = xDivsMaxLength - 2;
                    if (xDivsLength != null) {
                        xDivsLength[0] += 2;
                    }
                    oneFound = true;
                    t = TICK_INSIDE_1;
                } else if (t == TICK_OUTSIDE_1) {
                    // A second run on a single-run edge is an error.
                    errorMsg.append("Can't have more than one marked region along edge");
                    xDivs[startPos] = k;
                    return UNKNOWN_ERROR;
                }
            } else {
                // Errors that tickType appends while still returning a tick are noticed only here,
                // at the next non-tick pixel.
                if (errorMsg.toString().length() != 0) {
                    xDivs[startPos] = k;
                    return UNKNOWN_ERROR;
                }

                if (t == TICK_INSIDE_1) {
                    // End of a marked region
                    xDivs[endPos] = k - 1;
                    // The next run goes into the next pair of slots.
                    endPos += 2;
                    startPos += 2;
                    t = TICK_OUTSIDE_1;
                }
            }

            k++;
        }

        // A required edge without any run fails.
        if (required && !oneFound) {
            errorMsg.append("No marked region found along edge");
            xDivs[startPos] = -1;
            return UNKNOWN_ERROR;
        }

        return NO_ERROR;

    }

    /**
     * Finds the marked regions along a vertical edge.
     * 
     * @param image
     *            pixel buffer
     * @param stride
     *            number of pixels in a row
     * @param offset
     *            index of the column to scan
     * @param rowCount
     *            number of pixels in the column
     * @param yDivsMaxLength
     *            max size of the yDivs array
     * @param transparent
     *            true if the frame is transparent rather than white
     * @param required
     *            true if there MUST be a mark on this edge
     * @param beginPos
     *            index into yDivs for the start of the first region
     * @param endPos
     *            index into yDivs for the end of the first region
     * @param errorMsg
     *            buffer to fill with an error
     * @param yDivsLength
     *            [0] grows by 2 for each region found; may be null
     * @param multipleAllowed
     *            true if more than one region may be marked
     * @param yDivs
     *            yDivs array
     * @param heightScaleFactor
     *            Resized height will scale by this factor
     * @return
     *         0 success
     *         1 error
     */
    private static int get_vertical_ticks(int[] image, int stride, int offset, int rowCount,
                                          int yDivsMaxLength, boolean transparent,
                                          boolean required, int beginPos, int endPos,
                                          StringBuilder errorMsg, int[] yDivsLength,
                                          boolean multipleAllowed, int[] yDivs, float heightScaleFactor) {
        // Mirrors get_horizontal_ticks. offset is a column index and stride steps down one row.
        yDivs[endPos] = -1;
        yDivs[beginPos] = -1;

        int[] columnToCheck = new int[yDivsMaxLength];

        // Fill with the first pixel of the edge
        int border = image[offset];
        for (int l = 0; l < yDivsMaxLength; l++) {
            columnToCheck[l] = border;
        }

        // Unlike the horizontal scan, resampling applies only below 1; any factor of 1 or more
        // copies pixels directly.
        if (heightScaleFactor < 1.0f) {
            for (int i = 1; i < rowCount - 1; i++) {

                int color = image[offset + stride * i];
                int index = Math.round(i * heightScaleFactor);
                if (index >= 1 && index <= yDivsMaxLength - 1 && columnToCheck[index] == columnToCheck[0]) {
                    columnToCheck[index] = color;
                }
            }
        } else {
            for (int i = 1; i < rowCount - 1; i++) {
                columnToCheck[i] = image[offset + stride * i];
            }
        }

        int motion = TICK_START;
        boolean oneFound = false;

        int k = 1;
        while (k < yDivsMaxLength - 1) {
            int type = tickType(columnToCheck[k], transparent, errorMsg);

            if (TICK_TYPE_TICK == type) {
                if (motion == TICK_START
                        || (motion == TICK_OUTSIDE_1 && multipleAllowed)) {
                    // Start of a marked region
                    yDivs[beginPos] = k - 1;
                    yDivs[endPos] = yDivsMaxLength - 2;
                    if (yDivsLength != null) {
                        yDivsLength[0] += 2;
                    }
                    oneFound = true;
                    motion = TICK_INSIDE_1;
                } else if (motion == TICK_OUTSIDE_1) {
                    // A second run on a single-run edge is an error.
                    errorMsg.append("Can't have more than one marked region along edge");
                    yDivs[beginPos] = k;
                    return UNKNOWN_ERROR;
                }
            } else {
                // Errors that tickType appends while still returning a tick are noticed only here.
                if (errorMsg.toString().length() != 0) {
                    yDivs[beginPos] = k;
                    return UNKNOWN_ERROR;
                }

                if (motion == TICK_INSIDE_1) {
                    // End of a marked region
                    yDivs[endPos] = k - 1;
                    beginPos += 2;
                    endPos += 2;
                    motion = TICK_OUTSIDE_1;
                }
            }

            k++;
        }

        // A required edge without any run fails.
        if (required && !oneFound) {
            errorMsg.append("No marked region found along edge");
            yDivs[beginPos] = -1;
            return UNKNOWN_ERROR;
        }
        return NO_ERROR;
    }

    /**
     * Returns the single color of a region, NO_COLOR if it holds more than one color, or
     * TRANSPARENT_COLOR if it is fully transparent. The bounds are inclusive.
     * 
     * @param data
     *            pixel buffer
     * @param rowLen
     *            buffer row length (bitmap width)
     * @return Color of the region
     */
    private static int getColor(int[] data, int rowLen, int left, int top, int right, int bottom) {
        int color;
        int alpha;

        // An empty region counts as transparent.
        if (left > right || top > bottom) {
            return TRANSPARENT_COLOR;
        }

        int r = top * rowLen;
        color = data[r + left];

        while (top <= bottom) {
            for (int i = left; i <= right; i++) {
                int c = data[r + i];
                alpha = (c >> 24) & 0xff;
                // When the first pixel is transparent, any transparent pixel matches whatever its
                // RGB. Otherwise ARGB must match exactly.
                if (((color >> 24) & 0xff) == TRANSPARENT_COLOR) {
                    if (alpha != TRANSPARENT_COLOR) {
                        // Not transparent, therefore not same color
                        return NO_COLOR;
                    }
                } else {
                    if (c != color) {
                        // Different colors, set to NO_COLOR
                        return NO_COLOR;
                    }
                }
            }
            top++;
            r += rowLen;
        }

        // All the same color!
        alpha = (color >> 24) & 0xff;
        // A fully transparent region reports 0 whatever its RGB bits.
        if (alpha == TRANSPARENT_COLOR) {
            return TRANSPARENT_COLOR;
        } else {
            return color;
        }
    }

    /**
     * Categorize a frame pixel
     * 
     * @param c
     *            Color to be categorized
     * @param transparent
     *            true if the frame is transparent rather than white
     * @param errorMsg
     *            Buffer to append an error to
     * @return The type of tick drawn with c
     */
    private static int tickType(int c, boolean transparent, StringBuilder errorMsg) {
        int byte3;
        if (transparent) {
            byte3 = (c >> 24) & 0xff;
            if (byte3 == 0) {
                return TICK_TYPE_NONE;
            }
            // A red layout-bounds pixel is not TICK_TYPE_TICK, so during a scan it ends or skips a
            // run like an unmarked pixel.
            if (c == COLOR_LAYOUT_BOUNDS_TICK) {
                return TICK_TYPE_LAYOUT_BOUNDS;
            }

            if (c == COLOR_TICK) {
                return TICK_TYPE_TICK;
            }

            // Error cases
            if (byte3 != 0xff) {
                // Partial alpha is an error in a transparent frame.
                errorMsg.append("Frame pixels must be either solid or transparent "
                        + "(not intermediate alphas)");
                return TICK_TYPE_NONE;
            }

            // Reached only by opaque colors other than exact black or red. The error is appended,
            // but the pixel still counts as a tick.
            if ((c & 0xff) != 0 || ((c >> 8) & 0xff) != 0 || ((c >> 16) & 0xff) != 0) {
                errorMsg.append("Ticks in transparent frame must be black or red");
            }
            return TICK_TYPE_TICK;
        }

        byte3 = (c >> 24) & 0xff;
        if (byte3 != 0xff) {
            // Partial alpha is recorded as an error, but classification continues.
            errorMsg.append("White frame must be a solid color (no alpha)");
        }

        if (c == COLOR_WHITE) {
            return TICK_TYPE_NONE;
        }

        if (c == COLOR_TICK) {
            return TICK_TYPE_TICK;
        }

        if (c == COLOR_LAYOUT_BOUNDS_TICK) {
            return TICK_TYPE_LAYOUT_BOUNDS;
        }

        // Error cases
        if ((c & 0xff) != 0 || ((c >> 8) & 0xff) != 0 || ((c >> 16) & 0xff) != 0) {
            // Other opaque colors are an error and count as unmarked.
            errorMsg.append("Ticks in white frame must be black or red");
            return TICK_TYPE_NONE;
        }

        // Reached only by a black pixel with partial alpha, whose error was already appended.
        return TICK_TYPE_TICK;
    }
}
