package com.s10.idx;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;

import com.fenvilin.keyboard.plugin.emojistyle.ostwemoji.R;

/**
 * Page dots: one dot per page of the ViewPager handed to {@link #setViewPager(ViewPager)}; the
 * current page's dot is marked with the ci_drawable and the ci_animator, the others with
 * ci_drawable_unselected and ci_animator_reverse.
 */
public class IdxTen extends LinearLayout {

	private static final int DEFAULT_SIZE_DP = 5;

	private ViewPager mViewPager;
	private int mIndicatorWidth;
	private int mIndicatorHeight;
	private int mIndicatorMargin;
	private int mDrawableResId;
	private int mDrawableUnselectedResId;
	private Animator mAnimatorOut;
	private Animator mAnimatorIn;
	private Animator mImmediateAnimatorOut;
	private Animator mImmediateAnimatorIn;
	private int mLastPosition = -1;

	public IdxTen(Context context) {
		this(context, null);
	}

	public IdxTen(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IdxTen);
		int defaultSize = (int) (DEFAULT_SIZE_DP * getResources().getDisplayMetrics().density + 0.5f);
		mIndicatorWidth = a.getDimensionPixelSize(R.styleable.IdxTen_ci_width, defaultSize);
		mIndicatorHeight = a.getDimensionPixelSize(R.styleable.IdxTen_ci_height, defaultSize);
		mIndicatorMargin = a.getDimensionPixelSize(R.styleable.IdxTen_ci_margin, defaultSize);
		int animatorResId = a.getResourceId(R.styleable.IdxTen_ci_animator, R.animator.scale_with_alpha);
		int animatorReverseResId = a.getResourceId(R.styleable.IdxTen_ci_animator_reverse, 0);
		mDrawableResId = a.getResourceId(R.styleable.IdxTen_ci_drawable, R.drawable.white_radius);
		mDrawableUnselectedResId = a.getResourceId(R.styleable.IdxTen_ci_drawable_unselected, mDrawableResId);
		setOrientation(a.getInt(R.styleable.IdxTen_ci_orientation, HORIZONTAL) == VERTICAL ? VERTICAL : HORIZONTAL);
		setGravity(a.getInt(R.styleable.IdxTen_ci_gravity, Gravity.CENTER));
		a.recycle();

		mAnimatorOut = AnimatorInflater.loadAnimator(context, animatorResId);
		mImmediateAnimatorOut = AnimatorInflater.loadAnimator(context, animatorResId);
		mImmediateAnimatorOut.setDuration(0);
		mAnimatorIn = loadReverse(context, animatorResId, animatorReverseResId);
		mImmediateAnimatorIn = loadReverse(context, animatorResId, animatorReverseResId);
		mImmediateAnimatorIn.setDuration(0);
	}

	/**
	 * The reverse animator, or the forward one run backwards where none is given.
	 */
	private static Animator loadReverse(Context context, int animatorResId, int animatorReverseResId) {
		if (animatorReverseResId != 0) {
			return AnimatorInflater.loadAnimator(context, animatorReverseResId);
		}
		Animator animator = AnimatorInflater.loadAnimator(context, animatorResId);
		animator.setInterpolator(new Interpolator() {
			@Override
			public float getInterpolation(float input) {
				return 1 - input;
			}
		});
		return animator;
	}

	public void setViewPager(ViewPager viewPager) {
		mViewPager = viewPager;
		if (mViewPager != null && mViewPager.getAdapter() != null) {
			createIndicators();
			mViewPager.setOnPageChangeListener(mPageChangeListener);
		}
	}

	private final ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			if (mViewPager.getAdapter() == null || mViewPager.getAdapter().getCount() <= 0
					|| position == mLastPosition) {
				return;
			}
			View lastIndicator = getChildAt(mLastPosition);
			if (lastIndicator != null) {
				lastIndicator.setBackgroundResource(mDrawableUnselectedResId);
				animate(mAnimatorIn, lastIndicator);
			}
			View selectedIndicator = getChildAt(position);
			if (selectedIndicator != null) {
				selectedIndicator.setBackgroundResource(mDrawableResId);
				animate(mAnimatorOut, selectedIndicator);
			}
			mLastPosition = position;
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	};

	private void createIndicators() {
		removeAllViews();
		int count = mViewPager.getAdapter().getCount();
		int current = mViewPager.getCurrentItem();
		for (int i = 0; i < count; i++) {
			View indicator = new View(getContext());
			LayoutParams lp = new LayoutParams(mIndicatorWidth, mIndicatorHeight);
			if (getOrientation() == HORIZONTAL) {
				lp.leftMargin = mIndicatorMargin;
				lp.rightMargin = mIndicatorMargin;
			} else {
				lp.topMargin = mIndicatorMargin;
				lp.bottomMargin = mIndicatorMargin;
			}
			addView(indicator, lp);
			if (i == current) {
				indicator.setBackgroundResource(mDrawableResId);
				animate(mImmediateAnimatorOut, indicator);
			} else {
				indicator.setBackgroundResource(mDrawableUnselectedResId);
				animate(mImmediateAnimatorIn, indicator);
			}
		}
		mLastPosition = current;
	}

	private static void animate(Animator animator, View target) {
		if (animator.isRunning()) {
			animator.end();
		}
		animator.setTarget(target);
		animator.start();
	}
}
