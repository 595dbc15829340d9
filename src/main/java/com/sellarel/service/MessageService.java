/*
 * Polls the server once a minute on a background thread for a pushed cargo order for the user held
 * in MyApp. When one arrives, it shows a notification with sound that opens OrderDetailActivity
 * and saves the order id in the "tuisong" preferences. onCreate must build the notification,
 * pending intent and manager before starting the thread, which reads them. onDestroy ends the loop
 * through isRunning and an interrupt.
 */
package com.sellarel.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.sellarel.myapp.MyApp;
import com.sellarel.activity.OrderDetailActivity;
import com.sellarel.activity.R;
import com.sellarel.entity.User;
import com.sellarel.tools.Consts;
import com.sellarel.tools.WebUtitle;

import org.json.JSONObject;

public class MessageService extends Service {

	private MyApp myApp;
	private User user;
	private MessageThread messageThread = null;
	private Intent messageIntent = null;
	private PendingIntent messagePendingIntent = null;
	/**
	 * One fixed id, so each notify replaces the previous notification instead of adding another,
	 * and the cancel in onCreate clears any left showing.
	 */
	private int messageNotificationID = 1000;
	private Notification messageNotification = null;
	private NotificationManager messageNotificatioManager = null;
	
	public MessageService() {
		
	}

	@Override
	public IBinder onBind(Intent intent) {
		
		return null;
	}

	@Override
	public void onCreate() {
		
		
		myApp = (MyApp) getApplication();
		
		//保存用户信息
		user = myApp.getCurrentUser();
		
		messageNotification = new Notification();
		messageNotification.flags = Notification.FLAG_AUTO_CANCEL;
		messageNotification.icon = R.drawable.logo;
		messageNotification.tickerText = "小蜜蜂物流";
	    messageNotification.defaults = Notification.DEFAULT_SOUND;
	    messageNotificatioManager = (NotificationManager) this 
	    		.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		messageIntent = new Intent(this,OrderDetailActivity.class);
		// The intent carries no extras; the order id is passed on here only through the "orderid"
		// preference.
		messagePendingIntent = PendingIntent.getActivity(this, 0, messageIntent,PendingIntent.FLAG_UPDATE_CURRENT);
		messageNotificatioManager.cancel(messageNotificationID);
		
		messageThread = new MessageThread();
		messageThread.isRunning = true;
		messageThread.start();
		
		super.onCreate();
		
	}

	@Override
	public void onDestroy() {
		messageThread.isRunning = false;
		// interrupt cuts the sleep short; the exception is caught, the loop rechecks isRunning and
		// exits instead of waiting up to a minute.
		messageThread.interrupt();
	}

	
	//保存返回的结果串
	String serverMessage;
	class MessageThread extends Thread
	{
		public boolean isRunning = true;
		
		@Override
		public void run() {
			
			
			while(isRunning)
			{
				try {
					// The first poll happens a minute after start, then every 60,000 ms plus the
					// time the request takes.
					Thread.sleep(1000*60);
					
					//每次取当前登录的用户（服务在登录前已启动，退出后仍在运行）
					user = myApp.getCurrentUser();
					// With no user or an empty id the request is skipped, and the empty result
					// suppresses the notification.
					if(user==null||"".equals(user.getUserId()))
					{
						serverMessage = "";
					}
					else
					{
						serverMessage = getData();	
					}
					
					
					if(serverMessage!=null&&!"".equals(serverMessage)&&!"n".equals(serverMessage)&&!"null".equals(serverMessage))
					{
						//设置通知栏消息参数，并初始化
						messageNotification.setLatestEventInfo(MessageService.this,
								"小蜜蜂物流", "您有一条推送货源", 
								messagePendingIntent);
						//显示消息
						
						messageNotificatioManager.notify(messageNotificationID, messageNotification);
						SharedPreferences mySharedPreferences = getSharedPreferences("tuisong",MODE_PRIVATE); 
						
						SharedPreferences.Editor editor = mySharedPreferences.edit();
						
						// Overwrites any earlier id, so only the latest order is kept.
						editor.putString("orderid", serverMessage);
						editor.commit();
						
						
					}
					
				} catch (InterruptedException e) {
					
					e.printStackTrace();
				}
			}
			
		}
		
	}
	
	/**
	 * 获取json串中的消息字段
	 */
	private String getData() {
		
		String result = WebUtitle
				.doGet(Consts.URL_DeleteUserMessage+user.getUserId());
		
		String msg = "";
		try {
			JSONObject jsonObj=new JSONObject(result);
			// A response that isn't valid JSON or lacks the "i" field throws, is logged, and
			// yields "".
			msg=jsonObj.getString("i");
			
			if(msg==null||"".equals(msg)||"n".equals(msg)||"null".equals(msg))
			{
				return "";
			}
			else
			{
				return msg;
			}
			
		} catch (Exception e) {
			System.out.println("JSON异常："+e.getMessage());
			
		}
		return "";
		
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// START_STICKY asks the system to recreate the service if its process is killed.
		return START_STICKY;
	}

}
