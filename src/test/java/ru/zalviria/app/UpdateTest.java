/*
 * These tests run the update flow over real HTTPS. They start stubs/DownloadServer.java in a
 * second JVM that serves a temporary folder, publish a seeded random APK and an update.json with
 * its SHA-256, and open AuthActivity through Bridge.update(). Progress is read from the status
 * text. The first test covers the permission request, the PackageInstaller session after granting
 * it, and the handling of result intents. The second checks that a digest mismatch stops before
 * any session is created.
 */
package ru.zalviria.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 8, against the download stand-in in stubs/, run as its own process. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    @ClassRule public static final TemporaryFolder DIR = new TemporaryFolder();
    private static Process server;

    @BeforeClass public static void startServer() throws Exception {
        // The java launcher runs the single source file directly. The relative paths here and in
        // the server mean the working directory must be the project root.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/DownloadServer.java", DIR.getRoot().getPath()).redirectErrorStream(true).start();
        // This blocks until the server's first line. The server prints "serving" only after
        // start(), so requests cannot come early. Merged stderr puts any startup error into the
        // failure message.
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        assertTrue(line, line != null && line.startsWith("serving"));
    }

    /**
     * Destroying the process frees port 443 for later runs.
     */
    @AfterClass public static void stopServer() { server.destroy(); }

    private static void publish(String sha256) throws Exception {
        byte[] apk = new byte[5000];
        // Seed 1 gives the same 5000 bytes on every run.
        new Random(1).nextBytes(apk);
        Files.write(new File(DIR.getRoot(), "vs-vps.apk").toPath(), apk);
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) hex.append(String.format("%02x", b));
        // Passing null publishes the correct digest; a non-null argument is written as given.
        if (sha256 == null) sha256 = hex.toString().toUpperCase(); // the app lowercases it
        Files.write(new File(DIR.getRoot(), "update.json").toPath(),
                ("{\"sha256\":\"" + sha256 + "\"}").getBytes("UTF-8"));
    }

    private final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
    private final PackageInstaller installer = host.getPackageManager().getPackageInstaller();
    private ActivityController<AuthActivity> ctl;

    private void openUpdate() {
        new AuthActivity.Bridge(host).update();
        // setup() runs create, start and resume, which begin the download.
        ctl = Robolectric.buildActivity(AuthActivity.class,
                shadowOf(host).getNextStartedActivity()).setup();
    }

    private String status() {
        ViewGroup col = (ViewGroup) ((ViewGroup) ctl.get().findViewById(android.R.id.content)).getChildAt(0);
        // The update screen is a column whose child 1 is the status text.
        return ((TextView) col.getChildAt(1)).getText().toString();
    }

    /** Idles the main looper until the status starts with the given text, 30 s at most. */
    private void await(String start) throws Exception {
        // The download finishes off the main thread, and its results wait on Robolectric's paused
        // main looper until idle() runs them. 300 rounds of 100 ms allow 30 seconds.
        for (int i = 0; i < 300 && !status().startsWith(start); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(status(), status().startsWith(start));
    }

    @Test public void downloadsChecksAndInstalls() throws Exception {
        publish(null);
        shadowOf(host.getPackageManager()).setCanRequestPackageInstalls(false);
        openUpdate();
        await("Разрешите установку");
        Intent perm = shadowOf(ctl.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, perm.getAction());
        assertEquals("package:ru.zalviria.app", perm.getDataString());
        // Without install permission, the activity opens the unknown-sources settings for its own
        // package and creates no session.
        assertTrue(installer.getAllSessions().isEmpty());

        shadowOf(host.getPackageManager()).setCanRequestPackageInstalls(true);
        // After permission is granted, pause and resume let the activity continue.
        ctl.pause().resume();
        await("Подтвердите установку");
        PackageInstaller.SessionInfo s = installer.getAllSessions().get(0);
        assertEquals("ru.zalviria.app", s.getAppPackageName());
        // Marking the session successful makes Robolectric fire the commit's status intent. It
        // reaches the activity as a start with the "updres" extra.
        shadowOf(installer).setSessionSucceeds(s.getSessionId());
        Intent res = shadowOf(ctl.get()).getNextStartedActivity();
        assertTrue(res.getBooleanExtra("updres", false));
        // The system fills the status into the committed intent; Robolectric does not.
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // On PENDING_USER_ACTION, the activity must start the nested EXTRA_INTENT.
        ctl.newIntent(new Intent(res).putExtra(Intent.EXTRA_INTENT, confirm)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION));
        assertSame(confirm.getAction(), shadowOf(ctl.get()).getNextStartedActivity().getAction());
        ctl.newIntent(res.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        await("Обновление установлено.");

        // On failure, the status shows the installer's message in parentheses.
        ctl.newIntent(new Intent(ctl.get(), AuthActivity.class).putExtra("updres", true)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_TEST"));
        await("Установка не завершена (INSTALL_FAILED_TEST)");
    }

    @Test public void wrongDigestFailsWithoutInstall() throws Exception {
        // This is 64 hex characters (32 bytes), the right length but the wrong value, so the
        // failure comes from the comparison and not the format.
        publish("00" + "ab".repeat(31));
        shadowOf(host.getPackageManager()).setCanRequestPackageInstalls(true);
        openUpdate();
        await("Не удалось скачать обновление");
        assertTrue(installer.getAllSessions().isEmpty());
    }
}
