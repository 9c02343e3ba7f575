/*
 * Fragment that holds a ContactListView. It starts the list in onResume and stops it in onPause,
 * so the list only runs while the fragment is in the foreground.
 */
package com.alsavex.messenger.messaging;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alsavex.messenger.R;

public class ContactListFragment extends Fragment 
{
  private ContactListView contactList;
  
  @Override
  public void onCreate(Bundle savedInstanceState) 
  {
	  super.onCreate(savedInstanceState);
	  
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
  {
	  View view = inflater.inflate(R.layout.messaging_contact_list_fragment, container, false);
	  // contactList is set only here. onResume and onPause rely on onCreateView having run first.
	  contactList = (ContactListView)view.findViewById(R.id.messaging_contact_list_fragment_list_view);
	  return view;
  }
  
  @Override
  public void onResume() {
	  super.onResume();
	  contactList.start();
  }
  
  @Override
  public void onPause() {
	  super.onPause();
	  contactList.stop();
  }

}
