/*
 * Connects an Android activity to a Qt application through native calls that run in both
 * directions. Java-to-native messages go through callToQt. Until the native side sends the
 * qtInitialized command, callToQt holds them in a queue and then replays them in arrival order.
 * Native code drives the activity through callFromQt on the main thread, switching on a command
 * string. The commands cover printing, the splash screen, bar theming, orientation, Wi-Fi status,
 * file sharing and pending intents. Window insets, activity results, network status and received
 * files all go back as callToQt messages. Incoming VIEW or SEND intents wait until
 * checkPendingIntents marks the app initialized and records the working directory.
 */
package com.quamelia.scattexpert;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;

import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import org.ekkescorner.utils.QSharePathResolver;
import org.ekkescorner.utils.QShareUtils;
import org.qtproject.qt.android.bindings.QtActivity;

public class MainActivity extends QtActivity {


    /**
     * Implemented natively; processIntent uses it to decide whether a resolved file path can be
     * handed over directly instead of copying the content.
     */
    public static native boolean checkFileExists(String filePath);

    /**
     * Asynchronous entry into native code, called only while qtInitialized is true and
     * messagesMutex is held.
     */
    private static native void jniCallFromJava(String command, Map args);
    /**
     * Synchronous counterpart that returns the native side's reply map.
     */
    private static native Map jniCallFromJavaSync(String command, Map args);

    private static String TAG = "MainActivity";

    /**
     * Guarded by messagesMutex together with messagesQueue, so each callToQt message is either
     * queued or delivered, depending on this flag at the moment the lock is held.
     */
    private static boolean qtInitialized = false;

    /**
     * Lock shared by callToQt, callToQtSync and onQtInitialized, so the queue drain cannot
     * interleave with new sends from other threads.
     */
    private static Object messagesMutex = new Object();

    // calls made before Qt is initialized are queued here
    private static Queue<Map<String, Object>> messagesQueue = new LinkedList<>();

    /**
     * Set by checkPendingIntents; QShareUtils.createFile copies shared content into this directory
     * when no existing real path is found.
     */
    public static String workingDirPath;

    /**
     * isInitialized becomes true once native code calls checkPendingIntents; before that,
     * onNewIntent only records a pending intent instead of processing it.
     */
    public static boolean isInitialized = false;
    public static boolean isIntentPending = false;

    /**
     * Set in the constructor so the static callFromQt and hapticFeedback can reach the activity; a
     * newly constructed activity replaces the previous reference.
     */
    public static MainActivity mInstance;

    /**
     * Polled by the splash screen condition installed in onCreate; the hideSplashScreen command
     * clears it to let the splash screen go.
     */
    private boolean keepSplashScreen = true;

    public static MainActivity instance() {
        return mInstance;
    }

    public MainActivity() {
        Log.d(TAG, "MainActivity constructor called");
        mInstance = this;
    }

    /**
     * Throws IllegalStateException off the main thread, because the handlers it guards touch the
     * window, receivers and connectivity services.
     */
    private static void validateUIThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Log.d(TAG, "WRONG THREAD");
            throw new IllegalStateException("Called on wrong thread");
        }
    }

    /**
     * Before initialization, the caller's own map is stored, with the command added under the
     * _type_ key. The map must therefore be mutable and should not be reused by the caller
     * afterwards.
     */
    public static void callToQt(String command, Map args) {
        synchronized (messagesMutex) {
            boolean isUIThread = (Looper.myLooper() == Looper.getMainLooper());
            if (qtInitialized) {
                Log.d(TAG, String.format("callToQt(%s, %s)%s", command, args, (isUIThread?"":" from different thread")));
                jniCallFromJava(command, args);
            } else {
                Log.d(TAG, String.format("enqueue callToQt(%s, %s)%s", command, args, (isUIThread?"":" from different thread")));
                args.put("_type_", command);
                messagesQueue.add(args);
            }
        }
    }

    /**
     * Nothing is queued here: before initialization it returns null, so callers must handle a null
     * result. Because the lock is held during the native call, other threads' callToQt calls block
     * until it returns.
     */
    public static Map callToQtSync(String command, Map args) {
        synchronized (messagesMutex) {
            if (qtInitialized) {
                boolean isUIThread = (Looper.myLooper() == Looper.getMainLooper());
                Log.d(TAG, String.format("callToQtSync(%s, %s)%s", command, args, (isUIThread?"":" from different thread")));
                Map retArgs = jniCallFromJavaSync(command, args);
                Log.d(TAG, String.format("callToQtSync(%s, %s) returned %s", command, args, retArgs));
                return retArgs;
            }
            Log.e(TAG, String.format("callToQtSync(%s, %s) called before qtInitialized", command, args));
            return null;
        }
    }

    /**
     * A second call is logged and ignored. Queued messages are drained first-in first-out, and the
     * _type_ key is stripped so native code receives the same arguments it would have received
     * directly.
     */
    private static void onQtInitialized() {
        synchronized (messagesMutex) {
            if (qtInitialized) {
                Log.e(TAG, "onQtInitialized already called");
                return;
            }
            qtInitialized = true;
            while (!messagesQueue.isEmpty()) {
                Map<String, Object> map = messagesQueue.remove();
                String command = map.get("_type_").toString();
                map.remove("_type_");
                Log.d(TAG, String.format("dequeue callToQt(%s, %s)", command, map));
                jniCallFromJava(command, map);
            }
        }
    }

    /**
     * Called from native code and must run on the main thread. The casts expect a Boolean "dark",
     * an Integer "value" and an Integer "requestId". A missing key fails with a
     * NullPointerException on unboxing or toString. Unknown commands are only logged.
     */
    public static void callFromQt(String command, Map args) {
       Log.d(TAG, String.format("callFromQt(%s, %s)", command, args));
       validateUIThread();
       MainActivity activity = MainActivity.instance();
       switch (command) {
           case "nativeGotoHome":
               activity.moveTaskToBack(true);
               break;
           case "hideSplashScreen":
               activity.keepSplashScreen = false;
               break;
           case "printTarget":
           case "printCurrentPractice":
               activity.printDocument(command, args);
               break;
           case "registerWifiReceiver":
               activity.registerWifiReceiver();
               break;
           case "unregisterWifiReceiver":
               activity.unregisterWifiReceiver();
               break;
           // This is the signal that releases every message queued by callToQt.
           case "qtInitialized":
               onQtInitialized();
               break;
           case "setDarkTheme":
               activity.setDarkTheme((boolean)args.get("dark"));
               break;
           case "setRequestedOrientation":
               activity.setRequestedOrientation((int) args.get("value"));
               break;
           case "checkPendingIntents":
               activity.checkPendingIntents(args.get("path").toString());
               break;
           case "sendFile":
               QShareUtils.sendFile(args.get("path").toString(), args.get("title").toString(),
                       args.get("mimeType").toString(), (int)args.get("requestId"));
               break;
           default:
               Log.d(TAG, String.format("unknown command %s", command));
               break;
       }
   }

    /**
     * No synchronous commands are handled yet, so every call logs the command as unknown and
     * returns null.
     */
    public static Map callFromQtSync(String command, Map args) {
       Log.d(TAG, String.format("callFromQtSync(%s, %s)", command, args));
       validateUIThread();
       MainActivity activity = MainActivity.instance();
       switch (command) {
            // handle sync commands here..
           default:
               Log.d(TAG, String.format("unknown command %s", command));
               break;
       }
       Map retArgs = null;
       Log.d(TAG, String.format("callFromQtSync(%s, %s) return %s", command, args, retArgs));
       return retArgs;
   }

    /**
     * Status and navigation icons become light when darkTheme is true, because the appearance
     * flags receive its inverse. The transparent bars let the edge-to-edge content set up in
     * onCreate show through.
     */
    private void setDarkTheme(boolean darkTheme) {
       Log.d(TAG, String.format("setDarkTheme(%s)", darkTheme));
       validateUIThread();
       Window window = this.getWindow();
       View decorView = window.getDecorView();
       WindowInsetsControllerCompat wic = new WindowInsetsControllerCompat(window, decorView);

       window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
       wic.setAppearanceLightStatusBars(!darkTheme);
       wic.setAppearanceLightNavigationBars(!darkTheme);
       window.setStatusBarColor(Color.TRANSPARENT);
       window.setNavigationBarColor(Color.TRANSPARENT);
   }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        // The splash screen must be installed before super.onCreate, and it stays visible while
        // keepSplashScreen is true.
        SplashScreen splashScreen = SplashScreen.installSplashScreen(this);
        super.onCreate(savedInstanceState);
        keepSplashScreen = true;
        splashScreen.setKeepOnScreenCondition(() -> keepSplashScreen);

        // Lays content out edge-to-edge, so the insets listener below reports the system bar sizes
        // for the Qt side to pad with.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        // Sends the insets as floats in a "window.insets" message and returns CONSUMED so they are
        // not dispatched further. A hidden status bar or navigation bar contributes no inset on
        // its side.
        ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView(), (v, windowInsets) -> {
            WindowInsets rootWindowInsets = v.getRootWindowInsets();
            int flags = v.getWindowSystemUiVisibility();
            final boolean hasTopPadding = (flags & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0;
            final boolean hasBottomPadding = (flags & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0;
            float left, right, top, bottom;
            // On API level R and above, only the visible bar types are requested; with both bars
            // hidden the mask is 0 and all bar insets are zero.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                int typeMask = 0;
                if (hasBottomPadding) {
                    typeMask |= WindowInsets.Type.navigationBars();
                }
                if (hasTopPadding) {
                    typeMask |= WindowInsets.Type.statusBars();
                }
                Insets barInsets = rootWindowInsets.getInsets(typeMask);
                left = barInsets.left;
                right = barInsets.right;
                top = barInsets.top;
                bottom = barInsets.bottom;
                DisplayCutout displayCutout = rootWindowInsets.getDisplayCutout();
                if (displayCutout != null) {
                    Insets waterfallInset = displayCutout.getWaterfallInsets();
                    // Each side takes the largest of the bar, waterfall and cutout safe insets.
                    // For example, a top bar inset of 63 with a cutout safe top of 80 gives top
                    // 80.
                    left = Math.max(Math.max(left, waterfallInset.left), displayCutout.getSafeInsetLeft());
                    right = Math.max(Math.max(right, waterfallInset.right), displayCutout.getSafeInsetRight());
                    top = Math.max(Math.max(top, waterfallInset.top), displayCutout.getSafeInsetTop());
                    bottom = Math.max(Math.max(bottom, waterfallInset.bottom), displayCutout.getSafeInsetBottom());
                }
            } else {
                // Older APIs use the system window insets, zeroing top or bottom when the matching
                // bar is hidden.
                left = rootWindowInsets.getSystemWindowInsetLeft();
                right = rootWindowInsets.getSystemWindowInsetRight();
                top = hasTopPadding ? rootWindowInsets.getSystemWindowInsetTop() : 0;
                bottom = hasBottomPadding ? rootWindowInsets.getSystemWindowInsetBottom() : 0;
            }
            Map insetsMap = new HashMap<String, Object>();
            insetsMap.put("left", left);
            insetsMap.put("right", right);
            insetsMap.put("top", top);
            insetsMap.put("bottom", bottom);
            callToQt("window.insets", insetsMap);
            return WindowInsetsCompat.CONSUMED;
        });

        // Any launch action other than MAIN is marked pending and processed later by
        // checkPendingIntents.
        Intent intent = getIntent();
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                Log.d(TAG, String.format("onCreate intent.action:%s", action));
                if (!action.equals(Intent.ACTION_MAIN)) {
                    isIntentPending = true;
                }
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        Log.d(TAG, String.format("onNewIntent action:%s", intent.getAction()));
        super.onNewIntent(intent);
        // processIntent reads getIntent, so the new intent must be stored before it runs.
        setIntent(intent);
        if (isInitialized) {
            processIntent();
        } else {
            if (intent.getAction() != null && !intent.getAction().equals(Intent.ACTION_MAIN)) {
                isIntentPending = true;
            }
        }
    }
    /**
     * The request code, the result code and the Intent itself, which can be null, are forwarded
     * unchanged in an "activityResult" message.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
        Map args = new HashMap<String, Object>();
        args.put("requestCode", requestCode);
        args.put("resultCode", resultCode);
        args.put("data", data);
        callToQt("activityResult", args);
    }

    /**
     * Marks the app initialized and stores the copy directory before processing, because
     * processIntent may need workingDirPath. The pending flag is cleared first, so the intent is
     * handled once per call.
     */
    public void checkPendingIntents(String workingDirPath)  {
        isInitialized = true;
        MainActivity.workingDirPath = workingDirPath;
        Log.d("checkPendingIntents", workingDirPath);
        if (isIntentPending) {
            isIntentPending = false;
            Log.d(TAG, "checkPendingIntents: true");
            processIntent();
        } else {
            Log.d(TAG, "nothingPending");
        }
    }

    /**
     * Posts to the UI thread, so it can be called from any thread once an instance exists.
     */
    static void hapticFeedback(final int feedbackConstant) {
        final Activity activity = instance();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.getWindow().getDecorView().getRootView().performHapticFeedback(feedbackConstant);
            }
        });
    }

    /**
     * The "saved" key carries isTemporary, which is true only when processIntent had to copy the
     * content into workingDirPath.
     */
    private void setFileReceived(String file, boolean isTemporary) {
        Log.d(TAG, "setFileReceived " + file + " " + isTemporary);
        Map map = new HashMap<String, Object>();
        map.put("path", file);
        map.put("saved", isTemporary);
        callToQt("url.received", map);
    }

    /**
     * Handles only VIEW data and SEND streams. A file URI is passed on as its full URI string. A
     * content URI is passed as a real path when that path exists, and otherwise as a fresh copy.
     * Every other case is logged and dropped.
     */
    private void processIntent() {

        Log.d(TAG, "processIntent");
        Intent intent = getIntent();
        if (intent.getAction() == null || intent.getAction().equals(Intent.ACTION_MAIN)) {
            return;
        }

        Uri uri = null;
        String logTag = null;
        if (intent.getAction().equals(Intent.ACTION_VIEW)) {
            uri = intent.getData();
            logTag = "VIEW";
        } else if (intent.getAction().equals(Intent.ACTION_SEND)) {
            Bundle extras = intent.getExtras();
            uri = (Uri) extras.get(Intent.EXTRA_STREAM);
            logTag = "SEND";
        } else {
            Log.d("ekkescorner Intent unknown action:", intent.getAction());
            return;
        }
        Log.d("ekkescorner action:", logTag);
        if (uri == null) {
            Log.d("ekkescorner Intent URI:", "is null");
            return;
        }
        Log.d("ekkescorner Intent URI:", uri.toString());
        String scheme = uri.getScheme();
        if (scheme == null) {
            Log.d("ekkescorner Intent URI Scheme:", "is null");
            return;
        }
        if (scheme.equals(ContentResolver.SCHEME_FILE)) {
            Log.d("ekkescorner Intent File URI: ", uri.toString());
            setFileReceived(uri.toString(), false);
            return;
        }
        if (!scheme.equals(ContentResolver.SCHEME_CONTENT)) {
            Log.d("ekkescorner Intent URI unknown scheme: ", scheme);
            return;
        }
        Log.d("ekkescorner Intent Content URI: ", uri.toString());
        ContentResolver contentResolver = getContentResolver();
        Log.d("ekkescorner", "Intent extension: " + MimeTypeMap.getSingleton().getExtensionFromMimeType(contentResolver.getType(uri)));
        Log.d("ekkescorner", " Intent MimeType: " + contentResolver.getType(uri));
        String displayName = QShareUtils.getContentName(contentResolver, uri);
        if (displayName != null) {
            Log.d("ekkescorner Intent Name:", displayName);
        } else {
            Log.d("ekkescorner Intent Name:", "is NULL");
        }

        // A resolved path is used only if the native check confirms the file exists; otherwise
        // execution falls through to copying the content.
        String filePath = QSharePathResolver.getRealPathFromURI(this, uri);
        if (filePath == null) {
            Log.d("ekkescorner QSharePathResolver:", "filePath is NULL");
        } else {
            Log.d("ekkescorner QSharePathResolver:", filePath);
            if (checkFileExists(filePath)) {
                setFileReceived(filePath, false);
                return;
            }
        }
        filePath = QShareUtils.createFile(contentResolver, uri, workingDirPath);
        if (filePath == null) {
            Log.d("ekkescorner Intent FilePath:", "is NULL");
            return;
        }
        setFileReceived(filePath, true);
    }

    /**
     * Reports the current Wi-Fi and hotspot state on each network, Wi-Fi or connectivity
     * broadcast.
     */
    private BroadcastReceiver mWifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Map args = new HashMap<String, Object>();
            args.put("wifiConnected", isWifiConnected());
            args.put("wifiApEnabled", isWifiApEnabled());
            callToQt("network.status", args);
        }
    };

    /**
     * Records whether native code asked for status updates. onPause and onResume unregister and
     * re-register the receiver only while this is true, so broadcasts arrive only in the
     * foreground.
     */
    private boolean enableWifiReceiver = false;

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        if (enableWifiReceiver) {
            _unregisterWifiReceiver();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        if (enableWifiReceiver) {
            _registerWifiReceiver();
        }
    }

    /**
     * The job name depends on the command, and the adapter receives the native arguments to render
     * the document.
     */
    private void printDocument(String type, Map args) {
        PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
        String jobName = "QUAMELIA Document";
        if(type.equals("printTarget"))
            jobName = "QUAMELIA Target";
        PrintDocumentAdapter printAdapter = new CustomPrintDocumentAdapter(this, type, args);
        printManager.print(jobName, printAdapter, null);
    }

    /**
     * Sends the current status immediately after registering, so the native side does not wait for
     * the first broadcast.
     */
    private void _registerWifiReceiver() {
        Log.d(TAG, "_registerWifiReceiver");
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        this.registerReceiver(mWifiReceiver, filter);
        Map args = new HashMap<String, Object>();
        args.put("wifiConnected", isWifiConnected());
        args.put("wifiApEnabled", isWifiApEnabled());
        callToQt("network.status", args);
    }

    /**
     * Reports both flags as false after unregistering, since no further updates will arrive.
     */
    private void _unregisterWifiReceiver() {
        Log.d(TAG, "_unregisterWifiReceiver");
        this.unregisterReceiver(mWifiReceiver);
        Map args = new HashMap<String, Object>();
        args.put("wifiConnected", false);
        args.put("wifiApEnabled", false);
        callToQt("network.status", args);
    }

    /**
     * The flag check rejects a second registration of the same receiver. After that, the pause and
     * resume handlers keep the receiver in step with the foreground state.
     */
    private void registerWifiReceiver()  {
        validateUIThread();
        if (enableWifiReceiver) {
            Log.d(TAG, "unexpected call to registerWifiReceiver");
            return;
        }
        enableWifiReceiver = true;
        _registerWifiReceiver();
    }

    private void unregisterWifiReceiver()  {
        validateUIThread();
        if (!enableWifiReceiver) {
            Log.d(TAG, "unexpected call to unregisterWifiReceiver");
            return;
        }
        enableWifiReceiver = false;
        _unregisterWifiReceiver();
    }

    /**
     * True only when the active network exists, is of Wi-Fi type and is connected.
     */
    private boolean isWifiConnected() {
        validateUIThread();
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return (info != null && info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected());
    }

    /**
     * The constant order matters because getWifiApState indexes the constants by the integer
     * state.
     */
    public enum WIFI_AP_STATE { WIFI_AP_STATE_DISABLING, WIFI_AP_STATE_DISABLED, WIFI_AP_STATE_ENABLING, WIFI_AP_STATE_ENABLED, WIFI_AP_STATE_FAILED }

    /**
     * The state is read by reflection. Values above 10 are shifted down by 10, so a reported 13
     * maps to index 3, WIFI_AP_STATE_ENABLED. An out-of-range index or a failed reflective call is
     * caught and yields WIFI_AP_STATE_FAILED.
     */
    private WIFI_AP_STATE getWifiApState() {
        WifiManager manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        try {
            // hidden API, accessed via reflection
            Method method = manager.getClass().getMethod("getWifiApState");
            int state = ((Integer) method.invoke(manager));
            if(state > 10) {
                state = state - 10;
            }
            return WIFI_AP_STATE.class.getEnumConstants()[state];
        } catch (Exception e) {
            Log.e(this.getClass().toString(), "", e);
            return WIFI_AP_STATE.WIFI_AP_STATE_FAILED;
        }
    }

    /**
     * Only the ENABLED state counts as on; enabling, disabling and failed states report false.
     */
    private boolean isWifiApEnabled() {
        return getWifiApState() == WIFI_AP_STATE.WIFI_AP_STATE_ENABLED;
    }
}
