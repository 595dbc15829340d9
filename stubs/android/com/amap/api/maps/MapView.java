/*
 * Stand-in for the AMap map SDK's MapView: a plain FrameLayout that draws no map. It owns one
 * AMap (getMap), passes the activity's lifecycle calls to it, and holds the info window of the
 * marker last shown as its only child.
 */
package com.amap.api.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

	private AMap mMap;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(0xFFE3EAD8);
	}

	public AMap getMap() {
		if (mMap == null) {
			mMap = new AMap(this);
		}
		return mMap;
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
		getMap().resume();
	}

	public void onPause() {
		getMap().pause();
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void onDestroy() {
		getMap().pause();
		removeAllViews();
	}
}
