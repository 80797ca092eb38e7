/*
 * Glide bitmap transformation that scales a source image evenly until it covers the requested
 * output size, then shifts it by the chosen fractions of the overflow before drawing it onto a
 * pooled bitmap. transform does the geometry and drawing. updateDiskCacheKey, equals and hashCode
 * each include both fractions, so Glide caches and reuses results separately for each crop
 * position.
 */
package ru.syvitro.skachat.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;
import com.bumptech.glide.util.Util;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

/**
 * Like centerCrop, scales the image to fill the target and crops the rest, but keeps the part at
 * the given fractions: (0, 0) keeps the top left, (0.5, 0.5) is centerCrop, (1, 0) the top right.
 */
public class PositionedCropTransformation extends BitmapTransformation {
    private static final String ID = "ru.syvitro.skachat.util.PositionedCropTransformation";
    /**
     * These bytes open the disk cache key, so the output is keyed apart from other transformations
     * that happen to write the same numbers.
     */
    private static final byte[] ID_BYTES = ID.getBytes(CHARSET);

    private final float xPercentage;
    private final float yPercentage;

    public PositionedCropTransformation(float xPercentage, float yPercentage) {
        this.xPercentage = xPercentage;
        this.yPercentage = yPercentage;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        // When the source already has the target size, it is returned as is and no pooled bitmap
        // is taken.
        if (toTransform.getWidth() == outWidth && toTransform.getHeight() == outHeight) {
            return toTransform;
        }

        final float scale;
        float dx = 0, dy = 0;
        // Compares the aspect ratios by cross-multiplying rather than dividing, so no float
        // rounding enters the choice. Example: a 200x100 source into 100x100 gives 200*100 >
        // 100*100, so the sides are cropped.
        if (toTransform.getWidth() * outHeight > outWidth * toTransform.getHeight()) {
            // Wider than the target: the sides are cropped.
            scale = (float) outHeight / (float) toTransform.getHeight();
            // The overflow is negative, so the shift moves the image left. For 200x100 into
            // 100x100: scale 1, overflow 100 - 200 = -100, and xPercentage 0.5 gives dx = -50,
            // which keeps the middle half.
            dx = (outWidth - toTransform.getWidth() * scale) * xPercentage;
        } else {
            // Taller than the target: top and bottom are cropped.
            scale = (float) outWidth / (float) toTransform.getWidth();
            // Example: 100x300 into 100x100 gives scale 1 and dy = -200 * yPercentage, so 0 keeps
            // the top and 1 keeps the bottom.
            dy = (outHeight - toTransform.getHeight() * scale) * yPercentage;
        }

        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        // The translation is applied after the scale, so the offsets are in output pixels. They
        // are cut to whole pixels after adding 0.5f.
        matrix.postTranslate((int) (dx + 0.5f), (int) (dy + 0.5f));

        // getConfig can return null, and ARGB_8888 is used then so the pool can still hand out a
        // bitmap.
        Bitmap.Config config = toTransform.getConfig() != null ? toTransform.getConfig() : Bitmap.Config.ARGB_8888;
        Bitmap result = pool.get(outWidth, outHeight, config);
        // Carries the source's alpha setting over to the pooled bitmap, which may have been used
        // before.
        TransformationUtils.setAlpha(toTransform, result);

        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(toTransform, matrix, new Paint(TransformationUtils.PAINT_FLAGS));
        // Detaches the canvas from the result before the result is handed back to Glide.
        canvas.setBitmap(null);
        return result;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(ID_BYTES);
        // Two 4-byte floats fill the 8-byte buffer, so a change in either fraction changes the
        // key.
        messageDigest.update(ByteBuffer.allocate(8).putFloat(xPercentage).putFloat(yPercentage).array());
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof PositionedCropTransformation) {
            PositionedCropTransformation other = (PositionedCropTransformation) o;
            // Exact float comparison matches the raw float bytes written into the cache key.
            return xPercentage == other.xPercentage && yPercentage == other.yPercentage;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Combines the class id with both fractions, consistent with equals.
        return Util.hashCode(ID.hashCode(), Util.hashCode(xPercentage, Util.hashCode(yPercentage)));
    }
}
