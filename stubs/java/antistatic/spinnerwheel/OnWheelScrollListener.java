/*
 * Stand-in for the antistatic.spinnerwheel library (not served by any registry here):
 * a wheel's scrolling listener.
 */
package antistatic.spinnerwheel;

public interface OnWheelScrollListener {

    void onScrollingStarted(AbstractWheel wheel);

    void onScrollingFinished(AbstractWheel wheel);
}
