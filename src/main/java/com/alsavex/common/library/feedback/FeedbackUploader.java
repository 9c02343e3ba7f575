/*
 * Turns one piece of user feedback into a string and stores it as a DynamoDB item from a
 * background thread. save serializes the email, star count and comment to JSON, falling back to a
 * plain text form when serialization fails, then starts a thread whose runnable is built from this
 * uploader and that string. uploadInfo forwards to writeToDynamoDb, which gets credentials through
 * a Cognito identity pool and puts one item keyed by identity id and time; any failure there is
 * only logged.
 */
package com.alsavex.common.library.feedback;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.PutItemRequest;
import com.amazonaws.services.dynamodbv2.model.PutItemResult;
import com.alsavex.common.library.Analytics;
import com.alsavex.common.library.AppConfig;
import com.alsavex.common.library.JsonUtils;
import com.alsavex.common.library.Log2;
import com.fasterxml.jackson.core.JsonProcessingException;

/**
 * Saves the feedback to Dynamo DB.
 */
public class FeedbackUploader {
    private static final String LOG_TAG = FeedbackUploader.class.getSimpleName();

    public void save(final String email, final int numStars, final String comment) {
        Log2.debug(LOG_TAG, "saveFeedback. email: " + email + ", numStars " + numStars + ", comment: " + comment);

        FeedbackInfo feedbackInfo = new FeedbackInfo(email, numStars, comment);
        String feedbackInfoStr = null;
        try {
            // The shared mapper serializes FeedbackInfo; if that throws, the catch below
            // substitutes a readable string so an upload still happens.
            feedbackInfoStr = JsonUtils.getMapper().writeValueAsString(feedbackInfo);
        } catch (JsonProcessingException e) {
            Log2.warn(LOG_TAG, "Error while serializing message: " +
                    feedbackInfo + ". Error: " + e.getMessage());
            feedbackInfoStr = "email: " + email + ", numStars: " + numStars + ", comment: " + comment;
        }
        Log2.debug(LOG_TAG, "feedbackInfoStr: " + feedbackInfoStr);

        // save returns as soon as the thread starts, so the caller never learns whether the upload
        // succeeded.
        Thread t = new Thread(FeedbackUploadRunnable.create(this, feedbackInfoStr));
        t.start();
    }

    final void uploadInfo(String feedbackInfoStr) {
        writeToDynamoDb(feedbackInfoStr);
    }

    private void writeToDynamoDb(String feedbackInfoStr) {
        try {
            CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                    Analytics.getAppContext(),
                    AppConfig.getInstance().getIdentityPoolId(), // Identity Pool ID
                    Regions.US_EAST_1 // Region
            );

            AmazonDynamoDBClient dynamoDBClient = new AmazonDynamoDBClient(credentialsProvider);
            String tableName = AppConfig.getInstance().getDynamoDbFeedbackTable();
            // The identity lookup and the put below block until the AWS services answer, so
            // running them on the thread started in save keeps the caller from waiting.
            String cognitoId = credentialsProvider.getIdentityId();
            // The timestamp is epoch milliseconds written as a decimal string, stored next to the
            // identity id.
            String timestamp = Long.toString(System.currentTimeMillis());
            Log2.debug(LOG_TAG, "cognitoId: " + cognitoId + ", timestamp: " + timestamp);

            PutItemResult result = dynamoDBClient.putItem(new PutItemRequest()
                    .withTableName(tableName)
                    .addItemEntry("cognito_id", new AttributeValue(cognitoId))
                    .addItemEntry("timestamp", new AttributeValue(timestamp))
                    .addItemEntry("info", new AttributeValue(feedbackInfoStr)));
            Log2.debug(LOG_TAG, "result: " + result);
        } catch (Exception ex) {
            Log2.error(LOG_TAG, "Error while saving feedback", ex);
        }
    }
}
