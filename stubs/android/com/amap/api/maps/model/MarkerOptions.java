/*
 * Stand-in for the AMap map SDK's MarkerOptions: what a marker is made with. Title, snippet,
 * position and icons are kept for the Marker; anchor, period, perspective and draggable only
 * concern drawing and dragging, which the stand-in map does not do.
 */
package com.amap.api.maps.model;

import java.util.ArrayList;

public class MarkerOptions {

	String title;
	String snippet;
	LatLng position;
	ArrayList<BitmapDescriptor> icons = new ArrayList<BitmapDescriptor>();

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		this.snippet = snippet;
		return this;
	}

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions icons(ArrayList<BitmapDescriptor> icons) {
		this.icons = new ArrayList<BitmapDescriptor>(icons);
		return this;
	}

	public MarkerOptions anchor(float u, float v) {
		return this;
	}

	public MarkerOptions period(int period) {
		return this;
	}

	public MarkerOptions perspective(boolean perspective) {
		return this;
	}

	public MarkerOptions draggable(boolean draggable) {
		return this;
	}
}
