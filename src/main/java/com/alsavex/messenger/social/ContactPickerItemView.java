/*
 * A contact picker row that inflates its layout into itself and shows one contact's name and extra
 * info. The checkbox is labelled "Invite" for unregistered contacts and has no label otherwise.
 */
package com.alsavex.messenger.social;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alsavex.messenger.R;

public class ContactPickerItemView extends FrameLayout {
    private TextView userNameView;
    private TextView extraInfoView;
    private CheckBox checkBox;

    public ContactPickerItemView(Context context) {
        super(context);
        initViews();
    }

    public ContactPickerItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ContactPickerItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    /**
     * Called from every constructor; inflating with this as the parent attaches the layout's
     * children, so the findViewById calls find them.
     */
    private void initViews() {
        inflate(getContext(), R.layout.messaging_contact_picker_item_view, this);

        userNameView = (TextView) findViewById(R.id.contact_picker_item_user_name);
        extraInfoView = (TextView) findViewById(R.id.contact_picker_item_extra_info);
        checkBox = (CheckBox) findViewById(R.id.contact_picker_item_checkbox);
    }

    /**
     * Sets only texts and the checkbox label; the checkbox's checked state is left as it was.
     */
    public void bind(ContactPickerDisplayItem.ContactInfo contactInfo) {
        userNameView.setText(contactInfo.displayName);
        extraInfoView.setText(contactInfo.extraInfo);


        if (contactInfo.contactType == ContactPickerDisplayItem.ContactInfo.ContactType.UNREGISTERED_CONTACT) {
            checkBox.setText("Invite");
        } else {
            // Clearing the label keeps a reused row from showing "Invite" left over from an
            // unregistered contact.
            checkBox.setText(null);
        }

        // The text changes can alter the row's size, so it is both redrawn and laid out again.
        invalidate();
        requestLayout();
    }
}
