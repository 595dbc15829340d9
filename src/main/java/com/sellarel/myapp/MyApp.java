/*
 * Keeps the logged-in User and the login screen's prefilled username in memory for the life of the
 * process; MessageService reads the user from here on every poll.
 */
package com.sellarel.myapp;

import android.app.Application;

import com.sellarel.entity.User;

public class MyApp extends Application {
	
	//保存用户信息
	private User user;

	//登录页面默认填充的用户名
	private String hintUsername;
	
	public MyApp()
	{
		super();
		
	}
	
	@Override
	public void onCreate() {
		
		super.onCreate();
		
		
	}

	/**
	 * Null until setUser is called.
	 */
	public User getCurrentUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public String getHintUsername() {
		return hintUsername;
	}

	public void setHintUsername(String hintUsername) {
		this.hintUsername = hintUsername;
	}
	
	
	
	
	
}
