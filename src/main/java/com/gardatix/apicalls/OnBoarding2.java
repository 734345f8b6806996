/*
 * Second onboarding screen: the user can import videos from the gallery or skip, and both paths,
 * as well as the back key, lead to the third screen through Go3.
 */
package com.gardatix.apicalls;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

public class OnBoarding2 extends BaseActivity {
	
	/** Initializes UI **/
	@Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.onboarding_2_layout);
    }
	public void onClickGo3(View button) {
		Globals.mMixpanel.track("Onboarding Skip Import Videos", null);
		Go3();
	}
	
	public void Go3() {
		Intent i = new Intent(this, OnBoarding3.class);
		startActivity(i);
		overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
		this.finish();
	}
	
	public void onClickImportVideos(View button) {
		Intent i = new Intent(this, Gallery.class);
		startActivityForResult(i, 100);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 100 matches the gallery launch; on cancel the user stays here, on success
		// the upload starts before moving on.
		if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
			Globals.start_upload(Globals.context);
			Go3();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)  {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
	        Go3();
	    }
		return super.onKeyDown(keyCode, event); 
	}
}
