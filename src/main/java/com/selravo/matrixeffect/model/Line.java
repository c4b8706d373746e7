/*
 * Models one growing line of code characters. Each draw call advances a timer and, once speed ms
 * have built up, appends one random character. It paints the newest character through headPaint
 * and fades older ones by alphaInc, then recomputes head and tail in pixels. The engine reads head
 * and tail through isEnded and isHeadEnded to drop finished lines and spawn followers.
 */
package com.selravo.matrixeffect.model;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.selravo.matrixeffect.utils.Util;

import java.util.ArrayList;
import java.util.List;

public class Line {

    protected List<String> chars;

    protected int alphaInc;
    protected int head;
    protected int tail;

    protected int length;
    protected int space;
    protected int left;
    protected int bottom;
    protected int limit;

    protected long speed;
    protected long uptime;

    public Line(int length, int space, int left, int bottom, int limit, long speed) {
        this.length = length;
        this.left = left;
        this.bottom = bottom;
        this.limit = limit;
        this.speed = speed;
        this.space = space;
        uptime = 0;
        chars = new ArrayList<String>();
        head = bottom;
        tail = 0;
        // Integer division: length 5 gives 51, so the characters behind the head are drawn at
        // alpha 204, 153, 102 and 51, and the sixth-newest at 0. A length of 0 throws
        // ArithmeticException.
        alphaInc = 255 / length;
    }

    public int getSpace() {
        return space;
    }

    public int getLimit() {
        return limit;
    }

    public int getLeft() {
        return left;
    }

    public int getLength() {
        return length;
    }

    public int getBottom() {
        return bottom;
    }

    public long getSpeed() {
        return speed;
    }

    public void draw(Canvas c, Paint headPaint, Paint txtPaint, Paint alphaPaint, long elapsed) {
        uptime += elapsed;
        // Any time beyond speed is dropped on reset, so at most one character is added per call,
        // however large elapsed is.
        if (uptime >= speed) {
            uptime = 0;
            addRandomChar();
        }
        int alpha = 255;
        txtPaint.setAlpha(alpha);
        for (int i = chars.size() - 1; i >= 0; i--) {
            txtPaint.setAlpha(alpha);
            alpha -= alphaInc;
            if (alpha <= 0) alpha = 0;

            if (i * space <= limit) {
                c.drawText(chars.get(i), left, i * space,
                        (i == (chars.size() - 1) ? headPaint : txtPaint));
            }
        }

        // Compute HEAD
        head = chars.size() * space;

        // Compute TAIL
        tail = 0;
        alpha = 0;
        int i = head;
        // Walks back from head one cell per step until the summed alphaInc exceeds 255. With
        // alphaInc 51 that takes six steps, so head 800 and space 40 give tail 560. A short line
        // runs i below zero and leaves a negative tail.
        for (; i >= 0 && alpha <= 255; i -= space) {
            alpha += alphaInc;
        }
        tail = i;
    }

    public boolean isEnded() {
        return tail >= (limit + space);
    }

    public boolean isHeadEnded(boolean multicodes) {
        float div = 1.0f;
        if (multicodes) {
            int val = Util.RANDOM.nextInt(Util.MULTI_CODES_VALUE.length);
            div = Util.MULTI_CODES_VALUE[val];
        }
        // With multicodes, limit is divided by a value picked afresh on every call, so the
        // threshold can change between frames. Without it, limit 800 and space 40 require head
        // 840, i.e. 21 characters.
        return head >= ((int) (limit / div) + space);
    }

    public void addRandomChar() {
        chars.add(Util.randomChar());
    }

    public void addRandomChars(int nb) {
        for (int i = 0; i < nb; i++)
            chars.add(Util.randomChar());
    }

    public void addChars(List<String> c) {
        chars.addAll(c);
    }

    public List<String> chars() {
        return chars;
    }
}
