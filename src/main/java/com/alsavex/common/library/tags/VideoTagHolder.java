/*
 * Turns a video's Tags record into chips inside a given container, one per distinct conversation
 * id. Each chip shows the id's group name, or else its contact name, or else the id itself.
 * Tapping a chip posts a TagEvent carrying both the name and the id.
 */
package com.alsavex.common.library.tags;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alsavex.common.library.EventPayloads;
import com.alsavex.common.library.R;
import com.alsavex.common.library.database.ContactsInfo;
import com.alsavex.common.library.database.ContactsInfoStore;
import com.alsavex.common.library.database.GroupInfo;
import com.alsavex.common.library.database.GroupInfoStore;
import com.alsavex.common.library.database.Tags;
import com.alsavex.common.library.database.TagsStore;

import org.greenrobot.eventbus.EventBus;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The tag chips of one video card: a chip for each conversation the video was shared to or came from, named
 * as the group or contact is. Tapping a chip posts EventPayloads.TagEvent with its tag.
 */
public class VideoTagHolder {
    private final Context context;
    private final LayoutInflater inflater;
    private final String docid;

    public VideoTagHolder(Context context, LayoutInflater inflater, String docid) {
        this.context = context;
        this.inflater = inflater;
        this.docid = docid;
    }

    public void bind(ViewGroup container) {
        TagsStore store = TagsStore.getsInstance(context);
        // With no store, no docid or no record, the container is left untouched.
        Tags tags = store == null || docid == null ? null : store.get(docid);
        if (tags == null) {
            return;
        }
        // The LinkedHashSet lists ids the video came from first and shows an id found in both sets
        // only once, in its first position; sharedFrom {A} with sharedTo {B, A} gives A, then B.
        Set<String> ids = new LinkedHashSet<>(tags.sharedFrom);
        ids.addAll(tags.sharedTo);
        for (String communicationId : ids) {
            final Tags.TypedTag tag = new Tags.TypedTag();
            tag.tagTerm = displayName(communicationId);
            tag.tagSearchStr = communicationId;
            // Inflated without attaching so the chip gets the container's layout params, then
            // added explicitly. bind only adds chips, so callers clear the container first, as
            // VideoCardView.bind does.
            TextView chip = (TextView) inflater.inflate(R.layout.video_tag_chip, container, false);
            chip.setText(tag.tagTerm);
            chip.setOnClickListener(v -> EventBus.getDefault().post(new EventPayloads.TagEvent(tag)));
            container.addView(chip);
        }
    }

    private String displayName(String communicationId) {
        // Group names take precedence over contact names, and a store that cannot be opened is
        // skipped like a missing entry.
        GroupInfoStore groups = GroupInfoStore.getInstance(context);
        GroupInfo group = groups == null ? null : groups.get(communicationId);
        if (group != null && group.displayName != null) {
            return group.displayName;
        }
        ContactsInfoStore contacts = ContactsInfoStore.getInstance(context);
        ContactsInfo contact = contacts == null ? null : contacts.getContactInfoForCommunicationId(communicationId);
        return contact != null && contact.displayName != null ? contact.displayName : communicationId;
    }
}
