/*
 * Displays a file attachment in a conversation: its name, or a message when the path is unusable
 * or the file is gone, plus a button that opens the file in another app. mediaFilePath and context
 * come from BaseMessageItemView. bindMedia hides the button, and isMediaPresent shows it again
 * only for a file that exists.
 */
package com.alsavex.messenger.messaging;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alsavex.messenger.R;

import java.io.File;

/**
 * A view item in a conversation that contains a file
 */
public class ConversationFileItemView extends BaseMessageItemView {
    private TextView fileNameView;
    private View fileButtonView;

    public ConversationFileItemView(Context context) {
        super(context);
    }

    public ConversationFileItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ConversationFileItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    void initLayout() {
        inflate(getContext(), R.layout.messaging_conversation_file_item_view, this);
        fileNameView = (TextView) findViewById(R.id.messaging_conversation_media_item_file_name);
        fileButtonView = findViewById(R.id.messaging_conversation_media_item_file_button_view);
    }

    @Override
    View getTimestampAndStatusIndicatorLayout() {
        return findViewById(R.id.timestamp_indicator_layout);
    }

    @Override
    boolean isMediaPresent() {
        boolean present = false;
        // A path counts only if it is non-empty and contains a slash; anything else shows "File
        // not found" and returns false. A well-formed path to a missing file shows "File does not
        // exist" instead.
        if (mediaFilePath != null && !mediaFilePath.isEmpty() && mediaFilePath.contains("/")) {
            final File mediaFile = new File(mediaFilePath);
            if (!mediaFile.exists()) {
                fileNameView.setText("File does not exist");
            } else {
                present = true;
                final String filename = mediaFile.getName();
                fileNameView.setText(filename);
                fileButtonView.setVisibility(View.VISIBLE);
                fileButtonView.setOnClickListener(this::openFile);
            }
        } else {
            fileNameView.setText("File not found");
        }
        return present;
    }

    /**
     * Asks for any app that can view the file's URI, with no MIME type set. If no app can handle
     * it, the exception is caught and a toast is shown instead of a crash.
     */
    final void openFile(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.fromFile(new File(mediaFilePath));
        intent.setData(uri);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(context, "No app can open this file", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    void bindMedia() {
        // The open button stays hidden until isMediaPresent finds the file.
        fileButtonView.setVisibility(View.GONE);
    }
}
