/*
 * A compound control that ties a seek bar and a numeric text field to one double value between
 * minValue and maxValue. setShowAsPercent, setMinValue and setMaxValue have to be called before
 * setData, because setData finds the child views and derives the decimal count and the seek bar
 * maximum from them. setValue and setGeometricSeekbar also need setData to have run first. Edits
 * from either widget end in onValueChanged(), which counts the change and notifies
 * onChangedListener. While the code writes into one widget, ignoreChangeEvents is set so the other
 * widget's listener does not echo the change.
 */
package com.solvelin.appsupport.components;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.components.helper.EditTextParams;
import com.solvelin.appsupport.components.menu.listener.OnProgressChangedListener;
import com.solvelin.appsupport.dialogs.NumpadPopupWindow;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.MH;
import com.zalvotec.debug.D;
import com.zalvotec.debug.KB;

/**
 * Seekbar + EditText
 */
public class SeekEdit extends LinearLayout {
    // percent rounding to 2 decimals, so progress resolution will be (round(100*100) - round(0)) = 10000
    // ie. will have "resolution" of 0.01%
    static final int percentProgressAccuracy = 4;

    EditText et;
    SeekBar sb;
    TextView unit;
    public OnChangedListener onChangedListener;
    /**
     * maxProgress is the seek bar's integer maximum and decimalsCount is the rounding precision of
     * values; setData sets both.
     */
    int maxProgress, decimalsCount;
    double minValue, maxValue, currentValue;
    boolean showAsPercent;
    long lastTimeShownNumpad = 0;
    /**
     * Set while setValue, or a seekbar move, pushes a value into the seekbar and text field, so the
     * listeners in setData skip those echoes instead of calling onValueChanged again.
     */
    boolean ignoreChangeEvents = false;
    /**
     * Counts onValueChanged() calls since construction or the last resetValueChangedCount();
     * isFirstChange reads it.
     */
    int valueChangedCount;


    public SeekEdit(Context context, boolean bigLayout) {
        super(context);
        init(context, bigLayout);
    }


    /* Functions */

    protected void init(Context context, boolean bigLayout) {
        LayoutInflater inflater = LayoutInflater.from(context);
        addView(inflater.inflate(bigLayout ? R.layout.seek_edit_big : R.layout.seek_edit, null));
    }


    /**
     * Holds the value already rounded to decimalsCount, and stored as a fraction in percent mode
     * (0.25 is shown as 25).
     */
    public double getValue() {
        return currentValue;
    }
    /**
     * Maps value onto the seekbar. When updateEdittext is false, the text field keeps
     * what the user typed.
     */
    public void setValue(double value, boolean updateEdittext) {
        // Nothing happens before setData has looked up the views.
        if(sb == null) return;
        currentValue = value;
        int progress = getProgressFromValue(value);
        ignoreChangeEvents = true; // Change to false when seek & et are updated
        sb.setProgress(progress);
        if(updateEdittext) et.setText(getTextValue(value, decimalsCount, showAsPercent));
        ignoreChangeEvents = false;
    }


    public void setData(String text, int iconId, double defaultValue, int inputType, String unit, final boolean editTextAutoReset, final boolean lockKeyboard) {
        sb = (SeekBar) findViewById(R.id.menu_action_seek);
        et = (EditText) findViewById(R.id.menu_action_edit);
        this.unit = (TextView) findViewById(R.id.menu_action_unit);

        if(inputType == 0) inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED;
        et.setInputType(inputType);

        final TextView textView = (TextView) findViewById(R.id.menu_action_text);
        textView.setText(text);

        final ImageView iconView = (ImageView) findViewById(R.id.icon);
        iconView.setImageResource(iconId);

        // Percent mode always spans 0..1 at 4 decimals: diffValue 1, decimalsCount 4, maxProgress
        // 1 * 10^4 = 10000, so one step is 0.0001, which is 0.01%. Otherwise, for a range of 50
        // where getDecimalsCount returns 1, maxProgress is 50 * 10 = 500.
        double diffValue = showAsPercent ? 1 : maxValue - minValue;
        decimalsCount = showAsPercent ? percentProgressAccuracy : MH.getDecimalsCount(diffValue);
        // The final int cast truncates. A fractional product loses its remainder here.
        maxProgress = (int) (diffValue * (int) Math.pow(10, decimalsCount));
        sb.setMax(maxProgress);

        currentValue = MH.round(defaultValue, decimalsCount);
        sb.setProgress(getProgressFromValue(currentValue));
        et.setText(getTextValue(currentValue, decimalsCount, showAsPercent));

        // With no explicit unit, the label falls back to "%" in percent mode and to "p" otherwise.
        this.unit.setText(unit != null ? unit : (showAsPercent ? "%" : "p"));

        sb.setOnSeekBarChangeListener(new OnProgressChangedListener() {
            @Override
            public void onChanged(int progress) {
                if(ignoreChangeEvents) return;

                onValueChanged(progress);
            }
        });

        // editTextAutoReset is passed as openNumpad, so the same flag selects the numpad input
        // mode and turns on the range message when parsing fails.
        prepareEditText(getContext(), et, editTextAutoReset, lockKeyboard, new EditTextParams.OnEditTextChangedListener() {
            @Override
            public void onTextChanged(boolean canDismiss) {
                if(ignoreChangeEvents) return;

                // In percent mode the typed number is divided by 100, so "25" becomes 0.25. Either
                // way it is rounded to decimalsCount.
                try {
                    currentValue = showAsPercent ?
                            MH.round(AH.parseEditFloat(et) / 100.0, decimalsCount) :
                            MH.round(AH.parseEditFloat(et), decimalsCount);
                }
                catch(Throwable t) {
                    // Any parse failure, such as empty or non-numeric text, resets the value to
                    // defaultValue. The message naming the range appears only when
                    // editTextAutoReset is true.
                    if(editTextAutoReset)
                        AH.showMessage(et, "Value must be between " + getTextValue(minValue, decimalsCount, showAsPercent) + " and " + getTextValue(maxValue, decimalsCount, showAsPercent));

                    currentValue = defaultValue;
                }
                // canDismiss is false while the user is typing, so the field keeps the raw text.
                // When the numpad field loses focus it is true, and the text is rewritten in
                // normalized form.
                setValue(currentValue, canDismiss);

                onValueChanged();
            }
        });
    }

    public void onValueChanged() {
        valueChangedCount++;
        onChangedListener.onChanged(this.currentValue);
    }

    /**
     * In percent mode the fraction is multiplied by 100 and truncated to an int, so 0.1234 shows
     * as "12". Otherwise MH.toString formats the value.
     */
    protected static CharSequence getTextValue(double value, int decimalsCount, boolean showAsPercent) {
        return String.valueOf(showAsPercent ? (Object) (int) (value * 100) : (Object) MH.toString(value));
    }

    /**
     * Two input modes. With openNumpad, the soft keyboard is hidden, a touch opens
     * NumpadPopupWindow wired to the callback, and focus loss commits the text. Without it, every
     * text change is reported at once with canDismiss false.
     */
    public void prepareEditText(final Context context, final EditText et, final boolean openNumpad, final boolean hideKeyboard, final EditTextParams.OnEditTextChangedListener onTextChanged) {
        if(openNumpad) {
            KB.hideKeyboard(context, et);

            final EditTextParams etp = new EditTextParams(et, onTextChanged);

            et.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Touches within one second (1e9 ns) of the last numpad opening are swallowed,
                    // so one gesture does not open several popups. Returning true consumes every
                    // touch either way.
                    if(System.nanoTime() - lastTimeShownNumpad > 1000000000) {
                        EditText editText = (EditText) view;
                        lastTimeShownNumpad = System.nanoTime();

                        if(hideKeyboard)
                            AH.requestFocusWithoutKeyboard(context, editText);
                        else
                            editText.requestFocus();

                        editText.selectAll(); // ati deschis la prima editare tastatura, digiti, apoi se iti arata numpad, acum totul e selectat, pe loc poti scrie peste
                        new NumpadPopupWindow(context, null, R.attr.listPopupWindowStyle, false).show(etp);
                    }

                    return true;
                }
            });


            et.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    EditText editText = (EditText) view;

                    if(view.isFocused()) {
                        editText.selectAll();
                        if(hideKeyboard) KB.hideKeyboard(context, view);
                    }
                    else {
                        // Losing focus is the commit point in numpad mode: the callback runs with
                        // canDismiss true, so the field is normalized.
                        onTextChanged.onTextChanged(true);
                    }
                }
            });
        }
        else {
            et.setSelectAllOnFocus(true); // Select value when EditText gets focus
            et.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    onTextChanged.onTextChanged(false);
                }

                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
                @Override
                public void afterTextChanged(Editable editable) { }
            });
        }
    }

    /**
     * Seek bar path: the progress is converted back to a rounded value, and the text is rewritten
     * under ignoreChangeEvents so the TextWatcher does not feed it back.
     */
    public void onValueChanged(int progress) {
        currentValue = getValueFromProgress(progress);
        ignoreChangeEvents = true;
        et.setText(getTextValue(currentValue, decimalsCount, showAsPercent));
        ignoreChangeEvents = false;

        onValueChanged();
    }

    public void setOnChangedListener(OnChangedListener onChangedListener) {
        this.onChangedListener = onChangedListener;
    }

    public void setShowAsPercent(boolean showAsPercent) {
        this.showAsPercent = showAsPercent;
    }

    public double getMinValue() {
        return minValue;
    }
    public void setMinValue(double minValue) {
        this.minValue = minValue;
    }
    public double getMaxValue() {
        return maxValue;
    }
    public void setMaxValue(double maxValue) {
        this.maxValue = maxValue;
    }

    /** Use a geometric average instead of the arithmetic one for the seekbar */
    boolean geometricSeekbar = false;
    public void setGeometricSeekbar(boolean geometricSeekbar) {
        this.geometricSeekbar = geometricSeekbar;
        // Re-positions the thumb because the progress/value mapping has just changed. sb must
        // already exist.
        sb.setProgress((int) (getProgressFromValue(currentValue)));
    }

    /**
     * progress / maxProgress gives a 0..1 fraction, such as 2500 / 10000 = 0.25. The fraction is
     * then mapped linearly or geometrically into the range.
     */
    private double getValueFromProgress(int progress) {
        double percent = (double) progress / maxProgress;

        if(geometricSeekbar) {
            double value = geometricMix(minValue, maxValue, percent);
            return MH.round(value, decimalsCount);
        }

        double value = MH.getPercentValue(percent, minValue, maxValue);
        return MH.round(value, decimalsCount);
    }
    private int getProgressFromValue(double value) {
        double percent;

        if(geometricSeekbar) {
            // Logarithms need positive bounds. A non-positive bound is only logged, and the
            // calculation still runs.
            if(minValue <=0 || maxValue <=0 ) D.e("Invalid geometric range: " + minValue + " - " + maxValue);

            percent = geometricUnmix(minValue, maxValue, value);
        }
        else percent = MH.getValuePercent(value, minValue, maxValue);

        // Example on a geometric range 1..100 with maxProgress 10000: value 10 gives (ln 10 - 0) /
        // ln 100 = 0.5, which rounds to progress 5000.
        double cProgress = percent * maxProgress;

        return (int) Math.round(cProgress);
    }

    /**
     * Interpolates in log space. With min 1, max 100 and percent 0.5, the result is e^(0.5 * ln
     * 100) = 10, so equal thumb steps multiply the value by a constant factor.
     */
    private double geometricMix(double min, double max, double percent) { // inverse of geometricUnmix
        double logMin = Math.log(min);
        double logMax = Math.log(max);
        return Math.pow(Math.E, logMin + (percent * (logMax - logMin) ));
    }

    private double geometricUnmix(double min, double max, double value) { // inverse of geometricMix
        double logMin = Math.log(min);
        double logMax = Math.log(max);
        return (Math.log(value) - logMin) / (logMax - logMin);
    }

    public interface OnChangedListener {
        void onChanged(double value);
    }

    /**
     * True only when exactly one change has been reported since the last reset.
     */
    public boolean isFirstChange() {
        return valueChangedCount == 1;
    }

    public void resetValueChangedCount() {
        valueChangedCount = 0;
    }
}
