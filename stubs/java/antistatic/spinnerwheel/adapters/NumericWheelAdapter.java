/*
 * Stand-in for the antistatic.spinnerwheel library (not served by any registry here):
 * numbers from one bound to the other. Index 0 holds the second bound and the items count
 * towards the first, as the app's wheels read them.
 */
package antistatic.spinnerwheel.adapters;

import android.content.Context;
import android.graphics.Paint;

public class NumericWheelAdapter extends AbstractWheelAdapter {

    private final int _first;
    private final int _second;
    private final String _format;
    private int _textColor = 0xFF000000;
    private int _textSize = 24;

    public NumericWheelAdapter(Context context, int first, int second) {
        this(context, first, second, null);
    }

    public NumericWheelAdapter(Context context, int first, int second, String format) {
        _first = first;
        _second = second;
        _format = format;
    }

    public void setTextColor(int color) {
        _textColor = color;
    }

    public void setTextSize(int size) {
        _textSize = size;
    }

    @Override
    public int getItemsCount() {
        return Math.abs(_first - _second) + 1;
    }

    @Override
    public CharSequence getItemText(int index) {
        int value = _second + (_first >= _second ? index : -index);
        return _format != null ? String.format(_format, value) : Integer.toString(value);
    }

    @Override
    public void configure(Paint paint) {
        paint.setColor(_textColor);
        paint.setTextSize(_textSize);
    }
}
