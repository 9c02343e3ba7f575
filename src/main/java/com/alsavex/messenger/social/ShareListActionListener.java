/*
 * Forwards contact picker selection changes to ShareListView.updateViewVisibility so the share
 * view can refresh which parts it shows. Instances are built through create.
 */
package com.alsavex.messenger.social;

import com.alsavex.messenger.widgets.ContactPickerView;

final class ShareListActionListener implements ContactPickerView.OnContactSelectionListener {

  private final ShareListView shareListView;

  private ShareListActionListener(ShareListView shareListView) {
    this.shareListView = shareListView;
  }

  public static ContactPickerView.OnContactSelectionListener create(ShareListView shareListView) {
    return new ShareListActionListener(shareListView);
  }

  @Override
  public void onContactSelectionChanged() {
    shareListView.updateViewVisibility();
  }
}
