/*
 * Holds one group conversation as a plain record: its name, admin, member list, last change time
 * and two flags. The placeholder factory builds the same record with isPlaceholder set. isPublic
 * starts false whichever constructor is used.
 */
package com.alsavex.common.library.database;

import java.util.List;

/**
 * A group conversation, keyed by its g-prefixed communication id. A placeholder stands for a group
 * still being created.
 */
public class GroupInfo {
    public String communicationId;
    public String displayName;
    public String admin;
    /**
     * The list is kept as given, not copied, so later changes to the caller's list show up here.
     */
    public List<String> members;
    public long lastUpdatedTimestampMs;
    public boolean isPlaceholder;
    public boolean isPublic;

    public GroupInfo() {
    }

    public GroupInfo(String communicationId, String displayName, String admin, List<String> members,
                     long lastUpdatedTimestampMs) {
        this.communicationId = communicationId;
        this.displayName = displayName;
        this.admin = admin;
        this.members = members;
        this.lastUpdatedTimestampMs = lastUpdatedTimestampMs;
    }

    public static GroupInfo createPlaceholderGroup(String communicationId, String displayName, String admin,
                                                   List<String> members, long lastUpdatedTimestampMs) {
        GroupInfo group = new GroupInfo(communicationId, displayName, admin, members, lastUpdatedTimestampMs);
        // This flag is the only difference from a record built with the constructor.
        group.isPlaceholder = true;
        return group;
    }

    @Override
    public String toString() {
        // Every field is listed, so log lines show the full record.
        return "GroupInfo{communicationId='" + communicationId + "', displayName='" + displayName + "', admin='"
                + admin + "', members=" + members + ", lastUpdatedTimestampMs=" + lastUpdatedTimestampMs
                + ", isPlaceholder=" + isPlaceholder + ", isPublic=" + isPublic + '}';
    }
}
