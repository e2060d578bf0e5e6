// Stand-in for Google Play Services' AdListener: the two events that GAdv listens for.
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdLoaded() {
	}

	public void onAdClosed() {
	}
}
