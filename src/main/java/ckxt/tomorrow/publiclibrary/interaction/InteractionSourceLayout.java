/*
 * A FrameLayout with only the two standard view constructors, plus a listener interface that
 * reports whether an image save succeeded or failed with a message.
 */
package ckxt.tomorrow.publiclibrary.interaction;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * 互动内容的显示区域（画板等）
 */
public class InteractionSourceLayout extends FrameLayout {

	public interface SaveImageResultListener {
		void onSuccess();

		void onFailed(String info);
	}

	public InteractionSourceLayout(Context context) {
		super(context);
	}

	public InteractionSourceLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
