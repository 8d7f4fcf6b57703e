/*
 * Keeps an in-memory list of the usernames the current user follows, refreshed by an asynchronous
 * server request. The first getInstance call creates a single shared instance. updateFollowingList
 * replaces FOLLOWING_LIST's contents only when the request succeeds.
 */
package com.cydeto.Utils;

import android.util.Log;

import com.cydeto.Server.Events.GetUserInfoEvent;
import com.cydeto.Server.Recieve.UsersListResult;
import com.cydeto.Server.Send.GetUsersListByType;
import com.cydeto.Server.ServerAPI;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class UserUtility {
    private static UserUtility mInstance;
    public ArrayList<String> FOLLOWING_LIST = new ArrayList<>();

    private ApplicationHolder holder;

    private UserUtility(ApplicationHolder aHolder) {
        if (aHolder != null)
            holder = aHolder;
    }

    public static UserUtility getInstance(ApplicationHolder holder) {
        if (mInstance == null) {
            // The holder from the first call is kept and later holder arguments are ignored; a
            // null first holder leaves holder null, and updateFollowingList then throws
            // NullPointerException.
            mInstance = new UserUtility(holder);
        }
        return mInstance;
    }

    public void updateFollowingList() {

        GetUsersListByType request = new GetUsersListByType();
        request.TypeOfList = GetUserInfoEvent.UserInfoType.Following.ordinal();
        // The acting user and the target user are both the current user, so this asks for that
        // user's own following list.
        request.UserIDToPerformActionOn = holder.getUserID();
        request.UserID = holder.getUserID();
        request.Token = holder.getUserToken();

        ServerAPI.getInstance().cydetoService.getUsersListByType(request, new Callback<UsersListResult>() {
            @Override
            public void success(UsersListResult usersListResult, Response response) {
                FOLLOWING_LIST.clear();
                for (int i = 0; i < usersListResult.UsersInfo.length; ++i) {
                    FOLLOWING_LIST.add(usersListResult.UsersInfo[i].UserName);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                Log.d("FAILURE", "no answer");
            }
        });
    }

}
