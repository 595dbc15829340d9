/*
 * Stand-in for the AMap location SDK's LocationManagerProxy. There is no positioning here: one
 * proxy per Context keeps the listeners that ask for locations, and deliverLocation hands a
 * location to them, as the positioning service would. getInstance(context) returns the proxy
 * that context has until destory() ends it.
 */
package com.amap.api.location;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.WeakHashMap;

public class LocationManagerProxy {

	private static final WeakHashMap<Context, WeakReference<LocationManagerProxy>> sProxies =
			new WeakHashMap<Context, WeakReference<LocationManagerProxy>>();

	private final Context mContext;
	private final ArrayList<AMapLocationListener> mListeners = new ArrayList<AMapLocationListener>();

	private LocationManagerProxy(Context context) {
		mContext = context;
	}

	public static synchronized LocationManagerProxy getInstance(Context context) {
		WeakReference<LocationManagerProxy> ref = sProxies.get(context);
		LocationManagerProxy proxy = ref == null ? null : ref.get();
		if (proxy == null) {
			proxy = new LocationManagerProxy(context);
			sProxies.put(context, new WeakReference<LocationManagerProxy>(proxy));
		}
		return proxy;
	}

	// Locations come only from deliverLocation, so GPS changes nothing here.
	public void setGpsEnable(boolean enable) {
	}

	public void requestLocationData(String provider, long minTime, float minDistance,
			AMapLocationListener listener) {
		synchronized (mListeners) {
			if (!mListeners.contains(listener)) {
				mListeners.add(listener);
			}
		}
	}

	public void requestLocationUpdates(String provider, long minTime, float minDistance,
			AMapLocationListener listener) {
		requestLocationData(provider, minTime, minDistance, listener);
	}

	public void removeUpdates(AMapLocationListener listener) {
		synchronized (mListeners) {
			mListeners.remove(listener);
		}
	}

	public void destory() {
		synchronized (mListeners) {
			mListeners.clear();
		}
		synchronized (LocationManagerProxy.class) {
			WeakReference<LocationManagerProxy> ref = sProxies.get(mContext);
			if (ref != null && ref.get() == this) {
				sProxies.remove(mContext);
			}
		}
	}

	/** Hands the location to every listener kept, on the calling thread. */
	public void deliverLocation(AMapLocation location) {
		ArrayList<AMapLocationListener> listeners;
		synchronized (mListeners) {
			listeners = new ArrayList<AMapLocationListener>(mListeners);
		}
		for (AMapLocationListener listener : listeners) {
			listener.onLocationChanged(location);
		}
	}
}
