package com.kb.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.fenvilin.keyboard.plugin.emojistyle.ostwemoji.R;
import com.s10.S10Activity;
import com.s10.S10ActivityTest;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.ConfigServer;

@RunWith(RobolectricTestRunner.class)
public class OnlineConfigTaskTest {

	Context context;
	SharedPreferences prefs;
	Properties settings = new Properties();
	HttpServer server;
	String settingsUrl;

	@Before
	public void startServer() throws IOException {
		context = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		settings.setProperty("next_interval", "3600");
		settings.setProperty("main_name", "Stub Keyboard");
		settings.setProperty("main_pack", "com.stub.kb");
		settings.setProperty("main_action", "com.stub.kb.MAIN");
		server = ConfigServer.start(0, settings);
		settingsUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/settings.txt";
		prefs.edit().putString("urlcfg1", settingsUrl).putString("urlcfg2", settingsUrl)
				.putString("urlcfg3", settingsUrl).commit();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	OnlineConfigTaskListener listener = new OnlineConfigTaskListener() {
		@Override
		public Context getContext() {
			return context;
		}

		@Override
		public void onFetchOnlineConfig(String content) {
		}
	};

	@Test
	public void launchFetchesTheKeyboardFromTheServer() throws Exception {
		S10ActivityTest.installApp(context, "com.store", Intent.ACTION_VIEW, "market");
		S10Activity activity = Robolectric.setupActivity(S10Activity.class);
		TextView tip = activity.findViewById(R.id.download_textview);
		for (int i = 0; i < 200 && !tip.getText().toString().contains("Stub Keyboard"); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertEquals("Install Stub Keyboard to type with this emoji style.", tip.getText().toString());

		activity.findViewById(R.id.app_btn).performClick();
		assertEquals("market://details?id=com.stub.kb", shadowOf(activity).getNextStartedActivity().getDataString());
		S10ActivityTest.installApp(context, "com.stub.kb", "com.stub.kb.MAIN", null);
		activity.findViewById(R.id.app_btn).performClick();
		assertEquals("com.stub.kb.MAIN", shadowOf(activity).getNextStartedActivity().getAction());

		String uuid = prefs.getString(OnlineConfigTask.SERVER_UUID, "");
		assertFalse(uuid.isEmpty());
		Properties ids = new Properties();
		File file = new File(Environment.getExternalStorageDirectory(), "ime_share/ids");
		try (FileInputStream in = new FileInputStream(file)) {
			ids.load(in);
		}
		assertEquals(uuid, ids.getProperty(OnlineConfigTask.SERVER_UUID));
		assertEquals(3600, prefs.getInt(OnlineConfigTask.CFG_next_interval, 0));
		for (String url : OnlineConfigTask.DEF_URL_CFGS) {
			assertTrue(url, url.startsWith("https://"));
		}
	}

	@Test
	public void fetchesNothingWithinNextInterval() throws InterruptedException {
		prefs.edit().putString(OnlineConfigTask.SERVER_UUID, "known").putInt(OnlineConfigTask.CFG_next_interval, 3600)
				.putLong(OnlineConfigTask.KEY_LAST_UPDATE, System.currentTimeMillis() - 3500 * 1000L).commit();
		OnlineConfigTask task = new OnlineConfigTask(listener);
		task.iniConfig();
		for (Thread t : task.mThreads) {
			assertEquals(null, t);
		}

		prefs.edit().putLong(OnlineConfigTask.KEY_LAST_UPDATE, System.currentTimeMillis() - 3700 * 1000L).commit();
		task.iniConfig();
		assertTrue(task.mThreads[0] != null && task.mThreads[2] != null);
		for (Thread t : task.mThreads) {
			if (t != null) {
				t.join();
			}
		}
	}

	@Test
	public void registersOnlyWithoutASavedUuid() {
		prefs.edit().putString(OnlineConfigTask.SERVER_UUID, "known").commit();
		OnlineConfigTask task = new OnlineConfigTask(listener);
		task.readIpConfig(context, "urlprefix=" + settingsUrl.replace("/settings.txt", ""));
		assertTrue(task.readed);
		assertEquals("known", prefs.getString(OnlineConfigTask.SERVER_UUID, ""));
		assertEquals("Stub Keyboard", prefs.getString(OnlineConfigTask.CFG_main_name, ""));
	}

	@Test
	public void aServerThatAnswersNothingOrBadJsonChangesNothing() throws IOException {
		prefs.edit().putString(OnlineConfigTask.SERVER_UUID, "known").putString(OnlineConfigTask.CFG_main_name, "Saved")
				.commit();
		OnlineConfigTask task = new OnlineConfigTask(listener);
		task.readIpConfig(context, "urlprefix=http://127.0.0.1:1");
		assertFalse(task.readed);

		HttpServer bad = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		bad.createContext("/", exchange -> {
			byte[] body = "not json".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		bad.start();
		try {
			task.readIpConfig(context, "urlprefix=http://127.0.0.1:" + bad.getAddress().getPort());
		} finally {
			bad.stop(0);
		}
		assertEquals("Saved", prefs.getString(OnlineConfigTask.CFG_main_name, ""));
		assertFalse(prefs.contains(OnlineConfigTask.KEY_LAST_UPDATE));
	}
}
