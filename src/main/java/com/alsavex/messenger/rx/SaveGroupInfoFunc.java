/*
 * Map step that stores the placeholder GroupInfo and its conversation via
 * CreateGroupTask.saveGroupLocally, then emits the same GroupInfo to the request step.
 */
package com.alsavex.messenger.rx;

import rx.functions.Func1;

final class SaveGroupInfoFunc implements Func1 {
  private final CreateGroupTask groupTask;

  private SaveGroupInfoFunc(final CreateGroupTask groupTask) {
    this.groupTask = groupTask;
  }

  public static Func1 create(final CreateGroupTask groupTask) {
    return new SaveGroupInfoFunc(groupTask);
  }

  @Override public Object call(final Object inputValue) {
    return groupTask.saveGroupLocally((com.alsavex.common.library.database.GroupInfo) inputValue);
  }
}
