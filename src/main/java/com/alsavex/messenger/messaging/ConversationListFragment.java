/*
 * Hosts a ConversationListView found in the layout inflated by onCreateView, and ties the list's
 * activity to the fragment's foreground lifecycle: started on resume and stopped on pause, so each
 * start is matched by a stop.
 */
package com.alsavex.messenger.messaging;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alsavex.messenger.R;

public class ConversationListFragment extends Fragment {

    private ConversationListView listView;

    @Override
    public void onCreate(Bundle instance) {
        super.onCreate(instance);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle instance) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.messaging_conversation_list_fragment, container,
                false /* attachToRoot */);
        listView = (ConversationListView) view.findViewById(
                R.id.messaging_conversation_list_fragment_list_view);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        listView.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        listView.stop();
    }
}
