/*
 * Behaves exactly like NotifyMembersFunc: casts each input to GetGroupDetailsResponse and emits
 * JoinGroupTask.addToDbAndNotify's result, throwing ClassCastException on another type.
 */
package com.alsavex.messenger.rx;

import rx.functions.Func1;

final class NotifyMembersStage2Func implements Func1 {
  private final JoinGroupTask joinTask;

  private NotifyMembersStage2Func(final JoinGroupTask joinTask) {
    this.joinTask = joinTask;
  }

  public static Func1 create(final JoinGroupTask joinTask) {
    return new NotifyMembersStage2Func(joinTask);
  }

  @Override public Object call(final Object inputValue) {
    return joinTask.addToDbAndNotify((com.alsavex.messenger.backend.Api.GetGroupDetailsResponse) inputValue);
  }
}
