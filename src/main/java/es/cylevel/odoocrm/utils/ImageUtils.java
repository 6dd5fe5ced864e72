/*
 * Turns base64 avatar data from the server into bitmaps, and crops a bitmap to a circle for
 * display.
 */
package es.cylevel.odoocrm.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.Base64;

/**
 * Avatars: the server sends them as base64 images.
 */
public class ImageUtils {

    /**
     * Decodes a base64 image; null when the data is not an image.
     */
    public static Bitmap decodeBitmap(String base64) {
        // Base64.decode throws IllegalArgumentException on malformed base64, while decodeByteArray
        // returns null for bytes that are not a decodable image.
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * The largest centred circle of the bitmap, transparent outside it.
     */
    public static Bitmap getCircleBitmap(Bitmap bitmap) {
        // The circle's diameter is the shorter side. For example, a 100 x 60 bitmap gives a 60 x
        // 60 output.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The opaque circle drawn first is the mask: with SRC_IN, the bitmap drawn next keeps only
        // the pixels inside the circle, so this order matters.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // Negative offsets centre the longer side. For 100 x 60, the bitmap starts at x = -20, y =
        // 0, which cuts 20 pixels from each side.
        canvas.drawBitmap(bitmap, (size - bitmap.getWidth()) / 2f, (size - bitmap.getHeight()) / 2f, paint);
        return output;
    }
}
