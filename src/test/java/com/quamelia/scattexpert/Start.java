/*
 * A manual entry point for a single run, not a check: it asserts nothing, replays Qt's start-up
 * commands in the order Qt sends them, and then prints every recorded call from Java to Qt.
 */
package com.quamelia.scattexpert;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The start (not a test): does the hosts' part. Android launches MainActivity, with a VIEW intent
 * for the file given as -Dfile; Qt, once up, sends what it sends; each call Java made to Qt is
 * printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        String file = System.getProperty("file");
        // Without -Dfile the app starts as it would from the launcher. A relative path is made
        // absolute first, so the file URI names the real file.
        Intent intent = file == null ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(file).getAbsoluteFile()));
        Robolectric.buildActivity(MainActivity.class, intent).setup();

        MainActivity.callFromQt("qtInitialized", new HashMap());
        Map args = new HashMap<String, Object>();
        args.put("path", RuntimeEnvironment.getApplication().getFilesDir().getPath());
        MainActivity.callFromQt("checkPendingIntents", args);
        MainActivity.callFromQt("hideSplashScreen", new HashMap());
        // The commands post their UI work, so the looper is idled before printing; otherwise
        // messages sent from that posted work would not yet be recorded.
        shadowOf(Looper.getMainLooper()).idle();

        ShadowMainActivity.calls.forEach(call -> System.out.println("Java -> Qt: " + call));
    }
}
