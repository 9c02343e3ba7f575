package com.alsavex.messenger;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.alsavex.common.library.Analytics;
import com.alsavex.common.library.database.GroupInfo;
import com.alsavex.common.library.database.GroupInfoStore;
import com.alsavex.common.library.widgets.PropertiesLoader;
import com.alsavex.messenger.auth.MainActivity;
import com.alsavex.messenger.messaging.AddGroupMembersActivity;
import com.alsavex.messenger.messaging.ConversationActivity;
import com.alsavex.messenger.messaging.ConversationView;
import com.alsavex.messenger.messaging.CreateGroupActivity;
import com.alsavex.messenger.messaging.HomeActivity;
import com.alsavex.messenger.messaging.MediaItemConfirmationActivity;
import com.alsavex.messenger.messaging.MediaItemConfirmationView;
import com.alsavex.messenger.messaging.ProfileUpdateActivity;
import com.alsavex.messenger.social.InviteContactActivity;
import com.alsavex.messenger.social.ProfileUpdateView;
import com.alsavex.messenger.social.ShareListView;
import com.alsavex.messenger.social.ShareMediaActivity;
import com.alsavex.messenger.social.TripContactsPickerActivity;
import com.alsavex.messenger.social.UpdateTripActivity;
import com.alsavex.messenger.widgets.ContactPickerView;

import android.support.design.widget.TabLayout;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MessengerTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        Analytics.init(context, false, false, com.alsavex.gallery.R.raw.experiments_config, 0);
        PropertiesLoader.path = "assets/gallery.properties";
    }

    private void assertOpens(Class<? extends Activity> screen, Intent intent, int viewId, Class<?> viewClass) {
        Activity activity = Robolectric.buildActivity(screen, intent.setClass(context, screen)).setup().get();
        assertTrue(screen.getSimpleName(), viewClass.isInstance(activity.findViewById(viewId)));
    }

    @Test
    public void everyScreenOpensWithItsViewsBound() throws Exception {
        GroupInfoStore.getInstance(context).update("g1",
                new GroupInfo("g1", "Trip", "u0", Arrays.asList("u0", "u1"), 1L));
        File picture = new File(context.getFilesDir(), "picture.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent plain = new Intent();
        assertOpens(MainActivity.class, plain, AppResources.id.registration_status_view, TextView.class);
        assertOpens(HomeActivity.class, plain, AppResources.id.messaging_home_tabs, TabLayout.class);
        assertOpens(ConversationActivity.class, new Intent().putExtra("CONVERSATION_COMMUNICATION_ID", "u1"),
                R.id.messaging_conversation_view, ConversationView.class);
        assertOpens(CreateGroupActivity.class, plain, AppResources.id.group_name, EditText.class);
        assertOpens(AddGroupMembersActivity.class, new Intent().putExtra("CONVERSATION_COMMUNICATION_ID", "g1"),
                AppResources.id.group_name, TextView.class);
        assertOpens(MediaItemConfirmationActivity.class, new Intent()
                        .putExtra("EXTRA_MEDIA_PATH_STRING", picture.getPath())
                        .putExtra("EXTRA_MEDIA_MIME_TYPE", "image/png").putExtra("EXTRA_DISPLAY_NAME_STRING", "Ann"),
                AppResources.id.media_item_confirmation_view, MediaItemConfirmationView.class);
        assertOpens(ProfileUpdateActivity.class, plain, AppResources.id.profile_update_view, ProfileUpdateView.class);
        assertOpens(ShareMediaActivity.class, new Intent(Intent.ACTION_SEND).setType("image/png")
                        .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture)),
                AppResources.id.messaging_share_media_contact_list_view, ShareListView.class);
        assertOpens(InviteContactActivity.class, plain, AppResources.id.contact_invite_picker, ContactPickerView.class);
        assertOpens(TripContactsPickerActivity.class, plain, AppResources.id.auto_share_contact_picker, ContactPickerView.class);
        assertOpens(UpdateTripActivity.class, plain, AppResources.id.trip_caption, EditText.class);
    }
}
