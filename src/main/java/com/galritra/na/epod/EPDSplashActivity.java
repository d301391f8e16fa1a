/*
 * Shows the splash layout, then finishes itself after SPLASH_SECONDS, one second or 1000 ms, with
 * a fade transition. onDestroy drops the pending callback, so the delayed finish never runs after
 * the activity is gone.
 */
package com.galritra.na.epod;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class EPDSplashActivity extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_splash);
	    // Bound to the looper of the thread running onCreate, so the Runnable runs on that same
	    // thread.
	    mHandler = new Handler(Looper.myLooper());
	    mHandler.postDelayed(new Runnable()
	    {
            @Override 
            public void run() 
            { 
                EPDSplashActivity.this.finish(); 
                EPDSplashActivity.this.overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
            } 
        }, SPLASH_SECONDS * 1000);
	}
	
	@Override
	protected void onDestroy()
	{
		// A null token removes every pending callback and message on this handler.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	private final int SPLASH_SECONDS = 1;
	
	private Handler mHandler;
}
