/*
 * These tests check that the launcher intent from the manifest resolves to MainActivity and that
 * its WebView loads AuthActivity.BASE with JavaScript on and both bridges registered. They then
 * call the registered Bridge and check that it starts AuthActivity with the provider in extra "p".
 */
package ru.zalviria.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** Job 1: the launcher intent starts MainActivity, which hosts BASE with both bridges. */
    @Test public void launcherStartsSiteWithBridges() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("ru.zalviria.app");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // MainActivity sets the WebView itself as the content view, so it is child 0 of
        // android.R.id.content.
        WebView web = (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        ShadowWebView sw = shadowOf(web);
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertEquals(AuthActivity.BASE, sw.getLastLoadedUrl());
        assertTrue(sw.getJavascriptInterface("AppRules") instanceof AppRules);
        ((AuthActivity.Bridge) sw.getJavascriptInterface("Bridge")).start("yandex");
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("yandex", next.getStringExtra("p"));
    }
}
