/*
 * Stores an int in the preference store and shows it as the normal preference row stacked above a
 * seek bar. The value loads in onSetInitialValue, is drawn in onBindView, and is saved only when
 * the user lets go of the bar.
 */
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
        // An entry without android:max gets a range of 0 to 100.
        max = attrs.getAttributeIntValue(ANDROID_NS, "max", 100);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // When restoring, the current field, still 0 at this point, is the fallback if nothing is
        // stored; otherwise the XML default is taken and written at once.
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
        layout.addView(new SeekBar(getContext()));
        return layout;
    }

    /**
     * A list may hand a row made for one of these preferences to another, so each bind sets the bar.
     */
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // Index 1 is the SeekBar added second in onCreateView; the row from super sits at index 0.
        SeekBar seekBar = (SeekBar) ((ViewGroup) view).getChildAt(1);
        seekBar.setMax(max);
        seekBar.setProgress(value);
        seekBar.setOnSeekBarChangeListener(this);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * The value the user drags to is kept, and the change listener is told of it.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        value = seekBar.getProgress();
        persistInt(value);
        callChangeListener(value);
    }
}
