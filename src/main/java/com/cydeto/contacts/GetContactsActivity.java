package com.cydeto.contacts;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.cydeto.R;
import com.cydeto.Utils.WhBaseActivity2;

import java.util.ArrayList;

/**
 * Picks the recipients of a cydeto in three tabs: friends, recents and the ones selected so far.
 * The choice is left in appData.selectedContacts; RESULT_OK tells SendCydetoActivity to read it.
 * The "IS_RESTORE" extra is false on the first open of a send: the lists are then fetched again
 * and the selection starts empty.
 */
public class GetContactsActivity extends WhBaseActivity2 {

    private static final int[] TAB_TITLES = { R.string.contacts_tab_friends,
            R.string.contacts_tab_recents, R.string.contacts_tab_selected };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_contacts);

        boolean isRestore = getIntent().getBooleanExtra("IS_RESTORE", false);
        if (!isRestore) {
            appData.selectedContacts = new ArrayList<Contact>();
            ContactUsersFragment.all_selected = false;
        }

        final Fragment[] fragments = { newListFragment(new ContactUsersFragment(), "FRIENDS", isRestore),
                newListFragment(new ContactRecentFragment(), "RECENT", isRestore),
                new ContactSelectedFragmemt() };

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return fragments[position];
            }

            @Override
            public int getCount() {
                return fragments.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(TAB_TITLES[position]);
            }
        });
        // All three tabs stay alive, so selection events reach every list.
        pager.setOffscreenPageLimit(2);
    }

    private static Fragment newListFragment(Fragment fragment, String type, boolean isRestore) {
        Bundle args = new Bundle();
        args.putString("TYPE", type);
        args.putBoolean("IS_RESTORE", isRestore);
        fragment.setArguments(args);
        return fragment;
    }

    public void onContactsDone(View v) {
        setResult(RESULT_OK);
        finish();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    public void onContactsBack(View v) {
        finish();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }
}
