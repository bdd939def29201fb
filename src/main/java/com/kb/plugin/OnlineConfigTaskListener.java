package com.kb.plugin;

import android.content.Context;

/**
 * Supplies OnlineConfigTask's Context and receives the raw /config reply.
 */
public interface OnlineConfigTaskListener {
	Context getContext();

	void onFetchOnlineConfig(String content);
}
