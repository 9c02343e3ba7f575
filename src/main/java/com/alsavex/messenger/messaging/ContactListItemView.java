/*
 * Row view for one contact that shows the name and phone number and decides what a tap does. bind
 * gives registered users a tap that opens their conversation, and gives other contacts an invite
 * button and an invite dialog. bindWithDelete instead hides the invite button and can show a
 * delete button wired to the caller's listener. Every constructor inflates the same layout before
 * any bind call.
 */
package com.alsavex.messenger.messaging;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alsavex.common.library.database.ContactsInfo;
import com.alsavex.common.library.utils.ViewUtils;
import com.alsavex.messenger.R;

public class ContactListItemView extends FrameLayout {
    private TextView nameText;
    private TextView statusText;
    private Button inviteButton;
    private ImageButton deleteButton;
    private Context context;
    private ContactsInfo contact;

    public ContactListItemView(Context context) {
        super(context);
        initViews();
    }

    public ContactListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ContactListItemView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Must run before either bind method, since both dereference the child views found here.
     */
    private void initViews() {
        this.context = getContext();

        inflate(getContext(), R.layout.messaging_contact_list_item_view, this);

        nameText = (TextView) findViewById(R.id.messaging_contact_list_item_user_name);
        statusText = (TextView) findViewById(R.id.messaging_contact_list_item_status);
        inviteButton = (Button) findViewById(R.id.messaging_contact_list_item_invite);
        deleteButton = (ImageButton) findViewById(R.id.messaging_contact_list_item_delete);
    }

    public void bind(ContactsInfo contact) {
        this.contact = contact;
        nameText.setText(contact.displayName);
        statusText.setText(contact.phoneNumber);
        deleteButton.setVisibility(View.GONE);
        if(contact.isRegisteredUser) {
            // INVISIBLE keeps the button's layout space, while bindWithDelete uses GONE, which
            // removes it.
            inviteButton.setVisibility(View.INVISIBLE);
        } else {
            inviteButton.setVisibility(View.VISIBLE);
        }
        this.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener reads the contact field at click time, so a recycled row that has
                // been rebound acts on its newest contact.
                if(ContactListItemView.this.contact.isRegisteredUser) {
                    Intent intent = new Intent(context, ConversationActivity.class);
                    // The contact's communicationId is passed under the same extra name that
                    // AddGroupMembersActivity reads.
                    intent.putExtra("CONVERSATION_COMMUNICATION_ID", ContactListItemView.this.contact.communicationId);
                    context.startActivity(intent);
                } else {
                    showInviteDialog(view);
                }
            }
        });
        // The method reference fits OnClickListener, so the invite button and a tap on an
        // unregistered row open the same dialog.
        inviteButton.setOnClickListener(this::showInviteDialog);
        this.invalidate();
        this.requestLayout();
    }

    final void showInviteDialog(View view) {
        ViewUtils.showInviteDialog(context);
    }

    public void bindWithDelete(ContactsInfo contact, boolean enableDelete, OnClickListener listener) {
        this.contact = contact;
        nameText.setText(contact.displayName);
        statusText.setText(contact.phoneNumber);
        inviteButton.setVisibility(View.GONE);
        if(enableDelete) {
            deleteButton.setVisibility(View.VISIBLE);
            deleteButton.setOnClickListener(listener);
        } else {
            // A disabled delete button keeps its space as INVISIBLE. Any listener set by an
            // earlier call stays attached, but invisible views receive no clicks.
            deleteButton.setVisibility(View.INVISIBLE);
        }
    }
}
