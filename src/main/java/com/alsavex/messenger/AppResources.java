package com.alsavex.messenger;

import com.alsavex.gallery.R;

/**
 * The messenger's names for the app's resources, as found in R.
 */
public final class AppResources {
    private AppResources() {
    }

    public static final class string {
        public static final int messaging_invalid_phone_number = R.string.messaging_invalid_phone_number;
    }

    public static final class style {
        public static final int Digits_custom = R.style.Digits_custom;
    }
}
