/*
 * Hosts the group creation screen: onCreate sets the activity layout and hands its root view group
 * to a CreateGroupView kept in form. The pause, resume and restore overrides only log and then
 * call the superclass.
 */
package com.alsavex.messenger.messaging;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;

import com.alsavex.common.library.Log2;
import com.alsavex.messenger.R;

public class CreateGroupActivity extends AppCompatActivity {

    private static final String LOG_TAG = CreateGroupActivity.class.getSimpleName();

    private CreateGroupView form;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        Log2.info(LOG_TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // The layout must be set before the root view is looked up and passed to the form.
        this.setContentView(R.layout.messaging_activity_create_group);
        this.form = new CreateGroupView(
                (ViewGroup) this.findViewById(R.id.root));
    }
    @Override
    protected void onPause() {
        Log2.info(LOG_TAG, "onPause");
        super.onPause();
    }

    @Override
    protected void onResume() {
        Log2.info(LOG_TAG, "onResume");
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        Log2.info(LOG_TAG, "onRestore");
        super.onRestoreInstanceState(savedInstanceState);
    }

}
