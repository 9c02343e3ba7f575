/*
 * Holds one contact as a plain record with public fields. updateFoundContact writes properties
 * under these same field names, so renaming a field changes what is stored and read.
 */
package com.alsavex.common.library.database;

/**
 * A phone contact or app user, stored in ContactsInfoStore under its E.164 phone number.
 */
public class ContactsInfo {
    public String phoneNumber;
    public String displayName;
    /**
     * updateFoundContact sets this to true, and the flag decides which of the registered and
     * unregistered views the contact appears in.
     */
    public boolean isRegisteredUser;
    /**
     * This stays null until set, and a null id keeps the contact out of kCommunicationIdView.
     */
    public String communicationId;
    public boolean isContactInUsersPhone;

    public ContactsInfo() {
    }

    public ContactsInfo(String phoneNumber, String displayName, boolean isRegisteredUser, String communicationId,
                        boolean isContactInUsersPhone) {
        this.phoneNumber = phoneNumber;
        this.displayName = displayName;
        this.isRegisteredUser = isRegisteredUser;
        this.communicationId = communicationId;
        this.isContactInUsersPhone = isContactInUsersPhone;
    }

    @Override
    public String toString() {
        return "ContactsInfo{phoneNumber='" + phoneNumber + "', displayName='" + displayName
                + "', isRegisteredUser=" + isRegisteredUser + ", communicationId='" + communicationId
                + "', isContactInUsersPhone=" + isContactInUsersPhone + '}';
    }
}
