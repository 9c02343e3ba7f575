// Stand-in for the AWS SDK's DynamoDB PutItemResult (aws-android-sdk-ddb is left out).
package com.amazonaws.services.dynamodbv2.model;

public class PutItemResult {
    @Override
    public String toString() {
        return "{}";
    }
}
