// Stand-in for the AWS SDK's AmazonDynamoDBClient (aws-android-sdk-ddb is left out: its client only
// talks to AWS hosts). putItem stores the item in the table kept by the backend stand-in
// (stubs/backend.js, PUT /dynamodb/putItem) at the app's backend address (AppConfig).
package com.amazonaws.services.dynamodbv2;

import com.alsavex.common.library.AppConfig;
import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.PutItemRequest;
import com.amazonaws.services.dynamodbv2.model.PutItemResult;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class AmazonDynamoDBClient {
    /**
     * The credentials provider is ignored here, while the SDK's client uses it to sign each
     * request.
     */
    public AmazonDynamoDBClient(AWSCredentialsProvider credentialsProvider) {
    }

    public PutItemResult putItem(PutItemRequest request) {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode body = mapper.createObjectNode().put("tableName", request.getTableName());
        ObjectNode item = body.putObject("item");
        for (Map.Entry<String, AttributeValue> e : request.getItem().entrySet()) {
            // Only each value's S (string) part is sent, while the SDK's client sends every
            // attribute type.
            item.putObject(e.getKey()).put("S", e.getValue().getS());
        }
        AppConfig config = AppConfig.getInstance();
        try {
            HttpURLConnection c = (HttpURLConnection) new URL((config.isUseHttps() ? "https://" : "http://")
                    + config.getEndpoint() + "/dynamodb/putItem").openConnection();
            c.setRequestMethod("PUT");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                mapper.writeValue(out, body);
            }
            int code = c.getResponseCode();
            c.disconnect();
            if (code != 200) {
                throw new AmazonClientException("putItem failed: HTTP " + code);
            }
        } catch (java.io.IOException e) {
            throw new AmazonClientException("putItem failed", e);
        }
        return new PutItemResult();
    }
}
