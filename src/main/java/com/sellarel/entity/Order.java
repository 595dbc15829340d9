/*
 * Holds one order as plain text fields with getters and setters and no logic. It covers title,
 * contact numbers, route cities, state, remark, weight, truck type and length, price, user name,
 * several times, coordinates and an evaluation. Every field starts null and each setter stores its
 * argument unchanged, so nothing is checked or converted here.
 */
package com.sellarel.entity;

public class Order{

	/**
	 * Id and OrdersID are separate fields; nothing here links them or derives one from the other.
	 */
	private String Id; 
	private String OrdersID; 
    private String orderTitle; 
    private String orderTel; 
    private String orderStartCity; 
    private String orderEndCity; 
    private String orderState; 
    private String orderRemark; 
    private String orderAddtime; 
    /**
     * Weight, price, the times and the coordinates are all String, so any numeric or date use has
     * to parse them outside this class.
     */
    private String Weight; 
    private String TruckType; 
    /**
     * The accessors keep this spelling, getTruckLenght and setTruckLenght, so any lookup by
     * property name must match it.
     */
    private String TruckLenght; 
    private String Price; 
    private String UserName; 
    private String Pickuptime; 
    private String Sendtime; 
    private String Evaluate;
    private String Signtime;
    private String latitude;
    private String longitude;
    /**
     * UserTel is a separate field from orderTel, and each has its own accessors.
     */
    private String UserTel;
    
    
	public String getId() {
		return Id;
	}
	public void setId(String id) {
		Id = id;
	}
	public String getOrdersID() {
		return OrdersID;
	}
	public void setOrdersID(String ordersID) {
		OrdersID = ordersID;
	}
	public String getOrderTitle() {
		return orderTitle;
	}
	public void setOrderTitle(String orderTitle) {
		this.orderTitle = orderTitle;
	}
	public String getOrderTel() {
		return orderTel;
	}
	public void setOrderTel(String orderTel) {
		this.orderTel = orderTel;
	}
	public String getOrderStartCity() {
		return orderStartCity;
	}
	public void setOrderStartCity(String orderStartCity) {
		this.orderStartCity = orderStartCity;
	}
	public String getOrderEndCity() {
		return orderEndCity;
	}
	public void setOrderEndCity(String orderEndCity) {
		this.orderEndCity = orderEndCity;
	}
	public String getOrderState() {
		return orderState;
	}
	public void setOrderState(String orderState) {
		this.orderState = orderState;
	}
	public String getOrderRemark() {
		return orderRemark;
	}
	public void setOrderRemark(String orderRemark) {
		this.orderRemark = orderRemark;
	}
	public String getOrderAddtime() {
		return orderAddtime;
	}
	public void setOrderAddtime(String orderAddtime) {
		this.orderAddtime = orderAddtime;
	}
	/**
	 * The property is named orderWeight while the field is Weight; both accessors reach that same
	 * field.
	 */
	public String getOrderWeight() {
		return Weight;
	}
	public void setOrderWeight(String weight) {
		Weight = weight;
	}
	public String getTruckType() {
		return TruckType;
	}
	public void setTruckType(String truckType) {
		TruckType = truckType;
	}
	public String getTruckLenght() {
		return TruckLenght;
	}
	public void setTruckLenght(String truckLenght) {
		TruckLenght = truckLenght;
	}
	public String getPrice() {
		return Price;
	}
	public void setPrice(String price) {
		Price = price;
	}
	public String getUserName() {
		return UserName;
	}
	public void setUserName(String userName) {
		UserName = userName;
	}
	public String getPickuptime() {
		return Pickuptime;
	}
	public void setPickuptime(String pickuptime) {
		Pickuptime = pickuptime;
	}
	public String getSendtime() {
		return Sendtime;
	}
	public void setSendtime(String sendtime) {
		Sendtime = sendtime;
	}
	public String getEvaluate() {
		return Evaluate;
	}
	public void setEvaluate(String evaluate) {
		Evaluate = evaluate;
	}
	public String getSigntime() {
		return Signtime;
	}
	public void setSigntime(String signtime) {
		Signtime = signtime;
	}
	public String getLatitude() {
		return latitude;
	}
	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}
	public String getLongitude() {
		return longitude;
	}
	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getUserTel() {
		return UserTel;
	}
	public void setUserTel(String userTel) {
		UserTel = userTel;
	}


    
    
}
