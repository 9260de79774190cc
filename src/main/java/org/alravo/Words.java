/*
 * Hosts the game screen full screen, with an ad banner laid over it, and forwards pause, resume
 * and key presses to that canvas.
 */
package org.alravo;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;

import com.admob.android.ads.AdManager;
import com.admob.android.ads.AdView;

public class Words extends Activity {

	myCanvas myC; 
	int lastKey=-1;
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AdManager.setPublisherId("YOUR_ADMOB_PUBLISHER_ID");
		AdManager.disableIdDetection();

		AdView ad=new AdView(this);
		ad.requestFreshAd();
		// The ad view goes into a static field on the canvas class before the canvas is built.
		myCanvas.ad=ad;

		myC=new myCanvas(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(myC);
		addContentView(ad,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
	}
	
	@Override
	protected void onPause() {
		myC.pause();
		super.onPause();
	}
	@Override
	protected void onResume() {
		myC.resume();
		super.onResume();
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	       // Only the first key-down after a key-up reaches the game, so held-key repeats are
	       // dropped until onKeyUp resets the flag; every key-down is reported as handled.
	       if(lastKey==-1) {
	               lastKey=1;
	               myC.keyPress(keyCode);
	       }
	       return true;
	}
	
	public boolean onKeyUp(int keyCode, KeyEvent event) {
	       lastKey=-1;
	       return super.onKeyUp(keyCode, event);
	}
}
