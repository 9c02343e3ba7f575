// Stand-in for the AWS SDK's DynamoDB AttributeValue (aws-android-sdk-ddb is left out: its client
// only talks to AWS hosts). A string value, written as {"S": value}.
package com.amazonaws.services.dynamodbv2.model;

/**
 * Holds only a string, while the SDK's AttributeValue supports many types.
 */
public class AttributeValue {
    private String s;

    public AttributeValue(String s) {
        this.s = s;
    }

    public String getS() {
        return s;
    }
}
