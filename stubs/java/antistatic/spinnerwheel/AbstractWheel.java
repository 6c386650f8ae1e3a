/*
 * Stand-in for the antistatic.spinnerwheel library (not served by any registry here):
 * a vertical wheel that shows three items, the current one in the middle. Dragging it by an
 * item's height moves one item (up: the next, down: the previous); the scrolling listeners are
 * told when a drag starts and when it ends on its new item.
 */
package antistatic.spinnerwheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import antistatic.spinnerwheel.adapters.AbstractWheelAdapter;

public class AbstractWheel extends View {

    private static final int VISIBLE_ITEMS = 3;

    private final List<OnWheelScrollListener> _scrollingListeners = new ArrayList<>();
    private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private AbstractWheelAdapter _adapter;
    private int _currentItem;
    private float _dragStartY;
    private float _dragOffset;

    public AbstractWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        _paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setViewAdapter(AbstractWheelAdapter adapter) {
        _adapter = adapter;
        setCurrentItem(_currentItem);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        _scrollingListeners.add(listener);
    }

    public int getCurrentItem() {
        return _currentItem;
    }

    public void setCurrentItem(int index) {
        int count = _adapter == null ? 0 : _adapter.getItemsCount();
        _currentItem = Math.max(0, Math.min(index, count - 1));
        invalidate();
    }

    /**
     * The animated flag is ignored and the item changes at once, whereas the spinnerwheel library
     * scrolls to it when the flag is true.
     */
    public void setCurrentItem(int index, boolean animated) {
        setCurrentItem(index);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                _dragStartY = event.getY();
                _dragOffset = 0;
                for (OnWheelScrollListener listener : _scrollingListeners) {
                    listener.onScrollingStarted(this);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                _dragOffset = event.getY() - _dragStartY;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The new item comes from drag distance alone, rounded to whole items; this stub
                // has no fling or animated settle as the library does.
                setCurrentItem(_currentItem - Math.round((event.getY() - _dragStartY) / itemHeight()));
                _dragOffset = 0;
                for (OnWheelScrollListener listener : _scrollingListeners) {
                    listener.onScrollingFinished(this);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (_adapter == null) {
            return;
        }
        _adapter.configure(_paint);
        float middle = getHeight() / 2f - (_paint.ascent() + _paint.descent()) / 2 + _dragOffset;
        for (int i = -VISIBLE_ITEMS; i <= VISIBLE_ITEMS; i++) {
            int index = _currentItem + i;
            if (index >= 0 && index < _adapter.getItemsCount()) {
                CharSequence text = _adapter.getItemText(index);
                canvas.drawText(text, 0, text.length(), getWidth() / 2f, middle + i * itemHeight(), _paint);
            }
        }
    }

    private float itemHeight() {
        return Math.max(1f, getHeight() / (float) VISIBLE_ITEMS);
    }
}
