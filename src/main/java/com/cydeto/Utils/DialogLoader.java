/*
 * Shows and hides a full-screen translucent loading dialog that plays a frame animation.
 * showLoader builds a new dialog on each call and keeps it and its animation in fields, and
 * hideLoader later stops and dismisses them. Both methods swallow any exception, so calling
 * hideLoader before showLoader does nothing visible.
 */
package com.cydeto.Utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.ImageView;

import com.cydeto.R;

public class DialogLoader {

    Context context;
    private Dialog dialog;
    private AnimationDrawable animation;

    public DialogLoader(Context context) {
        this.context = context;
    }

    public void showLoader()
    {
        try {
            dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
            // The dialog is not cancelable, so the key listener below is the only thing that
            // closes it without hideLoader.
            dialog.setCancelable(false);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_loader);
            try
            {
                System.gc();
                dialog.show();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            ImageView iv_loader = (ImageView) dialog.findViewById(R.id.iv_dialog_loader);
            iv_loader.setBackgroundResource(R.anim.small_splash_bili);
            // The background set from the animation resource is cast to AnimationDrawable. If it
            // is not one, the outer catch swallows the exception and the dialog stays shown
            // without animating.
            animation = (AnimationDrawable)iv_loader.getBackground();
            animation.start();
            dialog.setOnKeyListener(new Dialog.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Acts only on a completed, uncanceled back-key release, so the key-down event
                    // and other keys fall through.
                    if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                        dialog.dismiss();
                        return true;
                    }
                    return false; // pass on to be processed as normal
                }
            });
        }
        catch (Exception e)
        {

        }
    }

    public void hideLoader()
    {
        try
        {
            animation.stop();
            dialog.dismiss();
        }
        catch (Exception e)
        {

        }
    }

}
