package com.alsavex.messenger.social;

import android.view.View;

import com.alsavex.messenger.widgets.ContactPickerView;

/**
 * Runs when the invite header is bound, not on a click. It hands the bound header view to
 * onInviteHeaderBound.
 */
final class ShareListViewClickListener implements ContactPickerView.OnInviteHeaderBoundListener {

  private final ShareListView shareListView;

  private ShareListViewClickListener(ShareListView shareListView) {
    this.shareListView = shareListView;
  }

  public static ContactPickerView.OnInviteHeaderBoundListener create(ShareListView shareListView) {
    return new ShareListViewClickListener(shareListView);
  }

  @Override
  public void onInviteHeaderBound(View inviteHeaderView) {
    shareListView.onInviteHeaderBound(inviteHeaderView);
  }
}
