/*
 * Holds one saved search as a pair of strings, the departure place and the arrival place, as typed
 * into the search boxes.
 */
package com.sellarel.entity;

/**
 * 搜索记录：出发地和到达地
 */
public class Search {

	private String chufa;
	private String daoda;

	public String getChufa() {
		return chufa;
	}
	public void setChufa(String chufa) {
		this.chufa = chufa;
	}
	public String getDaoda() {
		return daoda;
	}
	public void setDaoda(String daoda) {
		this.daoda = daoda;
	}

}
