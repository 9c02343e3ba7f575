package com.alsavex.common.library.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import com.alsavex.common.library.Analytics;

public class ScreenMetrics {
    private static ScreenMetrics instance;

    public int densityDpi;
    public float density;

    /**
     * The size of the default display as reported by Display#getSize
     */
    public Point screenSize = new Point();

    /**
     * The real size of the default display (Display#getSize below API 17)
     */
    public Point realScreenSize = new Point();

    private Context appContext;

    private ScreenMetrics(Context context) {
        this.appContext = context.getApplicationContext();
        readDensityDpi(context);
        readDensity(context);
        readScreenSize(context);
    }

    /**
     * The values are read once, on the first call. Later calls return that same instance with the
     * same values.
     */
    public synchronized static ScreenMetrics getInstance(Context context) {
        // The application context is always used, the given one is ignored
        context = Analytics.getContext();
        if (instance == null) {
            instance = new ScreenMetrics(context.getApplicationContext());
        }
        return instance;
    }

    public int dpToPx(int dp) {
        // Adding 0.5 before the cast rounds positive results to the nearest pixel. For example,
        // 3dp at density 1.5 gives 4.5 + 0.5, which is 5px.
        return (int) (density * dp + 0.5f);
    }

    public float pxToDp(float px) {
        // The result stays a float, so no rounding offset is added. For example, 10px at density 3
        // gives about 3.33.
        return px / density;
    }

    private void readDensityDpi(Context context) {
        densityDpi = context.getResources().getDisplayMetrics().densityDpi;
    }

    private void readDensity(Context context) {
        density = context.getResources().getDisplayMetrics().density;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void readRealSize(Display display) {
        display.getRealSize(realScreenSize);
    }

    private void readSize(Display display) {
        // getRealSize exists only from API 17. Below that, realScreenSize holds the same value as
        // screenSize.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            readRealSize(display);
        } else {
            display.getSize(realScreenSize);
        }
    }

    private void readScreenSize(Context context) {
        Point size = new Point();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // getSize leaves out system decorations such as the navigation bar, so it can be smaller
        // than realScreenSize.
        display.getSize(size);
        screenSize = size;

        readSize(display);
    }

}
