/*
 * Loads an interstitial and a banner ad into the activity passed in, and reveals the start screen
 * once loading ends. The constructor casts the context to Activity, builds ad requests carrying
 * the test device IDs from resources, and starts both loads. hideLoad runs when the interstitial
 * finishes loading or after AD_WAITING milliseconds, whichever comes first, and the startApp flag
 * keeps the start-screen reveal to a single time. showAD shows the interstitial after a delay if
 * it is ready, and closing it reloads it with the same request.
 */
package com.melvivex.dreamcatcher;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.view.View;

import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

@SuppressWarnings("unused")
public class GAdv extends Application {
	/**
	 * AD_WAITING is the fallback in milliseconds (5 s) after which the loading view is hidden even
	 * if no interstitial has loaded.
	 */
	public InterstitialAd interstitial; private final int AD_WAITING = 5000;
	Activity 	activity;
	private Context myActivity;
	private static String TAG = "GAdv";
	/**
	 * Starts true and is cleared on the first hideLoad that finds the loading view, so the buttons
	 * and animations appear once even though hideLoad can be called twice.
	 */
	private boolean startApp = true;
	
	@SuppressWarnings("deprecation")
	public GAdv(Context context) {
		myActivity = context;
		activity = (Activity) context;
		
		interstitial = new InterstitialAd(myActivity);
		interstitial.setAdUnitId(myActivity.getString(R.string.banner_inter)); 
		AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
		String[] testers = myActivity.getResources().getStringArray(R.array.testersId);
		for (int i=0; i<testers.length;i++) adRequestBuilder.addTestDevice(testers[i]);
		final AdRequest adRequest = adRequestBuilder.build(); 
		// Reloading on close keeps a fresh interstitial ready for the next showAD call, and
		// onAdLoaded hides the loading view early.
		interstitial.setAdListener(new AdListener() {
		    @Override
		    public void onAdClosed() {
		      interstitial.loadAd(adRequest);
		    }
		    @Override 
			public void onAdLoaded() {
		      hideLoad();
		    }
		  });
		interstitial.loadAd(adRequest);
		  
		AdView adView = activity.findViewById(R.id.adVi);
		AdRequest.Builder adRequestBannerBuilder = new AdRequest.Builder();
		for (int i=0; i<testers.length;i++) adRequestBannerBuilder.addTestDevice(testers[i]);
		AdRequest adRequestBanner = adRequestBannerBuilder.build();
		adView.loadAd(adRequestBanner);
		
		// time wait load 
        Handler adHdl = new Handler();
        adHdl.postDelayed(new Runnable() {
			public void run() {
				hideLoad();				
			}
		},AD_WAITING);		
	}
	
	public void showAD(int delay){
		Handler showHD = new Handler();
        showHD.postDelayed(new Runnable() {
		public void run() {
			// If the ad is not loaded when the delay ends, nothing is shown and the call is not
			// retried.
			if(interstitial!=null&&interstitial.isLoaded()) 
				interstitial.show();
			}
		},delay);
	}
	public void hideLoad(){
		View loading 	 = activity.findViewById(R.id.loading); 
		if(loading !=null){
			loading.setVisibility(View.INVISIBLE);			
			if(startApp){
				activity.findViewById(R.id.button1_start) .setVisibility(View.VISIBLE);
				activity.findViewById(R.id.button2_stat) .setVisibility(View.VISIBLE);
				activity.findViewById(R.id.button3_more) .setVisibility(View.VISIBLE);
				activity.findViewById(R.id.startscreen )  .setVisibility(View.VISIBLE);		
				startApp  = false;
				YoYo.with(com.daimajia.androidanimations.library.Techniques.BounceIn)
				      .duration(300).playOn(activity.findViewById(R.id.startscreen));
				YoYo.with(com.daimajia.androidanimations.library.Techniques.FlipInX)
			          .duration(300).playOn(activity.findViewById(R.id.button1_start));
				YoYo.with(com.daimajia.androidanimations.library.Techniques.FlipInX)
			         .duration(300).playOn(activity.findViewById(R.id.button2_stat));
				YoYo.with(com.daimajia.androidanimations.library.Techniques.FlipInX)
			         .duration(300).playOn(activity.findViewById(R.id.button3_more));
				// When SFun's five-minute throttle allows it, the MainActivity runnable is posted
				// one second after the start screen appears.
				if(MainActivity.sFun.checkWazzAdShow())MainActivity.WazzWaitHdl.postDelayed(MainActivity.WazzWaitRun, 1000);
				}
		}	}
}
