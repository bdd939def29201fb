package com.s10;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class Utils {

	/**
	 * @return an Intent that shows the package in an app store, or null when nothing on the device
	 *         can open it
	 */
	public static Intent openAppInMarket(Context context, String packageName) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
		if (intent.resolveActivity(context.getPackageManager()) == null) {
			return null;
		}
		return intent;
	}
}
