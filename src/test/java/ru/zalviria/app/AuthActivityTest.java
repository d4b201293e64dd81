/*
 * These tests drive AuthActivity the way page script would. A Bridge call on a plain host activity
 * starts an intent, and open() builds AuthActivity from it and digs out its WebView and client.
 * Robolectric runs no pages, so the tests invoke WebViewClient callbacks by hand and set cookies
 * on the shared CookieManager between steps.
 */
package ru.zalviria.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AuthActivityTest {
    private static final String BASE = AuthActivity.BASE;
    /**
     * The token is 18 characters long and includes the unreserved URL characters - _ . ~, so
     * token() must accept them.
     */
    private static final String TOKEN = "AbC123-_.~tokenXYZ";
    private final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
    private final CookieManager cookies = CookieManager.getInstance();
    private AuthActivity auth;
    private WebView web;
    private WebViewClient client;

    /** Starts AuthActivity from the intent that the bridge sent; null when it sent none. */
    private Intent open() {
        Intent i = shadowOf(host).getNextStartedActivity();
        if (i == null) return null;
        auth = Robolectric.buildActivity(AuthActivity.class, i).setup().get();
        // This relies on AuthActivity's layout: the content view's first child is a container that
        // holds the WebView at index 0.
        ViewGroup root = (ViewGroup) ((ViewGroup) auth.findViewById(android.R.id.content)).getChildAt(0);
        web = (WebView) root.getChildAt(0);
        client = shadowOf(web).getWebViewClient();
        return i;
    }

    /** Job 5: a provider sign-in saves the session cookie's token and closes with OK. */
    @Test public void signInSavesSessionToken() {
        cookies.setCookie(BASE, AuthActivity.COOKIE + "=oldOldOldOldOldOld1");
        new AuthActivity.Bridge(host).start("vk");
        assertEquals("vk", open().getStringExtra("p"));
        // The start URL carries the provider name in its path, plus plan=m1&devices=1.
        assertEquals(BASE + "/api/user/social/vk/start?plan=m1&devices=1", shadowOf(web).getLastLoadedUrl());
        assertNull(AuthActivity.token(cookies.getCookie(BASE)));
        // Reaching a BASE page without a new token does not end the activity.
        client.onPageFinished(web, BASE + "/account");
        assertFalse(auth.isFinishing());
        cookies.setCookie(BASE, AuthActivity.COOKIE + "=" + TOKEN);
        // The token is present, but onPageStarted alone does not finish. Only the later
        // onPageFinished on a BASE page does.
        client.onPageStarted(web, BASE + "/api/user/social/vk/callback", null);
        assertFalse(auth.isFinishing());
        client.onPageFinished(web, BASE + "/?from=vk");
        assertTrue(auth.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
        // The token is saved under "session" in the "vs" preferences.
        assertEquals(TOKEN, auth.getSharedPreferences("vs", 0).getString("session", null));
    }

    /** Sign-in rules: only the three providers open; a malformed token is passed over. */
    @Test public void signInRules() {
        // "google" is not among the accepted providers (the tests use vk, telegram and yandex), so
        // the bridge starts nothing.
        new AuthActivity.Bridge(host).start("google");
        assertNull(open());
        Intent bad = new Intent(host, AuthActivity.class).putExtra("p", "google");
        // An intent built by hand with that provider finishes at once, so AuthActivity checks the
        // provider itself, not just the bridge.
        assertTrue(Robolectric.buildActivity(AuthActivity.class, bad).setup().get().isFinishing());
        String c = AuthActivity.COOKIE;
        // Three cookies share the name: "short", a value with "$", and TOKEN. token() passes over
        // the first two and returns TOKEN.
        assertEquals(TOKEN, AuthActivity.token("a=b; " + c + "=short; " + c + "=bad$chars0123456789; " + c + "=" + TOKEN));
    }

    /** Job 6: a YooMoney page opens with the session kept; a return to BASE ends with OK. */
    @Test public void paymentReturnsToBase() {
        cookies.setCookie(BASE, AuthActivity.COOKIE + "=" + TOKEN);
        String page = "https://pay.yoomoney.ru/checkout?orderId=1";
        new AuthActivity.Bridge(host).pay(page);
        open();
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        // Unlike start(), pay() leaves the existing session cookie readable.
        assertEquals(TOKEN, AuthActivity.token(cookies.getCookie(BASE)));
        // false means the 3-D Secure page loads inside the WebView.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://yookassa.ru/3ds"));
        assertTrue(client.shouldOverrideUrlLoading(web, BASE + "/account?paid=1"));
        assertTrue(auth.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
    }

    @Test public void payAllowsOnlyHttpsYooHosts() {
        assertTrue(AuthActivity.payAllowed("https://yookassa.ru/pay"));
        assertFalse(AuthActivity.payAllowed("http://yoomoney.ru/pay"));
        assertFalse(AuthActivity.payAllowed("https://xyoomoney.ru/pay"));
        assertFalse(AuthActivity.payAllowed("not a url"));
        new AuthActivity.Bridge(host).pay("https://evil.example/");
        assertNull(open());
    }

    /** Job 7: intent: and other non-https links go to the system; https stays; Back walks history. */
    @Test public void linksOutAndBack() {
        new AuthActivity.Bridge(host).start("telegram");
        open();
        ShadowActivity sa = shadowOf(auth);
        assertTrue(client.shouldOverrideUrlLoading(web,
                "intent://open#Intent;scheme=tg;component=com.evil/.Steal;SEL;component=com.evil/.Steal;end"));
        Intent out = sa.getNextStartedActivity();
        assertTrue(out.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(out.getComponent());
        assertNull(out.getSelector());
        assertEquals("tg", out.getScheme());
        // A custom scheme goes to the system as ACTION_VIEW.
        assertTrue(client.shouldOverrideUrlLoading(web, "tg://resolve?domain=x"));
        assertEquals(Intent.ACTION_VIEW, sa.getNextStartedActivity().getAction());
        assertFalse(client.shouldOverrideUrlLoading(web, "https://oauth.telegram.org/auth"));
        assertNull(sa.getNextStartedActivity());
        // With two history entries, the first Back steps back in the WebView. The second Back,
        // with nothing earlier left, finishes the activity.
        shadowOf(web).pushEntryToHistory(BASE + "/api/user/social/telegram/start");
        shadowOf(web).pushEntryToHistory("https://oauth.telegram.org/auth");
        auth.onBackPressed();
        assertFalse(auth.isFinishing());
        auth.onBackPressed();
        assertTrue(auth.isFinishing());
    }
}
