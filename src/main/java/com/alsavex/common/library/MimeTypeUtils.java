/*
 * Maps a MIME type or a file name to one of three broad kinds; resolveTopLevel tries the MIME type
 * first and falls back to the name's extension.
 */
package com.alsavex.common.library;

public class MimeTypeUtils {

    public enum TopLevelMimeType {
        IMAGE, VIDEO, OTHER;

        @Override
        public String toString() {
            // The label for OTHER is "File", not "Other".
            switch (this) {
                case IMAGE:
                    return "Image";
                case VIDEO:
                    return "Video";
                default:
                    return "File";
            }
        }

        public String getMimeType() {
            switch (this) {
                case IMAGE:
                    return "image/*";
                case VIDEO:
                    return "video/*";
                default:
                    return "*/*";
            }
        }
    }

    /**
     * Matching uses a case-sensitive prefix, so "image/png" is IMAGE but "Image/png" and null are
     * OTHER.
     */
    public static TopLevelMimeType fromMimeType(final String mimeType) {

        if (mimeType == null) {
            return TopLevelMimeType.OTHER;
        } else if (mimeType.startsWith("image/")) {
            return TopLevelMimeType.IMAGE;
        } else if (mimeType.startsWith("video/")) {
            return TopLevelMimeType.VIDEO;
        }

        return TopLevelMimeType.OTHER;

    }

    public static TopLevelMimeType fromFileName(final String fileName) {
        if (fileName == null) {
            return TopLevelMimeType.OTHER;
        } else if (FileUtils.isImageFile(fileName)) {
            return TopLevelMimeType.IMAGE;
        } else if (FileUtils.isVideoFile(fileName)) {
            return TopLevelMimeType.VIDEO;
        }

        return TopLevelMimeType.OTHER;
    }

    public static TopLevelMimeType resolveTopLevel(String fileName, String mimeType) {
        // try inferring from mime-type first
        TopLevelMimeType topLevelMimeType = MimeTypeUtils.fromMimeType(mimeType);
        // Example: ("clip.mp4", "application/octet-stream") is OTHER by MIME type, then VIDEO by
        // extension; a null MIME type also falls through to the name.
        if (topLevelMimeType.equals(TopLevelMimeType.OTHER)) {
            // try inferring from file extension
            topLevelMimeType = MimeTypeUtils.fromFileName(fileName);
        }

        return topLevelMimeType;
    }
}
