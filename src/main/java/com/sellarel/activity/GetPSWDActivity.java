/*
 * Runs a password-recovery screen: the user enters a phone number, requests an SMS code, then
 * submits that code with a new password typed twice. onClick checks the input on the main thread.
 * getYzm and getData then each run on a new background thread. They read the EditText fields
 * directly, send the request through WebUtitle and show the server's info text as a toast. A
 * TimeCount, started with each code request, disables the code button for sixty seconds and shows
 * the countdown on it. The code itself is checked by the server, which receives it along with the
 * new password.
 */
package com.sellarel.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sellarel.maputil.ToastUtil;
import com.sellarel.tools.Consts;
import com.sellarel.tools.WebUtitle;
import com.umeng.analytics.MobclickAgent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class GetPSWDActivity extends BaseActivity implements View.OnClickListener{
	private ImageView iv_back,iv_title_right;
	private TextView tv_title_middle,tv_yzm,tv_ok;
	private EditText et_usertel,et_yzm,et_newpswd,et_newpswd2;
	private RelativeLayout activity_getpswd;
	
	private TimeCount time;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_getpswd);
		MobclickAgent.onEvent(GetPSWDActivity.this,"GetPSWDActivity");
		// 60000 ms in total with 1000 ms steps, so the code button's label changes about once a
		// second for one minute.
		time=new TimeCount(60000, 1000);
		initview();
	}
	private void initview() {
		activity_getpswd=(RelativeLayout) findViewById(R.id.activity_getpswd);
		
		iv_back=(ImageView) findViewById(R.id.iv_back);
		tv_title_middle=(TextView) findViewById(R.id.tv_title_middle);
		iv_title_right=(ImageView) findViewById(R.id.iv_title_right);
		
		iv_back.setBackgroundResource(R.drawable.fanhui);
		iv_back.setVisibility(View.VISIBLE);
		tv_title_middle.setText("找回密码");
		iv_title_right.setVisibility(View.INVISIBLE);
		
     	et_usertel=(EditText) findViewById(R.id.et_usertel);
     	et_yzm=(EditText) findViewById(R.id.et_yzm);
     	et_newpswd=(EditText) findViewById(R.id.et_newpswd);
     	et_newpswd2=(EditText) findViewById(R.id.et_newpswd2);
     	
     	tv_yzm=(TextView) findViewById(R.id.tv_yzm);
     	tv_ok=(TextView) findViewById(R.id.tv_ok);
     	iv_back.setOnClickListener(this);
     	tv_yzm.setOnClickListener(this);
     	tv_ok.setOnClickListener(this);
     	
     	// 点击空白处隐藏软键盘
     	activity_getpswd.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
				// Returning the result of hideSoftInputFromWindow consumes the touch only when a
				// keyboard was actually hidden.
				return  imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0); 
			}
		});
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_yzm:
			if (isMobileNO(et_usertel.getText().toString().trim())) {
				//获取验证码
				MobclickAgent.onEvent(GetPSWDActivity.this,"GetPSWDActivity","getyzm");
				// The countdown starts as soon as the number passes isMobileNO, before any reply
				// comes back, so a failed request still locks the button for the full minute.
				time.start();
				new Thread() {
					public void run() {
						super.run();
						getYzm();
					};
				}.start();
			}else {
				Toast.makeText(GetPSWDActivity.this, "手机号码输入有误", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.tv_ok:
			// Every check uses trimmed text, so a field holding only spaces counts as empty. The
			// two passwords are also compared trimmed and sent trimmed.
			if ("".equals(et_usertel.getText().toString().trim())
					||"".equals(et_yzm.getText().toString().trim())
					||"".equals(et_newpswd.getText().toString().trim())
					||"".equals(et_newpswd2.getText().toString().trim())) {
				Toast.makeText(GetPSWDActivity.this, "输入不能为空", Toast.LENGTH_SHORT).show();
			}else if (et_newpswd.getText().toString().trim().equals(et_newpswd2.getText().toString().trim())) {
				//验证码随请求交服务器判断
				if (isNetWork(GetPSWDActivity.this)) {
					new Thread() {
						public void run() {
							super.run();
							getData();
						};
					}.start();
				}else {
					Toast.makeText(GetPSWDActivity.this, "网络异常！", Toast.LENGTH_SHORT).show();
				}
			}else {
				Toast.makeText(GetPSWDActivity.this, "两次密码输入不一致", Toast.LENGTH_SHORT).show();
			}
			// Logged on every tap of the submit button, whichever branch above ran.
			MobclickAgent.onEvent(GetPSWDActivity.this,"GetPSWDActivity","forgetpswd");
			break;
		case R.id.iv_back:
			finish();
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("GetPSWDActivity");
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("GetPSWDActivity");
		MobclickAgent.onPause(this);
	}
	
	/**
	 * 验证手机格式
	 */
	public static boolean isMobileNO(String mobiles) {
        // Accepts exactly 11 digits: a 13, 15, 17 or 18 prefix, one more allowed digit, then eight
        // digits. After 15 the third digit may not be 4, so "15412345678" fails and "15012345678"
        // passes. matches() requires the whole string to fit.
        String telRegex = "^((13[0-9])|(15[^4,\\D])|(17[0-9])|(18[0,0-9]))\\d{8}$";
        Pattern p = Pattern.compile(telRegex);
    	Matcher m = p.matcher(mobiles);
    	return m.matches();
    }
	
	/**
	 * 获取验证码
	 */
	private void getYzm() {
		// Looper.prepare gives this worker thread a message queue, which Toast needs when it is
		// made off the main thread. Each click starts a new Thread, so prepare is never called
		// twice on one thread.
		Looper.prepare();
		String result = WebUtitle.doGet(Consts.URL_GetMSN+et_usertel.getText().toString().trim());// 获取验证码
		// A "-5" result from WebUtitle gets the same failure toast as a reply that is not valid
		// JSON.
		if (result.equals("-5")) {
			Toast.makeText(GetPSWDActivity.this, "链接失败", Toast.LENGTH_SHORT).show();
		} else {
			try {
				JSONObject jsonObj1 = new JSONObject(result);
				//验证码由服务器保存和判断
				Toast.makeText(GetPSWDActivity.this, jsonObj1.getString("info"), Toast.LENGTH_SHORT).show();
			} catch (JSONException e1) {
				System.out.println("JSON异常：" + e1.getMessage());
				Toast.makeText(GetPSWDActivity.this, "链接失败", Toast.LENGTH_SHORT).show();
			}
		}
		ToastUtil.loopForToasts();
	}
	
	/**
	 * 找回密码
	 */
	private void getData(){
		Looper.prepare();
		// Each value goes through Uri.encode, so characters such as & or = in a password cannot
		// split the form body into extra fields.
		String result = WebUtitle.doPost(Consts.URL_UpdatePwd,
				"Tel="+Uri.encode(et_usertel.getText().toString().trim())
				+"&NewPassword="+Uri.encode(et_newpswd.getText().toString().trim())
				+"&TelCode="+Uri.encode(et_yzm.getText().toString().trim()));// 找回密码
		if (result.equals("-5")) {
			Toast.makeText(GetPSWDActivity.this, "链接失败", Toast.LENGTH_SHORT).show();
		} else {
			try {
				JSONObject jsonObj1 = new JSONObject(result);
				String recvstr = jsonObj1.getString("info");
				Toast.makeText(GetPSWDActivity.this, recvstr, Toast.LENGTH_SHORT).show();
				// Only this exact server text opens LoginActivity; any other info is only shown.
				// This activity is not finished and stays on the back stack.
				if ("密码设置成功".equals(recvstr)) {
					Intent intent=new Intent(GetPSWDActivity.this,LoginActivity.class);
					startActivity(intent);
				}
			} catch (JSONException e) {
				// Unlike getYzm, a reply that cannot be parsed here shows no toast.
				System.out.println("JSON异常：" + e.getMessage());
			} 
		}
		ToastUtil.loopForToasts();
	}
	
	class TimeCount extends CountDownTimer 
	{
		public TimeCount(long millisInFuture, long countDownInterval) 
		{
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() 
		{
			tv_yzm.setText("获取验证码");
			tv_yzm.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) 
		{
			tv_yzm.setClickable(false);
			// Integer division drops the fraction; for example, 42300 ms left shows 42.
			tv_yzm.setText(millisUntilFinished / 1000+"秒重新获取");
		}
	}
}
