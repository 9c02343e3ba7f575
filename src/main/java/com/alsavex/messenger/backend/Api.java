/*
 * Defines the request and response shapes exchanged with the messenger backend as nested classes
 * with public fields, so a serializer can read and fill them directly. Every signed request except
 * user creation extends GenericRequest, so it carries the caller's cognitoId, a timeStamp string
 * and a SignatureInfo. User creation instead carries identity tokens. Most responses report a
 * success flag with a message, and static factories build the failure or outcome shapes with the
 * unused fields left null. Group calls share GroupFullInfo, while the object and S3 calls share
 * AWSSessionCredentials for returning temporary storage access.
 */
package com.alsavex.messenger.backend;

import java.util.List;
import java.util.Map;

/**
 * Holds no state of its own and serves only as the enclosing namespace, so every type is referred
 * to as Api.X.
 */
public class Api {
  /**
   * Reports only whether joining a group worked, with no group data attached.
   */
  public static class SubscribeToGroupResponse {
    public boolean success;
    public String errorMessage;

    public SubscribeToGroupResponse(boolean success, String errorMessage) {
      this.success = success;
      this.errorMessage = errorMessage;
    }

    // For deserialization.
    private SubscribeToGroupResponse() {

    }

    /**
     * The failure message is an empty string rather than null, so callers using this factory need
     * no null check. A deserialized response whose payload omits errorMessage still holds null.
     */
    public static SubscribeToGroupResponse failure() {
      return new SubscribeToGroupResponse(false, "");
    }
  }

  /**
   * Asks to join a group by presenting joinToken with the group's communication id. The signed
   * envelope comes from the inherited GenericRequest fields.
   */
  public static class SubscribeToGroupRequest extends GenericRequest {
    public String groupCommunicationId;
    public String joinToken;

    public SubscribeToGroupRequest(String cognitoId,
                                   String groupCommunicationId,
                                   String joinToken,
                                   String timeStamp,
                                   SignatureInfo signatureInfo) {
      super(cognitoId, timeStamp, signatureInfo);
      this.groupCommunicationId = groupCommunicationId;
      this.joinToken = joinToken;
    }

    // For deserialization.
    private SubscribeToGroupRequest() {
      // GenericRequest has no no-argument constructor, so every empty constructor here must pass
      // three nulls explicitly, and the fields are filled afterwards.
      super(null, null, null);
    }
  }

  /**
   * In the shape built by failure(), token is null.
   */
  public static class GetGroupJoinTokenResponse {
    public boolean success;
    public String errorMessage;
    public String token;

    public GetGroupJoinTokenResponse(boolean success, String errorMessage, String token) {
      this.success = success;
      this.errorMessage = errorMessage;
      this.token = token;
    }

    // For deserialization.
    private GetGroupJoinTokenResponse() {

    }

    public static GetGroupJoinTokenResponse failure() {
      return new GetGroupJoinTokenResponse(false, "", null);
    }
  }

  /**
   * disallow is a plain flag that goes to the backend unchanged. Being a primitive, it reads false
   * whenever it is not set.
   */
  public static class GetGroupJoinTokenRequest extends GenericRequest {
    public String groupCommunicationId;
    public boolean disallow;

    public GetGroupJoinTokenRequest(String cognitoId,
                                    String groupCommunicationId,
                                    boolean disallow,
                                    String timeStamp,
                                    SignatureInfo signatureInfo) {
      super(cognitoId, timeStamp, signatureInfo);
      this.groupCommunicationId = groupCommunicationId;
      this.disallow = disallow;
    }

    // For deserialization.
    private GetGroupJoinTokenRequest() {
      super(null, null, null);
    }
  }

  /**
   * Wraps one group's GroupFullInfo, which is null in the failure shape.
   */
  public static class GetGroupDetailsResponse {
    public boolean success;
    public String errorMessage;
    public GroupFullInfo info;

    public GetGroupDetailsResponse(boolean success, String errorMessage, GroupFullInfo info) {
      this.success = success;
      this.errorMessage = errorMessage;
      this.info = info;
    }

    // For deserialization.
    private GetGroupDetailsResponse() {

    }

    public static GetGroupDetailsResponse failure() {
      return new GetGroupDetailsResponse(false, "", null);
    }
  }

  public static class GetGroupDetailsRequest extends GenericRequest {
    public String groupCommunicationId;

    public GetGroupDetailsRequest(String cognitoId, String groupCommunicationId, String timeStamp,
                                  SignatureInfo signatureInfo) {
      super(cognitoId, timeStamp, signatureInfo);
      this.groupCommunicationId = groupCommunicationId;
    }

    // For deserialization.
    private GetGroupDetailsRequest() {
      super(null, null, null);
    }
  }

  /**
   * In the failure shape, groups is null rather than an empty list, so callers must check success
   * or null before iterating.
   */
  public static class GetGroupsForUserResponse {
    public boolean success;
    public String errorMessage;
    public List<GroupFullInfo> groups;

    public GetGroupsForUserResponse(boolean success, String errorMessage,
                                    List<GroupFullInfo> groups) {
      this.success = success;
      this.errorMessage = errorMessage;
      this.groups = groups;
    }

    // For deserialization.
    private GetGroupsForUserResponse() {

    }

    public static GetGroupsForUserResponse failure() {
      return new GetGroupsForUserResponse(false, "", null);
    }
  }

  /**
   * Adds no fields, so the user whose groups are wanted is identified only by the inherited
   * cognitoId.
   */
  public static class GetGroupsForUserRequest extends GenericRequest {
    public GetGroupsForUserRequest(String cognitoId, String timeStamp,
                                   SignatureInfo signatureInfo) {
      super(cognitoId, timeStamp, signatureInfo);
    }

    // For deserialization.
    private GetGroupsForUserRequest() {
      super(null, null, null);
    }
  }

  public static class AddGroupMembersResponse {
    public boolean success;
    public GroupFullInfo groupFullInfo;
    public String errorMessage;

    /**
     * Arguments come in the order success, errorMessage, groupFullInfo, which differs from the
     * field declaration order above. Positional calls must follow the constructor, not the fields.
     */
    public AddGroupMembersResponse(boolean success,
                                   String errorMessage,
                                   GroupFullInfo groupFullInfo) {
      this.success = success;
      this. groupFullInfo = groupFullInfo;
      this.errorMessage = errorMessage;
    }


    // For deserialization.
    private AddGroupMembersResponse() {

    }

    public static AddGroupMembersResponse failure() {
      return new AddGroupMembersResponse(false, "", null);
    }
  }

  /**
   * Carries the members to add inside a whole GroupFullInfo rather than as a bare id list.
   */
  public static class AddGroupMembersRequest extends GenericRequest {
    public GroupFullInfo groupFullInfo;

    public AddGroupMembersRequest(String cognitoId,
                                  GroupFullInfo groupFullInfo,
                                  String timeStamp,
                                  SignatureInfo signatureInfo) {
      super(cognitoId, timeStamp, signatureInfo);
      this.groupFullInfo = groupFullInfo;
    }

    // For deserialization.
    private AddGroupMembersRequest() {
      super(null, null, null);
    }
  }

  public static class CreateGroupResponse {
    public boolean success;
    public String errorMessage;
    public GroupFullInfo groupFullInfo;

    public CreateGroupResponse(boolean success, String errorMessage, GroupFullInfo groupFullInfo) {
      this.success = success;
      this.errorMessage = errorMessage;
      this.groupFullInfo = groupFullInfo;
    }

    // For deserialization.
    private CreateGroupResponse() {

    }

    public static CreateGroupResponse failure() {
      return new CreateGroupResponse(false, "", null);
    }
  }
  /**
   * keepHistory is a primitive boolean, so it can never be absent and an omitted value reads as
   * false.
   */
  public static class CreateGroupRequest extends GenericRequest {
    public boolean keepHistory;
    public GroupFullInfo info;

    public CreateGroupRequest(String cognitoId, GroupFullInfo info, boolean keepHistory,
                              String timeStamp,
                              SignatureInfo signatureInfo) {
      super(cognitoId, timeStamp, signatureInfo);
      this.info = info;
      this. keepHistory = keepHistory;
    }

    // For deserialization.
    private CreateGroupRequest() {
      super(null, null, null);
      // This matches the Java default, so a payload lacking keepHistory yields false.
      this.keepHistory = false;
    }
  }

  /**
   * Shared by the group requests and responses above. Members and owner are named by communication
   * ids, not cognito ids. With only the implicit constructor, callers fill the fields directly.
   */
  public static class GroupFullInfo {
    public String communicationId;
    public String displayName;
    public List<String> memberCommunicationIds;
    public String ownerCommunicationId;
  }

  public static class GetObjectResponse {
    public AWSSessionCredentials awsSessionCredentials;
    public boolean success;
    public String errorMessage;
    public String docid;
    public String s3Endpoint;
    public String bucketName;
    public String objectKey;

    /**
     * Takes the credentials first and the success flag second, unlike the other responses, which
     * lead with success.
     */
    public GetObjectResponse(AWSSessionCredentials awsSessionCredentials, boolean success, String
        errorMessage, String docid, String s3Endpoint, String bucketName, String objectKey) {
      this.awsSessionCredentials = awsSessionCredentials;
      this.success = success;
      this.errorMessage = errorMessage;
      this.docid = docid;
      this.s3Endpoint = s3Endpoint;
      this.bucketName = bucketName;
      this.objectKey = objectKey;
    }

    // For deserialization.
    private GetObjectResponse() {
    }

    /**
     * Only errorMessage is set, while the credentials and every S3 location field stay null. None
     * of them should be read unless success is true.
     */
    public static GetObjectResponse generateErrorResponse(String errorMessage) {
      return new GetObjectResponse(null, false, errorMessage, null, null, null, null);
    }
  }

  /**
   * Names the stored object by docid. Everything else travels in the inherited signed envelope.
   */
  public static class GetObjectRequest extends GenericRequest {
    public String docid;

    public GetObjectRequest(String cognitoId, String docid, String timeStamp,
                            SignatureInfo signatureInfo) {
      super(cognitoId, timeStamp, signatureInfo);
      this.cognitoId = cognitoId;
      this.docid = docid;
    }

    // For deserialization.
    private GetObjectRequest() {
      super(null, null, null);
    }
  }

  /**
   * Has no failure() factory, unlike the group responses, so every instance is built through this
   * constructor or deserialization.
   */
  public static class AppendReadACLResponse {
    public boolean success;
    public String errorMessage;

    public AppendReadACLResponse(boolean success, String errorMessage) {
      this.success = success;
      this.errorMessage = errorMessage;
    }

    // For deserialization.
    private AppendReadACLResponse() {

    }
  }

  /**
   * Lists the communication ids to add to the read list of the object named by docid.
   */
  public static class AppendReadACLRequest extends GenericRequest {
    public String docid;
    public List<String> readACLCommunicationIds;

    public AppendReadACLRequest(String cognitoId, String docid,
                                List<String> readACLCommunicationIds, String timeStamp,
                                SignatureInfo signatureInfo) {
      super(cognitoId, timeStamp, signatureInfo);
      this.docid = docid;
      this.readACLCommunicationIds = readACLCommunicationIds;
    }

    // For deserialization.
    private AppendReadACLRequest() {
      super(null, null, null);
    }
  }

  /**
   * Has no success flag or message. The outcome is told by objectAlreadyUploaded together with
   * which fields are set.
   */
  public static class AddObjectResponse {
    public AWSSessionCredentials awsSessionCredentials;
    public String docid;
    public String s3Endpoint;
    public String bucketName;
    public String objectKey;
    public boolean objectAlreadyUploaded;


    /**
     * For an object already stored, only docid and the flag are set. Credentials, endpoint, bucket
     * and key stay null, so callers must test objectAlreadyUploaded before using them.
     */
    public static AddObjectResponse createForAlreadyUploadedObject(String docid) {
      return new AddObjectResponse(null, docid, null, null, null, true);
    }

    /**
     * For an object not yet stored, credentials and the full S3 location are filled in and the
     * flag is false.
     */
    public static AddObjectResponse createForNonUploadedObject(AWSSessionCredentials credentials,
                                                               String docid, String s3Endpoint,
                                                               String bucketName,
                                                               String objectKey) {
      return new AddObjectResponse(credentials, docid, s3Endpoint, bucketName, objectKey, false);
    }

    /**
     * Private, so instances come only from the two factories or deserialization. This keeps the
     * flag consistent with which fields are null.
     */
    private AddObjectResponse(AWSSessionCredentials awsSessionCredentials, String
        docid, String s3Endpoint, String bucketName, String objectKey, boolean
                                objectAlreadyUploaded) {
      this.awsSessionCredentials = awsSessionCredentials;
      this.docid = docid;
      this.s3Endpoint = s3Endpoint;
      this.bucketName = bucketName;
      this.objectKey = objectKey;
      this.objectAlreadyUploaded = objectAlreadyUploaded;
    }

    // For deserialization.
    private AddObjectResponse() {
    }
  }

  /**
   * localDocid is the client's own id for the document, sent with the file extension. The response
   * carries a separate docid field.
   */
  public static class AddObjectRequest extends GenericRequest {
    public String localDocid;
    public String fileExtension;

    public AddObjectRequest(String cognitoId, String localDocid,
                            String fileExtension, String timeStamp,
                            SignatureInfo signatureInfo) {
      super(cognitoId, timeStamp, signatureInfo);
      this.localDocid = localDocid;
      this.fileExtension = fileExtension;
    }

    // For deserialization.
    private AddObjectRequest() {
      super(null, null, null);
    }
  }

  /**
   * Has the same storage fields as AddObjectResponse but no docid and no flag: just credentials
   * plus the endpoint, bucket and key for one operation.
   */
  public static class S3FileOperationResponse {
    public AWSSessionCredentials awsSessionCredentials;
    public String s3Endpoint;
    public String bucketName;
    public String objectKey;

    public S3FileOperationResponse(AWSSessionCredentials awsSessionCredentials, String s3Endpoint,
                                   String bucketName, String objectKey) {
      this.awsSessionCredentials = awsSessionCredentials;
      this.s3Endpoint = s3Endpoint;
      this.bucketName = bucketName;
      this.objectKey = objectKey;
    }

    // For deserialization.
    private S3FileOperationResponse() {
    }
  }

  /**
   * The access key, secret key and session token form one set. All three are absent wherever the
   * factories above pass null credentials.
   */
  public static class AWSSessionCredentials {
    public String awsAccessKey;
    public String awsSecretKey;
    public String sessionToken;

    public AWSSessionCredentials(String awsAccessKey, String awsSecretKey, String sessionToken) {
      this.awsAccessKey = awsAccessKey;
      this.awsSecretKey = awsSecretKey;
      this.sessionToken = sessionToken;
    }

    // For deserialization.
    private AWSSessionCredentials() {
    }
  }

  /**
   * localDocid, fileExtension and objectKey are all sent whatever operationType is, and nothing
   * here ties one to the other.
   */
  public static class S3FileOperationRequest extends GenericRequest {
    public OperationType operationType;
    public String localDocid;
    public String fileExtension;
    public String objectKey;

    public S3FileOperationRequest(String cognitoId, OperationType
        operationType, String localDocid, String fileExtension, String objectKey, String
                                      timeStamp,
                                  SignatureInfo signatureInfo) {
      super(cognitoId, timeStamp, signatureInfo);
      this.operationType = operationType;
      this.localDocid = localDocid;
      this.fileExtension = fileExtension;
      this.objectKey = objectKey;
    }

    // For deserialization.
    private S3FileOperationRequest() {
      super(null, null, null);
    }

    /**
     * The two storage operations a request can name.
     */
    public enum OperationType {
      PUT,
      GET
    }
  }

  public static class FriendFinderResponse {
    /**
     * Not set by the constructor, so it stays null until deserialization or a direct assignment
     * fills it.
     */
    public Map<String, String> loginIdToCommunicationIdMap;
    public String loginOpenidProvider;

    public FriendFinderResponse(String loginOpenidProvider) {
      this.loginOpenidProvider = loginOpenidProvider;
    }

    // For deserialization.
    private FriendFinderResponse() {

    }
  }

  /**
   * Sends phone numbers for matching against known users. The answer is a FriendFinderResponse.
   */
  public static class FriendFinderDigitsRequest extends GenericRequest {
    public List<String> friendsPhoneNumbers;

    public FriendFinderDigitsRequest(String cognitoId, List<String> friendsPhoneNumbers,
                                     String timeStamp, SignatureInfo signatureInfo) {
      super(cognitoId, timeStamp, signatureInfo);
      this.friendsPhoneNumbers = friendsPhoneNumbers;
    }

    // For deserialization.
    private FriendFinderDigitsRequest() {
      super(null, null, null);
    }
  }

  /**
   * Uses failureMessage rather than the errorMessage of the other responses. On success it also
   * returns the new user's communication credentials and a security token.
   */
  public static class CreateUserResponse {
    public boolean success;
    public String failureMessage;
    public String communicationId;
    public String communicationPassword;
    public String securityToken;
    public String debugMessage;

    private CreateUserResponse(boolean success, String failureMessage, String communicationId,
                               String communicationPassword, String securityToken,
                               String debugMessage) {
      this.success = success;
      this.failureMessage = failureMessage;
      this.communicationId = communicationId;
      this.communicationPassword = communicationPassword;
      this.securityToken = securityToken;
      this.debugMessage = debugMessage;
    }

    /**
     * Only failureMessage is set, and every credential field stays null.
     */
    public static CreateUserResponse createFailedResponse(String failureMessage) {
      return new CreateUserResponse(false /* success */, failureMessage, null,
          null, null, null);
    }

    /**
     * failureMessage is null on success, so here null means no failure, unlike the empty string
     * the group failure() factories use.
     */
    public static CreateUserResponse createSuccessResponse(String communicationId,
                                                           String communicationPassword,
                                                           String securityToken,
                                                           String debugMessage) {
      return new CreateUserResponse(true /* success */, null, communicationId,
          communicationPassword, securityToken, debugMessage);
    }

    // For deserialization.
    private CreateUserResponse() {

    }
  }

  /**
   * Does not extend GenericRequest, so it has no timeStamp or SignatureInfo. The caller is
   * identified by the Cognito and OpenID tokens instead.
   */
  public static class CreateUserRequest {
    public String cognitoId;
    public String cognitoIdToken;
    public String openIdProvider;
    public String openIdLoginId;
    public String openIdToken;

    public CreateUserRequest(String cognitoId, String cognitoIdToken, String openIdProvider,
                             String openIdLoginId, String openIdToken) {
      this.cognitoId = cognitoId;
      this.cognitoIdToken = cognitoIdToken;
      this.openIdProvider = openIdProvider;
      this.openIdLoginId = openIdLoginId;
      this.openIdToken = openIdToken;
    }
    // For deserialization.
    private CreateUserRequest() {

    }
  }

  /**
   * Base of every signed request. It has no no-argument constructor, so each subclass, including
   * its deserialization constructor, must call this one.
   */
  public static class GenericRequest {
    public String cognitoId;
    public String timeStamp;
    public SignatureInfo signatureInfo;
    public GenericRequest(String cognitoId, String timeStamp, SignatureInfo signatureInfo) {
      this.cognitoId = cognitoId;
      this.timeStamp = timeStamp;
      this.signatureInfo = signatureInfo;
    }
  }

  /**
   * Records how a request was signed: an algorithm name, a list of parameter strings and the
   * resulting signature.
   */
  public static class SignatureInfo {
    /**
     * The only algorithm name defined here that signature_algorithm can carry.
     */
    public static String HMAC_V1 = "HMAC_V1" ;

    public String signature_algorithm;
    public List<String> signature_params;
    public String signature;

    public SignatureInfo(String signature_algorithm, List<String> signature_params, String
        signature) {
      this.signature_algorithm = signature_algorithm;
      this.signature_params = signature_params;
      this.signature = signature;
    }

    // For deserialization.
    SignatureInfo() {
    }
  }
}
