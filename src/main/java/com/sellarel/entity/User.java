/*
 * Mirrors the single user_table row in memory. DBManager.checkUser fills every field from columns
 * 1 to 26, and updateUser writes every field back to row id 0. Each field is a String, including
 * flags, ids, score and time, so no conversion happens here. The table's own id column has no
 * field, because it stays fixed at 0.
 */
package com.sellarel.entity;

/**
 * After ClearUser a User read back holds empty strings; if updateUser was given a User with a null
 * field, that column holds the text null and comes back as "null".
 */
public class User {

	/**
	 * userid is an ordinary column value, separate from the row key id that stays 0.
	 */
	private String userid;
	private String username;
	private String password;
	private String usertype;
	private String tel;
	private String headimg;
	private String driverimg;
	/**
	 * Flags such as isdriver, isdriving and istruck are text, so any test on them has to be a
	 * string comparison.
	 */
	private String isdriver;
	private String company;
	private String trucknumber;
	private String trucktypeid;
	private String trucktype;
	private String trucklengthid;
	private String trucklength;
	private String truckloadid;
	private String truckload;
	private String drivingimg;
	private String isdriving;
	private String truckimg;
	private String istruck;
	private String truckstate;
	/**
	 * score and updatetime are varchar(5) in the schema, but SQLite does not enforce that length,
	 * so longer text is kept whole.
	 */
	private String score;
	private String state;
	private String truckimgname;
	private String updatetime;
	/**
	 * Maps to the idimg column, the last one checkUser reads, at index 26.
	 */
	private String IDImg;
	
	
	
	
	/**
	 * The accessor pair is spelled getIDImg and setIDImg, unlike the lower-case column name idimg.
	 */
	public String getIDImg() {
		return IDImg;
	}
	public void setIDImg(String iDImg) {
		IDImg = iDImg;
	}
	public String getUserId() {
		return userid;
	}
	public void setUserId(String userid) {
		this.userid = userid;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getUserType() {
		return usertype;
	}
	public void setUserType(String usertype) {
		this.usertype = usertype;
	}
	public String getTel() {
		return tel;
	}
	public void setTel(String tel) {
		this.tel = tel;
	}
	public String getHeadImg() {
		return headimg;
	}
	public void setHeadImg(String headimg) {
		this.headimg = headimg;
	}
	public String getDriverImg() {
		return driverimg;
	}
	public void setDriverImg(String driverimg) {
		this.driverimg = driverimg;
	}
	public String getIsDriver() {
		return isdriver;
	}
	public void setIsDriver(String isdriver) {
		this.isdriver = isdriver;
	}
	public String getCompany() {
		return company;
	}
	public void setCompany(String company) {
		this.company = company;
	}
	public String getTruckNumber() {
		return trucknumber;
	}
	public void setTruckNumber(String trucknumber) {
		this.trucknumber = trucknumber;
	}
	public String getTruckTypeId() {
		return trucktypeid;
	}
	public void setTruckTypeId(String trucktypeid) {
		this.trucktypeid = trucktypeid;
	}
	public String getTruckType() {
		return trucktype;
	}
	public void setTruckType(String trucktype) {
		this.trucktype = trucktype;
	}
	public String getTruckLengthId() {
		return trucklengthid;
	}
	public void setTruckLengthId(String trucklengthid) {
		this.trucklengthid = trucklengthid;
	}
	public String getTruckLength() {
		return trucklength;
	}
	public void setTruckLength(String trucklength) {
		this.trucklength = trucklength;
	}
	public String getTruckLoadId() {
		return truckloadid;
	}
	public void setTruckLoadId(String truckloadid) {
		this.truckloadid = truckloadid;
	}
	public String getTruckLoad() {
		return truckload;
	}
	public void setTruckLoad(String truckload) {
		this.truckload = truckload;
	}
	public String getDrivingImg() {
		return drivingimg;
	}
	public void setDrivingImg(String drivingimg) {
		this.drivingimg = drivingimg;
	}
	public String getIsDriving() {
		return isdriving;
	}
	public void setIsDriving(String isdriving) {
		this.isdriving = isdriving;
	}
	public String getTruckImg() {
		return truckimg;
	}
	public void setTruckImg(String truckimg) {
		this.truckimg = truckimg;
	}
	public String getIsTruck() {
		return istruck;
	}
	public void setIsTruck(String istruck) {
		this.istruck = istruck;
	}
	public String getTruckState() {
		return truckstate;
	}
	public void setTruckState(String truckstate) {
		this.truckstate = truckstate;
	}
	public String getScore() {
		return score;
	}
	public void setScore(String score) {
		this.score = score;
	}
	public String getState() {
		return state;
	}
	public void setState(String state) {
		this.state = state;
	}
	public String getTruckimgname() {
		return truckimgname;
	}
	public void setTruckimgname(String truckimgname) {
		this.truckimgname = truckimgname;
	}
	public String getUpdateTime() {
		return updatetime;
	}
	public void setUpdateTime(String updatetime) {
		this.updatetime = updatetime;
	}
	
	

}
