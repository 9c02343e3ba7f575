/*
 * Same success check for the pipeline rebuilt from a saved stage-two response; a failed saved
 * response is dropped, so the resumed task completes without updating the stores.
 */
package com.alsavex.messenger.rx;

import rx.functions.Func1;

final class IsSuccessfulStage2ResponseFilter implements Func1 {
  private final CreateGroupTask groupTask;

  private IsSuccessfulStage2ResponseFilter(final CreateGroupTask groupTask) {
    this.groupTask = groupTask;
  }

  public static Func1 create(final CreateGroupTask groupTask) {
    return new IsSuccessfulStage2ResponseFilter(groupTask);
  }

  @Override public Object call(final Object inputValue) {
    return groupTask.isSuccessfulResponse((com.alsavex.messenger.backend.Api.CreateGroupResponse) inputValue);
  }
}
