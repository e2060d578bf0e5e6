// Stand-in for Google Play Services' AdRequest (not served by any registry reached here):
// only what GAdv calls. No server is asked, so test device ids change nothing.
package com.google.android.gms.ads;

public class AdRequest {
	public static class Builder {
		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
