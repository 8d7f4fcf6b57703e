/*
 * Lets the user ask the server to email a password reset. onCreate prefills the address field with
 * the first device account name shaped like an email. onSend checks that the field is not empty,
 * shows the loader, and fills the reused EmailObj with the stored UserID and Token and the typed
 * address. It then runs the request on an AsyncTask, whose onPostExecute shows a message for
 * "Success" (and closes the screen) or "Failed", and hides the loader in each case.
 */
package com.cydeto.UI.login;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.cydeto.R;
import com.cydeto.Server.Recieve.ForgetResult;
import com.cydeto.Server.Send.EmailObj;
import com.cydeto.Server.ServerAPI;
import com.cydeto.Utils.AnalyticTracking;
import com.cydeto.Utils.DialogLoader;

import java.util.regex.Pattern;

public class LoginForgetPasswordActivity extends Activity {

    private EditText etEmail;
    private SharedPreferences prefs;
    private EmailObj emailObj;
    ServerAPI server;

    private DialogLoader dialog_loader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_forgot_password);

        prefs = getSharedPreferences("com.cydeto", Context.MODE_PRIVATE);

        etEmail = (EditText) findViewById(R.id.et_login_email);
        etEmail.setText(getUserEmail());

        server = ServerAPI.getInstance();
        emailObj = new EmailObj();
        dialog_loader = new DialogLoader(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticTracking.getInstance().reportActivityStat(this, AnalyticTracking.ActivityStat.Start);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticTracking.getInstance().reportActivityStat(this, AnalyticTracking.ActivityStat.Stop);
    }

    public void onSend(View view) {
        // Only an empty field is refused; whitespace or a malformed address is still sent.
        if (etEmail.getText().toString().isEmpty()) {
            Toast.makeText(getApplicationContext(), getString(R.string.write_your_email), Toast.LENGTH_LONG).show();
            return;
        }

        dialog_loader.showLoader();

        // A user who has never registered has no stored values, so both default to "".
        emailObj.UserID = prefs.getString("com.cydeto.UserID", "");
        emailObj.Token = prefs.getString("com.cydeto.Token", "");
        emailObj.EmailAddress = etEmail.getText().toString();

        new AsyncForgotPassword().execute(emailObj);
    }

    public void onCancel(View view) {
        finish();
    }

    /**
     * Returns the first account name matching Patterns.EMAIL_ADDRESS, or "" when no account
     * matches or there are no accounts.
     */
    public String getUserEmail() {
        String possibleEmail = "";

        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        Account[] accounts = AccountManager.get(this).getAccounts();
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                possibleEmail = account.name;
                break;
            }
        }

        return possibleEmail;
    }

    private class AsyncForgotPassword extends AsyncTask<EmailObj, Void, ForgetResult> {

        @Override
        protected ForgetResult doInBackground(EmailObj... params) {
            // The request runs on the AsyncTask worker thread, and its reply, possibly null, goes
            // to onPostExecute on the main thread.
            return server.forgotPasswordRequest(params[0]);
        }

        @Override
        protected void onPostExecute(ForgetResult result) {
            // A null reply, a null Result or any other Result value shows no message; only the
            // loader is hidden.
            if (result != null && result.Result != null) {
                if (result.Result.equals("Success")) {
                    Toast.makeText(getApplicationContext(), getString(R.string.password_sent), Toast.LENGTH_LONG).show();
                    finish();

                } else if (result.Result.equals("Failed")) {
                    Toast.makeText(getApplicationContext(), getString(R.string.email_not_exist), Toast.LENGTH_LONG).show();
                }
            }

            // Runs after finish too, so the loader is dismissed whether the screen closes or
            // stays.
            dialog_loader.hideLoader();
        }
    }
}
