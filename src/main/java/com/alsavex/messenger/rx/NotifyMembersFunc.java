/*
 * Map step that casts each input to a GetGroupDetailsResponse, passes it to
 * JoinGroupTask.addToDbAndNotify and emits whatever that method returns.
 */
package com.alsavex.messenger.rx;

import rx.functions.Func1;

final class NotifyMembersFunc implements Func1 {
  private final JoinGroupTask joinTask;

  private NotifyMembersFunc(final JoinGroupTask joinTask) {
    this.joinTask = joinTask;
  }

  public static Func1 create(final JoinGroupTask joinTask) {
    return new NotifyMembersFunc(joinTask);
  }

  @Override public Object call(final Object inputValue) {
    return joinTask.addToDbAndNotify((com.alsavex.messenger.backend.Api.GetGroupDetailsResponse) inputValue);
  }
}
