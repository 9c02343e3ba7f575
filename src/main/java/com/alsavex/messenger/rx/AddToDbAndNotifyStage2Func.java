/*
 * Wraps the same CreateGroupTask.addToDBAndNotifyMembers call as a Func1 for the pipeline rebuilt
 * from a saved stage-two response; any other input type throws ClassCastException.
 */
package com.alsavex.messenger.rx;

import rx.functions.Func1;

final class AddToDbAndNotifyStage2Func implements Func1 {
  private final CreateGroupTask groupTask;

  private AddToDbAndNotifyStage2Func(final CreateGroupTask groupTask) {
    this.groupTask = groupTask;
  }

  public static Func1 create(final CreateGroupTask groupTask) {
    return new AddToDbAndNotifyStage2Func(groupTask);
  }

  @Override public Object call(final Object inputValue) {
    return groupTask.addToDBAndNotifyMembers((com.alsavex.messenger.backend.Api.CreateGroupResponse) inputValue);
  }
}
