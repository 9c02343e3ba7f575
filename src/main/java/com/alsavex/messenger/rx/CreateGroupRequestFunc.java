/*
 * Wraps CreateGroupTask.createGroupObservable for flatMap: each placeholder GroupInfo becomes the
 * backend create-group request observable, and its responses are merged downstream.
 */
package com.alsavex.messenger.rx;

import rx.functions.Func1;

final class CreateGroupRequestFunc implements Func1 {
  private final CreateGroupTask groupTask;

  private CreateGroupRequestFunc(final CreateGroupTask groupTask) {
    this.groupTask = groupTask;
  }

  public static Func1 create(final CreateGroupTask groupTask) {
    return new CreateGroupRequestFunc(groupTask);
  }

  @Override public Object call(final Object inputValue) {
    return groupTask.createGroupObservable((com.alsavex.common.library.database.GroupInfo) inputValue);
  }
}
