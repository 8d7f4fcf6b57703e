/*
 * Builds a card view with action and skip buttons and turns their clicks into CustomTabEvent posts
 * on the default EventBus. bind must run before bindClickEvents, because the latter uses the
 * TextViews that bind looks up; calling it first throws NullPointerException.
 */
package com.cydeto.Utils;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.cydeto.R;
import com.cydeto.Server.Events.CustomTabEvent;

import de.greenrobot.event.EventBus;

public class StandardCustomCard implements CustomCardsBinder,View.OnClickListener{
    private Context context;
    private int customLayout;
    private View generatedView;
    private TextView action;
    private TextView skip;
    /**
     * Static, so one skip hides the card for every instance bound afterwards, for as long as the
     * class stays loaded.
     */
    private static boolean visible = true;

    public StandardCustomCard(Context ctx,int layoutId)
    {
        context = ctx;
        customLayout = layoutId;
    }

    @Override
    public View bind() {

        // The Context must be an Activity, or this cast throws ClassCastException.
        LayoutInflater layoutInflater = ((Activity) context).getLayoutInflater();
        generatedView = layoutInflater.inflate(R.layout.custom_cards_layout,null);

        action = (TextView)generatedView.findViewById(R.id.action);
        skip = (TextView)generatedView.findViewById(R.id.skip);

        if(!visible)
        {
            generatedView.setVisibility(View.GONE);
        }

        return generatedView;
    }

    @Override
    public void bindClickEvents() {
        action.setOnClickListener(this);
        skip.setOnClickListener(this);
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId())
        {
            case R.id.action :
                EventBus.getDefault().post(new CustomTabEvent(R.id.action));
                break;
            case R.id.skip :
                // Cleared before the event is posted, so any later bind returns a GONE view.
                visible = false;
                EventBus.getDefault().post(new CustomTabEvent(R.id.skip));
        }
    }
}
