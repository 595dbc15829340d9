/*
 * Stand-in for the AMap map SDK's UiSettings: the map's own controls. The stand-in map has none
 * to draw, so the settings are only kept.
 */
package com.amap.api.maps;

public class UiSettings {

	private boolean mMyLocationButtonEnabled = false;

	public void setMyLocationButtonEnabled(boolean enabled) {
		mMyLocationButtonEnabled = enabled;
	}
}
