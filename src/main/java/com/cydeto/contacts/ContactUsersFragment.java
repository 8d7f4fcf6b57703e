/*
 * Shows the friends or recents contact list chosen by the TYPE argument, with a search box that
 * filters it and, for friends, a select-all header row. The list comes from the shared application
 * data or, when the fragment is not restoring, from a CONTACTS request. The reply to that request
 * is read on a background thread and redrawn on the main thread through ContactsUIUpdateEvent.
 * Taps flip contacts' selected flags and post ContactStateChangedEvent tagged with this instance's
 * TAG, while incoming state and unselect events update the flags here. On pause or stop the list
 * is saved back into the shared data.
 */
package com.cydeto.contacts;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cydeto.R;
import com.cydeto.Server.Events.BaseEvent;
import com.cydeto.Server.Events.DataRecivedEvent;
import com.cydeto.Server.Events.GetFriendsAndRecentsEvent;
import com.cydeto.Server.Recieve.FriendsAndRecentsResult;
import com.cydeto.Utils.ApplicationHolder;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;

public class ContactUsersFragment extends Fragment implements TextWatcher {

    private FragmentActivity mActivity;
    /**
     * Holds the TYPE argument; it picks the shared list, the reply array, the header and the click
     * listener.
     */
    private String type;
    /**
     * Made from the type in onCreate, so a friends and a recents list each ignore only the events
     * they posted.
     */
    private String TAG;
    /**
     * At first this is the shared friends or recents list object itself; a CONTACTS reply with
     * entries replaces it with a new list.
     */
    ArrayList<Contact> mContacts;
    /**
     * Select-all state; static, so every instance shares it.
     */
    public static boolean all_selected = false;
    private ListView lv_contacts;
    /**
     * Inflated only when type is exactly "FRIENDS"; otherwise it stays null and is skipped.
     */
    private View header;
    private ContactFriendAdapter contacts_adapter;
    private CheckBox cb_selected;
    private TextView tv_select_all;
    private TextView tv_selected;
    private ProgressBar iv_loader;
    private LinearLayout ll_contact_row;
    private TextView tv_empty_state;
    private EditText et_search_box;
    /**
     * Comes from the IS_RESTORE argument; when true and the shared list is non-empty, the saved
     * list is shown without a request.
     */
    private boolean getSavedData;

    @Override
    public void onResume() {
        try {
            // onCreate also registers with priority 1; the try/catch keeps a repeated registration
            // or any bus error from breaking the resume.
            EventBus.getDefault().register(this, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        try {
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Saving the list lets a later instance created with IS_RESTORE show it without a new
        // request.
        final ApplicationHolder.ApplicationData data = ((ApplicationHolder) mActivity
                .getApplicationContext()).appData;
        if (isFriendsFragment())
            data.friends = mContacts;
        else
            data.recents = mContacts;
        super.onPause();
    }

    @Override
    public void onStop() {
        try {
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        final ApplicationHolder.ApplicationData data = ((ApplicationHolder) mActivity
                .getApplicationContext()).appData;
        if (isFriendsFragment())
            data.friends = mContacts;
        else
            data.recents = mContacts;
        super.onStop();
    }

    /**
     * Any type containing "FRIENDS" counts as friends; every other type uses the recents list.
     */
    private boolean isFriendsFragment() {
        return type.contains("FRIENDS");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
        type = getArguments().getString("TYPE");
        TAG = "CONTACTS_" + type;
        getSavedData = getArguments().getBoolean("IS_RESTORE");
        try {
            EventBus.getDefault().register(this, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the flag on the equal contact when it is removed from the selected list, then
     * redraws. There is no sender check here.
     */
    public void onEvent(final ContactUnselectedEvent event) {
        final int position = mContacts.indexOf(event.contact);
        if (position != -1) {

            final Contact changed_contact = mContacts.get(position);
            changed_contact.selected = false;

            contacts_adapter.notifyDataSetChanged();
        }

    }

    /**
     * Runs off the main thread and keeps only the reply array that matches the type. For example,
     * with type "FRIENDS" and two Friends entries, mContacts becomes a new two-item list and
     * Recents is ignored. A null or empty array leaves mContacts unchanged, and a null result
     * posts nothing.
     */
    public void onEventBackgroundThread(final DataRecivedEvent event) {
        if (event.requestID.equalsIgnoreCase("CONTACTS")) {

            final FriendsAndRecentsResult data = (FriendsAndRecentsResult) event.data;
            if (data == null) {
                return;
            }

            if (data.Friends != null && data.Friends.length > 0
                    && type.contains("FRIENDS")) {
                final ArrayList<Contact> data_items = new ArrayList<Contact>();
                data_items.addAll(Arrays.asList(data.Friends));
                mContacts = data_items;
            }

            if (data.Recents != null && data.Recents.length > 0
                    && type.contains("RECENT")) {
                final ArrayList<Contact> data_items = new ArrayList<Contact>();
                data_items.addAll(Arrays.asList(data.Recents));
                mContacts = data_items;
            }

            // Moves the redraw to the main thread; only the instance whose type matches, ignoring
            // case, acts on it.
            EventBus.getDefault().post(new ContactsUIUpdateEvent(type));
        }
    }

    public void onEventMainThread(ContactsUIUpdateEvent event) {
        if (event.getType().equalsIgnoreCase(type)) {
            updateUIAfterListRecived();
        }
    }

    /**
     * Skips events carrying this instance's TAG. For others, it copies the flag onto the equal
     * contact in this list when it differs, which keeps a contact that also appears in another
     * list in step.
     */
    public void onEvent(final ContactStateChangedEvent event) {
        if (event.senderTag.equals(TAG))
            return;
        final int position = mContacts.indexOf(event.contact);
        if (position != -1) {
            final Contact changed_contact = mContacts.get(position);
            if (changed_contact.selected != event.contact.selected) {
                changed_contact.selected = event.contact.selected;
                contacts_adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * A new adapter is needed because the reply handler replaces mContacts with a new list. The
     * header appears only when there are contacts; an empty result hides the list and shows the
     * empty text, while a non-empty one reveals the search box.
     */
    private void updateUIAfterListRecived() {
        contacts_adapter = new ContactFriendAdapter(mActivity,
                R.layout.row_contacts_listview, mContacts);
        lv_contacts.setAdapter(contacts_adapter);
        contacts_adapter.notifyDataSetChanged();
        if (header != null && mContacts.size() > 0)
            header.setVisibility(View.VISIBLE);
        iv_loader.setVisibility(View.GONE);
        lv_contacts.setVisibility(View.VISIBLE);
        if (mContacts.size() == 0) {
            tv_empty_state.setVisibility(View.VISIBLE);
            lv_contacts.setVisibility(View.GONE);
        } else {
            et_search_box.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {
        final View result = inflater.inflate(R.layout.activity_contacts_tab,
                container, false);
        lv_contacts = (ListView) result.findViewById(R.id.lv_contacts);
        iv_loader = (ProgressBar) result.findViewById(R.id.progressBar);
        iv_loader.setVisibility(View.VISIBLE);
        // This is an exact match, while the listener choice below uses contains; only a list typed
        // exactly "FRIENDS" gets the select-all header.
        if ("FRIENDS".equals(type)) {
            header = inflater.inflate(R.layout.header_contacts_selcet_all, null);
            // Adding a header shifts every ListView position up by one, which
            // FriendsOnClickListener reverses.
            lv_contacts.addHeaderView(header, null, true);
            tv_select_all = (TextView) header.findViewById(R.id.tv_select_all);
            cb_selected = (CheckBox) header.findViewById(R.id.cb_selected);
            tv_selected = (TextView) header.findViewById(R.id.tv_selected);
            ll_contact_row = (LinearLayout) header.findViewById(R.id.ll_contact_row);
            ll_contact_row.setBackgroundResource(R.drawable.custom_list_row_color);
            // Stays hidden until updateUIAfterListRecived finds contacts.
            header.setVisibility(View.GONE);
        }

        AdapterView.OnItemClickListener listener = type.contains("FRIENDS") ? new FriendsOnClickListener()
                : new RecentOnClickListener();

        lv_contacts.setOnItemClickListener(listener);
        lv_contacts.setVisibility(View.GONE);

        final ApplicationHolder.ApplicationData data = ((ApplicationHolder) mActivity
                .getApplicationContext()).appData;
        // Takes the shared list object rather than a copy, so the clear below also empties the
        // list held in the application data.
        mContacts = isFriendsFragment() ? data.friends : data.recents;

        // These views are found before the restore branch below, because updateUIAfterListRecived
        // uses them directly.
        tv_empty_state = (TextView) result.findViewById(R.id.tv_empty_state);
        tv_empty_state.setText(R.string.no_friends_contacts);
        et_search_box = (EditText) result.findViewById(R.id.search_box);
        // Each keystroke reaches onTextChanged, which filters the list through the adapter.
        et_search_box.addTextChangedListener(this);

        // A restored fragment with saved contacts redraws at once; any other fragment starts empty
        // and waits for the CONTACTS reply.
        if (getSavedData == true && mContacts.size() != 0) {
            updateUIAfterListRecived();

        } else {
            mContacts.clear();
            getFriendsAndRecents();
        }

        return result;

    }



    /**
     * Sends a PREFETCH_GET request with id CONTACTS; the reply comes back as a DataRecivedEvent
     * carrying that request id.
     */
    private void getFriendsAndRecents() {
        EventBus.getDefault().post(new GetFriendsAndRecentsEvent(BaseEvent.PREFETCH_GET, "CONTACTS"));
    }

    private class FriendsOnClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // position 0 is the "select all" header row
            if (position == 0) {
                // Toggles the shared select-all flag and restyles the header with one of two
                // colors. It then sets every contact to the new state and posts one event per
                // contact so the other fragments follow.
                all_selected = !all_selected;
                int backgroundColor, textColor;

                backgroundColor = all_selected ? Color.parseColor("#1c94c7")
                        : Color.parseColor("#cccccc");
                textColor = all_selected ? Color.parseColor("#1c94c7") : Color
                        .parseColor("#1c94c7");

                tv_selected.setBackgroundColor(backgroundColor);
                tv_select_all.setTextColor(textColor);

                cb_selected.setChecked(all_selected);

                for (int i = 0; i < mContacts.size(); i++) {
                    Contact contact = mContacts.get(i);
                    contact.selected = all_selected;
                    EventBus.getDefault().post(
                            new ContactStateChangedEvent(contact, TAG));
                }
            } else {
                // Subtracting one undoes the header offset; for example, a tap at position 3 is
                // the third contact, mContacts.get(2).
                final Contact contact = mContacts.get(position - 1);
                contact.selected = !contact.selected;
                EventBus.getDefault().post(
                        new ContactStateChangedEvent(contact, TAG));
            }
            // A single redraw covers both the header case and the single-row case.
            contacts_adapter.notifyDataSetChanged();
        }
    }
    /**
     * This list has no header row, so the tapped position indexes mContacts directly; the
     * try/catch keeps a failed lookup from ending the click.
     */
    private class RecentOnClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {

            try {

                final ContactStateChangedEvent event = new ContactStateChangedEvent(
                        mContacts.get(position), TAG);

                final Contact selected_contact = event.contact;
                // The flag is flipped before posting, so receivers read the new state from
                // event.contact.
                selected_contact.selected = !selected_contact.selected;
                EventBus.getDefault().post(event);
                contacts_adapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        // The adapter stays null until the first list is drawn, so typing before then filters
        // nothing.
        if (contacts_adapter != null)
            contacts_adapter.getFilter().filter(s);
    }


}
