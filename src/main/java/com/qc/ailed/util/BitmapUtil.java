/*
 * Singleton bitmap helpers. decodeFile first reads only the image bounds, derives a sample size
 * with calculateInSampleSize, then decodes the smaller image. readAssetAsPng decodes an asset,
 * stretches it to 650 by 650 and passes it to compressToPng for PNG bytes. scaleBitmap and
 * decodeResource stand alone.
 */
package com.qc.ailed.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public final class BitmapUtil {
    public static final BitmapUtil INSTANCE = new BitmapUtil();

    private BitmapUtil() {
    }

    public final int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        int height = options.outHeight;
        int width = options.outWidth;
        // An image no larger than the request on either side keeps a sample size of 1.
        if (height > reqHeight || width > reqWidth) {
            int heightRatio = Math.round((float) height / (float) reqHeight);
            int widthRatio = Math.round((float) width / (float) reqWidth);
            // The smaller ratio keeps both sides at least about the requested size: a 1000 by 2000
            // image asked for at 500 by 500 gives ratios 2 and 4, so the sample size is 2.
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        return inSampleSize;
    }

    public final Bitmap decodeResource(Context context, int resouce) {
        return BitmapFactory.decodeResource(context.getResources(), resouce);
    }

    public final Bitmap scaleBitmap(Bitmap bm, int newWidth, int newHeight) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = (float) newWidth / (float) width;
        float scaleHeight = (float) newHeight / (float) height;
        Matrix matrix = new Matrix();
        // The two factors are independent and may distort the aspect: 200 by 100 scaled to 100 by
        // 100 uses factors 0.5 and 1.0.
        matrix.postScale(scaleWidth, scaleHeight);
        return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
    }

    public final Bitmap decodeFile(File file, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This bounds-only pass fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file != null ? file.getAbsolutePath() : null, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        // Two bytes per pixel and no alpha, which is half the memory of ARGB_8888.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        return BitmapFactory.decodeFile(file != null ? file.getAbsolutePath() : null, options);
    }

    public final byte[] readAssetAsPng(Context context, String fileName) {
        AssetManager assetManager = context != null ? context.getAssets() : null;
        byte[] bytes = null;

        try {
            InputStream inputStream = assetManager != null ? assetManager.open(fileName) : null;

            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            if (inputStream != null) {
                inputStream.close();
            }

            // The fixed 650 by 650 size ignores the source aspect ratio.
            Bitmap scaleBitmap = Bitmap.createScaledBitmap(bitmap, 650, 650, true);
            bytes = compressToPng(scaleBitmap);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bytes;

    }

    public final byte[] compressToPng(Bitmap bitmap) {
        if (bitmap != null)

            try {
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                // The quality value is ignored for lossless PNG.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                os.flush();
                os.close();
                return os.toByteArray();
            } catch (Exception e) {
                return null;
            }
        return null;
    }
}
