/*
 * Same as StoreGroupDetailsFunc: casts each input to GetGroupDetailsResponse and returns
 * JoinGroupTask.isSuccessfulResponse's boolean, storing nothing itself.
 */
package com.alsavex.messenger.rx;

import rx.functions.Func1;

final class StoreGroupDetailsStage2Func implements Func1 {
  private final JoinGroupTask joinTask;

  private StoreGroupDetailsStage2Func(final JoinGroupTask joinTask) {
    this.joinTask = joinTask;
  }

  public static Func1 create(final JoinGroupTask joinTask) {
    return new StoreGroupDetailsStage2Func(joinTask);
  }

  @Override public Object call(final Object inputValue) {
    return joinTask.isSuccessfulResponse((com.alsavex.messenger.backend.Api.GetGroupDetailsResponse) inputValue);
  }
}
