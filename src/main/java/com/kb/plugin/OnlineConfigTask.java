/*
 * Fetches a remote configuration in the background and caches it in the app's default shared
 * preferences. iniConfig skips work while the stored refresh interval has not elapsed, then starts
 * one thread per configured index-file URL. Each thread downloads its index and enters the
 * synchronized readIpConfig, which takes a urlprefix and registers the device at /reg if no server
 * uuid is known. It then posts device details to /config. The first thread to complete this sets
 * readed, which turns the rest away, and the listener gets the raw JSON reply before being
 * dropped. Identifiers are mirrored between preferences and a properties file on external storage.
 */
package com.kb.plugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.fenvilin.keyboard.plugin.emojistyle.ostwemoji.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Properties;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class OnlineConfigTask {

	static final String SERVER_UUID = "SER_UUID";
	/**
	 * Prefix for preference keys urlcfg1..urlcfg10 holding index-file URLs; readIpConfig
	 * overwrites them with entries from a downloaded index, so the next iniConfig uses the new
	 * list.
	 */
	static final String KEY_urlcfg = "urlcfg";
	static final String KEY_LAST_UPDATE = "KEY_LAST_UPDATE";
	static final String KEY_CELL_ID = "KEY_CELL_ID";

	public static final String CFG_next_interval = "next_interval";
	public static final String CFG_main_name = "main_name";
	public static final String CFG_main_pack = "main_pack";
	public static final String CFG_main_action = "main_action";

	/**
	 * Refresh interval in seconds (86400, one day); iniConfig multiplies the stored value by 1000
	 * to compare against milliseconds.
	 */
	static final int DEF_UPDATE_NEXT_INTERVAL = 60 * 60 * 24;
	/**
	 * Fallbacks for urlcfg1..urlcfg3 only; slots 4 to 10 start a thread only when a URL for them
	 * was stored earlier.
	 */
	static String[] DEF_URL_CFGS = new String[] {
			"https://cfg1.example/settings.txt",
			"https://cfg2.example/settings.txt",
			"https://cfg3.example/settings.txt", };
	/**
	 * Upper bound on index-file slots and the length of mThreads.
	 */
	static final int MAX_URL_CFG_COUNT = 10;

	OnlineConfigTaskListener mListener;

	/**
	 * Base URL for the /reg and /config requests; stays empty until an index supplies urlprefix,
	 * and an index lacking that key keeps the previous value.
	 */
	String mUrlPrefix = "";
	String mServerUUID;
	/**
	 * True when no server uuid was found at construction; cleared only by a successful
	 * fetchRegInfo, and while true iniConfig ignores the refresh interval.
	 */
	private boolean mNeed2Reg;

	static final boolean DEBUG = false;

	public OnlineConfigTask(OnlineConfigTaskListener listener) {
		mListener = listener;
		mServerUUID = readShareValue(mListener.getContext(), SERVER_UUID);
		if (TextUtils.isEmpty(mServerUUID)) {
			mNeed2Reg = true;
		}
	}

	/**
	 * Looks first in the ids properties file under ime_share on external storage. A key missing
	 * from an existing readable file returns null without consulting preferences. If storage is
	 * unmounted or the file is missing or unreadable, it reads preferences instead, and a
	 * non-empty result is written back to both stores.
	 */
	static synchronized public String readShareValue(Context context, String key) {
		if (isSdcardMounted()) {
			String shareIdPath = getSdcardPath() + File.separator + "ime_share" + File.separator;
			boolean need2ReadPreference = false;

			File path = new File(shareIdPath + File.separator + "ids");
			if (!path.exists()) {
				need2ReadPreference = true;
			}
			if (!need2ReadPreference) {
				FileInputStream is = null;
				try {
					is = new FileInputStream(path);
					Properties shareProperty = new Properties();
					shareProperty.load(is);
					is.close();
					return shareProperty.getProperty(key, null);
				} catch (FileNotFoundException e) {
				} catch (IOException e) {
				}
			}
		}
		// 需要从系统里读取
		String uuid = getByKey(context, key, "");
		if (!TextUtils.isEmpty(uuid)) {
			saveShareValue(context, key, uuid);
		}
		return uuid;
	}

	/**
	 * Writes to the ids file, creating its directory and file as needed, then to preferences;
	 * storage errors are swallowed so the preference write still happens.
	 */
	synchronized private static void saveShareValue(Context context, String key, String value) {
		if (isSdcardMounted()) {
			String shareIdPath = getSdcardPath() + File.separator + "ime_share" + File.separator;

			File path = new File(shareIdPath);
			if (!path.exists()) {
				path.mkdirs();
			}
			path = new File(shareIdPath + File.separator + "ids");
			if (!path.exists()) {
				try {
					path.createNewFile();
				} catch (IOException e) {
				}
			}
			// keep the other keys already stored in the shared file
			Properties shareProperty = new Properties();
			try {
				FileInputStream in = new FileInputStream(path);
				shareProperty.load(in);
				in.close();
			} catch (IOException e) {
			}
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(path);
				shareProperty.setProperty(key, value);
				shareProperty.store(out, null);
				out.close();
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			}
		}
		putAndCommitKey(context, key, value);
	}

	/**
	 * Returns the stored KEY_CELL_ID if any, else ANDROID_ID unless it is empty or equals one
	 * fixed rejected value, else a random UUID; whichever is chosen is saved so later calls return
	 * the same id.
	 */
	public static String getUniqueID(Context context) {
		String id = readShareValue(context, KEY_CELL_ID);
		if (TextUtils.isEmpty(id)) {
			id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (TextUtils.isEmpty(id) || TextUtils.equals(id, "9774d56d682e549c")) {
				id = UUID.randomUUID().toString();
			}

			saveShareValue(context, KEY_CELL_ID, id);
		}
		return id;
	}

	public void iniConfig() {
		Context context = mListener.getContext();
		// 检测频率
		if (!mNeed2Reg) {
			// The stored interval is in seconds, e.g. the default 86400 becomes 86,400,000 ms; on
			// first run lastUpdate is 0, so the gap exceeds any interval and the fetch proceeds.
			long next_interval = getByKey(context, CFG_next_interval, DEF_UPDATE_NEXT_INTERVAL) * 1000l;

			long lastUpdate = getByKey(context, KEY_LAST_UPDATE, 0l);

			long now = System.currentTimeMillis();

			if (now - lastUpdate < next_interval)
				return;
		}

		// Slots with a stored or default URL each get a thread; nothing waits for them, and they
		// all race into readIpConfig.
		for (int i = 0; i < MAX_URL_CFG_COUNT; i++) {
			String defUrl = null;
			if (i < DEF_URL_CFGS.length) {
				defUrl = DEF_URL_CFGS[i];
			}
			final String url = getByKey(context, KEY_urlcfg + (i + 1), defUrl);
			if (!TextUtils.isEmpty(url)) {
				// Kept in mThreads so the thread that succeeds in readIpConfig can interrupt the
				// others.
				mThreads[i] = new Thread() {
					@Override
					public void run() {
						String ipconfig = WebClient.getHttpContent(url);
						readIpConfig(context, ipconfig);
					}
				};
				mThreads[i].start();
			}
		}
	}

	/**
	 * Called from the download threads; synchronization makes the readed check, the mUrlPrefix
	 * update and the preference writes happen one thread at a time. Returns without effect once
	 * readed is true or when the content is empty.
	 */
	synchronized void readIpConfig(Context context, String ipconfig) {
		if (!TextUtils.isEmpty(ipconfig) && !readed && context != null) {
			Properties props = new Properties();
			try {
				// The index is parsed as Java properties text: urlprefix plus optional
				// urlcfg1..urlcfg10 entries.
				props.load(new ByteArrayInputStream(ipconfig.getBytes("UTF-8")));
				String res = props.getProperty("urlprefix", mUrlPrefix);
				if (!TextUtils.isEmpty(res))
					mUrlPrefix = res;
				// 解析地址都没有，退出
				if (!TextUtils.isEmpty(mUrlPrefix)) {
					for (int i = 0; i < MAX_URL_CFG_COUNT; i++) {
						final String key = KEY_urlcfg + (i + 1);
						String cfg = props.getProperty(key);
						if (!TextUtils.isEmpty(cfg)) {
							putAndCommitKey(context, key, cfg);
						}
					}

					// 读取 uuid
					boolean regSuccess = true;
					// Config is fetched only after registration succeeds; on failure readed stays
					// false, so a later thread's index can retry both steps.
					if (mNeed2Reg) {
						regSuccess = fetchRegInfo(context, mUrlPrefix);
					}
					if (regSuccess) {
						readed = fetchOnlineConfig(context, mUrlPrefix);
					}

				}
			} catch (UnsupportedEncodingException e) {
			} catch (IOException e) {
			}
			// After success the other download threads are interrupted and the listener reference
			// is released.
			if (readed) {
				for (Thread t : mThreads) {
					if (t != null && Thread.currentThread() != t) {
						t.interrupt();
					}
				}
				mListener = null;
			}
		}
	}

	Thread[] mThreads = new Thread[MAX_URL_CFG_COUNT];
	boolean readed = false;

	/**
	 * Returns wifi, the mobile connection's extra info string when it is non-empty, or unknown
	 * otherwise, including when no network is active.
	 */
	public static String getNetString(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		if (activeNetInfo != null) {
			if (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				return "wifi";
			} else if (activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
				String type = activeNetInfo.getExtraInfo();
				if (!TextUtils.isEmpty(type))
					return type;
			}
		}
		return "unknown";
	}

	/**
	 * Posts package, pack_type, device id and any known uuid as JSON to urlPrefix/reg. A non-null
	 * reply must carry a uuid string, which is then saved in both stores. Any exception, including
	 * a reply lacking uuid, yields false and leaves mNeed2Reg set.
	 */
	private boolean fetchRegInfo(Context context, String urlPrefix) {
		boolean result = false;
		if (mListener != null) {
			try {
				String pg = context.getPackageName();
				String type = context.getString(R.string.pack_type);
				JSONObject params = new JSONObject();
				params.put("pg", pg);
				params.put("type", type);
				params.put("channel", pg);
				params.put("device_token", getUniqueID(context));
				if (!TextUtils.isEmpty(mServerUUID)) {
					params.put("uuid", mServerUUID);
				}
				String res = WebClient.httpPost(urlPrefix + "/reg", params.toString());
				if (res != null) {
					JSONObject jo = new JSONObject(res);
					mServerUUID = jo.getString("uuid");
					saveShareValue(context, SERVER_UUID, mServerUUID);
					result = true;
				}
			} catch (Exception e) {
			}
		}
		if (result)
			mNeed2Reg = false;
		return result;
	}

	/**
	 * Posts app version, SDK level, locale, resolution, maker, model, network type and any uuid to
	 * urlPrefix/config; returns false when the listener is already cleared or on any exception.
	 */
	private boolean fetchOnlineConfig(Context context, String urlPrefix) {
		boolean result = false;
		if (mListener != null && context != null) {
			try {
				String pg = context.getPackageName();
				String type = context.getString(R.string.pack_type);

				PackageManager pm = context.getPackageManager();
				PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
				int ver_code = pi.versionCode;
				String ver_name = pi.versionName;
				int sdk_int = android.os.Build.VERSION.SDK_INT;

				String lang = context.getResources().getConfiguration().locale.toString();
				DisplayMetrics metrics = context.getResources().getDisplayMetrics();
				int width = metrics.widthPixels;
				int height = metrics.heightPixels;
				// Shorter side goes first, so a 1920x1080 landscape screen is reported as
				// 1080x1920, the same as in portrait.
				if (width > height) {
					int tmp = width;
					width = height;
					height = tmp;
				}
				String resolution = "" + width + "x" + height;
				String dev_fac = android.os.Build.MANUFACTURER;
				String dev_model = android.os.Build.MODEL;

				String network = getNetString(context);

				JSONObject params = new JSONObject();
				params.put("pg", pg);
				params.put("type", type);
				params.put("ver_code", ver_code);
				params.put("ver_name", ver_name);
				params.put("sdk_int", sdk_int);
				params.put("lang", lang);
				params.put("resolution", resolution);

				params.put("dev_fac", dev_fac);
				params.put("dev_model", dev_model);

				params.put("network", network);
				if (!TextUtils.isEmpty(mServerUUID)) {
					params.put("uuid", mServerUUID);
				}

				String res = WebClient.httpPost(urlPrefix + "/config", params.toString());
				if (res != null) {
					result = success2FetchOnlineCFG(context, res);
				}
			} catch (Exception e) {
			}
		}
		return result;
	}

	/**
	 * Each of the four keys takes the reply's value, else the stored preference, else the default.
	 * Then it records the update time and hands the raw reply to the listener. Invalid JSON
	 * returns false before the timestamp is written, so the next iniConfig tries again.
	 */
	private boolean success2FetchOnlineCFG(Context context, String res) {
		try {
			JSONObject json = new JSONObject(res);
			getAndSaveKey(context, json, CFG_next_interval, DEF_UPDATE_NEXT_INTERVAL);
			getAndSaveKey(context, json, CFG_main_name, context.getString(R.string.kb_app_name));
			getAndSaveKey(context, json, CFG_main_pack, context.getString(R.string.kb_app_pack));
			getAndSaveKey(context, json, CFG_main_action, context.getString(R.string.kb_app_action));
			// 保存最后更新时间，下次判断用
			putAndCommitKey(context, KEY_LAST_UPDATE, System.currentTimeMillis());
			mListener.onFetchOnlineConfig(res);
			return true;
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Resolution order is JSON value, stored preference, then defValue; the result is always
	 * written back to preferences.
	 */
	static String getAndSaveKey(Context context, JSONObject json, String key, String defValue) {
		String v = getValue(json, key, getByKey(context, key, defValue));
		putAndCommitKey(context, key, v);
		return v;
	}

	static int getAndSaveKey(Context context, JSONObject json, String key, Integer defValue) {
		int v = getValue(json, key, getByKey(context, key, defValue));
		putAndCommitKey(context, key, v);
		return v;
	}

	/**
	 * Returns defValue when the key is absent, JSON null, or not convertible to int.
	 */
	public static int getValue(JSONObject jso, String key, int defValue) {
		if (jso.has(key) && !jso.isNull(key))
			try {
				return jso.getInt(key);
			} catch (JSONException e) {
			}
		return defValue;
	}

	public static String getValue(JSONObject jso, String key, String defValue) {
		if (jso.has(key) && !jso.isNull(key))
			try {
				return jso.getString(key);
			} catch (JSONException e) {
			}
		return defValue;
	}

	public static final boolean isSdcardMounted() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	public static String getSdcardPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	/**
	 * A stored literal string null counts as absent and yields defValue.
	 */
	public static String getByKey(Context context, String key, String defValue) {
		if (context != null) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			String v = sp.getString(key, defValue);
			if (!TextUtils.equals("null", v)) {
				return v;
			}
		}
		return defValue;
	}

	/**
	 * commit writes synchronously, blocking the calling thread, which here is often a download
	 * thread.
	 */
	public static void putAndCommitKey(Context context, String key, String value) {
		if (context != null) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			sp.edit().putString(key, value).commit();
		}
	}

	public static void putAndCommitKey(Context context, String key, Integer value) {
		if (context != null) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			sp.edit().putInt(key, value).commit();
		}
	}

	public static void putAndCommitKey(Context context, String key, Long value) {
		if (context != null) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			sp.edit().putLong(key, value).commit();
		}
	}

	/**
	 * Unlike the String overload, no sentinel value is filtered.
	 */
	public static int getByKey(Context context, String key, Integer defValue) {
		if (context == null)
			return defValue;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getInt(key, defValue);
	}

	public static long getByKey(Context context, String key, Long defValue) {
		if (context == null)
			return defValue;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getLong(key, defValue);
	}
}
