/*
 * First onboarding screen; its button opens the login screen with a slide-in transition and
 * finishes itself, so back does not return here.
 */
package com.gardatix.apicalls;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class OnBoarding1 extends BaseActivity {
	
	/** Initializes UI **/
	@Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.onboarding_1_layout);
    }
	
	/**Click on nextbutton goes to Login */
	public void onClickGo2(View button) {
		Intent i = new Intent(this, DoLogin.class);
		startActivity(i);
		overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
		this.finish();
	}
}
