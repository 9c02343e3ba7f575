/*
 * Writes the self data produced by registration into SelfInfoStore and answers whether a
 * registration exists. Saving first parses the Digits phone number with libphonenumber to obtain
 * its region code. The number string is then stored as given, with that region, next to the
 * Cognito id, the security token and the communication credentials.
 */
package com.alsavex.messenger.auth;

import android.content.Context;
import android.widget.Toast;

import com.alsavex.common.library.Log2;
import com.alsavex.common.library.database.SelfInfoStore;
import com.alsavex.messenger.R;
import com.digits.sdk.android.DigitsSession;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

public class RegistrationStore {
  private static final String logTag = RegistrationStore.class.getSimpleName();
  private Context appContext;

  public RegistrationStore(Context context) {
    // The application context is kept because it also backs the toast shown when parsing fails.
    this.appContext = context.getApplicationContext();
  }

  /**
   * False, with nothing saved, when the Digits phone number cannot be parsed.
   */
  public boolean saveRegistration(
      String cognitoId,
      String securityToken,
      String communicationId,
      String communicationPassword,
      DigitsSession digitsSession) {
    Log2.log(logTag, "cognitoId: " + cognitoId + ", communicationId: " + communicationId);
    UserInfo userInfo = parseUserInfo(digitsSession);
    if (userInfo == null) {
      return false;
    }
    SelfInfoStore.saveSelfData(
        appContext,
        cognitoId,
        securityToken,
        communicationId,
        communicationPassword,
        "",
        userInfo.phoneNumber,
        userInfo.phoneNumberRegionCode);
    return true;
  }

  public boolean isRegistered() {
    String communicationId = SelfInfoStore.getSelfCommunicationId(appContext);
    // A stored communication id is the only test, and an empty one means not registered.
    return !communicationId.isEmpty();
  }

  /**
   * Carries the number exactly as Digits gave it, plus the region found by parsing it.
   */
  private static class UserInfo {
    UserInfo(String phoneNumber, String regionCode) {
      this.phoneNumber = phoneNumber;
      this.phoneNumberRegionCode = regionCode;
    }

    private String phoneNumber;
    private String phoneNumberRegionCode;
  }

  private UserInfo parseUserInfo(DigitsSession digitsSession) {
    String phoneNumber = digitsSession.getPhoneNumber();
    PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
    Phonenumber.PhoneNumber numberProto;
    try {
      // No default region is passed, so the number is read from its own form. A parse failure
      // shows a long toast with the exception text and returns null.
      numberProto = phoneUtil.parse(phoneNumber, "");
      Log2.d(logTag, "numberProto: " + numberProto.toString());
    } catch (NumberParseException e) {
      Log2.d(logTag, "NumberParseException was thrown: " + e.toString());
      Toast.makeText(appContext, appContext.getString(R.string.messaging_invalid_phone_number)
                     + ":" + e.toString(), Toast.LENGTH_LONG).show();
      return null;
    }
    String regionCode = phoneUtil.getRegionCodeForNumber(numberProto);
    Log2.d(logTag, "phoneNumber: " + phoneNumber + ", regionCode: " + regionCode);
    return new UserInfo(phoneNumber, regionCode);
  }
}
