/*
 * Carries one record of an id, a second PingtaiID, a title, a phone number, start and end cities
 * and a time, all as Strings with plain getters and setters.
 */
package com.sellarel.entity;

public class Pingtai {

	/**
	 * Fields start null and setters store values as given, so nothing is validated here.
	 */
	private String Id;
	private String PingtaiID;
	private String PingtaiTitle;
	private String PingtaiTel;
	private String PingtaiStartCity;
	private String PingtaiEndCity;
	private String PingtaiTime;
	
	public String getId() {
		return Id;
	}
	public void setId(String id) {
		Id = id;
	}
	public String getPingtaiID() {
		return PingtaiID;
	}
	public void setPingtaiID(String pingtaiID) {
		PingtaiID = pingtaiID;
	}
	public String getPingtaiTitle() {
		return PingtaiTitle;
	}
	public void setPingtaiTitle(String pingtaiTitle) {
		PingtaiTitle = pingtaiTitle;
	}
	public String getPingtaiTel() {
		return PingtaiTel;
	}
	public void setPingtaiTel(String pingtaiTel) {
		PingtaiTel = pingtaiTel;
	}
	public String getPingtaiStartCity() {
		return PingtaiStartCity;
	}
	public void setPingtaiStartCity(String pingtaiStartCity) {
		PingtaiStartCity = pingtaiStartCity;
	}
	public String getPingtaiEndCity() {
		return PingtaiEndCity;
	}
	public void setPingtaiEndCity(String pingtaiEndCity) {
		PingtaiEndCity = pingtaiEndCity;
	}
	public String getPingtaiTime() {
		return PingtaiTime;
	}
	public void setPingtaiTime(String pingtaiTime) {
		PingtaiTime = pingtaiTime;
	}
	
	
	
}
