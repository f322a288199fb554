/*
 * Stores a float clamped to 0..1 and shows it on a SeekBar of 100 steps in the dialog. Opening the
 * dialog copies value into the bar. Closing with OK turns the progress back into a float, offers
 * it to the change listener and only then stores it through setValue.
 */
package net.lantavik.android.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * A preference holding a float from 0 to 1, set with a slider in its dialog.
 */
public class SliderPreference extends DialogPreference {
    static final int SEEKBAR_RESOLUTION = 100;

    /**
     * Within 0..1 whenever it is set through setValue; it starts at 0.
     */
    float value;
    SeekBar seekBar;

    public SliderPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.slider_preference_dialog);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SliderPreference);
        setSummary(a.getText(R.styleable.SliderPreference_android_summary));
        a.recycle();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // An undefined default reads as 0.
        return a.getFloat(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // When restoring, the current value, 0 at first, is the fallback if nothing was persisted.
        setValue(restoreValue ? getPersistedFloat(value) : (Float) defaultValue);
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        // Clamps, so 1.5 stores 1 and -0.2 stores 0.
        value = Math.max(0, Math.min(1, value));
        if (shouldPersist()) {
            persistFloat(value);
        }
        // Listeners and the summary hear only of a real change, though the value is persisted
        // every time.
        if (value != this.value) {
            this.value = value;
            notifyChanged();
        }
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        ((TextView) view.findViewById(R.id.slider_preference_message)).setText(getDialogMessage());
        seekBar = (SeekBar) view.findViewById(R.id.slider_preference_seekbar);
        seekBar.setMax(SEEKBAR_RESOLUTION);
        // The cast truncates, so a value between two steps shows on the lower one.
        seekBar.setProgress((int) (value * SEEKBAR_RESOLUTION));
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // The listener sees the new value first and may refuse it.
        float newValue = (float) seekBar.getProgress() / SEEKBAR_RESOLUTION;
        // Progress 30 becomes 0.3; a cancel or a refusing listener leaves the stored value as it
        // was.
        if (positiveResult && callChangeListener(newValue)) {
            setValue(newValue);
        }
        super.onDialogClosed(positiveResult);
    }
}
