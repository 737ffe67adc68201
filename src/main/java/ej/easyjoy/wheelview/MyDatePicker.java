package ej.easyjoy.wheelview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;

/**
 * Year, month (1-12) and day wheels. Every change, by the setters or by the user, reports the
 * date to the listener.
 */
public class MyDatePicker extends LinearLayout {

    public interface OnChangeListener {
        void onChange(int year, int month, int day_of_month, int dayOfWeek);
    }

    private NumberPicker mYearPicker;
    private NumberPicker mMonthPicker;
    private NumberPicker mDayPicker;
    private OnChangeListener mListener;

    public MyDatePicker(Context context) {
        this(context, null);
    }

    public MyDatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        Calendar today = Calendar.getInstance();

        mYearPicker = createPicker(context, 1900, today.get(Calendar.YEAR), today.get(Calendar.YEAR));
        mMonthPicker = createPicker(context, 1, 12, today.get(Calendar.MONTH) + 1);
        mDayPicker = createPicker(context, 1, today.getActualMaximum(Calendar.DAY_OF_MONTH), today.get(Calendar.DAY_OF_MONTH));

        NumberPicker.OnValueChangeListener valueListener = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                onDateChanged();
            }
        };
        mYearPicker.setOnValueChangedListener(valueListener);
        mMonthPicker.setOnValueChangedListener(valueListener);
        mDayPicker.setOnValueChangedListener(valueListener);
    }

    private NumberPicker createPicker(Context context, int min, int max, int value) {
        NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(min);
        picker.setMaxValue(max);
        picker.setValue(value);
        // Keeps the keyboard from opening on the wheel's text field.
        picker.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        addView(picker, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        return picker;
    }

    public void setOnChangeListener(OnChangeListener listener) {
        mListener = listener;
    }

    public void setYear(int year) {
        setPickerValue(mYearPicker, year);
        onDateChanged();
    }

    public void setMonth(int month) {
        setPickerValue(mMonthPicker, month);
        onDateChanged();
    }

    public void setDay(int day) {
        // The day wheel already fits the chosen month, so a day past its end becomes its last day.
        setPickerValue(mDayPicker, day);
        onDateChanged();
    }

    /**
     * NumberPicker wraps a value out of range around its wheel; here it is cut to the range.
     */
    private void setPickerValue(NumberPicker picker, int value) {
        picker.setValue(Math.max(picker.getMinValue(), Math.min(picker.getMaxValue(), value)));
    }

    /**
     * Fits the day wheel to the chosen month, then reports the date.
     */
    private void onDateChanged() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(mYearPicker.getValue(), mMonthPicker.getValue() - 1, 1);
        mDayPicker.setMaxValue(calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        calendar.set(Calendar.DAY_OF_MONTH, mDayPicker.getValue());
        if (mListener != null) {
            mListener.onChange(mYearPicker.getValue(), mMonthPicker.getValue(), mDayPicker.getValue(),
                    calendar.get(Calendar.DAY_OF_WEEK));
        }
    }
}
