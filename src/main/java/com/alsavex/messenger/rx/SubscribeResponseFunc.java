/*
 * Binds one group id, so each SubscribeToGroupResponse from upstream is handed to
 * JoinGroupTask.handleSubscribeResponse together with that id, and the method's return value is
 * emitted downstream.
 */
package com.alsavex.messenger.rx;

import rx.functions.Func1;

final class SubscribeResponseFunc implements Func1 {
  private final JoinGroupTask joinTask;

  private final String groupId;

  private SubscribeResponseFunc(final JoinGroupTask joinTask, final String groupId) {
    this.joinTask = joinTask;
    this.groupId = groupId;
  }

  public static Func1 create(final JoinGroupTask joinTask, final String groupId) {
    return new SubscribeResponseFunc(joinTask, groupId);
  }

  @Override public Object call(final Object inputValue) {
    return joinTask.handleSubscribeResponse(groupId, (com.alsavex.messenger.backend.Api.SubscribeToGroupResponse) inputValue);
  }
}
