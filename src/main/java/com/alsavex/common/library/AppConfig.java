/*
 * Reads the app settings once from PropertiesLoader into a single lazily created instance and
 * serves them through getters. The constructor also derives hostName and endpoint from the host
 * and backend port.
 */
package com.alsavex.common.library;

import com.alsavex.common.library.widgets.PropertiesLoader;

import java.util.Properties;

public class AppConfig {
    private static AppConfig instance;

    public static AppConfig getInstance() {
        // Created on the first call and reused afterwards, so the properties are read once per
        // process.
        if (instance == null) {
            instance = new AppConfig();
        }

        return instance;
    }

    private String hostName;
    private String host = "203.0.113.10";
    /**
     * Never set from properties; getPingInterval() always returns this value.
     */
    private int pingInterval = 240;
    private String endpoint;

    private String identityPoolId;
    private String mobileAnalyticsAppId;
    private String twitterKey;
    private String twitterSecret;
    private String dynamoDbFeedbackTable;
    private String xmppDomain;
    private Boolean useHttps;
    private String backendPort;
    private Boolean showSelfGroupMessages;

    private AppConfig() {
        Properties properties = PropertiesLoader.load();

        // Replaces the field's initial value; a missing key leaves host null.
        host = properties.getProperty("AWS_HOST");
        identityPoolId = properties.getProperty("AWS_IDENTITY_POOL_ID");
        mobileAnalyticsAppId = properties.getProperty("AWS_MOBILE_ANALYTICS_APP_ID");
        twitterKey = properties.getProperty("TWITTER_KEY");
        twitterSecret = properties.getProperty("TWITTER_SECRET");
        dynamoDbFeedbackTable = properties.getProperty("AWS_DYNAMO_DB_FEEDBACK_TABLE_NAME");
        xmppDomain = properties.getProperty("XMPP_DOMAIN_NAME");
        // Boolean.parseBoolean gives true only for "true" in any letter case, so a missing or
        // misspelled value means false.
        useHttps = Boolean.parseBoolean(properties.getProperty("BACKEND_SERVICE_USE_HTTPS"));
        backendPort = properties.getProperty("BACKEND_SERVICE_PORT");
        showSelfGroupMessages = Boolean.parseBoolean(properties.getProperty("SHOW_SELF_GROUP_MESSAGES"));

        hostName = host;
        // Example: host H with port "8443" gives endpoint "H:8443", while an empty port gives just
        // H.
        if (backendPort.isEmpty()) {
            endpoint = host;
        } else {
            endpoint = host + ":" + backendPort;
        }
    }

    public String getIdentityPoolId() {
        return identityPoolId;
    }

    public String getMobileAnalyticsAppId() {
        return mobileAnalyticsAppId;
    }

    public String getTwitterKey() {
        return twitterKey;
    }

    public String getTwitterSecret() {
        return twitterSecret;
    }

    public String getDynamoDbFeedbackTable() {
        return dynamoDbFeedbackTable;
    }

    public String getXmppDomain() {
        return xmppDomain;
    }

    public int getPingInterval() {
        return pingInterval;
    }

    public String getHostName() {
        return hostName;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public boolean isUseHttps() {
        return useHttps;
    }

    public boolean isShowSelfGroupMessages() {
        return showSelfGroupMessages;
    }
}
