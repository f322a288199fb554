package net.lantavik.android.preference;
import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
// SKELETON
public class SliderPreference extends DialogPreference {
    float value;
    public SliderPreference(Context context, AttributeSet attrs) { super(context, attrs); }
    public void setValue(float v) { value = v; }
    public float getValue() { return value; }
}
