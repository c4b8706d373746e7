// Small working replacement for the rarepebble colour picker preference, which no registry here
// serves: a dialog of red, green and blue seek bars. The colour is stored as an int; the XML
// default is a colour string.
package com.rarepebble.colorpicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

public class ColorPreference extends DialogPreference {

    private int color = Color.BLACK;
    private final SeekBar[] channels = new SeekBar[3];

    public ColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return Color.parseColor(a.getString(index));
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        color = restorePersistedValue ? getPersistedInt(color) : (Integer) defaultValue;
        persistInt(color);
    }

    @Override
    protected View onCreateDialogView() {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        int[] values = {Color.red(color), Color.green(color), Color.blue(color)};
        for (int i = 0; i < channels.length; i++) {
            channels[i] = new SeekBar(getContext());
            channels[i].setMax(255);
            channels[i].setProgress(values[i]);
            layout.addView(channels[i]);
        }
        return layout;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        int newColor = Color.rgb(channels[0].getProgress(), channels[1].getProgress(),
                channels[2].getProgress());
        if (positiveResult && callChangeListener(newColor)) {
            color = newColor;
            persistInt(color);
        }
    }
}
