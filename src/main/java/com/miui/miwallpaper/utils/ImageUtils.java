package com.miui.miwallpaper.utils;

import android.app.WallpaperColors;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import miuix.util.Log;

public class ImageUtils {
    private static final String TAG = "ImageUtils";
    /**
     * 100 * 1024 * 1024 = 104,857,600 bytes.
     */
    private static final int MAX_BITMAP_SIZE = 100 * 1024 * 1024; // 100MB
    private static final int SIGN_BITMAP_SIZE = 112;

    private ImageUtils() {
    }


    /**
     * Returns the drawable's own bitmap if it has one; otherwise it renders the drawable at its
     * intrinsic size. Returns null when there is no positive intrinsic size or the bitmap reaches
     * the limit. For example, 5120x5120 ARGB_8888 is exactly 104,857,600 bytes and is rejected.
     */
    public static Bitmap drawable2Bitmap(Drawable drawable) {
        if (drawable == null) return null;

        Bitmap bitmap = null;
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight(),
                    (drawable.getOpacity() != PixelFormat.OPAQUE)
                            ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);

            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            drawable.draw(canvas);
        }
        if (bitmap == null || bitmap.getByteCount() >= MAX_BITMAP_SIZE) {
            Log.getLogcatLogger().error(TAG, "bitmap is null or too large");
            return null;
        }

        return bitmap;
    }

    /**
     * A small software copy of the bitmap for BitmapSampleSignature. It is a new object each time,
     * so a wallpaper decoded again into the same bitmap is signed again. Null if there is nothing
     * to sign.
     */
    public static Bitmap getBitmapToSign(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
            return null;
        }
        Bitmap source = bitmap.getConfig() == Bitmap.Config.HARDWARE
                ? bitmap.copy(Bitmap.Config.ARGB_8888, false) : bitmap;
        float scale = (float) SIGN_BITMAP_SIZE / Math.max(source.getWidth(), source.getHeight());
        return Bitmap.createScaledBitmap(source, Math.max(1, Math.round(source.getWidth() * scale)),
                Math.max(1, Math.round(source.getHeight() * scale)), true);
    }

    /**
     * Decodes the file at the largest power-of-two sample size that keeps both sides at least
     * reqWidth x reqHeight. Null if the path is empty or the file cannot be decoded.
     */
    public static Bitmap decodeSampledBitmapFromPath(String path, int reqWidth, int reqHeight) {
        if (path == null || path.isEmpty()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    public static int getBitmapColorMode(Bitmap bitmap) {
        return getBitmapColorMode(WallpaperColors.fromBitmap(bitmap));
    }


    /**
     * Returns 2 when the colors support dark text, otherwise 0.
     */
    public static int getBitmapColorMode(WallpaperColors bitmapColors) {
        int mode = 0;
        if ((bitmapColors.getColorHints() & WallpaperColors.HINT_SUPPORTS_DARK_TEXT) == WallpaperColors.HINT_SUPPORTS_DARK_TEXT) {
            mode = 2;
        }
        return mode;
    }

    public static void saveBitmapToPNGFile(String filepath, Bitmap bitmap) {
        saveBitmapToFile(filepath, bitmap, Bitmap.CompressFormat.PNG);
    }

    public static void saveBitmapToJPEGFile(String filepath, Bitmap bitmap) {
        saveBitmapToFile(filepath, bitmap, Bitmap.CompressFormat.JPEG);
    }

    public static void saveBitmapToFile(String filepath, Bitmap bitmap, Bitmap.CompressFormat format) {
        if (bitmap == null) return;

        File file = new File(filepath);

        try (FileOutputStream stream = new FileOutputStream(file)) {
            // Quality 100; PNG ignores the quality value. Errors are logged, not thrown.
            bitmap.compress(format, 100, stream);
        } catch (Exception e) {
            Log.getLogcatLogger().error(TAG, e.getMessage());
        }
    }

    /**
     * Crop the center area of the bitmap based on the given aspect ratio
     *
     * @param origin      Original bitmap
     * @param aspectRadio target aspect ratio
     * @return new bitmap
     */
    public static Bitmap cropCenterBitmapByAspectRadio(Bitmap origin, float aspectRadio) {
        // Example: 1000x2000 at ratio 1.0 gives offset (2000 - 1000) / 2 = 500, so the result is
        // 1000x1000 starting at y = 500. When the ratios match, the same bitmap object is
        // returned.
        if (origin == null || origin.getHeight() == 0) {
            return null;
        }
        int width = origin.getWidth();
        int height = origin.getHeight();
        float bitmapRadio = (float) origin.getWidth() / origin.getHeight();
        if (bitmapRadio < aspectRadio) {
            int offsetHeight = (int) ((height - width / aspectRadio) / 2);
            return Bitmap.createBitmap(origin, 0, offsetHeight, width,
                    height - offsetHeight * 2);
        }
        if (bitmapRadio > aspectRadio) {
            // Example: 2000x1000 at ratio 0.5 gives offset (2000 - 500) / 2 = 750, so the result
            // is 500x1000.
            int offsetWidth = (int) ((width - height * aspectRadio) / 2);
            origin = Bitmap.createBitmap(origin, offsetWidth, 0, width - offsetWidth * 2,
                    height);
        }
        return origin;
    }

    /**
     * To prevent the app from crashing due to large Bitmap, use this method to create Bitmap
     *
     * @param width     Bitmap width
     * @param height    Bitmap height
     * @param rgbFormat Bitmap format
     * @return new bitmap
     */
    public static Bitmap createBitmapSafely(int width, int height, Bitmap.Config rgbFormat) {
        // Returns null instead of throwing when the allocation runs out of memory.
        Bitmap bitmap = null;
        try {
            bitmap = Bitmap.createBitmap(width, height, rgbFormat);
        } catch (OutOfMemoryError e) {
            Log.getLogcatLogger().error(TAG, "createBitmapSafely", e);
        }
        return bitmap;
    }

    /**
     * Get the rotation angle of the image
     *
     * @param is image inputstream
     * @return Image rotation angle
     */
    public static int getImageRotation(InputStream is) {
        // Walks the JPEG markers to the APP1 Exif block and reads the orientation tag from the
        // first IFD, returning 0, 90, 180 or 270. Any parse failure or missing tag gives 0. The
        // stream is consumed.
        if (is == null) {
            return 0;
        }
        // parse marker
        byte[] buffer = new byte[8];
        int length = 0;
        int marker;
        while (true) { // a image file contains a series of markers that identified by the code: 0xFF{Marker}
            // A failed read or a byte other than 0xFF ends the scan with length 0, which returns 0
            // below.
            if (read(is, buffer, 2) && (buffer[0] & 0xFF) == 0xFF) {
                marker = buffer[1] & 0xFF;

                if (marker == 0xFF) {
                    // padding byte, read the next marker
                    continue;
                }
                if (marker == 0xD8 || marker == 0x01) {
                    // 0xD8 is SOI (Start of image), these markers have no length,
                    // goto the next marker
                    continue;
                }
                if (marker == 0xD9 || marker == 0xDA) {
                    // 0xD9 is EOI (End Of image)
                    // 0xDA is SOS (Start of scan)
                    return 0;
                }

                // read the length of this marker
                if (!read(is, buffer, 2)) {
                    return 0;
                }
                // Segment lengths are big-endian and count their own two bytes.
                length = pack(buffer, 0, 2, false);
                if (length < 2) {
                    Log.getLogcatLogger().error(TAG, "Invalid length");
                    return 0;
                }
                length -= 2; // don't include the length bytes

                if (marker == 0xE1 && length >= 6) {
                    // 0xE1 is the EXIF Marker
                    if (!read(is, buffer, 6)) {
                        return 0;
                    }
                    // From here, length counts only the TIFF data after "Exif\0\0".
                    length -= 6;
                    if (pack(buffer, 0, 4, false) == 0x45786966   // 'Exif'
                            && pack(buffer, 4, 2, false) == 0) {  // '\0\0'
                        break; // if there is EXIF info, break the loop
                    }
                } // for other markers that are not EXIF marker, skip its contents

                try {
                    is.skip(length);
                } catch (IOException e) {
                    return 0;
                }
            } else {
                length = 0;
                break;
            }
        }

        // parse EXIF info
        if (!(length > 8)) {
            Log.getLogcatLogger().info(TAG, "Orientation not found");
            return 0;
        }
        byte[] jpeg = new byte[length];
        if (!read(is, jpeg, length)) {
            return 0;
        }

        boolean littleEndian;
        int magic = pack(jpeg, 0, 4, false);
        if (magic == 0x49492A00) {
            littleEndian = true;  // 'II*\0'
        } else if (magic == 0x4D4D002A) {
            littleEndian = false;  // 'MM\0*'
        } else {
            Log.getLogcatLogger().error(TAG, "Invalid byte order");
            return 0;
        }

        // The IFD offset is relative to the TIFF header. Adding 2 skips the entry count, so pos
        // points at the first entry and the count sits at pos - 2. The smallest valid offset is
        // therefore 8 + 2 = 10.
        int offset = pack(jpeg, 4, 4, littleEndian) + 2;
        if (!(offset >= 10 && offset <= length)) {
            Log.getLogcatLogger().error(TAG, "Invalid offset");
            return 0;
        }

        int pos = 0 + offset;
        length = length - offset;
        // Each IFD entry is 12 bytes: tag (2), type (2), count (4), value (4). The orientation
        // value sits in the first two value bytes, at pos + 8.
        int count = pack(jpeg, pos - 2, 2, littleEndian); // tag count
        while (count-- > 0 && length >= 12) { // parse every tag
            int tag = pack(jpeg, pos, 2, littleEndian);
            if (tag == 0x0112) {  // 0x0112 is orientation tag
                int orientation = pack(jpeg, pos + 8, 2, littleEndian);
                // Exif orientations 1, 3, 6 and 8 map to 0, 180, 90 and 270. Other values are
                // logged and the scan continues.
                if (orientation == 1) {
                    return 0;
                }

                if (orientation == 3) {
                    return 180;
                }
                if (orientation == 6) {
                    return 90;
                }
                if (orientation == 8) {
                    return 270;
                }
                Log.getLogcatLogger().info(TAG, "Unsupported orientation");
            }
            pos += 12;
            length -= 12;
        }
        Log.getLogcatLogger().info(TAG, "Orientation not found");
        return 0;
    }

    /**
     * True only when a single read call returns exactly length bytes.
     */
    private static boolean read(InputStream is, byte[] buffer, int length) {
        try {
            if (is.read(buffer, 0, length) != length) {
                return false;
            }
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    /**
     * Combines up to 4 bytes into an int; little-endian reads from the last byte backward. For
     * example, {0x12, 0x34} gives 0x1234 big-endian and 0x3412 little-endian.
     */
    private static int pack(byte[] bytes, int offset, int length, boolean littleEndian) {
        int step = 1;
        if (littleEndian) {
            offset += length - 1;
            step = -1;
        }

        int value = 0;
        while (length-- > 0) {
            value = (value << 8) | (bytes[offset] & 0xFF);
            offset += step;
        }
        return value;
    }


}
