/*
 * Drives SplashActivity under Robolectric against a local backend server and checks where the
 * start chain leads: the refused genuine-copy dialog, first-start unzipping, the guide or main
 * page, the slides, the birthday picture, maintenance notices, and the app and H5 update
 * downloads. Most tests go through startBehindTheCheck, which creates the activity, dismisses the
 * refusal dialog and calls the private checkNetWork by reflection. useVersion and useMaintenance
 * edit the server's start data before the activity is built. The app's work runs on real threads,
 * so waitUntil and idleFor alternate short real sleeps with advances of the main looper's clock
 * until a condition holds. setUp clears the static update instances, FileProvider's path cache and
 * the grey-mode flag, and tearDown restores the start data file.
 */
package com.wellebex.fzfb.splash;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.example.htprfund.R;
import com.wellebex.common.Values;
import com.wellebex.common.download.UpdateAPP;
import com.wellebex.common.download.UpdateH5;
import com.wellebex.common.download.update.DownLoadH5Dialog;
import com.wellebex.common.download.update.view.DownLoadAPPDialog;
import com.wellebex.common.download.view.DownloadH5Service;
import com.wellebex.fzfb.GuardActivity;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.widget.PageBaseActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;

import standin.BackendServer;
import standin.StartHandler;
import standin.UpdateFilesHandler;

/**
 * The start chain as the device runs it. Under the host the app has no signing certificate, so the
 * genuine-copy check refuses; the later steps start behind it, from checkNetWork, the step it hands on to.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    /**
     * The Robolectric application, used for shared preferences, the files folder and the shadow
     * that records started activities.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The start data file StartHandler serves before any test swaps it; tearDown puts it back, and
     * useVersion and useMaintenance read it as the base they edit.
     */
    private final File defaultData = StartHandler.data;
    /**
     * Set by startBehindTheCheck, so a test can run the first activity through pause, stop and
     * destroy before it starts a second one.
     */
    private ActivityController<SplashActivity> controller;

    @Before
    public void setUp() throws Exception {
        // The splash asks this server for its start data and update files, so it has to be up
        // before any activity is built.
        BackendServer.start();
        // the update entry points keep one instance a process, and FileProvider the files folder
        // it found first: each test is a new process with a folder of its own
        for (Class<?> update : new Class<?>[]{UpdateAPP.class, UpdateH5.class}) {
            // sInst is static and is read by reflection; nulling it keeps an instance from an
            // earlier test from carrying over.
            Field instance = update.getDeclaredField("sInst");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // FileProvider's static sCache holds resolved paths; clearing it keeps a path built on an
        // earlier test's files folder from being reused.
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
        // The maintenance test turns this static flag on, so it is reset before every test.
        Values.LAMENT_ENABLE = false;
    }

    @After
    public void tearDown() {
        // useVersion and useMaintenance point StartHandler at a temp file; restoring the default
        // keeps later tests on the unedited start data.
        StartHandler.data = defaultData;
    }

    @Test
    public void withoutTheGenuineSignatureTheNotGenuineDialogShowsAndTheStartStops() {
        // setup() runs create, start and resume, and the genuine-copy check shows its refusal
        // dialog during them; checkNetWork is not called here.
        controller = Robolectric.buildActivity(SplashActivity.class).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("非正版APP", shadowOf(dialog).getTitle().toString());
        assertTrue(dialog.isShowing());
        // Runs 1.5 s of looper time in 100 ms steps, long enough for anything queued behind the
        // dialog to go on to the first-start record or another activity.
        idleFor(1500);
        assertFalse(app.getSharedPreferences("Version", Context.MODE_PRIVATE).contains("isFirstStart"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void firstStartUnzipsWwwZipRecordsTheResourceVersionAndTheCountdownEndsInTheGuide() throws Exception {
        // Empty preferences make this a first start, so the bundled resources get unzipped and the
        // guide is where the countdown ends.
        SplashActivity splash = startBehindTheCheck();
        Intent next = waitForNextActivity();
        assertEquals(GuardActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(new File(app.getFilesDir(), "data/www/index.html").isFile());
        // Only the unzipped tree stays in data; the zip itself is gone afterwards.
        assertFalse(new File(app.getFilesDir(), "data/www.zip").exists());
        assertEquals("1.0", app.getSharedPreferences("Version", Context.MODE_PRIVATE).getString("resourceVersion", null));
        // The first start also leaves gmu/main.json in the files folder.
        assertTrue(new File(app.getFilesDir(), "gmu/main.json").isFile());
        // The splash finishes itself after starting the guide.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void afterTheGuideWasSeenTheCountdownEndsInTheMainPage() throws Exception {
        // isFirst set to false for version 1.0 in the config preferences marks the guide as
        // already seen.
        app.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putBoolean("isFirst", false).putString("version", "1.0").commit();
        startBehindTheCheck();
        Intent next = waitForNextActivity();
        assertEquals(PageBaseActivity.class.getName(), next.getComponent().getClassName());
        // The main page receives the unzipped index.html as a file URL in its url extra.
        assertEquals("file://" + new File(app.getFilesDir(), "data/www/index.html").getPath(), next.getStringExtra("url"));
    }

    @Test
    public void skipButtonCountsDownAndItsClickLeavesAtOnce() throws Exception {
        SplashActivity splash = startBehindTheCheck();
        TextView skip = splash.findViewById(R.id.bt_next);
        // The skip button turns visible later, so the test waits for it; its text is the prefix
        // followed by the count.
        waitUntil(() -> skip.getVisibility() == View.VISIBLE);
        assertTrue(skip.getText().toString().startsWith("跳过 "));
        // The click starts the guide at once, so no looper advance is needed before reading the
        // started activity.
        skip.performClick();
        assertEquals(GuardActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void slidesShowWithDotsAndATappedLinkIsStoredForTheMainPage() throws Exception {
        SplashActivity splash = startBehindTheCheck();
        LinearLayout dots = splash.findViewById(R.id.ll_dot);
        // The dots are built once the slides have loaded, one per slide, matching the pager count
        // of 2 checked below.
        waitUntil(() -> dots.getChildCount() == 2);
        assertEquals(View.VISIBLE, dots.getVisibility());
        // The current page's dot is enabled and every other one disabled.
        assertTrue(dots.getChildAt(0).isEnabled());
        assertFalse(dots.getChildAt(1).isEnabled());
        ViewPager pager = splash.findViewById(R.id.vp_start);
        assertEquals(2, pager.getAdapter().getCount());
        // Page selection is reported as setCurrentItem is called, so the dots change without
        // running the looper.
        pager.setCurrentItem(1);
        assertTrue(dots.getChildAt(1).isEnabled());
        assertFalse(dots.getChildAt(0).isEnabled());
        pager.setCurrentItem(0);
        // Lets the scroll back to page 0 settle, so the child positions read below are final.
        shadowOf(Looper.getMainLooper()).idle();
        // ViewPager children are not kept in page order, so the slide on screen is the child whose
        // left edge equals the scroll offset; the last child is only a fallback.
        View slide = pager.getChildAt(pager.getChildCount() - 1);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                slide = pager.getChildAt(i);
            }
        }
        slide.performClick();
        // The tapped slide's link is stored under this key as JSON, with the link in its value
        // field.
        String stored = HybridCore.getInstance().readConfig("S_APP_GUIDEIMG_CLICK");
        assertEquals("http://127.0.0.1:18321/app/activity/1", new JSONObject(stored).getString("value"));
        // A tapped slide also leaves the splash for the guide.
        assertEquals(GuardActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void onTheSavedLoginsBirthdayTheBirthdayPictureShows() throws Exception {
        // Only month and day are compared, so the saved birthday is any year followed by today's
        // MMdd, for example 1990 then 0315.
        String today = new SimpleDateFormat("MMdd").format(new Date());
        // Written before the activity is created, so the splash finds the account when it starts.
        SplashActivity splash = startBehindTheCheck(() ->
                HybridCore.getInstance().writeConfig("S_LOGINACCOUNT", "{\"value\":{\"birthday\":\"1990" + today + "\"}}"));
        android.widget.ImageView picture = splash.findViewById(R.id.im_splash);
        // Robolectric records the resource a drawable was created from, which identifies the
        // birthday picture.
        waitUntil(() -> shadowOf(picture.getDrawable()).getCreatedFromResId() == R.drawable.birthday_bg);
        waitForNextActivity();
        // On a birthday no slide dots are built.
        assertEquals(0, ((LinearLayout) splash.findViewById(R.id.ll_dot)).getChildCount());
    }

    @Test
    public void aMaintenanceNoticeWithShutdownShowsAndTheStartGoesNoFurther() throws Exception {
        // The maintenance window runs from an hour ago to an hour from now, so the current time
        // falls inside it.
        useMaintenance(true, false);
        startBehindTheCheck();
        AlertDialog notice = waitForDialog("系统维护通知");
        assertEquals("维护中", shadowOf(notice).getMessage().toString());
        // With shutdown set the chain stops at the notice: after 1.5 s of looper time no resource
        // version has been recorded.
        idleFor(1500);
        assertFalse(app.getSharedPreferences("Version", Context.MODE_PRIVATE).contains("resourceVersion"));
    }

    @Test
    public void aMaintenanceNoticeWithoutShutdownGoesOnWhenConfirmedAndGreyModeGreysTheWindow() throws Exception {
        useMaintenance(false, true);
        SplashActivity splash = startBehindTheCheck();
        AlertDialog notice = waitForDialog("系统维护通知");
        // Grey mode is in place while the notice is still open: the static flag is set and the
        // decor view is on a hardware layer.
        assertTrue(Values.LAMENT_ENABLE);
        assertEquals(View.LAYER_TYPE_HARDWARE, splash.getWindow().getDecorView().getLayerType());
        // Without shutdown, confirming the notice lets the start go on to the guide.
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(GuardActivity.class.getName(), waitForNextActivity().getComponent().getClassName());
    }

    @Test
    public void aForcedUpdateOffersNoLater() throws Exception {
        // With 0.8 installed the offer of v1.0 comes forced; the other app update tests install
        // 0.9 and get the optional offer.
        setVersionName("0.8");
        startBehindTheCheck();
        AlertDialog dialog = waitForDialog("发现新版本v1.0");
        assertEquals("立即体验", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // A forced update hides the negative button, leaving no way to postpone it.
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void decliningAnOptionalUpdateStoresItsChecksumAndTheStartGoesOn() throws Exception {
        setVersionName("0.9");
        SharedPreferences version = app.getSharedPreferences("Version", Context.MODE_PRIVATE);
        // Not a first start, and the resources already at 1.0.
        version.edit().putBoolean("isFirstStart", false).putString("resourceVersion", "1.0").commit();
        startBehindTheCheck();
        AlertDialog dialog = waitForDialog("发现新版本v1.0");
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs what the click posted before the stored checksum is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The declined update's checksum is kept under androidchecksum, and the second start below
        // offers nothing after it.
        assertFalse(version.getString("androidchecksum", "").isEmpty());
        assertEquals(GuardActivity.class.getName(), waitForNextActivity().getComponent().getClassName());

        // the declined version is not offered again
        ShadowDialog.reset();
        // The first splash is destroyed before a second one is created on the same preferences.
        controller.pause().stop().destroy();
        startBehindTheCheck();
        assertEquals(GuardActivity.class.getName(), waitForNextActivity().getComponent().getClassName());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void anOptionalAppUpdateDownloadsTheApkWithGrowingProgressAndStartsItsInstaller() throws Exception {
        List<Integer> progress = new ArrayList<>();
        Intent install = downloadTheAppUpdate(progress);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The installer gets a FileProvider content URI under the download path rather than a file
        // path.
        assertEquals("content://com.example.htprfund.provider/download/new.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // At least three progress values, each above the one before and the last at 100, show the
        // download reported progress in steps.
        assertTrue(progress.size() > 2);
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.get(i) > progress.get(i - 1));
        }
        assertEquals(100, (int) progress.get(progress.size() - 1));
        // The saved apk has to match the server's file byte for byte.
        assertArrayEquals(Files.readAllBytes(BackendServer.dataFile("start/app.apk").toPath()),
                Files.readAllBytes(new File(app.getFilesDir(), "Android/new.apk").toPath()));
        // appcomplete reads 1 once the download has completed.
        assertEquals("1", app.getSharedPreferences("Version", Context.MODE_PRIVATE).getString("appcomplete", null));
    }

    @Test
    public void aPartialApkWithTheOfferedCrcResumesFromItsLengthAndOneWithAnotherCrcStartsOver() throws Exception {
        // The CRC of the whole apk, stored in hex, marks a partial file as part of the offered
        // package.
        byte[] apk = Files.readAllBytes(BackendServer.dataFile("start/app.apk").toPath());
        CRC32 crc = new CRC32();
        crc.update(apk);
        File partial = new File(app.getFilesDir(), "Android/new.apk");
        // Two passes on the same 50000-byte partial file: first with the matching CRC, then with
        // 0.
        for (String stored : new String[]{Long.toHexString(crc.getValue()), "0"}) {
            partial.getParentFile().mkdirs();
            Files.write(partial.toPath(), Arrays.copyOf(apk, 50000));
            app.getSharedPreferences("Version", Context.MODE_PRIVATE).edit().putString("androidPackageCrc32", stored).commit();
            downloadTheAppUpdate(new ArrayList<>());
            // The matching CRC makes the download ask only for the bytes after the 50000 already
            // on disk; with 0 no Range header is sent and it starts over. Both passes end with the
            // whole apk.
            assertEquals(stored.equals("0") ? null : "bytes=50000-", UpdateFilesHandler.lastRange);
            assertArrayEquals(apk, Files.readAllBytes(partial.toPath()));
            // Destroys this pass's splash before the next pass starts one.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void anH5UpdateResumesItsPartialPackageUnzipsItIntoTheH5FolderStoresItsVersionAndTheStartPageRunsAgain() throws Exception {
        // The version data now offers resources 1.1, which sends the update check to the H5
        // download.
        useVersion("apk", "app.apk");
        byte[] zip = Files.readAllBytes(BackendServer.dataFile("start/h5.zip").toPath());
        CRC32 crc = new CRC32();
        crc.update(zip);
        File partial = new File(app.getFilesDir(), "Android/h5.zip");
        partial.getParentFile().mkdirs();
        // A 100-byte partial zip with the full package's CRC stored, so the download resumes at
        // byte 100.
        Files.write(partial.toPath(), Arrays.copyOf(zip, 100));
        SharedPreferences version = app.getSharedPreferences("Version", Context.MODE_PRIVATE);
        version.edit().putString("androidUpdateH5PackageCrc32", Long.toHexString(crc.getValue())).commit();
        runTheH5Update();
        assertEquals("bytes=100-", UpdateFilesHandler.lastRange);
        // index.html now comes from the new package, replacing the first-start one.
        assertTrue(new String(Files.readAllBytes(new File(app.getFilesDir(), "data/www/index.html").toPath()),
                StandardCharsets.UTF_8).contains("H5 1.1"));
        assertEquals("1.1", version.getString("resourceVersion", null));
        // After the H5 update the start page runs again and ends in the guide.
        assertEquals(GuardActivity.class.getName(), waitForNextActivity().getComponent().getClassName());
    }

    @Test
    public void anH5PackageThatDoesNotUnzipWithTheAppsPasswordShowsTheFailureTip() throws Exception {
        // Takes the apk key out of the version data, which still offers resources 1.1.
        useVersion("apk", null);
        setVersionName("0.9");
        SharedPreferences version = app.getSharedPreferences("Version", Context.MODE_PRIVATE);
        // Resources at 0.9 before the update; the last assertion shows a failed unzip leaves that
        // value.
        version.edit().putBoolean("isFirstStart", false).putString("resourceVersion", "0.9").commit();
        runTheH5Update();
        AlertDialog tip = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("升级文件解压失败，请退出APP后重试", shadowOf(tip).getMessage().toString());
        // The downloaded package is deleted after the failed unzip.
        assertFalse(new File(app.getFilesDir(), "Android/h5.zip").exists());
        assertEquals("0.9", version.getString("resourceVersion", null));
    }

    @Test
    public void anH5DownloadThatFailsShowsTheNetworkTip() throws Exception {
        // Points h5zip at missing.zip, whose download fails.
        useVersion("h5zip", "missing.zip");
        DownLoadH5Dialog dialog = openTheH5Download();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("网络不佳，下载中断，请检查网络", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // The download dialog stays open behind the tip.
        assertFalse(dialog.isFinishing());
    }

    /** Offers the optional app update, accepts it and runs the download dialog it opens; returns the installer's intent. */
    private Intent downloadTheAppUpdate(List<Integer> progress) throws Exception {
        setVersionName("0.9");
        // Lets the app request package installs, so the finished download can go on to the
        // installer.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        app.getSharedPreferences("Version", Context.MODE_PRIVATE).edit().putBoolean("isFirstStart", false)
                .putString("resourceVersion", "1.0").commit();
        startBehindTheCheck();
        waitForDialog("发现新版本v1.0").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The update dialog is the activity the accepted offer starts; it is built from that
        // intent and only created, which is enough for its download to run through to the
        // installer.
        DownLoadAPPDialog dialog = Robolectric.buildActivity(DownLoadAPPDialog.class, waitForNextActivity()).create().get();
        // Swaps in a progress bar that records each value set on it, in order.
        dialog.mProgressBar = new ProgressBar(dialog) {
            @Override
            public synchronized void setProgress(int value) {
                progress.add(value);
            }
        };
        // The next started activity is the installer, and by then the dialog has finished.
        Intent install = waitForNextActivity();
        assertTrue(dialog.isFinishing());
        return install;
    }

    /** Starts the splash, whose update check opens the H5 download dialog, and runs that dialog with its service to its end. */
    private void runTheH5Update() throws Exception {
        DownLoadH5Dialog dialog = openTheH5Download();
        // Waits for the dialog to finish, then idles to run anything it left on the main looper.
        waitUntil(dialog::isFinishing);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private DownLoadH5Dialog openTheH5Download() throws Exception {
        startBehindTheCheck();
        Intent open = waitForNextActivity();
        assertEquals(DownLoadH5Dialog.class.getName(), open.getComponent().getClassName());
        // The service is built directly and its binder registered, so the dialog's bindService is
        // answered with this instance.
        DownloadH5Service service = Robolectric.buildService(DownloadH5Service.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadH5Service.class), service.onBind(null));
        // The dialog is run through setup, which binds it to the registered service.
        return Robolectric.buildActivity(DownLoadH5Dialog.class, open).setup().get();
    }

    /** Version data offering H5 resources 1.1, with key set to value (null takes it away). */
    private void useVersion(String key, String value) throws Exception {
        // Edits a copy of the default start data: the first app's version gets resourceVersion 1.1
        // and the given key; JSONObject.put with a null value removes the key.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(defaultData.toPath()), StandardCharsets.UTF_8));
        JSONObject version = data.getJSONArray("apps").getJSONObject(0).getJSONObject("version").put("resourceVersion", "1.1");
        version.put(key, value);
        // The edited data goes to a temp file that StartHandler serves until tearDown restores the
        // default.
        File file = File.createTempFile("start", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        StartHandler.data = file;
    }

    private void useMaintenance(boolean shutdown, boolean lament) throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(defaultData.toPath()), StandardCharsets.UTF_8));
        JSONObject maintain = data.getJSONArray("apps").getJSONObject(0).getJSONObject("maintain");
        // from and to are ISO local date-times one hour either side of now.
        maintain.put("from", LocalDateTime.now().minusHours(1).toString()).put("to", LocalDateTime.now().plusHours(1).toString())
                .put("shutdown", shutdown).put("lament", lament).put("content", "维护中");
        File file = File.createTempFile("start", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        StartHandler.data = file;
    }

    private void setVersionName(String versionName) {
        // Changes the version name in Robolectric's package info, which the update check compares
        // with the offered version.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = versionName;
    }

    private SplashActivity startBehindTheCheck() throws Exception {
        return startBehindTheCheck(() -> { });
    }

    /** Creates the splash (its genuine-copy check refuses), then runs the step the check hands on to. */
    private SplashActivity startBehindTheCheck(Runnable before) throws Exception {
        // Runs before creation, so anything it writes is there when the splash starts.
        before.run();
        controller = Robolectric.buildActivity(SplashActivity.class).setup();
        // Dismisses the refusal dialog and clears the recorded ones, so later waits see only
        // dialogs from the chain that follows.
        ShadowDialog.getLatestDialog().dismiss();
        ShadowDialog.reset();
        // The method is private, so reflection runs it on the created splash.
        Method checkNetWork = SplashActivity.class.getDeclaredMethod("checkNetWork");
        checkNetWork.setAccessible(true);
        checkNetWork.invoke(controller.get());
        return controller.get();
    }

    private AlertDialog waitForDialog(String title) throws Exception {
        // String.valueOf keeps a dialog with no title from throwing while the title is compared.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && title.equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle())));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private Intent waitForNextActivity() throws Exception {
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so it is kept in the array for the
        // return.
        waitUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Runs the main looper (its clock 100 ms a step) while the app's background work goes on. */
    private static void waitUntil(BooleanSupplier condition) throws Exception {
        // 300 steps of 20 ms real sleep and 100 ms looper time: about 6 s of wall time and 30 s of
        // looper time before it gives up.
        for (int i = 0; i < 300; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            // The sleep gives the app's background threads real time; the looper advance fires
            // posted and delayed work such as the countdown.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        throw new AssertionError("timed out");
    }

    private static void idleFor(long millis) {
        // Works in 100 ms steps, so a span that is not a multiple of 100 rounds up: 1500 gives 15
        // steps, 150 gives 2.
        for (long t = 0; t < millis; t += 100) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
    }
}
