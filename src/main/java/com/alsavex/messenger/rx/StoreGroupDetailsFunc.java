/*
 * Returns the boolean from JoinGroupTask.isSuccessfulResponse for each GetGroupDetailsResponse;
 * nothing is stored here, and a wrong input type throws ClassCastException.
 */
package com.alsavex.messenger.rx;

import rx.functions.Func1;

final class StoreGroupDetailsFunc implements Func1 {
  private final JoinGroupTask joinTask;

  private StoreGroupDetailsFunc(final JoinGroupTask joinTask) {
    this.joinTask = joinTask;
  }

  public static Func1 create(final JoinGroupTask joinTask) {
    return new StoreGroupDetailsFunc(joinTask);
  }

  @Override public Object call(final Object inputValue) {
    return joinTask.isSuccessfulResponse((com.alsavex.messenger.backend.Api.GetGroupDetailsResponse) inputValue);
  }
}
