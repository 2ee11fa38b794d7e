/*
 * Robolectric tests of app start-up. The launcher intent must lead to SplashActivity, which after
 * at least 4.5 s of real time starts ProjectListActivity and finishes. On the project list, the
 * usage-policy dialog stores "permission_chk_pop" when accepted and then shows the location
 * requests; refusing it closes the list. The tests share the default SharedPreferences and
 * Robolectric's record of the latest AlertDialog, so they reset that record before each new
 * launch. A last test checks how the global RxJava error hook treats undeliverable errors.
 */
package com.fenritix.maunzi.maunzilab.fitstandmain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.fenritix.maunzi.maunzilab.R;

import io.reactivex.exceptions.UndeliverableException;
import io.reactivex.plugins.RxJavaPlugins;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * The app is the Application that Robolectric created from the manifest; the preferences are
     * the same default store that the activities read.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * Runs the main-looper tasks that are due, so work posted by a click or a launch is done
     * before the asserts read the state.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void splashPlaysAtLeastFourAndAHalfSecondsThenOpensTheProjectList() throws Exception {
        // Robolectric builds the application class named in the manifest, and creating it must
        // already have set the static bleManager.
        assertTrue(app instanceof ApplicationManuziLAB);
        assertNotNull(ApplicationManuziLAB.bleManager);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());

        // The clock is read before setup, so the measured time includes the splash's own creation.
        long start = System.currentTimeMillis();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        Intent next = null;
        // Each turn sleeps 20 ms so that real time passes, then runs whatever the splash posted to
        // the main looper. The loop ends when a started activity is recorded or after 15 s; in the
        // second case next stays null and the class-name assert fails.
        while (next == null && System.currentTimeMillis() - start < 15000) {
            idle();
            Thread.sleep(20);
            next = shadowOf(splash).getNextStartedActivity();
        }

        // A loop that ends at 4520 ms passes; a start recorded at 4400 ms fails even though an
        // activity was started.
        assertTrue(System.currentTimeMillis() - start >= 4500);
        assertEquals(ProjectListActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void policyOkIsStoredThenTheLocationChecksRun() {
        // A fresh store has no "permission_chk_pop", so creating the list shows the policy dialog
        // first.
        ProjectListActivity list = Robolectric.buildActivity(ProjectListActivity.class).setup().get();
        AlertDialog policy = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(list.getString(R.string.permission_policy_pop_text), shadowOf(policy).getMessage().toString());

        policy.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // The default is false, so a true result proves that the OK click wrote the flag.
        assertTrue(prefs.getBoolean("permission_chk_pop", false));
        assertFalse(list.isFinishing());
        AlertDialog location = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(list.getString(R.string.background_location_req2), shadowOf(location).getMessage().toString());

        // Accepted once, the next launch goes straight to the location checks.
        ShadowAlertDialog.reset();
        // This second launch reads the same preferences that the first one wrote.
        Robolectric.buildActivity(ProjectListActivity.class).setup();
        assertEquals(list.getString(R.string.background_location_req2),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Fine location alone still asks for background location; with both nothing asks.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The dialog record is cleared before each launch, so a null further down can only mean
        // that this launch showed no dialog.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(ProjectListActivity.class).setup();
        assertEquals(list.getString(R.string.background_location_req2),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(ProjectListActivity.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void policyFinishClosesTheListAndAsksAgainNextTime() {
        ProjectListActivity list = Robolectric.buildActivity(ProjectListActivity.class).setup().get();

        // The negative button on the policy dialog, on a fresh store.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();

        assertTrue(list.isFinishing());
        // The default here is true, so a false result proves that an explicit false was stored
        // rather than no value.
        assertFalse(prefs.getBoolean("permission_chk_pop", true));
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(ProjectListActivity.class).setup();
        assertEquals(list.getString(R.string.permission_policy_pop_text),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /**
     * The uncaught-exception handler of the current thread is swapped so that anything the hook
     * rethrows there is captured instead of ending the test. The finally block restores the
     * previous handler.
     */
    @Test
    public void rxErrorHookCrashesOnlyOnProgrammingErrors() {
        AtomicReference<Throwable> crashed = new AtomicReference<>();
        Thread.UncaughtExceptionHandler previous = Thread.currentThread().getUncaughtExceptionHandler();
        Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> crashed.set(e));
        try {
            // An UndeliverableException that wraps an IOException is dropped: the handler receives
            // nothing.
            RxJavaPlugins.onError(new UndeliverableException(new IOException("link lost")));
            assertNull(crashed.get());

            IllegalStateException fault = new IllegalStateException("bug");
            // With an IllegalStateException as the cause, the handler receives that same cause
            // instance, not the wrapper.
            RxJavaPlugins.onError(new UndeliverableException(fault));
            assertSame(fault, crashed.get());
        } finally {
            Thread.currentThread().setUncaughtExceptionHandler(previous);
        }
    }
}
