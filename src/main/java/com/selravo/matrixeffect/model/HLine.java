/*
 * Draws a code line horizontally. It reuses Line's timing, fading and head/tail bookkeeping, but
 * places character i at x = i * space on the fixed baseline bottom, so the line grows rightward
 * across the screen.
 */
package com.selravo.matrixeffect.model;

import android.graphics.Canvas;
import android.graphics.Paint;

public class HLine extends Line {

    public HLine(int length, int space, int left, int bottom, int limit, long speed) {
        super(length, space, left, bottom, limit, speed);
    }

    @Override
    public void draw(Canvas c, Paint headPaint, Paint txtPaint, Paint alphaPaint, long elapsed) {
        uptime += elapsed;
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

            // Characters beyond limit pixels stay in chars but are not drawn; the line keeps
            // growing until isEnded reports its tail past the edge.
            if (i * space <= limit) {
                c.drawText(chars.get(i), i * space, bottom,
                        (i == (chars.size() - 1) ? headPaint : txtPaint));
            }
        }

        // Compute HEAD
        head = chars.size() * space;

        // Compute TAIL
        tail = 0;
        alpha = 0;
        int i = head;
        for (; i >= 0 && alpha <= 255; i -= space) {
            alpha += alphaInc;
        }
        tail = i;
    }
}
