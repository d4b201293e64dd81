/*
 * These tests check AppRules against Robolectric's package manager. A helper installs fake
 * packages and gives them optional launcher activities. The tests then check three things: the
 * JSON app list from list(), the filtering that setBypass applies before getBypass reads names
 * back, and the static apply() that hands stored names to a VpnService.Builder.
 */
package ru.zalviria.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.VpnService;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class AppRulesTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new test instance for each test method, so each test gets its own AppRules
     * over the application context.
     */
    private final AppRules rules = new AppRules(ctx);

    /**
     * The non-localized label lets the name read back without resources. With no activity names,
     * the package is installed but has no launcher entry.
     */
    private void install(String pkg, String label, String... activities) {
        ShadowPackageManager spm = shadowOf(ctx.getPackageManager());
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.nonLocalizedLabel = label;
        spm.installPackage(pi);
        spm.setApplicationIcon(pkg, new ColorDrawable(Color.BLUE));
        for (String a : activities) {
            ComponentName cn = new ComponentName(pkg, pkg + "." + a);
            spm.addActivityIfNotPresent(cn);
            IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
            f.addCategory(Intent.CATEGORY_LAUNCHER);
            spm.addIntentFilterForActivity(cn, f);
        }
    }

    /** Job 2: each other launcher app once, in Russian order, with a 64x64 PNG icon. */
    @Test public void listsLauncherAppsOnceInRussianOrder() throws Exception {
        install("com.b.apple", "Яблоко", "Main");
        install("org.c.hedgehog", "ёж", "Main");
        // The bank is installed last and has two launcher activities, so the test also checks that
        // it still yields a single entry.
        install("com.a.bank", "Банк", "Main", "Other");
        JSONArray a = new JSONArray(rules.list());
        assertEquals(3, a.length());
        // Russian order puts ё between Б and Я, so the result is Банк, ёж, Яблоко. A plain
        // code-point sort would give Б (U+0411), Я (U+042F), ё (U+0451).
        String[] want = {"com.a.bank", "Банк", "org.c.hedgehog", "ёж", "com.b.apple", "Яблоко"};
        for (int i = 0; i < 3; i++) {
            JSONObject o = a.getJSONObject(i);
            assertEquals(want[2 * i], o.getString("pkg"));
            assertEquals(want[2 * i + 1], o.getString("name"));
            String ic = o.getString("icon");
            assertTrue(ic.startsWith("data:image/png;base64,"));
            // The prefix "data:image/png;base64," is 22 characters long, and flag 0 is
            // Base64.DEFAULT.
            ByteBuffer png = ByteBuffer.wrap(Base64.decode(ic.substring(22), 0));
            assertEquals(0x89504e47, png.getInt(0));
            // A PNG starts with an 8-byte signature, then the IHDR length and type (4 bytes each).
            // That puts width at offset 16 and height at 20, both big-endian, which is
            // ByteBuffer's default order.
            assertEquals(64, png.getInt(16));
            assertEquals(64, png.getInt(20));
        }
    }

    /** Job 3: only valid, new, foreign names are kept, 200 at most; bad input clears. */
    @Test public void bypassKeepsValidNamesAndClearsOnBadInput() throws Exception {
        // The code drops the one-segment "example", "1abc.x" (starts with a digit), the app's own
        // package, the repeated "com.a" and the number 7. Survivors keep their input order.
        rules.setBypass("[\"com.a\",\"example\",\"1abc.x\",\"ru.zalviria.app\",\"com.a\",\"org.b_2.c\",7]");
        assertEquals("[\"com.a\",\"org.b_2.c\"]", rules.getBypass());
        JSONArray many = new JSONArray().put("bad");
        // The list has 206 entries: "bad" followed by com.p0 to com.p204.
        for (int i = 0; i < 205; i++) many.put("com.p" + i);
        rules.setBypass(many.toString());
        JSONArray kept = new JSONArray(rules.getBypass());
        assertEquals(200, kept.length());
        // Index 199 must be com.p199. That shows the 200 cap counts only accepted names; counting
        // "bad" would end the list at com.p198.
        assertEquals("com.p199", kept.getString(199));
        // The JSON here is unterminated. The result is "[]", not the 200 names stored before, so a
        // parse failure clears the list.
        rules.setBypass("[\"com.a\"");
        assertEquals("[]", rules.getBypass());
    }

    /** Job 4: the builder gets each valid installed package; missing ones do not stop the rest. */
    @Test public void applyHandsValidInstalledPackagesToBuilder() throws Exception {
        install("com.a.bank", "Банк");
        install("com.b.apple", "Яблоко");
        final List<String> got = new ArrayList<>();
        // The override mimics the platform's throw for unknown packages by calling getPackageInfo,
        // and it records only names that pass. com.b.apple is recorded only if apply() catches the
        // throw for com.gone.app and carries on.
        VpnService.Builder b = new VpnService().new Builder() {
            @Override public VpnService.Builder addDisallowedApplication(String p)
                    throws PackageManager.NameNotFoundException {
                ctx.getPackageManager().getPackageInfo(p, 0);
                got.add(p);
                return this;
            }
        };
        // This writes the pref directly, skipping setBypass, so apply() must itself skip "bad" and
        // the app's own package.
        AppRules.prefs(ctx).edit().putString(AppRules.PREF,
                "[\"com.a.bank\",\"com.gone.app\",\"bad\",\"ru.zalviria.app\",\"com.b.apple\"]").apply();
        AppRules.apply(ctx, b);
        assertEquals(List.of("com.a.bank", "com.b.apple"), got);
    }
}
