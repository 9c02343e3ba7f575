/*
 * Static helpers for the android.hardware.Camera API. They find a camera by facing, turn display
 * rotation and device orientation into preview and recording rotations, and dump camera parameters
 * to the log. They also map a tap on the preview to a focus rectangle in driver coordinates:
 * getFocusMatrix builds the view-to-driver matrix, and calculateTapArea applies it to a clamped
 * tap rectangle.
 */
package com.alsavex.camera.library.media;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

import com.alsavex.common.library.Log2;

import java.util.StringTokenizer;

public class CameraUtils
{
    private static final String TAG = CameraUtils.class.getSimpleName();

    public static int findCameraId(int cameraFacing)
    {
        int id = -1;

        final int numCameras = Camera.getNumberOfCameras();
        final CameraInfo ci = new CameraInfo();

        for (int i = 0; i < numCameras; i++)
        {
            Camera.getCameraInfo(i, ci);

            // Returns the first camera with the wanted facing. It gives -1 when none matches or
            // there are no cameras.
            if (ci.facing == cameraFacing)
            {
                id = i;
                break;
            }
        }

        return id;
    }

    private static int getDisplayRotation(Context context)
    {
        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final int rotation = windowManager.getDefaultDisplay().getRotation();
        // Stays 0 for any rotation value other than the four Surface constants.
        int degrees = 0;
        switch (rotation)
        {
            case Surface.ROTATION_0:
                degrees = 0;
                break; // Natural orientation
            case Surface.ROTATION_90:
                degrees = 90;
                break; // Landscape left
            case Surface.ROTATION_180:
                degrees = 180;
                break; // Upside down
            case Surface.ROTATION_270:
                degrees = 270;
                break;// Landscape right
        }

        return degrees;
    }

    public static int getDisplayOrientation(Context context, CameraInfo cameraInfo)
    {
        // See android.hardware.Camera.setDisplayOrientation for
        // documentation.
        int degrees = getDisplayRotation(context);
        int result;
        if (cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT)
        {
            // Front camera: the display rotation is added, then the result is negated because the
            // preview is mirrored. Sensor 270 with display 0 gives 270, then (360-270)%360 = 90.
            result = (cameraInfo.orientation + degrees) % 360;
            result = (360 - result) % 360; // compensate the mirror
        }
        else
        { // back-facing
            // Back camera: the display rotation is subtracted, and 360 is added to keep the result
            // non-negative. Sensor 90 with display 270 gives (90-270+360)%360 = 180.
            result = (cameraInfo.orientation - degrees + 360) % 360;
        }

        Log2.debug(TAG, "setdisplayorientation degrees " + degrees + " result " + result);

        return result;
    }

    public static int getOutputVideoRotation(Context context, CameraInfo cameraInfo, int orientation)
    {
        int result;
        if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN)
        {
            Log2.debug(TAG, "unknown orientatio. Using default screen rotation");
            // The fallback uses the display rotation in degrees (0, 90, 180 or 270) in place of a
            // sensed device orientation.
            orientation = getDisplayRotation(context);
        }
        else
        {
            // round to the closest 90 degrees
            orientation = ((orientation + 45) / 90) * 90;
        }

        if (cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT)
        {
            // The front camera subtracts the orientation, so sensor 270 with orientation 90 gives
            // 180. The back camera adds it, so sensor 90 with orientation 360 gives 90.
            result = (cameraInfo.orientation - orientation + 360) % 360;
        }
        else
        {
            result = (cameraInfo.orientation + orientation) % 360;
        }

        Log2.debug(TAG, "getOutputVideoRotation orientation " + orientation + " result " + result);

        return result;
    }

    public static void dumpParameters(Camera.Parameters params)
    {
        // flatten joins all parameters as key=value pairs separated by semicolons, so each token
        // is logged on its own line.
        String flattened = params.flatten();
        StringTokenizer tokenizer = new StringTokenizer(flattened, ";");
        Log.d(TAG, "Dump all camera parameters:");
        while (tokenizer.hasMoreElements())
        {
            Log.d(TAG, tokenizer.nextToken());
        }
    }

    public static int clamp(int x, int min, int max)
    {
        // Both bounds are inclusive. max is tested first, so it wins whenever x is above it.
        if (x > max) return max;
        if (x < min) return min;
        return x;
    }

    public static void logRect(RectF r, String name)
    {
        Log2.info(TAG, name + "=(" + r.left + "," + r.top + "," + r.right + "," + r.bottom + ")");
    }

    public static Rect toRect(RectF r)
    {
        Rect s = new Rect();
        // Each edge is rounded on its own, so the integer width can differ by one from the rounded
        // float width.
        s.left = Math.round(r.left);
        s.top = Math.round(r.top);
        s.right = Math.round(r.right);
        s.bottom = Math.round(r.bottom);
        return s;
    }

    /**
     * Convert from View coordinates to camera driver coordinates
     */
    public static Matrix getFocusMatrix(boolean mirror, int displayOrientation, int previewWidth, int previewHeight)
    {
        // The matrix is first built as the driver-to-view mapping: mirror, rotate by the display
        // orientation, scale the 2000-unit driver range to the preview size, then move the origin
        // to the preview centre. The inverse of that mapping is what gets returned.
        Matrix matrix = new Matrix();
        // Need mirror for front camera
        matrix.setScale(mirror ? -1 : 1, 1);
        matrix.postRotate(displayOrientation);
        // This is the value of overall scale (between -1000 and 1000)
        matrix.postScale(previewWidth / 2000f, previewHeight / 2000f);
        matrix.postTranslate(previewWidth / 2f, previewHeight / 2f);
        Matrix invertedMatrix = new Matrix();
        // With no mirror, rotation 0 and a 1000 x 2000 preview, the view centre (500, 1000) maps
        // to (0, 0), and the corner (1000, 2000) maps to (1000, 1000).
        matrix.invert(invertedMatrix);
        return invertedMatrix;
    }

    public static Rect calculateTapArea(int focusAreaWidth, int focusAreaHeight, float areaMultiple, int x, int y, int previewWidth, int previewHeight, Matrix matrixToFocusable)
    {
        // The area is scaled first, then centred on the tap and clamped inside the preview. A
        // 100x100 area with multiple 1.5 and a tap at (10, 300) in a 1000x2000 preview gives left
        // clamp(-65, 0, 850) = 0 and top 225, so the rect is (0,225)-(150,375).
        int areaWidth = (int) (focusAreaWidth * areaMultiple);
        int areaHeight = (int) (focusAreaHeight * areaMultiple);
        int left = clamp(x - areaWidth / 2, 0, previewWidth - areaWidth);
        int top = clamp(y - areaHeight / 2, 0, previewHeight - areaHeight);
        RectF uiRect = new RectF(left, top, left + areaWidth, top + areaHeight);
        logRect(uiRect, "UI focus rect");
        // mapRect replaces the rect with the bounding box of its mapped corners, so a rotated rect
        // stays axis-aligned.
        matrixToFocusable.mapRect(uiRect);
        logRect(uiRect, "Device focus rect");

        return toRect(uiRect);
    }

}
