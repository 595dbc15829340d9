/*
 * Stand-in for the AMap map SDK's BitmapDescriptor: the drawable resource of a marker icon.
 * Nothing is drawn, so the image is not loaded.
 */
package com.amap.api.maps.model;

public class BitmapDescriptor {

	private final int mResourceId;

	BitmapDescriptor(int resourceId) {
		mResourceId = resourceId;
	}

	public int getResourceId() {
		return mResourceId;
	}
}
