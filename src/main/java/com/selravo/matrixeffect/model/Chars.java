package com.selravo.matrixeffect.model;

import android.content.res.Resources;

import com.selravo.matrixeffect.R;

/**
 * Character sets offered by the "chars" list setting. MATRIX is drawn with assets/fonts/code.ttf.
 */
public enum Chars {

    MATRIX(R.string.chars_matrix, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"),
    BINARY(R.string.chars_binary, "01"),
    LETTERS(R.string.chars_letters, "abcdefghijklmnopqrstuvwxyz");

    private final int valueId;
    private final String chars;

    Chars(int valueId, String chars) {
        this.valueId = valueId;
        this.chars = chars;
    }

    public String chars() {
        return chars;
    }

    /**
     * Maps a stored list value to its set; an unknown value gives MATRIX.
     */
    public static Chars fromStr(Resources res, String str) {
        for (Chars c : values()) {
            if (res.getString(c.valueId).equals(str)) {
                return c;
            }
        }
        return MATRIX;
    }
}
