/*
 * Stand-in for the AMap location SDK's AMapLocation: an android.location.Location that also
 * carries the city, the address and an error (code 0 unless set). Whoever delivers a location
 * (LocationManagerProxy.deliverLocation) fills it with the setters.
 */
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {

	private String mCity = "";
	private String mAddress = "";
	private AMapException mException = new AMapException(0);

	public AMapLocation(String provider) {
		super(provider);
	}

	public String getCity() {
		return mCity;
	}

	public void setCity(String city) {
		mCity = city;
	}

	public String getAddress() {
		return mAddress;
	}

	public void setAddress(String address) {
		mAddress = address;
	}

	public AMapException getAMapException() {
		return mException;
	}

	public void setAMapException(AMapException exception) {
		mException = exception;
	}
}
