/*
 * Adapts CreateGroupTask.addToDBAndNotifyMembers to an untyped RxJava Func1: each upstream value
 * is cast to a CreateGroupResponse, and the new group id string is emitted.
 */
package com.alsavex.messenger.rx;

import rx.functions.Func1;

final class AddToDbAndNotifyFunc implements Func1 {
  private final CreateGroupTask groupTask;

  private AddToDbAndNotifyFunc(final CreateGroupTask groupTask) {
    this.groupTask = groupTask;
  }

  public static Func1 create(final CreateGroupTask groupTask) {
    return new AddToDbAndNotifyFunc(groupTask);
  }

  @Override public Object call(final Object inputValue) {
    return groupTask.addToDBAndNotifyMembers((com.alsavex.messenger.backend.Api.CreateGroupResponse) inputValue);
  }
}
