package com.alsavex.common.library.tags;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alsavex.common.library.EventPayloads;
import com.alsavex.common.library.R;
import com.alsavex.common.library.database.Tags;
import com.alsavex.common.library.database.TagsStore;

import org.greenrobot.eventbus.EventBus;

/**
 * The tag chips of one video card; tapping a chip posts EventPayloads.TagEvent with its tag.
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

    /**
     * Adds a chip to container for each tag the video has.
     */
    public void bind(ViewGroup container) {
        for (final Tags.TypedTag tag : TagsStore.getsInstance(context).getTypedTags(docid)) {
            TextView chip = (TextView) inflater.inflate(R.layout.video_tag_chip, container, false);
            chip.setText(tag.tagTerm);
            chip.setOnClickListener(v -> EventBus.getDefault().post(new EventPayloads.TagEvent(tag)));
            container.addView(chip);
        }
    }
}
