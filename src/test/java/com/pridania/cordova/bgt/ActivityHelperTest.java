/*
 * Checks that ActivityHelper.forceActivityStart starts the app's launcher activity with a
 * forceReload extra and three intent flags. Robolectric's package manager is given the launcher
 * first, so the helper has something to resolve.
 */
package com.pridania.cordova.bgt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivityHelperTest {

  @Test
  public void forceActivityStartLaunchesTheAppsLauncherWithForceReload() {
    Application app = RuntimeEnvironment.getApplication();
    // The app's launcher, as installing the app would register it.
    ComponentName launcher = new ComponentName(app, "nl.ixdavia.plugins.nativekeyboard.MainActivity");
    IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
    filter.addCategory(Intent.CATEGORY_LAUNCHER);
    // Register both the activity and its MAIN/LAUNCHER filter, or the package manager has no
    // launcher to find for this package.
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);

    ActivityHelper.forceActivityStart(app);

    // Robolectric records started intents instead of launching them; this takes the one the helper
    // just sent.
    Intent started = shadowOf(app).getNextStartedActivity();
    assertEquals(launcher, started.getComponent());
    assertTrue(started.getBooleanExtra("forceReload", false));
    // Masking keeps only these three bits, so the check passes whatever other flags the helper
    // also sets.
    int flags = Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_FROM_BACKGROUND;
    assertEquals(flags, started.getFlags() & flags);
  }
}
