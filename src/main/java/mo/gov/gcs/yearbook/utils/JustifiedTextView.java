/*
 * onMeasure calls breakLines to fill the word arrays and the parallel paragraph-end flags for the
 * padded width. onDraw walks the same lists, giving a justified line one equal gap taken from its
 * free width and any other line a single space, so drawing relies on a measure having run first.
 */
package mo.gov.gcs.yearbook.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws a text with both edges aligned: each line but a paragraph's last is spread to the full width
 */
public class JustifiedTextView extends View
{
	private final String _content;
	private final Paint _paint = new Paint (Paint.ANTI_ALIAS_FLAG);
	private final List<String[]> _lines = new ArrayList<String[]> ();
	/**
	 * Entry i flags whether line i ends its paragraph; both lists are cleared and filled together
	 * so they stay aligned.
	 */
	private final List<Boolean> _lastOfParagraph = new ArrayList<Boolean> ();

	public JustifiedTextView (Context context, String content)
	{
		super (context);
		_content = content == null ? "" : content;
		// the text is drawn, not held by a TextView: accessibility reads it from here
		setContentDescription (_content);
	}

	public void setTextColor (int color)
	{
		_paint.setColor (color);
		invalidate ();
	}

	/***
	 * @param size in pixels
	 */
	public void setTextSize (float size)
	{
		_paint.setTextSize (size);
		// A new size changes word widths, and so the line breaks and height, hence a new layout
		// rather than the mere redraw a color change needs.
		requestLayout ();
	}

	@Override
	protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec)
	{
		int width = MeasureSpec.getSize (widthMeasureSpec);
		breakLines (width - getPaddingLeft () - getPaddingRight ());

		// Example: 3 lines at 20.5 px font spacing with 8 px vertical padding give ceil(61.5) + 8
		// = 70.
		int height = (int) Math.ceil (_lines.size () * lineHeight ()) + getPaddingTop () + getPaddingBottom ();
		setMeasuredDimension (width, resolveSize (height, heightMeasureSpec));
	}

	@Override
	protected void onDraw (Canvas canvas)
	{
		float width = getWidth () - getPaddingLeft () - getPaddingRight ();
		float y = getPaddingTop () - _paint.ascent ();

		for (int i = 0; i < _lines.size (); i++)
		{
			String[] words = _lines.get (i);
			float gap = _paint.measureText (" ");

			if (!_lastOfParagraph.get (i) && words.length > 1)
			{
				// Example: width 300 with words measuring 80, 90 and 70 gives gaps of (300 - 240)
				// / 2 = 30.
				gap = (width - wordsWidth (words)) / (words.length - 1);
			}

			float x = getPaddingLeft ();
			for (String word : words)
			{
				canvas.drawText (word, x, y, _paint);
				x += _paint.measureText (word) + gap;
			}
			y += lineHeight ();
		}
	}

	private void breakLines (int width)
	{
		_lines.clear ();
		_lastOfParagraph.clear ();

		for (String paragraph : _content.split ("\n"))
		{
			List<String> line = new ArrayList<String> ();

			// An empty or blank paragraph splits into one empty word, so it still adds a line and
			// keeps the blank row in the height.
			for (String word : paragraph.trim ().split ("\\s+"))
			{
				line.add (word);
				// Single spaces are counted between words; a lone word wider than width stays on
				// its line, and a width of 0 or less breaks nothing.
				if (line.size () > 1 && width > 0 && wordsWidth (line.toArray (new String[0])) + _paint.measureText (" ") * (line.size () - 1) > width)
				{
					line.remove (line.size () - 1);
					addLine (line, false);
					line.clear ();
					line.add (word);
				}
			}
			addLine (line, true);
		}
	}

	private void addLine (List<String> words, boolean last)
	{
		_lines.add (words.toArray (new String[0]));
		_lastOfParagraph.add (last);
	}

	private float wordsWidth (String[] words)
	{
		float sum = 0;
		for (String word : words) sum += _paint.measureText (word);
		return sum;
	}

	private float lineHeight ()
	{
		return _paint.getFontSpacing ();
	}
}
