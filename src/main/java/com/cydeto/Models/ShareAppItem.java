/*
 * Builds share intents or SDK dialogs for a fixed set of social, mail and messaging targets, and
 * reports which of them this device can use. A static map, filled once when the class loads, holds
 * one instance per AppType, each with the drawable and label set in the constructor.
 * getAppsToShare keeps the items whose canShare passes for a ShareType, and the caller then calls
 * share on the chosen item. shareFunction serves both sides: with justCheck set it only looks for
 * a matching activity, otherwise it launches that activity.
 */
package com.cydeto.Models;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;
import android.text.Html;

import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.MessageDialog;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.plus.PlusShare;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;
import com.cydeto.R;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ShareAppItem {



    /**
     * Each constant gets one ShareAppItem in config and its own branch in the constructor,
     * canShare and share.
     */
    public enum AppType
    {
        FACEBOOK,TWITTER,WHATSAPP,GOOGLE,MESSENGER,EMAIL,SMS
    }

    /**
     * The order of getAppsToShare's list follows this HashMap's iteration order, not the order in
     * which the enum declares its constants.
     */
    private static HashMap<AppType,ShareAppItem> config ;

    static
    {
        // Runs when the class loads, so config is filled before any static method can read it.
        init();
    }

    private static void init()
    {
        config =new HashMap<AppType, ShareAppItem>();
        // Adds one entry per constant, replacing nothing since each enum key is distinct.
        for(int i=0; i<AppType.values().length; i++)
        {
            AppType type=AppType.values()[i];
            config.put(type,new ShareAppItem(type));
        }
    }

    /**
     * Decides per appType whether to offer the item, using the same route that share will later
     * take for that type and ShareType. TWITTER and SMS are offered without any check of the
     * device; the intent-based types are probed through shareFunction with justCheck true, so
     * nothing is launched.
     */
    private boolean canShare(Context context,ShareType shareType)
    {

        switch (appType)
        {
            case FACEBOOK:
                // WH is shared as a link post, and every other ShareType as an app invite,
                // matching the two branches in share.
                if(ShareType.WH == shareType)
                    return ShareDialog.canShow(ShareLinkContent.class);
                return AppInviteDialog.canShow();
            case MESSENGER:
                return MessageDialog.canShow(ShareLinkContent.class);
            case WHATSAPP:
                return  shareFunction(context,"whatsapp","image/*",null,
                        null,null,true);
            case GOOGLE:
                return checkGooglePlus(context);
            case TWITTER:
                return true;
            case EMAIL:
                if(shareFunction(context,"gm","*/*",null,null,null,true))
                    return true;
                return shareFunction(context,"email",null,null,null,null,true);
            case SMS:
                return true;
        }
        return false;
    }

    /**
     * Builds the same kind of Google+ intent that share sends, with empty text, and reports
     * whether any installed activity can resolve it.
     */
    private boolean checkGooglePlus(Context context)
    {

        PlusShare.Builder builder=new PlusShare.Builder(context).setType("*/*").setText("");
        Intent intent=builder.getIntent();
        PackageManager packageManager=context.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
        if(list.size()>0)
            return true;
        return false;
    }

    /**
     * Dispatches on appType, and for most types ShareType chooses the variant: FRIEND adds an
     * image where the target supports one and WH sends a plain link.
     */
    public void share(Activity activity,String url,String imageUrl,
                      String bigImageUrl,String shareText,ShareType type)
    {
        switch (appType)
        {
            case FACEBOOK:
                // WH posts the link with shareText as its title; other types send an app invite
                // with url as the app link and imageUrl as the preview.
                if(ShareType.WH == type){
                    ShareLinkContent content = new ShareLinkContent.Builder()
                            .setContentTitle(shareText)
                            .setContentUrl(Uri.parse(url)).
                                    build();
                    ShareDialog.show(activity, content);
                }
                else {
                    AppInviteContent content=new AppInviteContent.Builder().
                            setApplinkUrl(url).
                            setPreviewImageUrl(imageUrl).
                            build();
                    AppInviteDialog.show(activity,content);
                }
                break;
            case MESSENGER:
                // Checked again here, and nothing is shown when Messenger cannot handle link
                // content.
                if(MessageDialog.canShow(ShareLinkContent.class)){
                    ShareLinkContent.Builder builder=new ShareLinkContent.Builder().
                            setContentTitle(shareText).
                            setContentDescription(shareText).
                            setContentUrl(Uri.parse(url));
                    // Only FRIEND shares attach imageUrl to the link.
                    if(ShareType.FRIEND == type)
                        builder.setImageUrl(Uri.parse(imageUrl));
                    MessageDialog.show(activity,builder.build());
                }
                break;
            case WHATSAPP:
                if(ShareType.FRIEND ==type){
                    shareFunction(activity,"whatsapp","image/*",
                            shareText+" "+url,null,
                            Uri.parse(bigImageUrl),false);
                }
                else
                {
                    shareFunction(activity,"whatsapp",
                            "text/plain",shareText+" "+url,null,null,false);
                }
                break;
            case GOOGLE:
                PlusShare.Builder builder=new PlusShare.Builder(activity).setType("*/*")
                        .setText(shareText).setContentUrl(Uri.parse(url));
                // FRIEND and COUPON shares also set url as the deep-link ID; WH sends only the
                // content URL.
                if(ShareType.WH != type)
                    builder.setContentDeepLinkId(url);
                activity.startActivity(builder.getIntent());
                break;
            case TWITTER:
                // new URL throws MalformedURLException for a url it cannot parse, and then no
                // tweet composer is shown.
                try {
                    if(ShareType.FRIEND == type){
                        TweetComposer.Builder tweetBuilder=new TweetComposer.
                                Builder(activity).
                                text(shareText).
                                image(Uri.parse(bigImageUrl)).
                                url(new URL(url));
                        tweetBuilder.show();
                    }
                    else{
                        TweetComposer.Builder tweetBuilder=new TweetComposer.
                                Builder(activity).
                                text(shareText).
                                url(new URL(url));
                        tweetBuilder.show();
                    }

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                break;
            case EMAIL:
                // FRIEND shares use this fixed subject; other types expect shareText as
                // "subject|body", so "Deal|Get 10% off" gives subject "Deal" and body "Get 10%
                // off".
                String subject = "Let's be friends on Cydeto";
                if(ShareType.FRIEND != type){
                    int ix = shareText.indexOf("|");
                    subject = shareText.substring(0, ix);
                    shareText = shareText.substring(ix + 1, shareText.length());
                }

                String content = String.format("%s<a href='%s'>%s</a> ", shareText, url, url);
                Uri imageToPass = null;

                if (bigImageUrl != null){
                    imageToPass = Uri.parse(bigImageUrl);
                }

                if (!shareFunction(activity, "gm", "text/html", content, subject, imageToPass, false))
                {
                    shareFunction(activity, "email", "*/*", content, subject, imageToPass, false);
                }
                break;
            case SMS:
                // The SMS text is shareText followed by a space and url.
                shareSms(shareText + " " + url, activity, bigImageUrl);
                break;
        }

    }



    /**
     * Builds an ACTION_SEND intent of the given MIME type and asks PackageManager for every
     * activity that can take it. The first one whose lower-cased package or activity name contains
     * app wins, so app must be lower case: "whatsapp" matches a package such as "com.whatsapp".
     * Returns whether a match exists, and launches it only when justCheck is false.
     */
    private boolean shareFunction(Context context,String app,String type,
                                  String messege,String subject,Uri imageUri,boolean justCheck)
    {
        Intent share=new Intent(Intent.ACTION_SEND);
        share.setType(type);
        // HTML bodies are converted to styled text so the receiving app shows the link; other
        // types get the raw string.
        if("text/html".equals(type))
        {
            share.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(messege));
        }
        else {
            share.putExtra(Intent.EXTRA_TEXT, messege);
        }
        if(subject != null)
        {
            share.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if(imageUri!=null){
            share.putExtra(Intent.EXTRA_STREAM,imageUri);
        }
        PackageManager packageManager=context.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(share, 0);
        if(list.isEmpty())
        {
            return false;
        }
        for(ResolveInfo info:list)
        {
            // Lower-casing both names makes the match ignore case, as long as app itself is lower
            // case.
            String packageName = info.activityInfo.packageName.toLowerCase();
            String name = info.activityInfo.name.toLowerCase();

            if(packageName.contains(app) || name.contains(app))
            {

                ComponentName cn=new ComponentName(info.activityInfo.applicationInfo.packageName, info.activityInfo.name);

                // An explicit component sends the intent straight to the matched activity with no
                // chooser, and FLAG_ACTIVITY_NEW_TASK lets the launch start from a Context that is
                // not an Activity.
                share.addCategory(Intent.CATEGORY_LAUNCHER);
                share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                share.setComponent(cn);
                if(!justCheck)
                {
                    context.startActivity(share);
                }
                // Stops at the first match, so any later activities that also match are ignored.
                return true;
            }
        }
        return false;
    }

    /**
     * Chooses which content variant canShare and share build; each constant also carries a fixed
     * int returned by getVal.
     */
    public enum ShareType
    {
        FRIEND(0),WH(3),COUPON(4);
        private final int val;

        public int getVal() {
            return val;
        }

        ShareType(int v)
        {
            val=v;
        }
    }

    /**
     * drawableID and appName are set once by the constructor for the item's appType and are used
     * to display it.
     */
    public int drawableID;
    public String appName;
    public AppType appType;
    /**
     * Filters the shared instances afresh on each call into a new list, so changes to an item's
     * public fields show in every list that holds it.
     */
    public static ArrayList<ShareAppItem> getAppsToShare(Context context,ShareType type)
    {
        ArrayList<ShareAppItem> appsList = new ArrayList<ShareAppItem>();
        if(config ==null)
        {
            init();
        }
        for(ShareAppItem item: config.values())
        {
            if(item.canShare(context,type))
                appsList.add(item);
        }
        return appsList;
    }

    /**
     * Private, so only init creates items, one per AppType.
     */
    private ShareAppItem(AppType type)
    {
        appType=type;
        switch (appType)
        {
            case FACEBOOK:
                drawableID= R.drawable.invite_friends_facebook;
                appName="Facebook";
                break;
            case TWITTER:
                drawableID=R.drawable.invite_friends_twitter;
                appName="Twitter";
                break;
            case WHATSAPP:
                drawableID=R.drawable.invite_friends_whatsapp;
                appName="Whatsapp";
                break;
            case GOOGLE:
                drawableID=R.drawable.invite_friends_google;
                appName="Google+";
                break;
            case MESSENGER:
                drawableID=R.drawable.invite_friends_messenger;
                appName="Messenger";
                break;
            case EMAIL:
                drawableID=R.drawable.invite_friends_email;
                appName="Email";
                break;
            case SMS:
                drawableID=R.drawable.invite_friends_sms;
                appName="sms";
                break;
        }
    }

    /**
     * Sends message, with an optional image stream, to the default SMS app where one can be found,
     * else falls back to a view intent on the "sms:" scheme. The message goes under both
     * EXTRA_TEXT and "sms_body" so apps reading either key get it.
     */
    private void shareSms(String message, Context context, String imageUrl) {
        String defaultSms = null;
        // Telephony.Sms.getDefaultSmsPackage exists only from KitKat, so on older versions
        // defaultSms stays null and the fallback is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            defaultSms = Telephony.Sms.getDefaultSmsPackage(context);
        }
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("image/png");
        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
        sendIntent.putExtra("sms_body", message);

        if (imageUrl != null){
            sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(imageUrl));
        }
        if(defaultSms!= null)
        {
            sendIntent.setPackage(defaultSms);
        }
        else
        {
            sendIntent.setAction(Intent.ACTION_VIEW);
            sendIntent.setData(Uri.parse("sms:"));
        }
        context.startActivity(sendIntent);
    }
}
