/*
 * Robolectric tests of the live wallpaper. The service is found through the wallpaper service
 * intent, its engine is created and given a 400 x 800 surface, and frames are drawn by calling the
 * engine's draw(Canvas) through reflection onto one shared bitmap, where red pixels are counted as
 * code. Preferences written before start() set what the engine builds; others, written between
 * frames, are checked to take effect on the next frame or to rebuild the grid. Whether the drawing
 * loop is running is read from the main looper's next scheduled task.
 */
package com.selravo.matrixeffect.services;

import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import com.selravo.matrixeffect.activities.PreferencesActivity;
import com.selravo.matrixeffect.utils.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// instrumented, so that the frames' clock is the looper's
@Config(instrumentedPackages = "com.selravo.matrixeffect")
public class MatrixWallpaperServiceTest {

    /**
     * The surface size matches the bitmap, so engine coordinates and pixel coordinates are the
     * same.
     */
    private static final int W = 400;
    private static final int H = 800;

    private final Context app = RuntimeEnvironment.getApplication();
    private final Bitmap screen = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
    /**
     * Set by start(); every helper except red() and code() needs it.
     */
    private WallpaperService.Engine engine;

    @Before
    public void colours() {
        // Blue background and red code let red() tell code from background in every test.
        Util.saveInPreferences(app, "backgroundColor", Color.BLUE);
        Util.saveInPreferences(app, "codeColor", Color.RED);
    }

    /** An empty grid: no column or row starts with code. */
    private void emptyGrid() {
        Util.saveInPreferences(app, "ratioStart", 0);
        Util.saveInPreferences(app, "ratioHStart", 0);
    }

    private void start() {
        engine = Robolectric.setupService(MatrixWallpaperService.class).onCreateEngine();
        // The size is given before any frame is drawn, so the engine knows a 400 x 800 surface.
        engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, W, H);
    }

    /** One frame onto the surface, as the host hands it to the engine. */
    private void frame() throws Exception {
        // getMethod finds only public methods; setAccessible lets the call go through even when
        // the engine's class is not public.
        Method draw = engine.getClass().getMethod("draw", Canvas.class);
        draw.setAccessible(true);
        draw.invoke(engine, new Canvas(screen));
    }

    private void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            // With the looper as the frames' clock, each frame sees 12 ms pass.
            shadowMainLooper().idleFor(Duration.ofMillis(12));
            frame();
        }
    }

    private static boolean red(int pixel) {
        return Color.red(pixel) > 127 && Color.green(pixel) < 64;
    }

    /** Pixels drawn in the code colour (red) within [x0, x1) x [y0, y1). */
    private int code(int x0, int y0, int x1, int y1) {
        int[] pixels = new int[(x1 - x0) * (y1 - y0)];
        // The rectangle is read row by row with a stride of its width; code(120, 0, 200, 400), for
        // example, reads 80 x 400 = 32000 pixels.
        screen.getPixels(pixels, 0, x1 - x0, x0, y0, x1 - x0, y1 - y0);
        int n = 0;
        for (int pixel : pixels) {
            if (red(pixel)) n++;
        }
        return n;
    }

    private void touch(int action, float x, float y) {
        // Down time and event time are both 0, so every touch in a test happens at the same
        // instant.
        engine.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void thePickerFindsTheWallpaperThatDrawsCodeInTheSetColours() throws Exception {
        ResolveInfo found = app.getPackageManager().queryIntentServices(
                new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA).get(0);
        WallpaperInfo info = new WallpaperInfo(app, found);
        assertEquals(MatrixWallpaperService.class.getName(), info.getServiceName());
        assertEquals(PreferencesActivity.class.getName(), info.getSettingsActivity());

        Util.saveInPreferences(app, "codeMinSpeed", 1);
        start();
        // every line ends within 50 frames at this speed, so code after 200 frames is replaced code
        frames(200);
        assertTrue(code(0, 0, W, H) > 200);
        int[] pixels = new int[W * H];
        screen.getPixels(pixels, 0, W, 0, 0, W, H);
        int background = 0;
        int heads = 0;
        for (int pixel : pixels) {
            if (pixel == Color.BLUE) background++;
            // Pixels counted as background must be exactly blue; pixels with both green and blue
            // above 200 are counted as heads, which red code pixels never are.
            if (Color.green(pixel) > 200 && Color.blue(pixel) > 200) heads++;
        }
        assertTrue(background > W * H / 2);
        assertTrue(heads > 0);
    }

    @Test
    public void theLoopRunsWhileVisibleAndStopsWhenHiddenOrGone() {
        start();
        shadowMainLooper().idleFor(Duration.ofMillis(100));
        // After 100 ms, a pending task shows the frame loop is running.
        assertNotEquals(Duration.ZERO, shadowMainLooper().getNextScheduledTaskTime());
        engine.onVisibilityChanged(false);
        shadowMainLooper().idle();
        // Once hidden, the loop leaves nothing scheduled; becoming visible schedules it again, and
        // destroying the surface stops it for good.
        assertEquals(Duration.ZERO, shadowMainLooper().getNextScheduledTaskTime());
        engine.onVisibilityChanged(true);
        shadowMainLooper().idle();
        assertNotEquals(Duration.ZERO, shadowMainLooper().getNextScheduledTaskTime());
        engine.onSurfaceDestroyed(engine.getSurfaceHolder());
        shadowMainLooper().idleFor(Duration.ofMillis(100));
        assertEquals(Duration.ZERO, shadowMainLooper().getNextScheduledTaskTime());
    }

    @Test
    public void touchRebuildsTheCodeUpToTheFingerAndReleaseForgetsIt() throws Exception {
        emptyGrid();
        Util.saveInPreferences(app, "overlap", false);
        Util.saveInPreferences(app, "codeLengthMin", 24);
        // The grid is empty, overlap is off, lines are at least 24 characters long and the touch
        // image is hidden, so the first frame has no red at all.
        Util.saveInPreferences(app, "showTouch", false);
        start();
        frame();
        assertEquals(0, code(0, 0, W, H));

        // frames drawn at one instant add no character, so they show only the touch's text
        touch(MotionEvent.ACTION_DOWN, 200, 400);
        frame();
        // More than 100 red pixels must lie in the band above and left of the finger, more than 50
        // in the rows just above it to its left, and none below and right of (240, 460).
        assertTrue(code(120, 0, 200, 400) > 100);
        assertTrue(code(0, 280, 200, 360) > 50);
        assertEquals(0, code(240, 460, W, H));
        Bitmap first = screen.copy(Bitmap.Config.ARGB_8888, false);

        touch(MotionEvent.ACTION_MOVE, 200, 400);
        frame();
        // A move to the same point redraws exactly the same picture.
        assertTrue(first.sameAs(screen));

        touch(MotionEvent.ACTION_UP, 200, 400);
        touch(MotionEvent.ACTION_DOWN, 200, 400);
        frame();
        // Releasing and pressing again at the same point gives a different picture, so the rebuilt
        // code was dropped on release.
        assertFalse(first.sameAs(screen));

        // the touch image, tinted with the code colour, beside the rebuilt code
        assertFalse(red(screen.getPixel(250, 420)));
        Util.saveInPreferences(app, "showTouch", true);
        frame();
        // Pixel (250, 420) turns red only once showTouch is set, and without restarting the
        // engine.
        assertTrue(red(screen.getPixel(250, 420)));
    }

    @Test
    public void aChangeOfAGridKeyRebuildsTheGridOtherKeysApplyOnTheNextFrame() throws Exception {
        emptyGrid();
        start();
        // While ratioStart is still 0, setting ratioRegeneration to 100 leaves five frames with no
        // code.
        Util.saveInPreferences(app, "ratioRegeneration", 100);
        frames(5);
        assertEquals(0, code(0, 0, W, H));

        // Changing ratioStart to 100 makes code appear within 20 frames.
        Util.saveInPreferences(app, "ratioStart", 100);
        frames(20);
        assertTrue(code(0, 0, W, H) > 0);

        Util.saveInPreferences(app, "codeColor", Color.GREEN);
        // With green as the code colour, the very next frame has no red pixels.
        frame();
        assertEquals(0, code(0, 0, W, H));
    }

    @Test
    public void drawsTheChosenPictureBehindTheCode() throws Exception {
        File picture = File.createTempFile("picture", ".png");
        // A 10 x 10 yellow PNG is written to a temporary file for the engine to load.
        Bitmap yellow = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        yellow.eraseColor(Color.YELLOW);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            yellow.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        emptyGrid();
        Util.saveInPreferences(app, "wallpaperPath", picture.getPath());
        Util.saveInPreferences(app, "wallpaperImg", true);
        start();
        frame();
        assertEquals(Color.YELLOW, screen.getPixel(W / 2, H / 2));
        // Both the centre and the bottom-right corner are yellow, so the small picture covers the
        // whole 400 x 800 surface.
        assertEquals(Color.YELLOW, screen.getPixel(W - 1, H - 1));

        Util.saveInPreferences(app, "wallpaperImg", false);
        frame();
        // Switching the picture off brings the blue background back on the next frame.
        assertEquals(Color.BLUE, screen.getPixel(W / 2, H / 2));
    }
}
