package com.galritra.na.epod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    @Test
    public void launcherShowsSplashAndAgreementAndSchedulesAlarms() {
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        assertEquals(EPDBolListActivity.class.getName(), launch.getComponent().getClassName());
        EPDBolListActivity list = Robolectric.buildActivity(EPDBolListActivity.class, launch).setup().get();

        Intent splash = shadowOf(list).getNextStartedActivity();
        assertEquals(EPDSplashActivity.class.getName(), splash.getComponent().getClassName());
        Intent agreement = shadowOf(list).getNextStartedActivity();
        assertEquals(EPDAgreementActivity.class.getName(), agreement.getComponent().getClassName());
        assertEquals(EPDUtil.DRIVER_AGREEMENT, agreement.getStringExtra(EPDUtil.INTENT_EXTRA_AGREEMENT_URL));

        AlarmManager alarms = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        assertEquals(3, shadowOf(alarms).getScheduledAlarms().size());

        EPDSplashActivity shown = Robolectric.buildActivity(EPDSplashActivity.class, splash).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertFalse(shown.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(shown.isFinishing());
    }
}
