/*
 * Stand-in for the AMap location SDK's listener: an android.location.LocationListener that is
 * also given AMapLocations.
 */
package com.amap.api.location;

import android.location.LocationListener;

public interface AMapLocationListener extends LocationListener {

	void onLocationChanged(AMapLocation location);
}
