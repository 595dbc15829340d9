/*
 * Stand-in for the AMap map SDK's AMap: a map that draws nothing but keeps what it is given.
 * - Markers: addMarker/addMarkers keep them (getMapScreenMarkers lists them). A marker's
 *   performClick runs OnMarkerClickListener.onMarkerClick and, unless that returns true, shows
 *   its info window: the InfoWindowAdapter's getInfoWindow view (else getInfoContents, else the
 *   title and snippet) becomes the MapView's child, and a click on it runs
 *   OnInfoWindowClickListener.onInfoWindowClick. A marker with no title and no snippet has none.
 * - My location: with setMyLocationEnabled(true) the LocationSource is activated (and again on
 *   MapView.onResume after MapView.onPause deactivated it). A location given to the listener
 *   passed to activate moves the camera there, which OnCameraChangeListener hears through
 *   onCameraChange and onCameraChangeFinish.
 */
package com.amap.api.maps;

import android.location.Location;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;

import java.util.ArrayList;
import java.util.List;

public class AMap {

	public static final int LOCATION_TYPE_LOCATE = 1;

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMarkerDragListener {
		void onMarkerDragStart(Marker marker);

		void onMarkerDrag(Marker marker);

		void onMarkerDragEnd(Marker marker);
	}

	public interface OnMapLoadedListener {
		void onMapLoaded();
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);

		void onCameraChangeFinish(CameraPosition position);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	private final MapView mMapView;
	private final UiSettings mUiSettings = new UiSettings();
	private final ArrayList<Marker> mMarkers = new ArrayList<Marker>();
	private int mMarkerCount = 0;
	private CameraPosition mCameraPosition = new CameraPosition(new LatLng(0, 0), 0);

	private LocationSource mLocationSource;
	private boolean mMyLocationEnabled = false;
	private boolean mSourceActive = false;
	private MyLocationStyle mMyLocationStyle;
	private float mMyLocationRotateAngle = 0;
	private int mMyLocationType = LOCATION_TYPE_LOCATE;
	private boolean mLoaded = false;

	private OnMarkerClickListener mOnMarkerClickListener;
	private OnMarkerDragListener mOnMarkerDragListener;
	private OnMapLoadedListener mOnMapLoadedListener;
	private OnCameraChangeListener mOnCameraChangeListener;
	private OnInfoWindowClickListener mOnInfoWindowClickListener;
	private InfoWindowAdapter mInfoWindowAdapter;

	private final LocationSource.OnLocationChangedListener mLocationListener =
			new LocationSource.OnLocationChangedListener() {
				@Override
				public void onLocationChanged(Location location) {
					if (location != null) {
						moveCamera(new CameraPosition(new LatLng(location.getLatitude(),
								location.getLongitude()), mCameraPosition.bearing));
					}
				}
			};

	AMap(MapView mapView) {
		mMapView = mapView;
	}

	public UiSettings getUiSettings() {
		return mUiSettings;
	}

	public CameraPosition getCameraPosition() {
		return mCameraPosition;
	}

	private void moveCamera(CameraPosition position) {
		mCameraPosition = position;
		if (mOnCameraChangeListener != null) {
			mOnCameraChangeListener.onCameraChange(position);
			mOnCameraChangeListener.onCameraChangeFinish(position);
		}
	}

	public Marker addMarker(MarkerOptions options) {
		mMarkerCount++;
		Marker marker = new Marker("Marker" + mMarkerCount, options) {
			@Override
			public void showInfoWindow() {
				AMap.this.showInfoWindow(this);
			}

			@Override
			public void performClick() {
				if (mOnMarkerClickListener == null || !mOnMarkerClickListener.onMarkerClick(this)) {
					showInfoWindow();
				}
			}
		};
		mMarkers.add(marker);
		return marker;
	}

	// The callers pass moveToCenter false, so the camera stays where it is.
	public ArrayList<Marker> addMarkers(ArrayList<MarkerOptions> options, boolean moveToCenter) {
		ArrayList<Marker> added = new ArrayList<Marker>();
		for (MarkerOptions o : options) {
			added.add(addMarker(o));
		}
		return added;
	}

	/** The markers added so far, in the order they were added. */
	public List<Marker> getMapScreenMarkers() {
		return new ArrayList<Marker>(mMarkers);
	}

	private void showInfoWindow(final Marker marker) {
		if (marker.getTitle() == null && marker.getSnippet() == null) {
			return;
		}
		View window = null;
		if (mInfoWindowAdapter != null) {
			window = mInfoWindowAdapter.getInfoWindow(marker);
			if (window == null) {
				window = mInfoWindowAdapter.getInfoContents(marker);
			}
		}
		if (window == null) {
			TextView text = new TextView(mMapView.getContext());
			text.setBackgroundColor(0xFFFFFFFF);
			text.setTextColor(0xFF333333);
			text.setText(marker.getSnippet() == null ? marker.getTitle()
					: marker.getTitle() + "\n" + marker.getSnippet());
			window = text;
		}
		window.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOnInfoWindowClickListener != null) {
					mOnInfoWindowClickListener.onInfoWindowClick(marker);
				}
			}
		});
		mMapView.removeAllViews();
		mMapView.addView(window, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}

	public void setLocationSource(LocationSource source) {
		deactivateSource();
		mLocationSource = source;
		activateSource();
	}

	public void setMyLocationEnabled(boolean enabled) {
		mMyLocationEnabled = enabled;
		if (enabled) {
			activateSource();
		} else {
			deactivateSource();
		}
	}

	private void activateSource() {
		if (mMyLocationEnabled && mLocationSource != null && !mSourceActive) {
			mSourceActive = true;
			mLocationSource.activate(mLocationListener);
		}
	}

	private void deactivateSource() {
		if (mSourceActive) {
			mSourceActive = false;
			mLocationSource.deactivate();
		}
	}

	void resume() {
		activateSource();
		if (!mLoaded) {
			mLoaded = true;
			if (mOnMapLoadedListener != null) {
				mOnMapLoadedListener.onMapLoaded();
			}
		}
	}

	void pause() {
		deactivateSource();
	}

	public void setMyLocationStyle(MyLocationStyle style) {
		mMyLocationStyle = style;
	}

	public void setMyLocationRotateAngle(float angle) {
		mMyLocationRotateAngle = angle;
	}

	public void setMyLocationType(int type) {
		mMyLocationType = type;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		mOnMarkerClickListener = listener;
	}

	// The stand-in map has no dragging, so this listener is only kept.
	public void setOnMarkerDragListener(OnMarkerDragListener listener) {
		mOnMarkerDragListener = listener;
	}

	public void setOnMapLoadedListener(OnMapLoadedListener listener) {
		mOnMapLoadedListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		mOnCameraChangeListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		mOnInfoWindowClickListener = listener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		mInfoWindowAdapter = adapter;
	}
}
