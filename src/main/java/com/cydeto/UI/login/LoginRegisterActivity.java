/*
 * Registration form for an email account, in a private-user or business variant chosen by the
 * REGISTER_TYPE extra. onCreate wires the views, and setupUserRegister or setupBusinessRegister
 * shows or hides fields and fills validationFields, which validateInput checks after the password
 * rule. onJoin builds a RegistrationObj from the form and stored credentials and sends it through
 * AsyncRegisterMail. That task retries a null reply and finishes with RESULT_OK on "Created". The
 * Facebook and Twitter buttons start those login screens for a result, and RESULT_OK from either
 * also closes this screen with RESULT_OK.
 */
package com.cydeto.UI.login;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.andreabaccega.widget.FormEditText;
import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.cydeto.Constant;
import com.cydeto.R;
import com.cydeto.Server.Send.RegistrationObj;
import com.cydeto.Server.SendRecieve.UserHolder;
import com.cydeto.Server.ServerAPI;
import com.cydeto.Utils.AnalyticTracking;
import com.cydeto.Utils.DialogLoader;
import com.cydeto.twitter.ConnectionDetector;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginRegisterActivity extends FragmentActivity implements DatePickerDialog.OnDateSetListener {
    /**
     * Intent extra key; REGISTER_USER or REGISTER_BUSINESS selects the form variant.
     */
    public static final String REGISTER_TYPE = "REGISTER_TYPE";
    public static final int REGISTER_USER = 1;
    public static final int REGISTER_BUSINESS = 2;

    /**
     * Request codes that let onActivityResult tell the Facebook and Twitter results apart.
     */
    private static final int FB_LOGIN_REQUEST = 1;
    private static final int TWITTER_LOGIN_REQUEST = 4;

    private FormEditText et_user_name;
    private FormEditText et_login_email;
    private FormEditText et_login_password;
    private FormEditText et_phonenumber;
    private FormEditText et_website;

    private TextView tv_privacy;

    private FormEditText et_business_code;

    private FormEditText et_login_name;

    private EditText et_birthdate;

    private SharedPreferences prefs;

    RegistrationObj registrationObj;
    ServerAPI server;

    private DialogLoader dialog_loader;

    /**
     * Filled only by the setup methods; with no extras it stays empty and only the password rule
     * is checked.
     */
    private ArrayList<FormEditText> validationFields;
    private GenderState genderState;
    private int loginType;
    private Calendar calander;
    private DatePickerDialog datePickerDialog;
    private Date birthdate;
    /**
     * Counts consecutive null replies across AsyncRegisterMail runs; reset to 0 on any reply or
     * after giving up.
     */
    private int retries;

    private enum GenderState {
        Non, Male, Female
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_register);

        prefs = getSharedPreferences("com.cydeto", Context.MODE_PRIVATE);
        server = ServerAPI.getInstance();
        dialog_loader = new DialogLoader(this);
        registrationObj = new RegistrationObj();

        validationFields = new ArrayList<>();

        genderState = GenderState.Non;

        initializeViews();

        calander = Calendar.getInstance();

        Bundle extras = getIntent().getExtras();

        // Without extras loginType stays 0, neither setup runs, and onJoin takes the private-user
        // branch.
        if (extras != null) {
            loginType = extras.getInt(REGISTER_TYPE);

            if (loginType == REGISTER_USER) {
                setupUserRegister();
            } else if (loginType == REGISTER_BUSINESS) {
                setupBusinessRegister();
            }
        }

        // The picker opens on today's month and day thirteen years back, and its year range ends
        // at that year, so later years cannot be picked.
        datePickerDialog = DatePickerDialog.newInstance(this, calander.get(Calendar.YEAR) - 13, calander.get(Calendar.MONTH), calander.get(Calendar.DAY_OF_MONTH), true);
        datePickerDialog.setYearRange(1930, calander.get(Calendar.YEAR) - 13);
        datePickerDialog.setCloseOnSingleTapDay(false);

        tv_privacy.setText(Html.fromHtml(getString(R.string.privacy_footer_html)));
        tv_privacy.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void initializeViews() {
        et_phonenumber = (FormEditText) findViewById(R.id.et_phone_number);
        et_website = (FormEditText) findViewById(R.id.et_website);
        et_user_name = (FormEditText) findViewById(R.id.et_user_name);
        et_website = (FormEditText) findViewById(R.id.et_website);
        et_business_code = (FormEditText) findViewById(R.id.et_businesscode);
        et_birthdate = (EditText) findViewById(R.id.et_birthday);
        et_login_email = (FormEditText) findViewById(R.id.et_login_email);
        et_login_email.setText(getUserEmail());
        et_login_password = (FormEditText) findViewById(R.id.et_login_password);
        et_login_name = (FormEditText) findViewById(R.id.et_login_name);
        tv_privacy = (TextView) findViewById(R.id.tv_privacy_terms);
    }

    private void setupBusinessRegister() {
        et_login_name.setHint(R.string.brand_name);

        // changeViewVisibilty skips ids missing from the layout, so the lists may name views the
        // layout lacks.
        changeViewVisibilty(View.VISIBLE, R.id.et_phone_number, R.id.et_website, R.id.tv_business_user,
                R.id.et_businesscode, R.id.tv_what_is_bc);
        changeViewVisibilty(View.GONE, R.id.et_birthday, R.id.genderFemale, R.id.genderMale, R.id.tv_version,
                R.id.rl_quick_login_socials);

        // Business mode checks the password, user name, business code, email, name, phone and
        // website fields.
        validationFields.add(et_login_password);
        validationFields.add(et_user_name);
        validationFields.add(et_business_code);
        validationFields.add(et_login_email);
        validationFields.add(et_login_name);

        validationFields.add(et_phonenumber);
        validationFields.add(et_website);
    }

    private void setupUserRegister() {
        changeViewVisibilty(View.GONE, R.id.et_phone_number, R.id.et_website);
        changeViewVisibilty(View.VISIBLE, R.id.et_birthday, R.id.genderFemale, R.id.genderMale, R.id.iv_logo_login);

        // Private-user mode checks only password and email; birthdate and gender are optional.
        validationFields.add(et_login_password);
        validationFields.add(et_login_email);
    }

    public void changeViewVisibilty(int visibilty, int... ids) {
        for (int i = 0; i < ids.length; i++) {
            View view = findViewById(ids[i]);
            if (view != null) {
                view.setVisibility(visibilty);
            }
        }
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

    public void onDateSelection(View view) {
        datePickerDialog.show(getSupportFragmentManager(), "DATE");
    }

    public void goPro(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(getString(R.string.proSite)));
        startActivity(intent);
    }

    /**
     * Order matters: invalid input returns before the network check, and the loader is shown only
     * once a request will really be sent.
     */
    public void onJoin(View view) {
        if (!validateInput())
            return;

        ConnectionDetector cd = new ConnectionDetector(getApplicationContext());
        Boolean isInternetPresent = cd.isConnectingToInternet();
        if (!isInternetPresent) {
            Toast.makeText(this, "Please check device connection", Toast.LENGTH_LONG).show();
            return;
        }

        dialog_loader.showLoader();

        AnalyticTracking.getInstance().sendEvent("ui_action", "bt_click", "User Register", null);
        // The server receives the birthday month first with a four-digit year, independent of the
        // locale format shown in the field.
        SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy");

        if (loginType == REGISTER_BUSINESS) {
            registrationObj.BusinessCode = et_business_code.getText().toString();
            registrationObj.PhoneNumber = et_phonenumber.getText().toString();
            registrationObj.TypeOfUser = Constant.UserType.BusinessUser;
            registrationObj.Website = et_website.getText().toString();
        } else {
            registrationObj.TypeOfUser = Constant.UserType.User;
            // No picked date or no gender choice is sent as "".
            registrationObj.Birthday = birthdate != null ? df.format(birthdate) : "";
            registrationObj.Gender = genderState == GenderState.Female ? "Female" : genderState == GenderState.Male ? "Male" : "";
            // Private users send the device line number; business users send the typed number.
            registrationObj.PhoneNumber = getMyPhoneNumber();
        }
        registrationObj.UserName = et_user_name.getText().toString();

        // A first-time user has no stored values, so both default to "".
        registrationObj.UserID = prefs.getString("com.cydeto.UserID", "");
        registrationObj.Token = prefs.getString("com.cydeto.Token", "");

        registrationObj.EmailAddress = et_login_email.getText().toString();
        registrationObj.Password = et_login_password.getText().toString();
        registrationObj.Name = et_login_name.getText().toString();
        registrationObj.NetworkName = "Email";

        new AsyncRegisterMail().execute(registrationObj);
    }

    private boolean validateInput() {
        boolean validFormFields = true;

        // Needs at least eight non-whitespace characters, at least one letter, and at least one
        // digit or one of @#$%^&+=. For example "abcdefg1" passes, while "abcdefgh" (no digit or
        // symbol) and "abc 1234" (a space) fail.
        Pattern pattern = Pattern.compile("^((?=.*[0-9])|(?=.*[@#$%^&+=]))(?=.*[a-zA-Z])(?=\\S+$).{8,}$");
        Matcher matcher = pattern.matcher(et_login_password.getText());
        if (!matcher.matches()) {
            Toast.makeText(getApplicationContext(), "Password format not valid!", Toast.LENGTH_SHORT).show();
            return false;
        }

        for (int i = 0; i < validationFields.size(); i++) {
            // The non-short-circuit &= runs testValidity on every field, so each invalid field
            // shows its own error, not only the first.
            validFormFields &= validationFields.get(i).testValidity();
        }

        return validFormFields;
    }

    public void onGenderSelection(View view) {
        GenderState temp = genderState;

        // Any view other than genderMale counts as Female.
        genderState = view.getId() == R.id.genderMale ? GenderState.Male : GenderState.Female;

        // Tapping the already chosen button leaves the colours as they are.
        if (temp == genderState)
            return;

        int backgroundOn;
        int backgroundOff;
        int turnOn;
        int turnOff;

        if (genderState == GenderState.Female) {
            backgroundOn = R.drawable.shape_round_blue_right;
            backgroundOff = R.drawable.shape_round_gray_left;

            turnOff = R.id.genderMale;
            turnOn = R.id.genderFemale;
        } else {
            backgroundOn = R.drawable.shape_round_blue_left;
            backgroundOff = R.drawable.shape_round_gray_right;

            turnOff = R.id.genderFemale;
            turnOn = R.id.genderMale;
        }

        Button btnOff = (Button) findViewById(turnOff);
        Button btnOn = (Button) findViewById(turnOn);

        btnOff.setTextColor(Color.parseColor("#B4B4B4"));
        btnOff.setBackgroundResource(backgroundOff);

        btnOn.setTextColor(Color.parseColor("#FFFFFF"));
        btnOn.setBackgroundResource(backgroundOn);
    }

    public void onFacebookLogin(View view) {
        Intent intent = new Intent(this, LoginFacebookActivity.class);
        startActivityForResult(intent, FB_LOGIN_REQUEST);
    }

    public void onTwitterLogin(View view) {
        Intent intent = new Intent(this, LoginTwitterActivity.class);
        startActivityForResult(intent, TWITTER_LOGIN_REQUEST);
    }

    public void onTOC(View view) {
        setWebviewDialog("http://terms.example/TOS.html");
    }

    public void onPrivatePolicy(View view) {
        setWebviewDialog("http://terms.example/privacy.html");
    }

    private void setWebviewDialog(String url) {
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        // Not cancelable, so the back key does not close it; only ib_dismiss does.
        dialog.setCancelable(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_webview);

        dialog.show();

        ImageButton btnDismiss = (ImageButton) dialog.findViewById(R.id.ib_dismiss);
        btnDismiss.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        WebView webview = (WebView) dialog.findViewById(R.id.wv_dialog);
        // Lets the loaded page use DOM storage.
        webview.getSettings().setDomStorageEnabled(true);
        webview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webview.loadUrl(url);
    }

    private void setConnected(UserHolder user) {
        user.SaveToPref(prefs);
    }

    private String getUserEmail() {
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

    private class AsyncRegisterMail extends AsyncTask<RegistrationObj, Void, UserHolder> {

        @Override
        protected UserHolder doInBackground(RegistrationObj... params) {
            return server.regRequest(params[0]);
        }

        @Override
        protected void onPostExecute(UserHolder result) {
            if (result != null) {
                // Any reply, whatever its Result, restarts the retry count for the next
                // submission.
                retries = 0;
                if (result.Result.equals("Created")) {
                    setConnected(result);
                    Intent intent = new Intent();
                    setResult(RESULT_OK, intent);
                    finish();
                } else if (result.Result.equals("EmailExists")) {
                    Toast.makeText(getApplicationContext(), getString(R.string.email_already_exist), Toast.LENGTH_LONG).show();
                }
            } else if (++retries < 3) {
                // A null reply sends the same registration object again a second later, three
                // times in all, and the loader stays shown meanwhile.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new AsyncRegisterMail().execute(registrationObj);
                    }
                }, 1000);
                return;
            } else {
                retries = 0;
                Toast.makeText(getApplicationContext(), getString(R.string.server_error_connection), Toast.LENGTH_LONG).show();
            }

            dialog_loader.hideLoader();
        }
    }

    /**
     * Last value read by getMyPhoneNumber.
     */
    private String PhoneNumber;

    private String getMyPhoneNumber() {
        TelephonyManager mTelephonyMgr;
        mTelephonyMgr = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        // getLine1Number may give null or ""; both become "", so the registration never carries
        // null here.
        PhoneNumber = mTelephonyMgr.getLine1Number();
        if (PhoneNumber == null || PhoneNumber.isEmpty())
            PhoneNumber = "";

        return PhoneNumber;
    }

    private void finishResultOK() {
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Null gives false; otherwise the text must fully match Patterns.EMAIL_ADDRESS.
     */
    public boolean isValidEmail(CharSequence target) {
        if (target == null) {
            return false;
        } else {
            return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful social login closes this screen; a cancelled one leaves the form open.
        if (requestCode == FB_LOGIN_REQUEST && resultCode == RESULT_OK) {
            finishResultOK();
        }

        if (requestCode == TWITTER_LOGIN_REQUEST && resultCode == RESULT_OK) {
            finishResultOK();
        }
    }

    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
        // month is zero-based as GregorianCalendar expects, so 0 stands for January.
        birthdate = new GregorianCalendar(year, month, day).getTime();
        // The field shows the locale's default date style, while onJoin sends the same date as
        // MM/dd/yyyy.
        et_birthdate.setText(DateFormat.getDateInstance().format(birthdate));
    }
}
