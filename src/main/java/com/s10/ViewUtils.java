package com.s10;

import android.view.View;
import android.view.ViewTreeObserver;

public class ViewUtils {

	/**
	 * Runs the runnable once, at the view's next pre-draw.
	 *
	 * @param drawFrame what the pre-draw answers: true lets that frame be drawn
	 */
	public static void doOnPreDraw(final View view, final boolean drawFrame, final Runnable runnable) {
		view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				view.getViewTreeObserver().removeOnPreDrawListener(this);
				runnable.run();
				return drawFrame;
			}
		});
	}
}
