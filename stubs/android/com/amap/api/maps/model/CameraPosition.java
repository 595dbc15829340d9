/*
 * Stand-in for the AMap map SDK's CameraPosition: where the map looks (target) and how it is
 * turned (bearing, in degrees).
 */
package com.amap.api.maps.model;

public class CameraPosition {

	public final LatLng target;
	public final float bearing;

	public CameraPosition(LatLng target, float bearing) {
		this.target = target;
		this.bearing = bearing;
	}
}
