/*
 * Applies a colour filter to drawables, taking the colour from a colour resource or a theme
 * attribute, and picks a sender colour by index from a fixed palette.
 */
package com.alsavex.common.library.graphics;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.annotation.AttrRes;
import android.support.annotation.ColorRes;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

/**
 * Tints drawables in place: the given instance is mutated, so callers need no return value.
 */
public class ThemeTinter {
    /** Sender-name colours, dark enough to read on light bubbles. */
    private static final int[] INDEX_COLORS = {
            0xFFC62828, 0xFF1565C0, 0xFF2E7D32, 0xFF6A1B9A, 0xFFEF6C00, 0xFF00838F, 0xFFAD1457, 0xFF4E342E};

    public static void tint(Context context, Drawable drawable, @ColorRes int colorRes) {
        tintWithColor(drawable, ContextCompat.getColor(context, colorRes));
    }

    /**
     * Tints with the colour a theme attribute (such as colorAccent) resolves to in the context's theme.
     */
    public static void tintDrawable(Context context, Drawable drawable, @AttrRes int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            // resourceId is nonzero when the attribute points at a colour resource, which is then
            // looked up; otherwise data already holds the colour. If the attribute does not
            // resolve, nothing is tinted.
            tintWithColor(drawable, value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data);
        }
    }

    public static int getColorForIndex(int index) {
        // The remainder can be negative, so abs keeps it in range: index -3 gives -3 % 8 = -3 and
        // then palette entry 3, while index 10 gives entry 2.
        return INDEX_COLORS[Math.abs(index % INDEX_COLORS.length)];
    }

    private static void tintWithColor(Drawable drawable, int color) {
        if (drawable != null) {
            // mutate gives this drawable its own state, so other drawables loaded from the same
            // resource keep their colour. SRC_IN paints the colour wherever the drawable is
            // opaque.
            drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
}
