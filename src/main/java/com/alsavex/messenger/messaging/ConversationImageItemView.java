/*
 * Displays an image attachment in a conversation, loaded with Picasso from mediaFilePath and
 * scaled down to fit the screen. initLayout measures the screen once and builds the Transformation
 * and Target that every load reuses. The transformation caps the image's size, and the target sets
 * the item margin from the final orientation before showing the bitmap. bindMedia hides the image,
 * and isMediaPresent shows it again and starts a load only when the file exists.
 */
package com.alsavex.messenger.messaging;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.alsavex.common.library.Log2;
import com.alsavex.messenger.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;

import java.io.File;

/**
 * A view item in a conversation that contains an image
 */
public class ConversationImageItemView extends BaseMessageItemView {
    private static final String LOG_TAG = ConversationImageItemView.class.getSimpleName();
    private ImageView imageView;
    /**
     * Kept in a field because Picasso holds a Target only weakly. Without this reference, the
     * target could be garbage-collected before the image arrives.
     */
    private Target target;
    private Transformation transformation;
    private int screenWidth;
    /**
     * Both limits are set once in measureScreen from the display size when the layout is built.
     */
    private int maxHeight;

    public ConversationImageItemView(Context context) {
        super(context);
    }

    public ConversationImageItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ConversationImageItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    void initLayout() {
        inflate(getContext(), R.layout.messaging_conversation_image_item_view, this);
        imageView = (ImageView) findViewById(R.id.messaging_conversation_media_item_image);
        target = createTarget();
        transformation = createTransformation();
        // measureScreen runs before any load, so the transformation's limits are already set the
        // first time it runs.
        measureScreen();
    }

    @Override
    View getTimestampAndStatusIndicatorLayout() {
        return findViewById(R.id.timestamp_indicator_layout);
    }

    @Override
    boolean isMediaPresent() {
        // Returns true as soon as the load starts; the bitmap arrives later through the target.
        if (new File(mediaFilePath).exists()) {
            imageView.setVisibility(View.VISIBLE);
            imageView.setMaxHeight(maxHeight);
            Picasso.with(context)
                    .load(new File(mediaFilePath))
                    .placeholder(R.drawable.progress)
                    .transform(transformation)
                    .into(target);
            return true;
        }
        return false;
    }

    @Override
    void bindMedia() {
        imageView.setVisibility(View.GONE);
    }

    private void measureScreen() {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        // maxHeight is the screen height times defaultRatio from the base class. If that ratio
        // were 0.5 on a 1920-pixel-high screen, images would be capped at 960 pixels high.
        maxHeight = (int) (defaultRatio * size.y);
    }

    Target createTarget() {
        return new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                if (bitmap == null) {
                    Log2.error(LOG_TAG, "Could not load bitmap. mMediaFilePath: " + mediaFilePath);
                } else {
                    final int width = bitmap.getWidth();
                    final int height = bitmap.getHeight();
                    Log2.debug(LOG_TAG, "onBitmapLoaded. width: " + width + ", height: " + height);
                    // A square image does not count as portrait, so it gets the small spacing like
                    // a landscape one.
                    final boolean isPortrait = height > width;
                    setItemMargin(isPortrait ? oppositeMarginPx : smallSpacingPx);
                    imageView.setImageBitmap(bitmap);
                }
            }

            @Override
            public void onBitmapFailed(Drawable e) {
                Log2.debug(LOG_TAG, "onBitmapFailed, e: " + e);
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
                Log2.debug(LOG_TAG, "onPrepareLoad, drawable: " + placeHolderDrawable);
            }
        };
    }

    Transformation createTransformation() {
        return new Transformation() {
            @Override
            public Bitmap transform(Bitmap source) {
                final int width = source.getWidth();
                final int height = source.getHeight();
                final boolean isLandscape = width > height;
                final int newWidth;
                final int newHeight;
                // Landscape images are capped by width and all others by height, keeping the
                // aspect ratio and never enlarging. For example, 4000x3000 on a 1080-wide screen
                // becomes 1080x810, and 1000x2000 with maxHeight 960 becomes 480x960. The int
                // casts truncate.
                if (isLandscape) {
                    newWidth = Math.min(screenWidth, width);
                    newHeight = (int) (newWidth * ((float) height / (float) width));
                } else {
                    newHeight = Math.min(maxHeight, height);
                    newWidth = (int) (newHeight * ((float) width / (float) height));
                }
                Log2.debug(LOG_TAG, "Transform. width: " + width + ", height: " + height + ", newWidth: " + newWidth + ", newHeight: " + newHeight);
                final Bitmap result = Bitmap.createScaledBitmap(source, newWidth, newHeight, true);

                // Picasso expects a transform to recycle the source when it returns a different
                // bitmap. createScaledBitmap may return the source itself when the size is
                // unchanged, and that bitmap must not be recycled.
                if (result != source) {
                    source.recycle();
                }
                return result;
            }

            @Override
            public String key() {
                // Picasso uses this key in its cache keys, so it must change whenever the
                // transform's output changes: with the size limits.
                return "alsavex.reduceSize.transform:" + screenWidth + "x" + maxHeight;
            }
        };
    }
}
