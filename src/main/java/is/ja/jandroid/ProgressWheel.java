/*
 * Draws, in order, a filled circle, a full rim ring, a bar arc while spinning, and optional
 * centred text. spin and stopSpinning only set state and ask for a redraw. While spinning, each
 * onDraw advances the bar and schedules the next redraw, so the animation is a self-repeating draw
 * loop that ends on the first draw after spinning is cleared. The paints are configured once, in
 * the constructor.
 */
package is.ja.jandroid;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The header's lookup spinner: a rim circle with a bar that runs round it while spinning, and an
 * optional text in the middle. Its look comes from the ProgressWheel attributes of its layout.
 */
public class ProgressWheel extends View {
	private String text;
	private int textColor;
	private float textSize;
	private int barColor;
	private int rimColor;
	private float rimWidth;
	private int spinSpeed;
	private int delayMillis;
	private int circleColor;
	private float radius;
	private float barWidth;
	/**
	 * barLength is the bar's sweep in degrees, spinSpeed is the degrees added per frame, and
	 * delayMillis is the wait between frames.
	 */
	private int barLength;

	private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF bounds = new RectF();
	private int progress = 0;
	private boolean spinning = false;

	public ProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ProgressWheel);
		text = a.getString(R.styleable.ProgressWheel_text);
		textColor = a.getColor(R.styleable.ProgressWheel_textColor, Color.BLACK);
		textSize = a.getDimension(R.styleable.ProgressWheel_textSize, 20);
		barColor = a.getColor(R.styleable.ProgressWheel_barColor, Color.DKGRAY);
		rimColor = a.getColor(R.styleable.ProgressWheel_rimColor, Color.LTGRAY);
		rimWidth = a.getDimension(R.styleable.ProgressWheel_rimWidth, 4);
		spinSpeed = a.getInt(R.styleable.ProgressWheel_spinSpeed, 10);
		delayMillis = a.getInt(R.styleable.ProgressWheel_delayMillis, 20);
		circleColor = a.getColor(R.styleable.ProgressWheel_circleColor, Color.TRANSPARENT);
		radius = a.getDimension(R.styleable.ProgressWheel_radius, 0);
		barWidth = a.getDimension(R.styleable.ProgressWheel_barWidth, 4);
		barLength = a.getInt(R.styleable.ProgressWheel_barLength, 60);
		a.recycle();
		setPaint(barPaint, barColor, barWidth, Paint.Style.STROKE);
		setPaint(rimPaint, rimColor, rimWidth, Paint.Style.STROKE);
		setPaint(circlePaint, circleColor, 0, Paint.Style.FILL);
		textPaint.setColor(textColor);
		textPaint.setTextSize(textSize);
	}

	private static void setPaint(Paint p, int color, float width, Paint.Style style) {
		p.setColor(color);
		p.setStrokeWidth(width);
		p.setStyle(style);
	}

	public void spin() {
		spinning = true;
		postInvalidate();
	}

	public void stopSpinning() {
		spinning = false;
		// Resetting the angle makes the next spin start from the top.
		progress = 0;
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The inset keeps the wider of the two strokes inside the view when no radius attribute is
		// given.
		float inset = Math.max(rimWidth, barWidth);
		// Example: a 100 by 80 view with both widths at 4 gives r = 80 / 2 - 4 = 36.
		float r = radius > 0 ? radius : Math.min(getWidth(), getHeight()) / 2f - inset;
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		bounds.set(cx - r, cy - r, cx + r, cy + r);
		canvas.drawCircle(cx, cy, r, circlePaint);
		canvas.drawArc(bounds, 360, 360, false, rimPaint);
		if (spinning) {
			// Subtracting 90 puts angle 0 at the top, because Canvas arcs start at three o'clock.
			canvas.drawArc(bounds, progress - 90, barLength, false, barPaint);
			// With the defaults, the bar moves 10 degrees every 20 ms, so one turn takes 36
			// frames; the modulo keeps progress within 0 to 359.
			progress = (progress + spinSpeed) % 360;
			postInvalidateDelayed(delayMillis);
		}
		if (text != null) {
			// The text is centred horizontally by its measured width, and dropping the baseline a
			// third of the text size below centre roughly centres it vertically.
			canvas.drawText(text, cx - textPaint.measureText(text) / 2, cy + textSize / 3, textPaint);
		}
	}
}
