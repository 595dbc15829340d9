/*
 * Holds one review as strings: id, star rating, phone, source, content and time added. Only star,
 * content and time have getters; id, phone and source can be set but not read here.
 */
package com.sellarel.entity;

/**
 * 评价
 */
public class Pingjia {

	private String Id;
	private String Star;
	private String Tel;
	private String Source;
	private String Content;
	private String Addtime;

	public void setId(String id) {
		Id = id;
	}
	public String getStar() {
		return Star;
	}
	public void setStar(String star) {
		Star = star;
	}
	public void setTel(String tel) {
		Tel = tel;
	}
	public void setSource(String source) {
		Source = source;
	}
	public String getContent() {
		return Content;
	}
	public void setContent(String content) {
		Content = content;
	}
	public String getAddtime() {
		return Addtime;
	}
	public void setAddtime(String addtime) {
		Addtime = addtime;
	}

}
