/*
 * Shrinks a TextView's text size so its text fits the view's inner width within a line limit,
 * without going below a floor. create builds the helper, optionally reads sizeToFit, minTextSize
 * and precision from XML attributes, then calls setEnabled, which attaches a text watcher and a
 * layout listener so each edit or layout pass runs refitText. refitText calls the static autofit,
 * which measures the displayed text with a private TextPaint copied from the view and
 * binary-searches between 0 and maxTextSize when the text overflows. Disabling detaches both
 * listeners and restores the size captured at construction. Setters return this for chaining and
 * refit only when the value actually changes.
 */
package com.renrania.SuperCalculator;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.text.Editable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.SingleLineTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Helper class that handles auto-sizing the text of a {@link android.widget.TextView}
 */
public class AutofitHelper {
	/**
	 * Stop width of the search range in pixels: a search ends once high minus low drops below
	 * this, so the result can sit up to about this much under the exact fit.
	 */
	private static final float DEFAULT_PRECISION = 0.5f;

	private TextPaint textPaint;

	private float minTextSize;
	private float maxTextSize;
	private float precision;
	private float originalTextSize;
	private int maxLines;
	private boolean enabled;

	private ArrayList<OnTextSizeChangeListener> sizeListeners;
	private TextView textView;
	private boolean isRefitting;

	private TextWatcher textWatcher = new AutofitTextWatcher();
	private View.OnLayoutChangeListener layoutChangeListener = new LayoutChangeListener();

	private AutofitHelper(TextView textView) {
		final float scaledDensity = textView.getContext().getResources().getDisplayMetrics().scaledDensity;

		this.textView = textView;

		textPaint = new TextPaint();

		setOriginalSize(textView.getTextSize());

		maxLines = getInitialMaxLines(textView);
		
		// 8 scaled pixels converted to px using the font scale, e.g. scaledDensity 3 gives a
		// default floor of 24px.
		minTextSize = scaledDensity * 8;
		// The ceiling is the size the view started with, so fitting only shrinks text from there
		// and never enlarges it past that size.
		maxTextSize = originalTextSize;
		precision = DEFAULT_PRECISION;
	}

	/**
	 * Binary search between low and high for the largest text size that fits the width and line limit
	 */
	private static float findMaxTextSize(CharSequence text, TextPaint textPaint, float targetWidth, int maxLines,
									  float low, float high, float precision, DisplayMetrics displayMetrics) {
		float mid = (low + high) / 2;

		// COMPLEX_UNIT_PX makes applyDimension return mid unchanged, so every size in this search
		// is in pixels.
		textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, mid, displayMetrics));

		// Laying out the text is expensive, so it is only done when more
		// than one line is allowed.
		StaticLayout layout = null;
		int numLines = 1;
		if (maxLines != 1) {
			layout = new StaticLayout(text, textPaint, (int) targetWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
			numLines = layout.getLineCount();
		}

		// With low 0 and high 40 the first try is 20; if that wraps onto too many lines, the next
		// call tries 10 within 0..20, each call halving the range.
		if (numLines > maxLines) {
			// Too many lines: search the lower half unless the range is within precision
			if ((high - low) < precision) {
				return low;
			}

			return findMaxTextSize(text, textPaint, targetWidth, maxLines, low, mid, precision, displayMetrics);
		} else if (numLines < maxLines) {
			// Fewer lines than allowed: search the upper half
			return findMaxTextSize(text, textPaint, targetWidth, maxLines, mid, high, precision, displayMetrics);
		} else {
			float textWidth = 0;
			// With one line allowed numLines stays 1, so this branch is reached and the fit is
			// judged by measured width alone.
			if (maxLines == 1) {
				textWidth = textPaint.measureText(text, 0, text.length());
			} else {
				// Width of the widest line
				for (int i = 0; i < numLines; i++) {
					if (layout.getLineWidth(i) > textWidth) textWidth = layout.getLineWidth(i);
				}
			}

			// Returning low picks the smaller end, which is either 0 or a size that an earlier
			// step found not to overflow.
			if ((high - low) < precision) {
				return low;
			}

			// Keep searching for the best size
			if (textWidth > targetWidth) {
				return findMaxTextSize(text, textPaint, targetWidth, maxLines, low, mid, precision, displayMetrics);
			} else if (textWidth < targetWidth) {
				return findMaxTextSize(text, textPaint, targetWidth, maxLines, mid, high, precision, displayMetrics);
			} else {
				// Exact fit
				return mid;
			}
		}
	}

	/**
	 * Lays the text out at textSize in a layout targetWidth wide and returns how many lines it
	 * wraps onto.
	 */
	private static int countLines(CharSequence text, TextPaint textPaint, float textSize, float targetWidth, DisplayMetrics displayMetrics) {
		textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, textSize, displayMetrics));
		StaticLayout staticLayout = new StaticLayout(text, textPaint, (int) targetWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
		return staticLayout.getLineCount();
	}

	/**
	 * With no attributes sizeToFit stays true, so fitting starts at once with the defaults.
	 */
	public static AutofitHelper create(TextView textView) { return create(textView, null, 0); }

	/**
	 * Reads the AutofitTextView attributes, when attrs are given.
	 */
	public static AutofitHelper create(TextView textView, AttributeSet attrs, int defStyle) {
		AutofitHelper instance = new AutofitHelper(textView);

		boolean sizeToFit = true;
		if (attrs != null) {
			final Context context = textView.getContext();
			// Cast to int because getDimensionPixelSize takes and returns whole pixels; the
			// current floor is the fallback when the attribute is absent.
			final int minTextSize = (int) instance.getMinTextSize();
			final float precision = instance.getPrecision();

			final TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AutofitTextView,
					defStyle, 0);

			sizeToFit = ta.getBoolean(R.styleable.AutofitTextView_sizeToFit, true);

			final int minTextSizeAttr = ta.getDimensionPixelSize(R.styleable.AutofitTextView_minTextSize, minTextSize);
			final float precisionAttr = ta.getFloat(R.styleable.AutofitTextView_precision, precision);

			ta.recycle();

			// The value is already in pixels from the attribute.
			instance
					.setMinTextSize(TypedValue.COMPLEX_UNIT_PX, minTextSizeAttr)
					.setPrecision(precisionAttr);
		}

		// enabled starts false, so true here attaches the watcher and layout listener and does a
		// first refit, while false changes nothing and attaches no listener.
		instance.setEnabled(sizeToFit);

		return instance;
	}

	/**
	 * Does nothing while sizeListeners is null.
	 */
	private void notifyTextSizeChanged(final float textSize, final float oldTextSize) {
		if (sizeListeners != null) {
			for (OnTextSizeChangeListener listener : sizeListeners) {
				listener.onTextSizeChanged(textSize, oldTextSize);
			}
		}
	}

	/**
	 * Re-sizes the textView to make sure that it fits
	 */
	private static void autofit(TextView textView, TextPaint textPaint, float minTextSize, float maxTextSize, int maxLines,
								float precision) {
		// Skip when there is no usable line limit
		if (maxLines <= 0 || maxLines == Integer.MAX_VALUE) return;

		// Usable width excludes padding; before layout getWidth is 0, so nothing changes until a
		// later layout pass.
		int targetWidth = textView.getWidth() - textView.getPaddingLeft() - textView.getPaddingRight();
		if (targetWidth > 0) {
			CharSequence text = textView.getText();
			TransformationMethod method = textView.getTransformationMethod();
			if (method != null) {
				// Measures the text as displayed after the view's transformation, so the
				// measurement matches what is drawn.
				text = method.getTransformation(text, textView);
			}

			final Context context = textView.getContext();
			final Resources r = context != null ? context.getResources() : Resources.getSystem();
			final DisplayMetrics displayMetrics = r.getDisplayMetrics();

			// Copies the view's paint, including typeface and style, so measurements match its
			// rendering, then starts at the ceiling.
			textPaint.set(textView.getPaint());
			textPaint.setTextSize(maxTextSize);

			// The search runs only when the text overflows at maxTextSize; otherwise the view is
			// set back to maxTextSize, which lets text grow again after it was shrunk for longer
			// content.
			if ((maxLines == 1 && textPaint.measureText(text, 0, text.length()) > targetWidth)
					|| countLines(text, textPaint, maxTextSize, targetWidth, displayMetrics) > maxLines) {
				maxTextSize = findMaxTextSize(text, textPaint, targetWidth, maxLines, 0, maxTextSize, precision, displayMetrics);
			}

			// The floor wins over the fit, so text at minTextSize can still overflow.
			if (maxTextSize < minTextSize) maxTextSize = minTextSize;
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxTextSize);
		}
	}

	private static int getInitialMaxLines(TextView textView) {
		// -1 means no known limit, and autofit skips any value of 0 or less, so below Jelly Bean
		// only single-line views are fitted.
		int maxLines = -1;
		final TransformationMethod method = textView.getTransformationMethod();
		if (method != null && method instanceof SingleLineTransformationMethod) {
			maxLines = 1;
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			maxLines = textView.getMaxLines();
		}

		return maxLines;
	}

	private void refitText() {
		// Size before the refit, compared afterwards so that listeners hear only of real changes.
		final float textSize = textView.getTextSize();

		// Flag the refit while it runs
		isRefitting = true;
		autofit(textView, textPaint, minTextSize, maxTextSize, maxLines, precision);
		isRefitting = false;

		final float newTextSize = textView.getTextSize();
		if (newTextSize != textSize) {
			notifyTextSizeChanged(newTextSize, textSize);
		}
	}

	private void applyMinTextSize(float minTextSize) {
		// An equal value returns early without a refit.
		if (minTextSize != this.minTextSize) {
			this.minTextSize = minTextSize;

			refitText();
		}
	}

	private void setOriginalSize(float originalSize) {
		if (originalTextSize != originalSize) {
			originalTextSize = originalSize;
		}
	}

	public float getPrecision() { return precision; }

	public AutofitHelper setPrecision(float precision) {
		if (this.precision != precision) {
			this.precision = precision;
			refitText();
		}

		return this;
	}

	public AutofitHelper setMaxLines(int maxLines) {
		if (this.maxLines != maxLines) {
			this.maxLines = maxLines;
			refitText();
		}

		return this;
	}

	public AutofitHelper setMinTextSize(int unit, float minTextSize) {
		final Context context = textView.getContext();
		final Resources r = context != null ? context.getResources() : Resources.getSystem();
		// Converts to pixels with the current display metrics, e.g. 8 in COMPLEX_UNIT_DIP at
		// density 2 gives 16px.
		final float size = TypedValue.applyDimension(unit, minTextSize, r.getDisplayMetrics());

		applyMinTextSize(size);

		return this;
	}

	public AutofitHelper setEnabled(boolean enabled) {
		if (this.enabled != enabled) {
			this.enabled = enabled;

			if (enabled) {
				textView.addTextChangedListener(textWatcher);
				textView.addOnLayoutChangeListener(layoutChangeListener);

				refitText();
			} else {
				textView.removeTextChangedListener(textWatcher);
				textView.removeOnLayoutChangeListener(layoutChangeListener);
				// Puts back the size read when the helper was built, undoing any shrinking.
				textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, originalTextSize);
			}
		}

		return this;
	}

	/** Returns the minimum size of the text */
	public float getMinTextSize() { return minTextSize; }

	/**
	 * Takes the size in dp.
	 */
	public AutofitHelper setMinTextSize(float size) {
		return setMinTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
	}


	private class AutofitTextWatcher implements TextWatcher {
		@Override
		public void afterTextChanged(Editable s) {}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Every text change refits, so typing shrinks or regrows the text at once.
			refitText();
		}
	}

	private class LayoutChangeListener implements View.OnLayoutChangeListener {
		@Override
		public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
			// Refits on each layout change because the available width may have changed.
			refitText();
		}
	}

	/**
	 * Interface definition for a callback to be invoked when the text size
	 * changes.
	 */
	public interface OnTextSizeChangeListener {
		/**
		 * Called when the text size has changed
		 *
		 * @param textSize
		 *            the new text size
		 * @param oldTextSize the old text size
		 */
		public void onTextSizeChanged(float textSize, float oldTextSize);
	}
}
