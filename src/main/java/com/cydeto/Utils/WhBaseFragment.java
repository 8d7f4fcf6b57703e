package com.cydeto.Utils;

import android.app.Activity;
import android.support.v4.app.Fragment;

/**
 * Base fragment that caches the application and the signed-in user when it is attached, as
 * WhBaseActivity does in onCreate.
 */
public class WhBaseFragment extends Fragment {
    protected ApplicationHolder appHolder;
    protected String currentUserID;
    protected String currentUserToken;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        appHolder = (ApplicationHolder) activity.getApplicationContext();
        currentUserID = appHolder.getUserID();
        currentUserToken = appHolder.getUserToken();
    }
}
