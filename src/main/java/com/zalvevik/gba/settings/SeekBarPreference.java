/*
 * Integer preference edited in a dialog with a seek bar. The bar counts steps: progress p stands
 * for minValue + p * step, and its maximum is (maxValue - minValue) / step. currentValue follows
 * the bar while the dialog is open and savedValue holds the last accepted value, so cancel
 * restores it and OK persists the new one.
 */
package com.zalvevik.gba.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import gba.xl.kdyg.jgs00000.R;

public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
    private int maxValue;
    private int minValue;
    private int step;
    private int currentValue;
    private int savedValue;
    private SeekBar seekBar;
    private TextView valueText;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Step, minimum and maximum come from custom XML attributes, defaulting to 1, 0 and 100;
        // step must be nonzero because it is a divisor in onBindDialogView and syncSeekBar.
        step = attrs.getAttributeIntValue("http://schemas.zalvevik.com/emu", "step", 1);
        minValue = attrs.getAttributeIntValue("http://schemas.zalvevik.com/emu", "minValue", 0);
        maxValue = attrs.getAttributeIntValue("http://schemas.zalvevik.com/emu", "maxValue", 100);
        setDialogLayoutResource(R.layout.seekbar_dialog);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
    }

    /**
     * Out-of-range values and the value already held are ignored; an accepted value becomes both
     * current and saved and is persisted at once.
     */
    public void setValue(int value) {
        if (value >= minValue &&
                value <= maxValue &&
                value != currentValue) {
            currentValue = value;
            savedValue = value;
            persistInt(currentValue);
        }
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        // Clamps a restored value that lies out of range before it is mapped to a bar position.
        if (currentValue < minValue) {
            currentValue = minValue;
        }
        if (currentValue > maxValue) {
            currentValue = maxValue;
        }
        seekBar = (SeekBar) view.findViewById(com.kdssa.sdk.R.layout.tt_activity_rewardvideo);
        // With min 0, max 100 and step 5, the bar runs from 0 to 20, and progress 7 means 35.
        seekBar.setMax((maxValue - minValue) / step);
        seekBar.setOnSeekBarChangeListener(this);
        valueText = (TextView) view.findViewById(com.kdssa.sdk.R.layout.notification_template_part_time);
        syncSeekBar();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        currentValue = step * progress + minValue;
        updateValueText();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (!positiveResult) {
            // On cancel rollback to the saved value
            currentValue = savedValue;
        } else {
            // On ok save it for rollbacks
            savedValue = currentValue;
            persistInt(currentValue);
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray tArray, int index) {
        return tArray.getInteger(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // Falls back to 0 when nothing is persisted; defaultValue is the Integer returned by
        // onGetDefaultValue.
        savedValue = restoreValue ? getPersistedInt(0) : (Integer) defaultValue;
        currentValue = savedValue;
    }

    private void updateValueText() {
        String value;
        CharSequence template = getDialogMessage();
        if (template == null) {
            value = Integer.toString(currentValue);
        } else {
            // A dialog message, if set, serves as the format template for the value; "%d%%" would
            // show 35%.
            value = String.format(template.toString(), currentValue);
        }
        valueText.setText(value);
    }

    private void syncSeekBar() {
        // Integer division moves a value between steps down to the lower one: with min 0 and step
        // 5, 37 gives 7.
        int progress = (currentValue - minValue) / step;
        seekBar.setProgress(progress);
        seekBar.setSecondaryProgress(progress);
        updateValueText();
    }
}
