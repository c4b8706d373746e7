/*
 * Robolectric tests of the Util helpers: filtering and random choice of speeds, colours stored in
 * preferences and read back as strings, and the character set behind randomChar.
 */
package com.selravo.matrixeffect.utils;

import android.content.Context;
import android.graphics.Color;

import com.selravo.matrixeffect.model.Chars;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void speedsAreFilteredAndNeverRepeatTheLastWhereTheyCan() {
        // Values above 6 are removed and order and duplicates are kept: {6, 13, 2, 6, 11, 1}
        // becomes {6, 2, 6, 1}.
        assertArrayEquals(new long[]{6, 2, 6, 1}, Util.filterArray(new long[]{6, 13, 2, 6, 11, 1}, 6));
        long[] speeds = {3, 5};
        for (int i = 0; i < 50; i++) {
            // Over 50 tries with {3, 5}, the excluded 3 never comes back.
            assertNotEquals(3, Util.randomDifferent(speeds, 3));
        }
        // When the only value is the excluded one, it is returned anyway.
        assertEquals(4, Util.randomDifferent(new long[]{4}, 4));
    }

    @Test
    public void storedColoursComeBackParseable() {
        HashMap<String, String> colors = Util.getColorsFromPreferences(app);
        // The default colours come back as strings that parse to black and green.
        assertEquals(Color.BLACK, Color.parseColor(colors.get("backgroundColor")));
        assertEquals(Color.GREEN, Color.parseColor(colors.get("codeColor")));
        Util.saveInPreferences(app, "codeColor", Util.convertToColorInt("#80123456"));
        // The alpha is kept: #80123456 is stored as an int and read back as a string that parses
        // to 0x80123456.
        assertEquals(0x80123456, Color.parseColor(Util.getColorsFromPreferences(app).get("codeColor")));
    }

    @Test
    public void theStoredCharSetIsTheOneDrawn() {
        assertEquals(Chars.BINARY, Chars.fromStr(app.getResources(), "Binary"));
        // A name that is not known falls back to the MATRIX set.
        assertEquals(Chars.MATRIX, Chars.fromStr(app.getResources(), "unknown"));
        Util.CHARS_CODE = Chars.BINARY;
        for (int i = 0; i < 20; i++) {
            // With the binary set chosen, every random character is "0" or "1".
            assertTrue(Util.randomChar().matches("[01]"));
        }
    }
}
