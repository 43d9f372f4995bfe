/*
 * Defines a settings entry that shows a SeekBar, its current number and a badge that can be
 * hidden. The layout and the maximum are set up in the constructors. onBindViewHolder connects the
 * views each time the entry is bound, and mProgress holds the value between bindings. Only user
 * drags change the value: every step updates the label, and the change listener is notified once
 * when the drag ends.
 */
package net.ralvivan.directchat;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

public class SeekBarPreference extends Preference implements
        SeekBar.OnSeekBarChangeListener {

    private SeekBar mSeekBar;
    private TextView mSeekBarValue;
    private ImageView proprefs;
    private Integer max = 100;

    private int mProgress;
    private int mStartProgress;
    private boolean pro;

    public SeekBarPreference(Context context) {
        this(context, null);
    }

    public SeekBarPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Reads the badge flag and the maximum (default 100) from the SeekBarPreference styled
     * attributes.
     */
    public SeekBarPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLayoutResource(R.layout.seek);
        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.SeekBarPreference, defStyle, 0);
        pro = a.getBoolean(R.styleable.SeekBarPreference_seekPro, false);
        max = a.getInteger(R.styleable.SeekBarPreference_seekMax, 100);
        a.recycle();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The XML default value is read as an int, falling back to 0.
        return a.getInt(index, 0);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        mSeekBar = (SeekBar) holder.findViewById(R.id.bubbleSeekbar);
        mSeekBarValue = (TextView) holder.findViewById(R.id.bubbleSeekbarValue);

        // The stored progress is applied before this preference becomes the listener, so binding
        // does not feed the value back through onProgressChanged.
        mSeekBar.setFocusable(false);
        mSeekBar.setMax(max);
        mSeekBar.setProgress(mProgress);
        mSeekBarValue.setText(mProgress + "");
        mSeekBar.setOnSeekBarChangeListener(this);

        proprefs = (ImageView) holder.findViewById(R.id.proprefs);

        if (pro)
            proprefs.setVisibility(View.VISIBLE);
        else
            proprefs.setVisibility(View.GONE);
    }

    @Override
    public void onProgressChanged(SeekBar seek, int newValue, boolean fromTouch) {
        // Programmatic changes are ignored; only drags update the value.
        if (!fromTouch)
            return;
        setValue(newValue);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seek) {
        mStartProgress = mProgress;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seek) {
        // Reports the final value once per drag rather than on every step; a listener that
        // rejects it gets the value from before the drag back.
        if (!callChangeListener(mProgress)) {
            setValue(mStartProgress);
            seek.setProgress(mStartProgress);
        }
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // A restored value runs the current progress through g; otherwise the XML default, which
        // must be an Integer, is used.
        setValue(restoreValue ? getPersistedInt(mProgress) : (Integer) defaultValue);
    }

    public void setValue(int value) {
        // The label updates only when the value actually changes and the view is bound.
        if (value != mProgress) {
            mProgress = value;
            if (mSeekBarValue != null)
                mSeekBarValue.setText(mProgress + "");
        }

        // Persisted last, so change listeners already read the new value through getValue.
        if(shouldPersist()) {
            persistInt(value);
        }
    }

    public int getValue() {
        return mProgress;
    }

}
