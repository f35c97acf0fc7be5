package app.util;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.CharacterSetECI;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;

import app.core.AppLog;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

public abstract class ImageHelper
{
    /**
     * Keys combine the resolved URI with the requested width and height, for example
     * "/sdcard/a.jpg-200-100". Entries are never removed, so every cached bitmap stays referenced
     * while the class is loaded. Access is not synchronized.
     */
    private static final Map bitmapCache = new HashMap();

    /**
     * Maps old asset URIs to their current locations. Lookups fall back to the URI itself, and
     * only one level of mapping is applied; no target is also a key.
     */
    private static final Map ASSET_REDIRECTS = new HashMap();
    static {
        // Creatures:
        ASSET_REDIRECTS.put("file:///android_asset/icons/img_affe.jpg", "file:///android_asset/creatureimages/img_affe.jpg");
        ASSET_REDIRECTS.put("file:///android_asset/icons/img_alpaca.jpg", "file:///android_asset/creatureimages/img_alpaca.jpg");
        ASSET_REDIRECTS.put("file:///android_asset/icons/img_dog.jpg", "file:///android_asset/creatureimages/img_dog.jpg");
        ASSET_REDIRECTS.put("file:///android_asset/icons/img_eagle.jpg", "file:///android_asset/creatureimages/img_eagle.jpg");
        ASSET_REDIRECTS.put("file:///android_asset/icons/img_giraffe.jpg", "file:///android_asset/creatureimages/img_giraffe.jpg");
        ASSET_REDIRECTS.put("file:///android_asset/icons/img_goose.jpg", "file:///android_asset/creatureimages/img_goose.jpg");
        ASSET_REDIRECTS.put("file:///android_asset/icons/img_meerkat.jpg", "file:///android_asset/creatureimages/img_meerkat.jpg");
        ASSET_REDIRECTS.put("file:///android_asset/icons/img_pig.jpg", "file:///android_asset/creatureimages/img_pig.jpg");
        ASSET_REDIRECTS.put("file:///android_asset/icons/img_reptile.jpg", "file:///android_asset/creatureimages/img_reptile.jpg");
        ASSET_REDIRECTS.put("file:///android_asset/icons/img_rheabird.jpg", "file:///android_asset/creatureimages/img_rheabird.jpg");
        ASSET_REDIRECTS.put("file:///android_asset/icons/img_tiger.jpg", "file:///android_asset/creatureimages/img_tiger.jpg");
        // Icons:
        ASSET_REDIRECTS.put("file:///android_asset/icons/basic2-103.png", "file:///android_asset/icons/customer.png");
        ASSET_REDIRECTS.put("file:///android_asset/icons/basic2-019.png", "file:///android_asset/icons/discount.png");
        ASSET_REDIRECTS.put("file:///android_asset/icons/basic2-248.png", "file:///android_asset/icons/protocol.png");
        ASSET_REDIRECTS.put("file:///android_asset/icons/basic2-018.png", "file:///android_asset/icons/payed.png");
        ASSET_REDIRECTS.put("file:///android_asset/icons/basic2-158.png", "file:///android_asset/icons/home.png");
        ASSET_REDIRECTS.put("file:///android_asset/icons/basic2-030.png", "file:///android_asset/icons/clock.png");
        ASSET_REDIRECTS.put("file:///android_asset/icons/basic2-250.png", "file:///android_asset/icons/scale.png");
        ASSET_REDIRECTS.put("file:///android_asset/icons/iso_table4.png", "file:///android_asset/objects_iso/iso_table_4.png");
    }

    /**
     * Uses the bounds measured by a decode with inJustDecodeBounds. Example: a 4000x3000 image
     * with a 500x500 request has halves 2000x1500; 1500/1 > 500 gives 2, 750 > 500 gives 4, then
     * 375 and 500 are not above 500, so 4 is returned and the image decodes at 1000x750.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
    {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            // A negative request means the dimension is unbounded. Example: 1200x900 with width -1
            // and height 300 has half height 450; 450 > 300 gives 2, then 225 stops the loop, so
            // the result is 2.
            if (reqWidth < 0) {
                reqWidth = Integer.MAX_VALUE;
            }
            if (reqHeight < 0) {
                reqHeight = Integer.MAX_VALUE;
            }
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Double inSampleSize while the halved image is still larger than the requested size.
            while ((halfHeight / inSampleSize) > reqHeight || (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    private static String resolveAssetAlias(String uri)
    {
        String result = (String)ASSET_REDIRECTS.get(uri);
        // Unmapped input, including null, is returned unchanged.
        return (result == null ? uri : result);
    }

    /**
     * The bitmap is recycled after compressing, so callers must not draw or reuse it afterwards. A
     * null bitmap gives null.
     */
    public static byte[] bitmapToBytes(Bitmap bitmap, Bitmap.CompressFormat format, int quality)
    {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(format, quality, stream);
        byte[] byteArray = stream.toByteArray();
        bitmap.recycle();
        return byteArray;
    }

    public static Bitmap createBarcodeBitmap(String data, BarcodeFormat type, int width, int height)
    {
        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix bitMatrix;
        // Non-positive sizes fall back to 400 wide and 120 high. Encoding errors, such as content
        // the chosen format cannot hold, are logged and give null.
        if (height <= 0) {
            height = 120;
        }
        try {
            if (width <= 0) {
                width = 400;
            }
            bitMatrix = writer.encode(data, type, width, height);
            final Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // Pixels are copied one by one from the bit matrix: set bits become black and clear
            // bits white.
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    bmp.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
            return bmp;

        } catch (Exception e) {
            e.printStackTrace();
            AppLog.errorTagged("Speedy", "ImageHelper.createBarcodeBitmap: " + e.getClass().toString() + " " + e.getMessage());
        }
        return null;
    }

    /**
     * Uses error correction level M and UTF-8 for the content. The bitmap takes the matrix size,
     * which can exceed the requested size when the content needs more modules. RGB_565 has no
     * alpha channel.
     */
    public static Bitmap createQrcodeBitmap(String contents, int size)
    {
        try {
            Map allHints = new EnumMap(EncodeHintType.class);
            allHints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
            allHints.put(EncodeHintType.CHARACTER_SET, CharacterSetECI.UTF8.name());
            QRCodeWriter QRCodeEncoder = new QRCodeWriter();
            BitMatrix bitMatrix = QRCodeEncoder.encode(contents, BarcodeFormat.QR_CODE, size, size, allHints);
            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();
            final Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    bmp.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
            return bmp;

        } catch (Exception e) {
            AppLog.errorTagged("Speedy", "ImageHelper.createQrcodeBitmap: " + e.getClass() + " " + e.getMessage());
        }
        return null;
    }

    /**
     * Returns null for a null or empty URI, a missing asset or a missing file, logging the latter
     * two; the caller must close a returned stream.
     */
    public static InputStream openInputStream(Context context, String uri)
    {
        String imageName = resolveAssetAlias(uri);
        if (imageName == null || imageName.length() == 0) {
            return null;
        }
        if (imageName.startsWith("file:///android_asset/")) {
            imageName = imageName.substring(22);
            try {
                return context.getAssets().open(imageName);
            } catch (IOException e) {
                AppLog.errorTagged("Speedy", "Exception in ImageHelper (Assets): " + e.getClass().toString() + " " + e.getMessage());
                return null;
            }
        }
        try {
            return new FileInputStream(imageName);
        } catch (FileNotFoundException e) {
            AppLog.infoTagged("Speedy", "ImageHelper: File '" + imageName + "' not found.");
            return null;
        }
    }

    /**
     * Ignores null streams and swallows close errors so that cleanup never throws.
     */
    private static void closeQuietly(InputStream in)
    {
        if (in == null) {
            return;
        }
        try {
            in.close();
        } catch (IOException e) {
            // Nothing more to do when closing fails.
        }
    }

    public static String loadAsBase64(Context context, String uri)
    {
        // Reads the image (asset or file) and returns its bytes base64 encoded.
        uri = resolveAssetAlias(uri);
        // The URI is resolved again inside openInputStream, which changes nothing because no alias
        // target is itself a key.
        InputStream in = openInputStream(context, uri);

        ByteArrayOutputStream o = new ByteArrayOutputStream();
        try {
            int i;
            // Reads one byte at a time into memory, so the whole image is held as bytes before it
            // is encoded.
            while ((i = in.read()) != -1) {
                o.write(i);
            }
        } catch (Exception e) {
            // On errors the bytes read so far are encoded.
        }
        closeQuietly(in);
        return Utility.base64Encode(o.toByteArray(), false);
    }

    /**
     * Builds a matrix for each EXIF orientation; normal, undefined and unknown values give the
     * identity matrix. The flip cases combine a rotation with a horizontal mirror applied after
     * it.
     */
    private static Matrix createExifMatrix(int orientation)
    {
        Matrix matrix = new Matrix();
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
            matrix.preRotate(90);
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
            matrix.preRotate(180);
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
            matrix.preRotate(270);
        } else if (orientation == ExifInterface.ORIENTATION_FLIP_HORIZONTAL) {
            matrix.setScale(-1, 1);
        } else if (orientation == ExifInterface.ORIENTATION_FLIP_VERTICAL) {
            matrix.preRotate(180);
            matrix.postScale(-1, 1);
        } else if (orientation == ExifInterface.ORIENTATION_TRANSPOSE) {
            matrix.preRotate(90);
            matrix.postScale(-1, 1);
        } else if (orientation == ExifInterface.ORIENTATION_TRANSVERSE) {
            matrix.preRotate(-90);
            matrix.postScale(-1, 1);
        }
        return matrix;
    }

    /**
     * Returns a new bitmap with the source's size and config, and the source is left untouched.
     * Alpha is kept and each color channel becomes 255 minus its value, so (alpha 255, 200, 10,
     * 50) becomes (255, 55, 245, 205).
     */
    public static Bitmap invertBitmap(Bitmap uri)
    {
        if (uri == null) {
            return null;
        }
        Bitmap bm = Bitmap.createBitmap(uri.getWidth(), uri.getHeight(), uri.getConfig());

        // x counts rows and y counts columns here, so getPixel(y, x) reads column y of row x.
        for (int x = 0, height = uri.getHeight(); x < height; x++) {
            for (int y = 0, width = uri.getWidth(); y < width; y++) {
                final int pixelColor = uri.getPixel(y, x);
                int pixelColor2 = Color.argb(Color.alpha(pixelColor), 255 - Color.red(pixelColor),
                                                                      255 - Color.green(pixelColor),
                                                                      255 - Color.blue(pixelColor));
                bm.setPixel(y, x, pixelColor2);
            }
        }
        return bm;
    }

    /**
     * True only when every channel of every pixel is exactly 0 or 255, with alpha ignored, so pure
     * red (255, 0, 0) also passes. A null bitmap gives false, and an empty bitmap gives true.
     */
    public static boolean isBlackAndWhite(Bitmap bitmap)
    {
        if (bitmap == null) {
            return false;
        }
        for (int x = 0, height = bitmap.getHeight(); x < height; x++) {
            for (int y = 0, width = bitmap.getWidth(); y < width; y++) {
                final int pixelColor = bitmap.getPixel(y, x);
                final int red = Color.red(pixelColor);
                final int green = Color.green(pixelColor);
                final int blue = Color.blue(pixelColor);
                if ((red != 255 && red != 0) ||
                        (green != 255 && green != 0) ||
                        (blue != 255 && blue != 0)) {
                    // The color is not black or white!
                    return false;
                }
            }
        }
        return true;
    }

    public static Bitmap loadImage(Context context, String uri, int width, int height)
    {
        // Always uses the cache.
        return loadImageWithCache(context, uri, width, height, true);
    }

    public static Bitmap loadImageWithCache(Context context, String uri, int width, int height, boolean withCache)
    {
        // The image is scaled down to fit the given width and height; if both are negative
        // it is decoded at full size. Images from files are rotated by their EXIF orientation
        // and cached by path and size.

        if (uri == null || uri.isEmpty()) {
            return null;
        }

        uri = resolveAssetAlias(uri);
        // For example "/sdcard/p.jpg-300--1" for a width of 300 and a height of -1; different
        // requested sizes for one image are cached separately.
        String cacheKey = uri + '-' + width + '-' + height;

        if (withCache) {
            Bitmap bitmap = (Bitmap) bitmapCache.get(cacheKey);
            if (bitmap != null) {
                return bitmap;
            }
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // If either dimension is non-negative, the bounds are measured first; when both are
        // negative, inSampleSize stays at its default and the image decodes at full size.
        if (width >= 0 || height >= 0) {
            InputStream inputStream = openInputStream(context, uri);
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inputStream, null, options);
            closeQuietly(inputStream);
            // Calculate inSampleSize
            options.inSampleSize = calculateInSampleSize(options, width, height);
        }

        // Decode bitmap with specified size:
        options.inJustDecodeBounds = false;
        // A new stream is opened because the bounds pass has already consumed the first one.
        InputStream decodeInput = openInputStream(context, uri);
        Bitmap bitmap = BitmapFactory.decodeStream(decodeInput, null, options);
        closeQuietly(decodeInput);

        if (bitmap == null) {
            return null;
        }
        // Asset images skip the EXIF step and are never put into the cache, so each call decodes
        // them again.
        if (!uri.startsWith("file:///android_asset")) {
            int rotation = ExifInterface.ORIENTATION_NORMAL;
            try {
                // ExifInterface reads the tag from the file path; a read error leaves the
                // orientation normal, so the bitmap is returned unrotated.
                rotation = new ExifInterface(uri).getAttributeInt(
                        ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            } catch (IOException e) {
                AppLog.warnTagged("Speedy", "ImageHelper.loadImage: Error trying to rotate image "
                        + "(it might not have EXIF data or is an app asset). "
                        + e.getClass() + " " + e.getMessage());
            }
            if (rotation != ExifInterface.ORIENTATION_UNDEFINED && rotation != ExifInterface.ORIENTATION_NORMAL) {
                Matrix matrix = createExifMatrix(rotation);
                // The transformed copy replaces the decoded bitmap, and filtering is enabled so
                // that rotated pixels are interpolated; the untransformed bitmap is not recycled.
                bitmap = Bitmap.createBitmap(
                        bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
            if (withCache) {
                bitmapCache.put(cacheKey, bitmap);
            }
        }
        return bitmap;
    }

    /**
     * Only header fields such as outWidth, outHeight and outMimeType are filled, and no pixels are
     * allocated. Null means the stream could not be opened; if decoding fails, outWidth and
     * outHeight are -1.
     */
    public static BitmapFactory.Options getImageOptions(Context context, String uri)
    {
        uri = resolveAssetAlias(uri);
        InputStream inputStream = openInputStream(context, uri);
        if (inputStream == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(inputStream, null, options);
        closeQuietly(inputStream);
        return options;
    }

    public static boolean saveBitmapAsJpeg(Bitmap bitmap, String pathAndFile)
    {
        // The file is overwritten at JPEG quality 80. Any exception, such as a missing directory
        // or a null bitmap, is logged and gives false.
        try (FileOutputStream outputStream = new FileOutputStream(pathAndFile, false)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
            return true;
        } catch (Exception e) {
            AppLog.errorTagged("Speedy", "ImageHelper.saveImageToFile: failed with " + e.getClass() + ' ' + e.getMessage());
        }
        return false;
    }
}
