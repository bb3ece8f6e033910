/*
 * Draws a filled circle centred in the view, its diameter the view's shorter side; the colour
 * starts grey.
 */
package ckxt.tomorrow.publiclibrary.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 以背景色填充的圆形视图
 */
public class CircleView extends View {

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CircleView(Context context) {
		super(context);
		mPaint.setColor(Color.GRAY);
	}

	public CircleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setColor(Color.GRAY);
	}

	/**
	 * The colour goes to the circle's paint, so the view's own background is never set.
	 */
	@Override
	public void setBackgroundColor(int color) {
		mPaint.setColor(color);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// A 100x60 view gives centre (50, 30) and radius 30.
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, mPaint);
	}
}
