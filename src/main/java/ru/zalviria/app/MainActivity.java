package ru.zalviria.app;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

/** Main screen: the service's site in a WebView, with the app's two JavaScript bridges. */
public final class MainActivity extends Activity {
    private WebView web;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        web = new WebView(this);
        WebSettings ws = web.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        web.addJavascriptInterface(new AppRules(this), "AppRules");
        web.addJavascriptInterface(new AuthActivity.Bridge(this), "Bridge");
        setContentView(web);
        web.loadUrl(AuthActivity.BASE);
    }

    @Override public void onBackPressed() {
        // Back steps through WebView history before closing the activity.
        if (web.canGoBack()) web.goBack(); else super.onBackPressed();
    }
}
