/*
 * Builds signed backend requests as RxJava observables and chains them with S3 transfers for
 * media. A single Retrofit stub, created once when the class loads, serves every backend call.
 * Each request builder hands its signed fields to constructRequest, which reads the caller's
 * cognitoId and security token, stamps the current time, signs the values and then lets a lambda
 * build the concrete request. The stub call then goes through attachDefaultParams, so network work
 * runs on the io scheduler and results arrive on the Android main thread. The media helpers
 * flatMap a backend response into an S3 upload or download and concatenate the events into one
 * stream of Object.
 */
package com.alsavex.messenger.backend;

import com.amazonaws.auth.BasicSessionCredentials;
import com.alsavex.common.library.Analytics;
import com.alsavex.common.library.AppConfig;
import com.alsavex.common.library.JsonUtils;
import com.alsavex.common.library.Log2;
import com.alsavex.common.library.database.SelfInfoStore;
import com.alsavex.common.library.ssl.SslSocketFactoryProvider;
import com.alsavex.common.library.utils.SignatureUtils;
import com.alsavex.messenger.rx.ObjectCollector;
import com.alsavex.messenger.utils.S3Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.jackson.JacksonConverterFactory;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class BackendUtils {
    private static final String TAG = BackendUtils.class.getSimpleName();

    /**
     * The stub is initialized once at class load, so AppConfig and SslSocketFactoryProvider must
     * be ready before BackendUtils is first touched. A later change to the endpoint or the https
     * flag does not reach this stub.
     */
    private static BackendServiceStub sBackendServiceStub = initBackendServiceStub();

    private static BackendServiceStub initBackendServiceStub() {
        final String endpoint = AppConfig.getInstance().getEndpoint();
        final String baseUrl = (AppConfig.getInstance().isUseHttps() ? "https://" : "http://") +
                        endpoint + "/backend/public/";
        Log2.d(TAG, "baseUrl: " + baseUrl);

        // All traffic uses the socket factory and trust manager from SslSocketFactoryProvider
        // instead of the platform defaults.
        final OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder()
                .sslSocketFactory(SslSocketFactoryProvider.getInstance().getSocketFactory(),
                        SslSocketFactoryProvider.getInstance().getTrustManager());

        // The RxJava call adapter lets stub methods return Observable. The Jackson converter uses
        // the shared mapper from JsonUtils both to serialize requests and to parse responses.
        final Retrofit retrofit = new Retrofit.Builder()
                .client(okHttpClientBuilder.build())
                .baseUrl(baseUrl)
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(JacksonConverterFactory.create(JsonUtils.getMapper()))
                .build();

        return retrofit.create(BackendServiceStub.class);
    }

    public static Observable<Api.CreateUserResponse> constructCreateUserObservable(String cognitoId,
                                                                                   String cognitoIdToken,
                                                                                   String openIdProvider,
                                                                                   String openIdLoginId,
                                                                                   String openIdToken) {
        // This request is built directly, so it carries no timeStamp or signature.
        final Api.CreateUserRequest request = new Api.CreateUserRequest(
                cognitoId,
                cognitoIdToken,
                openIdProvider,
                openIdLoginId,
                openIdToken);
        // This call goes straight to the stub, so neither SelfInfoStore nor SignatureUtils is
        // consulted for it.
        return attachDefaultParams(sBackendServiceStub.createUserObservable(request));
    }

    public static Observable<Api.FriendFinderResponse> constructFriendFinderObservable(List<String> smsNumbersList) {
        // Only cognitoId and timeStamp are signed here; smsNumbersList travels in the request body
        // without entering the signature.
        final Api.FriendFinderDigitsRequest request = constructRequest(
                Collections.emptyList(),
                Collections.emptyList(),
                (cognitoId, timeStamp, signatureInfo) ->
                        new Api.FriendFinderDigitsRequest(cognitoId, smsNumbersList, timeStamp, signatureInfo)
        );
        return attachDefaultParams(sBackendServiceStub.friendFinderDigitsObservable(request));
    }

    private static Observable<Api.AddObjectResponse> constructAddObjectObservable(String localDocid,
                                                                                  String fileExtension) {
        // Keys and values are listed in matching order, so signed value n lines up with key n.
        // Here the signed values become [cognitoId, timeStamp, localDocid, fileExtension].
        final Api.AddObjectRequest request = constructRequest(Arrays.asList("localDocid", "fileExtension"),
                Arrays.asList(localDocid, fileExtension),
                (cognitoId, timeStamp, signatureInfo) ->
                        new Api.AddObjectRequest(cognitoId, localDocid, fileExtension, timeStamp, signatureInfo)
        );
        return attachDefaultParams(sBackendServiceStub.addObjectObservable(request));
    }

    public static Observable<Api.AppendReadACLResponse> constructAppendReadACLObservable(String docid,
                                                                                         final List<String> readAcl) {
        // readAcl is not among the signed values; only docid is added to the two default fields.
        final Api.AppendReadACLRequest request = constructRequest(Arrays.asList("docid"),
                Arrays.asList(docid),
                (cognitoId, timeStamp, signatureInfo) ->
                        new Api.AppendReadACLRequest(cognitoId, docid, readAcl, timeStamp, signatureInfo)
        );
        return attachDefaultParams(sBackendServiceStub.appendReadACLObservable(request));
    }

    /**
     * This is only used by constructDownloadMediaObservable, which adds the S3 download step after
     * the response.
     */
    private static Observable<Api.GetObjectResponse> constructGetObjectObservable(String docid) {
        final Api.GetObjectRequest request = constructRequest(Arrays.asList("docid"),
                Arrays.asList(docid),
                (cognitoId, timeStamp, signatureInfo) ->
                        new Api.GetObjectRequest(cognitoId, docid, timeStamp, signatureInfo)
        );
        return attachDefaultParams(sBackendServiceStub.getObjectObservable(request));
    }

    public static Observable<Api.CreateGroupResponse> constructCreateGroupObservable(
            String displayName,
            List<String> memberCommunicationIds,
            boolean keepHistory) {
        final Api.CreateGroupRequest request = constructRequest(Collections.emptyList(),
                Collections.emptyList(),
                (cognitoId, timeStamp, signatureInfo) -> {
                    // The lambda runs inside constructRequest after signing, so a fresh groupInfo
                    // is built for each request with only displayName and memberCommunicationIds
                    // set.
                    final Api.GroupFullInfo groupInfo = new Api.GroupFullInfo();
                    groupInfo.displayName = displayName;
                    groupInfo.memberCommunicationIds = memberCommunicationIds;

                    return new Api.CreateGroupRequest(cognitoId, groupInfo, keepHistory, timeStamp, signatureInfo);
                }
        );
        return attachDefaultParams(sBackendServiceStub.createGroupObservable(request));
    }

    public static Observable<Api.SubscribeToGroupResponse> constructSubscribeToGroupObservable(String groupCommunicationId,
                                                                                               String joinToken) {
        final Api.SubscribeToGroupRequest request = constructRequest(Arrays.asList("groupCommunicationId", "joinToken"),
                Arrays.asList(groupCommunicationId, joinToken),
                (cognitoId, timeStamp, signatureInfo) ->
                        new Api.SubscribeToGroupRequest(cognitoId, groupCommunicationId, joinToken, timeStamp, signatureInfo)
        );
        return attachDefaultParams(sBackendServiceStub.subscribeToGroupObservable(request));
    }

    public static Observable<Api.GetGroupJoinTokenResponse> constructGetGroupJoinTokenObservable(
            String groupCommunicationId, boolean disallow) {
        // The disallow flag is sent in the request but is not among the signed values.
        final Api.GetGroupJoinTokenRequest request = constructRequest(Arrays.asList("groupCommunicationId"),
                Arrays.asList(groupCommunicationId),
                (cognitoId, timeStamp, signatureInfo) ->
                        new Api.GetGroupJoinTokenRequest(cognitoId, groupCommunicationId, disallow, timeStamp, signatureInfo)
        );
        return attachDefaultParams(sBackendServiceStub.getGroupJoinTokenObservable(request));
    }

    public static Observable<Api.AddGroupMembersResponse> constructAddGroupMembersObservable(
            Api.GroupFullInfo groupFullInfo) {
        // groupFullInfo is sent whole, and none of its fields enter the signature.
        final Api.AddGroupMembersRequest request = constructRequest(Collections.emptyList(),
                Collections.emptyList(),
                (cognitoId, timeStamp, signatureInfo) ->
                        new Api.AddGroupMembersRequest(cognitoId, groupFullInfo, timeStamp, signatureInfo)
        );

        return attachDefaultParams(sBackendServiceStub.addGroupMembersObservable(request));
    }

    public static Observable<Api.GetGroupDetailsResponse> constructGetGroupDetailsObservable(String groupCommunicationId) {
        // groupCommunicationId goes into the request, but both lists are empty, so only cognitoId
        // and timeStamp are signed.
        final Api.GetGroupDetailsRequest request = constructRequest(Collections.emptyList(),
                Collections.emptyList(),
                (cognitoId, timeStamp, signatureInfo) ->
                    new Api.GetGroupDetailsRequest(cognitoId, groupCommunicationId, timeStamp, signatureInfo));

        return attachDefaultParams(sBackendServiceStub.getGroupDetailsObservable(request));
    }

    public static Observable<Api.GetGroupsForUserResponse> constructGetGroupsForUserObservable() {
        final Api.GetGroupsForUserRequest request = constructRequest(Collections.emptyList(),
                Collections.emptyList(),
                (cognitoId, timeStamp, signatureInfo) ->
                        new Api.GetGroupsForUserRequest(cognitoId, timeStamp, signatureInfo));
        return attachDefaultParams(sBackendServiceStub.getGroupsForUserObservable(request));
    }

    /**
     * adds an add object request before and appends the upload observable after, unless the
     * object was already uploaded
     * @return
     * inner observable [Api.AddObjectResponse, s3 upload events]
     */
    public static Observable<Object> constructUploadMediaObservable(
            ObjectCollector collector,
            final String filePath,
            String localDocid) {
        final String fileExtension = getFileExtension(filePath);

        // flatMap is applied after attachDefaultParams, so this lambda and the S3 observable it
        // builds start on the main thread. concat emits the response first and subscribes to the
        // upload only after that single item completes.
        return constructAddObjectObservable(localDocid, fileExtension).flatMap(response -> {
            final Observable<Object> cascadedObservable;

            // if the object was already uploaded, return immediately
            if (response.objectAlreadyUploaded) {
                cascadedObservable = Observable.just(response);
            }
            else {
                // The S3 endpoint, bucket, key and temporary credentials all come from the
                // AddObjectResponse, so the upload cannot begin until the backend has answered.
                final Observable<S3Utils.S3TransferUpdate> observableFromAddObjectResponse =
                        getS3UploadObservableFromAddObjectResponse(collector, response, filePath);
                cascadedObservable = Observable.concat(Observable.just(response), observableFromAddObjectResponse);
            }

            return cascadedObservable;
        });
    }

    /**
     * adds an add object request before and appends the upload and read ACL observables after
     * @return
     * inner observable [Api.AddObjectResponse, s3 upload events, Api.AppendReadACLResponse]
     */
    public static Observable<Object> constructShareMediaObservable(final ObjectCollector collector,
            final String filePath,
            String localDocid,
            List<String> readAcl) {
        final String fileExtension = getFileExtension(filePath);

        // Unlike constructUploadMediaObservable, this does not check objectAlreadyUploaded, so an
        // S3 upload is built for every response. Because concat subscribes to its sources in turn,
        // the read ACL request is sent only after the upload stream completes, and an error in the
        // upload ends the stream before the ACL step.
        return constructAddObjectObservable(localDocid, fileExtension).flatMap(response -> {
            final Observable<S3Utils.S3TransferUpdate> s3UpdateObservable =
                    getS3UploadObservableFromAddObjectResponse(collector, response, filePath);
            // This uses the docid from the response, not the localDocid passed in.
            final Observable appendReadACLObservable =
                    constructAppendReadACLObservable(response.docid, readAcl);
            return Observable.concat(Observable.just(response), s3UpdateObservable, appendReadACLObservable);
        });
    }

    private static Observable<S3Utils.S3TransferUpdate> getS3UploadObservableFromAddObjectResponse(
            ObjectCollector collector, final Api.AddObjectResponse response, String filePath) {
        // Maps the response's credential fields into the AWS SDK session credentials that S3Utils
        // needs for the transfer.
        final BasicSessionCredentials basicAwsSessionCredentialsFromResponse = getBasicAwsSessionCredentialsFromResponse(
                response.awsSessionCredentials);
        return S3Utils.uploadObject(collector, basicAwsSessionCredentialsFromResponse, response.s3Endpoint,
                response.bucketName, response.objectKey, filePath);
    }

    /**
     * [Api.GetObjectResponse, FilePathConstructedUpdate, s3 download events]
     *
     * Downloads to the given path with the extension of the stored object key appended.
     */
    public static Observable<Object> constructDownloadMediaObservable(final ObjectCollector collector,
            String docid, String localFilePathNoExtension) {
        return constructGetObjectObservable(docid).flatMap(response -> {
            // Example: objectKey "a/photo.jpg" and localFilePathNoExtension "/data/img" give
            // extension "jpg" and the path "/data/img.jpg". A key with no dot yields the whole key
            // as the extension.
            final String extension = getFileExtension(response.objectKey);
            final String fullFileFromPathNoExtension = localFilePathNoExtension + "." + extension;
            Observable<S3Utils.S3TransferUpdate> s3Observable =
                    getS3DownloadObservableFromGetObjectResponse(collector, response, fullFileFromPathNoExtension);
            // FilePathConstructedUpdate is emitted before any download events. This lets a
            // subscriber learn the final file path, which can only be known once the
            // GetObjectResponse arrives.
            return Observable.concat(Observable.just(response),
                    Observable.just(new FilePathConstructedUpdate(fullFileFromPathNoExtension)), s3Observable);
        });
    }

    private static Observable<S3Utils.S3TransferUpdate> getS3DownloadObservableFromGetObjectResponse(
            ObjectCollector collector, Api.GetObjectResponse response, String filePath) {
        final BasicSessionCredentials basicAwsSessionCredentialsFromResponse = getBasicAwsSessionCredentialsFromResponse(
                response.awsSessionCredentials);
        return S3Utils.downloadObject(collector, basicAwsSessionCredentialsFromResponse, response.s3Endpoint,
                response.bucketName, response.objectKey, filePath);
    }

    // not implemented, always returns null
    public static Observable<Object> constructEnd2EndObservable(String smsRemoteName, String end2endPubkey, String smsSender) {
        return null;
    }

    /**
     * Lets each builder create its own request type from the values constructRequest produced, so
     * the signing steps stay in one method.
     */
    interface CreateRequestCallback<T> {
        T apply(final String cognitoId, final String timeStamp, final Api.SignatureInfo signatureInfo);
    }

    /**
     * Any parameter meant to be covered by the signature must appear in paramKeys and paramValues
     * at the same index. Both lists are appended after the two default fields, and nothing checks
     * that their sizes match.
     */
    private static <T> T constructRequest(List<String> paramKeys, List<String> paramValues,
            CreateRequestCallback<T> requestFunction) {
        final String cognitoId = SelfInfoStore.getSelfCognitoId(Analytics.getContext());
        // Seconds since the epoch in lowercase hex: for example, currentTimeMillis 255000 gives
        // 255 seconds and the string "ff".
        final String timeStamp = Long.toHexString(System.currentTimeMillis() / 1000);

        // keys and values are built in the same order; the values are signed, the keys sent along
        final List<String> keys = new ArrayList<>();
        keys.addAll(Arrays.asList("cognitoId", "timeStamp"));
        keys.addAll(paramKeys);

        final List<String> values = new ArrayList<>();
        values.addAll(Arrays.asList(cognitoId, timeStamp));
        values.addAll(paramValues);

        final String securityToken = SelfInfoStore.getSelfSecurityToken(Analytics.getContext());
        // Only the values are passed to signParams; the keys are carried separately in
        // SignatureInfo next to the signature.
        final String signature = SignatureUtils.signParams(securityToken, values);

        final Api.SignatureInfo signatureInfo = new Api.SignatureInfo(Api.SignatureInfo.HMAC_V1, keys, signature);


        // The callback gets the same cognitoId and timeStamp that were signed, so the request body
        // matches the signed values.
        return requestFunction.apply(cognitoId, timeStamp, signatureInfo);
    }

    // subscribe on the io scheduler and deliver on the main thread
    private static <T> Observable<T> attachDefaultParams(Observable<T> observable) {
        // Every stub call in this class passes through here. Operators chained afterwards, such as
        // the flatMaps in the media helpers, run on the main thread.
        return observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    private static BasicSessionCredentials getBasicAwsSessionCredentialsFromResponse(
            Api.AWSSessionCredentials credentials) {
        // Each call builds new credentials from the access key, secret key and session token in
        // the response; nothing is cached between transfers.
        return new BasicSessionCredentials(credentials.awsAccessKey,
                credentials.awsSecretKey, credentials.sessionToken);
    }

    private static String getFileExtension(String filename) {
        // Returns the text after the last dot, so "clip.v2.mp4" gives "mp4". With no dot,
        // lastIndexOf returns -1 and the whole string comes back; a trailing dot gives an empty
        // string.
        return filename.substring(filename.lastIndexOf(".") + 1);
    }

    /**
     * Marker event in the download stream that carries the full local path, including the
     * extension taken from the object key.
     */
    public static class FilePathConstructedUpdate {
        String filePath;

        FilePathConstructedUpdate(String filePath) {
            this.filePath = filePath;
        }

        public String getFilePath() {
            return filePath;
        }
    }
}
