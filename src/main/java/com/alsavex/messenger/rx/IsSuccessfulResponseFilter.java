/*
 * Predicate for the stage-one create-group pipeline: returns CreateGroupTask.isSuccessfulResponse
 * as a boxed Boolean, so responses with success false are dropped from the stream.
 */
package com.alsavex.messenger.rx;

import rx.functions.Func1;

final class IsSuccessfulResponseFilter implements Func1 {
  private final CreateGroupTask groupTask;

  private IsSuccessfulResponseFilter(final CreateGroupTask groupTask) {
    this.groupTask = groupTask;
  }

  public static Func1 create(final CreateGroupTask groupTask) {
    return new IsSuccessfulResponseFilter(groupTask);
  }

  @Override public Object call(final Object inputValue) {
    return groupTask.isSuccessfulResponse((com.alsavex.messenger.backend.Api.CreateGroupResponse) inputValue);
  }
}
