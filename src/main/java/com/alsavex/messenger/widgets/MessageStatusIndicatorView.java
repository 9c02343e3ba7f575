/*
 * Maps each Message.Status to a short text mark and a colour on a TextView.
 */
package com.alsavex.messenger.widgets;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

import com.alsavex.messenger.data.Message;

/** Shows a message's delivery state: pending, one tick sent, two ticks delivered, blue ticks read, "!" failed. */
public class MessageStatusIndicatorView extends TextView {

    public MessageStatusIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Uses the single-argument setTextSize, which takes the size in sp.
        setTextSize(11);
    }

    public void setStatus(Message.Status status) {
        // These defaults apply to null and to any status not listed here, giving empty grey text,
        // so a reused view never keeps an old mark.
        String mark = "";
        int color = Color.GRAY;
        if (status != null) {
            switch (status) {
                // Groups the four upload and send stages by fall-through, so they all share one
                // pending mark.
                case STARTING_UPLOAD:
                case UPLOADING:
                case UPLOADED:
                case SENDING:
                    mark = "\u25F7";
                    break;
                case SUCCESSFULLY_SENT:
                    mark = "\u2713";
                    break;
                case SUCCESSFULLY_DELIVERED:
                    mark = "\u2713\u2713";
                    break;
                case READ:
                    mark = "\u2713\u2713";
                    // Uses the same two ticks as delivered; READ differs only in colour, a blue
                    // given as RGB 33, 150, 243.
                    color = Color.rgb(33, 150, 243);
                    break;
                case FAILED:
                    mark = "!";
                    color = Color.RED;
                    break;
                default:
                    break;
            }
        }
        setText(mark);
        setTextColor(color);
    }
}
