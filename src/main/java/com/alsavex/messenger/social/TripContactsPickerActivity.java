/*
 * Lets the user choose which registered contacts follow the current trip. The picker opens with
 * the trip's existing followers selected. The done action, routed through
 * TripContactsPickerClickListener, saves the selection to the trip store and returns result 2,
 * which UpdateTripActivity treats as a cue to close as well.
 */
package com.alsavex.messenger.social;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.alsavex.common.library.Analytics;
import com.alsavex.common.library.database.TripInfo;
import com.alsavex.common.library.database.TripInfoStore;
import com.alsavex.common.library.utils.TokenGenerator;
import com.alsavex.messenger.R;
import com.alsavex.messenger.widgets.ContactPickerView;

import java.util.ArrayList;
import java.util.List;

public class TripContactsPickerActivity extends AppCompatActivity {

    public static final String TAG = TripContactsPickerActivity.class.getSimpleName();

    TripInfo tripInfo = null;
    private ContactPickerView contactPicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.messaging_activity_trip_contacts_picker);
        // The default result for any exit without a save; saveFollowers replaces it with 2.
        setResult(RESULT_FIRST_USER);

        contactPicker = (ContactPickerView) findViewById(R.id.auto_share_contact_picker);
        tripInfo = TripInfoStore.getInstance().getCurrentTrip();
        // Stays null when there is no current trip, and is passed to the picker as the initial
        // selection.
        List<String> followerIdList = null;
        if (tripInfo != null) {
            followerIdList = tripInfo.followerCommunicationIdList;
        }
        contactPicker.loadContactsWithSelection(new ContactPickerDataProvider(
                        this,
                        ContactPickerDisplayItem.ContactInfo.ContactType.getRegisteredTypes()),
                followerIdList);

        contactPicker.setOnActionListener(TripContactsPickerClickListener.create(this));
        contactPicker.getToolbar().setTitle("Select contacts");
    }

    final void onDoneClicked(View view) {
        saveFollowers();
    }

    public void saveFollowers() {

        List<String> idList = new ArrayList<>();

        List<ContactPickerDisplayItem.ContactInfo> selectedContacts = contactPicker.getSelectedContactsList();

        // An empty selection saves nothing and leaves the activity open.
        if (selectedContacts.size() > 0) {

            for (ContactPickerDisplayItem.ContactInfo info : selectedContacts) {
                idList.add(info.communicationId);
            }

            if (tripInfo == null) {
                // With no current trip, a new one with a generated token is created, so choosing
                // followers can start a trip.
                tripInfo = new TripInfo(TokenGenerator.generateToken());
            }

            // The selection replaces the previous follower list entirely, so deselected contacts
            // are dropped.
            tripInfo.followerCommunicationIdList = idList;

            TripInfoStore.getInstance().updateCurrentTrip(tripInfo);

            Analytics.getInstance().trackEvent("Trip", "FollowersSet", tripInfo.followerCommunicationIdList.size());

            setResult(2);

            Toast.makeText(getApplicationContext(), "Updated Trip", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back collapses an open search first, and leaves the activity only when nothing was
        // collapsed.
        if (!contactPicker.collapseSearchView()) {
            super.onBackPressed();
        }
    }
}
