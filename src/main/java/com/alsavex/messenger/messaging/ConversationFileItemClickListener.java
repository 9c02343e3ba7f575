/*
 * Click listener that forwards each click to openFile on the ConversationFileItemView it wraps.
 */
package com.alsavex.messenger.messaging;

import android.view.View;

final class ConversationFileItemClickListener
  implements View.OnClickListener
{
  private final ConversationFileItemView fileItemView;

  private ConversationFileItemClickListener(ConversationFileItemView fileItemView)
  {
    this.fileItemView = fileItemView;
  }

  public static View.OnClickListener create(ConversationFileItemView view)
  {
    return new ConversationFileItemClickListener(view);
  }

  @Override
  public void onClick(View view)
  {
    // The clicked view is passed through so the item view can act on it.
    this.fileItemView.openFile(view);
  }
}
