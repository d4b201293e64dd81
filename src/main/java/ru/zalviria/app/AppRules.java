/*
 * Lets a WebView page list launchable apps, save a checked list of package names to bypass, and
 * keep those apps out of the VPN tunnel. list(), getBypass() and setBypass() are exposed to
 * JavaScript and share one private preference key with the static apply(). apply() reads that key
 * while a VpnService.Builder is being set up, so a saved list only affects tunnels built after the
 * save. Entries are validated both when saved and when applied.
 */
package ru.zalviria.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.VpnService;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import java.io.ByteArrayOutputStream;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Раздельное туннелирование по приложениям.
 */
public final class AppRules {

    static final String PREF = "bypassApps";
    private static final int MAX = 200;
    /**
     * Needs at least two dot-separated segments, the first starting with a letter: "com.example"
     * passes, "example" and "1a.b" fail.
     */
    private static final Pattern PKG = Pattern.compile("^[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z0-9_]+)+$");

    private final Context ctx;

    /**
     * Keeps the application context rather than the caller's context.
     */
    public AppRules(Context c) { this.ctx = c.getApplicationContext(); }

    static SharedPreferences prefs(Context c) { return c.getSharedPreferences("vs", Context.MODE_PRIVATE); }

    @JavascriptInterface
    public String list() {
        JSONArray out = new JSONArray();
        try {
            PackageManager pm = ctx.getPackageManager();
            // Only apps with a launcher activity appear; an app with several launcher activities
            // is listed once because of the seen set.
            List<ResolveInfo> infos = pm.queryIntentActivities(
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0);
            final Collator col = Collator.getInstance(new Locale("ru"));
            List<String[]> rows = new ArrayList<>();
            HashSet<String> seen = new HashSet<>();
            String self = ctx.getPackageName();
            for (ResolveInfo ri : infos) {
                if (ri.activityInfo == null) continue;
                String p = ri.activityInfo.packageName;
                // Own package is hidden here, and setBypass and apply reject it too.
                if (p == null || p.equals(self) || !seen.add(p)) continue;
                CharSequence lab = ri.loadLabel(pm);
                rows.add(new String[]{p, lab == null ? p : lab.toString()});
            }
            // Labels are compared with a Russian-locale collator, so the order follows that
            // locale's rules rather than raw character codes.
            Collections.sort(rows, new Comparator<String[]>() {
                @Override public int compare(String[] a, String[] b) {
                    return col.compare(a[1], b[1]);
                }
            });
            for (String[] r : rows) {
                JSONObject o = new JSONObject().put("pkg", r[0]).put("name", r[1]);
                String ic = icon(pm, r[0]);
                if (ic != null) o.put("icon", ic);
                out.put(o);
            }
        } catch (Exception ignored) {}
        return out.toString();
    }

    private static String icon(PackageManager pm, String pkg) {
        try {
            Drawable d = pm.getApplicationIcon(pkg);
            // Every icon is drawn at 64x64 whatever its own size and encoded as a PNG data URL; on
            // failure null is returned and the entry has no "icon" field.
            Bitmap bm = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bm);
            d.setBounds(0, 0, 64, 64);
            d.draw(c);
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.PNG, 100, bo);
            bm.recycle();
            return "data:image/png;base64,"
                    + Base64.encodeToString(bo.toByteArray(), Base64.NO_WRAP);
        } catch (Throwable t) { return null; }
    }

    @JavascriptInterface
    public String getBypass() {
        return prefs(ctx).getString(PREF, "[]");
    }

    /** Сохранить проверенный список пакетов-исключений */
    @JavascriptInterface
    public void setBypass(String json) {
        JSONArray clean = new JSONArray();
        try {
            JSONArray in = new JSONArray(json);
            HashSet<String> seen = new HashSet<>();
            String self = ctx.getPackageName();
            // Stops after MAX (200) accepted names; rejected or duplicate entries don't count,
            // e.g. ["a.b","a.b","x"] stores ["a.b"].
            for (int i = 0; i < in.length() && clean.length() < MAX; i++) {
                String p = in.optString(i, "");
                if (PKG.matcher(p).matches() && !p.equals(self) && seen.add(p)) clean.put(p);
            }
        } catch (Exception ignored) {}
        prefs(ctx).edit().putString(PREF, clean.toString()).apply();
    }

    /** Применить сохранённый bypass к VPN-туннелю */
    public static void apply(Context ctx, VpnService.Builder b) {
        try {
            JSONArray a = new JSONArray(prefs(ctx).getString(PREF, "[]"));
            String self = ctx.getPackageName();
            // Checks again because the stored value is not guaranteed to come from setBypass; here
            // MAX limits the index read, not the accepted count.
            for (int i = 0; i < a.length() && i < MAX; i++) {
                String p = a.optString(i, "");
                if (p.isEmpty() || p.equals(self) || !PKG.matcher(p).matches()) continue;
                // A package that isn't installed throws NameNotFoundException and is skipped, so
                // later entries still apply.
                try { b.addDisallowedApplication(p); }
                catch (PackageManager.NameNotFoundException ignored) {}
            }
        } catch (Exception ignored) {}
    }
}
