/*
 * Shows a contact picker of registered contacts and sends one or more media URIs into the chat of
 * each selected contact, with an optional external share bar. setShowExternalShareView must be
 * called before setShareItems, which reads it to lay out the external buttons and the bottom bar.
 * setShareItems must come before a share, since sharing uses its URIs and type. A share click runs
 * shareWithSelectedContacts, whose background task turns each URI into a local file path, copying
 * remote content into the app's Sent folder when needed, and sends the file to every selected
 * conversation. On completion it shows a toast, calls the close listener and dismisses the
 * progress dialog.
 */
package com.alsavex.messenger.social;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.alsavex.common.library.Analytics;
import com.alsavex.common.library.FileUtils;
import com.alsavex.common.library.Log2;
import com.alsavex.common.library.MimeTypeUtils;
import com.alsavex.common.library.MimeTypeUtils.TopLevelMimeType;
import com.alsavex.common.library.Prefs;
import com.alsavex.common.library.utils.TooltipHelper;
import com.alsavex.messenger.R;
import com.alsavex.messenger.messaging.Conversation;
import com.alsavex.messenger.social.ContactPickerDisplayItem.ContactInfo;
import com.alsavex.messenger.widgets.ContactPickerView;
import com.alsavex.messenger.widgets.ExternalShareView;

import it.sephiroth.android.library.tooltip.Tooltip;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Share media to a contact.
 */
public class ShareListView extends FrameLayout {
  private static final String TAG = ShareListView.class.getSimpleName();
  private static final String TOOLTIP_PREFS_SHARE_LIST_TIP_SHOWN_KEY = "TOOLTIP_PREFS_SHARE_LIST_TIP_SHOWN_KEY";
  private static final long TOOLTIP_SHOW_TIMEOUT = 30000L;
  /**
   * Number of bytes read per chunk when copying remote media.
   */
  private static final int IO_BUFFER_SIZE = 2048;

  private ExternalShareView externalShareView;
  private ContactPickerView contactPicker;

  private OnCloseListener closeListener;

  private Context context;
  private TopLevelMimeType mimeType;
  private List<Uri> uris;
  /**
   * Set to true in initViews; it controls the layout in setShareItems and updateViewVisibility,
   * and whether the second tooltip is added.
   */
  private boolean showExternalShareView;

  public ShareListView(Context context) {
    super(context);
    initViews();
  }

  public ShareListView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initViews();
  }

  public ShareListView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initViews();
  }

  private void initViews() {
    context = getContext();

    inflate(getContext(), R.layout.messaging_share_list_view, this);
    externalShareView = (ExternalShareView) findViewById(R.id.messaging_share_list_external);
    contactPicker = (ContactPickerView) findViewById(R.id.messaging_share_list_contact_picker);

    uris = new ArrayList<Uri>();
    contactPicker.setOnActionListener(ShareListClickListener.create(this));
    contactPicker.setOnContactSelectionListener(ShareListActionListener.create(this));
    contactPicker.getToolbar().setTitle(R.string.messaging_title_activity_share_media);
    contactPicker.loadContacts(new ContactPickerDataProvider(context, ContactInfo.ContactType.getRegisteredTypes()));
    contactPicker.setOnInviteHeaderBound(ShareListViewClickListener.create(this));

    showExternalShareView = true;
  }

  final void onShareClicked(View view) {
    shareWithSelectedContacts();
  }

  /**
   * With the external bar in use, selecting a contact hides the bar and clearing the selection
   * shows it again; without it, the picker's bottom bar is toggled instead.
   */
  final void updateViewVisibility() {
    if (contactPicker.getSelectedContactsList().size() > 0) {
      if (showExternalShareView) {
        externalShareView.setVisibility(View.GONE);
      } else {
        contactPicker.setBottomBarVisibility(VISIBLE);
      }
    } else {
      if (showExternalShareView) {
        externalShareView.setVisibility(VISIBLE);
      } else {
        contactPicker.setBottomBarVisibility(View.GONE);
      }
    }
  }

  /**
   * Package-visible for the listener passed to setOnInviteHeaderBound; the view it receives
   * anchors the internal-share tooltip.
   */
  final void onInviteHeaderBound(android.view.View view) {
    showTooltips(view);
  }

  /**
   * The list must hold at least one URI when the external bar is shown, because its first URI
   * feeds the external share buttons.
   */
  public void setShareItems(List<Uri> uris, TopLevelMimeType mimeType) {
    this.uris = uris;
    this.mimeType = mimeType;

    if (showExternalShareView) {
      // Hard-coded to 5 share options
      externalShareView.addShareButtons(externalShareView.getSharingPackages(5), uris.get(0));
      externalShareView.setVisibility(VISIBLE);
      contactPicker.setBottomBarVisibility(VISIBLE);

    } else {
      externalShareView.setVisibility(GONE);
      contactPicker.setBottomBarVisibility(View.GONE);
    }
  }

  public void setOnCloseListener(OnCloseListener onCloseListener) {
    this.closeListener = onCloseListener;
  }

  private void shareWithSelectedContacts() {
    final List<ContactInfo> selectedContacts = contactPicker.getSelectedContactsList();

    Log2.d(TAG, "share. URI list: " + uris);
    Log2.d(TAG, "share. mime type: " + mimeType);
    Log2.d(TAG, "share. Contacts list: " + selectedContacts);

    // Returns before any dialog or task is created when there are no URIs or no selected contacts.
    if (uris == null || selectedContacts == null || selectedContacts.isEmpty()) return;

    final ProgressDialog progressDialog = new ProgressDialog(context);
    progressDialog.setMessage("Getting remote media...");
    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    progressDialog.setIndeterminate(true);
    progressDialog.setProgress(0);
    progressDialog.show();

    // File resolution, downloads and sending run in doInBackground, off the main thread; the
    // result string reaches showResult on the main thread.
    new AsyncTask<Void, Integer, String>() {

      @Override
      protected void onProgressUpdate(Integer... values) {
      }

      @Override
      protected String doInBackground(Void... params) {
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (Uri uri : uris) {
          // A URI that cannot be resolved stops the whole task with null; files already sent for
          // earlier URIs stay sent.
          String localFilePath = resolveLocalPath(uri);
          if (localFilePath == null) {
            return null;
          }

          // For OTHER, the type is worked out per file from its name; any other top-level type
          // supplies one mime type for every file.
          String mimeTypeString = mimeType == TopLevelMimeType.OTHER ? MimeTypeUtils.fromFileName(localFilePath).getMimeType() : mimeType.getMimeType();

          Log2.d(TAG, "Sharing uri: " + uri +
              ", filePath: " + localFilePath +
              ", mimeType: " + mimeTypeString);
          // Names are appended once per URI and contact pair, so two URIs shared with A and B give
          // 'A, B, A, B'.
          for (ContactInfo contact : selectedContacts) {
            Conversation.getInstance(contact.communicationId).sendMedia(localFilePath, mimeTypeString);
            if (!first) {
              builder.append(", ");
            } else {
              first = false;
            }
            builder.append(contact.displayName);
          }
        }
        return builder.toString();
      }

      @Override
      protected void onPostExecute(String receipient) {
        showResult(receipient);
      }

      protected void showResult(String receipient) {
        // Null means some URI could not be resolved; in both cases the close listener, if set,
        // runs and the dialog is cancelled.
        if (receipient == null) {
          Log2.e(TAG, "Error sharing video. mShareUris(0): " + uris.get(0));
          Log2.wtf(TAG, "Error sharing video");
          Toast.makeText(ShareListView.this.context, "Error sharing video.", Toast.LENGTH_LONG).show();
        } else {
          // Logs the number of contacts, not the number of files.
          Analytics.getInstance().logEvent("Share" + mimeType.toString(), "Internal", selectedContacts.size());
          Toast.makeText(ShareListView.this.context, "Shared with " + receipient, Toast.LENGTH_LONG).show();
        }

        if (closeListener != null) {
          closeListener.onClose();
        }

        progressDialog.cancel();
      }

      /**
       * Get the local file path for the given uri.
       * May trigger a download of that media.
       */
      private String resolveLocalPath(Uri uri) {
        // If the uri is from media or the file already exists, reuse.
        if (uri.getAuthority().equals("media") || new File(FileUtils.getPathFromUri(uri)).exists()) {
          // Media-provider URIs and URIs whose path already exists are used in place, without
          // copying.
          return FileUtils.getPathFromUri(uri);
        }

        publishProgress(0);

        return downloadRemoteMedia(uri);
      }

      /**
       * Copies shared media to local storage in the Sent folder.
       * @param uri - External URI.
       * @return Local file path of the downloaded media.
       */
      private String downloadRemoteMedia(Uri uri) {
        Context context = Analytics.getContext();
        String filename = FileUtils.getFileNameFromUri(uri);
        String sentDirectory = String.valueOf(FileUtils.getInstance(context).getAppExternalDirectory("Sent"));
        // Prefixes the file name with the URI's last path segment; for example, segment 42 and
        // name clip.mp4 give Sent/42.clip.mp4.
        String path = sentDirectory + "/" + uri.getLastPathSegment() + "." + filename;

        try {
          // Rejects a resulting path that canonicalizes outside the Sent folder, such as one built
          // from a segment containing '../', returning null before the URI is opened.
          if (!isInsideDirectory(sentDirectory, path)) {
            Log2.e(TAG, "Media path is outside of the Sent folder: " + path);
            return null;
          }
          // Both the descriptor and the input stream are closed when the copy finishes or fails.
          try (ParcelFileDescriptor descriptor = context.getContentResolver().openFileDescriptor(uri, "r");
               InputStream inputStream = new FileInputStream(descriptor.getFileDescriptor())) {
            copyStream(inputStream, path);
          }
        } catch (IOException e) {
          Log2.e(TAG, " IOException in getting remote media", e);
          return null;
        }
        return path;
      }

      private void copyStream(InputStream inStream, String path) throws IOException {
        BufferedInputStream bufferedInputStream = new BufferedInputStream(inStream);
        BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(path));

        byte[] buffer = new byte[IO_BUFFER_SIZE];
        int current = 0;
        try {
          // Copies until read reports end of stream; the output stream is closed in finally even
          // if a write throws.
          while ((current = bufferedInputStream.read(buffer)) > 0) {
            bufferedOutputStream.write(buffer, 0, current);
          }
        } finally {
          bufferedOutputStream.close();
        }
      }

    }.execute();
  }

  /**
   * Compares canonical paths, so '..' and symbolic links are resolved first. Because the base must
   * be followed by a separator, a sibling such as Sent2 does not count as inside Sent, and neither
   * does the directory itself.
   */
  private static boolean isInsideDirectory(String directory, String path) throws IOException {
    String base = new File(directory).getCanonicalPath();
    String target = new File(path).getCanonicalPath();
    return target.startsWith(base + File.separator);
  }

  /**
   * Forwards to the picker, so a host can close an open search before leaving.
   */
  public boolean collapseSearchView() {
    return contactPicker.collapseSearchView();
  }

  public void setShowExternalShareView(boolean showExternalShareView) {
    this.showExternalShareView = showExternalShareView;
  }

  /**
   * Shows tooltips only until the preference flag is set, which happens right after the first
   * display, so later binds show nothing. The external-share tooltip is added only when that bar
   * is in use.
   */
  private void showTooltips(View externalViewAnchor) {
    Prefs prefs = Prefs.getInstance(context);
    if (!prefs.getBoolean(TOOLTIP_PREFS_SHARE_LIST_TIP_SHOWN_KEY, false)) {
      TooltipHelper tooltipHelper = new TooltipHelper(context);
      tooltipHelper.addBuilder(TooltipHelper.createBuilder(TOOLTIP_SHOW_TIMEOUT)
          .anchor(externalViewAnchor, Tooltip.Gravity.BOTTOM)
          .text(context.getResources().getString(R.string.messaging_activity_tooltip_internal_share)));
      if (showExternalShareView) {
        tooltipHelper.addBuilder(TooltipHelper.createBuilder(TOOLTIP_SHOW_TIMEOUT)
            .anchor(externalShareView, Tooltip.Gravity.TOP)
            .text(context.getResources().getString(R.string.messaging_activity_tooltip_external_share)));
      }
      tooltipHelper.showFirst();

      prefs.putBoolean(TOOLTIP_PREFS_SHARE_LIST_TIP_SHOWN_KEY, true);
    }
  }

  public interface OnCloseListener {
    void onClose();
  }
}
