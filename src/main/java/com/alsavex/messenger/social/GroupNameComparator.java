/*
 * Singleton comparator that orders GroupInfo records by case-insensitive display name through
 * compareGroups; it sorts the picker's group section.
 */
package com.alsavex.messenger.social;

import com.alsavex.common.library.database.GroupInfo;

import java.util.Comparator;

final class GroupNameComparator implements Comparator {

    private static final GroupNameComparator INSTANCE = new GroupNameComparator();

    private GroupNameComparator() {}

    public static Comparator getInstance() {
        return INSTANCE;
    }

    @Override
    public int compare(Object o1, Object o2) {
        return ContactPickerDataProvider.compareGroups((GroupInfo)o1, (GroupInfo)o2 );
    }
}
