/*
 * Robolectric checks of the first-run path. The launcher entry opens the BOL list, which starts
 * the splash and, until the driver has agreed, the driver agreement; alarms are scheduled by then.
 * Agreeing stores the consent and opens settings. Backing out of the agreement, or leaving
 * settings without a driver name, sends the list an intent that closes it. Each test starts from
 * empty preferences, because Robolectric resets application state between tests.
 */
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

import java.io.IOException;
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
        // setup() runs create, start and resume, so every start the list makes at launch is
        // already recorded.
        EPDBolListActivity list = Robolectric.buildActivity(EPDBolListActivity.class, launch).setup().get();

        // getNextStartedActivity consumes starts in order: first the splash, then the agreement,
        // because no consent is stored yet.
        Intent splash = shadowOf(list).getNextStartedActivity();
        assertEquals(EPDSplashActivity.class.getName(), splash.getComponent().getClassName());
        Intent agreement = shadowOf(list).getNextStartedActivity();
        assertEquals(EPDAgreementActivity.class.getName(), agreement.getComponent().getClassName());
        assertEquals(EPDUtil.DRIVER_AGREEMENT, agreement.getStringExtra(EPDUtil.INTENT_EXTRA_AGREEMENT_URL));

        AlarmManager alarms = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // With default settings three alarms exist; ServiceTest shows that a pending-check
        // interval of 0 leaves two.
        assertEquals(3, shadowOf(alarms).getScheduledAlarms().size());

        EPDSplashActivity shown = Robolectric.buildActivity(EPDSplashActivity.class, splash).setup().get();
        // The main looper's clock is moved by hand: at 900 ms the splash is still open, and after
        // 100 ms more, 1000 ms in all, it has finished.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertFalse(shown.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(shown.isFinishing());
    }

    private static String started(android.app.Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    /** The page behind a file:///android_asset/ URL ships in the assets. */
    static void assertAssetPage(String url) throws IOException {
        // The asset path is the URL minus this prefix; open throws IOException when no such asset
        // exists, which fails the calling test.
        String prefix = "file:///android_asset/";
        assertTrue(url.startsWith(prefix));
        RuntimeEnvironment.getApplication().getAssets().open(url.substring(prefix.length())).close();
    }

    @Test
    public void driverAgreementStoresConsentAndOpensSettings() throws IOException {
        Intent it = new Intent(ctx, EPDAgreementActivity.class)
            .putExtra(EPDUtil.INTENT_EXTRA_AGREEMENT_URL, EPDUtil.DRIVER_AGREEMENT);
        EPDAgreementActivity agreement = Robolectric.buildActivity(EPDAgreementActivity.class, it).setup().get();
        WebView page = agreement.findViewById(R.id.agmt_html);
        assertEquals(EPDUtil.DRIVER_AGREEMENT, shadowOf(page).getLastLoadedUrl());
        assertAssetPage(EPDUtil.DRIVER_AGREEMENT);

        // The tap stores the consent flag, starts settings and finishes the agreement.
        agreement.findViewById(R.id.agmt_iagree).performClick();
        assertTrue(prefs().getBoolean(ctx.getString(R.string.prefkey_driver_agreement), false));
        assertEquals(EPDPreferencesActivity.class.getName(), started(agreement));
        assertTrue(agreement.isFinishing());

        // Agreed, with a driver name: the list opens no agreement or settings any more.
        prefs().edit().putString(ctx.getString(R.string.prefkey_driver_name), "Joe").commit();
        // With both consent and a name stored, the splash is the list's only start, which the
        // following null confirms.
        EPDBolListActivity list = Robolectric.buildActivity(EPDBolListActivity.class).setup().get();
        assertEquals(EPDSplashActivity.class.getName(), started(list));
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void backFromDriverAgreementClosesTheApp() {
        ActivityController<EPDBolListActivity> list = Robolectric.buildActivity(EPDBolListActivity.class).setup();
        Intent it = new Intent(ctx, EPDAgreementActivity.class)
            .putExtra(EPDUtil.INTENT_EXTRA_AGREEMENT_URL, EPDUtil.DRIVER_AGREEMENT);
        EPDAgreementActivity agreement = Robolectric.buildActivity(EPDAgreementActivity.class, it).setup().get();
        // Back does more than finish: it restarts the list with FLAG_ACTIVITY_CLEAR_TOP, and no
        // consent is stored.
        agreement.onBackPressed();
        Intent toList = shadowOf(agreement).getNextStartedActivity();
        assertEquals(EPDBolListActivity.class.getName(), toList.getComponent().getClassName());
        assertTrue((toList.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertFalse(prefs().getBoolean(ctx.getString(R.string.prefkey_driver_agreement), false));

        // Delivering that intent to the running list, as CLEAR_TOP would, finishes it and so
        // closes the app.
        list.newIntent(toList);
        assertTrue(list.get().isFinishing());
    }

    @Test
    public void settingsShowValuesAsTitles() {
        // A stored name must appear as the title of its own preference.
        prefs().edit().putString(ctx.getString(R.string.prefkey_driver_name), "Joe Driver").commit();
        ActivityController<EPDPreferencesActivity> settings = Robolectric.buildActivity(EPDPreferencesActivity.class).setup();
        PreferenceFragment fragment = (PreferenceFragment) settings.get().getFragmentManager()
            .findFragmentById(android.R.id.content);
        EditTextPreference name = (EditTextPreference) fragment.findPreference(ctx.getString(R.string.prefkey_driver_name));
        EditTextPreference email = (EditTextPreference) fragment.findPreference(ctx.getString(R.string.prefkey_driver_email));
        ListPreference post = (ListPreference) fragment.findPreference(ctx.getString(R.string.prefkey_interval_post));
        assertEquals("Joe Driver", name.getTitle());
        // The email is unset, so its title falls back to the label string.
        assertEquals(ctx.getString(R.string.w_Email), email.getTitle());
        // List defaults are stored as strings of seconds and shown by their entries.
        assertEquals("300", prefs().getString(ctx.getString(R.string.prefkey_interval_post), null));
        // The stored 300 seconds is shown as the entry for five minutes.
        assertEquals("Post every 5 minutes", post.getTitle());
        // Keys are looked up by resource name through getIdentifier, so a renamed key fails here;
        // each preference must show some title.
        String[] keys = {"prefkey_driver_phone", "prefkey_interval_delete", "prefkey_pending_check", "prefkey_decoding_effort"};
        for (String key : keys) {
            int id = ctx.getResources().getIdentifier(key, "string", ctx.getPackageName());
            assertTrue(key, fragment.findPreference(ctx.getString(id)).getTitle().length() > 0);
        }

        // Titles follow new values at once: 3600 seconds shows as the hourly entry.
        email.setText("joe@example.com");
        post.setValue("3600");
        assertEquals("joe@example.com", email.getTitle());
        assertEquals("Post every hour", post.getTitle());

        // Leaving settings with a name stored starts nothing.
        settings.pause().stop().destroy();
        assertNull(shadowOf(settings.get()).getNextStartedActivity());
    }

    @Test
    public void leavingSettingsWithoutNameClosesTheApp() {
        ActivityController<EPDPreferencesActivity> settings = Robolectric.buildActivity(EPDPreferencesActivity.class).setup();
        // Without a name, destroying settings starts the list with the FINISH extra set to true.
        settings.pause().stop().destroy();
        Intent toList = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(EPDBolListActivity.class.getName(), toList.getComponent().getClassName());
        assertTrue(toList.getBooleanExtra(EPDBolListActivity.FINISH, false));
    }
}
