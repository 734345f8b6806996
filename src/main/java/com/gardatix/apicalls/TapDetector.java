/*
 * Gesture listener that, on a long press, vibrates the device for 50 ms and sets the static flag
 * Home.onlongpress.
 */
package com.gardatix.apicalls;

import android.content.Context;
import android.os.Vibrator;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class TapDetector extends GestureDetector.SimpleOnGestureListener {

	@Override
    public void onLongPress(MotionEvent e) {
		// vibrate phone
      	Vibrator myvibrator=(Vibrator)Globals.context.getSystemService(Context.VIBRATOR_SERVICE);
    	myvibrator.vibrate(50);  
    	Home.onlongpress=true;
    }
}
