/*
 * Registered on EventBus only between onStart and onStop. The sticky RefreshEvent subscription
 * delivers an event posted earlier as soon as the activity registers, so the splash moves on at
 * once if start-up has already finished.
 */
package com.alsavex.gallery;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.widget.TextView;

import com.alsavex.common.library.EventPayloads;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The gallery's entry screen: shown until the start-up scripts have run (InitManager's sticky
 * RefreshEvent), then the gallery home.
 */
public class SplashScreenActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView label = new TextView(this);
        label.setText(getApplicationInfo().labelRes);
        label.setGravity(Gravity.CENTER);
        setContentView(label);
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // While the activity is stopped no event arrives; the sticky event is delivered again on
        // the next onStart.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onRefreshEvent(EventPayloads.RefreshEvent event) {
        // finish removes the splash so Back from the home does not return to it.
        startActivity(new Intent(this, VideoListActivity.class));
        finish();
    }
}
