package com.meltevel.flashblink;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * A preference holding an int, set with a seek bar from 0 to the android:max of its XML entry.
 */
public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    private final int max;
    private int value;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        max = attrs.getAttributeIntValue(ANDROID_NS, "max", 100);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        value = restorePersistedValue ? getPersistedInt(value) : (Integer) defaultValue;
        if (!restorePersistedValue) {
            persistInt(value);
        }
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(super.onCreateView(parent));
        SeekBar seekBar = new SeekBar(getContext());
        seekBar.setMax(max);
        seekBar.setProgress(value);
        seekBar.setOnSeekBarChangeListener(this);
        layout.addView(seekBar);
        return layout;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * The value is kept only when the change listener accepts it.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        int progress = seekBar.getProgress();
        if (callChangeListener(progress)) {
            value = progress;
            persistInt(value);
        } else {
            seekBar.setProgress(value);
        }
    }
}
