/*
 * Holds the enum whose ordinals index the bottom bar's tabs.
 */
package com.alsavex.common.library.widgets;

/**
 * The app's three top-level screens, in the order of the bottom bar's tabs.
 */
public class Picker {
    public enum PickerCallback {
        GALLERY, CAMERA, MESSAGING
    }
}
