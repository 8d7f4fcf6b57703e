/*
 * Static helpers that turn app data into Android intents or preference writes. They build a share
 * chooser that leaves out one package, reset stored account keys, send a feedback email prefilled
 * from stored user fields and the package version, and look up a string by a derived resource
 * name. sendFeedback reads the UserName and FullName keys that logout blanks. So after logout,
 * given the same preferences, the feedback body carries empty values.
 */
package com.cydeto.Utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Parcelable;
import android.widget.Toast;

import com.cydeto.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class Tools {
    private static final String FEEDBACK_MAIL_ADDRESS = "support@shareapp.example";

    /**
     * Returns a chooser with one explicit intent per matching handler, sorted by label, leaving
     * out packages in TO_REMOVE; if no handler remains it falls back to a plain chooser over
     * target.
     */
    public static Intent customChooserIntentNoFb(Intent target, String title, Context ctx) {
        String[] TO_REMOVE = {"com.facebook.katana"};
        List<Intent> intents = new ArrayList<>();
        List<HashMap<String, String>> hostInfos = new ArrayList<>();
        // The query intent copies only the action and MIME type, so handlers are matched on those
        // alone, not on target's data or extras.
        Intent intent = new Intent(target.getAction());
        intent.setType(target.getType());
        List<ResolveInfo> lriActivities = ctx.getPackageManager().queryIntentActivities(intent, 0);
        List<ResolveInfo> lriBroadCasts = ctx.getPackageManager().queryBroadcastReceivers(intent, 0);
        // Broadcast receivers go into the same list and become explicit intents just like
        // activities.
        lriActivities.addAll(lriBroadCasts);
        List<String> blackList = Arrays.asList(TO_REMOVE);
        if (!lriActivities.isEmpty()) {
            for (ResolveInfo resInfo : lriActivities) {
                if (resInfo.activityInfo != null && !blackList.contains(resInfo.activityInfo.packageName)) {
                    HashMap<String, String> hostInfo = new HashMap<>();
                    hostInfo.put("packageName", resInfo.activityInfo.packageName);
                    hostInfo.put("className", resInfo.activityInfo.name);
                    hostInfo.put("simpleName", String.valueOf(resInfo.activityInfo.loadLabel(ctx.getPackageManager())));
                    hostInfos.add(hostInfo);
                }
            }
            if (!hostInfos.isEmpty()) {
                Collections.sort(hostInfos, new Comparator<HashMap<String, String>>() {
                    @Override
                    public int compare(HashMap<String, String> map, HashMap<String, String> map2) {
                        return map.get("simpleName").compareTo(map2.get("simpleName"));
                    }
                });
                for (HashMap<String, String> hostInfo : hostInfos) {
                    // Each clone keeps target's extras and data and is pinned to one package and
                    // class.
                    Intent in = (Intent) target.clone();
                    in.setPackage(hostInfo.get("packageName"));
                    in.setClassName(hostInfo.get("packageName"), hostInfo.get("className"));
                    intents.add(in);
                }
                // The last sorted entry becomes the chooser's main intent and the rest go in
                // EXTRA_INITIAL_INTENTS; with labels A, B and C, C is the main intent and A and B
                // are the initial ones.
                Intent chooserIntent = Intent.createChooser(intents.remove(intents.size() - 1), title);
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new Parcelable[]{}));
                return chooserIntent;
            }
        }
        // Also reached when the query finds nothing, and this chooser may then list the excluded
        // package.
        return Intent.createChooser(target, title);
    }

    /**
     * Writes default values instead of removing keys, so later reads see these defaults: empty
     * strings, zero counts, gender -1, and true for comments, incoming messages and community.
     */
    public static void logout(SharedPreferences preferences) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("com.cydeto.isFacebookConnected", false);
        editor.putBoolean("com.cydeto.connected", false);
        editor.putString("com.cydeto.user.BirthDay", "");
        editor.putInt("com.cydeto.user.Gender", -1);
        editor.putString("com.cydeto.user.FullName", "");
        editor.putString("com.cydeto.user.UserName", "");
        editor.putInt("com.cydeto.user.NumOfFollowers", 0);
        editor.putInt("com.cydeto.user.NumOfFollowing", 0);
        editor.putString("com.cydeto.user.Location", "");
        editor.putString("com.cydeto.user.SmallProfilePictureUrl", "");
        editor.putString("com.cydeto.user.ProfileCoverUrl", "");
        editor.putInt("com.cydeto.user.NumOfHashTags", 0);
        editor.putInt("com.cydeto.user.NumOfSent", 0);
        editor.putString("com.cydeto.UserID", "");
        editor.putString("com.cydeto.Token", "");
        editor.putBoolean("com.cydeto.AreCommentsEnabled", true);
        editor.putBoolean("com.cydeto.AreIncomingMessagesEnabled", true);
        editor.putBoolean("com.cydeto.AreContactEnabled", false);
        editor.putBoolean("com.cydeto.AreVotesEnabled", false);
        editor.putBoolean("com.cydeto.isFacebookEnabled", false);
        editor.putBoolean("com.cydeto.isCommunityEnabled", true);
        editor.putInt("numOfCoupons", 0);
        // apply updates the in-memory preferences at once and writes to disk asynchronously, so
        // reads right after logout already see the defaults.
        editor.apply();
    }

    public static void sendFeedback(final Context context, SharedPreferences preferences) {
        String emailBody = "\n \n Username : " + preferences.getString("com.cydeto.user.UserName", "");
        emailBody += "\n Fullname : " + preferences.getString("com.cydeto.user.FullName", "");
        // If the package lookup fails, the stack trace is printed and the version line is left
        // out.
        String versionName = null;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            emailBody += "\n Version :" + versionName;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{FEEDBACK_MAIL_ADDRESS});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.feedback_mail_subject));
        emailIntent.putExtra(Intent.EXTRA_TEXT, emailBody);
        // runOnUiThread runs the Runnable at once on the UI thread and posts it otherwise, so this
        // may be called from a worker thread; context must be an Activity for the cast.
        try {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    context.startActivity(Intent.createChooser(emailIntent, "Send feedback"));
                }
            });
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(context, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns the string resource named aString + ".origin" in package com.cydeto, so "title"
     * looks up "title.origin". An unknown name gives id 0, and getString then throws
     * Resources.NotFoundException.
     */
    public static String getStringResourceOriginByName(Context context, String aString) {
        // A null context yields null without any lookup.
        if (context == null)
            return null;
        int resId = context.getResources().getIdentifier(aString + ".origin", "string", "com.cydeto");
        return context.getString(resId);
    }
}
