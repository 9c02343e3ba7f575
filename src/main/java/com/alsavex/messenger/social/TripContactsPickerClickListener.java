/*
 * Click listener that routes the picker's action to TripContactsPickerActivity.onDoneClicked,
 * which saves the selected followers; that activity registers it in onCreate.
 */
package com.alsavex.messenger.social;

import android.view.View;

final class TripContactsPickerClickListener implements View.OnClickListener {

   private final TripContactsPickerActivity activity;

   private TripContactsPickerClickListener(TripContactsPickerActivity activity) {
      this.activity = activity;
   }

   public static View.OnClickListener create(TripContactsPickerActivity activity) {
      return new TripContactsPickerClickListener(activity);
   }

   @Override
   public void onClick(View v) {
      activity.onDoneClicked(v);
   }
}
