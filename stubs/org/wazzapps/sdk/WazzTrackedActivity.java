// Stand-in for the Wazzapps SDK (not served by any registry reached here): an activity it tracks by name.
package org.wazzapps.sdk;

public interface WazzTrackedActivity {
	String getActivityName();
}
