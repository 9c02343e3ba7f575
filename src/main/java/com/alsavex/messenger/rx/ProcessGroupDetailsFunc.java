/*
 * Maps each GetGroupDetailsResponse through JoinGroupTask.checkpointStage2 and emits its return
 * value; the unchecked cast throws ClassCastException if upstream emits another type.
 */
package com.alsavex.messenger.rx;

import rx.functions.Func1;

final class ProcessGroupDetailsFunc implements Func1 {
  private final JoinGroupTask joinTask;

  private ProcessGroupDetailsFunc(final JoinGroupTask joinTask) {
    this.joinTask = joinTask;
  }

  public static Func1 create(final JoinGroupTask joinTask) {
    return new ProcessGroupDetailsFunc(joinTask);
  }

  @Override public Object call(final Object inputValue) {
    return joinTask.checkpointStage2((com.alsavex.messenger.backend.Api.GetGroupDetailsResponse) inputValue);
  }
}
