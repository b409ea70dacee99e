// Stand-in for Qt for Android's host activity, which can't be had here: an Activity, nothing more.
package org.qtproject.qt.android.bindings;

import android.app.Activity;

/**
 * Qt for Android's QtActivity loads and starts the Qt application; this one adds nothing to
 * Activity, so no Qt code runs.
 */
public class QtActivity extends Activity {
}
