/*
 * An ImageView that draws an extra drawable on top of its image, stretched over the whole view.
 * The mask comes from the mask styled attribute when the view is built from XML, or is set later
 * with setMaskDrawable or setMaskResource. Each setter triggers a redraw.
 */
package ckxt.tomorrow.studentapp.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import ckxt.tomorrow.studentapp.R;

public class MaskImageView extends ImageView {

	private Drawable mMask = null;
	
	public MaskImageView(Context context) {
		super(context);
	}
	
	public MaskImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MaskImageView);
		
		Drawable drawable = typedArray.getDrawable(R.styleable.MaskImageView_mask);
        
		if (drawable != null) {
			setMaskDrawable(drawable);
        }
		
        // recycle returns the TypedArray for reuse; the drawable has already been read out of it.
        typedArray.recycle();
	}
	
	public MaskImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MaskImageView);

		Drawable drawable = typedArray.getDrawable(R.styleable.MaskImageView_mask);
		
		if (drawable != null) {
			setMaskDrawable(drawable);
		}

		typedArray.recycle();
	}

	public void setMaskDrawable(Drawable mask) {
		mMask = mask;
		
		invalidate();
	}
	
	public void setMaskResource(int resId) {
		setMaskDrawable(getResources().getDrawable(resId));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The image is drawn first so that the mask paints over it.
		super.onDraw(canvas);
		
		if (mMask != null) {
			// The bounds are reset on every draw, so the mask follows size changes. For example, a
			// 200×100 view gets a mask covering 0,0 to 200,100, whatever the mask's own size.
			mMask.setBounds(0, 0, getWidth(), getHeight());
			mMask.draw(canvas);
		}
	}
	
}
