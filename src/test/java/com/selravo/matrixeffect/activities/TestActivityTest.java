/*
 * Robolectric tests that start the app from its launch intent and check four things: the first
 * child of the activity's content frame draws the code effect and reacts to touch, drawing is
 * rescheduled when its surface comes back, an interstitial follows the resume count and the
 * network state, and each screen logs its name. Preferences are written before launch() so the
 * view reads them when it is built. Ad and analytics activity is checked by counting ShadowLog
 * messages under the "Ads" and "Analytics" tags, which the ad and tracker classes write.
 */
package com.selravo.matrixeffect.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.selravo.matrixeffect.utils.Util;
import com.selravo.matrixeffect.utils.UtilAds;
import com.selravo.matrixeffect.views.MatrixView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = "com.selravo.matrixeffect")
public class TestActivityTest {

    /**
     * The application context used for preferences, the package manager and the connectivity
     * service.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void noInterstitialYet() {
        // The interstitial is held in a static field, so it is cleared before each test; otherwise
        // an ad loaded in one test could be counted in another.
        UtilAds.INTERSTITIAL_AD = null;
    }

    private ActivityController<TestActivity> launch() {
        // Building from the launch intent checks the manifest as well: the next line requires
        // TestActivity to be the launcher, and setup() then runs create, start and resume so the
        // view is laid out.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(TestActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(TestActivity.class, launcher).setup();
    }

    private static long logs(String tag, String start) {
        // Counts this test's logged messages for one tag that begin with the given prefix.
        return ShadowLog.getLogsForTag(tag).stream().filter(l -> l.msg.startsWith(start)).count();
    }

    /**
     * Counts the pixels in [x0, x1) x [y0, y1) with red above 127 and green below 64, which are
     * the red code colour; the blue background has a red channel of 0 and is never counted.
     */
    private static int code(Bitmap screen, int x0, int y0, int x1, int y1) {
        int n = 0;
        for (int x = x0; x < x1; x++) {
            for (int y = y0; y < y1; y++) {
                int pixel = screen.getPixel(x, y);
                if (Color.red(pixel) > 127 && Color.green(pixel) < 64) n++;
            }
        }
        return n;
    }

    @Test
    public void thePreviewShowsTheEffectAndTakesTouches() {
        Util.saveInPreferences(app, "backgroundColor", Color.BLUE);
        Util.saveInPreferences(app, "codeColor", Color.RED);
        // Both ratios at 0 give an empty grid, and showTouch off hides the touch image, so any red
        // that appears after the touch comes from the touch alone.
        Util.saveInPreferences(app, "ratioStart", 0);
        Util.saveInPreferences(app, "ratioHStart", 0);
        Util.saveInPreferences(app, "showTouch", false);
        TestActivity activity = launch().get();
        View view = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(view instanceof MatrixView);
        // At least 200 px each way keeps the sampled pixel (10, 10) and the touch at (100, 160)
        // inside the view.
        assertTrue(view.getWidth() >= 200 && view.getHeight() >= 200);

        Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(screen));
        assertEquals(Color.BLUE, screen.getPixel(10, 10));
        assertEquals(0, code(screen, 0, 0, screen.getWidth(), screen.getHeight()));

        // A true result means the view consumed the press at (100, 160).
        assertTrue(view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 160, 0)));
        view.draw(new Canvas(screen));
        // The strip x 40 to 100, y 0 to 160 lies above and to the left of the finger, and it must
        // now hold more than 50 red pixels.
        assertTrue(code(screen, 40, 0, 100, 160) > 50);
    }

    @Test
    public void thePreviewDrawsAgainWhenItsSurfaceComesBack() {
        MatrixView view = (MatrixView) ((ViewGroup) launch().get().findViewById(android.R.id.content)).getChildAt(0);
        view.surfaceDestroyed(view.getHolder());
        shadowMainLooper().idleFor(Duration.ofSeconds(1));
        // A zero next-task time means nothing is scheduled on the main looper, so drawing stopped
        // with the surface.
        assertEquals(Duration.ZERO, shadowMainLooper().getNextScheduledTaskTime());

        view.surfaceCreated(view.getHolder());
        shadowMainLooper().idleFor(Duration.ofSeconds(1));
        // After the surface is created again, a task is pending at a later time, which shows the
        // loop restarted.
        assertTrue(shadowMainLooper().getNextScheduledTaskTime().compareTo(Duration.ZERO) > 0);
    }

    @Test
    public void theInterstitialIsShownOnTheFourthScreenViewWhenOnline() {
        // setup() counts as the first resume; two more give three screen views without an ad, and
        // the third pause/resume (the fourth view) logs one.
        ActivityController<TestActivity> screen = launch();
        screen.pause().resume();
        screen.pause().resume();
        assertEquals(0, logs("Ads", "interstitial shown"));
        screen.pause().resume();
        assertEquals(1, logs("Ads", "interstitial shown"));

        // counted again from zero, and not shown offline
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // The active network is saved and then removed, so connectivity checks see the device
        // offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        for (int i = 0; i < 5; i++) screen.pause().resume();
        assertEquals(1, logs("Ads", "interstitial shown"));
        // Once the network is restored, the first resume after the five offline ones shows the
        // second interstitial.
        shadowOf(cm).setActiveNetworkInfo(online);
        screen.pause().resume();
        assertEquals(2, logs("Ads", "interstitial shown"));
    }

    @Test
    public void eachScreenSendsItsNameToAnalytics() {
        launch();
        Robolectric.buildActivity(PreferencesActivity.class).setup();
        // Each activity logs exactly one screen view under its own name.
        assertEquals(1, logs("Analytics", "screen view: Test4"));
        assertEquals(1, logs("Analytics", "screen view: Prefs4"));
    }
}
