/*
 * Screen that shows an AddToGroupView for one conversation, chosen by the
 * CONVERSATION_COMMUNICATION_ID intent extra, with an up button that acts like Back. The remaining
 * lifecycle overrides only log and then defer to the base class.
 */
package com.alsavex.messenger.messaging;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.alsavex.common.library.Log2;
import com.alsavex.messenger.R;

public class AddGroupMembersActivity extends AppCompatActivity {
    private static final String TAG = AddGroupMembersActivity.class.getSimpleName();
    private AddToGroupView membersView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log2.log(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.messaging_activity_add_group_members);

        // If the extra is absent, getStringExtra returns null and that null is passed on to
        // AddToGroupView.
        String conversationCommunicationId = getIntent().getStringExtra("CONVERSATION_COMMUNICATION_ID");
        // This runs after setContentView so that the root layout exists for findViewById.
        membersView = new AddToGroupView((ViewGroup)findViewById(R.id.root), conversationCommunicationId);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The toolbar's up arrow arrives as android.R.id.home. It is handled as a Back press
            // and the event is consumed.
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    protected void onPause() {
        Log2.log(TAG, "onPause");
        super.onPause();
    }

    protected void onResume() {
        Log2.log(TAG, "onResume");
        super.onResume();
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Log2.log(TAG, "onRestore");
        super.onRestoreInstanceState(savedInstanceState);
    }
}
