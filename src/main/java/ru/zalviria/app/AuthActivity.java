/*
 * One activity runs three flows, chosen by its launch extras: a social-provider sign-in in a
 * WebView, a payment page in a WebView, and a download-and-install of an app update. In sign-in
 * and payment modes, each navigation passes through route and check, and check finishes with
 * RESULT_OK once a page of the service site is reached. In sign-in mode it first copies the
 * session cookie value into the private preferences file "vs" under "session". The update flow
 * does its network and install work on background threads, shows progress through updStatus on the
 * UI thread, and gets the installer's result back in onNewIntent. The nested Bridge lets page
 * JavaScript start this activity in any of the three modes after checking the provider name or
 * payment address.
 */
package ru.zalviria.app;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import org.json.JSONObject;

/**
 * WebView sign-in via social providers, in-app payment pages and self-update.
 * After login, the session cookie is copied into app storage.
 */
public final class AuthActivity extends Activity {
    /**
     * Has no trailing slash: check and the update requests append paths to it, and the session
     * cookie is read and cleared for this origin.
     */
    static final String BASE = "https://vpn-service.example";
    static final String COOKIE = "vs_vps_user_session";

    private WebView web;
    /**
     * Set once a flow has ended, so later page callbacks do nothing and route blocks further HTTPS
     * loads.
     */
    private boolean done;

    /**
     * True only when a "pay" extra passed payAllowed. It decides whether check waits for a return
     * to the site or for a session cookie.
     */
    private boolean payMode;

    /** Only HTTPS YooMoney/YooKassa payment pages are allowed. */
    static boolean payAllowed(String url) {
        try {
            Uri u = Uri.parse(url);
            // A URI with no host gets an empty string, which matches no allowed name.
            String host = u.getHost() == null ? "" : u.getHost().toLowerCase();
            if (!"https".equals(u.getScheme())) {
                return false;
            }
            return host.equals("yoomoney.ru") || host.endsWith(".yoomoney.ru")
                    || host.equals("yookassa.ru") || host.endsWith(".yookassa.ru");
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Must run before any content view is set; the platform rejects the call after content is
        // added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Update mode builds its own UI without a WebView and returns so none of the sign-in setup
        // runs.
        if (getIntent().getBooleanExtra("upd", false)) { startUpdate(); return; }
        String p = getIntent().getStringExtra("p");
        String pay = getIntent().getStringExtra("pay");
        // A "pay" value that fails payAllowed is treated as absent, so a valid provider is then
        // required.
        payMode = pay != null && payAllowed(pay);
        // An unknown or missing provider finishes at once with no result set, which the caller
        // sees as RESULT_CANCELED.
        if (!payMode && (p == null || (!p.equals("yandex") && !p.equals("vk") && !p.equals("telegram")))) {
            finish(); return;
        }

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.parseColor("#041a12"));
        web = new WebView(this);
        root.addView(web, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);

        WebSettings ws = web.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setSupportMultipleWindows(false);
        ws.setJavaScriptCanOpenWindowsAutomatically(true);

        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        cm.setAcceptThirdPartyCookies(web, true);
        // A provider login drops the previous session cookie; payment mode keeps it.
        if (!payMode) cm.setCookie(BASE, COOKIE + "=; Max-Age=0; Path=/");

        // Both shouldOverrideUrlLoading overloads are overridden so older platforms that only call
        // the String form get the same routing.
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                return route(req.getUrl());
            }
            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return route(Uri.parse(url));
            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Checking on both start and finish catches a redirect as soon as loading begins,
                // and again after the finished page may have set the cookie.
                check(url);
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                check(url);
            }
        });

        // p is non-null here because of the earlier check, so for "vk" this loads BASE +
        // "/api/user/social/vk/start?plan=m1&devices=1".
        if (payMode) web.loadUrl(pay);
        else web.loadUrl(BASE + "/api/user/social/" + p + "/start?plan=m1&devices=1");
    }

    /** Returns true when the WebView must not load the target itself. */
    private boolean route(Uri u) {
        // Returning true cancels the load. For HTTPS, check may end the flow and set done, which
        // then blocks the load; otherwise false lets the WebView continue.
        if (u == null) return true;
        String scheme = u.getScheme();
        if ("https".equals(scheme)) {
            check(u.toString());
            return done;
        }
        // Non-HTTPS targets (intent or app schemes) are handed to the system instead of the WebView.
        try {
            if ("intent".equals(scheme)) {
                Intent in = Intent.parseUri(u.toString(), Intent.URI_INTENT_SCHEME);
                // Adding BROWSABLE and clearing the component and selector means the intent
                // resolves only to activities that accept browsable links, never to a component
                // named in the URI.
                in.addCategory(Intent.CATEGORY_BROWSABLE);
                in.setComponent(null);
                in.setSelector(null);
                startActivity(in);
            } else {
                startActivity(new Intent(Intent.ACTION_VIEW, u));
            }
        } catch (Exception ignored) {}
        // Failures to start the intent are swallowed, and non-HTTPS targets are never loaded in
        // the WebView.
        return true;
    }

    /**
     * Runs from route and both page callbacks, so it may see the same URL several times; done
     * makes every call after the first finish a no-op.
     */
    private void check(String url) {
        if (done || url == null) return;
        if (payMode) {
            // Any return to the service site ends the payment flow.
            if (url.startsWith(BASE + "/") || url.equals(BASE)) {
                done = true;
                setResult(RESULT_OK);
                if (web != null) web.setVisibility(View.INVISIBLE);
                finish();
            }
            return;
        }
        // For example, BASE + "/account/plans" or BASE + "/?x=1" counts as a landing, while BASE +
        // "/api/…" does not. Without a valid cookie yet, the method returns and a later callback
        // retries.
        if (!(url.startsWith(BASE + "/account") || url.equals(BASE + "/") || url.startsWith(BASE + "/?"))) return;
        String token = token(CookieManager.getInstance().getCookie(BASE));
        if (token == null) return;
        // done is set before the session is saved and the activity finishes, so callbacks arriving
        // during finish() cannot repeat the work.
        done = true;
        getSharedPreferences("vs", MODE_PRIVATE).edit().putString("session", token).apply();
        // The preferences write is asynchronous; flush persists the WebView cookie store as well.
        try { CookieManager.getInstance().flush(); } catch (Exception ignored) {}
        setResult(RESULT_OK);
        if (web != null) web.setVisibility(View.INVISIBLE);
        finish();
    }

    /**
     * Splits a Cookie header on ';', so "a=1; " + COOKIE + "=<value>" yields the value after '='.
     * The value must be at least 16 characters, all letters, digits or ".", "_", "~", "-". A
     * shorter value, including the empty one left after onCreate clears it, gives null, the same
     * as no cookie.
     */
    static String token(String cookieHeader) {
        if (cookieHeader == null) return null;
        for (String raw : cookieHeader.split(";")) {
            String c = raw.trim();
            if (c.startsWith(COOKIE + "=")) {
                String v = c.substring(COOKIE.length() + 1).trim();
                if (v.length() >= 16 && v.matches("^[A-Za-z0-9._~-]+$")) return v;
            }
        }
        return null;
    }

    /* ---- Download-and-install update ----
     * Downloads /download/update.json + vs-vps.apk into the app cache, verifies the
     * SHA-256, then hands the file to PackageInstaller (so the result comes back in onNewIntent). */

    private ProgressBar updBar;
    private TextView updText;
    private File updFile;
    /**
     * volatile because the worker threads clear or read these flags while the UI thread sets or
     * reads them. updBusy stops a second download while one runs; updWaitPerm marks a wait on the
     * install-permission settings screen.
     */
    private volatile boolean updBusy;
    private volatile boolean updWaitPerm;

    private void startUpdate() {
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setBackgroundColor(Color.parseColor("#041a12"));
        col.setGravity(Gravity.CENTER);
        // Converts 24 dp to pixels, for example 48 px at density 2.0.
        int pad = (int) (24 * getResources().getDisplayMetrics().density);
        col.setPadding(pad, pad, pad, pad);

        TextView head = new TextView(this);
        head.setText("Обновление VS VPS");
        head.setTextColor(Color.WHITE);
        head.setTextSize(22);
        head.setGravity(Gravity.CENTER);

        updText = new TextView(this);
        updText.setTextColor(Color.parseColor("#9fe8c4"));
        updText.setTextSize(16);
        updText.setGravity(Gravity.CENTER);
        updText.setPadding(0, pad / 2, 0, pad / 2);

        updBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        updBar.setMax(100);

        col.addView(head);
        col.addView(updText);
        col.addView(updBar, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(col);

        updStatus("Скачиваем новую версию…", 0);
        updDownload();
    }

    /**
     * Posts to the UI thread so worker threads can call it. A negative pct makes the bar
     * indeterminate and leaves its last progress value.
     */
    private void updStatus(final String s, final int pct) {
        runOnUiThread(() -> {
            if (updText != null) updText.setText(s);
            if (updBar != null) {
                updBar.setIndeterminate(pct < 0);
                if (pct >= 0) updBar.setProgress(pct);
            }
        });
    }

    private void updDownload() {
        // A call while a download is running returns at once. The finally block clears the flag
        // after success or failure.
        if (updBusy) return;
        updBusy = true;
        new Thread(() -> {
            try {
                // Expected checksum; a missing or malformed one aborts the update
                HttpURLConnection mc = (HttpURLConnection)
                        new URL(BASE + "/download/update.json?t=" + System.currentTimeMillis()).openConnection();
                mc.setConnectTimeout(15000); mc.setReadTimeout(20000);
                JSONObject meta;
                try (InputStream mi = mc.getInputStream()) {
                    meta = new JSONObject(new String(readAll(mi), "UTF-8"));
                } finally { mc.disconnect(); }
                // A missing "sha256" gives an empty string, whose length 0 is not the 64 hex
                // digits of a SHA-256 value, so the update aborts.
                final String expected = meta.optString("sha256", "").toLowerCase();
                if (expected.length() != 64) throw new Exception("manifest");

                File out = new File(getCacheDir(), "vs-vps-update.apk");
                HttpURLConnection c = (HttpURLConnection)
                        new URL(BASE + "/download/vs-vps.apk?t=" + System.currentTimeMillis()).openConnection();
                c.setConnectTimeout(15000); c.setReadTimeout(30000);
                int code = c.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) { c.disconnect(); throw new Exception("http " + code); }
                // This is -1 when the server sends no length.
                long total = c.getContentLengthLong();

                MessageDigest md = MessageDigest.getInstance("SHA-256");
                long received = 0; int lastPct = -1;
                try (InputStream in = c.getInputStream(); FileOutputStream fos = new FileOutputStream(out)) {
                    byte[] buf = new byte[65536]; int n;
                    while ((n = in.read(buf)) > 0) {
                        fos.write(buf, 0, n);
                        md.update(buf, 0, n);
                        received += n;
                        // With a known length, 3 MB received of 12 MB gives 25. Status is posted
                        // only when the whole percent changes, so there are at most 101 posts.
                        int p = total > 0 ? (int) (received * 100 / total) : -1;
                        if (p != lastPct) {
                            lastPct = p;
                            updStatus("Скачиваем новую версию… " + (p >= 0 ? p + "%" : (received / 1048576) + " МБ"), p);
                        }
                    }
                }
                c.disconnect();

                StringBuilder hex = new StringBuilder();
                // Each digest byte becomes two lowercase hex digits, compared with the lowercased
                // expected value.
                for (byte b : md.digest()) hex.append(String.format("%02x", b));
                if (!hex.toString().equals(expected)) throw new Exception("checksum");

                // Set only after the hash matches, so updInstall never installs an unverified
                // file.
                updFile = out;
                updStatus("Загрузка завершена. Устанавливаем…", 100);
                runOnUiThread(this::updInstall);
            } catch (Exception e) {
                // Every failure, whether manifest, HTTP code, I/O or checksum, shows the same
                // message and resets the bar to 0.
                updStatus("Не удалось скачать обновление. Проверьте интернет и нажмите «Назад», затем «Обновить» ещё раз.", 0);
            } finally { updBusy = false; }
        }, "vs-update").start();
    }

    /**
     * Reads until end of stream and keeps the whole body in memory, which suits only the small
     * manifest.
     */
    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] b = new byte[8192]; int n;
        while ((n = in.read(b)) > 0) bo.write(b, 0, n);
        return bo.toByteArray();
    }

    private void updInstall() {
        if (updFile == null) return;
        // From API 26 on, installing needs the user's per-app permission. Without it, the settings
        // page for this package opens and updWaitPerm lets onResume retry; older versions go
        // straight on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()) {
            updWaitPerm = true;
            updStatus("Разрешите установку обновлений для VS VPS: включите переключатель и вернитесь назад.", 100);
            try {
                startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + getPackageName())));
            } catch (Exception ignored) {}
            return;
        }
        new Thread(() -> {
            try {
                PackageInstaller pi = getPackageManager().getPackageInstaller();
                PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                        PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                // Restricts the session to this app's package name, so an APK for another package
                // fails to install.
                params.setAppPackageName(getPackageName());
                int sid = pi.createSession(params);
                try (PackageInstaller.Session session = pi.openSession(sid)) {
                    try (InputStream in = new FileInputStream(updFile);
                         OutputStream oo = session.openWrite("vs-vps.apk", 0, updFile.length())) {
                        byte[] b = new byte[65536]; int n;
                        while ((n = in.read(b)) > 0) oo.write(b, 0, n);
                        // fsync forces the written data to storage before the stream closes and
                        // the session is committed.
                        session.fsync(oo);
                    }
                    // SINGLE_TOP routes the installer callback to this instance's onNewIntent when
                    // it is on top, instead of creating a new activity.
                    Intent cb = new Intent(this, AuthActivity.class)
                            .putExtra("updres", true).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    int flags = PendingIntent.FLAG_UPDATE_CURRENT
                            | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
                    PendingIntent pend = PendingIntent.getActivity(this, 7, cb, flags);
                    session.commit(pend.getIntentSender());
                }
                updStatus("Подтвердите установку в окне Android.", 100);
            } catch (Exception e) {
                updStatus("Не удалось начать установку: " + e.getMessage(), 100);
            }
        }, "vs-install").start();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent == null || !intent.getBooleanExtra("updres", false)) return;
        // The -999 default stands for a missing status and falls into the failure branch.
        int st = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -999);
        if (st == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // The installer supplies a confirmation screen that must be started for the user to
            // approve. A further callback then brings the final status.
            Intent conf = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (conf != null) try { startActivity(conf); } catch (Exception ignored) {}
        } else if (st == PackageInstaller.STATUS_SUCCESS) {
            updStatus("Обновление установлено.", 100);
        } else {
            String m = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            updStatus("Установка не завершена" + (m != null ? " (" + m + ")" : "") + ". Нажмите «Назад» и попробуйте ещё раз.", 100);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs when the user returns from the settings page. The flag is cleared before retrying,
        // so later resumes do not open a second session.
        if (updWaitPerm && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && getPackageManager().canRequestPackageInstalls()) {
            updWaitPerm = false;
            updInstall();
        }
    }

    /** JavaScript bridge that opens this activity for login, update or payment. */
    public static final class Bridge {
        /**
         * Each method below, once registered on a WebView, can be called from page JavaScript.
         * NEW_TASK is added when ctx is not an Activity, as starting an activity from such a
         * context requires.
         */
        private final Context ctx;
        public Bridge(Context c) { ctx = c; }

        @JavascriptInterface
        public void start(String provider) {
            // Same provider list that onCreate accepts, so other names are dropped before any
            // activity starts.
            if (!"yandex".equals(provider) && !"vk".equals(provider) && !"telegram".equals(provider)) return;
            Intent i = new Intent(ctx, AuthActivity.class).putExtra("p", provider);
            if (!(ctx instanceof Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
        }

        @JavascriptInterface
        public void update() {
            Intent i = new Intent(ctx, AuthActivity.class).putExtra("upd", true);
            if (!(ctx instanceof Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
        }

        /** Open an in-app payment WebView; refuses any address outside yoomoney.ru/yookassa.ru. */
        @JavascriptInterface
        public void pay(String url) {
            if (!payAllowed(url)) return;
            Intent i = new Intent(ctx, AuthActivity.class).putExtra("pay", url);
            if (!(ctx instanceof Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
        }
    }

    @Override public void onBackPressed() {
        // Back first walks the WebView history. In update mode web is null, so back closes the
        // activity.
        if (web != null && web.canGoBack()) web.goBack(); else super.onBackPressed();
    }

    @Override protected void onDestroy() {
        if (web != null) {
            // Stops and destroys the WebView to release it. Clearing the field makes onBackPressed
            // and check skip it afterwards.
            try { web.stopLoading(); web.destroy(); } catch (Exception ignored) {}
            web = null;
        }
        super.onDestroy();
    }
}
