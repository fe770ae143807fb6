/*
 * Drives the whole update flow end to end. A local HttpServer serves files from a temp folder on
 * the port of the app's hotfix_server_url. Each test publishes a hotfix.json and patch, creates
 * GameActivity, and asserts on dialogs, overlay texts, stored prefs, started services and
 * activities, and process kills. Background work is awaited by joining the named check and
 * download threads and by polling for the resource worker.
 */
package com.lorranix.pub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.lyn.boan.hotfix.PrefsStore;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Each update runs from the Application's start against a static file server over a temp folder. */
@RunWith(RobolectricTestRunner.class)
public class HotfixFlowTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private File root;
    private HttpServer server;
    /**
     * File names of every request in arrival order, so tests can check what was or wasn't fetched.
     */
    private final List<String> requests = new ArrayList<>();
    /**
     * The served patch body; the two-argument publish advertises its real length and md5.
     */
    private final byte[] patch = new byte[3000];

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        root = tmp.newFolder();
        // Binds to the port in hotfix_server_url so Hotfix, which prefixes that address, reaches
        // this server; each request path is resolved under root.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", Uri.parse(app.getString(R.string.hotfix_server_url)).getPort()), 0);
        server.createContext("/", exchange -> {
            File file = new File(root, exchange.getRequestURI().getPath());
            requests.add(file.getName());
            if (file.isFile()) {
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else {
                // No body (-1). HttpURLConnection then throws on getInputStream, which Hotfix
                // treats as a failure.
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        // Every test starts on connected Wi-Fi; tests switch network type or drop it as needed.
        network(ConnectivityManager.TYPE_WIFI);
        // 10000 available blocks leave room for the patch; tests lower this to one block to force
        // the out-of-space path.
        ShadowStatFs.registerStats(app.getFilesDir(), 10000, 10000, 10000);
        // Clears SampleResultService's static isHandled flag before each test.
        ReflectionHelpers.setStaticField(SampleResultService.class, "isHandled", false);
        patch[7] = 42;
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void network(int type) {
        // A negative type stands for no active network, which Hotfix reports as disconnected.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private void publish(boolean force, boolean restart, long size, String patchMd5, String resources) throws IOException {
        Files.write(new File(root, "patch.apk").toPath(), patch);
        // versionCode is always 2, so a stored VERSION_CODE of 2 means no upgrade. size may differ
        // from the real patch length, which lets tests fake a 5 MB update while serving 3000
        // bytes.
        Files.write(new File(root, "hotfix.json").toPath(), ("{\"versionCode\": 2, \"versionName\": \"1.0.2\", \"force\": " + force
                + ", \"restart\": " + restart + ", \"patch\": {\"url\": \"patch.apk\", \"size\": " + size + ", \"md5\": \"" + patchMd5
                + "\"}, \"resources\": [" + resources + "]}").getBytes("UTF-8"));
    }

    private void publish(boolean force, boolean restart) throws IOException {
        // The usual case: the advertised size and md5 match the served patch, and there are no
        // resources.
        publish(force, restart, patch.length, DigestUtils.md5Hex(patch), "");
    }

    /** Creates the game's activity, which starts the check, and waits for the check and download threads. */
    private GameActivity start() throws InterruptedException {
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        settle();
        return activity;
    }

    /**
     * Repeats until a pass finds no such thread, because the check thread can start the download
     * thread before it ends; enumerate lists live threads only, so ended ones drop out. Each join
     * waits up to 10 s, and then the main looper is drained so posted UI updates show.
     */
    private void settle() throws InterruptedException {
        Thread[] threads = new Thread[64];
        for (boolean joined = true; joined; ) {
            joined = false;
            int count = Thread.currentThread().getThreadGroup().enumerate(threads);
            for (int i = 0; i < count; i++) {
                if (threads[i].getName().equals("hotfix_check") || threads[i].getName().equals("hotfix_download")) {
                    threads[i].join(10000);
                    joined = true;
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls up to 1000 times, 10 ms apart (about 10 s), draining the main looper each time. It
        // serves the resource worker, which settle never joins because it never ends.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /** A zip of the given files in the server folder, as a resources entry of hotfix.json. */
    private String resource(String name, String md5, String... files) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Each entry holds its own name as content; for example, ui/b.txt contains the text
        // "ui/b.txt", which a later assert reads back.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String file : files) {
                zip.putNextEntry(new ZipEntry(file));
                zip.write(file.getBytes("UTF-8"));
            }
        }
        Files.write(new File(root, name + ".zip").toPath(), bytes.toByteArray());
        // type and level are always 1; a null md5 advertises the zip's real digest, and any other
        // value makes the check fail.
        return "{\"type\": 1, \"name\": \"" + name + "\", \"url\": \"" + name + ".zip\", \"level\": 1, \"md5\": \""
                + (md5 != null ? md5 : DigestUtils.md5Hex(bytes.toByteArray())) + "\"}";
    }

    private Set<String> unpacked() {
        Set<String> names = PrefsStore.getStringSet("RES_UN_ZIP_KEY", app);
        // Empty set while nothing has been unpacked, so callers need no null check.
        return names == null ? Set.of() : names;
    }

    /** What the system does with the service intent that PatchManager sends. */
    private void deliverPatchResult() {
        // Consumes the started service intent, checks that it is explicit to this package and
        // resolves to SampleResultService, then runs the service with it as the system would.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(app.getPackageName(), intent.getPackage());
        assertEquals(SampleResultService.class.getName(), app.getPackageManager().resolveService(intent, 0).serviceInfo.name);
        Robolectric.buildService(SampleResultService.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(GameActivity activity, String tag) {
        return ((TextView) activity.getWindow().getDecorView().findViewWithTag(tag)).getText().toString();
    }

    private boolean restarted() {
        // getNextStartedActivity removes the intent it returns, so each restart can be observed
        // once; a restart means GameActivity was launched and this process was killed.
        Intent started = shadowOf(app).getNextStartedActivity();
        return started != null && GameActivity.class.getName().equals(started.getComponent().getClassName())
                && ShadowProcess.wasKilled(Process.myPid());
    }

    /**
     * Clicks a button of the latest dialog, then drains the looper so the click's posted effects
     * happen before the asserts.
     */
    private static void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String title(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }

    @Test
    public void forcedWifiUpdateSucceedsAndRestartsAtOnce() throws Exception {
        publish(true, true);
        GameActivity activity = start();
        // A forced update on Wi-Fi needs no prompt: the download ran at once, and the overlay ends
        // at 100% because progress reached the full content length.
        assertEquals("Downloading update (0.01 M)", text(activity, "TextView_1"));
        assertEquals("100.00%", text(activity, "TextView_2"));
        ProgressDialog spinner = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(spinner.isShowing());

        // Nothing is committed until the result service runs. Afterwards the version prefs are
        // final, the downloaded patch is deleted, and the app restarts because restart was true.
        deliverPatchResult();
        assertEquals(2, PrefsStore.getInt("VERSION_CODE", app));
        assertEquals("1.0.2", PrefsStore.getString("VERSION_NAME", app));
        assertFalse(new File(app.getFilesDir(), "hotfix_download/patch.apk").exists());
        assertFalse(spinner.isShowing());
        assertTrue(restarted());
    }

    @Test
    public void withoutRestartFlagTheAppRestartsAtTheNextScreenOff() throws Exception {
        publish(true, false);
        start();
        deliverPatchResult();
        assertEquals(2, PrefsStore.getInt("VERSION_CODE", app));
        // With restart false the update is kept, but the restart waits.
        assertFalse(restarted());

        // A screen-off broadcast is what finally triggers the restart.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(restarted());
    }

    @Test
    public void mobileDataAsksFirstWithTheSizeAndDownloadStartsTheDownload() throws Exception {
        network(ConnectivityManager.TYPE_MOBILE);
        // Advertises 5 MB so the prompt shows that size, while the real patch stays small.
        publish(false, true, 5 * 1024 * 1024, DigestUtils.md5Hex(patch), "");
        start();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals("You are on mobile data. Download the 5.00 M update?", title(prompt));
        assertEquals("Cancel", ((AlertDialog) prompt).getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        // Nothing beyond hotfix.json is fetched until the user agrees.
        assertFalse(requests.contains("patch.apk"));

        click(DialogInterface.BUTTON_POSITIVE);
        // The click called start, which launched a new hotfix_download thread for settle to join.
        settle();
        assertTrue(requests.contains("patch.apk"));
        // peek leaves the intent queued, unlike deliverPatchResult.
        assertTrue(shadowOf(app).peekNextStartedService() != null);
    }

    @Test
    public void forcedUpdateOnMobileDataExitKillsTheApp() throws Exception {
        network(ConnectivityManager.TYPE_MOBILE);
        publish(true, true);
        GameActivity activity = start();
        // A forced update on mobile data still asks first; the neutral button exits, finishing the
        // activity and killing the process without downloading.
        click(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertFalse(requests.contains("patch.apk"));
    }

    @Test
    public void noNewerVersionDownloadsNothing() throws Exception {
        // The stored 2 equals the served versionCode, so check stops at noUpgradePatch after one
        // request and shows no dialog.
        PrefsStore.putInt("VERSION_CODE", 2, app);
        publish(true, true);
        start();
        assertEquals(List.of("hotfix.json"), requests);
        assertEquals(0, PrefsStore.getInt("TEMP_VERSION_CODE", app));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void noNetworkOrNoServerShowsTheDisconnectedToast() throws Exception {
        publish(true, true);
        network(-1);
        // With no network, check returns before any request.
        start();
        assertTrue(requests.isEmpty());
        assertEquals("No network connection", ShadowToast.getTextOfLatestToast());

        network(ConnectivityManager.TYPE_WIFI);
        // With the server stopped the connection fails with an IOException, also reported as
        // disconnected; hence a second toast and no TEMP_VERSION_CODE.
        server.stop(0);
        start();
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(0, PrefsStore.getInt("TEMP_VERSION_CODE", app));
    }

    @Test
    public void diskOutOfSpaceOffersStorageSettingsAndKills() throws Exception {
        // One available block is far below the advertised 5 MB, so download stops before fetching
        // the patch.
        ShadowStatFs.registerStats(app.getFilesDir(), 10000, 1, 1);
        publish(true, true, 5 * 1024 * 1024, DigestUtils.md5Hex(patch), "");
        GameActivity activity = start();
        assertEquals("Not enough storage for the update.", title(ShadowDialog.getLatestDialog()));
        assertFalse(requests.contains("patch.apk"));

        click(DialogInterface.BUTTON_POSITIVE);
        // The positive button opens internal storage settings and still ends the app.
        assertEquals(Settings.ACTION_INTERNAL_STORAGE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void patchWithWrongMd5EndsInTheFailureDialogWhoseButtonKills() throws Exception {
        // The patch downloads, but its advertised md5 is that of "other", so the result service
        // rejects it: VERSION_CODE stays 0 and no restart follows.
        publish(true, true, patch.length, DigestUtils.md5Hex("other"), "");
        GameActivity activity = start();
        deliverPatchResult();
        assertEquals(0, PrefsStore.getInt("VERSION_CODE", app));
        assertEquals("The update failed.", title(ShadowDialog.getLatestDialog()));
        assertFalse(shadowOf(app).getNextStartedActivity() != null);

        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void downloadFailureShowsTheFailureDialog() throws Exception {
        publish(true, true);
        // Deleting the patch makes its request return 404, so download calls fail and PatchManager
        // is never reached.
        new File(root, "patch.apk").delete();
        start();
        assertEquals("The update failed.", title(ShadowDialog.getLatestDialog()));
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void withoutForceTheUnpackAndTheFailureAndOutOfSpaceDialogsNeedNoOverlay() throws Exception {
        // Non-forced, with one resource pack and no patch file: the pack still downloads and is
        // unpacked by the worker even though the patch fails.
        publish(false, true, patch.length, DigestUtils.md5Hex(patch), resource("ui", null, "ui/a.txt"));
        new File(root, "patch.apk").delete();
        start();
        assertEquals("The update failed.", title(ShadowDialog.getLatestDialog()));
        // Unpacking runs on the worker thread, so the test polls.
        waitFor(() -> unpacked().contains("ui"));
        shadowOf(Looper.getMainLooper()).idle();

        // A second round, on a newly created activity, runs out of storage without force.
        ShadowStatFs.registerStats(app.getFilesDir(), 10000, 1, 1);
        publish(false, true, 5 * 1024 * 1024, DigestUtils.md5Hex(patch), "");
        start();
        assertEquals("Not enough storage for the update.", title(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void resourcesAreUnpackedOnceAndAZipWithAWrongMd5IsNot() throws Exception {
        publish(true, true, patch.length, DigestUtils.md5Hex(patch),
                resource("ui", null, "ui/a.txt", "ui/b.txt") + "," + resource("sfx", null, "sfx/c.txt"));
        GameActivity activity = start();
        File dir = new File(Hotfix.getInstance().getHotfixListener().resourceUnZipPath());
        // Waiting for the last pack is enough because the single worker runs tasks in the order
        // they were queued.
        waitFor(() -> unpacked().contains("sfx"));
        assertEquals(Set.of("ui", "sfx"), unpacked());
        assertEquals("ui/b.txt", new String(Files.readAllBytes(new File(dir, "ui/b.txt").toPath()), "UTF-8"));
        assertTrue(new File(dir, "sfx/c.txt").isFile());
        // The overlay ends on the last pack, sfx, which holds one file.
        assertEquals("Unpacking resource pack 2 (1 files)", text(activity, "TextView_1"));
        assertEquals("100.00%", text(activity, "TextView_2"));

        // Deleting a file of an already recorded pack shows that a name in RES_UN_ZIP_KEY is not
        // unpacked again.
        new File(dir, "ui/a.txt").delete();
        // bad advertises a wrong md5 and sits between two good packs; it is neither extracted nor
        // recorded, and late, queued after it, is still unpacked.
        publish(true, true, patch.length, DigestUtils.md5Hex(patch), resource("ui", null, "ui/a.txt") + ","
                + resource("bad", DigestUtils.md5Hex("other"), "bad/d.txt") + "," + resource("late", null, "late/e.txt"));
        start();
        waitFor(() -> unpacked().contains("late"));
        assertEquals(Set.of("ui", "sfx", "late"), unpacked());
        assertFalse(new File(dir, "ui/a.txt").exists());
        assertFalse(new File(dir, "bad/d.txt").exists());
    }
}
