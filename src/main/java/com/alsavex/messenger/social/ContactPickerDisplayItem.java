/*
 * Models the rows of a contact picker list: each item carries an ItemType tag plus, depending on
 * the tag, a contact, a section header or nothing. The four static factories are the way to build
 * items, and each sets the tag together with the matching payload. ItemType gives each row kind a
 * fixed int value. ContactInfo holds one contact's data and a mutable selection flag.
 */
package com.alsavex.messenger.social;

import java.util.ArrayList;
import java.util.List;

public class ContactPickerDisplayItem {
    /**
     * Tells which payload is set: contactInfo only for CONTACT, sectionHeader only for
     * SECTION_HEADER_NORMAL, and neither for the other two kinds.
     */
    public ItemType type;
    public ContactInfo contactInfo;
    public SectionHeaderNormalInfo sectionHeader;

    public static ContactPickerDisplayItem ofContact(ContactInfo contactInfo) {
        ContactPickerDisplayItem displayItem = new ContactPickerDisplayItem();
        displayItem.type = ItemType.CONTACT;
        displayItem.contactInfo = contactInfo;
        return displayItem;
    }

    /**
     * The heading text is fixed at construction from the section's contact type.
     */
    public static ContactPickerDisplayItem ofSectionHeader(ContactInfo.ContactType sectionType) {
        ContactPickerDisplayItem displayItem = new ContactPickerDisplayItem();
        displayItem.type = ItemType.SECTION_HEADER_NORMAL;
        displayItem.sectionHeader = new SectionHeaderNormalInfo(sectionType);
        return displayItem;
    }

    /**
     * Carries only its type, with no contact or header payload; the same holds for ofInvite.
     */
    public static ContactPickerDisplayItem ofNoContacts() {
        ContactPickerDisplayItem displayItem = new ContactPickerDisplayItem();
        displayItem.type = ItemType.SECTION_HEADER_NO_CONTACTS;
        return displayItem;
    }

    public static ContactPickerDisplayItem ofInvite() {
        ContactPickerDisplayItem displayItem = new ContactPickerDisplayItem();
        displayItem.type = ItemType.SECTION_HEADER_INVITE;
        return displayItem;
    }

    /**
     * Each row kind keeps a fixed int from 1 to 4, exposed by getValue, independent of declaration
     * order.
     */
    public static enum ItemType {
        CONTACT(1), SECTION_HEADER_NORMAL(2), SECTION_HEADER_NO_CONTACTS(3), SECTION_HEADER_INVITE(4);
        private final int value;

        private ItemType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public static class SectionHeaderNormalInfo {
        private String mHeading;

        public SectionHeaderNormalInfo(ContactInfo.ContactType sectionType) {
            setHeading(sectionType);
        }

        /**
         * Maps each contact type to its heading text. All four current ContactType constants have
         * a case, so the default is reached only by a constant not listed here; a null sectionType
         * throws when switched on.
         */
        private void setHeading(ContactInfo.ContactType sectionType) {
            switch (sectionType) {
                case CONVERSATION:
                    mHeading = "Recent";
                    break;
                case GROUP:
                    mHeading = "Groups";
                    break;
                case REGISTERED_CONTACT:
                    mHeading = "Registered Contacts";
                    break;
                case UNREGISTERED_CONTACT:
                    mHeading =  "Select contacts";
                    break;
                default:
                    mHeading = "No contacts found";
                    break;
            }
        }

        public String getHeading() {
            return mHeading;
        }
    }

    public static class ContactInfo {
        public String communicationId;
        public String displayName;
        public String phoneNumber;
        public ContactType contactType;
        public String extraInfo;
        /**
         * Not set by the constructor, so every contact starts unselected.
         */
        public boolean isSelected;

        public ContactInfo(String communicationId, String displayName, String phoneNumber,
                           ContactType contactType, String extraInfo) {
            this.communicationId = communicationId;
            this.displayName = displayName;
            this.phoneNumber = phoneNumber;
            this.contactType = contactType;
            this.extraInfo = extraInfo;
        }

        public static enum ContactType {
            CONVERSATION, GROUP, REGISTERED_CONTACT, UNREGISTERED_CONTACT;

            /**
             * Returns a new list on each call holding every type except UNREGISTERED_CONTACT, so
             * callers may change it freely.
             */
            public static List<ContactType> getRegisteredTypes() {
                List<ContactType> registeredTypes = new ArrayList<ContactType>();

                registeredTypes.add(ContactType.CONVERSATION);
                registeredTypes.add(ContactType.GROUP);
                registeredTypes.add(ContactType.REGISTERED_CONTACT);

                return registeredTypes;
            }
        }

        @Override
        public String toString() {
            // A leading space followed by the display name; a null name yields " null".
            return " " + displayName;
        }
    }
}
