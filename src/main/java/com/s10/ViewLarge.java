package com.s10;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import com.fenvilin.keyboard.plugin.emojistyle.ostwemoji.R;

/**
 * Shows one preview large: the one whose index the extra NN_IDX gives.
 */
public class ViewLarge extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ImageView view = (ImageView) getLayoutInflater().inflate(R.layout.activity_s10_large, null);
		// the same consecutive preview drawables as S10Activity's pager
		view.setImageResource(R.drawable.snappreview_01 + getIntent().getIntExtra("NN_IDX", 0));
		setContentView(view);
	}
}
