/*
 * Wraps CreateGroupTask.checkpointStage2 as a map step, so each backend response is recorded as
 * stage-two state and then passed on unchanged.
 */
package com.alsavex.messenger.rx;

import rx.functions.Func1;

final class CheckpointStage2Func implements Func1 {
  private final CreateGroupTask groupTask;

  private CheckpointStage2Func(final CreateGroupTask groupTask) {
    this.groupTask = groupTask;
  }

  public static Func1 create(final CreateGroupTask groupTask) {
    return new CheckpointStage2Func(groupTask);
  }

  @Override public Object call(final Object inputValue) {
    return groupTask.checkpointStage2((com.alsavex.messenger.backend.Api.CreateGroupResponse) inputValue);
  }
}
