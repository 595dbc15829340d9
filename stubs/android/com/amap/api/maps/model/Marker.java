/*
 * Stand-in for the AMap map SDK's Marker: keeps its id, title, snippet, position and icons.
 * The map that makes a marker (AMap.addMarker) fills in showInfoWindow and performClick:
 * performClick is a tap on the marker (onMarkerClick, then its info window unless that returned
 * true), showInfoWindow asks the map's InfoWindowAdapter for the window and shows it on the
 * MapView.
 */
package com.amap.api.maps.model;

import java.util.ArrayList;

public class Marker {

	private final String mId;
	private final String mTitle;
	private final String mSnippet;
	private final ArrayList<BitmapDescriptor> mIcons;
	private LatLng mPosition;

	protected Marker(String id, MarkerOptions options) {
		mId = id;
		mTitle = options.title;
		mSnippet = options.snippet;
		mIcons = options.icons;
		mPosition = options.position;
	}

	public String getId() {
		return mId;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSnippet() {
		return mSnippet;
	}

	public ArrayList<BitmapDescriptor> getIcons() {
		return mIcons;
	}

	public LatLng getPosition() {
		return mPosition;
	}

	public void setPosition(LatLng position) {
		mPosition = position;
	}

	// No object is ever attached to a marker by the callers.
	public Object getObject() {
		return null;
	}

	public void showInfoWindow() {
	}

	public void performClick() {
	}
}
