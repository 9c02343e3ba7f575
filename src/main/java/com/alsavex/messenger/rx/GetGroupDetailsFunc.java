/*
 * One shared stateless Func1 that maps a group id string to the backend get-group-details
 * observable; a non-String input throws ClassCastException.
 */
package com.alsavex.messenger.rx;

import com.alsavex.messenger.backend.BackendUtils;

import rx.functions.Func1;

final class GetGroupDetailsFunc implements Func1 {
  private static final GetGroupDetailsFunc INSTANCE = new GetGroupDetailsFunc();

  private GetGroupDetailsFunc() {
  }

  public static Func1 create() {
    return INSTANCE;
  }

  @Override public Object call(final Object inputValue) {
    return BackendUtils.constructGetGroupDetailsObservable((String) inputValue);
  }
}
