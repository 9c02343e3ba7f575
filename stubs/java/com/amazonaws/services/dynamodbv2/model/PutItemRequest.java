// Stand-in for the AWS SDK's DynamoDB PutItemRequest (aws-android-sdk-ddb is left out): a table name
// and the item's attributes.
package com.amazonaws.services.dynamodbv2.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class PutItemRequest {
    private String tableName;
    private final Map<String, AttributeValue> item = new LinkedHashMap<>();

    public PutItemRequest withTableName(String tableName) {
        this.tableName = tableName;
        return this;
    }

    public PutItemRequest addItemEntry(String name, AttributeValue value) {
        item.put(name, value);
        return this;
    }

    public String getTableName() {
        return tableName;
    }

    public Map<String, AttributeValue> getItem() {
        return item;
    }
}
