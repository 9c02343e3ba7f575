/*
 * Click listener that forwards each click and its view to ShareListView.onShareClicked. Instances
 * come only from create.
 */
package com.alsavex.messenger.social;

import android.view.View;

final class ShareListClickListener implements View.OnClickListener {

  private final ShareListView shareListView;

  private ShareListClickListener(ShareListView shareListView) {
    this.shareListView = shareListView;
  }

  public static View.OnClickListener create(ShareListView shareListView) {
    return new ShareListClickListener(shareListView);
  }

  @Override
  public void onClick(View v) {
    shareListView.onShareClicked(v);
  }
}
