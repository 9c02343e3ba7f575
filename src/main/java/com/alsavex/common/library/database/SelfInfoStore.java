/*
 * Keeps the user's own identity, tokens and phone details as separate string entries in Prefs,
 * each under SELF_INFO_ plus a field name. saveSelfData writes all seven at registration, and
 * setSelfDisplayName can later change the name alone. Every getter reads one entry through get.
 */
package com.alsavex.common.library.database;

import android.content.Context;

import com.alsavex.common.library.Prefs;

/**
 * The registered identity of this device's user, kept in the app's preferences. Every getter gives
 * "" rather than null while a value is unset.
 */
public class SelfInfoStore {
    /**
     * Prepended to every field name so these entries cannot collide with other Prefs keys;
     * COGNITO_ID is stored as SELF_INFO_COGNITO_ID.
     */
    private static final String PREFIX = "SELF_INFO_";
    private static final String COGNITO_ID = "COGNITO_ID";
    private static final String SECURITY_TOKEN = "SECURITY_TOKEN";
    private static final String COMMUNICATION_ID = "COMMUNICATION_ID";
    private static final String COMMUNICATION_PASSWORD = "COMMUNICATION_PASSWORD";
    private static final String DISPLAY_NAME = "DISPLAY_NAME";
    private static final String PHONE_NUMBER = "PHONE_NUMBER";
    private static final String PHONE_NUMBER_REGION_CODE = "PHONE_NUMBER_REGION_CODE";

    /**
     * Writes each field as its own Prefs entry, in this order, passing each argument to Prefs as
     * it is.
     */
    public static void saveSelfData(Context context, String cognitoId, String securityToken, String communicationId,
                                    String communicationPassword, String displayName, String phoneNumber,
                                    String phoneNumberRegionCode) {
        put(context, COGNITO_ID, cognitoId);
        put(context, SECURITY_TOKEN, securityToken);
        put(context, COMMUNICATION_ID, communicationId);
        put(context, COMMUNICATION_PASSWORD, communicationPassword);
        put(context, DISPLAY_NAME, displayName);
        put(context, PHONE_NUMBER, phoneNumber);
        put(context, PHONE_NUMBER_REGION_CODE, phoneNumberRegionCode);
    }

    private static void put(Context context, String key, String value) {
        Prefs.getInstance(context).putString(PREFIX + key, value);
    }

    /**
     * The "" default is what gives callers an empty string rather than null for a field that was
     * never saved.
     */
    private static String get(Context context, String key) {
        return Prefs.getInstance(context).getString(PREFIX + key, "");
    }

    public static String getSelfCognitoId(Context context) {
        return get(context, COGNITO_ID);
    }

    public static String getSelfSecurityToken(Context context) {
        return get(context, SECURITY_TOKEN);
    }

    public static String getSelfCommunicationId(Context context) {
        return get(context, COMMUNICATION_ID);
    }

    public static String getSelfCommunicationPassword(Context context) {
        return get(context, COMMUNICATION_PASSWORD);
    }

    public static String getSelfDisplayName(Context context) {
        return get(context, DISPLAY_NAME);
    }

    /**
     * Changes only the display name; the other fields keep what saveSelfData last wrote.
     */
    public static void setSelfDisplayName(Context context, String displayName) {
        put(context, DISPLAY_NAME, displayName);
    }

    public static String getSelfPhoneNumber(Context context) {
        return get(context, PHONE_NUMBER);
    }

    public static String getSelfPhoneNumberRegionCode(Context context) {
        return get(context, PHONE_NUMBER_REGION_CODE);
    }
}
