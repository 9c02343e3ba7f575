/*
 * Base activity that keeps its window without a title bar and full-screen. The fullscreen flag is
 * set on each resume and again whenever the window regains focus. Below KitKat the layout also
 * extends under the navigation bar; from KitKat on, the navigation bar is made translucent
 * instead.
 */
package com.alsavex.camera.library;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public abstract class FullScreenActivity2 extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must run before content is added. Subclasses therefore call
        // super.onCreate before setContentView, as CameraActivity does.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        applyFullScreen();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus)
        {
            applyFullScreen();
        }
    }

    private void applyFullScreen()
    {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Before KitKat lay out behind the navigation bar, from KitKat on make it translucent
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
        {
            hideSystemUi();
        }
        else
        {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }

    private void hideSystemUi()
    {
        // These layout flags let the content lay out as if the navigation bar were hidden and keep
        // that layout stable. They do not hide the bar itself.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }
}
