/*
 * Shows a two-page image preview of the plugin and a button that either opens the host app through
 * its main action or sends the user to a market page for it. The host's package, action and
 * display name come from online config, with string resources as fallbacks. onCreate starts the
 * config fetch, and its callback reruns updateUI to refresh the download hint and button label.
 * findMainAction both tests whether the host is installed and, when asked, navigates there. The
 * static helpers read JSON values with defaults and store the result through OnlineConfigTask.
 */
package com.s10;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvilin.keyboard.plugin.emojistyle.ostwemoji.R;
import com.kb.plugin.OnlineConfigTask;
import com.kb.plugin.OnlineConfigTaskListener;
import com.s10.idx.IdxTen;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class S10Activity extends Activity implements OnlineConfigTaskListener {
	public static final String EXTRA_PACKAGE = "EXTRA_PACKAGE";
	
	@Override
	public void onFetchOnlineConfig(String json) {
		// updateUI touches views, so it is posted to the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateUI();
			}
		});
	}
	
	String getMainAppPack(){
		// The online value under "main_pack" wins; the bundled string resource is only the
		// fallback, as in the two getters below.
		return OnlineConfigTask.getByKey(this, "main_pack",getString(R.string.kb_app_pack));
	}

	String getMainAppAction(){
		return OnlineConfigTask.getByKey(this, "main_action",getString(R.string.kb_app_action));
	}

	String getMainAppName(){
		return OnlineConfigTask.getByKey(this, "main_name",getString(R.string.kb_app_name));
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// updateUI checks mDownloadTextview for null, so a config callback before the views are
		// set up does nothing.
		fetchConfig();
		MobclickAgent.setCheckDevice(false);
		MobclickAgent.startWithConfigure(new MobclickAgent.UMAnalyticsConfig(this, getString(R.string.UMENG_APPKEY),getPackageName()));
		setContentView(R.layout.activity_s10);
		mViewPager = findViewById(R.id.previewvp);
		mViewPager.setAdapter(new PagerAdapter() {
			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}
			
			@Override
			public int getCount() {
				return P_COUNT;
			}
			
			@Override
			public Object instantiateItem(ViewGroup container, final int position) {
				ImageView view = new ImageView(getApplicationContext());
				// 预览图资源id连续排列，从第一张预览图开始偏移
				view.setImageResource(R.drawable.snappreview_01+position);
				view.setScaleType(ImageView.ScaleType.FIT_XY);
				container.addView(view);
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getApplicationContext(),ViewLarge.class);
						// ViewLarge gets the tapped page index under "NN_IDX".
						intent.putExtra("NN_IDX", position);
						startActivity(intent);
					}
				});
				return view;
			}
			
			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				// Only Views are added in instantiateItem, so only those are removed.
				if(object instanceof View) 
					container.removeView((View) object);
			}
		});
		IdxTen indicator = findViewById(R.id.dot);
		indicator.setViewPager(mViewPager);
		mDownloadTextview = findViewById(R.id.download_textview);
		// The first pass uses stored or default config; a later fetch repeats it.
		updateUI();
		TextView btnApply = findViewById(R.id.app_btn);
		btnApply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// true makes the check also navigate, to the host or to the market.
				findMainAction(true);
			}
		});
		findViewById(R.id.phone_white).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mViewPager.setCurrentItem(0,true);
			}
		});
	}
	/**
	 * 根据宿主app安装情况更新ui
	 */
	void updateUI(){
		if(mDownloadTextview!=null){
			TextView btnApply = findViewById(R.id.app_btn);
			mDownloadTextview.setText(getString(R.string.downtips, getMainAppName()));
			// A count above 0 means the host is installed, so the download hint is hidden.
			if(findMainAction(false)>0){
				mDownloadTextview.setVisibility(View.GONE);
				btnApply.setText(R.string.enable);
			}else{
				mDownloadTextview.setVisibility(View.VISIBLE);
				btnApply.setText(R.string.downbtn);
			}
			final View topGroup = this.findViewById(R.id.main_top);
			final View buttonGroup = this.findViewById(R.id.main_bottom);
			// Once both groups are laid out, the top group slides up by any overlap: a top bottom
			// of 900 and a button top of 850 moves it by -50 over 800 ms.
			ViewUtils.doOnPreDraw(buttonGroup, true, new Runnable() {
				@Override
				public void run() {
					Rect rectTop = new Rect();
					topGroup.getGlobalVisibleRect(rectTop);
					Rect rectButton = new Rect();
					buttonGroup.getGlobalVisibleRect(rectButton);
					int top = rectButton.top;
					if(rectTop.bottom>top){
						topGroup.animate().translationYBy(top-rectTop.bottom).setDuration(800);
					}
				}
			});
		}
	}
	private void fetchConfig() {
		OnlineConfigTask task = new OnlineConfigTask(this);
		task.iniConfig();
	}
	public static final int P_COUNT = 2;
	ViewPager mViewPager;
	TextView mDownloadTextview;
	/**
	 * 查找主action，action为true时跳转到主app或应用市场
	 * @return 可响应主action的应用数量，大于0表示主app已安装
	 */
	public int findMainAction(boolean action){
		Intent it = new Intent(getMainAppAction());
		// Tells the host which plugin package sent the intent.
		it.putExtra(EXTRA_PACKAGE, getPackageName());
		PackageManager pm = getPackageManager();
		List<ResolveInfo> ris = pm.queryIntentActivities(it, 0);
		// No activity answers the action, so the host is treated as not installed.
		if(ris!=null && ris.size()==0){
			// The check is on this plugin's own package name, not the host's.
			if(action&&!TextUtils.isEmpty(getPackageName())){
				Intent intent = Utils.openAppInMarket(this,getMainAppPack());
				if(intent!=null){
					startActivity(intent);
				}else{
					// No market intent could be built, so an error toast is shown.
					Toast.makeText(getApplicationContext(), R.string.error, Toast.LENGTH_LONG).show();
				}
			}
		}else{
			if(action)
				startActivity(it);
			return ris.size();
		}
		// Reached only when nothing matched; the caller reads 0 as not installed.
		return 0;
	}
	@Override
	protected void onResume() {
		super.onResume();
	    MobclickAgent.onResume(this);
	    
	}

	@Override
	protected void onPause() {
		super.onPause();
	    MobclickAgent.onPause(this);
	}
	
	public static int getValue(JSONObject data , String key,int def){
		// A missing key, a JSON null or a value that fails conversion keeps the default.
		if(data.has(key)&&!data.isNull(key)){
			try{
				def = data.getInt(key);
			}catch(JSONException e){
				
			}
		}
		return def;
	}

	public static String getValue(JSONObject data , String key,String def){
		if(data.has(key)&&!data.isNull(key)){
			try{
				def = data.getString(key);
			}catch(JSONException e){
				
			}
		}
		return def;
	}
	
	static String getAndSaveKey(Context context,JSONObject data , String key,String def){
		// Precedence is JSON value, then stored value, then def; the winner is written back so the
		// next getByKey returns it.
		def = getValue(data, key,  OnlineConfigTask.getByKey(context, key,def));
		OnlineConfigTask.putAndCommitKey(context, key, def);
		return def;
	}

	static int getAndSaveKey(Context context,JSONObject data , String key,int def){
		def = getValue(data, key, OnlineConfigTask.getByKey(context, key,def));
		OnlineConfigTask.putAndCommitKey(context, key, def);
		return def;

	}

	@Override
	public Context getContext() {
		// Gives OnlineConfigTask this activity as its Context.
		return this;
	}
}
