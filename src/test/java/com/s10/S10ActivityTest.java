package com.s10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvilin.keyboard.plugin.emojistyle.ostwemoji.R;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h470dp")
public class S10ActivityTest {

	Context context;

	@Before
	public void noConfigServer() {
		context = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("urlcfg1", "").putString("urlcfg2", "").putString("urlcfg3", "").commit();
	}

	/** Registers an activity of another app for the action (and the scheme, where given). */
	public static void installApp(Context context, String pack, String action, String scheme) {
		ComponentName component = new ComponentName(pack, pack + ".Main");
		IntentFilter filter = new IntentFilter(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		if (scheme != null) {
			filter.addDataScheme(scheme);
		}
		shadowOf(context.getPackageManager()).addActivityIfNotPresent(component);
		shadowOf(context.getPackageManager()).addIntentFilterForActivity(component, filter);
	}

	static View page(ViewPager pager, int resId) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			ImageView page = (ImageView) pager.getChildAt(i);
			if (shadowOf(page.getDrawable()).getCreatedFromResId() == resId) {
				return page;
			}
		}
		throw new AssertionError("no page shows " + resId);
	}

	static String label(S10Activity activity) {
		return ((TextView) activity.findViewById(R.id.app_btn)).getText().toString();
	}

	@Test
	public void launchScreenShowsPreviewsAndDownload() {
		S10Activity activity = Robolectric.setupActivity(S10Activity.class);
		ViewPager pager = activity.findViewById(R.id.previewvp);
		assertEquals(2, pager.getAdapter().getCount());
		page(pager, R.drawable.snappreview_01);
		page(pager, R.drawable.snappreview_02);
		TextView tip = activity.findViewById(R.id.download_textview);
		assertEquals("Install KB Keyboard to type with this emoji style.", tip.getText().toString());
		assertEquals(View.VISIBLE, tip.getVisibility());
		assertEquals("download", label(activity));
	}

	@Test
	public void keyboardInstalledHidesTipAndEnables() {
		installApp(context, "com.kb.keyboard", "com.kb.keyboard.action.MAIN", null);
		S10Activity activity = Robolectric.setupActivity(S10Activity.class);
		assertEquals(View.GONE, activity.findViewById(R.id.download_textview).getVisibility());
		assertEquals("enable", label(activity));
	}

	@Test
	public void topGroupSlidesUpOffTheButtons() {
		S10Activity activity = Robolectric.setupActivity(S10Activity.class);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		View top = activity.findViewById(R.id.main_top);
		View bottom = activity.findViewById(R.id.main_bottom);
		assertTrue(top.getBottom() > bottom.getTop());
		assertEquals(bottom.getTop() - top.getBottom(), top.getTranslationY(), 0.5f);
	}

	@Test
	public void dotsFollowThePages() {
		S10Activity activity = Robolectric.setupActivity(S10Activity.class);
		ViewGroup dots = activity.findViewById(R.id.dot);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(2, dots.getChildCount());
		assertEquals(1f, dots.getChildAt(0).getAlpha(), 0.01f);
		assertEquals(0.5f, dots.getChildAt(1).getAlpha(), 0.01f);
		ViewPager pager = activity.findViewById(R.id.previewvp);
		pager.beginFakeDrag();
		pager.fakeDragBy(-pager.getWidth() * 0.6f);
		pager.endFakeDrag();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(1, pager.getCurrentItem());
		assertEquals(0.5f, dots.getChildAt(0).getAlpha(), 0.01f);
		assertEquals(1f, dots.getChildAt(1).getAlpha(), 0.01f);
		assertTrue(dots.getChildAt(1).getScaleX() > dots.getChildAt(0).getScaleX());
	}

	@Test
	public void buttonStartsTheKeyboardWithThisPackage() {
		installApp(context, "com.kb.keyboard", "com.kb.keyboard.action.MAIN", null);
		S10Activity activity = Robolectric.setupActivity(S10Activity.class);
		activity.findViewById(R.id.app_btn).performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.kb.keyboard.action.MAIN", started.getAction());
		assertEquals(activity.getPackageName(), started.getStringExtra(S10Activity.EXTRA_PACKAGE));
	}

	@Test
	public void buttonOpensTheStoreOrSaysWhyNot() {
		S10Activity activity = Robolectric.setupActivity(S10Activity.class);
		activity.findViewById(R.id.app_btn).performClick();
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals("No app store can open the keyboard app.", ShadowToast.getTextOfLatestToast());

		installApp(context, "com.store", Intent.ACTION_VIEW, "market");
		activity.findViewById(R.id.app_btn).performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("market://details?id=com.kb.keyboard", started.getDataString());
	}

	@Test
	public void tapOnAPreviewOpensItLarge() {
		S10Activity activity = Robolectric.setupActivity(S10Activity.class);
		page(activity.findViewById(R.id.previewvp), R.drawable.snappreview_02).performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(ViewLarge.class.getName(), started.getComponent().getClassName());
		assertEquals(1, started.getIntExtra("NN_IDX", -1));

		ViewLarge large = Robolectric.buildActivity(ViewLarge.class, started).setup().get();
		ImageView shown = (ImageView) ((ViewGroup) large.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(R.drawable.snappreview_02, shadowOf(shown.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void tapOnThePhoneGoesBackToTheFirstPreview() {
		S10Activity activity = Robolectric.setupActivity(S10Activity.class);
		ViewPager pager = activity.findViewById(R.id.previewvp);
		pager.setCurrentItem(1);
		activity.findViewById(R.id.phone_white).performClick();
		assertEquals(0, pager.getCurrentItem());
	}

	@Test
	public void analyticsSessionStartsAndEnds() throws InterruptedException {
		ActivityController<S10Activity> controller = Robolectric.buildActivity(S10Activity.class).setup();
		Map<String, ?> session = waitForTime("session_start_time");
		assertEquals(context.getString(R.string.UMENG_APPKEY), session.get("appkey"));
		assertEquals(0L, session.get("session_end_time"));
		controller.pause();
		waitForTime("session_end_time");
	}

	/** The analytics SDK keeps its session in these preferences, written from its own threads. */
	Map<String, ?> waitForTime(String key) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			Map<String, ?> all = context.getSharedPreferences("umeng_general_config", 0).getAll();
			if (all.get(key) instanceof Long && (Long) all.get(key) > 0) {
				return all;
			}
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		throw new AssertionError("the analytics SDK saved no " + key);
	}
}
