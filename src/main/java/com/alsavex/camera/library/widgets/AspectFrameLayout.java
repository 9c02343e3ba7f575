/*
 * Sizes itself to the largest box of the set width/height ratio that fits the space its parent
 * offers, then lets FrameLayout measure its children inside that exact size. A ratio of zero or
 * less leaves measuring entirely to FrameLayout.
 */
package com.alsavex.camera.library.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout that takes the largest size of the given width/height ratio that fits the space
 * its parent offers.
 */
public class AspectFrameLayout extends FrameLayout
{
    /**
     * Holds width divided by height, with -1 meaning unset; any value not above zero turns the
     * sizing off in onMeasure.
     */
    private double aspectRatio = -1;

    public AspectFrameLayout(Context context)
    {
        super(context);
    }

    public AspectFrameLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setAspectRatio(double aspectRatio)
    {
        // A layout pass is requested only when the ratio changes, so setting the same value again
        // costs nothing.
        if (this.aspectRatio != aspectRatio)
        {
            this.aspectRatio = aspectRatio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        if (aspectRatio > 0)
        {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            // With no height limit, the height follows the width. Otherwise the width becomes the
            // limit when the full height would need more width than is offered. For example, with
            // ratio 1.5 and an offer of 1000x800, 800*1.5=1200 exceeds 1000, so the height becomes
            // (int)(1000/1.5)=666.
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED || width < height * aspectRatio)
            {
                height = (int) (width / aspectRatio);
            }
            else
            {
                // For example, with ratio 1.5 and an offer of 1000x600, 600*1.5=900 fits, so the
                // width becomes 900 and the height stays 600.
                width = (int) (height * aspectRatio);
            }
            // EXACTLY specs make FrameLayout take these sizes as its own and measure its children
            // against them.
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
