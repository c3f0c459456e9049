/*
 * Static helpers for the legacy camera API. They choose a preview size near a target aspect ratio,
 * turn the preview to match the screen rotation, and size a view so it covers a target area at a
 * preview size's ratio.
 */
package com.qc.ailed.util;

import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;
import android.view.WindowManager;

import java.util.Iterator;
import java.util.List;

public final class CameraUtil {
    public static Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h, boolean isPortrait) {
        int targetHeight = h;
        int targetWidth = w;
        // In portrait the target sides are swapped, so its ratio is compared against each size's
        // width over height as listed.
        if (isPortrait) {
            targetWidth = h;
            targetHeight = w;
        }

        double ASPECT_TOLERANCE = 0.15D;
        double targetRatio = (double)targetWidth / (double)targetHeight;
        Camera.Size optimalSize = null;
        double maxA = 0.0D;
        Iterator<Camera.Size> iterator = sizes.iterator();

        while(iterator.hasNext()) {
            Camera.Size size = iterator.next();
            double ratio = (double)size.width / (double)size.height;
            double area = (double)(size.width * size.height);
            // Keeps the largest size within 0.15 of the target ratio: for a 1080 by 1920 portrait
            // target the ratio is 1.778, so 1280 by 720 qualifies and 640 by 480 (1.333) does not.
            if (Math.abs(ratio - targetRatio) < ASPECT_TOLERANCE && area > maxA) {
                optimalSize = size;
                maxA = area;
            }
        }

        // No size matches the aspect ratio: fall back to the largest one
        if (optimalSize == null) {
            maxA = 0.0D;
            Iterator<Camera.Size> fallbackIterator = sizes.iterator();

            while (fallbackIterator.hasNext()) {
                Camera.Size sizex = fallbackIterator.next();
                double areax = (double)(sizex.width * sizex.height);
                if (areax > maxA) {
                    optimalSize = sizex;
                    maxA = areax;
                }
            }
        }

        // An empty list gives null.
        return optimalSize;
    }

    public static void setCameraDisplayOrientation(Context context, Camera camera) {
        int rotation;
        Camera.CameraInfo info = new Camera.CameraInfo();

        // Reads the facing and mounting orientation of camera id 0.
        Camera.getCameraInfo(0, info);

        int degree = 0;
        // Maps the display rotation constants to degrees. Any other value counts as 0.
        switch (((WindowManager) (context.getSystemService(Context.WINDOW_SERVICE))).getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_0:
                degree = 0;
                break;
            case Surface.ROTATION_90:
                degree = 90;
                break;
            case Surface.ROTATION_180:
                degree = 180;
                break;
            case Surface.ROTATION_270:
                degree = 270;
                break;
            default:
                degree = 0;
                break;
        }

        // Front camera preview is mirrored
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            int twice = degree + info.orientation;
            rotation = twice % 360;
            // Example: a front camera mounted at 270 with the display at 0 gives 270, then 360
            // minus 270, so 90.
            rotation = (360 - rotation) % 360;
        } else {
            // Adding 360 keeps the result non-negative: a mount of 90 and a display of 270 give
            // 180.
            rotation = (info.orientation - degree + 360) % 360;
        }


        camera.setDisplayOrientation(rotation);
    }

    public static int[] fitAspectRatio(Camera.Size selectedSize, int w, int h, boolean isPortrait) {
        int[] result = new int[2];
        double ratio;
        if (isPortrait) {
            ratio = (double) selectedSize.height / selectedSize.width;
        } else {
            ratio = (double) selectedSize.width / selectedSize.height;
        }

        double imageRatio = (double) w / (double) h;
        // The result keeps the preview ratio and covers w by h. A 1280 by 720 size in portrait
        // (0.5625) with 1200 by 1920 (0.625) is wider, so the width is 1200 and the height is
        // 2133.
        if (imageRatio > ratio) {
            result[0] = w;
            result[1] = (int) ((double) result[0] / (double) ratio);
        } else {
            result[1] = h;
            result[0] = (int) ((double) ratio * (double) result[1]);
        }

        return result;
    }
}
