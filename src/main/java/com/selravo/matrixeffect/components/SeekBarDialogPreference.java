package com.selravo.matrixeffect.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

/**
 * Numeric setting picked with a SeekBar in a dialog, between android:min and android:max. The new
 * value goes to the change listener as an Integer before it is stored, so a refusal keeps the old
 * one.
 */
public class SeekBarDialogPreference extends DialogPreference {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private final int min;
    private final int max;
    private int value;
    private SeekBar seekBar;

    public SeekBarDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        min = attrs.getAttributeIntValue(ANDROID_NS, "min", 0);
        max = attrs.getAttributeIntValue(ANDROID_NS, "max", 100);
        value = min;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, min);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        value = restorePersistedValue ? getPersistedInt(value) : (Integer) defaultValue;
        persistInt(value);
    }

    @Override
    protected View onCreateDialogView() {
        seekBar = new SeekBar(getContext());
        seekBar.setMax(max - min);
        seekBar.setProgress(value - min);
        return seekBar;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        int newValue = seekBar.getProgress() + min;
        if (positiveResult && callChangeListener(newValue)) {
            value = newValue;
            persistInt(value);
        }
    }
}
