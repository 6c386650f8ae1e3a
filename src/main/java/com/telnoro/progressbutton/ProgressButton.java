package com.telnoro.progressbutton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * A pin button that shows a download's progress as a filled ring, under the pinned drawable once
 * it is pinned (checked) and the unpinned drawable before, and its text over them.
 */
public class ProgressButton extends CompoundButton {

	private static final int MAX = 100;

	private int _progress;
	private Drawable _pinnedDrawable;
	private Drawable _unpinnedDrawable;
	private final Paint _circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint _progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF _bounds = new RectF();

	public ProgressButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		_circlePaint.setColor(0xFF9E9E9E);
		_progressPaint.setColor(0xFF8CC63F);
	}

	public int getMax() {
		return MAX;
	}

	public void setProgress(int progress) {
		// Clamped to 0..MAX so the sweep below stays within 0..360 degrees: 150 fills the ring, -5
		// draws none.
		_progress = Math.max(0, Math.min(progress, MAX));
		// postInvalidate, unlike invalidate, may be called off the UI thread, so progress can be
		// set from any thread.
		postInvalidate();
	}

	public void setPinned(boolean pinned) {
		setChecked(pinned);
	}

	public void setPinnedDrawable(Drawable drawable) {
		_pinnedDrawable = drawable;
		postInvalidate();
	}

	public void setUnpinnedDrawable(Drawable drawable) {
		_unpinnedDrawable = drawable;
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		_bounds.set(0, 0, getWidth(), getHeight());
		canvas.drawOval(_bounds, _circlePaint);
		// Starts at -90 degrees (twelve o'clock) and sweeps clockwise: progress 25 gives 360 * 25
		// / 100 = 90 degrees, a quarter.
		canvas.drawArc(_bounds, -90, 360f * _progress / MAX, true, _progressPaint);

		// The checked state picks the drawable; a null one leaves only the ring and the text.
		Drawable icon = isChecked() ? _pinnedDrawable : _unpinnedDrawable;
		if (icon != null) {
			icon.setBounds(0, 0, getWidth(), getHeight());
			icon.draw(canvas);
		}
		// its word (the layout's text) over the icon
		super.onDraw(canvas);
	}
}
