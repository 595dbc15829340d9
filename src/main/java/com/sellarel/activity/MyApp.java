/*
 * Application subclass that holds the current User in memory for activities to read through
 * getCurrentUser. It is null until setUser is called.
 */
package com.sellarel.activity;

import android.app.Application;

import com.sellarel.entity.User;

//继承application,对全局的变量进行操作
public class MyApp extends Application {
	private User user;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	public User getCurrentUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

}
