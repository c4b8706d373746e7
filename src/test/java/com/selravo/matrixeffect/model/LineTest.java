/*
 * Robolectric tests of Line timing and ending, driven only by repeated draw calls that pass 10 as
 * the last argument, onto a blank canvas with fresh paints.
 */
package com.selravo.matrixeffect.model;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LineTest {

    /** Length 5, cells of 40 px, 400 px to fall, one character every 10 ms. */
    private static void draws(Line line, int n) {
        for (int i = 0; i < n; i++) {
            line.draw(new Canvas(), new Paint(), new Paint(), new Paint(), 10);
        }
    }

    @Test
    public void aLineGrowsThenItsHeadAndItsFadedEndPassTheLimit() {
        Line line = new Line(5, 40, 0, 0, 400, 10);
        // Ten draws add ten characters, one for each 40 px cell in 400 px, but the head counts as
        // ended only on the eleventh.
        draws(line, 10);
        assertEquals(10, line.chars().size());
        assertFalse(line.isHeadEnded(false));
        draws(line, 1);
        assertTrue(line.isHeadEnded(false));
        assertTrue(line.isHeadEnded(true));
        // Five draws more, one for each character of the length, still leave the line unfinished,
        // and a sixth ends it.
        draws(line, 5);
        assertFalse(line.isEnded());
        draws(line, 1);
        assertTrue(line.isEnded());
    }

    @Test
    public void aLineWaitsForItsSpeed() {
        // With a speed of 30 and 10 passed per draw, the first character appears on the third
        // draw.
        Line line = new HLine(5, 40, 0, 0, 400, 30);
        draws(line, 2);
        assertEquals(0, line.chars().size());
        draws(line, 1);
        assertEquals(1, line.chars().size());
    }
}
