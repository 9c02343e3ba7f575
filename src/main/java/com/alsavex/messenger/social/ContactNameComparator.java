/*
 * Singleton comparator that orders ContactsInfo records by case-insensitive display name, used
 * when sorting contacts read from a view.
 */
package com.alsavex.messenger.social;

import com.alsavex.common.library.database.ContactsInfo;

import java.util.Comparator;

final class ContactNameComparator implements Comparator {

    private static final ContactNameComparator INSTANCE = new ContactNameComparator();

    private ContactNameComparator() {}

    public static Comparator getInstance() {
        return INSTANCE;
    }

    @Override
    public int compare(Object o1, Object o2) {
        // Both arguments must be ContactsInfo, or the casts throw; the ordering itself lives in
        // compareContacts.
        return ContactPickerDataProvider.compareContacts((ContactsInfo)o1, (ContactsInfo) o2 );
    }
}
