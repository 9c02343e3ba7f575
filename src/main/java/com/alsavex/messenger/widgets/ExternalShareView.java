package com.alsavex.messenger.widgets;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.List;

/**
 * A row of buttons, one per app that takes a shared video, each sending the media to that app.
 * ShareListView shows it only for the camera's own video share.
 */
public class ExternalShareView extends LinearLayout {
    private static final String MIME_TYPE = "video/*";

    public ExternalShareView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Trims the result to max entries: with 7 matching apps and max 4, only the first 4 are kept.
     * The trimmed list is a subList view of the query result.
     */
    public List<ResolveInfo> getSharingPackages(int max) {
        List<ResolveInfo> apps = getContext().getPackageManager()
                .queryIntentActivities(new Intent(Intent.ACTION_SEND).setType(MIME_TYPE), 0);
        return apps.size() > max ? apps.subList(0, max) : apps;
    }

    public void addShareButtons(List<ResolveInfo> packages, Uri media) {
        // Clears earlier buttons first, so a repeat call replaces the row instead of adding to it.
        removeAllViews();
        PackageManager pm = getContext().getPackageManager();
        for (ResolveInfo app : packages) {
            Button button = new Button(getContext());
            // Uses the app's label from PackageManager as the button text.
            button.setText(app.loadLabel(pm));
            // setClassName sends the intent to exactly this activity, so no chooser appears. The
            // lambda captures this button's app and the media Uri.
            button.setOnClickListener(v -> getContext().startActivity(new Intent(Intent.ACTION_SEND)
                    .setType(MIME_TYPE).putExtra(Intent.EXTRA_STREAM, media)
                    .setClassName(app.activityInfo.packageName, app.activityInfo.name)));
            addView(button);
        }
    }
}
