/*
 * Turns a Uri into a file path. A file URI gives its own path. A document URI from the external
 * storage, downloads or media provider is mapped through its document id. Any other content URI is
 * queried for the MediaStore DATA column. Every provider lookup goes through queryData, which
 * gives null when the column is missing or no row comes back.
 */
package com.alsavex.common.library.content.uri;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * Maps file:// and content:// URIs (MediaStore, and the documents of external storage, downloads and media) to
 * an absolute file path; null when the URI names no file.
 */
public class UriPathResolver {

    public static String resolve(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if (!"content".equalsIgnoreCase(uri.getScheme())) {
            return null;
        }
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            // The limit of 2 keeps any further colons in the path part; for example,
            // primary:DCIM/a:b.mp4 splits into primary and DCIM/a:b.mp4.
            String[] split = docId.split(":", 2);
            switch (uri.getAuthority()) {
                case "com.android.externalstorage.documents":
                    // Only the primary volume maps to a path; ids for other volumes give null.
                    return "primary".equalsIgnoreCase(split[0]) && split.length > 1
                            ? Environment.getExternalStorageDirectory() + "/" + split[1] : null;
                case "com.android.providers.downloads.documents":
                    // An id of the form raw: followed by a path carries that path directly; for
                    // example, raw:/storage/x.pdf yields /storage/x.pdf.
                    if (docId.startsWith("raw:")) {
                        return docId.substring(4);
                    }
                    // Any other downloads id must be numeric, because parseLong throws
                    // NumberFormatException otherwise, and that exception reaches the caller.
                    return queryData(context, ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId)), null, null);
                case "com.android.providers.media.documents":
                    // Any type other than image or video is looked up among audio, and the part
                    // after the colon is used as the row _id.
                    Uri base = "image".equals(split[0]) ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                            : "video".equals(split[0]) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                            : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    return queryData(context, base, "_id=?", new String[] {split[1]});
                default:
                    return null;
            }
        }
        return queryData(context, uri, null, null);
    }

    private static String queryData(Context context, Uri uri, String selection, String[] args) {
        String[] projection = {MediaStore.MediaColumns.DATA};
        try (Cursor cursor = context.getContentResolver().query(uri, projection, selection, args, null)) {
            // a provider without a file path column (a FileProvider's) names no file
            int column = cursor == null ? -1 : cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
            // Only the first row is read, and moveToFirst returns false on an empty result.
            if (column >= 0 && cursor.moveToFirst()) {
                return cursor.getString(column);
            }
        }
        return null;
    }
}
