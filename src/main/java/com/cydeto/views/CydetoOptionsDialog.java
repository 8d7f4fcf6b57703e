package com.cydeto.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.cydeto.Constant;
import com.cydeto.R;
import com.cydeto.Server.Recieve.Cydeto.Cydeto;
import com.cydeto.Server.Recieve.DefaultResult;
import com.cydeto.Server.Send.DefaultSend;
import com.cydeto.Server.ServerAPI;
import com.cydeto.UI.activity.CydetoActivity;
import com.cydeto.Utils.AnalyticTracking;
import com.cydeto.Utils.ApplicationHolder;
import com.cydeto.Utils.Tools;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Options of one cydeto, shown as soon as it is built: delete for its creator, report for everyone
 * else, and hide from explore for admins. Used by a long press on a card and by the options button
 * of CydetoActivity, which closes once its cydeto is deleted or reported.
 */
public class CydetoOptionsDialog extends Dialog {

    private final Cydeto cydeto;
    private final Context context;
    private final ApplicationHolder appHolder;
    private final ServerAPI server;

    public CydetoOptionsDialog(Cydeto cydeto, Context context) {
        super(context);
        this.cydeto = cydeto;
        this.context = context;
        appHolder = (ApplicationHolder) context.getApplicationContext();
        server = ServerAPI.getInstance();

        AnalyticTracking.getInstance().sendEvent("ui_action", "bt_click", "Cydeto Options", null);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_cydeto_options);
        show();

        SharedPreferences prefs = context.getSharedPreferences("com.cydeto", Context.MODE_PRIVATE);
        // Ownership is checked against the stored user id.
        if (cydeto.Creator.UserID.equals(appHolder.getUserID())) {
            Button delete = (Button) findViewById(R.id.bt_delete);
            delete.setVisibility(View.VISIBLE);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    server.cydetoService.deleteCydeto(send(), new RemovedCallback(R.string.cydeto_deleted));
                    appHolder.refresh_profile = true;
                }
            });
        } else {
            Button report = (Button) findViewById(R.id.bt_report);
            report.setVisibility(View.VISIBLE);
            report.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    server.cydetoService.reportCydeto(send(), new RemovedCallback(R.string.review));
                }
            });
        }
        // The stored user type is compared with the enum's ordinal; a missing value reads as 0.
        if (prefs.getInt("com.cydeto.user.TypeOfUser", 0) == Constant.UserType.Admin.ordinal()) {
            Button hide = (Button) findViewById(R.id.bt_hide_explore);
            hide.setVisibility(View.VISIBLE);
            hide.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    DefaultSend sendObj = new DefaultSend();
                    sendObj.Token = appHolder.getUserToken();
                    sendObj.UserID = appHolder.getUserID();
                    sendObj.CydetoID = CydetoOptionsDialog.this.cydeto.CydetoID;
                    server.cydetoService.removeCydetoFromExplore(sendObj, new Callback<DefaultResult>() {
                        @Override
                        public void success(DefaultResult result, Response response) {
                            // Shown for any successful HTTP reply, whatever the result body says.
                            Toast.makeText(CydetoOptionsDialog.this.context, "Cydeto removed from explore", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            Toast.makeText(CydetoOptionsDialog.this.context, R.string.server_error_connection, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
        }
    }

    /**
     * The cydeto and the user, with the origin of the screen the dialog was opened from.
     */
    private DefaultSend send() {
        DefaultSend sendObject = new DefaultSend();
        sendObject.Token = appHolder.getUserToken();
        sendObject.UserID = appHolder.getUserID();
        sendObject.CydetoID = cydeto.CydetoID;
        sendObject.OriginUrL = Tools.getStringResourceOriginByName(context, context.getClass().getName());
        return sendObject;
    }

    /**
     * On a "Success" result of a delete or report: closes the cydeto page if the dialog was opened
     * there, then shows the message with the application context, so it outlives the page.
     */
    private class RemovedCallback implements Callback<DefaultResult> {
        private final int messageID;

        RemovedCallback(int messageID) {
            this.messageID = messageID;
        }

        @Override
        public void success(DefaultResult result, Response response) {
            if (result != null && "Success".equals(result.Result)) {
                if (context instanceof CydetoActivity)
                    ((Activity) context).finish();
                Toast.makeText(appHolder, context.getString(messageID), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void failure(RetrofitError error) {
            Toast.makeText(appHolder, R.string.server_error_connection, Toast.LENGTH_SHORT).show();
        }
    }
}
