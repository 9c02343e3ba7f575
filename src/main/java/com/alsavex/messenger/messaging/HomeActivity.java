/*
 * Hosts the messaging home screen: a toolbar, a two-page pager (chats at position 0, contacts at
 * 1) linked to a tab strip, and a shared bottom bar. onCreate builds the views, starts the storage
 * permission chain and hands any launch URI to the join-group deep link handler. onResume
 * refreshes contacts, starts location updates and retries pending tasks each time the screen
 * returns. The options menu is rebuilt from scratch in onPrepareOptionsMenu whenever a tab is
 * selected, so its contents follow the selected tab. Permission answers come back through
 * onRequestPermissionsResult, keyed by the request codes 2, 3 and 4 used below.
 */
package com.alsavex.messenger.messaging;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.alsavex.common.library.Analytics;
import com.alsavex.common.library.Log2;
import com.alsavex.common.library.database.GroupInfo;
import com.alsavex.common.library.database.GroupInfoStore;
import com.alsavex.common.library.location.LocationHandler;
import com.alsavex.common.library.utils.NetworkUtils;
import com.alsavex.common.library.widgets.BottomBarHelper;
import com.alsavex.common.library.widgets.Picker;
import com.alsavex.messenger.R;
import com.alsavex.messenger.rx.JoinGroupTask;
import com.alsavex.messenger.rx.TaskExecutor;
import com.alsavex.messenger.social.ContactsUpdateService;
import com.roughike.bottombar.BottomBar;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class HomeActivity extends AppCompatActivity {

    private final static String LOG_TAG = HomeActivity.class.getSimpleName();
    private BottomBar bottomBar;
    private CoordinatorLayout coordinatorLayout;
    private Toolbar toolbar;

    /**
     * The pager whose pages setupViewPager fills; the tab listener moves it to the tapped tab's
     * position.
     */
    ViewPager viewPager;
    private TabLayout tabLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.messaging_activity_home);

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinator_layout);
        toolbar = (Toolbar) findViewById(R.id.messaging_home_toolbar);
        setSupportActionBar(toolbar);

        viewPager = (ViewPager) findViewById(R.id.messaging_home_viewpager);

        // The bottom bar is tied to the same pager; onResume re-marks the messaging entry in it
        // each time the screen returns.
        bottomBar = BottomBarHelper.create(coordinatorLayout, viewPager, null, Picker.PickerCallback.MESSAGING, false);

        // One request at a time: a second one while the first is pending would be cancelled. The
        // write request (4) goes out here only when reading is already granted, else once the
        // read answer (3) arrives.
        requestReadExternalStoragePermissionIfNeeded();
        if (hasReadExternalStoragePermission()) {
            requestWriteExternalStoragePermissionIfNeeded();
        }

        // The adapter is set before setupWithViewPager, which builds its tabs from the adapter's
        // page titles.
        setupViewPager(viewPager);

        tabLayout = (TabLayout) findViewById(R.id.messaging_home_tabs);
        tabLayout.setupWithViewPager(viewPager);

        // invalidateOptionsMenu makes the system call onPrepareOptionsMenu again, so the menu is
        // rebuilt for the newly selected tab; the pager is then moved to the tapped position.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                invalidateOptionsMenu();
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

        });

        // A launch with a data URI is treated as a deep link; a normal launch has null data and
        // skips this.
        Intent intent = getIntent();
        String action = intent.getAction();
        Uri data = intent.getData();
        if (data != null) {
            Log2.debug(LOG_TAG, "Deeplink: action: " + action + ", data: " + data);
            handleDeepLink(data);
        }
    }

    @Override
    protected void onResume() {
        Log2.debug(LOG_TAG, "onResume");
        super.onResume();

        BottomBarHelper.updateSelection(bottomBar, Picker.PickerCallback.MESSAGING);

        // With contacts permission the local contact copy is refreshed on every resume. Without it
        // a request is made under code 2, and the grant branch in onRequestPermissionsResult does
        // the same copy.
        if (hasContactsPermission()) {
            ContactsUpdateService.copyContactsToDb(this, false);
        } else {
            requestContactsPermissionIfNeeded();
        }

        LocationHandler.getInstance().startUpdates();

        // Retry sending tasks with download issues
        TaskExecutor.retryTasks(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        Log2.info(LOG_TAG, "onBackPressed");
        super.onBackPressed();
        // Zero for both animation resources turns off the transition that finishing would
        // otherwise play.
        overridePendingTransition(0, 0);
    }

    /**
     * Accepts a URI only if its host equals the expected host, its path begins with /join_group,
     * and both group_communication_id and join_token query parameters are present. Any failed
     * check logs a warning and returns without action. Example:
     * /join_group?group_communication_id=g1&join_token=t1 passes, while the same URI without
     * join_token stops at the null check.
     */
    private void handleDeepLink(Uri uri) {
        Log2.debug(LOG_TAG, "url: " + uri);
        Log2.debug(LOG_TAG, "url host: " + uri.getHost());
        Log2.debug(LOG_TAG, "url path: " + uri.getPath());
        if (!"app.example".equals(uri.getHost())) {
            Log2.warn(LOG_TAG, "url host doesn't match. url: " + uri);
            return;
        }

        if (!uri.getPath().startsWith("/join_group")) {
            Log2.warn(LOG_TAG, "url doesn't match required path. url: " + uri);
            return;
        }

        String groupCommunicationId = uri.getQueryParameter("group_communication_id");
        String joinToken = uri.getQueryParameter("join_token");
        if (groupCommunicationId == null || joinToken == null) {
            Log2.warn(LOG_TAG, "Some invalid params: groupCommunicationId: " + groupCommunicationId + ", joinToken: " + joinToken);
            return;
        }

        Log2.debug(LOG_TAG, "Received valid params: groupCommunicationId: " + groupCommunicationId + ", joinToken: " + joinToken);

        // A group already in the local store is only reported by its display name. An unknown id
        // submits a JoinGroupTask carrying the token from the link.
        GroupInfo groupInfo = GroupInfoStore.getInstance(this).get(groupCommunicationId);
        if (groupInfo == null) {
            TaskExecutor.submitTask(new JoinGroupTask(groupCommunicationId, joinToken));
            Toast.makeText(this, "Joining Group", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, "Already joined group: " + groupInfo.displayName, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Pages are added in this order, so position 0 is the chat list and position 1 the contact
     * list; onPrepareOptionsMenu relies on position 0 meaning chats.
     */
    private void setupViewPager(ViewPager viewPager) {
        SectionsPagerAdapter adapter = new SectionsPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new ConversationListFragment(), "Chats");
        adapter.addFragment(new ContactListFragment(), "Contacts");
        viewPager.setAdapter(adapter);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        bottomBar.setVisibility(View.VISIBLE);

        if (tabLayout.getSelectedTabPosition() == 0) {
            getMenuInflater().inflate(R.menu.messaging_menu_conversation_list, menu);
            MenuItem downloadOnWifiOnlyMenuItem = menu.findItem(R.id.action_download_on_wifi_only_setting);
            downloadOnWifiOnlyMenuItem.setChecked(DownloadMediaPreferences.getDownloadOnWifiOnly());
        } else {
            getMenuInflater().inflate(R.menu.messaging_menu_contacts, menu);
            MenuItem searchItem = menu.findItem(R.id.menu_search);

            // Expanding search hides the non_search group and the bottom bar, and collapsing
            // restores both, so the two callbacks must stay symmetric.
            MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {

                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    // Hide other menu items
                    toolbar.getMenu().setGroupVisible(R.id.non_search, false);
                    // Hide the bottom bar while searching.
                    bottomBar.setVisibility(View.GONE);
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    // Show the other menu items.
                    toolbar.getMenu().setGroupVisible(R.id.non_search, true);
                    bottomBar.setVisibility(View.VISIBLE);
                    return true;

                }
            });

            final SearchView searchView = (SearchView) searchItem.getActionView();
            // Submitting only closes the keyboard. Filtering is driven by posting every text
            // change to the default EventBus as a MessageIdEvent, including the empty string sent
            // when the field is cleared.
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String s) {
                    hideKeyboard();
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String s) {
                    // whenever the text changes broadcast to subscribers
                    EventBus.getDefault().post(new ChatBroadcaster.MessageIdEvent(s));
                    return true;
                }
            });

            MenuItem refreshContacts = menu.findItem(R.id.refresh_contacts);
            refreshContacts.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    Analytics.getInstance().logEvent("Conversation", "RefreshContacts");
                    ContactsUpdateService.copyContactsToDb(null, true);
                    Toast.makeText(HomeActivity.this, "Refreshing contacts", Toast.LENGTH_SHORT).show();
                    return true;
                }
            });
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Does nothing when no view has focus, because the keyboard is hidden through the focused
     * view's window token.
     */
    private void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_create_group) {
            Analytics.getInstance().logEvent("Messenger", "CreateGroupLabelClick");
            startActivity(new Intent(this, CreateGroupActivity.class));
            return true;
        } else if (id == R.id.action_create_group_icon) {
            Analytics.getInstance().logEvent("Messenger", "CreateGroupIconClick");
            startActivity(new Intent(this, CreateGroupActivity.class));
            return true;
        } else if (id == R.id.action_edit_profile) {
            Analytics.getInstance().logEvent("Messenger", "EditProfileClick");
            startActivity(new Intent(this, ProfileUpdateActivity.class));
            return true;
        } else if (id == R.id.action_download_on_wifi_only_setting) {
            boolean newDownloadOnWifiOnly = !item.isChecked();
            item.setChecked(newDownloadOnWifiOnly);
            Log2.debug(LOG_TAG, "Toggle downloadOnWifiOnly to new value: " + newDownloadOnWifiOnly);

            DownloadMediaPreferences.setDownloadOnWifiOnly(newDownloadOnWifiOnly);

            // Example: unchecking the box while connected gives newDownloadOnWifiOnly false, so
            // pending tasks are retried at once; turning the setting on never starts a retry.
            if (!newDownloadOnWifiOnly && NetworkUtils.isConnected(this)) {
                // If no longer working on the WIFI only setting then retry sending tasks with download issues
                TaskExecutor.retryTasks(this);
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * When the platform says a rationale should be shown, this only logs and makes no request;
     * otherwise it asks for READ_CONTACTS under code 2.
     */
    private void requestContactsPermissionIfNeeded() {
        if (!hasContactsPermission()) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_CONTACTS)) {
                Log2.debug(LOG_TAG, "show rationale");
            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_CONTACTS},
                        2);
                Log2.debug(LOG_TAG, "request permission.");
            }
        }
    }

    private boolean hasContactsPermission() {
        return ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Follows the same pattern under code 3; the write request is chained off this answer in
     * onRequestPermissionsResult.
     */
    private void requestReadExternalStoragePermissionIfNeeded() {
        if (!hasReadExternalStoragePermission()) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {
                Log2.debug(LOG_TAG, "requestReadExternalStoragePermissionIfNeeded: show rationale");
            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        3);
                Log2.debug(LOG_TAG, "requestReadExternalStoragePermissionIfNeeded: request permission.");
            }
        }
    }

    private boolean hasReadExternalStoragePermission() {
        return ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Follows the same pattern under code 4. It re-checks the grant itself, so callers need no
     * check of their own.
     */
    private void requestWriteExternalStoragePermissionIfNeeded() {
        if (!hasWriteExternalStoragePermission()) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Log2.debug(LOG_TAG, "requestWriteExternalStoragePermissionIfNeeded: show rationale");
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        4);
                Log2.debug(LOG_TAG, "requestWriteExternalStoragePermissionIfNeeded: request permission.");
            }
        }
    }

    private boolean hasWriteExternalStoragePermission() {
        return ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        Log2.debug(LOG_TAG, "onRequestPermissionsResult");
        switch (requestCode) {
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log2.debug(LOG_TAG, "Read contacts request granted");
                    ContactsUpdateService.copyContactsToDb(this, false);
                } else {
                    // permission denied
                    Log2.debug(LOG_TAG, "Read contacts request denied");
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log2.debug(LOG_TAG, "Read external storage request granted");
                } else {
                    // permission denied
                    Log2.debug(LOG_TAG, "Read external storage request denied");
                }
                requestWriteExternalStoragePermissionIfNeeded();
                break;
            }
            case 4: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log2.debug(LOG_TAG, "Write external storage request granted");
                } else {
                    // permission denied
                    Log2.debug(LOG_TAG, "Write external storage request denied");
                }
                break;
            }
        }
    }

    /**
     * Keeps fragments and titles in two parallel lists, so index i in one matches index i in the
     * other. addFragment is the only method that fills them, and it is called before setAdapter,
     * so the pager sees the full count from the start. getItem returns the stored instances rather
     * than creating new ones.
     */
    class SectionsPagerAdapter extends FragmentPagerAdapter {

        private final List<Fragment> fragments = new ArrayList<Fragment>();
        private final List<String> titles = new ArrayList<String>();

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }
}
