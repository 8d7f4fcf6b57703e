/*
 * Shows the contacts currently selected and keeps that set in step with the other contact
 * fragments. When the view is built, the list is copied from the shared selectedContacts. It then
 * grows or shrinks as each ContactStateChangedEvent arrives, according to the contact's flag. A
 * tap removes a contact and posts ContactUnselectedEvent so the source lists clear its flag, and
 * after each change the list is stored back as selectedContacts.
 */
package com.cydeto.contacts;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.cydeto.R;
import com.cydeto.Utils.ApplicationHolder;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class ContactSelectedFragmemt extends Fragment {
	private ListView lv_contacts;
	private FragmentActivity mActivity;
	/**
	 * Static, so every instance shares it; each onCreateView replaces it with a new copy.
	 */
	static ArrayList<Contact> mContacts = new ArrayList<Contact>();
	private ContactFriendAdapter contacts_adapter;
	private TextView tv_non_selected;
	private ApplicationHolder.ApplicationData data;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = getActivity();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		final View result = inflater.inflate(
				R.layout.layout_contacts_phone, container, false);

		lv_contacts = (ListView) result.findViewById(R.id.lv_contacts_phone);
		final ApplicationHolder.ApplicationData data = ((ApplicationHolder) mActivity
				.getApplicationContext()).appData;
		this.data = data;

		// A copy, so edits made here reach the shared set only when the list is assigned back.
		mContacts = new ArrayList<Contact>(data.selectedContacts);
		contacts_adapter = new ContactFriendAdapter(mActivity,
				R.layout.row_contacts_listview, mContacts);
		lv_contacts.setAdapter(contacts_adapter);

		lv_contacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(final AdapterView<?> parent, View view,
					final int position, final long id) {

				final ContactUnselectedEvent event = new ContactUnselectedEvent(
						mContacts.get(position));
				// Removed before posting, matching by equals.
				mContacts.remove(event.contact);
				EventBus.getDefault().post(event);
				contacts_adapter.notifyDataSetChanged();

				// From this point the shared selectedContacts is this same list object.
				ContactSelectedFragmemt.this.data.selectedContacts = mContacts;

				if (mContacts.size() == 0)
					tv_non_selected.setVisibility(View.VISIBLE);

			}

		});
		tv_non_selected = (TextView) result.findViewById(R.id.tv_empty_state);
		tv_non_selected.setText(R.string.no_contact_selected_message);

		if (mContacts.size() == 0)
			tv_non_selected.setVisibility(View.VISIBLE);

		return result;
	}

	@Override
	public void onPause() {
		EventBus.getDefault().unregister(this);
		super.onPause();
	}

	@Override
	public void onResume() {
		// Registered only between onResume and onPause, so events posted while paused do not reach
		// this fragment.
		EventBus.getDefault().register(this, 1);
		super.onResume();
	}

	/**
	 * Handles events from every sender; the contains check keeps an equal contact from being added
	 * twice.
	 */
	public void onEvent(final ContactStateChangedEvent event) {
		final boolean selected = event.contact.selected;
		if (selected) {
			if (!mContacts.contains(event.contact)) {
				mContacts.add(event.contact);
			}
		} else {
			mContacts.remove(event.contact);
		}

		data.selectedContacts = mContacts;
		if (mContacts.size() == 0) {
			tv_non_selected.setVisibility(View.VISIBLE);
		} else {
			tv_non_selected.setVisibility(View.GONE);
		}
		contacts_adapter.notifyDataSetChanged();
	}

}
