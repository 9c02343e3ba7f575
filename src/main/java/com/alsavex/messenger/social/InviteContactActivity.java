/*
 * Lets the user pick unregistered contacts and sends each one an SMS invite, built from a string
 * resource, through the default SmsManager. onCreate loads only unregistered contacts into the
 * picker and keeps its bottom bar hidden; updateBottomBarVisibility shows the bar while at least
 * one contact is selected. onInviteClick leads to sendInvites, which may first ask for
 * confirmation. sendSmsInvites then sends the messages, shows a toast and logs the count.
 */
package com.alsavex.messenger.social;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.Toast;

import com.alsavex.common.library.Analytics;
import com.alsavex.common.library.Log2;
import com.alsavex.messenger.R;
import com.alsavex.messenger.widgets.ConfirmationDialog;
import com.alsavex.messenger.widgets.ContactPickerView;

import java.util.Collections;
import java.util.List;

public class InviteContactActivity extends AppCompatActivity {
  private static final String TAG = InviteContactActivity.class.getSimpleName();

  private ContactPickerView contactPicker;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.messaging_invite_contact_activity);
    contactPicker = (ContactPickerView) findViewById(R.id.contact_invite_picker);
    contactPicker.getToolbar().setTitle("SMS Invite");

    contactPicker.loadContacts(new ContactPickerDataProvider(this,
        Collections.singletonList(ContactPickerDisplayItem.ContactInfo.ContactType.UNREGISTERED_CONTACT)));
    contactPicker.setOnContactSelectionListener(InviteActivityListener.create(this));
    contactPicker.setOnActionListener(InviteClickListener.create(this));
    contactPicker.setBottomBarVisibility(View.GONE);
  }

  /**
   * Package-visible, so listener classes in this package can call it when the selection changes.
   */
  final void updateBottomBarVisibility() {
    if (contactPicker.getSelectedContactsList().size() > 0) {
      contactPicker.setBottomBarVisibility(View.VISIBLE);
    } else {
      contactPicker.setBottomBarVisibility(View.GONE);
    }
  }

  final void onInviteClick(View view) {
    sendInvites();
  }

  private void sendInvites() {
    final List<ContactPickerDisplayItem.ContactInfo> selectedContacts = contactPicker.getSelectedContactsList();
    // With no contact selected, nothing is sent and no dialog is shown.
    if (selectedContacts.size() == 0) return;

    // Show the dialog.
    ConfirmationDialog confirmationDialog = new ConfirmationDialog(this, "SMSINVITE");
    // When the dialog can be shown, sending waits for confirmation and the activity finishes after
    // either answer; when it cannot, invites go out at once and the activity stays open.
    if (confirmationDialog.canShowDialog()) {
      confirmationDialog.show("Invite will be sent via SMS.");
      confirmationDialog.setListener(new ConfirmationDialog.ConfirmationCallback() {
        @Override
        public void onConfirm() {
          // Both answers log the number of selected contacts before the activity finishes.
          Analytics.getInstance().logEvent("Invite", "SMSDialogueYes", selectedContacts.size());
          sendSmsInvites(selectedContacts);
          finish();
        }

        @Override
        public void onCancel() {
          Analytics.getInstance().logEvent("Invite", "SMSDialogueNo", selectedContacts.size());
          finish();
        }
      });
    } else {
      sendSmsInvites(selectedContacts);
    }
  }

  private void sendSmsInvites(List<ContactPickerDisplayItem.ContactInfo> contactsList) {
    Log2.i(TAG, "Invite list is " + contactsList);

    // Names are listed only for up to three contacts: three give 'Sent Invites to A, B, C', while
    // four give 'Sent Invites to 4 contacts'.
    final boolean showNames = contactsList.size() <= 3;
    final StringBuilder namesList = new StringBuilder();
    boolean first = true;

    // Send invite.
    SmsManager smsManager = SmsManager.getDefault();
    for (ContactPickerDisplayItem.ContactInfo contactInfo : contactsList) {
      // Sends one message per contact, each with the same invite text; no sent or delivery intents
      // are passed, so no result is reported back.
      smsManager.sendTextMessage(contactInfo.phoneNumber, null, this.getString(R.string.gallery_invite_message), null, null);
      if (showNames) {
        // The first name gets no separator; each later name is preceded by a comma and a space.
        if (!first) {
          namesList.append(", ");
        } else {
          first = false;
        }
        namesList.append(contactInfo.displayName);
      }
    }

    if (showNames) {
      Toast.makeText(this, "Sent Invites to " + namesList.toString(), Toast.LENGTH_LONG).show();
    } else {
      Toast.makeText(this, "Sent Invites to " + contactsList.size() + " contacts", Toast.LENGTH_LONG).show();
    }

    Analytics.getInstance().logEvent("Invite", "ActivitySMSSent", contactsList.size());
  }

  @Override
  public void onBackPressed() {
    Log2.i(TAG, "onBackPressed");
    // The default back handling runs only when collapseSearchView returns false, so an open search
    // is closed before the activity is left.
    if (!contactPicker.collapseSearchView()) {
      super.onBackPressed();
    }
  }

}
