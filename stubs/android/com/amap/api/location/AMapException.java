/*
 * Stand-in for the AMap location SDK's error type: the error code that comes with an
 * AMapLocation, 0 when the location is good.
 */
package com.amap.api.location;

public class AMapException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int mErrorCode;

	public AMapException(int errorCode) {
		super("AMap location error " + errorCode);
		mErrorCode = errorCode;
	}

	public int getErrorCode() {
		return mErrorCode;
	}
}
