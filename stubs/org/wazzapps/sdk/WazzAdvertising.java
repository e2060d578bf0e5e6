// Stand-in for the Wazzapps SDK's advertising: no ad server is reached and nothing is shown.
// An ad is ready after loadAd(true) and no longer ready once it has been shown.
package org.wazzapps.sdk;

import android.app.Activity;

public class WazzAdvertising {
	private boolean ready = false;

	public WazzAdvertising(Activity activity) {
	}

	public void loadAd(boolean load) {
		ready = load;
	}

	public boolean isAdReady() {
		return ready;
	}

	public void showAd() {
		ready = false;
	}
}
