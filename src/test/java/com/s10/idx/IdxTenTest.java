package com.s10.idx;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;

import com.fenvilin.keyboard.plugin.emojistyle.ostwemoji.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IdxTenTest {

	@Test
	public void attributesShapeTheDots() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		IdxTen dots = new IdxTen(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.ci_orientation, "vertical").addAttribute(R.attr.ci_width, "7px")
				.addAttribute(R.attr.ci_height, "9px").addAttribute(R.attr.ci_margin, "3px").build());
		ViewPager pager = new ViewPager(activity);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return 3;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}
		});
		dots.setViewPager(pager);
		assertEquals(LinearLayout.VERTICAL, dots.getOrientation());
		assertEquals(3, dots.getChildCount());
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) dots.getChildAt(2).getLayoutParams();
		assertEquals(7, lp.width);
		assertEquals(9, lp.height);
		assertEquals(3, lp.topMargin);
		assertEquals(0, lp.leftMargin);
	}
}
