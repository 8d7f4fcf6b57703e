/*
 * Shows one contact list, friends or recents depending on the TYPE argument, and lets the user
 * toggle each contact's selection. The list starts as the shared list from the application data.
 * When the fragment is not restoring, that list is cleared and a CONTACTS request is posted on
 * EventBus. The DataRecivedEvent reply is read on a background thread and turned into a
 * ContactsUIUpdateEvent, which redraws the list on the main thread. Selection changes travel
 * between this and the other contact fragments as ContactStateChangedEvent and
 * ContactUnselectedEvent, and on pause or stop the list is written back to the shared data.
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

public class ContactRecentFragment extends Fragment {

    private FragmentActivity mActivity;
    private TextView tv_empty_text;
    /**
     * Holds the value of the TYPE argument; substring checks for "FRIENDS" and "RECENT" decide
     * which reply array and which shared list this fragment uses.
     */
    private String type;
    /**
     * Sender tag put on the state-change events this fragment posts, so that its own state-change
     * handler skips them.
     */
    private static final String TAG = "CONTACTS_RECENT";
    /**
     * At first this is the shared friends or recents list object itself; a CONTACTS reply with
     * entries replaces it with a new list.
     */
    ArrayList<Contact> mContacts;
    public static boolean all_selected = false;
    private ListView lv_contacts;
    private View header;
    private ContactFriendAdapter contacts_adapter;
    private ProgressBar iv_loader;
    /**
     * Comes from the IS_RESTORE argument; when true and the shared list is non-empty, onCreateView
     * shows that list instead of sending a new request.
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

    /**
     * Runs on the posting thread. It ignores events this fragment posted, finds the equal contact
     * in its own list, and copies the selected flag only when it differs, so the list redraws only
     * on a real change.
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
     * Runs off the main thread. Every contact fragment gets the same CONTACTS reply and keeps only
     * the array that matches its type. For example, with type "FRIENDS" and three Friends entries,
     * mContacts becomes a new three-item list and Recents is ignored. A null or empty array leaves
     * mContacts as it was.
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

            // Hands the UI work to the main thread; every registered instance receives this event,
            // but only the one whose type matches redraws.
            EventBus.getDefault().post(new ContactsUIUpdateEvent(type));
        }
    }

    /**
     * Main-thread handler; the type comparison ignores case.
     */
    public void onEventMainThread(ContactsUIUpdateEvent event) {
        if (event.getType().equalsIgnoreCase(type)) {
            updateUIAfterListRecived();
        }
    }

    @Override
    public void onPause() {
        try {
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Writing the list back lets a later instance created with IS_RESTORE show it without a
        // new request.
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
     * Any type containing "FRIENDS" counts as friends; every other type reads and writes the
     * recents list.
     */
    private boolean isFriendsFragment() {
        return type.contains("FRIENDS");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
        // getArguments() must be set before onCreate, because TYPE and IS_RESTORE are both read
        // here.
        type = getArguments().getString("TYPE");
        getSavedData = getArguments().getBoolean("IS_RESTORE");
        try {
            EventBus.getDefault().register(this, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles a contact removed from the selected list. It clears the flag on the equal contact
     * here, then shows the empty text only when this list holds no contacts.
     */
    public void onEvent(final ContactUnselectedEvent event) {
        final int position = mContacts.indexOf(event.contact);
        // Looked up through getView(), so this handler relies on the fragment's view already
        // existing.
        tv_empty_text = (TextView) getView()
                .findViewById(R.id.tv_empty_state);
        if (position != -1) {

            final Contact changed_contact = mContacts.get(position);
            changed_contact.selected = false;
            contacts_adapter.notifyDataSetChanged();

        }
        if (mContacts.size() == 0) {
            tv_empty_text.setVisibility(View.VISIBLE);
        } else {
            tv_empty_text.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a new adapter because the reply handler swaps mContacts for a new list, which an
     * older adapter would not see. The try/catch keeps any failure here from ending the event
     * delivery.
     */
    private void updateUIAfterListRecived() {
        try {
            contacts_adapter = new ContactFriendAdapter(mActivity,
                    R.layout.row_contacts_listview, mContacts);
            lv_contacts.setAdapter(contacts_adapter);
            contacts_adapter.notifyDataSetChanged();
            if (header != null)
                header.setVisibility(View.VISIBLE);

            // Loading ends here: the spinner is hidden, the list is shown, and the empty text is
            // toggled by the list size.
            iv_loader.setVisibility(View.GONE);
            lv_contacts.setVisibility(View.VISIBLE);
            tv_empty_text = (TextView) getView()
                    .findViewById(R.id.tv_empty_state);
            if (mContacts.size() == 0) {

                tv_empty_text.setVisibility(View.VISIBLE);

            } else {
                tv_empty_text.setVisibility(View.GONE);

            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {
        final View result = inflater.inflate(R.layout.activity_contacts_tab,
                container, false);
        lv_contacts = (ListView) result.findViewById(R.id.lv_contacts);
        iv_loader = (ProgressBar) result.findViewById(R.id.progressBar);
        // The spinner stays visible, and the list stays hidden, until updateUIAfterListRecived
        // runs.
        iv_loader.setVisibility(View.VISIBLE);

        AdapterView.OnItemClickListener listener = new RecentOnClickListener();

        lv_contacts.setOnItemClickListener(listener);
        lv_contacts.setVisibility(View.GONE);

        final ApplicationHolder.ApplicationData data = ((ApplicationHolder) mActivity
                .getApplicationContext()).appData;
        // Takes the shared list object rather than a copy, so the clear below also empties the
        // list held in the application data.
        mContacts = isFriendsFragment() ? data.friends : data.recents;

        // A restored fragment with saved contacts redraws at once; any other fragment starts empty
        // and waits for the CONTACTS reply.
        if (getSavedData == true && mContacts.size() != 0) {
            updateUIAfterListRecived();

        } else {
            mContacts.clear();
            getFriendsAndRecents();
        }

        try {
            tv_empty_text = (TextView) result.findViewById(R.id.tv_empty_state);
            // Only the message text is set here; its visibility is switched later by the list
            // size.
            tv_empty_text.setText(R.string.no_recent_message);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;

    }

    private void getFriendsAndRecents() {
        // Sends a PREFETCH_GET request with id CONTACTS; the reply comes back as a
        // DataRecivedEvent carrying that request id.
        EventBus.getDefault().post(new GetFriendsAndRecentsEvent(BaseEvent.PREFETCH_GET, "CONTACTS"));
    }

    /**
     * This list has no header row, so the tapped position indexes mContacts directly.
     */
    private class RecentOnClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {

            try {

                // The event carries this fragment's tag so its own handler skips it, while the
                // selected list adds or removes the contact by its new flag.
                final ContactStateChangedEvent event = new ContactStateChangedEvent(
                        mContacts.get(position), TAG);

                final Contact selected_contact = event.contact;
                // The flag is flipped on the contact before posting, so receivers read the new
                // state from event.contact.
                selected_contact.selected = !selected_contact.selected;
                EventBus.getDefault().post(event);
                contacts_adapter.notifyDataSetChanged();
                tv_empty_text = (TextView) getView().findViewById(
                        R.id.tv_empty_state);
                if (mContacts.size() == 0) {
                    tv_empty_text.setVisibility(View.VISIBLE);
                } else {
                    tv_empty_text.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
