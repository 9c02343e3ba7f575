/*
 * Declares the backend's HTTP endpoints for Retrofit, which generates the implementation. Each
 * method sends its Api request object as the body of a PUT to a versioned path. It yields the
 * matching Api response as an RxJava Observable.
 */
package com.alsavex.messenger.backend;

import retrofit2.http.Body;
import retrofit2.http.PUT;

import rx.Observable;

/**
 * Every endpoint uses PUT, including read-style calls such as getObject and getGroupDetails. The
 * paths are relative, so they resolve against the base URL Retrofit is built with.
 */
public interface BackendServiceStub {
  /**
   * The returned Observable does nothing until subscribed, and each subscription performs its own
   * request.
   */
  @PUT("v1/createUser") Observable<Api.CreateUserResponse> createUserObservable(@Body
                                                Api.CreateUserRequest request);
  @PUT("v1/createGroup") Observable<Api.CreateGroupResponse> createGroupObservable(@Body
                                                    Api.CreateGroupRequest request);
  @PUT("v1/friendFinderDigits") Observable<Api.FriendFinderResponse> friendFinderDigitsObservable(
      @Body Api.FriendFinderDigitsRequest request);
  @PUT("v1/getObject") Observable<Api.GetObjectResponse> getObjectObservable(@Body
                                                                Api.GetObjectRequest request);
  @PUT("v1/addObject") Observable<Api.AddObjectResponse> addObjectObservable(@Body
                                                    Api.AddObjectRequest request);
  @PUT("v1/appendReadACL") Observable<Api.AppendReadACLResponse> appendReadACLObservable(
      @Body Api.AppendReadACLRequest request);
  @PUT("v1/getGroupJoinToken") Observable<Api.GetGroupJoinTokenResponse> getGroupJoinTokenObservable(
      @Body Api.GetGroupJoinTokenRequest request);
  @PUT("v1/subscribeToGroup") Observable<Api.SubscribeToGroupResponse> subscribeToGroupObservable(
      @Body Api.SubscribeToGroupRequest request);
  @PUT("v1/getGroupDetails") Observable<Api.GetGroupDetailsResponse> getGroupDetailsObservable(
      @Body Api.GetGroupDetailsRequest request);
  @PUT("v1/getGroupsForUser") Observable<Api.GetGroupsForUserResponse> getGroupsForUserObservable(
      @Body Api.GetGroupsForUserRequest request);
  @PUT("v1/addGroupMembers") Observable<Api.AddGroupMembersResponse> addGroupMembersObservable(
      @Body Api.AddGroupMembersRequest request);
}
