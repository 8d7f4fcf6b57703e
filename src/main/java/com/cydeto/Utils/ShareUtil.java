/*
 * Handles taps on a list of share targets. It reads the tapped ShareAppItem from the adapter,
 * sends an analytics event naming its app type, and calls the item's share method. That call gets
 * a link, a preview image URL, a local image URI, the invite text and the share type fixed at
 * construction. The link is mostly APP_INVITE_SMART_URL filled in per channel. The parent Activity
 * and ApplicationHolder come from the creator and are reused on every tap.
 */
package com.cydeto.Utils;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;

import com.cydeto.Models.ShareAppItem;

public class ShareUtil implements AdapterView.OnItemClickListener {

    private final ApplicationHolder applicationHolder;
    private final ShareAppItem.ShareType mShareType;
    private final Activity mParent;

    public static final String APP_LINK_URL = "https://fb.me/APP_LINK_ID";
    public static final String APP_INVITE_URL = "http://goo.gl/5P9QTj";
    public static final String PREVIEW_IMAGE_URL = "http://cdn.shareapp.example/static/wh_app_invite_250615.png";
    public static final String INVITE_TEXT = "Hey! Come join Cydeto, you will\nnever have to make a decision\nagain!";

    /**
     * The first %s becomes utm_source (the channel name) and the second utm_campaign (the user
     * id); channel Email with id 42 gives utm_source=Email and utm_campaign=42.
     */
    public String APP_INVITE_SMART_URL = "https://www.shareapp.example/AppInvite.html?utm_source=%s&utm_term=Stores&utm_medium=Invite&utm_content=Download&utm_campaign=%s";

    public ShareUtil(Activity parent, ApplicationHolder applicationHolder, ShareAppItem.ShareType shareType) {

        this.applicationHolder = applicationHolder;
        mShareType = shareType;
        mParent = parent;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
        ShareAppItem clickedItem = (ShareAppItem) parent.getItemAtPosition(position);

        // A null item at the position ends the tap with no logging and no sharing.
        if (clickedItem == null)
            return;

        AnalyticTracking.getInstance().sendEvent("ui_action", "bt_click", "invite friends " + clickedItem.appType, null);

        String id = applicationHolder.getUserID();
        switch (clickedItem.appType) {
            case FACEBOOK:
                String link = String.format(APP_INVITE_SMART_URL, "Facebook", id);
                // This case shares the fixed APP_LINK_URL with empty text and no local image.
                clickedItem.share(mParent, APP_LINK_URL, PREVIEW_IMAGE_URL, null, "", mShareType);
                break;
            case GOOGLE:
                link = String.format(APP_INVITE_SMART_URL, "Google", id);
                // If applicationHolder.image_uri is null, this case and the EMAIL, TWITTER,
                // WHATSAPP and SMS cases throw NullPointerException from toString.
                clickedItem.share(mParent, link, PREVIEW_IMAGE_URL, applicationHolder.image_uri.toString(), INVITE_TEXT, mShareType);
                break;
            case MESSENGER:
                link = String.format(APP_INVITE_SMART_URL, "FacebookMessenger", id);
                clickedItem.share(mParent, link, PREVIEW_IMAGE_URL, null, INVITE_TEXT, mShareType);
                break;
            case EMAIL:
                link = String.format(APP_INVITE_SMART_URL, "Email", id);
                clickedItem.share(mParent, link, null, applicationHolder.image_uri.toString(), INVITE_TEXT, mShareType);
                break;
            case TWITTER:
                link = String.format(APP_INVITE_SMART_URL, "Twitter", id);
                clickedItem.share(mParent, link, null, applicationHolder.image_uri.toString(), INVITE_TEXT, mShareType);
                break;
            case WHATSAPP:
                link = String.format(APP_INVITE_SMART_URL, "WhatsApp", id);
                clickedItem.share(mParent, link, null, applicationHolder.image_uri.toString(), INVITE_TEXT, mShareType);
                break;
            case SMS:
                // SMS sends the fixed APP_INVITE_URL, not a per-channel smart link.
                clickedItem.share(mParent, APP_INVITE_URL, null, applicationHolder.image_uri.toString(), INVITE_TEXT, mShareType);
                break;
            default:
                return;
        }
    }
}
