package com.meltevel.flashblink;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.meltevel.flashblink.personalize.Settings;

/**
 * Information about the app:
 * This Activity shows the FAQs, loaded as an HTML page in a WebView.
 */
public class InfoWebActivity extends SherlockFragmentActivity {

    WebView webView;

    /**
     * Used by the home button to return to the given Activity.
     */
    protected void openActivity(Class<? extends Activity> aClass) {
        Intent intent = new Intent(getApplicationContext(), aClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); //reuses an existing instance of the Activity and clears the activities above it.
        startActivity(intent);
        onBackPressed(); // finishes this Activity with the back transition.
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        finish(); // finish the Activity.
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, so this precedes
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_PROGRESS);
        super.onCreate(savedInstanceState);
        ActionBar bar = getSupportActionBar();
        bar.setDisplayUseLogoEnabled(false);
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setTitle(getResources().getString(R.string.FAQ));
        setContentView(R.layout.activity_info_web);
        webView = (WebView) findViewById(R.id.info_web_html_view);
        webView.getSettings().setAppCacheMaxSize(1);
        webView.loadUrl("http://faq.example/apps/faq.html");
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView webView, int newProgress) {
                // WebChromeClient reports 0 to 100, while window progress runs 0 to 10000, so 50
                // percent becomes 5000.
                InfoWebActivity.this.setSupportProgress(newProgress * 100);
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                openActivity(Settings.class);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Loading stops and the view is detached from its parent before destroy, and the cache
            // is cleared when the screen is destroyed. Failures are only logged.
            webView.stopLoading();
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.clearCache(true);
            webView.destroy();
        } catch (Exception e) {
            Log.e("web", "clear webView fail");
            e.printStackTrace();
        }

    }
}
