/*
 * Launches the app under Robolectric with native graphics, so drawing produces real pixels, and
 * reports on three entry points. It builds the manifest's launcher activity, draws its content
 * view thirty times while advancing the main looper, and prints the view class, size and dominant
 * colours. It then reads the first wallpaper service's metadata, opens its settings activity and
 * lists the top-level titles. Finally it drives the service's engine for a hundred frames on
 * 480x800 and saves the last picture as a PNG.
 */
package com.selravo.matrixeffect;

import android.app.Activity;
import android.app.WallpaperInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.service.wallpaper.WallpaperService;
import android.view.View;
import android.view.ViewGroup;

import com.selravo.matrixeffect.activities.TestActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

/**
 * Starts the app under Robolectric through its three real starts and prints what each shows:
 * mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = "com.selravo.matrixeffect")
public class AppStart {

    /**
     * Counts pixels per RGB value and reports how many distinct colours appear and the three most
     * frequent.
     */
    private static String colours(Bitmap screen) {
        Map<String, Integer> counts = new HashMap<>();
        for (int x = 0; x < screen.getWidth(); x++) {
            for (int y = 0; y < screen.getHeight(); y++) {
                // Masking with 0xFFFFFF drops alpha, so pixels that differ only in alpha count as
                // one colour.
                counts.merge(String.format("#%06X", screen.getPixel(x, y) & 0xFFFFFF), 1, Integer::sum);
            }
        }
        return counts.size() + " colours, most drawn " + counts.entrySet().stream()
                .sorted((a, b) -> b.getValue() - a.getValue()).limit(3)
                .map(e -> e.getKey() + " x" + e.getValue()).reduce((a, b) -> a + ", " + b).get();
    }

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup runs create, start, post-create and resume, and makes the activity visible.
        Activity preview = Robolectric.buildActivity(TestActivity.class, launcher).setup().get();
        View view = ((ViewGroup) preview.findViewById(android.R.id.content)).getChildAt(0);
        Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 30; i++) {
            // Advancing the looper clock by 12 ms lets delayed posts due by then run before each
            // frame is drawn.
            shadowMainLooper().idleFor(Duration.ofMillis(12));
            view.draw(new Canvas(screen));
        }
        System.out.println("launcher: " + launcher.getComponent().getShortClassName() + " shows "
                + view.getClass().getSimpleName() + " " + view.getWidth() + "x" + view.getHeight()
                + ", after 30 frames " + colours(screen));

        // GET_META_DATA is needed because WallpaperInfo reads the service's wallpaper XML from its
        // metadata; get(0) takes the first declared service.
        ResolveInfo wallpaper = app.getPackageManager().queryIntentServices(
                new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA).get(0);
        WallpaperInfo info = new WallpaperInfo(app, wallpaper);
        PreferenceActivity settings = (PreferenceActivity) Robolectric.buildActivity(
                Class.forName(info.getSettingsActivity()).asSubclass(Activity.class),
                new Intent().setComponent(new ComponentName(app, info.getSettingsActivity()))).setup().get();
        StringBuilder titles = new StringBuilder();
        // Only direct children of the root screen are listed.
        for (int i = 0; i < settings.getPreferenceScreen().getPreferenceCount(); i++) {
            Preference pref = settings.getPreferenceScreen().getPreference(i);
            titles.append("\n  ").append(pref.getTitle());
        }
        System.out.println("wallpaper picker's settings: " + info.getSettingsActivity() + titles);

        WallpaperService service = Robolectric.setupService(
                Class.forName(info.getServiceName()).asSubclass(WallpaperService.class));
        WallpaperService.Engine engine = service.onCreateEngine();
        // Reports a 480x800 surface to the engine before drawing, matching the bitmap made below.
        engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, 480, 800);
        // getMethod finds only a public draw(Canvas) on the engine class or its supertypes;
        // setAccessible lets it be invoked even when that class is not public.
        Method draw = engine.getClass().getMethod("draw", Canvas.class);
        draw.setAccessible(true);
        screen = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 100; i++) {
            shadowMainLooper().idleFor(Duration.ofMillis(12));
            draw.invoke(engine, new Canvas(screen));
        }
        // The path is relative to the working directory, so target must already exist.
        try (FileOutputStream out = new FileOutputStream("target/wallpaper.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wallpaper " + info.getServiceName() + ": after 100 frames on 480x800 "
                + colours(screen) + " (target/wallpaper.png)");
    }
}
