/*
 * Shows one coupon's extra content, either a web page or plain text, chosen by boolean extras read
 * once in onCreate. The caller supplies the business name, the content type flag, the content and
 * a type label under the public key constants. The title joins name and type. The back arrow
 * closes the screen, and onStart and onStop report the screen's visibility to analytics.
 */
package com.cydeto.UI.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydeto.R;
import com.cydeto.Utils.AnalyticTracking;

public class CouponContentActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Intent extra keys that callers must use. The key string values differ from the constant
     * names, so pass the constants rather than literal strings.
     */
    public static final String BUSINESS_NAME = "NAME";
    public static final String IS_WEB_CONTENT = "CONTENT_TYPE";
    public static final String CONTENT = "CONTENT";
    public static final String TYPE = "TYPE";
    private ImageView mIVBackButton;
    private TextView mTVTitle;
    private TextView mTVTextContent;
    private WebView mWVWebContent;
    private String mName;
    private String mType;
    private boolean mIsWbContent;
    private String mContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon_content);

        Bundle extras = getIntent().getExtras();
        // Bundle.getBoolean gives false when the key is absent, so an intent without this extra
        // falls back to text mode.
        mIsWbContent = extras.getBoolean(CouponContentActivity.IS_WEB_CONTENT);
        mContent = extras.getString(CouponContentActivity.CONTENT);
        mName = extras.getString(CouponContentActivity.BUSINESS_NAME);
        mType = extras.getString(CouponContentActivity.TYPE);

        mTVTitle = (TextView) findViewById(R.id.titleText);
        mTVTextContent = (TextView) findViewById(R.id.contentText);
        mWVWebContent = (WebView) findViewById(R.id.contentWeb);
        mIVBackButton = ((ImageView) findViewById(R.id.backArrow));
        mIVBackButton.setOnClickListener(this);

        // The two parts are joined with no separator, so name "Shop" and type "Deals" give
        // "ShopDeals".
        mTVTitle.setText(mName + mType);
        if (mIsWbContent) {
            mTVTextContent.setVisibility(View.GONE);
            // In web mode the content is treated as a URL. In text mode it is shown as literal
            // text. Only one of the two views stays visible.
            mWVWebContent.loadUrl(mContent);
        } else {
            mWVWebContent.setVisibility(View.GONE);
            mTVTextContent.setText(mContent);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The Start report here pairs with the Stop report in onStop for each time the screen
        // becomes visible.
        AnalyticTracking.getInstance().reportActivityStat(this, AnalyticTracking.ActivityStat.Start);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticTracking.getInstance().reportActivityStat(this, AnalyticTracking.ActivityStat.Stop);
    }

    @Override
    public void onClick(View v) {
        // Only the back arrow registers this listener, so any click finishes the activity.
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_engage_card, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed with no action. Every other item goes to the default
            // handling.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
