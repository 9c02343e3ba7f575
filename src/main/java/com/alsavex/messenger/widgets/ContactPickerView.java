/*
 * A contact picker built on a RelativeLayout. It shows a toolbar with a search action, a
 * RecyclerView of contacts with section headers and an invite row, a strip of tags naming the
 * chosen contacts, and an action button whose click handler the host supplies. Contacts come from
 * a ContactPickerDataProvider, loaded and searched on AsyncTask background threads and applied on
 * the UI thread. Selection is kept in each ContactInfo's isSelected flag, which rows bind their
 * checkboxes from, in the selectedContacts list, and in tags built from that list. Each selection
 * change calls notifySelectionChanged.
 */
package com.alsavex.messenger.widgets;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alsavex.common.library.graphics.ThemeTinter;
import com.alsavex.common.library.utils.ViewUtils;
import com.alsavex.common.library.widgets.ItemListAdapter;
import com.alsavex.messenger.R;
import com.alsavex.messenger.social.ContactPickerDataProvider;
import com.alsavex.messenger.social.ContactPickerDisplayItem;
import com.alsavex.messenger.social.ContactPickerItemView;

import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

public class ContactPickerView extends RelativeLayout {
    private static final String logTag = ContactPickerView.class.getSimpleName();

    private Context context;
    // View
    private Toolbar toolbar;
    private MenuItem searchMenuItem;
    private ContactPickerAdapter adapter;
    private HorizontalTagsView tagsView;
    /**
     * Public, so hosts can reach the button directly; setOnActionListener and
     * setActionButtonDrawable also act on it.
     */
    public ImageButton actionButton;
    private View masterContainer;
    private View progressView;

    // Data
    private ContactPickerDataProvider contactProvider;

    // Listeners
    private OnContactSelectionListener selectionListener;
    private OnInviteHeaderBoundListener inviteHeaderListener;

    /**
     * Selected contacts in the order they were added. getSelectedContactsList returns this same
     * object, so changes made through it change the view's selection state.
     */
    private List<ContactPickerDisplayItem.ContactInfo> selectedContacts;

    public ContactPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ContactPickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public ContactPickerView(Context context) {
        super(context);
        init();
    }

    /**
     * Shared by all three constructors. The inflated layout must contain the toolbar, search menu
     * item, recycler view, action button, tags view, master container and progress view under the
     * ids used here, since each lookup result is used directly.
     */
    private void init() {
        context = getContext();
        inflate(getContext(), R.layout.messaging_contact_picker_view, this);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.messaging_menu_contact_picker);
        searchMenuItem = toolbar.getMenu().findItem(R.id.search);
        // The search item's action view must be the support SearchView, since it is cast to one.
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting is consumed without action, because results already follow every text
                // change.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each change, including clearing the text to empty, starts a background filter.
                // contactProvider must already be set by loadContacts or loadContactsWithSelection
                // before the user types.
                searchContacts(newText);
                return true;
            }
        });

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.contact_picker_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        actionButton = (ImageButton) findViewById(R.id.contact_picker_action_button);
        ThemeTinter.tintDrawable(context, actionButton.getDrawable(), R.attr.colorAccent);

        selectedContacts = new ArrayList<>();

        adapter = new ContactPickerAdapter();
        recyclerView.setAdapter(adapter);
        tagsView = (HorizontalTagsView) findViewById(R.id.horizontal_tags_view);

        // The tags view reports a removal by index. removeContactAt treats it as a position in
        // selectedContacts, so the tags must be listed in that list's order.
        tagsView.setOnTagRemovedListener(index -> removeContactAt(index));
        masterContainer = findViewById(R.id.master_container);
        progressView = findViewById(R.id.progress);
    }

    private void removeContactAt(int index) {

        // The flag is cleared before the entry leaves the list, so the notifyDataSetChanged below
        // rebinds that contact's row unchecked.
        selectedContacts.get(index).isSelected = false;
        selectedContacts.remove(index);
        notifySelectionChanged();

        adapter.notifyDataSetChanged();
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    /**
     * @return Returns true if searchView was expanded before we collapsed, false otherwise.
     */
    public boolean collapseSearchView() {
        boolean wasExpanded = MenuItemCompat.isActionViewExpanded(searchMenuItem);
        if (wasExpanded)
            MenuItemCompat.collapseActionView(searchMenuItem);
        return wasExpanded;
    }

    public void setActionButtonDrawable(int resId) {
        actionButton.setImageDrawable(ContextCompat.getDrawable(context, resId));
        ThemeTinter.tintDrawable(context, actionButton.getDrawable(), R.attr.colorAccent);
    }

    /**
     * Takes a View visibility constant such as VISIBLE or GONE and applies it to the container
     * view, which is looked up on each call.
     */
    public void setBottomBarVisibility(int value) {
        findViewById(R.id.container).setVisibility(value);
    }

    public void setOnContactSelectionListener(OnContactSelectionListener listener) {
        selectionListener = listener;
    }

    public void setOnInviteHeaderBound(OnInviteHeaderBoundListener listener) {
        inviteHeaderListener = listener;
    }

    public void setOnActionListener(View.OnClickListener listener) {
        actionButton.setOnClickListener(listener);
    }

    public interface OnContactSelectionListener {
        void onContactSelectionChanged();
    }

    public interface OnInviteHeaderBoundListener {
        void onInviteHeaderBound(View inviteView);
    }

    public List<ContactPickerDisplayItem.ContactInfo> getSelectedContactsList() {
        return selectedContacts;
    }

    /**
     * Loads the contacts of the given data provider into the view to enable selection/search
     * @param dataProvider Must be non-null, data-provider from which data is to be loaded
     */
    public void loadContacts(ContactPickerDataProvider dataProvider) {
        loadContactsWithSelection(dataProvider, null);
    }

    /**
     * selectedCommunicationIds may be null for no preselection. Contacts with matching ids are
     * marked selected once loading finishes.
     */
    public void loadContactsWithSelection(ContactPickerDataProvider dataProvider, List<String> selectedCommunicationIds) {
        contactProvider = dataProvider;
        loadAllContacts(selectedCommunicationIds);
    }

    private void searchContacts(String query)
    {
        // Runs filterItems off the UI thread and swaps the list on it. AsyncTask.execute runs
        // tasks one after another by default, so results arrive in the order the queries were
        // typed, and the last query's list is shown last.
        new AsyncTask<Void, Void, List<ContactPickerDisplayItem>>() {

            @Override
            protected List<ContactPickerDisplayItem> doInBackground(Void... params) {
                return filter(params);
            }

            @Override
            protected void onPostExecute(List<ContactPickerDisplayItem> contactPickerDisplayItems) {
                onResult(contactPickerDisplayItems);
            }

            protected List<ContactPickerDisplayItem> filter(Void... params)
            {
                return contactProvider.filterItems(query);
            }

            protected void onResult(List<ContactPickerDisplayItem> data)
            {
                super.onPostExecute(data);
                // Search results replace the displayed list but do not touch selectedContacts or
                // the tags.
                adapter.setItems(data, false);
            }
        }.execute();
    }


    private void loadAllContacts(List<String> selectedCommunicationIds) {
        // Hides the list and shows the progress view while loadItems runs in the background, then
        // reverses that on the UI thread.
        new AsyncTask<Void, Void, List<ContactPickerDisplayItem>>() {

            @Override
            protected List<ContactPickerDisplayItem> doInBackground(Void... params) {
                return loadInBackground(params);
            }

            @Override
            protected void onPostExecute(List<ContactPickerDisplayItem> contactPickerDisplayItems) {
                onResult(contactPickerDisplayItems);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                masterContainer.setVisibility(GONE);
                progressView.setVisibility(VISIBLE);
            }

            protected List<ContactPickerDisplayItem> loadInBackground(Void... params)
            {
                return contactProvider.loadItems();
            }

            protected void onResult(List<ContactPickerDisplayItem> data)
            {
                super.onPostExecute(data);
                masterContainer.setVisibility(VISIBLE);
                progressView.setVisibility(GONE);
                // Selection is applied before setItems, so the first bind of each row already
                // shows its checkbox state. The tags are built afterwards, so they include the
                // preselected contacts.
                selectContacts(selectedCommunicationIds, data);
                adapter.setItems(data, false);
                tagsView.setTags(ContactPickerDataProvider.getDisplayNames(selectedContacts));
            }

            /**
             * Marks the loaded contacts whose communicationId is in the given list as selected
             * and adds them to {@link #selectedContacts}.
             *
             * @param selectedCommunicationIds nullable list of communication ids to check after loading items.
             * @param data non-null list returned by loadItems from {@link #contactProvider}.
             */
            private void selectContacts(List<String> selectedCommunicationIds, List<ContactPickerDisplayItem> data)
            {
                if (selectedCommunicationIds != null)
                {
                    for(ContactPickerDisplayItem item : data){
                        // Only CONTACT items are compared, so header rows are skipped and their
                        // contactInfo is never read. contains is a linear scan, so the work grows
                        // with items times ids, and the listener fires once per matched contact.
                        if (item.type == ContactPickerDisplayItem.ItemType.CONTACT
                                && selectedCommunicationIds.contains(item.contactInfo.communicationId))
                        {
                            item.contactInfo.isSelected = true;
                            ContactPickerView.this.selectedContacts.add(item.contactInfo);
                            notifySelectionChanged();
                        }
                    }
                }
            }

        }.execute();
    }

    private void notifySelectionChanged() {
        if (selectionListener != null)
            selectionListener.onContactSelectionChanged();
    }

    /**
     * Maps each display item's type value to a row layout and holder; getItemViewType supplies the
     * value that both onCreateViewHolder and onBindViewHolder branch on.
     */
    class ContactPickerAdapter extends ItemListAdapter<ContactPickerDisplayItem> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            if (viewType == ContactPickerDisplayItem.ItemType.SECTION_HEADER_NORMAL.getValue()) {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.messaging_contact_picker_sh_normal_view_row, parent, false);
                holder = new SectionHeaderViewHolder(v);
            } else if (viewType == ContactPickerDisplayItem.ItemType.SECTION_HEADER_NO_CONTACTS.getValue()) {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.messaging_contact_picker_sh_no_contacts_view_row, parent, false);
                holder = new SectionHeaderViewHolder(v);
            } else if (viewType == ContactPickerDisplayItem.ItemType.SECTION_HEADER_INVITE.getValue()) {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.messaging_contact_picker_sh_invite_view_row, parent, false);
                holder = new InviteViewHolder(v);
            } else {
                // Every type other than the three headers gets a contact row; that layout's root
                // must be a ContactPickerItemView, since it is cast to one.
                ContactPickerItemView v = (ContactPickerItemView) (LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.messaging_contact_picker_item_view_row, parent, false));
                holder = new ContactViewHolder(v);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int viewType = holder.getItemViewType();
            final ContactPickerDisplayItem item = getItem(position);

            // The no-contacts header has fixed content and gets no binding; only the normal header
            // needs its heading text set.
            if (viewType == ContactPickerDisplayItem.ItemType.SECTION_HEADER_NORMAL.getValue()) {
                SectionHeaderViewHolder shHolder = (SectionHeaderViewHolder) holder;
                shHolder.headingText.setText(item.sectionHeader.getHeading());
            } else if (viewType != ContactPickerDisplayItem.ItemType.SECTION_HEADER_NO_CONTACTS.getValue()) {
                if (viewType == ContactPickerDisplayItem.ItemType.SECTION_HEADER_INVITE.getValue()) {
                    InviteViewHolder invHolder = (InviteViewHolder) holder;
                    // The click listener and the inviteHeaderListener callback run on every bind,
                    // so the host receives the invite view again each time the row is rebound.
                    invHolder.inviteView.setOnClickListener(view -> sendInvite(view));
                    if (inviteHeaderListener != null)
                        inviteHeaderListener.onInviteHeaderBound(invHolder.inviteView);
                } else {
                    // Any type that reaches here must be CONTACT; assertEquals throws otherwise.
                    Assert.assertEquals(ContactPickerDisplayItem.ItemType.CONTACT.getValue(), viewType);
                    final ContactViewHolder ctHolder = (ContactViewHolder) holder;
                    ctHolder.contactItemView.bind(item.contactInfo);
                    // The old listener is removed before setChecked because a recycled holder
                    // still carries the listener of the item it showed last. Without this, setting
                    // the checkbox would change that other item's selection, the list and the
                    // tags.
                    ctHolder.checkBox.setOnCheckedChangeListener(null);
                    ctHolder.checkBox.setChecked(item.contactInfo.isSelected);
                    ctHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // Updates the flag, the list, the tags and the listener, in that
                            // order. The row click below also comes through here by calling
                            // setChecked, which fires this only when the checked state actually
                            // changes.
                            item.contactInfo.isSelected = isChecked;
                            if (isChecked)
                                selectedContacts.add(item.contactInfo);
                            else
                                selectedContacts.remove(item.contactInfo);
                            tagsView.setTags(ContactPickerDataProvider.getDisplayNames(selectedContacts));
                            notifySelectionChanged();
                        }
                    });

                    // Tapping the row toggles its checkbox.
                    ctHolder.contactItemView.setOnClickListener(
                            view -> ctHolder.checkBox.setChecked(!item.contactInfo.isSelected));
                }
            }
        }

        /**
         * The clicked view is not used; the invite starts from the picker's context.
         */
        private void sendInvite(View view) {
            ViewUtils.startInvite(context);
        }

        @Override
        public int getItemViewType(int position) {
            return getItem(position).type.getValue();
        }

        /**
         * Holds the contact row and the checkbox found inside it by id.
         */
        public class ContactViewHolder extends RecyclerView.ViewHolder {
            public CheckBox checkBox;
            public ContactPickerItemView contactItemView;

            public ContactViewHolder(ContactPickerItemView itemView) {
                super(itemView);
                contactItemView = itemView;
                checkBox = (CheckBox) contactItemView.findViewById(R.id.contact_picker_item_checkbox);
            }
        }

        public class SectionHeaderViewHolder extends RecyclerView.ViewHolder {
            public TextView headingText;

            public SectionHeaderViewHolder(View itemView) {
                super(itemView);
                headingText = (TextView) itemView.findViewById(R.id.section_header_heading);
            }
        }

        public class InviteViewHolder extends RecyclerView.ViewHolder {
            public View inviteView;

            /**
             * The whole inflated row acts as the invite view, which onBindViewHolder makes
             * clickable and passes to inviteHeaderListener.
             */
            public InviteViewHolder(View itemView) {
                super(itemView);
                inviteView = itemView;
            }
        }
    }
}
