/*
 * Screen for editing the current trip. It shows the saved caption, offers to end the trip once it
 * has followers, and saves the caption before opening TripContactsPickerActivity. The picker runs
 * under request code 10. When it returns result 2 after saving followers, this screen finishes
 * too, so both close together.
 */
package com.alsavex.messenger.social;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.alsavex.common.library.Analytics;
import com.alsavex.common.library.Log2;
import com.alsavex.common.library.database.TripInfo;
import com.alsavex.common.library.database.TripInfoStore;
import com.alsavex.common.library.utils.TokenGenerator;
import com.alsavex.messenger.R;

public class UpdateTripActivity extends AppCompatActivity {

    public static final String TAG = UpdateTripActivity.class.getSimpleName();

    private Button finishTripButton;
    private Button contactButton;
    private TripInfo tripInfo;
    private EditText captionEditText;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log2.debug("UpdateTripActivity", "result code is : " + resultCode);
        // Going back from the picker returns RESULT_FIRST_USER, set in the picker's onCreate, so
        // this screen stays open; requests other than 10 go to the superclass.
        if (requestCode == 10) {
            if (resultCode == 2) {
                finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.messaging_activity_update_trip);
        finishTripButton = (Button) findViewById(R.id.finish_trip);
        contactButton = (Button)findViewById(R.id.contact_button);
        captionEditText = (EditText) findViewById(R.id.trip_caption);
        tripInfo = TripInfoStore.getInstance().getCurrentTrip();

        if (tripInfo != null && tripInfo.caption != null && !tripInfo.caption.isEmpty()) {
            captionEditText.setText(tripInfo.caption);
            captionEditText.setSelection(captionEditText.getText().length()); //Position the cursor
        }

        // The finish button is hidden, not removed, until the trip has at least one follower.
        if (tripInfo != null && tripInfo.followerCommunicationIdList != null && tripInfo.followerCommunicationIdList.size() > 0) {
                contactButton.setText("Update contacts to share trip videos with");
                finishTripButton.setVisibility(View.VISIBLE);
        } else {
                contactButton.setText("Select contacts to share trip videos with");
                finishTripButton.setVisibility(View.INVISIBLE);
            }

        finishTripButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.getInstance().trackEvent("Trip", "End");
                // Ends the trip in the store, then closes without saving whatever is in the
                // caption field.
                TripInfoStore.getInstance().endCurrentTrip();
                finish();
            }
        });

        contactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If no trip exists, a new one with a generated token is created so the caption
                // has a trip to belong to.
                if (tripInfo == null) {
                    tripInfo = new TripInfo(TokenGenerator.generateToken());
                }
                String caption = captionEditText.getText().toString().trim();
                if (caption != null) {
                    // The analytics event fires only when the trimmed caption differs from the
                    // saved one; an unchanged caption is still saved.
                    if (tripInfo.caption == null || !caption.equals(tripInfo.caption)) {
                        Analytics.getInstance().trackEvent("Trip", "CaptionSet");
                    }
                }
                tripInfo.caption = caption;
                // Saved before the picker starts, because the picker reads the trip back from the
                // store through getCurrentTrip.
                TripInfoStore.getInstance().updateCurrentTrip(tripInfo);

                Intent intent = new Intent(getApplicationContext(), TripContactsPickerActivity.class);
                startActivityForResult(intent, 10);
            }
        });
    }

}
