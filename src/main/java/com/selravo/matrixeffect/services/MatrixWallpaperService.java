/*
 * Runs a live wallpaper that animates vertical code lines, and optionally horizontal ones, over a
 * solid color or a scaled image. The surface is cut into square cells, and a SparseArray holds a
 * list of Lines per column and per row; generateColumns rebuilds these lists when the surface size
 * or a listed preference changes. While the wallpaper is visible, a Handler loop calls draw()
 * every refreshRate ms. Each frame re-reads preferences, draws every line, drops finished ones,
 * spawns followers and refills empty slots. Touches rebuild the lines under the finger.
 */
package com.selravo.matrixeffect.services;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.selravo.matrixeffect.R;
import com.selravo.matrixeffect.model.Chars;
import com.selravo.matrixeffect.model.HLine;
import com.selravo.matrixeffect.model.Line;
import com.selravo.matrixeffect.utils.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MatrixWallpaperService extends WallpaperService {

    /**
     * Static, so one flag serves every engine in the process. True makes configurePrefs rescale
     * the wallpaper image, and it is cleared only after a scale succeeds.
     */
    public static boolean REFRESH_BITMAP = true;

    @Override
    public WallpaperService.Engine onCreateEngine() {
        return new MatrixWallpaperEngine();
    }

    private class MatrixWallpaperEngine extends WallpaperService.Engine
            implements SharedPreferences.OnSharedPreferenceChangeListener {

        private final Handler handler = new Handler();

        /**
         * The only callback posted to the handler; draw() removes pending copies before reposting,
         * so at most one frame is queued.
         */
        private final Runnable drawRunner = new Runnable() {
            @Override
            public void run() {
                draw();
            }
        };
        private Paint bgPaint = new Paint();
        private Paint alphaPaint = new Paint();
        private Paint txtPaint = new Paint();
        private Paint headPaint = new Paint();
        private Paint touchPaint = new Paint();
        private int width;
        private int height;
        /**
         * Pixel size of one square cell in both directions: x / cellSize is a column index and y /
         * cellSize a row index. generateColumns divides by it, so codeSize must be at least 1.
         */
        private int cellSize = 40;
        private boolean visible = true;
        private long startTime = 0;
        /**
         * Spawn thresholds compared with a random float; a line appears only when the float
         * exceeds them. Each is set to (100 - percent) / 100, so ratioStart 40 gives 0.6.
         */
        private float START_RATIO = 0.6f;
        private float COMPLETE_RATIO = 0.42f;

        private float START_H_RATIO = 0.8f;
        private float COMPLETE_H_RATIO = 0.65f;

        private boolean HORIZONTAL_COL = true;
        private float codeSize = 40;
        private int marginLeft = 3;
        private long refreshRate = 12;
        /**
         * Per-line speed multipliers. A line's ms per character is refreshRate times the picked
         * entry, e.g. 12 * 6 = 72 ms.
         */
        public final long[] SPEEDS = new long[]{
                6, 13, 2, 6, 11, 1, 6, 4, 11, 11, 3, 8, 6, 6, 11, 9, 1, 9, 8, 15,
                3, 8, 3, 1, 3, 7, 13, 4, 1, 5, 10, 1, 11, 9, 15, 2, 1, 4, 13};
        private int codeMinSpeed = 11;
        private long[] filteredSpeeds = SPEEDS;
        /**
         * Both generators pass this to Util.randomDifferent and then overwrite it, so vertical and
         * horizontal lines share it.
         */
        private long lastSpeed = -1;

        private int colCount;
        private int rowCount;
        private int maxCols;
        private int maxColsH;

        /**
         * Maps column index to the lines currently in that column, never more than two. Every key
         * 0..colCount-1 is put in order, so key i also sits at index i; draw and
         * completeEmptyColumns rely on this when they mix get(i) with setValueAt(i). hColumns does
         * the same for rows.
         */
        private SparseArray<List<Line>> columns;
        private SparseArray<List<Line>> hColumns;

        private Bitmap bmpTouch = BitmapFactory.decodeResource(getResources(), R.drawable.touch);
        private boolean touch = false;
        private float xTouch = -1;
        private float yTouch = -1;

        /**
         * Holds the characters last given to each touched column during a drag. They are reused
         * while the finger stays on the same row, so the column does not re-randomize on every
         * move event.
         */
        private SparseArray<List<String>> touchColumns = new SparseArray<List<String>>();
        private SparseArray<List<String>> hTouchColumns = new SparseArray<List<String>>();

        private boolean showTouch;
        private boolean touchMatrix;
        private boolean multicodes;
        private boolean overlap;

        private Bitmap wallpaperBitmap;
        private Typeface matrixTypeface;
        private String bitmapPath;


        public MatrixWallpaperEngine() {
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).registerOnSharedPreferenceChangeListener(this);

            bgPaint.setStyle(Paint.Style.FILL);

            alphaPaint.setStyle(Paint.Style.FILL);

            txtPaint.setAntiAlias(true);
            txtPaint.setStyle(Paint.Style.FILL);
            txtPaint.setTextSize(codeSize);

            // Copied from txtPaint before any preference is read, so it stays white;
            // configurePrefs only updates its size and typeface.
            headPaint = new Paint(txtPaint);
            headPaint.setColor(Color.WHITE);

            configurePrefs();
            // The first frame runs later on the looper; draw() paints nothing while lockCanvas
            // returns null.
            handler.post(drawRunner);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // A destroyed engine stops rebuilding its grid on preference changes.
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            this.visible = visible;
            if (visible) {
                handler.post(drawRunner);
            } else {
                handler.removeCallbacks(drawRunner);
            }
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            // Clearing visible also keeps a draw() already in progress from reposting.
            this.visible = false;
            handler.removeCallbacks(drawRunner);
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            this.width = width;
            this.height = height;

            // This discards every current line, because the column and row counts depend on the
            // size. The width and height fields are set first because the generators clamp against
            // them.
            generateColumns(width, height);

            super.onSurfaceChanged(holder, format, width, height);
        }

        @Override
        public void onTouchEvent(MotionEvent e) {
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    if (touchMatrix) {
                        // The span is set by half the bitmap width. With a 120 px bitmap, x = 500
                        // and cellSize 40, start 440 and end 560 give columns 11 to 14 and middle
                        // 12. lim is 1, so subVal becomes 11, plusVal becomes 13, and columns 11
                        // and 12 are rebuilt.
                        int pos = -bmpTouch.getWidth() / 2;
                        float start = e.getX() + pos;
                        float end = e.getX() - pos;
                        int touchSize = 3;
                        int lim = touchSize / 2;
                        int startVal = (int) (start / cellSize);
                        int endVal = (int) (end / cellSize);
                        int middleVal = (startVal + endVal) / 2;
                        int subVal = middleVal;
                        int plusVal = middleVal;
                        for (int i = 0; i < lim; i++) {
                            if (subVal >= startVal) {
                                subVal--;
                            }
                        }
                        for (int i = 0; i < lim; i++) {
                            if (plusVal <= endVal) {
                                plusVal++;
                            }
                        }
                        for (int i = subVal; i < plusVal; i++) {
                            List<Line> lines = columns.get(i);
                            // Indices outside the grid have no entry and are skipped. An existing
                            // list is emptied so the touched line replaces everything in that
                            // column.
                            if (lines != null) {
                                lines.clear();
                            } else {
                                continue;
                            }
                            Line line = generateColumn(i);
                            // The finger's row sets the starting size: y = 410 with cellSize 40
                            // gives 10 characters, so the head is at 400 at once.
                            int limit = (int) (e.getY() / cellSize);
                            List<String> c = touchColumns.get(i);
                            // A cached list of the same length is reused. A first touch or a new
                            // row draws fresh random characters and caches a copy, since the
                            // line's own list keeps growing as it draws.
                            if (c == null || c.isEmpty() || c.size() != limit) {
                                line.addRandomChars(limit);
                                List<String> cm = new ArrayList<String>();
                                cm.addAll(line.chars());
                                touchColumns.put(i, cm);
                            } else if (c.size() == limit) {
                                line.addChars(c);
                            }
                            lines.add(line);
                        }


                        // The same span logic on the y axis picks rows, and the finger's x column
                        // sets how many characters each horizontal line starts with.
                        if (HORIZONTAL_COL) {
                            pos = -bmpTouch.getWidth() / 2;
                            start = e.getY() + pos;
                            end = e.getY() - pos;
                            touchSize = 3;
                            lim = touchSize / 2;
                            startVal = (int) (start / cellSize);
                            endVal = (int) (end / cellSize);
                            middleVal = (startVal + endVal) / 2;
                            subVal = middleVal;
                            plusVal = middleVal;
                            for (int i = 0; i < lim; i++) {
                                if (subVal >= startVal) {
                                    subVal--;
                                }
                            }
                            for (int i = 0; i < lim; i++) {
                                if (plusVal <= endVal) {
                                    plusVal++;
                                }
                            }
                            for (int i = subVal; i < plusVal; i++) {
                                List<Line> lines = hColumns.get(i);
                                if (lines != null) {
                                    lines.clear();
                                } else {
                                    continue;
                                }
                                Line line = generateHColumn(i);
                                int limit = (int) (e.getX() / cellSize);
                                List<String> c = hTouchColumns.get(i);
                                if (c == null || c.isEmpty() || c.size() != limit) {
                                    line.addRandomChars(limit);
                                    List<String> cm = new ArrayList<String>();
                                    cm.addAll(line.chars());
                                    hTouchColumns.put(i, cm);
                                } else if (c.size() == limit) {
                                    line.addChars(c);
                                }
                                lines.add(line);
                            }
                        }
                    }
                    touch = true;
                    // Top-left corner that centers the touch bitmap on the finger.
                    xTouch = e.getX() - bmpTouch.getWidth() / 2;
                    yTouch = e.getY() - bmpTouch.getHeight() / 2;
                    break;
                case MotionEvent.ACTION_UP:
                    // Dropping the caches makes the next touch pick new random characters.
                    touchColumns.clear();
                    hTouchColumns.clear();
                    touch = false;
                    break;
            }

        }

        /**
         * Reads the grid-shaping preferences before sizing, so a change that arrives through
         * onSharedPreferenceChanged takes effect even before the next configurePrefs run.
         */
        private void generateColumns(int w, int h) {
            Util.CODE_LENGTH_MIN = Util.getPreferenceValue("codeLengthMin", 2, getApplicationContext());
            Util.CODE_LENGTH_MAX = Util.getPreferenceValue("codeLengthMax", 25, getApplicationContext());

            codeSize = Util.getPreferenceValue("codeSize", 40, getApplicationContext());

            codeMinSpeed = Util.getPreferenceValue("codeMinSpeed", 11, getApplicationContext());
            filteredSpeeds = Util.filterArray(SPEEDS, codeMinSpeed);

            START_RATIO = (100 - Util.getPreferenceValue("ratioStart", 40, getApplicationContext())) / 100.0f;
            START_H_RATIO = (100 - Util.getPreferenceValue("ratioHStart", 20, getApplicationContext())) / 100.0f;
            HORIZONTAL_COL = Util.getPreferenceValue("horizontalCol", true, getApplicationContext());

            // The surface size may have changed, so the scaled wallpaper image is rebuilt on the
            // next frame.
            REFRESH_BITMAP = true;

            cellSize = (int) codeSize;

            // Integer division drops partial cells: a 1080 x 1920 surface with cellSize 40 gives
            // 27 columns and 48 rows.
            colCount = w / cellSize; // cols
            rowCount = h / cellSize; // rows
            maxCols = colCount;

            columns = new SparseArray<List<Line>>();
            int nbCols = 0;
            for (int i = 0; i < colCount; ++i) {
                // A column gets a starting line only when the random float beats START_RATIO. The
                // other columns get an empty list, so every index has a key.
                if (Util.RANDOM.nextFloat() > START_RATIO && nbCols <= maxCols) {
                    List<Line> lines = new ArrayList<Line>();
                    lines.add(generateColumn(i));
                    columns.put(i, lines);
                    nbCols++;
                } else {
                    columns.put(i, new ArrayList<Line>());
                }
            }

            hColumns = new SparseArray<List<Line>>();
            nbCols = 0;
            maxColsH = rowCount;
            // With horizontal lines off, hColumns stays empty and the horizontal loops do nothing.
            if (HORIZONTAL_COL) {
                for (int i = 0; i < rowCount; ++i) {
                    if (Util.RANDOM.nextFloat() > START_H_RATIO && nbCols <= maxColsH) {
                        List<Line> lines = new ArrayList<Line>();
                        lines.add(generateHColumn(i));
                        hColumns.put(i, lines);
                        nbCols++;
                    } else {
                        hColumns.put(i, new ArrayList<Line>());
                    }
                }
            }
        }

        /**
         * Builds a vertical line for column i that starts at the top and may grow through rowCount
         * cells. Its length comes from the Util bounds, and its speed from the filtered table
         * scaled by refreshRate.
         */
        private Line generateColumn(int i) {
            int bottom = 0;
            int length = Util.RANDOM.nextInt(Util.CODE_LENGTH_MAX - Util.CODE_LENGTH_MIN) + Util.CODE_LENGTH_MIN;
            long speed = Util.randomDifferent(filteredSpeeds, lastSpeed);
            lastSpeed = speed;
            int limit = rowCount;
            int left = i * cellSize + marginLeft;
            // Shifts x by a random offset, clamps it to 0 on the left, and moves it to width when
            // a glyph would cross the right edge.
            if (overlap) {
                int val = Util.RANDOM.nextInt(Util.OVERLAP_VALUE.length);
                left = left + Util.OVERLAP_VALUE[val];
                if (left < 0) {
                    left = 0;
                }
                if (left + codeSize > width) {
                    left = width;
                }
            }
            return new Line(length, cellSize, left, bottom * cellSize, limit * cellSize, refreshRate * speed);
        }

        /**
         * Row counterpart: the baseline y is i * cellSize, the line may grow across colCount
         * cells, and overlap shifts and clamps y against height.
         */
        private Line generateHColumn(int i) {
            int left = 0;
            int bottom = i * cellSize;
            int length = Util.RANDOM.nextInt(Util.CODE_LENGTH_MAX - Util.CODE_LENGTH_MIN) + Util.CODE_LENGTH_MIN;
            long speed = Util.randomDifferent(filteredSpeeds, lastSpeed);
            lastSpeed = speed;
            int limit = colCount;
            if (overlap) {
                int val = Util.RANDOM.nextInt(Util.OVERLAP_VALUE.length);
                bottom = bottom + Util.OVERLAP_VALUE[val];
                if (bottom < 0) {
                    bottom = 0;
                }
                if (bottom + codeSize > height) {
                    bottom = height;
                }
            }
            return new HLine(length, cellSize, left, bottom, limit * cellSize, refreshRate * speed);
        }

        private void draw() {
            SurfaceHolder holder = getSurfaceHolder();
            Canvas c = null;
            try {
                // lockCanvas returns null while no surface is available. Nothing is painted then,
                // but the loop still reschedules, and finally posts only a canvas that was locked.
                c = holder.lockCanvas();
                if (c != null) {
                    draw(c);
                }
            } finally {
                if (c != null) {
                    holder.unlockCanvasAndPost(c);
                }
            }
            // Clearing pending callbacks first keeps a single frame queued even if
            // onVisibilityChanged also posted one.
            handler.removeCallbacks(drawRunner);
            if (visible) {
                handler.postDelayed(drawRunner, refreshRate);
            }
        }

        public void draw(Canvas c) {
            long currentTime = System.currentTimeMillis();
            // The first frame, with startTime still 0, assumes exactly one refreshRate has passed.
            long elapsed = refreshRate;
            if (startTime != 0) {
                elapsed = currentTime - startTime;
            }

            // Preferences are re-read every frame, so colors, sizes, speeds and ratios change live
            // without rebuilding the grid.
            configurePrefs();

            if (wallpaperBitmap != null)
                c.drawBitmap(wallpaperBitmap, 0, 0, null);
            else
                c.drawRect(0, 0, width, height, bgPaint);

            boolean ended = false;
            // Lines that have not ended are kept. A follower is appended when the column held
            // exactly one line at frame start and its head passed the threshold. The next frame
            // then sees two lines, so no more followers spawn until one ends.
            for (int i = 0; i < columns.size(); i++) {
                List<Line> tmp = new ArrayList<Line>();
                List<Line> cols = columns.get(i);
                int size = cols.size();
                for (Line col : cols) {
                    col.draw(c, headPaint, txtPaint, alphaPaint, elapsed);
                    if (!col.isEnded()) {
                        tmp.add(col);
                    } else {
                        ended = true;
                    }

                    if (col.isHeadEnded(multicodes) && (size == 1)) {
                        tmp.add(generateColumn(i));
                    }
                }
                columns.setValueAt(i, tmp);
            }

            // We complete empty columns
            if (ended) {
                // This runs only on frames where some line finished, so an empty column gets its
                // chance only then.
                completeEmptyColumns();
            }

            //HORIZONTAL DRAW
            if (HORIZONTAL_COL) {
                // The same keep, follow and refill pass runs for rows, with its own ended flag.
                ended = false;
                for (int i = 0; i < hColumns.size(); i++) {
                    List<Line> tmp = new ArrayList<Line>();
                    List<Line> cols = hColumns.get(i);
                    int size = cols.size();
                    for (Line col : cols) {
                        col.draw(c, headPaint, txtPaint, alphaPaint, elapsed);
                        if (!col.isEnded()) {
                            tmp.add(col);
                        } else {
                            ended = true;
                        }

                        if (col.isHeadEnded(multicodes) && (size == 1)) {
                            tmp.add(generateHColumn(i));
                        }
                    }
                    hColumns.setValueAt(i, tmp);
                }

                // We complete empty columns
                if (ended) {
                    completeEmptyHColumns();
                }
            }

            if (touch && showTouch) {
                // Drawn last so the marker sits above the code.
                c.drawBitmap(bmpTouch, xTouch, yTouch, touchPaint);
            }

            // Set at the end, so the next elapsed spans a whole frame including this frame's work.
            startTime = currentTime;
        }

        /**
         * Refills each empty column only when the random float beats COMPLETE_RATIO;
         * ratioRegeneration 58 gives 0.42. Writes go by index, relying on key i sitting at index
         * i.
         */
        private void completeEmptyColumns() {
            for (int i = 0; i < columns.size(); i++) {
                List<Line> cols = columns.get(i);
                if (cols.isEmpty()) {
                    if (Util.RANDOM.nextFloat() > COMPLETE_RATIO) {
                        List<Line> lines = new ArrayList<Line>();
                        lines.add(generateColumn(i));
                        columns.setValueAt(i, lines);
                    }
                }
            }
        }

        /**
         * Row counterpart; ratioHRegeneration 35 gives COMPLETE_H_RATIO 0.65.
         */
        private void completeEmptyHColumns() {
            for (int i = 0; i < hColumns.size(); i++) {
                List<Line> cols = hColumns.get(i);
                if (cols.isEmpty()) {
                    if (Util.RANDOM.nextFloat() > COMPLETE_H_RATIO) {
                        List<Line> lines = new ArrayList<Line>();
                        lines.add(generateHColumn(i));
                        hColumns.setValueAt(i, lines);
                    }
                }
            }
        }

        // PRIVATE
        private void configurePrefs() {
            // Runs from the constructor and on every frame, reapplying colors, character set,
            // sizes, speeds, ratios and flags.
            HashMap<String, String> mapColors = Util.getColorsFromPreferences(getApplicationContext());

            int bgColor = Color.parseColor(mapColors.get("backgroundColor"));
            bgPaint.setColor(bgColor);
            alphaPaint.setColor(bgColor);

            int txtColor = Color.parseColor(mapColors.get("codeColor"));
            txtPaint.setColor(txtColor);

            // Multiplies the touch bitmap's RGB by the code color so the marker matches the text.
            touchPaint.setColorFilter(new LightingColorFilter(txtColor, 1));

            String val = Util.getPreferenceValue("chars", "Matrix", getApplicationContext());
            Util.CHARS_CODE = Chars.fromStr(getResources(), val);

            Util.configureWallpaperBitmap(getApplicationContext());

            boolean wallpaperImg = Util.getPreferenceValue("wallpaperImg", false, getApplicationContext());
            if (wallpaperImg) {
                String currentPath = Util.getPreferenceValue("wallpaperPath", "", getApplicationContext());
                // Rescales only when forced or when a non-empty path differs from the one last
                // scaled, so an unchanged image is not rescaled every frame.
                if (REFRESH_BITMAP || (currentPath != null && !"".equals(currentPath) && !currentPath.equals(bitmapPath))) {
                    Util.configureWallpaperBitmap(getApplicationContext());
                    // Needs the source image and a known surface size. Otherwise REFRESH_BITMAP
                    // stays true and the next frame retries. The previous scaled bitmap is
                    // recycled before it is replaced.
                    if (Util.WALLPAPER_BITMAP != null && width > 0 && height > 0) {
                        if (wallpaperBitmap != null) {
                            wallpaperBitmap.recycle();
                        }
                        wallpaperBitmap = Bitmap.createScaledBitmap(Util.WALLPAPER_BITMAP, width, height, true);
                        bitmapPath = Util.getPreferenceValue("wallpaperPath", "", getApplicationContext());
                        REFRESH_BITMAP = false;
                    }
                }
            } else {
                wallpaperBitmap = null;
            }

            Util.CODE_LENGTH_MIN = Util.getPreferenceValue("codeLengthMin", 2, getApplicationContext());
            Util.CODE_LENGTH_MAX = Util.getPreferenceValue("codeLengthMax", 25, getApplicationContext());

            codeSize = Util.getPreferenceValue("codeSize", 40, getApplicationContext());
            // The Matrix set draws 5 px smaller than the stored size, while cellSize keeps the
            // stored value.
            if (Chars.MATRIX.equals(Util.CHARS_CODE)) {
                codeSize -= 5;
            }
            txtPaint.setTextSize(codeSize);
            headPaint.setTextSize(codeSize);

            codeMinSpeed = Util.getPreferenceValue("codeMinSpeed", 11, getApplicationContext());
            filteredSpeeds = Util.filterArray(SPEEDS, codeMinSpeed);

            // This is both the frame delay and the factor that turns speed entries into ms per
            // character for lines created afterwards.
            refreshRate = Util.getPreferenceValue("refreshRate", 12, getApplicationContext());

            START_RATIO = (100 - Util.getPreferenceValue("ratioStart", 40, getApplicationContext())) / 100.0f;
            COMPLETE_RATIO = (100 - Util.getPreferenceValue("ratioRegeneration", 58, getApplicationContext())) / 100.0f;

            HORIZONTAL_COL = Util.getPreferenceValue("horizontalCol", true, getApplicationContext());
            START_H_RATIO = (100 - Util.getPreferenceValue("ratioHStart", 20, getApplicationContext())) / 100.0f;
            COMPLETE_H_RATIO = (100 - Util.getPreferenceValue("ratioHRegeneration", 35, getApplicationContext())) / 100.0f;

            showTouch = Util.getPreferenceValue("showTouch", true, getApplicationContext());

            touchMatrix = Util.getPreferenceValue("touchMatrix", true, getApplicationContext());

            Typeface tf = Typeface.DEFAULT;
            if (Chars.MATRIX.equals(Util.CHARS_CODE)) {
                // The font asset is loaded once and then reused.
                if (matrixTypeface == null) {
                    matrixTypeface = Typeface.createFromAsset(
                            getApplicationContext().getAssets(), "fonts/code.ttf");
                }
                tf = matrixTypeface;
            }
            txtPaint.setTypeface(tf);
            headPaint.setTypeface(tf);

            overlap = Util.getPreferenceValue("overlap", true, getApplicationContext());

            multicodes = Util.getPreferenceValue("multicodes", false, getApplicationContext());
        }

        // Preference Change Listener
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Only keys in Util.PREF_PROP rebuild the grid and discard every line; other keys take
            // effect through the per-frame configurePrefs.
            if (Util.isInArray(Util.PREF_PROP, key)) {
                generateColumns(width, height);
            }
        }
    }
}
