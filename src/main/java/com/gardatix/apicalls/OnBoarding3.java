/*
 * Onboarding step that either skips straight to Intro or opens SearchFriends and moves on to Intro
 * only when that screen returns RESULT_OK. Every path away from here finishes this activity, and
 * the back key goes to OnBoarding2 with CLEAR_TOP, which clears any activities above an existing
 * OnBoarding2 instance.
 */
package com.gardatix.apicalls;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

public class OnBoarding3 extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.onboarding_3_layout);	
	}	
	public void onClickGoIntro(View button) {
		// Records the skip through Globals.mMixpanel before leaving; the properties argument is
		// null.
		Globals.mMixpanel.track("Onboarding Skip Search for Friends", null);
		
		// Go to intro
		GoIntro();
	}	
	
	public void GoIntro() {		
		Intent i = new Intent(this, Intro.class);			
		startActivity(i);	
		overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);				
		this.finish();
	}
	
	public void onClickImportFriends(View button) {
		// Start SearchFriends activity
		Intent i = new Intent(this, SearchFriends.class);			
		// Request code 100 is the one onActivityResult checks; this screen stays open meanwhile.
		startActivityForResult(i, 100);	
		
		overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);					
	}
	
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {	    
	    if (requestCode == 100) {
	    	// Any other result, such as the user backing out of SearchFriends, leaves the user on
	    	// this screen.
	    	if (resultCode == RESULT_OK) {	    
	    		GoIntro();
	    	}
	    }  
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	        Intent i = new Intent(this, OnBoarding2.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);   
			overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.fade_out);					
	        this.finish();
	    }

	    return super.onKeyDown(keyCode, event);
	}  
	
}
