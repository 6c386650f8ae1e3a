/*
 * Stand-in for the antistatic.spinnerwheel library (not served by any registry here):
 * what a wheel shows, item by item.
 */
package antistatic.spinnerwheel.adapters;

import android.graphics.Paint;

public abstract class AbstractWheelAdapter {

    public abstract int getItemsCount();

    public abstract CharSequence getItemText(int index);

    /** Sets the paint's colour and size for the item texts. */
    public void configure(Paint paint) {
    }
}
