/*
 * Stand-in for the AMap map SDK's LocationSource: what gives the map its my-location. The map
 * activates it when the my-location layer is enabled and the map shows, deactivates it when the
 * map pauses, and the source reports locations to the listener it was given.
 */
package com.amap.api.maps;

import android.location.Location;

public interface LocationSource {

	void activate(OnLocationChangedListener listener);

	void deactivate();

	interface OnLocationChangedListener {

		void onLocationChanged(Location location);
	}
}
