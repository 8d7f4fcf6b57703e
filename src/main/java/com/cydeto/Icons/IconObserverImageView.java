package com.cydeto.Icons;

import android.content.Context;
import android.widget.ImageView;

import java.util.Observable;
import java.util.Observer;

/**
 * An icon one user placed on a frame. It is told the selected user id and shows only while that
 * id is its own.
 */
public class IconObserverImageView extends ImageView implements Observer {
    private final String userId;

    public IconObserverImageView(Context context, String userId) {
        super(context);
        this.userId = userId;
    }

    @Override
    public void update(Observable observable, Object selectedUserId) {
        setVisibility(userId.equals(selectedUserId) ? VISIBLE : INVISIBLE);
    }
}
