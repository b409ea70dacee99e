/*
 * Runs MainActivity under Robolectric the way Android and Qt would, while ShadowMainActivity
 * records every call Java makes to Qt's native side. Tests launch the activity through an
 * ActivityController and send commands as Qt does with callFromQt. They then idle the main looper
 * so that posted work runs, and read what reached Qt from ShadowMainActivity.calls. MainActivity
 * keeps static state: the Qt-ready flag, the message queue, the pending intent and the instance.
 * reset clears all of it before each test; otherwise a test would begin with Qt already up, or
 * with messages left queued by the previous test.
 */
package com.quamelia.scattexpert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.HapticFeedbackConstants;
import android.view.Window;

import androidx.core.content.FileProvider;
import androidx.core.view.WindowInsetsControllerCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void reset() {
        // If this flag stayed true from a previous test, callToQt would skip the queue, and
        // bridgeQueuesCallsUntilQtIsInitialized would see its calls sent at once.
        ReflectionHelpers.setStaticField(MainActivity.class, "qtInitialized", false);
        ReflectionHelpers.setStaticField(MainActivity.class, "messagesQueue", new LinkedList<>());
        MainActivity.isInitialized = false;
        MainActivity.isIntentPending = false;
        // Clearing the instance keeps static calls from reaching an earlier test's activity.
        MainActivity.mInstance = null;
        // The recorded calls live in a static list shared by all tests, so sent() would otherwise
        // also see calls from earlier tests.
        ShadowMainActivity.calls.clear();
        // FileProvider keeps its roots across tests, whose data folders differ.
        ReflectionHelpers.<Map>getStaticField(FileProvider.class, "sCache").clear();
    }

    private void launch(Intent intent) {
        // setup() takes the activity through create, start, postCreate, resume and visible, so
        // tests begin with a resumed activity whose window is attached.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
    }

    private void launch() {
        launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** Launches and does what Qt does once it is up. */
    private void launchWithQt(Intent intent) {
        launch(intent);
        // Qt first reports that it is up, then asks for pending intents and passes the files
        // folder, which is where shared content gets copied.
        qt("qtInitialized");
        qt("checkPendingIntents", "path", activity.getFilesDir().getPath());
    }

    private static void qt(String command, Object... keysAndValues) {
        // Idling the main looper runs whatever the command posted to the UI thread, so its effect
        // is visible as soon as qt returns.
        MainActivity.callFromQt(command, map(keysAndValues));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the args of every recorded call with that command, in the order the calls were made;
     * tests index into the list by arrival.
     */
    private static List<Map> sent(String command) {
        return ShadowMainActivity.calls.stream().filter(call -> call.command().equals(command))
                .map(ShadowMainActivity.Call::args).collect(Collectors.toList());
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        // Keys and values are read in pairs. An odd number of arguments throws
        // ArrayIndexOutOfBoundsException on the last key, and a key that is not a String throws
        // ClassCastException.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * dispatchOnPreDraw returns true when a listener cancels the draw, so true means the splash
     * screen is still kept.
     */
    private boolean splashKept() {
        // The splash screen cancels each draw while it is kept on screen.
        return activity.findViewById(android.R.id.content).getViewTreeObserver().dispatchOnPreDraw();
    }

    @Test
    public void launchKeepsSplashDrawsEdgeToEdgeAndSendsInsets() {
        launch();
        assertTrue(splashKept());
        assertFalse(activity.getWindow().decorFitsSystemWindows());
        // The insets message queued at launch only reaches Qt on qtInitialized; Robolectric's
        // window has no system bars, so all four insets are 0 and are sent as floats.
        qt("qtInitialized");
        Map insets = sent("window.insets").get(0);
        assertEquals(Map.of("left", 0f, "right", 0f, "top", 0f, "bottom", 0f), insets);
    }

    @Test
    public void hideSplashScreenEndsTheKeepCondition() {
        launch();
        // After hideSplashScreen the keep condition is false, so the next pre-draw is no longer
        // cancelled.
        qt("hideSplashScreen");
        assertFalse(splashKept());
    }

    @Test
    public void bridgeQueuesCallsUntilQtIsInitialized() {
        launch();
        MainActivity.callToQt("first", map("n", 1));
        MainActivity.callToQt("second", map("n", 2));
        assertNull(MainActivity.callToQtSync("printTarget.writePdf", map("mediaWidthMils", 1000, "mediaHeightMils", 1000)));
        assertTrue(ShadowMainActivity.calls.isEmpty());

        // qtInitialized sends the insets first and then flushes the queued calls in the order they
        // were made; a call made afterwards goes straight through, which gives the order checked
        // below.
        qt("qtInitialized");
        MainActivity.callToQt("third", map("n", 3));
        assertEquals(List.of("window.insets", "first", "second", "third"),
                ShadowMainActivity.calls.stream().map(ShadowMainActivity.Call::command).collect(Collectors.toList()));
        assertEquals(List.of(map("n", 1)), sent("first"));
        // Once Qt is up, the sync call reaches the shadow, which writes a one-page PDF and answers
        // pageCount 1.
        Map answer = MainActivity.callToQtSync("printTarget.writePdf", map("mediaWidthMils", 1000, "mediaHeightMils", 1000));
        assertEquals(1, answer.get("pageCount"));

        int count = ShadowMainActivity.calls.size();
        // A second qtInitialized sends nothing: neither the insets nor the queue are replayed, so
        // the flush happens only once.
        qt("qtInitialized");
        assertEquals(count, ShadowMainActivity.calls.size());
    }

    @Test
    public void nativeGotoHomeMovesTaskToBack() {
        launch();
        qt("nativeGotoHome");
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void setDarkThemeSwitchesBarIconsAndClearsBars() {
        launch();
        Window window = activity.getWindow();
        // A compat controller over the same window reads back the bar appearance that MainActivity
        // set.
        WindowInsetsControllerCompat bars = new WindowInsetsControllerCompat(window, window.getDecorView());
        qt("setDarkTheme", "dark", true);
        assertFalse(bars.isAppearanceLightStatusBars());
        assertFalse(bars.isAppearanceLightNavigationBars());
        // With the dark theme, both bars end fully transparent (color 0) and their icons are no
        // longer drawn light-styled.
        assertEquals(0, window.getStatusBarColor());
        assertEquals(0, window.getNavigationBarColor());
        qt("setDarkTheme", "dark", false);
        assertTrue(bars.isAppearanceLightStatusBars());
        assertTrue(bars.isAppearanceLightNavigationBars());
    }

    @Test
    public void setRequestedOrientationSetsTheActivitysOrientation() {
        launch();
        qt("setRequestedOrientation", "value", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    public void launchIntentIsHandledOnlyOnCheckPendingIntents() {
        File file = new File("/data/shared.txt");
        // The launch intent is held and not sent, even after qtInitialized, until Qt asks for it
        // with checkPendingIntents.
        launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
        qt("qtInitialized");
        assertTrue(sent("url.received").isEmpty());
        qt("checkPendingIntents", "path", activity.getFilesDir().getPath());
        // A file URI is passed on as its URI string with saved false, which means no copy was
        // made.
        assertEquals(List.of(map("path", "file:///data/shared.txt", "saved", false)), sent("url.received"));
    }

    @Test
    public void newIntentWithContentIsCopiedOrTakenFromItsRealPath() throws Exception {
        launchWithQt(new Intent(Intent.ACTION_MAIN));
        File shared = new File(activity.getCacheDir(), "shared.txt");
        Files.writeString(shared.toPath(), "content");
        // The authority matches the one sendFile builds from the package name, so this same
        // provider serves the file.
        Uri uri = FileProvider.getUriForFile(activity, "com.quamelia.scattexpert.fileprovider", shared);
        controller.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uri));
        String copy = new File(activity.getFilesDir(), "shared.txt").getPath();
        // FileProvider answers only the display name and size, so no _data path exists; the
        // content is therefore copied under its display name into the folder given by
        // checkPendingIntents, and saved is true.
        assertEquals(map("path", copy, "saved", true), sent("url.received").get(0));
        assertEquals("content", Files.readString(new File(copy).toPath()));

        Robolectric.setupContentProvider(DataProvider.class, "data");
        DataProvider.path = shared.getPath();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("content://data/1")));
        // This provider reports a _data path, so that path is passed on as it is, with saved
        // false, and no copy is made.
        assertEquals(map("path", shared.getPath(), "saved", false), sent("url.received").get(1));
    }

    @Test
    public void intentsWithoutAFileAreIgnored() {
        launch();
        // An explicit intent has no action, before Qt is up and after.
        controller.newIntent(new Intent(activity, MainActivity.class));
        qt("qtInitialized");
        qt("checkPendingIntents", "path", activity.getFilesDir().getPath());
        controller.newIntent(new Intent(activity, MainActivity.class));
        // An edit action, an https URI and a VIEW intent without data each produce no
        // url.received, just like the explicit intents before them.
        controller.newIntent(new Intent(Intent.ACTION_EDIT, Uri.parse("file:///data/a.txt")));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/a.txt")));
        controller.newIntent(new Intent(Intent.ACTION_VIEW));
        assertTrue(sent("url.received").isEmpty());
    }

    @Test
    public void sendFileStartsAChooserAndReturnsItsResult() throws Exception {
        launchWithQt(new Intent(Intent.ACTION_MAIN));
        File file = new File(activity.getFilesDir(), "report.pdf");
        Files.writeString(file.toPath(), "%PDF");
        // requestId becomes the request code, so Qt can match the later activityResult to this
        // share.
        qt("sendFile", "path", file.getPath(), "title", "Share", "mimeType", "application/pdf", "requestId", 7);

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(7, started.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
        assertEquals("Share", started.intent.getCharSequenceExtra(Intent.EXTRA_TITLE));
        Intent send = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        // The read grant lets the app the user picks open the FileProvider URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // Reading the URI back through the resolver shows that the shared URI resolves to the file
        // just written in the files folder.
        try (InputStream shared = activity.getContentResolver().openInputStream(uri)) {
            assertEquals("%PDF", new String(shared.readAllBytes()));
        }

        Intent data = new Intent();
        // The result is forwarded to Qt with the request code, the result code and the data intent
        // itself.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data);
        assertEquals(List.of(map("requestCode", 7, "resultCode", Activity.RESULT_OK, "data", data)), sent("activityResult"));
    }

    @Test
    public void printSendsQtsPdfToThePrinter() throws Exception {
        launchWithQt(new Intent(Intent.ACTION_MAIN));
        // printTarget makes the print manager run the adapter, which asks Qt synchronously for a
        // PDF. A4 is 8.27 by 11.69 inches, so Qt receives 8270 by 11690 mils at 300 dpi with zero
        // margins.
        qt("printTarget");
        assertEquals("QUAMELIA Target", ShadowPrintManager.jobName);
        assertEquals(List.of(map("resolution", 300, "mediaWidthMils", 8270, "mediaHeightMils", 11690,
                "minMarginLeftMils", 0, "minMarginTopMils", 0, "minMarginRightMils", 0, "minMarginBottomMils", 0)),
                sent("printTarget.writePdf"));
        String printed = Files.readString(ShadowPrintManager.output.toPath());
        // Qt's page size in points is mils times 72 over 1000: 8270*72/1000 = 595 and
        // 11690*72/1000 = 841 after integer division. Seeing that MediaBox in the printer's file
        // shows the adapter copied Qt's PDF there.
        assertTrue(printed.startsWith("%PDF") && printed.contains("/MediaBox [0 0 595 841]"));

        // printCurrentPractice follows the same path under its own job name and its own writePdf
        // command.
        qt("printCurrentPractice");
        assertEquals("QUAMELIA Document", ShadowPrintManager.jobName);
        assertEquals(1, sent("printCurrentPractice.writePdf").size());
    }

    private void setWifi(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the active network's type varies: wifi makes wifiConnected true and mobile makes it
        // false; wifiApEnabled stays false in both.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                connected ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, true));
    }

    private static final Map<String, Object> WIFI = map("wifiConnected", true, "wifiApEnabled", false);
    private static final Map<String, Object> NO_WIFI = map("wifiConnected", false, "wifiApEnabled", false);

    @Test
    public void wifiStatusIsSentNowAndOnEachChange() {
        launchWithQt(new Intent(Intent.ACTION_MAIN));
        setWifi(true);
        // Registering sends the current status at once (WIFI), and the broadcast after wifi drops
        // sends NO_WIFI.
        qt("registerWifiReceiver");
        setWifi(false);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        setWifi(true);
        // Unregistering sends NO_WIFI even though wifi is up again, and the broadcast after it
        // sends nothing, which gives the third entry.
        qt("unregisterWifiReceiver");
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(WIFI, NO_WIFI, NO_WIFI), sent("network.status"));
    }

    @Test
    public void wifiReceiverIgnoresRepeatsAndFollowsPauseAndResume() {
        launchWithQt(new Intent(Intent.ACTION_MAIN));
        setWifi(true);
        // Unregistering while not registered sends nothing, and pause and resume then send nothing
        // either.
        qt("unregisterWifiReceiver");
        controller.pause().resume();
        assertTrue(sent("network.status").isEmpty());

        qt("registerWifiReceiver");
        // The second register sends nothing. Pause then sends NO_WIFI and resume sends the current
        // WIFI; the first unregister sends NO_WIFI and the second sends nothing.
        qt("registerWifiReceiver");
        controller.pause().resume();
        qt("unregisterWifiReceiver");
        qt("unregisterWifiReceiver");
        assertEquals(List.of(WIFI, NO_WIFI, WIFI, NO_WIFI), sent("network.status"));
    }

    @Test
    public void hapticFeedbackFromAnyThreadIsPerformedOnTheUiThread() throws Exception {
        launch();
        // hapticFeedback is called from a background thread; the feedback is posted to the UI
        // thread, so it shows only once the looper idles.
        Thread thread = new Thread(() -> MainActivity.hapticFeedback(HapticFeedbackConstants.LONG_PRESS));
        thread.start();
        thread.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(HapticFeedbackConstants.LONG_PRESS,
                shadowOf(activity.getWindow().getDecorView().getRootView()).lastHapticFeedbackPerformed());
    }

    @Test
    public void syncAndUnknownCommandsAnswerNullAndDoNothing() throws Exception {
        launchWithQt(new Intent(Intent.ACTION_MAIN));
        ShadowMainActivity.calls.clear();
        // callFromQtSync answers null for printTarget, and that call, like the unknown command,
        // sends nothing to Qt.
        assertNull(MainActivity.callFromQtSync("printTarget", new HashMap()));
        qt("unknownCommand");
        assertTrue(ShadowMainActivity.calls.isEmpty());

        Exception[] thrown = new Exception[1];
        // The exception is caught inside the thread because one thrown there would not fail the
        // test. It is kept in a one-element array because the lambda cannot assign a local
        // variable.
        Thread thread = new Thread(() -> thrown[0] = assertThrows(IllegalStateException.class,
                () -> MainActivity.callFromQt("nativeGotoHome", new HashMap())));
        thread.start();
        thread.join();
        assertEquals("Called on wrong thread", thrown[0].getMessage());
        // The command that threw was never run, so the task stays in front.
        assertFalse(shadowOf(activity).isTaskMovedToBack());
    }

    /** A provider that reports a file path in its "_data" column. */
    public static class DataProvider extends ContentProvider {
        /**
         * Static because Robolectric creates the provider itself; each test sets the path before
         * it sends the intent.
         */
        static String path;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The same row comes back whatever projection is asked for, so queries for the display
            // name and for _data both find their column.
            MatrixCursor cursor = new MatrixCursor(new String[]{"_display_name", "_data"});
            cursor.addRow(new Object[]{"shared.txt", path});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return "text/plain";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
