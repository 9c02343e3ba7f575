/*
 * Finishes ShareMediaActivity when its share list reports close; ShareMediaActivity registers it
 * in onCreate.
 */
package com.alsavex.messenger.social;

final class ShareMediaCloseListener implements ShareListView.OnCloseListener {

  private final ShareMediaActivity activity;

  private ShareMediaCloseListener(ShareMediaActivity activity) {
    this.activity = activity;
  }

  public static ShareListView.OnCloseListener create(ShareMediaActivity activity) {
    return new ShareMediaCloseListener(activity);
  }

  @Override
  public void onClose() {
    activity.finish();
  }
}
