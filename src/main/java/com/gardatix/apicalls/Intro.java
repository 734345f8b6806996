/*
 * Shows the help layout and counts each creation of the screen in intro_seen, saving the count
 * straight away. Done goes to Home unless the screen was opened from Tools.
 */
package com.gardatix.apicalls;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

/**
 * The help screen shown after login until the user has seen it four times, and from Tools. It
 * counts each showing, then ends on Home, or back on Tools when opened from there.
 */
public class Intro extends BaseActivity {
	String from;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.intro_layout);
		Globals.setFontForAllTextViewsInHierarchy((ViewGroup) findViewById(R.id.parent));
		from = getIntent().getStringExtra("from");
		Globals.intro_seen++;
		MainActivity.save_intro_prefs(this);
	}

	public void onClickIntroDone(View button) {
		// Any other "from" value, null included (login passes "DoLogin"), opens Home in a new
		// task. "Tools" only finishes, which returns to the caller.
		if (!"Tools".equals(from)) {
			Intent i = new Intent(this, Home.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
			overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
		}
		finish();
	}
}
