/*
 * Draws animated columns of code characters on a SurfaceView: vertical columns fall down the
 * screen, and optional horizontal rows run across it. A Handler loop posts drawRunner every
 * refreshRate ms. Each frame, draw(Canvas) advances every Line by the milliseconds elapsed and
 * drops lines that have ended. It spawns a follow-up line when a lone line's head finishes, and
 * now and then refills empty columns. generateColumns rebuilds the grid from preferences whenever
 * the size is measured or the surface changes. Touch events replace the lines under the finger.
 * The public static ratios and flags are shared by every instance and are rewritten from
 * preferences on each frame.
 */
package com.selravo.matrixeffect.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.selravo.matrixeffect.R;
import com.selravo.matrixeffect.model.Chars;
import com.selravo.matrixeffect.model.HLine;
import com.selravo.matrixeffect.model.Line;
import com.selravo.matrixeffect.utils.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MatrixView extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * A column or row gets a line only when a random float in [0,1) exceeds its ratio. For
     * example, a ratioStart preference of 40 gives START_RATIO 0.6, so about 40% of columns start
     * with a line.
     */
    public static float START_RATIO = 0.6f;
    public static float COMPLETE_RATIO = 0.42f;
    public static float START_H_RATIO = 0.8f;
    public static float COMPLETE_H_RATIO = 0.65f;
    public static boolean HORIZONTAL_COL = true;
    public static boolean REFRESH_BITMAP = true;
    /**
     * Pool of speed multipliers. It is passed with codeMinSpeed to Util.filterArray to build
     * filteredSpeeds, and a line's frame delay is refreshRate times the chosen entry.
     */
    public static final long[] SPEEDS = new long[]{
            1, 23, 17, 6, 15, 13, 2, 30, 19, 6, 11, 25, 29, 1, 6, 4, 11, 25, 11, 3, 8, 11, 6, 25, 6, 11, 9, 29, 4, 1, 1,
            9, 8, 13, 15, 19, 3, 27, 8, 21, 3, 21, 1, 3, 21, 7, 2, 13, 4, 1, 23, 9, 15, 5, 10, 21, 6, 1, 11, 9, 15, 9,
            30, 27, 2, 19, 1, 4, 13, 13, 17, 1, 25, 27, 8, 29
    };

    private int columnCount;
    private int rowCount;
    /**
     * Keyed by column index 0..columnCount-1, with every key present. Because of this, get(i) by
     * key and setValueAt(i) by position address the same column in draw().
     */
    private SparseArray<List<Line>> columns;
    private SparseArray<List<Line>> hColumns;
    private int width;
    int height;
    /**
     * The Handler is bound to the looper of the thread that constructs the view, so draw() and the
     * touch-driven column changes run on that same thread.
     */
    private final Handler handler = new Handler();
    private final Runnable drawRunner = new Runnable() {
        @Override
        public void run() {
            draw();
        }
    };
    private boolean visible = true;
    private Paint bgPaint = new Paint();
    private Paint alphaPaint = new Paint();
    private Paint txtPaint = new Paint();
    private Paint headPaint = new Paint();
    private Paint touchPaint = new Paint();
    private int cellSize = 40;
    /**
     * Holds the time of the previous frame. Zero means no frame has been drawn yet, and
     * draw(Canvas) then treats the elapsed time as refreshRate.
     */
    private long startTime = 0;
    private int marginLeft = 3;
    private float codeSize = 40f;
    private long refreshRate = 12;
    private int codeMinSpeed = 11;
    private long[] filteredSpeeds = SPEEDS;
    /**
     * Remembers the last speed picked, so Util.randomDifferent can give consecutive new lines a
     * different speed.
     */
    private long lastSpeed = -1;
    private boolean multicodes;
    private boolean overlap;
    private boolean touch = false;
    private Bitmap bmpTouch = BitmapFactory.decodeResource(getResources(), R.drawable.touch);
    private float xTouch = -1;
    private float yTouch = -1;
    private boolean showTouch;
    /**
     * Characters remembered per column while a finger drags. They let a line regenerated under the
     * touch keep the same characters when the row index is unchanged, and they are cleared on
     * ACTION_UP.
     */
    private SparseArray<List<String>> touchColumns;
    private SparseArray<List<String>> hTouchColumns;
    private Bitmap wallpaperBitmap;
    private boolean touchMatrix;
    private int maxCols;
    private int maxColsH;

    public MatrixView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchColumns = new SparseArray<>();
        hTouchColumns = new SparseArray<>();

        bgPaint.setStyle(Paint.Style.FILL);
        alphaPaint.setStyle(Paint.Style.FILL);
        txtPaint.setAntiAlias(true);
        txtPaint.setStyle(Paint.Style.FILL);
        txtPaint.setTextSize(codeSize);
        // Copied from txtPaint so the head text shares its anti-aliasing, style and size; only the
        // colour differs.
        headPaint = new Paint(txtPaint);
        headPaint.setColor(Color.WHITE);

        configurePrefs();
        headPaint.setColor(Color.WHITE);

        getHolder().addCallback(this);

        // Starts the loop at once. Until a surface exists, lockCanvas returns null, so these
        // frames draw nothing but still reschedule themselves.
        handler.post(drawRunner);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec sizes are used as-is whatever the measure mode, and every measure pass
        // regenerates all columns.
        height = MeasureSpec.getSize(heightMeasureSpec);
        width = MeasureSpec.getSize(widthMeasureSpec);

        generateColumns(width, height);

        setMeasuredDimension(width, height);
    }

    /**
     * Converts the code size preference into a square cell grid. For example, codeSize 40 on a
     * 1080x1920 view gives cellSize 40, 27 columns and 48 rows, and each column or row then
     * randomly receives its first line.
     */
    public void generateColumns(int width, int height) {
        Util.CODE_LENGTH_MIN = Util.getPreferenceValue("codeLengthMin", 2, getContext());
        Util.CODE_LENGTH_MAX = Util.getPreferenceValue("codeLengthMax", 25, getContext());
        codeSize = Util.getPreferenceValue("codeSize", 40, getContext());

        START_RATIO = (100 - Util.getPreferenceValue("ratioStart", 40, getContext())) / 100f;
        START_H_RATIO = (100 - Util.getPreferenceValue("ratioHStart", 20, getContext())) / 100f;
        HORIZONTAL_COL = Util.getPreferenceValue("horizontalCol", true, getContext());

        // Forces the next configurePrefs call to rescale the wallpaper bitmap to the new size.
        REFRESH_BITMAP = true;

        codeMinSpeed = Util.getPreferenceValue("codeMinSpeed", 11, getContext());
        filteredSpeeds = Util.filterArray(SPEEDS, codeMinSpeed);

        // The cell uses the raw preference size. configurePrefs later shrinks only the text size,
        // by 5, for the Matrix character set, so the grid spacing is unaffected.
        cellSize = (int) codeSize;
        columnCount = width / cellSize;
        rowCount = height / cellSize;

        maxCols = columnCount;
        columns = new SparseArray<>();
        int nbCols = 0;
        for (int i = 0; i < columnCount; i++) {
            if (Util.RANDOM.nextFloat() > START_RATIO && nbCols <= maxCols) {
                List<Line> lines = new ArrayList<>();
                lines.add(generateColumn(i));
                columns.put(i, lines);
                nbCols += 1;
            } else {
                columns.put(i, new ArrayList<Line>());
            }
        }

        // horizontal columns
        hColumns = new SparseArray<>();
        maxColsH = rowCount;
        // With horizontal rows disabled, hColumns stays empty, and draw(Canvas) skips the
        // horizontal pass as well.
        if (HORIZONTAL_COL) {
            int hCols = 0;
            for (int i = 0; i < rowCount; i++) {
                if (Util.RANDOM.nextFloat() > START_H_RATIO && hCols <= maxColsH) {
                    List<Line> lines = new ArrayList<>();
                    lines.add(generateHColumn(i));
                    hColumns.put(i, lines);
                    hCols += 1;
                } else {
                    hColumns.put(i, new ArrayList<Line>());
                }
            }
        }
    }

    /**
     * Builds one vertical line starting at the top (y 0) and running the full height (rowCount
     * cells). Random.nextInt needs a positive bound, so CODE_LENGTH_MAX must exceed
     * CODE_LENGTH_MIN; with the defaults 2 and 25, lengths fall in 2..24. Example: column 3 with
     * cellSize 40 gets left 123, and with refreshRate 12 and speed 6 it gets a delay of 72.
     */
    private Line generateColumn(int i) {
        int bottom = 0;
        int length = Util.RANDOM.nextInt(Util.CODE_LENGTH_MAX - Util.CODE_LENGTH_MIN) + Util.CODE_LENGTH_MIN;
        long speed = Util.randomDifferent(filteredSpeeds, lastSpeed);
        lastSpeed = speed;
        int limit = rowCount;
        int left = cellSize * i + marginLeft;

        if (overlap) {
            // Shifts the column by a random Util.OVERLAP_VALUE entry, clamped at 0. A shift that
            // would push the text past the right edge moves the line to x = width instead.
            left = left + Util.OVERLAP_VALUE[Util.RANDOM.nextInt(Util.OVERLAP_VALUE.length)];
            if (left < 0)
                left = 0;

            if (left + codeSize > width) {
                left = width;
            }
        }

        return new Line(length, cellSize, left, cellSize * bottom, cellSize * limit, refreshRate * speed);
    }

    /**
     * The horizontal counterpart: the row's pixel offset i*cellSize goes in bottom, left starts at
     * 0, and the extent is the full width of columnCount cells. An HLine is built from these
     * values.
     */
    private Line generateHColumn(int i) {
        int bottom = i * cellSize;
        int length = Util.RANDOM.nextInt(Util.CODE_LENGTH_MAX - Util.CODE_LENGTH_MIN) + Util.CODE_LENGTH_MIN;
        long speed = Util.randomDifferent(filteredSpeeds, lastSpeed);
        lastSpeed = speed;
        int limit = columnCount;
        int left = 0;

        if (overlap) {
            bottom = bottom + Util.OVERLAP_VALUE[Util.RANDOM.nextInt(Util.OVERLAP_VALUE.length)];
            if (bottom < 0)
                bottom = 0;

            if (bottom + codeSize > height) {
                bottom = height;
            }
        }

        return new HLine(length, cellSize, left, bottom, cellSize * limit, refreshRate * speed);
    }

    /**
     * Unlocking in finally posts the canvas even if drawing throws. removeCallbacks first drops
     * any copy already posted by the constructor, surfaceCreated or onVisibilityChanged, so at
     * most one frame stays pending.
     */
    private void draw() {
        Canvas c = null;
        SurfaceHolder holder = getHolder();
        try {
            c = holder.lockCanvas();
            if (c != null) {
                draw(c);
            }
        } finally {
            if (c != null) {
                holder.unlockCanvasAndPost(c);
            }
        }

        handler.removeCallbacks(drawRunner);
        if (visible) {
            handler.postDelayed(drawRunner, refreshRate);
        }
    }

    /**
     * Each frame advances every line by diff, the milliseconds since the previous frame; the first
     * frame uses refreshRate instead.
     */
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        long diff;
        long now = System.currentTimeMillis();
        if (startTime == 0) {
            diff = refreshRate;
        } else {
            diff = now - startTime;
        }

        // Preferences are reread on every frame, so colour, speed and size changes show up on the
        // next frame without rebuilding the columns.
        configurePrefs();
        if (wallpaperBitmap != null) {
            canvas.drawBitmap(wallpaperBitmap, 0, 0, null);
        } else {
            canvas.drawRect(0, 0, width, height, bgPaint);
        }

        // vertical columns
        boolean ended = false;
        // Each column's list is rebuilt keeping only lines that have not ended. size is taken
        // before the loop, so a follow-up line is spawned only when the column held exactly one
        // line whose head has finished. Through this path a column never holds more than two
        // lines.
        for (int i = 0; i < columns.size(); i++) {
            List<Line> tmp = new ArrayList<>();
            List<Line> cols = columns.get(i);
            int size = cols.size();
            for (Line c : cols) {
                c.draw(canvas, headPaint, txtPaint, alphaPaint, diff);
                if (!c.isEnded()) {
                    tmp.add(c);
                } else {
                    ended = true;
                }

                if (c.isHeadEnded(multicodes)) {
                    if (size == 1) {
                        tmp.add(generateColumn(i));
                    }
                }
            }
            columns.setValueAt(i, tmp);
        }

        // Empty columns are reconsidered only on frames where at least one line ended.
        if (ended) {
            completeEmptyColumns();
        }

        if (HORIZONTAL_COL) {
            // horizontal columns
            ended = false;
            for (int i = 0; i < hColumns.size(); i++) {
                List<Line> tmp = new ArrayList<>();
                List<Line> cols = hColumns.get(i);
                int size = cols.size();
                for (Line c : cols) {
                    c.draw(canvas, headPaint, txtPaint, alphaPaint, diff);
                    if (!c.isEnded()) {
                        tmp.add(c);
                    } else {
                        ended = true;
                    }

                    if (c.isHeadEnded(multicodes)) {
                        if (size == 1) {
                            tmp.add(generateHColumn(i));
                        }
                    }
                }
                hColumns.setValueAt(i, tmp);
            }
            if (ended) {
                completeEmptyHColumns();
            }
        }

        if (touch && showTouch) {
            canvas.drawBitmap(bmpTouch, xTouch, yTouch, touchPaint);
        }

        // Set after drawing, so the next diff also covers the time this frame spent drawing.
        startTime = now;
    }

    /**
     * Each empty column is refilled with probability 1 - COMPLETE_RATIO. For example, a
     * ratioRegeneration of 58 gives 0.42, which is a 58% chance per column per call.
     */
    private void completeEmptyColumns() {
        for (int i = 0; i < columns.size(); i++) {
            List<Line> cols = columns.get(i);
            if (cols.isEmpty()) {
                if (Util.RANDOM.nextFloat() > COMPLETE_RATIO) {
                    List<Line> lines = new ArrayList<>();
                    lines.add(generateColumn(i));
                    columns.setValueAt(i, lines);
                }
            }
        }
    }

    private void completeEmptyHColumns() {
        for (int i = 0; i < hColumns.size(); i++) {
            List<Line> cols = hColumns.get(i);
            if (cols.isEmpty()) {
                if (Util.RANDOM.nextFloat() > COMPLETE_H_RATIO) {
                    List<Line> lines = new ArrayList<>();
                    lines.add(generateHColumn(i));
                    hColumns.setValueAt(i, lines);
                }
            }
        }
    }

    /**
     * Color.parseColor throws IllegalArgumentException if a stored colour string cannot be parsed,
     * and this method runs once per frame.
     */
    private void configurePrefs() {
        HashMap<String, String> mapColors = Util.getColorsFromPreferences(getContext());
        int bgColor = Color.parseColor(mapColors.get("backgroundColor"));
        bgPaint.setColor(bgColor);
        alphaPaint.setColor(bgColor);

        int txtColor = Color.parseColor(mapColors.get("codeColor"));
        txtPaint.setColor(txtColor);
        // LightingColorFilter multiplies the touch bitmap's channels by the code colour and adds
        // 1, tinting the bitmap to match the text.
        touchPaint.setColorFilter(new LightingColorFilter(txtColor, 1));

        Util.CHARS_CODE = Chars.fromStr(getResources(), Util.getPreferenceValue("chars", "Matrix", getContext()));

        boolean hasWallpaperIMG = Util.getPreferenceValue("wallpaperImg", false, getContext());
        if (hasWallpaperIMG) {

            // REFRESH_BITMAP is cleared only once a scaled copy exists for a known size. Until
            // width and height are set, the rescale is retried on every frame.
            if (REFRESH_BITMAP) {
                Util.configureWallpaperBitmap(getContext());

                if (Util.WALLPAPER_BITMAP != null && width > 0 && height > 0) {
                    if (wallpaperBitmap != null) {
                        // The previous scaled copy is recycled before being replaced, so each
                        // rescale frees its memory.
                        wallpaperBitmap.recycle();
                    }

                    wallpaperBitmap = Bitmap.createScaledBitmap(Util.WALLPAPER_BITMAP, width, height, true);
                    REFRESH_BITMAP = false;
                }
            }

        } else {
            wallpaperBitmap = null;
        }

        Util.CODE_LENGTH_MIN = Util.getPreferenceValue("codeLengthMin", 2, getContext());
        Util.CODE_LENGTH_MAX = Util.getPreferenceValue("codeLengthMax", 25, getContext());
        codeSize = Util.getPreferenceValue("codeSize", 40, getContext());

        if (Chars.MATRIX.equals(Util.CHARS_CODE)) {
            codeSize -= 5f;
        }

        txtPaint.setTextSize(codeSize);
        headPaint.setTextSize(codeSize);

        codeMinSpeed = Util.getPreferenceValue("codeMinSpeed", 11, getContext());
        filteredSpeeds = Util.filterArray(SPEEDS, codeMinSpeed);
        refreshRate = Util.getPreferenceValue("refreshRate", 12, getContext());

        START_RATIO = (100 - Util.getPreferenceValue("ratioStart", 40, getContext())) / 100f;
        COMPLETE_RATIO = (100 - Util.getPreferenceValue("ratioRegeneration", 58, getContext())) / 100f;
        HORIZONTAL_COL = Util.getPreferenceValue("horizontalCol", true, getContext());
        START_H_RATIO = (100 - Util.getPreferenceValue("ratioHStart", 20, getContext())) / 100f;
        COMPLETE_H_RATIO = (100 - Util.getPreferenceValue("ratioHRegeneration", 35, getContext())) / 100f;
        showTouch = Util.getPreferenceValue("showTouch", true, getContext());
        touchMatrix = Util.getPreferenceValue("touchMatrix", true, getContext());

        // The Matrix font is loaded from assets on first use and cached in matrixTypeface; the
        // other character sets use the default typeface.
        Typeface tf = Typeface.DEFAULT;
        if (Chars.MATRIX.equals(Util.CHARS_CODE)) {
            if (matrixTypeface == null) {
                matrixTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/code.ttf");
            }
            tf = matrixTypeface;
        }

        txtPaint.setTypeface(tf);
        headPaint.setTypeface(tf);

        overlap = Util.getPreferenceValue("overlap", true, getContext());
        multicodes = Util.getPreferenceValue("multicodes", false, getContext());
    }

    private Typeface matrixTypeface;

    /**
     * On DOWN and MOVE, regenerates the columns under the touch bitmap. Example: bitmap width 100,
     * x 500, cellSize 40 gives iLeft 11 and iRight 13, the centre 12, then valLeft 11 and valRight
     * 13. The loop's upper bound is exclusive, so columns 11 and 12 are rebuilt.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE: {
                if (touchMatrix) {
                    int bmpHalfWidth = bmpTouch.getWidth() / 2;
                    float left = event.getX() - bmpHalfWidth;
                    float right = event.getX() + bmpHalfWidth;

                    int iLeft = (int) (left / cellSize);
                    int iRight = (int) (right / cellSize);

                    int touchSize = 3;
                    int lim = touchSize / 2;
                    int valLeft = (iLeft + iRight) / 2;
                    int valRight = valLeft;

                    for (int i = 0; i < lim; i++) {
                        if (valLeft >= iLeft) {
                            valLeft -= 1;
                        }
                    }

                    for (int i = 0; i < lim; i++) {
                        if (valRight <= iRight) {
                            valRight += 1;
                        }
                    }

                    for (int i = valLeft; i < valRight; i++) {
                        // SparseArray.get returns null for indexes outside 0..columnCount-1, so
                        // touches near an edge skip the missing columns.
                        List<Line> lines = columns.get(i);
                        if (lines != null) {
                            lines.clear();
                            Line line = generateColumn(i);
                            int rowIndex = (int) (event.getY() / cellSize);

                            List<String> chars = touchColumns.get(i);
                            // When no characters are stored for this column, or the finger is now
                            // on a different row, the line gets rowIndex random characters and a
                            // copy of them is stored. Otherwise the stored characters are reused,
                            // so dragging along the same row keeps the same text.
                            if (chars == null || chars.isEmpty() || chars.size() != rowIndex) {
                                line.addRandomChars(rowIndex);
                                List<String> chars2 = new ArrayList<>();
                                chars2.addAll(line.chars());
                                touchColumns.put(i, chars2);
                            } else {
                                if (chars.size() == rowIndex) {
                                    line.addChars(chars);
                                }
                            }

                            lines.add(line);
                        }
                    }

                    // Applies the same three-wide window to rows, using the Y coordinate and
                    // colIndex in place of X and rowIndex.
                    if (HORIZONTAL_COL) {
                        // horizontal columns
                        float top = event.getY() - bmpHalfWidth;
                        float bottom = event.getY() + bmpHalfWidth;

                        int iTop = (int) (top / cellSize);
                        int iBottom = (int) (bottom / cellSize);

                        touchSize = 3;
                        lim = touchSize / 2;
                        int valTop = (iTop + iBottom) / 2;
                        int valBottom = valTop;

                        for (int i = 0; i < lim; i++) {
                            if (valTop >= iTop) {
                                valTop -= 1;
                            }
                        }

                        for (int i = 0; i < lim; i++) {
                            if (valBottom <= iBottom) {
                                valBottom += 1;
                            }
                        }

                        for (int i = valTop; i < valBottom; i++) {
                            List<Line> lines = hColumns.get(i);
                            if (lines != null) {
                                lines.clear();
                                Line line = generateHColumn(i);
                                int colIndex = (int) (event.getX() / cellSize);

                                List<String> chars = hTouchColumns.get(i);
                                if (chars == null || chars.isEmpty() || chars.size() != colIndex) {
                                    line.addRandomChars(colIndex);
                                    List<String> chars2 = new ArrayList<>();
                                    chars2.addAll(line.chars());
                                    hTouchColumns.put(i, chars2);
                                } else {
                                    if (chars.size() == colIndex) {
                                        line.addChars(chars);
                                    }
                                }

                                lines.add(line);
                            }
                        }
                    }
                }

                // The stored position is the bitmap's top-left corner, offset by half its size so
                // it is centred on the finger.
                touch = true;
                xTouch = event.getX() - bmpTouch.getWidth() / 2;
                yTouch = event.getY() - bmpTouch.getHeight() / 2;
                break;
            }

            // Releasing the finger forgets the remembered characters, so the next touch starts
            // fresh, and hides the touch bitmap.
            case MotionEvent.ACTION_UP: {
                touchColumns.clear();
                hTouchColumns.clear();
                touch = false;
            }
        }
        // Returning true for every event keeps the MOVE and UP events of the gesture coming to
        // this view.
        return true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        this.width = width;
        this.height = height;
        generateColumns(width, height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A surface recreated after surfaceDestroyed (for example back from the background)
        // restarts the draw loop.
        visible = true;
        handler.post(drawRunner);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clearing visible stops draw() from rescheduling itself after the pending runner is
        // removed.
        visible = false;
        handler.removeCallbacks(drawRunner);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        // The loop runs only while the view is VISIBLE; any other state cancels the pending frame.
        visible = visibility == View.VISIBLE;
        if (visible) {
            handler.post(drawRunner);
        } else {
            handler.removeCallbacks(drawRunner);
        }
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
        // Marks the wallpaper for rescaling on the next frame after state is restored.
        REFRESH_BITMAP = true;
    }
}
